/*
 * Shows a help screen in a script font and closes when its root layout is tapped. On creation it
 * stores MOSTRAR_AYUDA as false in the "USER_PREFS" preferences.
 */
package es.weldenex.recmemberme;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AyudaActivity extends Activity {

	private View layoutAyuda;
	private TextView textoAyuda;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ayuda_layout);
		
		Typeface font = Typeface.createFromAsset(getAssets(),"Mission-Script.otf");
		
		layoutAyuda = findViewById(R.id.layoutAyuda);
		layoutAyuda.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The flag is cleared as soon as the screen opens, so it stays false even if the user
		// leaves at once; commit writes synchronously on the main thread.
		SharedPreferences settings = getSharedPreferences("USER_PREFS", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("MOSTRAR_AYUDA", false);
		editor.commit();

		textoAyuda = (TextView) findViewById(R.id.textoAyuda);
		textoAyuda.setTypeface(font);
	}

	
}
