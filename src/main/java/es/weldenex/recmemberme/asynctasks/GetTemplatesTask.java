/*
 * Fetches template categories from the server in the background and shows the activity's general
 * progress bar while it runs. doInBackground first asks HttpDAO for the server time, turns that
 * time into a token with RecmemberUtils.timestamp2token, then requests the templates with that
 * token. The fields getTimeResponseModel and resultado carry both responses to onPostExecute on
 * the UI thread. There the returned integer picks the outcome: a failed connection shows a
 * no-internet toast and finishes the activity, and a server-reported error shows its code and
 * message. On success the categories go to a RecmemberFragmentActivity, or, when there is no
 * ViewPager, each template id is toasted.
 */
package es.weldenex.recmemberme.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.activities.RecmemberFragmentActivity;
import es.weldenex.recmemberme.daos.HttpDAO;
import es.weldenex.recmemberme.models.GetTemplatesResponseModel;
import es.weldenex.recmemberme.models.GetTimeResponseModel;
import es.weldenex.recmemberme.utils.RecmemberUtils;

// AsyncTask usado para obtener las plantillas agrupadas por categorías
public class GetTemplatesTask extends AsyncTask<String, Float, Integer> {

	/**
	 * Server time response, kept so onPostExecute can tell an error reported by the server from a
	 * connection that gave no answer.
	 */
	private GetTimeResponseModel getTimeResponseModel;
	private GetTemplatesResponseModel resultado;
	private Activity activity;
	private ViewPager viewPager;
	private ProgressBar progressBarGeneral;
	/**
	 * Category passed to seleccionarCategoria once the categories have arrived.
	 */
	private int idCategoria;
	
	/**
	 * Outcome codes returned by doInBackground: no error, a failure while building the token or
	 * fetching the templates, and a failed or rejected server-time request.
	 */
	private static final int ERROR_NINGUNO=0;
	private static final int ERROR = 1;
	private static final int ERROR_GET_TIME=2;
	
	public GetTemplatesTask(Activity newActivity, ViewPager newViewPager, int newIdCategoria) {
		activity = newActivity;
		getTimeResponseModel = null;
		resultado = null;
		viewPager = newViewPager;
		idCategoria = newIdCategoria;
		// The progress bar is looked up here, so the activity must already hold a view with id
		// progressBarGeneral when the task is constructed.
		progressBarGeneral = (ProgressBar) newActivity.findViewById(R.id.progressBarGeneral);
	}

	private GetTemplatesTask() {}

	@Override
	protected void onPreExecute() {
		progressBarGeneral.setVisibility(View.VISIBLE);
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(String... parametros) {
		Integer error = ERROR_NINGUNO;

		// Obtenemos el tiempo del servidor
		try {
			// The templates token is derived from this server time, so this call has to come
			// first.
			getTimeResponseModel = HttpDAO.getTime(activity);
		} catch (Exception e) {
			e.printStackTrace();
			error = ERROR_GET_TIME;
			return error;
		}
		
		// Si tenemos una respuesta del servidor y no ha habido error creamos el token
		// y solicitamos las plantillas
		if (getTimeResponseModel!=null && getTimeResponseModel.getErrorCode()==null && getTimeResponseModel.getCurrentTime()!=null ) {
			String token = null;
			try {
				token = RecmemberUtils.timestamp2token(getTimeResponseModel.getCurrentTime().toString());
				resultado = HttpDAO.getTemplates(token, activity);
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

		// Hidden before any result handling, so the bar disappears whatever the outcome.
		progressBarGeneral.setVisibility(View.GONE);

		if (error==ERROR) {
			Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.general_no_internet), Toast.LENGTH_LONG).show();
			activity.finish();
		}
		if (error==ERROR_GET_TIME) {
			// An error code on the time response means the server did answer, so its message is
			// shown and the activity stays open; with no such code no answer arrived, and the
			// activity is closed.
			if (getTimeResponseModel!=null && getTimeResponseModel.getErrorCode()!=null) {
				Toast.makeText(activity, "Error code: "+getTimeResponseModel.getErrorCode()+" Error: "+getTimeResponseModel.getErrorMessage(), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.general_no_internet), Toast.LENGTH_LONG).show();
				activity.finish();
			}
		} else if (error==ERROR_NINGUNO) {
			if (resultado!=null && resultado.getErrorCode() == null) {
				if (resultado.getCategorias() != null) {
					// With a ViewPager the activity is cast to RecmemberFragmentActivity, so in
					// that case the task must be run from that activity; the categories are stored
					// on it before seleccionarCategoria(idCategoria) is called.
					if (viewPager != null) {
						((RecmemberFragmentActivity) activity).categorias = resultado.getCategorias();
						((RecmemberFragmentActivity) activity).seleccionarCategoria(idCategoria);
					} else {
						// Without a ViewPager the ids are only toasted, one short toast per
						// template across all categories; categories whose template list is null
						// are skipped.
						for (int i = 0; i < resultado.getCategorias().size(); i++) {
							if (resultado.getCategorias().get(i).getTemplates() != null) {
								for (int j = 0; j < resultado.getCategorias().get(i).getTemplates().size(); j++) {
									Toast.makeText(activity, "Resultado: "+resultado.getCategorias().get(i).getTemplates().get(j).getIdtemplate(), Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
									
				}
			} else {
				Toast.makeText(activity, "Error code: "+resultado.getErrorCode()+" Error: "+resultado.getErrorMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

}
