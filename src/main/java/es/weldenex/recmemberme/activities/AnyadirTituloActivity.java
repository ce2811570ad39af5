/*
 * Lets the user type a title or description in a custom font and hands it back to the caller as
 * the activity result under "result". The caller passes the current text in the "TEXTO" extra.
 * When the extra "CUERPO" equals "CUERPO", a panel of five size toggles is also shown, and the
 * chosen size code goes back under "TAMANYO_TEXTO". The toggle listeners make the toggles act as a
 * single-choice group and share the tamanyoTexto field that the Next button reads. The soft
 * keyboard opens by itself once the layout is first drawn.
 */
package es.weldenex.recmemberme.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;

import es.weldenex.recmemberme.R;

/**
 * 
 * Maneja toda la interfaz para añadir el titulo/descripcion
 *
 */
public class AnyadirTituloActivity extends Activity {

	private Button buttonNext;
	private EditText textTitulo;
	/**
	 * Size code of the toggle that is currently checked: "X3", "X2", "X1", "X05" or "X033". It is
	 * only put in the result when the size panel is in use.
	 */
	private String tamanyoTexto;
	private View layoutTamanyos;
	private ToggleButton toggleX3;
	private ToggleButton toggleX2;
	private ToggleButton toggleX1;
	private ToggleButton toggleX05;
	private ToggleButton toggleX033;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView below, or the platform
		// throws.
		super.onCreate(savedInstanceState);

		// Quitamos el titulo
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.anyadir_titulo_layout);

		Typeface fontTitulo = Typeface.createFromAsset(getAssets(), "Mission-Script.otf");

		
		// CAPTURAMOS TEXTO ANTERIOR SI LO HAY
		String textoAnterior = getIntent().getExtras().getString("TEXTO");
		
		textTitulo = (EditText) findViewById(R.id.textTitulo);
		
		// The intent must carry a "TEXTO" extra. If it equals one of the two prompt strings
		// (ignoring case), it is shown only as a hint so the field starts empty; any other value
		// is earlier text and is loaded for editing.
		if(textoAnterior.equalsIgnoreCase(getString(R.string.select_insert_desc)) || textoAnterior.equalsIgnoreCase(getString(R.string.select_insert_title)))
			textTitulo.setHint(getIntent().getExtras().getString("TEXTO"));
		else
			textTitulo.setText(getIntent().getExtras().getString("TEXTO"));
		
		// Puts the cursor after any loaded text so typing continues at the end.
		textTitulo.setSelection(textTitulo.getText().length());
		
		textTitulo.setTypeface(fontTitulo);
		// The keyboard request waits for the first layout pass, because asking before the field is
		// laid out may have no effect.
		textTitulo.getViewTreeObserver().addOnGlobalLayoutListener(
		    new ViewTreeObserver.OnGlobalLayoutListener() {
		        @Override
		        public void onGlobalLayout() {
		            // The listener removes itself at once so the keyboard is requested only on the
		            // first layout, not on every later one.
		            textTitulo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		            
		            InputMethodManager imm = (InputMethodManager) AnyadirTituloActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);

		            imm.showSoftInput(textTitulo, 0);
		            
		        }
		    });

		buttonNext = (Button) findViewById(R.id.buttonNext);
		buttonNext.setTypeface(fontTitulo);
		buttonNext.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent returnIntent = new Intent();
				
				String texto = textTitulo.getText().toString();
				
				// A prompt string left in the field verbatim (compared ignoring case) is returned
				// as an empty string, so the caller never receives it as content.
				if(texto.equalsIgnoreCase(getString(R.string.select_insert_desc)) || texto.equalsIgnoreCase(getString(R.string.select_insert_title)))
					texto = "";
				
				returnIntent.putExtra("result", texto);
				
				// Same condition that shows the size panel; outside that mode no size is returned.
				if(getIntent().getExtras().getString("CUERPO") != null && getIntent().getExtras().getString("CUERPO").equals("CUERPO"))
					returnIntent.putExtra("TAMANYO_TEXTO", tamanyoTexto);
				
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

		layoutTamanyos = findViewById(R.id.layoutTamanyos);
		// The panel is hidden by default and shown only when "CUERPO" equals "CUERPO".
		layoutTamanyos.setVisibility(View.GONE);
		
		if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().getString("CUERPO") != null
				&& getIntent().getExtras().getString("CUERPO").equals("CUERPO")) {
			layoutTamanyos.setVisibility(View.VISIBLE);
		}

		toggleX3 = (ToggleButton) findViewById(R.id.toggleX3);
		// All five listeners work the same way. When a toggle turns on, its listener unchecks the
		// other four and disables its own toggle so a second tap cannot switch it off. It then
		// re-enables the rest and records its code. Unchecking the others fires their listeners
		// with isChecked false, which do nothing, so no loop occurs and one toggle stays checked
		// at a time.
		toggleX3.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					toggleX2.setChecked(false);
					toggleX1.setChecked(false);
					toggleX05.setChecked(false);
					toggleX033.setChecked(false);
					
					toggleX3.setEnabled(false);
					toggleX2.setEnabled(true);
					toggleX1.setEnabled(true);
					toggleX05.setEnabled(true);
					toggleX033.setEnabled(true);
					
					tamanyoTexto = "X3";
				}
			}
		});
		
		toggleX2 = (ToggleButton) findViewById(R.id.toggleX2);
		toggleX2.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					toggleX3.setChecked(false);
					toggleX1.setChecked(false);
					toggleX05.setChecked(false);
					toggleX033.setChecked(false);
					
					toggleX3.setEnabled(true);
					toggleX2.setEnabled(false);
					toggleX1.setEnabled(true);
					toggleX05.setEnabled(true);
					toggleX033.setEnabled(true);
					
					tamanyoTexto = "X2";
				}
			}
		});
		
		toggleX1 = (ToggleButton) findViewById(R.id.toggleX1);
		toggleX1.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					toggleX3.setChecked(false);
					toggleX2.setChecked(false);
					toggleX05.setChecked(false);
					toggleX033.setChecked(false);
					
					toggleX3.setEnabled(true);
					toggleX2.setEnabled(true);
					toggleX1.setEnabled(false);
					toggleX05.setEnabled(true);
					toggleX033.setEnabled(true);
					
					tamanyoTexto = "X1";
				}
			}
		});
		
		toggleX05 = (ToggleButton) findViewById(R.id.toggleX05);
		toggleX05.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					toggleX3.setChecked(false);
					toggleX2.setChecked(false);
					toggleX1.setChecked(false);
					toggleX033.setChecked(false);
					
					toggleX3.setEnabled(true);
					toggleX2.setEnabled(true);
					toggleX1.setEnabled(true);
					toggleX05.setEnabled(false);
					toggleX033.setEnabled(true);
					
					tamanyoTexto = "X05";
				}
			}
		});
		
		toggleX033 = (ToggleButton) findViewById(R.id.toggleX033);
		toggleX033.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					toggleX3.setChecked(false);
					toggleX2.setChecked(false);
					toggleX1.setChecked(false);
					toggleX05.setChecked(false);
					
					toggleX3.setEnabled(true);
					toggleX2.setEnabled(true);
					toggleX1.setEnabled(true);
					toggleX05.setEnabled(true);
					toggleX033.setEnabled(false);
					
					tamanyoTexto = "X033";
				}
			}
		});
		
		// Sets the default size before any earlier choice is applied. Checking X1 also runs its
		// listener, which disables X1. The listeners read the toggle fields when they run, so this
		// must come after all five toggles are found.
		tamanyoTexto = "X1";
		toggleX1.setChecked(true);
		
		// HACEMOS ESTO PARA QUE CUANDO EDITE UN TEXTO, PONGA LA OPCION PULSADA DEL TAMAÑO QUE TENIA
		// EN VEZ DE LA POR DEFECTO.
		if (getIntent() != null
				&& getIntent().getExtras() != null
				&& getIntent().getExtras().getString("TAMANYO_TEXTO") != null) {
			// Restores the earlier size. For example, "X05" checks toggleX05, whose listener
			// unchecks X1, re-enables it, disables X05 and sets tamanyoTexto to "X05". An
			// unrecognised code leaves X1 selected.
			if (getIntent().getExtras().getString("TAMANYO_TEXTO")
					.equals("X3"))
				toggleX3.setChecked(true);
			else if (getIntent().getExtras().getString("TAMANYO_TEXTO")
					.equals("X2"))
				toggleX2.setChecked(true);
			else if (getIntent().getExtras().getString("TAMANYO_TEXTO")
					.equals("X1"))
				toggleX1.setChecked(true);
			else if (getIntent().getExtras().getString("TAMANYO_TEXTO")
					.equals("X05"))
				toggleX05.setChecked(true);
			else if (getIntent().getExtras().getString("TAMANYO_TEXTO")
					.equals("X033"))
				toggleX033.setChecked(true);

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
