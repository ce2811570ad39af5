/*
 * Android service that, when started with a positive user id in its extras, runs a background task
 * that first asks the server for the current time and then, using a token made from that time,
 * fetches the user's pending recmembers. onCreate obtains the NotificationManager that
 * showNotification later needs, and onStartCommand reads the user id and launches the task. The
 * task's network calls run in doInBackground; onPostExecute runs on the main thread and either
 * shows an error toast or posts a single notification when any pending send date falls near one of
 * several day countdowns. Most other lifecycle overrides only log and delegate to the superclass.
 */
package es.weldenex.recmemberme.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.activities.MenuActivity;
import es.weldenex.recmemberme.daos.HttpDAO;
import es.weldenex.recmemberme.models.GetRecmembersResponseModel;
import es.weldenex.recmemberme.models.GetTimeResponseModel;
import es.weldenex.recmemberme.models.RecmemberModel;
import es.weldenex.recmemberme.utils.RecmemberUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;

public class AlarmService extends Service {

	// Indica si la alarma está seteada
	public static boolean alarmaSeteada = false;
	
	// Usuario logueado
	private int idUsuario;
	
	
	public AlarmService(){
	}
	
	@Override
	protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
		Log.d(getClass().getName(), " ***** dump ***** ");
		super.dump(fd, writer, args);
	}

	@Override
	protected void finalize() throws Throwable {
		Log.d(getClass().getName(), " ***** finalize ***** ");
		super.finalize();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(getClass().getName(), " ***** onConfigurationChanged ***** ");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		Log.d(getClass().getName(), " ***** onLowMemory ***** ");
		super.onLowMemory();
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d(getClass().getName(), " ***** onRebind ***** ");
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(getClass().getName(), " ***** onStartCommand ***** ");
		// Reset on every start so that a start intent without extras does not reuse the id from an
		// earlier start.
		idUsuario = 0;
		if(intent != null && intent.getExtras() != null){
			idUsuario = intent.getExtras().getInt("ID_USUARIO");
		}
		// Bundle.getInt returns 0 when ID_USUARIO is absent, so only a real positive id launches a
		// fetch.
		if(idUsuario > 0){
			// Each qualifying start builds a fresh task, since an AsyncTask instance can be
			// executed only once; the empty string argument is ignored by doInBackground.
			new GetPendingRecmembersTask(idUsuario).execute("");
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(getClass().getName(), " ***** onStart ***** ");
		super.onStart(intent, startId);
	}
	
	@Override
	public void onCreate() {
		Log.d(getClass().getName(), " ***** onCreate ***** ");
		// showNotification relies on mNM, and the platform calls onCreate before any
		// onStartCommand.
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		// Tell the user we stopped.
		Log.d(getClass().getName(), " ***** onDestroy ***** ");
		Toast.makeText(this, "Recmember service stopped.", Toast.LENGTH_SHORT).show();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(getClass().getName(), " ***** onBind ***** ");
		// The returned Binder only logs transactions and offers no methods of its own.
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(getClass().getName(), " ***** onUnbind ***** ");
		return super.onUnbind(intent);
	}

	private NotificationManager mNM;

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			Log.d(getClass().getName(), " ***** onTransact ***** ");
			return super.onTransact(code, data, reply, flags);
		}
	};

	/**
	 * Show a notification with the given text.
	 */
	private void showNotification(String text) {
		Log.d(getClass().getName(), " ***** showNotification ***** ");
		
		int icon = R.drawable.stat_sample;        // icon from resources
		CharSequence tickerText = text;              // ticker-text
		long when = java.lang.System.currentTimeMillis();         // notification time
		CharSequence contentTitle = getString(R.string.daily_alarm_title);  // message title
		
		Notification notification = new Notification(icon, tickerText, when);
	    // Adds the default sound and vibration, and auto-cancel removes the notification when the
	    // user taps it.
	    notification.defaults |= Notification.DEFAULT_SOUND;
	    notification.defaults |= Notification.DEFAULT_VIBRATE;
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
	    Intent notificationIntent = new Intent(this, MenuActivity.class);
		Bundle extras = new Bundle();
	    // MenuActivity receives FRAGMENT = 2 through the PendingIntent when the notification is
	    // opened.
	    extras.putInt("FRAGMENT", 2);
	    notificationIntent.putExtras(extras);
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notification.setLatestEventInfo(this, contentTitle, text, contentIntent);
		
		// Send the notification.
		mNM.notify(R.string.app_name, notification);
	}
	
	
	private class GetPendingRecmembersTask extends AsyncTask<String, Float, Integer>{

		private static final int ERROR_NINGUNO = 0;
		private static final int ERROR = 1;
		private static final int ERROR_GET_TIME = 2;
		
		/**
		 * Both response fields are written in doInBackground and read in onPostExecute; AsyncTask
		 * makes the background writes visible to the main thread.
		 */
		private GetTimeResponseModel getTimeResponseModel;
		private GetRecmembersResponseModel resultado;
		private Integer userId;
		
		public GetPendingRecmembersTask(Integer newUserId) {
			userId = newUserId;
			getTimeResponseModel = null;
			resultado = null;
		}
		
		@Override
		protected Integer doInBackground(String... parametros) {
			Integer error = ERROR_NINGUNO;
			
			try {
				// The time fetch comes first; if it throws, the task ends at once with
				// ERROR_GET_TIME and never asks for recmembers.
				getTimeResponseModel = HttpDAO.getTime(getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
				error = ERROR_GET_TIME;
				return error;
			}
			// A null response, a server error code or a missing current time also counts as
			// ERROR_GET_TIME, so the recmember request is only made with a valid time.
			if(getTimeResponseModel == null || getTimeResponseModel.getErrorCode() != null || getTimeResponseModel.getCurrentTime() == null){
				error = ERROR_GET_TIME;
			}else{
				try {
					resultado = HttpDAO.getPendingRecmembers(
							RecmemberUtils.timestamp2token(getTimeResponseModel.getCurrentTime().toString()), 
							userId, 
							getApplicationContext());
				} catch (Exception e) {
					e.printStackTrace();
					// ERROR has no branch in onPostExecute, so a failed recmember fetch ends
					// silently apart from the stack trace.
					error = ERROR;
				}
			}
			return error;
		}

		@Override
		protected void onPostExecute(Integer error) {
			super.onPostExecute(error);
			
			if(error == ERROR_GET_TIME){
				// A server error code shows that code and its message; a thrown exception, a null
				// response or a missing time shows the generic no-internet text instead.
				if(getTimeResponseModel != null && getTimeResponseModel.getErrorCode() != null){
					Toast.makeText(getApplicationContext(), "Error code: " + getTimeResponseModel.getErrorCode() + " Error: " + getTimeResponseModel.getErrorMessage(), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.general_no_internet), Toast.LENGTH_LONG).show();
				}
			}else if(error == ERROR_NINGUNO){
				Log.d("ALARMA", "No hay errores, voy a repasar resultados");
				// Proceeds only for an error-free response with at least one recmember; an empty
				// list posts nothing.
				if(resultado != null && resultado.getErrorCode() == null && resultado.getRecmembers() != null && !resultado.getRecmembers().isEmpty()){
					Log.d("ALARMA", "Tengo resutlados");
					boolean mostrarNotificacion = false;
					// Milisegundos de hoy
					long milisegundosHoy = new Date().getTime();
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date());
					for(RecmemberModel recmember : resultado.getRecmembers()){
						// Avisa si el envío está a 28, 21, 14, 7, 6, 5, 4, 3, 2 o 1 días, con margen de 12h
						if(Math.abs(recmember.getRecmemberSendDate() - milisegundosHoy - 2419200000L) < 43200000L){
							mostrarNotificacion = true;
						}else if(Math.abs(recmember.getRecmemberSendDate() - milisegundosHoy - 1814400000L) < 43200000L){
							mostrarNotificacion = true;
						}else if(Math.abs(recmember.getRecmemberSendDate() - milisegundosHoy - 1209600000L) < 43200000L){
							mostrarNotificacion = true;
						}else if(Math.abs(recmember.getRecmemberSendDate() - milisegundosHoy - 604800000L) < 43200000L){
							mostrarNotificacion = true;
						}else if(Math.abs(recmember.getRecmemberSendDate() - milisegundosHoy - 518400000L) < 43200000L){
							mostrarNotificacion = true;
						}else if(Math.abs(recmember.getRecmemberSendDate() - milisegundosHoy - 432000000L) < 43200000L){
							mostrarNotificacion = true;
						}else if(Math.abs(recmember.getRecmemberSendDate() - milisegundosHoy - 345600000L) < 43200000L){
							mostrarNotificacion = true;
						}else if(Math.abs(recmember.getRecmemberSendDate() - milisegundosHoy - 259200000L) < 43200000L){
							mostrarNotificacion = true;
						}else if(Math.abs(recmember.getRecmemberSendDate() - milisegundosHoy - 172800000L) < 43200000L){
							mostrarNotificacion = true;
						}else if(Math.abs(recmember.getRecmemberSendDate() - milisegundosHoy - 86400000L) < 43200000L){
							mostrarNotificacion = true;
						}
					}					
					// One match is enough, and however many recmembers match, only a single
					// notification is posted.
					if(mostrarNotificacion){
						showNotification(getString(R.string.daily_alarm_desc));
					}
				}
			}
		}
	}

}
