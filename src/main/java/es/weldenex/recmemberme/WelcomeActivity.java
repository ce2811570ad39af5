/*
 * Greets the user by the "NOMBRE_USUARIO" extra from the launching intent and offers two buttons.
 * One opens GoPremiumActivity on top of this screen. The other opens MenuActivity with FRAGMENT
 * set to 1 and finishes this screen. The menu starts in a fresh task that clears earlier
 * activities unless the application's pending action equals "ENVIAR"; in that case it is pushed
 * onto the existing stack.
 */
package es.weldenex.recmemberme;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import es.weldenex.recmemberme.activities.GoPremiumActivity;
import es.weldenex.recmemberme.activities.MenuActivity;
import es.weldenex.recmemberme.application.RecmemberApplication;

public class WelcomeActivity extends Activity {

	private TextView welcome1;
	private TextView welcome2;
	private Button buttonBecome;
	private Button buttonGoOn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.welcome_layout);
        
		Typeface font = Typeface.createFromAsset(getAssets(),"Mission-Script.otf");
		
		welcome1 = (TextView) findViewById(R.id.welcome1);
		welcome1.setTypeface(font);
		// getExtras() returns null when the intent carries no extras, so this activity must be
		// started with a bundle.
		welcome1.setText(getResources().getString(R.string.welcome_welcome)+
				" "+getIntent().getExtras().getString("NOMBRE_USUARIO")+"!");
		
		welcome2 = (TextView) findViewById(R.id.welcome2);
		welcome2.setTypeface(font);
		
		buttonBecome = (Button) findViewById(R.id.buttonBecome);
		buttonBecome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WelcomeActivity.this, GoPremiumActivity.class);
				// This screen is not finished here, so Back from the premium screen returns to the
				// greeting.
				WelcomeActivity.this.startActivity(intent);
			}
		});

		buttonGoOn = (Button) findViewById(R.id.buttonGoOn);
		buttonGoOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WelcomeActivity.this, MenuActivity.class);
				Bundle bund = new Bundle();
        		bund.putInt("FRAGMENT", 1);
        		intent.putExtras(bund);
				
				// A null action and any value other than "ENVIAR" both take the clear-task path.
				// Only "ENVIAR" keeps the activities below, so the caller is still there to return
				// to.
				if(((RecmemberApplication)getApplication()).getAccion()==null ||
						!((RecmemberApplication)getApplication()).getAccion().equals("ENVIAR")) {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				} 
				startActivity(intent);
				// Finishing keeps the greeting off the back stack in both cases.
				finish();
			}
		});

	}
	
}
