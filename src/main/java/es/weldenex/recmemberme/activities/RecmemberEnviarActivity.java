/*
 * Final screen of the recmember flow. It reads everything from the intent extras: photo path,
 * future date, status, template and video. It either shows an already uploaded recmember as sent,
 * or shows the local photo and waits for the send button. enviar chooses the next step on each
 * call: ask for login, buy the template, buy the video or upload. After a purchase finishes or a
 * login returns through onResume, enviar runs again, so one tap can walk through several of these
 * steps. The purchase flags and the billing helper are shared by all of these steps and handed to
 * SendRecmemberTask at upload time.
 */
package es.weldenex.recmemberme.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Purchase;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.application.RecmemberApplication;
import es.weldenex.recmemberme.asynctasks.BitmapEnImageViewBackground;
import es.weldenex.recmemberme.asynctasks.SendRecmemberTask;
import es.weldenex.recmemberme.models.RecmemberModel;
import es.weldenex.recmemberme.utils.EstadisticasUtils;
import es.weldenex.recmemberme.utils.RecmemberUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Ultimo paso: muestra el recmember y lo envia al servidor, pasando antes por la compra cuando
 * la plantilla es de pago o lleva video
 */
public class RecmemberEnviarActivity extends Activity {

	/**
	 * Product ids given to the purchase flow. comprar compares its sku only against SKU_PLANTILLA,
	 * so any other sku sets the video flag.
	 */
	private static final String SKU_PLANTILLA = "712345";
	private static final String SKU_VIDEO = "71234";

	/** Direccion de la imagen enviada, para compartirla */
	public String image;

	/**
	 * Created in onCreate and used by comprar, onActivityResult and SendRecmemberTask, so it must
	 * exist before any of them runs.
	 */
	private IabHelper iabHelper;
	/**
	 * Never null after onCreate; with no extras it is an empty Bundle, so every lookup falls back
	 * to its default.
	 */
	private Bundle extras;
	/**
	 * Set only in the purchase callback and never reset, so later calls to enviar skip the
	 * template purchase; also passed to the upload task.
	 */
	private boolean heComprado;
	/**
	 * Same rule as heComprado, for the video purchase.
	 */
	private boolean heCompradoVideo;

	/**
	 * These views go to SendRecmemberTask together with the send data.
	 */
	private RelativeLayout layoutEnviarLayout;
	private View layoutEnviado;
	private Button buttonHome;
	private ProgressBar progressBar;
	private View layoutProgress;
	private TextView textSubido;
	private View layoutShare;
	private View buttonEnviar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recmember_enviar_layout);

		// getExtras returns null when the intent carries none; the empty Bundle keeps the later
		// get calls from failing.
		extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();

		// Date and time in the device locale; without FECHA_FUTURA the current time is shown.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
		((TextView) findViewById(R.id.textFechaFutura)).setText(sdf.format(new Date(extras.getLong("FECHA_FUTURA", new Date().getTime()))));

		layoutEnviarLayout = (RelativeLayout) findViewById(R.id.layoutEnviarLayout);
		layoutEnviado = findViewById(R.id.layoutEnviado);
		buttonHome = (Button) findViewById(R.id.buttonHome);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		layoutProgress = findViewById(R.id.layoutProgress);
		textSubido = (TextView) findViewById(R.id.textSubido);
		layoutShare = findViewById(R.id.layoutShare);
		buttonEnviar = findViewById(R.id.buttonEnviar);

		ImageView imageFoto = (ImageView) findViewById(R.id.imageFoto);
		// Uno que ya esta en el servidor (STATUS 0 a 3; uno nuevo llega con -1) se muestra desde su
		// direccion y como enviado, sin subirlo otra vez
		if (extras.getInt("STATUS", -1) >= 0) {
			// For a recmember that is already uploaded, RUTA_FOTO holds its address; the share
			// button sends this string as text.
			image = extras.getString("RUTA_FOTO");
			// A one-entry cache is enough for the single image. The target size is the screen
			// width by the ImageView's layout height.
			new BitmapEnImageViewBackground(imageFoto, image, new LruCache<String, Bitmap>(1), this,
					getResources().getDisplayMetrics().widthPixels, imageFoto.getLayoutParams().height, null, ScaleType.FIT_CENTER).execute(0);
			layoutEnviado.setVisibility(View.VISIBLE);
			buttonHome.setVisibility(View.VISIBLE);
			layoutShare.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the button's space, so the layout does not shift.
			buttonEnviar.setVisibility(View.INVISIBLE);
		} else {
			// A new recmember's photo is a local file. decodeFile returns null when the file
			// cannot be decoded, which leaves the ImageView empty.
			imageFoto.setImageBitmap(BitmapFactory.decodeFile(extras.getString("RUTA_FOTO")));
		}

		iabHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
			}
		});

		buttonEnviar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				enviar();
			}
		});

		buttonHome.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// FRAGMENT 1 selects the start page of the menu pager (0 drafts, 1 start, 2 sent,
				// 3 settings).
				Intent intent = new Intent(RecmemberEnviarActivity.this, MenuActivity.class);
				intent.putExtra("FRAGMENT", 1);
				// Clearing the task removes this send flow from the back stack, so Back from the
				// menu does not return here.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		});

		findViewById(R.id.buttonShare).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, image);
				startActivity(Intent.createChooser(share, getString(R.string.sended_share)));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// De vuelta del login pedido al enviar: se envia con el usuario ya identificado
		String accion = ((RecmemberApplication) getApplication()).getAccion();
		// getAccion returns "ENVIAR" only after enviar sent the user to log in. Example: no user,
		// tap send, accion becomes "ENVIAR", HomeActivity opens, the user logs in and comes back,
		// the id is now > 0 and the send resumes.
		if ("ENVIAR".equals(accion) && RecmemberUtils.getUserIdInApp(this) > 0) {
			enviar();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper consumes the result of its own purchase request and passes it to the
		// purchase listener; any other result goes to the default handling.
		if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Sin usuario se pide el login; una plantilla de pago de un usuario no premium y un video
	 * se compran antes de enviar
	 */
	private void enviar() {
		// An id of 0 or less means no one is logged in. The stored action lets onResume resume the
		// send after login.
		if (RecmemberUtils.getUserIdInApp(this) <= 0) {
			((RecmemberApplication) getApplication()).setAccion("ENVIAR");
			startActivity(new Intent(this, HomeActivity.class));
		} else if (!extras.getBoolean("IS_FREE", true) && RecmemberUtils.isPremiumInApp(this) == 0 && !heComprado) {
			comprar(SKU_PLANTILLA);
		} else if (extras.getString("RUTA_VIDEO") != null && !heCompradoVideo) {
			comprar(SKU_VIDEO);
		} else {
			enviarRecmember();
		}
	}

	/**
	 * Records the start of a purchase for statistics, then opens the store flow with request code
	 * 10001.
	 */
	private void comprar(final String sku) {
		EstadisticasUtils.enviarInicioCompra(this);
		iabHelper.launchPurchaseFlow(this, sku, 10001, new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase info) {
				// On failure or with no purchase info, neither flag changes, so the next tap on
				// send asks for the same purchase again.
				if (result.isFailure() || info == null) {
					Toast.makeText(RecmemberEnviarActivity.this, R.string.sended_payment_error, Toast.LENGTH_LONG).show();
					return;
				}
				if (SKU_PLANTILLA.equals(sku)) {
					heComprado = true;
				} else {
					heCompradoVideo = true;
				}
				// Runs the checks again, so after the template purchase a video still has to be
				// bought before the upload.
				enviar();
			}
		});
	}

	private void enviarRecmember() {
		// Builds the model from the extras. Missing texts become "", and a missing date becomes
		// now in milliseconds.
		RecmemberModel recmember = new RecmemberModel();
		recmember.setRecmemberTitle(extras.getString("TITULO", ""));
		recmember.setRecmemberText(extras.getString("DESCRIPCION", ""));
		recmember.setRecmemberCreationDate(new Date().getTime());
		recmember.setRecmemberSendDate(extras.getLong("FECHA_FUTURA", new Date().getTime()));
		recmember.setEmails(RecmemberUtils.string2Destinatarios(extras.getString("DESTINATARIOS")));
		// 1 marks a photo recmember, meaning there is no RUTA_VIDEO; with a video path it is 0.
		recmember.setRecmemberIsFoto(extras.getString("RUTA_VIDEO") == null ? 1 : 0);
		// 0.0 and 0.0 stay as the location when there is no GPS fix or no permission.
		recmember.setRecmemberLocationLatitude(0.0);
		recmember.setRecmemberLocationLongitude(0.0);
		try {
			// getLastKnownLocation returns null when the provider has no fix yet; that case keeps
			// the zero coordinates.
			Location location = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				recmember.setRecmemberLocationLatitude(location.getLatitude());
				recmember.setRecmemberLocationLongitude(location.getLongitude());
			}
		} catch (SecurityException e) {
			// Sin permiso de localizacion se envia sin ella
		}

		// FECHA_PAQUETE_VIDEOS reads as 0 when it was never stored.
		SharedPreferences settings = getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
		// ID_TEMPLATE defaults to 0 and ID_DRAFT to -1 when absent.
		new SendRecmemberTask(this, (long) RecmemberUtils.getUserIdInApp(this), recmember,
				extras.getString("RUTA_FOTO"), extras.getString("RUTA_VIDEO"), layoutEnviado, buttonHome,
				progressBar, layoutProgress, layoutShare, buttonEnviar, heComprado, extras.getInt("ID_TEMPLATE"),
				iabHelper, textSubido, heCompradoVideo, RecmemberUtils.getContadorPaqueteVideos(this),
				settings.getLong("FECHA_PAQUETE_VIDEOS", 0), layoutEnviarLayout, extras.getLong("ID_DRAFT", -1)).execute("");
	}
}
