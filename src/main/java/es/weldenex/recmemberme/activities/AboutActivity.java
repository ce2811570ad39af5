/*
 * Shows the about screen's layout and nothing else, without a title bar; requestWindowFeature
 * comes before setContentView because Android refuses window features once content is set.
 */
package es.weldenex.recmemberme.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import es.weldenex.recmemberme.R;

/**
 * Pagina estatica con la informacion de la aplicacion
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_layout);
	}
}
