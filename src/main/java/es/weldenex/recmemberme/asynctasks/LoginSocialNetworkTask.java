/*
 * Logs a user in through a social network identity and, on success, stores the session and opens
 * the menu, following the same sequence as the email and password login. A progress dialog covers
 * the request. doInBackground gets the server time, derives a token from it, and sends the user
 * name, type, email and social network id to the login endpoint. The response uses the same model
 * as the password login. onPostExecute writes the same preference keys plus USER_TYPE, with no
 * password, then starts MenuActivity and finishes the caller.
 */
package es.weldenex.recmemberme.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.activities.MenuActivity;
import es.weldenex.recmemberme.application.RecmemberApplication;
import es.weldenex.recmemberme.daos.HttpDAO;
import es.weldenex.recmemberme.models.GetTimeResponseModel;
import es.weldenex.recmemberme.models.LogInUserPasswordResponseModel;
import es.weldenex.recmemberme.utils.RecmemberUtils;

// AsyncTask usado para hacer login de un usuario con redes sociales y obtener el user_id
public class LoginSocialNetworkTask extends AsyncTask<String, Float, Integer> {

	private GetTimeResponseModel getTimeResponseModel;
	private LogInUserPasswordResponseModel resultado;
	private Activity activity;
	private String userName;
	/**
	 * Sent to the server and later stored as USER_TYPE; it is unboxed by putInt, so it must not be
	 * null for a successful login to be saved.
	 */
	private Integer userType;
	private String userEmail;
	/**
	 * The user's identifier on the social network, passed unchanged to the login request.
	 */
	private String socialnetworkId;
	private ProgressDialog progressDialog;
	
	private static final int ERROR_NINGUNO=0;
	private static final int ERROR = 1;
	private static final int ERROR_GET_TIME=2;
	
	public LoginSocialNetworkTask(Activity newActivity, String newUserName, Integer newUserType, String newUserEmail, String newSocialnetworkId) {
		activity = newActivity;
		userName = newUserName;
		userType = newUserType;
		userEmail = newUserEmail;
		socialnetworkId = newSocialnetworkId;
		getTimeResponseModel = null;
		resultado = null;
	}

	private LoginSocialNetworkTask() {}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog is created in onPreExecute, on the UI thread, before the background request
		// begins.
		progressDialog = ProgressDialog.show(activity, "", activity.getApplicationContext().getString(R.string.login_fill_verifyng));
	}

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
		// y realizamos el login
		if (getTimeResponseModel!=null && getTimeResponseModel.getErrorCode()==null && getTimeResponseModel.getCurrentTime()!=null ) {
			String token = null;
			try {
				token = RecmemberUtils.timestamp2token(getTimeResponseModel.getCurrentTime().toString());
				resultado = HttpDAO.loginSocialNetwork(token, userName, userType, userEmail, socialnetworkId, activity);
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

		// The dialog is dismissed first, so it is gone before any toast is shown or the activity
		// is finished.
		if (progressDialog!=null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		if (error==ERROR_GET_TIME || error==ERROR) {
			// An error code on the time response means the server answered, so its code and
			// message are shown; otherwise the no-internet text is used.
			if (getTimeResponseModel!=null && getTimeResponseModel.getErrorCode()!=null) {
				Toast.makeText(activity, "Error code: "+getTimeResponseModel.getErrorCode()+" Error: "+getTimeResponseModel.getErrorMessage(), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity, activity.getResources().getString(R.string.general_no_internet), Toast.LENGTH_LONG).show();
			}
		} else if (error==ERROR_NINGUNO) {
			if (resultado!=null && resultado.getErrorCode()==null) {
				
				SharedPreferences settings = activity.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("USER", userEmail);
				// This login has no password, so PASS is set to null, which SharedPreferences
				// treats as removing the key; a password saved by an earlier email login is
				// cleared.
				editor.putString("PASS", null);
				editor.putLong("PREMIUM_UNTIL", resultado.getPremiumUntil());
				editor.putInt("USER_ID", resultado.getUserId());
				editor.putString("USER_NAME", resultado.getUserName());
				editor.putInt("USER_VALIDATED", resultado.getUserValidated());
				// Stored in addition to the keys that the password login writes, so later code can
				// tell which kind of login created the session.
				editor.putInt("USER_TYPE", userType);						
				editor.commit();
				
				Intent intent = new Intent(activity,MenuActivity.class);
				// Same rule as the password login: the back stack is cleared unless the
				// application's action equals "ENVIAR". The flags are set here before the extras;
				// both apply to the same intent before startActivity.
				if (((RecmemberApplication)activity.getApplication()).getAccion()==null || !((RecmemberApplication)activity.getApplication()).getAccion().equals("ENVIAR")) {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
				Bundle bundle = new Bundle();
				bundle.putInt("FRAGMENT", 1);
				intent.putExtras(bundle);
				activity.startActivity(intent);
				activity.finish();
			} else {
				Toast.makeText(activity, "Error code: "+resultado.getErrorCode()+" Error: "+resultado.getErrorMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

}
