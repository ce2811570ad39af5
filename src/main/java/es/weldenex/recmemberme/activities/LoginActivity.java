/*
 * Signs the user in by email and password, by Facebook or by Twitter, and offers password recovery
 * by email. Field checks run in the click handlers and show an alert when they fail. Valid input
 * goes to LogInUserPasswordTask or RecoveryPasswordTask, each given this activity as context. The
 * social paths use fields and tasks from AbstractSocialLoginActivity: the Facebook session is
 * restored in onCreate before any click can test it, and a Twitter callback URI in the launching
 * intent resumes the Twitter flow.
 */
package es.weldenex.recmemberme.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.google.analytics.tracking.android.EasyTracker;
import com.kmiller.facebookintegration.SessionStore;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.asynctasks.LogInUserPasswordTask;
import es.weldenex.recmemberme.asynctasks.RecoveryPasswordTask;
import es.weldenex.recmemberme.utils.RecmemberUtils;

/**
 * 
 * Muestra la interfaz para loguearse en la aplicacion a traves de los campos correspondientes o a traves de
 * facebook o twitter
 *
 */
public class LoginActivity extends AbstractSocialLoginActivity {

	private TextView textLogin;
	private EditText editLogin;
	private TextView textPass;
	private EditText editPass;
	private Button buttonForgot;
	private Button buttonSign;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_layout);

		Typeface fontTitulo = Typeface.createFromAsset(getAssets(), "Mission-Script.otf");

		// CAMPO DE LOGIN
		textLogin = (TextView) findViewById(R.id.textLogin);
		textLogin.setTypeface(fontTitulo);

		editLogin = (EditText) findViewById(R.id.editLogin);
		editLogin.setTypeface(fontTitulo);

		// Keeps the login text starting with a space, so typing "a" becomes " a" with the cursor
		// at the end. setText fires this watcher again, but the text then starts with a space, so
		// it stops after one extra pass. Every use of the field removes spaces again before
		// validating or sending.
		editLogin.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (!s.toString().startsWith(" ")) {
					editLogin.setText(" " + editLogin.getText().toString());
					editLogin.setSelection(editLogin.getText().length());
				}

			}
		});

		// CAMPO DE PASS
		textPass = (TextView) findViewById(R.id.textPass);
		textPass.setTypeface(fontTitulo);

		editPass = (EditText) findViewById(R.id.editPass);
		editPass.setTypeface(fontTitulo);

		buttonForgot = (Button) findViewById(R.id.buttonForgot);
		buttonForgot.setTypeface(fontTitulo);
		buttonForgot.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// VERIFICAMOS QUE EL CAMPO DE USUARIO NO ESTA VACIO Y TIENE EL
				// FORMATO CORRECTO
				int msg = R.string.login_fill_email;
				boolean ok = true;
				// trim makes the lone leading space count as empty, so an untouched field gets the
				// fill-email message before the format check runs.
				if (editLogin.getText().toString().trim().length() == 0) {
					msg = R.string.login_fill_email;
					ok = false;
				} else if (!RecmemberUtils.validarEmail(editLogin.getText()
						.toString().replace(" ", ""))) {
					msg = R.string.general_verifica_email;
					ok = false;
				}

				if (!ok) {
					AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
					builder.setMessage(msg);
					builder.setPositiveButton(R.string.general_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else {

					// Recovery is requested with the email stripped of all spaces, including the
					// one the watcher adds.
					RecoveryPasswordTask passTask = new RecoveryPasswordTask(
							LoginActivity.this, editLogin.getText().toString()
									.replace(" ", ""));
					passTask.execute();
				}
			}
		});

		buttonSign = (Button) findViewById(R.id.buttonSign);
		buttonSign.setTypeface(fontTitulo);
		buttonSign.setOnClickListener(new OnClickListener() {

			@SuppressWarnings("unchecked")
			public void onClick(View v) {
				// VERIFICAMOS QUE EL CAMPO DE USUARIO Y PASS NO ESTE VACIO Y
				// TENGA EL FORMATO CORRECTO
				if (editLogin.getText().toString().replace(" ", "").equals("")
						|| editPass.getText().toString().replace(" ", "")
								.equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							LoginActivity.this);
					builder.setMessage(R.string.login_fill_fields);
					builder.setPositiveButton(R.string.general_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					// The format check runs only once both fields are filled, so an empty field
					// always gets the fill-fields message first.
					if (!RecmemberUtils.validarEmail(editLogin.getText().toString()
									.replace(" ", ""))) {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								LoginActivity.this);
						builder.setMessage(R.string.general_verifica_email);
						builder.setPositiveButton(R.string.general_ok,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						// Reached only with a non-blank password and a well-formed email.
						LogInUserPasswordTask passTask = new LogInUserPasswordTask(
								LoginActivity.this, editLogin.getText()
										.toString().replace(" ", ""), editPass.getText().toString().replace(" ", ""));
						passTask.execute("");

					}
				}
			}
		});
		
		/**
		 * FACEBOOK
		 */
		// Create a new Facebook instance using your app id
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	
		buttonLoginFacebook = (Button) findViewById(R.id.buttonLoginFacebook);
		buttonLoginFacebook.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Without a valid session the user is authorized first; with one, profile data is
				// loaded straight away. The session is restored by SessionStore.restore further
				// down in onCreate, which finishes before any click can reach this handler.
				if(!mFacebook.isSessionValid())
					new AutorizeFacebookBackground().execute();
				else
					new CargarDatosFacebookBackground().execute();
		
			}
		});
	
		// recuperar sharedprefences 
		SessionStore.restore(mFacebook,this);
		
		mSharedPreferences = getApplicationContext().getSharedPreferences("MyPref", 0);
		
		/**
		 *
		 * TWITTER
		 * 
		 */
		
		buttonLoginTwitter = (Button) findViewById(R.id.buttonLoginTwitter);
		buttonLoginTwitter.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				new CargarDatosTwitterBackground().execute("") ;
			}
		} );
		
		// Only when Twitter is not yet logged in: a launching intent whose data URI starts with
		// the callback prefix is passed to the second Twitter task to finish signing in.
		if (!isTwitterLoggedInAlready()) { 
			Uri uri = getIntent().getData();
			
			if (uri != null
					&& uri.toString().startsWith("oauth://t4jsample")) {
				new CargarDatosBackgroundTwitter2().execute(uri);
		
			}
		}	
	}

	// METODOS DE GOOGLE ANALYSTICS 
	@Override
	public void onStart() {
		super.onStart();
		// Reports this screen to analytics as started; paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
