/*
 * Loads a user's profile from the server and writes it into up to three optional TextViews.
 * doInBackground gets the server time, makes a token from it, and requests the data for userId;
 * both responses stay in fields for onPostExecute. Connection failures and server-time errors
 * share one error path, which toasts either the server's code and message or a no-internet text.
 * Unlike the templates task, this task does not finish the activity on failure.
 */
package es.weldenex.recmemberme.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.Toast;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.daos.HttpDAO;
import es.weldenex.recmemberme.models.GetTimeResponseModel;
import es.weldenex.recmemberme.models.GetUserDataResponseModel;
import es.weldenex.recmemberme.utils.RecmemberUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

// AsyncTask usado para obtener los datos del usuario
public class GetUserDataTask extends AsyncTask<String, Float, Integer> {

	private GetTimeResponseModel getTimeResponseModel;
	private GetUserDataResponseModel resultado;
	private Activity activity;
	/**
	 * Id sent with the request; when no views are given, the toast shows the user id from the
	 * response instead.
	 */
	private Integer userId;
	/**
	 * Any of the three views may be null; each null view is skipped when the result is shown.
	 */
	private TextView textName;
	private TextView textEmail;
	private TextView textExpires;
	
	private static final int ERROR_NINGUNO=0;
	private static final int ERROR = 1;
	private static final int ERROR_GET_TIME=2;
	
	public GetUserDataTask(Activity newActivity, Integer newUserId, TextView newTextName, TextView newTextEmail, TextView newTextExpires) {
		activity = newActivity;
		userId = newUserId;
		getTimeResponseModel = null;
		resultado = null;
		textName = newTextName;
		textEmail = newTextEmail;
		textExpires = newTextExpires;
	}

	private GetUserDataTask() {}

	@Override
	protected Integer doInBackground(String... parametros) {
		Integer error = ERROR_NINGUNO;

		// Obtenemos el tiempo del servidor
		try {
			getTimeResponseModel = HttpDAO.getTime(activity);
		} catch (Exception e) {
			e.printStackTrace();
			error = ERROR_GET_TIME;
			return error;
		}
		
		// Si tenemos una respuesta del servidor y no ha habido error creamos el token
		// y solicitamos los datos del usuario
		if (getTimeResponseModel!=null && getTimeResponseModel.getErrorCode()==null && getTimeResponseModel.getCurrentTime()!=null ) {
			String token = null;
			try {
				token = RecmemberUtils.timestamp2token(getTimeResponseModel.getCurrentTime().toString());
				resultado = HttpDAO.getUserData(token, this.userId, activity);
			} catch (Exception e) {
				e.printStackTrace();
				error = ERROR;
				return error;
			}										
			
		} else {
			error = ERROR_GET_TIME;
		}
				
		return error;
	}

	@Override
	protected void onPostExecute(Integer error) {
		super.onPostExecute(error);

		// ERROR and ERROR_GET_TIME are handled alike; after ERROR the time response has no error
		// code, so the no-internet text is shown.
		if (error==ERROR_GET_TIME || error==ERROR) {
			if (getTimeResponseModel!=null && getTimeResponseModel.getErrorCode()!=null) {
				Toast.makeText(activity, "Error code: "+getTimeResponseModel.getErrorCode()+" Error: "+getTimeResponseModel.getErrorMessage(), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity, activity.getResources().getString(R.string.general_no_internet), Toast.LENGTH_LONG).show();
			}
		} else if (error==ERROR_NINGUNO) {
			if (resultado!=null && resultado.getErrorCode() == null) {
				if (textEmail != null) {
					textEmail.setText(resultado.getUserEmail());
				}
				if (textName != null) {
					textName.setText(resultado.getUserName());					
				}
				if (textExpires != null) {
					// getPremiumUntil is taken as milliseconds since the epoch, the unit
					// java.util.Date expects, and is shown as a medium-length date whose layout
					// follows the device's locale.
					Date d = new Date(resultado.getPremiumUntil());
					DateFormat formato_americano = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
					textExpires.setText(formato_americano.format(d));
				}
				
				// With no target views at all, success is still reported, as a toast with the
				// returned user id.
				if (textEmail==null && textName==null && textExpires==null) {
					Toast.makeText(activity, "User ID: "+resultado.getUserId(), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(activity, "Error code: "+resultado.getErrorCode()+" Error: "+resultado.getErrorMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

}
