/*
 * Welcome screen for someone with no session. Each of its four buttons opens one screen: login,
 * registration, the menu without an account, or the about page. HomeActivity is never finished, so
 * Back from any of those screens returns here. RecmemberEnviarActivity also opens this screen when
 * a send needs a logged-in user.
 */
package es.weldenex.recmemberme.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import es.weldenex.recmemberme.R;

/**
 * Pantalla de entrada sin usuario: login, alta, saltar al menu o acerca de
 */
public class HomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_layout);

		abrirAlPulsar(R.id.buttonLogin, LoginActivity.class);
		abrirAlPulsar(R.id.buttonLlave, RegisterActivity.class);
		abrirAlPulsar(R.id.buttonSkip, MenuActivity.class);
		abrirAlPulsar(R.id.buttonAbout, AboutActivity.class);
	}

	/**
	 * Binds one button to one screen. The listener is created once per call and captures the
	 * target class, so the four calls in onCreate need no shared state.
	 */
	private void abrirAlPulsar(int idBoton, final Class<? extends Activity> actividad) {
		findViewById(idBoton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, actividad));
			}
		});
	}
}
