/*
 * Registration form. When the button is pressed, it normalises the name, email and password. It
 * then checks the fields in a fixed order and shows only the first problem in a dialog. Only when
 * every check passes does CreateUserTask start with the values.
 */
package es.weldenex.recmemberme.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.asynctasks.CreateUserTask;
import es.weldenex.recmemberme.utils.RecmemberUtils;

/**
 * Alta de un usuario nuevo con nombre, email y contraseña
 */
public class RegisterActivity extends Activity {

	private EditText editName;
	private EditText editLogin;
	private EditText editPass;
	private CheckBox checkBoxTC;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_layout);

		editName = (EditText) findViewById(R.id.editName);
		editLogin = (EditText) findViewById(R.id.editLogin);
		editPass = (EditText) findViewById(R.id.editPass);
		checkBoxTC = (CheckBox) findViewById(R.id.checkBoxTC);

		findViewById(R.id.buttonCreate).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String nombre = editName.getText().toString().trim();
				String email = editLogin.getText().toString().replace(" ", "");
				String password = editPass.getText().toString().replace(" ", "");
				// VERIFICAMOS QUE LOS CAMPOS NO ESTEN VACIOS, EL EMAIL TENGA EL FORMATO
				// CORRECTO Y SE HAYAN ACEPTADO LAS CONDICIONES
				if (nombre.equals("") || email.equals("") || password.equals("")) {
					// Checks run in order (empty fields, email format, accepted terms), so at most
					// one message appears per tap.
					mostrarMensaje(R.string.login_fill_fields);
				} else if (!RecmemberUtils.validarEmail(email)) {
					mostrarMensaje(R.string.general_verifica_email);
				} else if (!checkBoxTC.isChecked()) {
					mostrarMensaje(R.string.menu_register_terms_accept);
				} else {
					// Passes user type 1 together with the cleaned values.
					new CreateUserTask(RegisterActivity.this, nombre, 1, email, password).execute("");
				}
			}
		});
	}

	/**
	 * A null listener on the positive button means OK only closes the dialog.
	 */
	private void mostrarMensaje(int msg) {
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(R.string.general_ok, null).create().show();
	}
}
