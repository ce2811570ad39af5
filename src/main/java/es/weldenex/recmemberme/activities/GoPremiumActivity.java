/*
 * Shows a premium offer in two panels. The first panel describes the offer, and its button swaps
 * to the second, which has a monthly and a yearly option. Each option reads the stored user id and
 * starts UserToPremiumTask with that id and a code that differs between the two buttons. The task
 * receives this activity as its context.
 */
package es.weldenex.recmemberme.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.asynctasks.UserToPremiumTask;

/**
 * 
 * Muestra toda la interfaz para las opcion Premium y las opciones de pago
 *
 */
public class GoPremiumActivity extends Activity {

	private Button buttonMonth;
	private Button buttonYear;
	private Button buttonGoPremium;
	private TextView textGoPremium1Titulo;
	private TextView textGoPremium1Descripcion;
	private TextView textGoPremium2Titulo;
	private TextView textGoPremium2Descripcion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Quitamos el titulo
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.go_premium_layout);

		Typeface fontTitulo = Typeface.createFromAsset(getAssets(),
				"Mission-Script.otf");
		Typeface fontNil = Typeface.createFromAsset(getAssets(), "nilland.ttf");

		textGoPremium1Titulo = (TextView) findViewById(R.id.textGoPremium1Titulo);
		textGoPremium1Titulo.setTypeface(fontTitulo);

		textGoPremium1Descripcion = (TextView) findViewById(R.id.textGoPremium1Descripcion);
		textGoPremium1Descripcion.setTypeface(fontNil);

		textGoPremium2Titulo = (TextView) findViewById(R.id.textGoPremium2Titulo);
		textGoPremium2Titulo.setTypeface(fontTitulo);

		textGoPremium2Descripcion = (TextView) findViewById(R.id.textGoPremium2Descripcion);
		textGoPremium2Descripcion.setTypeface(fontNil);

		buttonGoPremium = (Button) findViewById(R.id.buttonGoPremium);
		buttonGoPremium.setTypeface(fontTitulo);
		buttonGoPremium.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// INVISIBLE hides the first panel but keeps its space in the layout, unlike GONE.
				findViewById(R.id.layoutGoPremium1).setVisibility(View.INVISIBLE);
				findViewById(R.id.layoutGoPremium2).setVisibility(View.VISIBLE);

			}
		});
		
		buttonMonth = (Button) findViewById(R.id.buttonMonth);
		buttonMonth.setTypeface(fontTitulo);
		buttonMonth.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				SharedPreferences prefs = getSharedPreferences("USER_PREFS", Context.MODE_WORLD_READABLE);
				// USER_ID falls back to -1 when nothing has been stored, and that value is still
				// passed to the task unchanged.
				int USER_ID = prefs.getInt("USER_ID", -1);
				// The last argument tells the task which option was picked; the yearly button
				// passes a different code.
				UserToPremiumTask premiumTask = new UserToPremiumTask(GoPremiumActivity.this, USER_ID, "7123456");
				// The task gets no real input here; the empty string only fills execute's varargs.
				premiumTask.execute("");
			}
		});
		
		buttonYear = (Button) findViewById(R.id.buttonYear);
		buttonYear.setTypeface(fontTitulo);
		buttonYear.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				SharedPreferences prefs = getSharedPreferences("USER_PREFS", Context.MODE_WORLD_READABLE);
				int USER_ID = prefs.getInt("USER_ID", -1);
				// Same flow as the monthly button, differing only in the code passed to the task.
				UserToPremiumTask premiumTask = new UserToPremiumTask(GoPremiumActivity.this, USER_ID, "7123457");
				premiumTask.execute("");
			}
		});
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
