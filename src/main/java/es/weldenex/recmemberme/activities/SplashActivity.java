package es.weldenex.recmemberme.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import es.weldenex.recmemberme.R;

/**
 * Pantalla de inicio: abre el menu si hay un usuario guardado y si no la pantalla de bienvenida
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_layout);

		SharedPreferences settings = getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
		Intent intent;
		// A missing USER_ID reads as -1; only ids above 0 open the menu.
		if (settings.getInt("USER_ID", -1) > 0) {
			intent = new Intent(this, MenuActivity.class);
		} else {
			intent = new Intent(this, HomeActivity.class);
		}
		startActivity(intent);
		// Finished so Back from the next screen does not return to the splash.
		finish();
	}
}
