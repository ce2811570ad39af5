/*
 * Asks the server for the subscription type and reports failures as toasts. It first fetches the
 * server time and turns it into the token for the request. The response is kept in resultado, but
 * onPostExecute reads only its error fields, so a successful answer has no visible effect here.
 */
package es.weldenex.recmemberme.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.daos.HttpDAO;
import es.weldenex.recmemberme.models.GetSubscriptionTypeResponseModel;
import es.weldenex.recmemberme.models.GetTimeResponseModel;
import es.weldenex.recmemberme.utils.RecmemberUtils;

public class GetSubscriptionTypeTask extends AsyncTask<String, Float, Integer> {
    private static final int ERROR_NINGUNO = 0;
    private static final int ERROR = 1;
    private static final int ERROR_GET_TIME = 2;

    private Activity activity;
    private GetTimeResponseModel getTimeResponseModel;
    private GetSubscriptionTypeResponseModel resultado;

    public GetSubscriptionTypeTask(Activity newActivity, String newToken) {
        activity = newActivity;
        getTimeResponseModel = null;
        resultado = null;
    }

    private GetSubscriptionTypeTask() {

    }

    @Override
    protected Integer doInBackground(String... parametros) {
        Integer error = ERROR_NINGUNO;

        try {
            // A thrown time request returns ERROR_GET_TIME at once, so the subscription request is
            // skipped.
            getTimeResponseModel = HttpDAO.getTime(activity);
        } catch (Exception e) {
            e.printStackTrace();
            error = ERROR_GET_TIME;
            return error;
        }

        if (getTimeResponseModel != null && getTimeResponseModel.getErrorCode() == null && getTimeResponseModel.getCurrentTime() != null) {
            try {
                // The token is derived from the server time, so a missing time or an error code on
                // the time response also yields ERROR_GET_TIME.
                resultado = HttpDAO.getSubscriptionType(RecmemberUtils.timestamp2token(getTimeResponseModel.getCurrentTime().toString()), activity);
            } catch (Exception e) {
                e.printStackTrace();
                error = ERROR;
            }
        } else {
            error = ERROR_GET_TIME;
        }

        return error;
    }

    @Override
    protected void onPostExecute(Integer error) {
        super.onPostExecute(error);

        // The server's own message is shown when the time response carries an error code;
        // otherwise the failure is reported as missing connectivity. An ERROR result, from a
        // thrown subscription request, matches neither branch.
        if (error == ERROR_GET_TIME) {
            if (getTimeResponseModel != null && getTimeResponseModel.getErrorCode() != null) {
                Toast.makeText(activity, "Error code: " + getTimeResponseModel.getErrorCode() + " Error: " + getTimeResponseModel.getErrorMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.general_no_internet), Toast.LENGTH_LONG).show();
            }
        } else if (error == ERROR_NINGUNO) {
            // A request that completes can still carry an error code from the server, which is
            // shown here with its message.
            if (resultado != null && resultado.getErrorCode() != null) {
                Toast.makeText(activity, "Error code: " + resultado.getErrorCode() + " Error: " + resultado.getErrorMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
