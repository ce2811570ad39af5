package es.weldenex.recmemberme.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ptashek.widgets.datetimepicker.DateTimePicker;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.models.EmailModel;
import es.weldenex.recmemberme.utils.RecmemberUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/****
 * Activitia para elegir la fecha de envio del RecMember
 ****/
public class RecmemberFechaActivity extends Activity {

	private Typeface font, fontHelvetica;
	
	// Botones y texto de componentes gráficos
	private Button buttonNext, buttonFutureDate;
	private TextView textSendTo;
	private LinearLayout layoutDestinatarios;
	
	// Matasellos
	private TextView imageSello, textMatasellos;
	private boolean isFree;
	private String precio;
	private long idDraft;
	private int status;
	
	// Datos para matasellos	
	private Typeface fontNilland;
	
	// Imagen premium
	private ImageView imagePagerSelloPremium;
	
	// Datos procedentes de activities anteriores
	private String mCurrentPhotoPath, mCurrentVideoPath, titulo, descripcion;
	private int categoria, idTemplate, visualization;
	private Date date;
	private List<EmailModel> destinatarios;
	

	/**
	 * On create data fetch and view init... 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must precede setContentView or the window feature request throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.recmember_fecha_layout);
        
        // Recuperar datos de la activity anterior
        this.categoria = this.getIntent().getExtras().getInt("CATEGORIA", -1);
        this.precio = this.getIntent().getExtras().getString("PRECIO");
        this.isFree = this.getIntent().getExtras().getBoolean("IS_FREE", true);
        this.idTemplate = this.getIntent().getExtras().getInt("ID_TEMPLATE"); 
        this.status = this.getIntent().getExtras().getInt("STATUS");
        this.visualization = this.getIntent().getExtras().getInt("VISUALIZATION", 0);
        // -1 means "no draft" and is passed on unchanged to the send screen.
        this.idDraft = this.getIntent().getExtras().getLong("ID_DRAFT", -1);
    	
    	font = Typeface.createFromAsset(getAssets(), "Mission-Script.otf");
    	fontHelvetica = Typeface.createFromAsset(getAssets(), "helvetica.otf");
    	
    	// Comprobación de compra premium
    	this.imagePagerSelloPremium = (ImageView) this.findViewById(R.id.imagePagerSelloPremium);
        int premium = RecmemberUtils.isPremiumInApp(this);
        if(premium > 0){
        	this.imagePagerSelloPremium.setVisibility(View.VISIBLE);        	
        }
        else {
        	this.imagePagerSelloPremium.setVisibility(View.INVISIBLE);  
        }	        

        // "Enviar a..."
        this.textSendTo = (TextView) this.findViewById(R.id.textSendTo);
        this.textSendTo.setTypeface(font);
        
        // Recuperar datos anteriores
        this.titulo = this.getIntent().getExtras().getString("TITULO");
        this.descripcion = this.getIntent().getExtras().getString("DESCRIPCION");
        
        // Destinatarios
        String stringDestinatarios = this.getIntent().getExtras().getString("DESTINATARIOS");
        // With no DESTINATARIOS extra, the isEmpty call below throws if string2Destinatarios
        // returns null for null input; this screen expects recipients from the previous step.
        this.destinatarios = RecmemberUtils.string2Destinatarios(stringDestinatarios);

        // Recuperar datos de la foto y vídeo
        this.mCurrentPhotoPath = this.getIntent().getExtras().getString("RUTA_FOTO");
        this.mCurrentVideoPath = this.getIntent().getExtras().getString("RUTA_VIDEO");
        
        // Añadir al layout las cajitas con nombres de destinatarios
        this.layoutDestinatarios = (LinearLayout) this.findViewById(R.id.layoutDestinatarios);
		if(!this.destinatarios.isEmpty()){
            LayoutInflater inflater = (LayoutInflater) RecmemberFechaActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for(EmailModel emailModel : this.destinatarios){
        		TextView textDestinatario = (TextView) inflater.inflate(R.layout.destinatario, null);
        		textDestinatario.setTypeface(font);       			
        		textDestinatario.setText(emailModel.getName());
        		this.layoutDestinatarios.addView(textDestinatario);
            }
		}
        
        // Botón siguiente
		this.buttonNext = (Button) this.findViewById(R.id.buttonNext);
		this.buttonNext.setTypeface(font);
		this.buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// Confirmación de que se seleccionó fecha
				if(RecmemberFechaActivity.this.date == null){
					Toast.makeText(RecmemberFechaActivity.this, RecmemberFechaActivity.this.getString(R.string.error_future_date), Toast.LENGTH_LONG).show();											
				}
				
				// Si la fecha indicada sí existe
				else {
		            // Siguiente activity
		            Intent intent = new Intent(RecmemberFechaActivity.this, RecmemberEnviarActivity.class);

		            // Pasamos a la siguiente activity los datos recibidos y la fecha elegida
		            Bundle bundle = new Bundle();
		            bundle.putString("RUTA_FOTO", RecmemberFechaActivity.this.mCurrentPhotoPath);
		            bundle.putString("RUTA_VIDEO", RecmemberFechaActivity.this.mCurrentVideoPath);
		            bundle.putString("TITULO", RecmemberFechaActivity.this.titulo);
		            bundle.putString("DESCRIPCION", RecmemberFechaActivity.this.descripcion);
		            bundle.putInt("CATEGORIA", RecmemberFechaActivity.this.categoria);
		            bundle.putBoolean("IS_FREE", RecmemberFechaActivity.this.isFree);
		            bundle.putInt("ID_TEMPLATE", RecmemberFechaActivity.this.idTemplate);
		            bundle.putInt("VISUALIZATION", RecmemberFechaActivity.this.visualization);
		            bundle.putString("PRECIO", RecmemberFechaActivity.this.precio);
		            bundle.putInt("STATUS", RecmemberFechaActivity.this.status);
		            bundle.putLong("ID_DRAFT", RecmemberFechaActivity.this.idDraft);
		            
		            // Destinatarios
		            final String stringDestinatarios = RecmemberUtils.destinatarios2String(RecmemberFechaActivity.this.destinatarios);
		            bundle.putString("DESTINATARIOS", stringDestinatarios);

		            // Añadir fecha
		            bundle.putLong("FECHA_FUTURA", RecmemberFechaActivity.this.date.getTime());
		            
		            intent.putExtras(bundle);
		            
		            // Iniciar next activity
		            startActivity(intent);  	
				}
	        	
			}
		});
		
		// Botón dispara DateTimePicker. Obtenemos fecha
		this.buttonFutureDate = (Button) this.findViewById(R.id.buttonFutureDate);
		this.buttonFutureDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RecmemberFechaActivity.this.showDateTimeDialog();
			}
		});	    
		
		// Después popularemos esta variable con la fecha seleccionada...
		this.date = null;
		
		// Imagen sello
		this.imageSello = (TextView) this.findViewById(R.id.imageSello);
		this.imageSello.setText(precio);
		if(this.isFree){
			this.imageSello.setBackgroundResource(R.drawable.sello_gratuito);	
		}
		else{
			this.imageSello.setBackgroundResource(R.drawable.sello_no_gratuito);	
		}

		// Fecha de matasellos
		this.fontNilland = Typeface.createFromAsset(getAssets(), "nilland.ttf");   		
		// The line break inside the pattern splits the postmark into two lines, e.g. "MAR 05" and
		// "2014".
		final SimpleDateFormat sdf = new SimpleDateFormat("MMM dd\nyyyy", Locale.getDefault());  
		this.textMatasellos = (TextView) this.findViewById(R.id.textMatasellos);
		this.textMatasellos.setText(sdf.format(new Date()).toUpperCase(Locale.getDefault()));  
		this.textMatasellos.setTypeface(fontHelvetica);  
		this.textMatasellos.setTextColor(Color.rgb(70, 39, 37));
		
	}
	
	/***
	 * Dialogo resposable de mostrar el control de fecha a elegir
	 */
	private void showDateTimeDialog() {

		// Create the dialog
		final Dialog mDateTimeDialog = new Dialog(this);

		// Inflate the root layout
		final RelativeLayout mDateTimeDialogView = (RelativeLayout) getLayoutInflater().inflate(R.layout.date_time_dialog, null);

		// Grab widget instance
		final DateTimePicker mDateTimePicker = (DateTimePicker) mDateTimeDialogView.findViewById(R.id.DateTimePicker);
		
		// Obtenemos el botón de aceptar y asignamos su acción
		final Button buttonSet = (Button) mDateTimeDialogView.findViewById(R.id.SetDateTime);
		buttonSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Get text input
				mDateTimePicker.clearFocus();

				// Update calendar instance with new date & time
				RecmemberFechaActivity.this.date = new Date(mDateTimePicker.getDateTimeMillis());
				
				// Si la fecha seleccionada ya ha pasado, no es válida
				if(RecmemberFechaActivity.this.date.getTime() < new Date().getTime()){
					// The rejection is silent; the user only learns of it through the toast on
					// Next.
					RecmemberFechaActivity.this.date = null;
				}
				
				// Cerramos el dialogo
				mDateTimeDialog.dismiss();
				
			}
		});
		
		// Cancel button click handler
		Button buttonCancel = (Button) mDateTimeDialogView.findViewById(R.id.CancelDialog);
		buttonCancel.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				// Cancel leaves any previously accepted date in place.
				mDateTimeDialog.cancel();
			}
		});
		
		// Reset button click handler
		Button mReset = (Button) mDateTimeDialogView.findViewById(R.id.ResetDateTime);
		mReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDateTimePicker.reset();
			}
		});

		/***
		 * Modos 12/24 horas
		 */
		mDateTimePicker.setIs24HourView(true);  // Vista de 24 horas
		
		/***
		 * Preparamos el diálogo del control de fecha
		 */
		// Dialogo sin título
		mDateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDateTimeDialog.setContentView(mDateTimeDialogView);
		
		// Preparamos el DatePicker con la próxima hora en punto
		Date fechaActual = new Date();
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(fechaActual);
		// Adding one hour through Calendar rolls over the day, month and year when needed; e.g.
		// 23:40 on 31 Dec becomes 00:00 on 1 Jan.
		calendar.add(Calendar.HOUR_OF_DAY, 1);
		// Seconds and milliseconds are not reset here, so the exact value depends on
		// getDateTimeMillis, not on this calendar.
		calendar.set(Calendar.MINUTE, 0);

		// Calendar months are 0-based, and that is the form passed to the picker.
		mDateTimePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		mDateTimePicker.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
		
		// Mostramos el control de fecha
		mDateTimeDialog.show();                
	}	
    
    /**
     * Analytics
     */
    @Override
    public void onStart() {
      super.onStart();
      EasyTracker.getInstance(this).activityStart(this);
    }

	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	}  

}
