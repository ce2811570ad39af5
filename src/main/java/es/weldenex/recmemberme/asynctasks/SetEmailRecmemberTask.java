/*
 * Sends a list of email recipients for one recmember to the server. doInBackground fetches the
 * server time, turns it into a token, and passes the recmember id and the EmailModel list to
 * HttpDAO.setEmailRecmember, keeping both responses in fields. onPostExecute then shows one of
 * three toasts: a short confirmation on success, the server's code and message on a server error,
 * or a no-internet text when the connection failed.
 */
package es.weldenex.recmemberme.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.daos.HttpDAO;
import es.weldenex.recmemberme.models.EmailModel;
import es.weldenex.recmemberme.models.GetTimeResponseModel;
import es.weldenex.recmemberme.models.SetSendDateResponseModel;
import es.weldenex.recmemberme.utils.RecmemberUtils;

import java.util.List;

public class SetEmailRecmemberTask extends AsyncTask<String, Float, Integer> {

	/**
	 * Id of the recmember whose recipients are sent.
	 */
	private Long recmemberId;
	/**
	 * The list reference is stored as given and passed straight to the request; the task itself
	 * neither copies nor checks it.
	 */
	private List<EmailModel> emails;
	private GetTimeResponseModel getTimeResponseModel;
	private Activity activity;
	private SetSendDateResponseModel resultado;
	
	private static final int ERROR_NINGUNO=0;
	private static final int ERROR = 1;
	private static final int ERROR_GET_TIME=2;

	public SetEmailRecmemberTask(Long rmId, List<EmailModel> newEmails, Activity newActivity) {
		activity = newActivity;
		recmemberId = rmId;
		emails = newEmails;
		getTimeResponseModel = null;
		resultado = null;
	}

	private SetEmailRecmemberTask() {}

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
		if (getTimeResponseModel!=null && getTimeResponseModel.getErrorCode()==null && getTimeResponseModel.getCurrentTime()!=null ) {
			String token = null;
			try {
				token = RecmemberUtils.timestamp2token(getTimeResponseModel.getCurrentTime().toString());			
				resultado = HttpDAO.setEmailRecmember(token, recmemberId, emails, activity);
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

		// Both failure codes are handled together; the server's code and message are shown only
		// when the time response reported an error.
		if (error==ERROR_GET_TIME || error==ERROR) {
			if (getTimeResponseModel!=null && getTimeResponseModel.getErrorCode()!=null) {
				Toast.makeText(activity, "Error code: "+getTimeResponseModel.getErrorCode()+" Error: "+getTimeResponseModel.getErrorMessage(), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity, activity.getResources().getString(R.string.general_no_internet), Toast.LENGTH_LONG).show();
			}
		} else if (error==ERROR_NINGUNO) {
			if (resultado!=null && resultado.getErrorCode()==null) {
				// On success the task shows a short toast from the recipients_changing string.
				Toast.makeText(activity, R.string.recipients_changing, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "Error code: "+resultado.getErrorCode()+" Error: "+resultado.getErrorMessage(), Toast.LENGTH_LONG).show();
			}
		}

	}	
}
