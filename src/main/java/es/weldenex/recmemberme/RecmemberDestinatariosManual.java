/*
 * Lets the user type a recipient's name and an optional email and returns them to the caller with
 * RESULT_OK in the "NOMBRE_CONTACTO" and "EMAIL_CONTACTO" extras. Both fields keep a leading space
 * that their text watchers put back, and every read strips the first space before checking or
 * returning the value. A blank name, or an email that RecmemberUtils.validarEmail rejects, shows
 * an alert and keeps the screen open.
 */
package es.weldenex.recmemberme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import es.weldenex.recmemberme.utils.RecmemberUtils;

public class RecmemberDestinatariosManual extends Activity {

	private EditText editName;
	private EditText editLogin;
	private Button buttonOK;
	private TextView textIntro;
	private TextView textName;
	private TextView textLogin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recmember_destinatarios_manual_layout);
		
		Typeface font = Typeface.createFromAsset(getAssets(),"Mission-Script.otf");

		textIntro = (TextView) findViewById(R.id.textIntro);
		textIntro.setTypeface(font);
		textName = (TextView) findViewById(R.id.textName);
		textName.setTypeface(font);
		editName = (EditText) findViewById(R.id.editName);
		editName.setTypeface(font);
		editName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// If the text no longer starts with a space, one is prepended and the cursor moves
				// to the end. Deleting the space from " Ana" leaves "Ana", which becomes " Ana"
				// with the cursor after the last letter. The setText call fires this watcher
				// again, but the new text starts with a space, so it stops after one extra pass.
				if(!s.toString().startsWith(" ")) {
					editName.setText(" "+editName.getText().toString());
					editName.setSelection(editName.getText().length());  
				}
			}
		});

		textLogin = (TextView) findViewById(R.id.textLogin);
		textLogin.setTypeface(font);
		editLogin = (EditText) findViewById(R.id.editLogin);
		editLogin.setTypeface(font);
		editLogin.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Same leading-space rule as the name field.
				if(!s.toString().startsWith(" ")) {
					editLogin.setText(" "+editLogin.getText().toString());
					editLogin.setSelection(editLogin.getText().length());  
				}
			}
		});
		
		buttonOK = (Button) findViewById(R.id.buttonOK);
		buttonOK.setTypeface(font);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// replaceFirst removes only the first space, which is the padding. A field holding
				// just " " becomes "" and triggers the no-name alert.
				if(editName.getText().toString().replaceFirst(" ", "").equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(RecmemberDestinatariosManual.this);
					builder.setMessage(R.string.recipients_no_name);
					builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();

				} else if(!editLogin.getText().toString().equals("") &&
						!editLogin.getText().toString().equals(" ") &&
						!RecmemberUtils.validarEmail(editLogin.getText().toString().replaceFirst(" ", ""))) {
					// Reached only when the email field holds more than the padding and the
					// stripped text fails validarEmail. An empty or padding-only email skips
					// validation, which keeps the email optional.
					AlertDialog.Builder builder = new AlertDialog.Builder(RecmemberDestinatariosManual.this);
					builder.setMessage(R.string.general_verifica_email);
					builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					// Both values are returned without their padding, so " Ana" comes back as
					// "Ana", and an untouched email field comes back as "".
					Intent returnIntent = new Intent();
					returnIntent.putExtra("NOMBRE_CONTACTO", editName.getText().toString().replaceFirst(" ", ""));
					returnIntent.putExtra("EMAIL_CONTACTO", editLogin.getText().toString().replaceFirst(" ", ""));
					setResult(RESULT_OK, returnIntent);
					finish();
				}
			}
		});

	}

}
