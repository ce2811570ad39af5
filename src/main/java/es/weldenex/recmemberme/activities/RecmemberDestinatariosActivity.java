/*
 * Collects the recipients of a RecMember and hands them on, with every value received from earlier
 * screens, to the next step. Recipients arrive serialized in the DESTINATARIOS extra and are kept
 * in the destinatarios list. Each one is mirrored by an inflated name label in
 * layoutDestinatarios, and every path that adds or clears recipients updates both together. The
 * Next button re-serializes the list and, depending on STATUS, opens either the date screen or the
 * send screen. In the second case it also starts SetEmailRecmemberTask. The stamp and postmark
 * views only display the price, the free flag and today's date.
 */
package es.weldenex.recmemberme.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.CursorLoader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.RecmemberDestinatariosManual;
import es.weldenex.recmemberme.asynctasks.SetEmailRecmemberTask;
import es.weldenex.recmemberme.models.EmailModel;
import es.weldenex.recmemberme.utils.RecmemberUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/*****
 * Activity destinatarios del RecMember
 ****/
public class RecmemberDestinatariosActivity extends Activity {
	
	// Botones y texto
	private LinearLayout layoutDestinatarios;
	private Button buttonNext;
	private TextView textSendTo;
	private Button buttonDestinatarios;
	private Typeface font, fontNilland, fontHelvetica;
	
	// Matasellos
	private TextView imageSello, textMatasellos;
	/**
	 * Chooses the stamp background in onCreate and is forwarded unchanged; it is true when IS_FREE
	 * is absent.
	 */
	private boolean isFree;
	private String precio;
	
	// Dialogos de aviso
	private AlertDialog alertDialog;
	
	// Datos procedentes de activities anteriores
	private String mCurrentPhotoPath, mCurrentVideoPath, titulo, descripcion;
	/**
	 * Holds the contact being built in addUserFromContactData. It is a field rather than a local
	 * because the no-mail dialog's OK handler reads it after that method has returned, so a later
	 * pick replaces it.
	 */
	private EmailModel emailModel;
	private int categoria, idTemplate, status, visualization;
	/**
	 * Kept in the same order and length as the labels in layoutDestinatarios; Next refuses to
	 * continue while it is null or empty.
	 */
	private List<EmailModel> destinatarios;
	/**
	 * Boxed, but filled from getLong with a -1 default, so a missing ID_RECMEMBER gives -1 and the
	 * database write on Next is skipped.
	 */
	private Long idRecmember, idDraft;
	
	// Boton para borrar a los destinatarios
	private Button buttonDelete;
	
	// Imagen premium
	private ImageView imagePagerSelloPremium;
	
	/**
	 * On create. Inicialización de componentes
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // the content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.recmember_destinatarios_layout);
        
    	// Asignacion de fuentes
    	font = Typeface.createFromAsset(getAssets(), "Mission-Script.otf");    
    	fontHelvetica = Typeface.createFromAsset(getAssets(), "helvetica.otf");  
    	
    	// Comprobación de compra premium
    	this.imagePagerSelloPremium = (ImageView) this.findViewById(R.id.imagePagerSelloPremium);
        // Any positive result shows the premium stamp image; zero or less hides it but keeps its
        // layout space, since it uses INVISIBLE rather than GONE.
        int premium = RecmemberUtils.isPremiumInApp(this);
        if(premium > 0){
        	this.imagePagerSelloPremium.setVisibility(View.VISIBLE);        	
        }
        else {
        	this.imagePagerSelloPremium.setVisibility(View.INVISIBLE);  
        }
        
        // Get data from previous activities
        this.categoria = this.getIntent().getExtras().getInt("CATEGORIA", -1);
        this.precio = this.getIntent().getExtras().getString("PRECIO");
        this.isFree = this.getIntent().getExtras().getBoolean("IS_FREE", true);
        this.idTemplate = this.getIntent().getExtras().getInt("ID_TEMPLATE");
        this.status = this.getIntent().getExtras().getInt("STATUS");
        this.visualization = this.getIntent().getExtras().getInt("VISUALIZATION", 0);
        this.titulo = this.getIntent().getExtras().getString("TITULO");
        this.descripcion = this.getIntent().getExtras().getString("DESCRIPCION");
        this.idRecmember = this.getIntent().getExtras().getLong("ID_RECMEMBER", -1);
        this.idDraft = this.getIntent().getExtras().getLong("ID_DRAFT", -1);
        this.layoutDestinatarios = (LinearLayout) this.findViewById(R.id.layoutDestinatarios);
        
        // Botón borrar destinatarios
        this.buttonDelete = (Button) this.findViewById(R.id.buttonDelete);
        // Clears the list and the labels together so they stay in step; the button stays hidden
        // until a recipient is added again.
        this.buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RecmemberDestinatariosActivity.this.buttonDelete.setVisibility(View.INVISIBLE);
				layoutDestinatarios.removeAllViews();
				destinatarios.clear();
			}
        });	        
        
        // Destinatario
        String stringDestinatarios = this.getIntent().getExtras().getString("DESTINATARIOS");
        // A null or empty extra starts an empty list that the add paths can append to; a non-empty
        // one is parsed, and each entry gets its label.
        if(stringDestinatarios != null && !stringDestinatarios.equals("")){
	        this.destinatarios = RecmemberUtils.string2Destinatarios(stringDestinatarios);

	        // Añadir destinatario al layout
			if(this.destinatarios != null && !this.destinatarios.isEmpty()){
	            for(EmailModel emailModelAux : this.destinatarios){
	            	this.anyadirDestinatarioAVista(emailModelAux);
	            	// Runs on each pass, so the delete button is visible whenever at least one
	            	// recipient was restored.
	            	this.buttonDelete.setVisibility(View.VISIBLE);
	            }
			}
        }
		else {
			this.destinatarios = new ArrayList<EmailModel>();
		}
        
        // "Enviar a..."
        this.textSendTo = (TextView) this.findViewById(R.id.textSendTo);
        this.textSendTo.setTypeface(font);
        
        // Botón siguiente
        this.buttonNext = (Button) this.findViewById(R.id.buttonNext);
		// The listener reads the fields only when clicked, so values assigned later in onCreate,
		// such as the photo and video paths, are set by then.
		this.buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// Si tenemos correo asignado siguiente activity
				if(RecmemberDestinatariosActivity.this.destinatarios != null && !RecmemberDestinatariosActivity.this.destinatarios.isEmpty()){
					
		            // Intent next
		            Intent intent = null;
		            Bundle bundle = new Bundle();
		            // Any status other than 0 or 2 (for example 1) goes to RecmemberFechaActivity
		            // to pick a date; 0 and 2 skip that screen and go straight to
		            // RecmemberEnviarActivity.
		            if(RecmemberDestinatariosActivity.this.status != 2 && RecmemberDestinatariosActivity.this.status != 0){
		            	intent = new Intent(RecmemberDestinatariosActivity.this, RecmemberFechaActivity.class);
		            }
		            else {
		            	
		            	// Insertar en BBDD
		            	if(RecmemberDestinatariosActivity.this.idRecmember != null && RecmemberDestinatariosActivity.this.idRecmember > 0){
		            		// Runs only for a positive id, so with the -1 default nothing is
		            		// written. The task runs asynchronously and is not awaited, and
		            		// navigation continues either way.
		            		SetEmailRecmemberTask setEmailRecmemberTask = new SetEmailRecmemberTask(RecmemberDestinatariosActivity.this.idRecmember, RecmemberDestinatariosActivity.this.destinatarios, RecmemberDestinatariosActivity.this);
		            		setEmailRecmemberTask.execute("");
		            	}
		            	
		            	intent = new Intent(RecmemberDestinatariosActivity.this, RecmemberEnviarActivity.class);
		            	// Passes on the date this screen itself received, or 0 when none came in,
		            	// because this branch bypasses the screen that would otherwise set
		            	// FECHA_FUTURA.
		            	bundle.putLong("FECHA_FUTURA", RecmemberDestinatariosActivity.this.getIntent().getExtras().getLong("FECHA_FUTURA", 0));
		            }

		            // RecmemberFechaActivity reads these same keys and forwards them, so renaming
		            // one here breaks the screens that follow.
		            bundle.putString("RUTA_FOTO", RecmemberDestinatariosActivity.this.mCurrentPhotoPath);
		            bundle.putString("RUTA_VIDEO", RecmemberDestinatariosActivity.this.mCurrentVideoPath);
		            bundle.putString("TITULO", RecmemberDestinatariosActivity.this.titulo);
		            bundle.putString("DESCRIPCION", RecmemberDestinatariosActivity.this.descripcion);
		            bundle.putInt("CATEGORIA", RecmemberDestinatariosActivity.this.categoria);
		            bundle.putBoolean("IS_FREE", RecmemberDestinatariosActivity.this.isFree);
		            bundle.putInt("ID_TEMPLATE", RecmemberDestinatariosActivity.this.idTemplate);
		            bundle.putInt("VISUALIZATION", RecmemberDestinatariosActivity.this.visualization);
		            bundle.putString("PRECIO", RecmemberDestinatariosActivity.this.precio);
		            bundle.putInt("STATUS", RecmemberDestinatariosActivity.this.status);
		            // ID_DRAFT is forwarded but ID_RECMEMBER is not, so later screens see only the
		            // draft id.
		            bundle.putLong("ID_DRAFT", RecmemberDestinatariosActivity.this.idDraft);
		            
		            // Serialized back to a single string extra, the reverse of the
		            // string2Destinatarios parse in onCreate.
		            String stringDestinatarios = RecmemberUtils.destinatarios2String(RecmemberDestinatariosActivity.this.destinatarios);
		            bundle.putString("DESTINATARIOS", stringDestinatarios);

		            intent.putExtras(bundle);
		            // This activity is not finished, so Back returns here with the list intact.
		            startActivity(intent);
				}
				else {
					
					// Error no hay destinatarios
					AlertDialog.Builder builder = new AlertDialog.Builder(RecmemberDestinatariosActivity.this);
					builder.setMessage(getString(R.string.recipients_almost_one));
					// Not cancelable, so the user must press OK. The dialog is stored in
					// alertDialog so that onDestroy can dismiss it.
					builder.setCancelable(false);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					RecmemberDestinatariosActivity.this.alertDialog = builder.create();
					RecmemberDestinatariosActivity.this.alertDialog.show();
				}
				
			}
		});
		
        // Recuperar datos de la foto y vídeo
        this.mCurrentPhotoPath = this.getIntent().getExtras().getString("RUTA_FOTO");
        this.mCurrentVideoPath = this.getIntent().getExtras().getString("RUTA_VIDEO");
        
        // Botón destinatarios
    	this.buttonDestinatarios = (Button) this.findViewById(R.id.buttonDestinatarios);
    	// Offers two ways to add one recipient. onActivityResult tells them apart by request code:
    	// 1 for the system contact picker and 2 for the manual entry screen.
    	this.buttonDestinatarios.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

		    	// Dar opción de elegir contacto (Browser) o añadir correo a mano (activity específica)
		    	AlertDialog.Builder builder = new AlertDialog.Builder(RecmemberDestinatariosActivity.this);
		    	builder.setMessage(R.string.recipients_choose);
		    	builder.setPositiveButton(R.string.recipients_address, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	// Elegir Contacto del telefono (código 1)
						Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
						startActivityForResult(intent, 1);
		           }
		    	});
		    	builder.setNegativeButton(R.string.recipients_manual, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			// Introducir correo a mano (código 2)
		    			Intent intent = new Intent(RecmemberDestinatariosActivity.this, RecmemberDestinatariosManual.class);
		    			startActivityForResult(intent, 2);
		    		}
		    	});
		    	
		    	// Ejecutar el diálogo
		    	AlertDialog dialog = builder.create();
		    	dialog.show();	          
					   
			}
		});

    	// Siguiente
		this.buttonNext = (Button) this.findViewById(R.id.buttonNext);
		this.buttonNext.setTypeface(font);		
		
		// Imagen sello
		this.imageSello = (TextView) this.findViewById(R.id.imageSello);
		// The stamp text is the raw PRECIO extra; the free flag only switches the background
		// drawable.
		this.imageSello.setText(precio);
		if(this.isFree){
			this.imageSello.setBackgroundResource(R.drawable.sello_gratuito);	
		}
		else{
			this.imageSello.setBackgroundResource(R.drawable.sello_no_gratuito);	
		}

		// Fecha de matasellos
		this.fontNilland = Typeface.createFromAsset(getAssets(), "nilland.ttf");   		
		// Today's date becomes the abbreviated month and two-digit day, a line break, then the
		// four-digit year, all uppercased in the device locale.
		final SimpleDateFormat sdf = new SimpleDateFormat("MMM dd\nyyyy", Locale.getDefault());  
		this.textMatasellos = (TextView) this.findViewById(R.id.textMatasellos);
		this.textMatasellos.setText(sdf.format(new Date()).toUpperCase(Locale.getDefault()));  
		this.textMatasellos.setTypeface(fontHelvetica);  
		this.textMatasellos.setTextColor(Color.rgb(70, 39, 37));
		
    }
    
    /**
     * Contenido de correo tras seleccionarlo
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
    	// Cancelled picks return a non-OK result code and change nothing.
    	super.onActivityResult(reqCode, resultCode, data);
    	
    	// Si correo seleccionado, obtener detalles del contacto
    	if(resultCode == Activity.RESULT_OK){
    		
    		// Desde Contact Browser
    		if (reqCode == 1) {
    			// Request code 1 comes from the contact picker, opened either by the recipients
    			// dialog or by the no-mail dialog's Cancel button.
    			this.addUserFromContactData(data);
    		}
    		
    		// Manual
    		else if(reqCode == 2) {
    			// Built from the NOMBRE_CONTACTO and EMAIL_CONTACTO extras and appended without a
    			// duplicate check, so entering the same address twice lists it twice.
    			EmailModel emailModelAux = new EmailModel();
    			this.buttonDelete.setVisibility(View.VISIBLE);
    			emailModelAux.setName(data.getExtras().getString("NOMBRE_CONTACTO"));
    			emailModelAux.setMail(data.getExtras().getString("EMAIL_CONTACTO"));
    			this.destinatarios.add(emailModelAux);
    			this.anyadirDestinatarioAVista(emailModelAux);
    		}
    	}
    }
    
    /**
     * Añadir contacto a contéiner.
     */
    private void anyadirDestinatarioAVista(EmailModel emailModelAux){
    	
		LayoutInflater inflater = (LayoutInflater) RecmemberDestinatariosActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView textDestinatario = (TextView) inflater.inflate(R.layout.destinatario, null);
		textDestinatario.setTypeface(RecmemberDestinatariosActivity.this.font);       			
		textDestinatario.setText(emailModelAux.getName());
		// Appended at the end, matching the order of destinatarios, so label i shows recipient i.
		this.layoutDestinatarios.addView(textDestinatario);
    }
    
    /**
     * Coger correo de usuario desde Intent.
     * Si no tiene correo, dar opción de seleccionar otro.
     * @param data
     */
    private void addUserFromContactData(Intent data){
    	// The picked contact URI ends in the contact's row id. That last segment filters the name
    	// query by _ID and the email query by CONTACT_ID.
    	Uri contactData = data.getData();
    	CursorLoader clName = new CursorLoader(this);
    	clName.setProjection(new String[] {ContactsContract.Contacts.DISPLAY_NAME});
    	clName.setUri(ContactsContract.Contacts.CONTENT_URI);
    	clName.setSelection(ContactsContract.Contacts._ID + " = ?");
    	clName.setSelectionArgs(new String[] {contactData.getLastPathSegment()});

    	CursorLoader clEmail = new CursorLoader(this);
    	clEmail.setProjection(new String[] {ContactsContract.CommonDataKinds.Email.DATA});
    	clEmail.setUri(ContactsContract.CommonDataKinds.Email.CONTENT_URI);
    	clEmail.setSelection(ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?");
    	clEmail.setSelectionArgs(new String[] {contactData.getLastPathSegment()});

    	// Both queries run synchronously, so the cursors are complete before they are read and
    	// then closed below.
    	Cursor cName = clName.loadInBackground();
    	Cursor cEmail = clEmail.loadInBackground();

    	int nameIndex = cName.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
    	int emailIndex = cEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
    	
    	// Obtener nombre
    	this.emailModel = null;
    	// Only the first row of each cursor is used, so a contact with several addresses
    	// contributes the first email row returned.
    	if(cName.moveToFirst()){
    		this.emailModel = new EmailModel();
    		this.emailModel.setName(cName.getString(nameIndex));
    	}

    	// Si no tiene correo dar opción de añadirlo igualmente o elegir otro
    	if(!(cEmail.moveToFirst() && this.emailModel != null)){
    		
    		// Aviso de que no tiene correo
    		new AlertDialog.Builder(this).setMessage(R.string.recipients_no_mail)
			.setCancelable(false).setPositiveButton(R.string.general_ok,
    		new DialogInterface.OnClickListener() {
    			// Reached when either lookup returned no row. With a name but no email, OK adds
    			// the contact with its mail left unset; with no name, emailModel is null and OK
    			// only closes the dialog.
    			public void onClick(DialogInterface dialog, int which) {
    				
    				// Añadir el contacto sin correo; un contacto sin nombre no se añade
    				if (RecmemberDestinatariosActivity.this.emailModel != null) {
    					RecmemberDestinatariosActivity.this.buttonDelete.setVisibility(View.VISIBLE);
    					RecmemberDestinatariosActivity.this.destinatarios.add(RecmemberDestinatariosActivity.this.emailModel);
    					RecmemberDestinatariosActivity.this.anyadirDestinatarioAVista(RecmemberDestinatariosActivity.this.emailModel);
    				}
    				dialog.dismiss();			
    			}
    		}).setNegativeButton(R.string.general_cancel,
    	    new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int which) {
    	        	// Seleccionar otro contacto
    	        	dialog.dismiss();
    	        	// Relaunches the picker with request code 1, so the next choice comes back
    	        	// through onActivityResult into this method again.
    	        	Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    	        	startActivityForResult(intent, 1);
    	        }
    	    }).create().show();  
    	}
    	else {
    		
        	// Obtener correo
    		this.emailModel.setMail(cEmail.getString(emailIndex));
    		
    		// Añadir al layout
    		this.buttonDelete.setVisibility(View.VISIBLE);
    		// With both a name and an email found, the contact joins the list and gets its label,
    		// again with no duplicate check.
    		this.destinatarios.add(this.emailModel);

    		this.anyadirDestinatarioAVista(this.emailModel);
    	}
    	
    	// Cerrar cursores
    	cName.close();
    	// The cursors can be closed while the dialog may still be open, because its handlers read
    	// only emailModel and never the cursors.
    	cEmail.close();
    }    

	/**
	 * Ocultar diálogos si están abertos al destruir.
	 */
	@Override
	protected void onDestroy(){
		// Only the no-recipients dialog is stored in alertDialog, so it is the one dismissed here.
		if(this.alertDialog != null){
			this.alertDialog.hide();
			this.alertDialog.dismiss();
		}
		
        super.onDestroy();
	}
	
    /**
     * Analytics
     */
    @Override
    public void onStart() {
      super.onStart();
      // Paired with activityStop in onStop, so analytics records each visible period of this
      // screen.
      EasyTracker.getInstance(this).activityStart(this);
    }

	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	}	
   
}
