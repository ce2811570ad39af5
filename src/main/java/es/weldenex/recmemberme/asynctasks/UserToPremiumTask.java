/*
 * Runs a premium purchase in two phases. onPreExecute runs on the UI thread: it sets up billing
 * and launches the store flow, and a one-count latch is released when setup fails or the purchase
 * ends. doInBackground waits on that latch and stops unless a purchase of the requested sku came
 * back. It then fetches the server time, turns it into a token and registers premium for the user.
 * onPostExecute maps the result code: success stores PREMIUM_UNTIL, marks the user premium and
 * closes the activity, and every other case shows a toast chosen by the code.
 */
package es.weldenex.recmemberme.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Purchase;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.daos.HttpDAO;
import es.weldenex.recmemberme.models.GetTimeResponseModel;
import es.weldenex.recmemberme.models.UserToPremiumResponseModel;
import es.weldenex.recmemberme.utils.EstadisticasUtils;
import es.weldenex.recmemberme.utils.RecmemberUtils;

import java.util.concurrent.CountDownLatch;

// AsyncTask usado para comprar la suscripcion premium y registrarla en el servidor
public class UserToPremiumTask extends AsyncTask<String, Float, Integer> {

	/**
	 * Result codes from doInBackground to onPostExecute; ERROR_NINGUNO alone does not mean
	 * success, since the server answer can still carry an error code.
	 */
	private static final int ERROR_NINGUNO=0;
	private static final int ERROR = 1;
	private static final int ERROR_GET_TIME=2;
	private static final int ERROR_COMPRA=3;

	private GetTimeResponseModel getTimeResponseModel;
	private UserToPremiumResponseModel resultado;
	private Activity activity;
	private int userId;
	private String sku;
	private IabHelper iabHelper;
	private Purchase compra;
	/**
	 * Count 1: one countDown lets doInBackground continue, and both exit paths of the billing
	 * callbacks call it.
	 */
	private final CountDownLatch compraTerminada = new CountDownLatch(1);

	public UserToPremiumTask(Activity newActivity, int newUserId, String newSku) {
		activity = newActivity;
		userId = newUserId;
		sku = newSku;
		getTimeResponseModel = null;
		resultado = null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		EstadisticasUtils.enviarInicioProcesoPremium(activity);
		// Solo una compra que confirme Google Play sigue adelante
		iabHelper = new IabHelper(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// A failed setup releases the latch with compra still null, which ends as
				// ERROR_COMPRA.
				if (!result.isSuccess()) {
					compraTerminada.countDown();
					return;
				}
				iabHelper.launchPurchaseFlow(activity, sku, 10001, new IabHelper.OnIabPurchaseFinishedListener() {
					public void onIabPurchaseFinished(IabResult result, Purchase info) {
						// Only a successful purchase of this exact sku is kept; a purchase of any
						// other product leaves compra null.
						if (result.isSuccess() && info != null && sku.equals(info.getSku())) {
							compra = info;
						}
						compraTerminada.countDown();
					}
				});
			}
		});
	}

	@Override
	protected Integer doInBackground(String... parametros) {
		try {
			// Waits on the background thread so the UI thread stays free to run the store flow.
			compraTerminada.await();
		} catch (InterruptedException e) {
			return ERROR_COMPRA;
		}
		if (compra == null) {
			return ERROR_COMPRA;
		}

		// Obtenemos el tiempo del servidor
		try {
			// A thrown exception and an unusable answer both end as ERROR_GET_TIME.
			getTimeResponseModel = HttpDAO.getTime(activity);
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR_GET_TIME;
		}

		// The time is usable only with no error code and a non-null time.
		if (getTimeResponseModel!=null && getTimeResponseModel.getErrorCode()==null && getTimeResponseModel.getCurrentTime()!=null ) {
			try {
				// The token is derived from the server's time rather than the device clock.
				String token = RecmemberUtils.timestamp2token(getTimeResponseModel.getCurrentTime().toString());
				resultado = HttpDAO.userToPremium(token, userId, activity);
			} catch (Exception e) {
				e.printStackTrace();
				return ERROR;
			}
			return ERROR_NINGUNO;
		}
		return ERROR_GET_TIME;
	}

	@Override
	protected void onPostExecute(Integer error) {
		super.onPostExecute(error);

		// Success requires the call to have gone through and the answer to carry no error code.
		if (error==ERROR_NINGUNO && resultado!=null && resultado.getErrorCode()==null) {
			SharedPreferences settings = activity.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("PREMIUM_UNTIL", resultado.getPremiumUntil());
			// commit writes the preference synchronously before the premium flag is set.
			editor.commit();
			RecmemberUtils.setPremiumInApp(activity, true);
			EstadisticasUtils.enviarFinalizaProcesoPremium(activity);
			// Closes the activity that started the purchase.
			activity.finish();
		} else if (error==ERROR_NINGUNO) {
			Toast.makeText(activity, "Error code: "+resultado.getErrorCode()+" Error: "+resultado.getErrorMessage(), Toast.LENGTH_LONG).show();
		} else if (error==ERROR_COMPRA) {
			Toast.makeText(activity, R.string.premium_error, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(activity, R.string.general_no_internet, Toast.LENGTH_LONG).show();
		}
	}

}
