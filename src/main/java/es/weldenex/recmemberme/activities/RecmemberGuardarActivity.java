package es.weldenex.recmemberme.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import es.atl.libraries.utils.AtlFileUtil;
import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.daos.RecmemberDBDAO;
import es.weldenex.recmemberme.listeners.ZoomGestureListener;
import es.weldenex.recmemberme.utils.RecmemberUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 
 * Pantalla donde pondremos titulo, descripcion y podremos revisar la imagen
 */
public class RecmemberGuardarActivity extends Activity {

	private static final int FROM_CAMERA = 0;
	private static final int FROM_PHOTOLIB = 1;
	private static final int FROM_VIDEOLIB = 2;
	private static final int FROM_VIDEOCAMERA = 3;
	private static final int ACCION_TITULO = 100;
	private static final int ACCION_DESCRIPCION = 200;
	private static final int ACCION_EDITAR = 300;
	private static final int TAMANYO_TEMPLATE_WIDTH = 1025;
	private static final int TAMANYO_TEMPLATE_HEIGHT = 769;
	private static final String DIRECTORIO_DESTINO = "Recmember";
	private static final int MAX_TAMANYO_TITULO = 25;

	private RelativeLayout layoutGuardarLayout;// Layout padre

	private String descripcion, titulo;// TITULO: Atributos editables por
												// cada usuario
	private String mCurrentPhotoPathDestino;
	private String photoPathOrigen;
	private String photoPathOrigenEditado;
	private String mCurrentVideoPath;
	private Bitmap bitmapFinal;// Bitmap de fondo donde dibujaremos las fotos y
								// texto
	private int tamanyoTitulo;
	private int tamanyoTexto;
	private int colorTexto;
	private int colorTitulo;
	private Paint.Align alignTitulo;
	private String template;
	private int visualization;// Codigo que representa el tipo de visualizacion
	private int status;
	private boolean isFree;
	private File privateStorageDir;
	private Button buttonNext, buttonTitulo, buttonDescripcion, buttonFoto;
	private ImageView imageFoto;
	private ZoomGestureListener zoomGestureListener;
	private ArrayAdapter<CharSequence> adapter;
	private Spinner mySpinner;
	private File publicStorageDir;
	private Typeface font;// Fuente generica
	private Typeface fontFutura;
	private Typeface fontFuturaLight;
	private Typeface fontAmerican;
	private Typeface fontTitulo;// Fuente elegida para el titulo
	private Typeface fontTexto;// Fuente elegida para el texto
	private Typeface fontLavanderia;
	private Typeface fontOne;
	private Typeface fontNilland;
	private Typeface fontHelvetica;
	private long idDraft;// Id del borrador que se edita
	private long idRecmember;// Id del recmember que se edita
	private String crear;
	private int idTemplate;// Id de la template seleccionada
	private int temporal;// Indica si debe guardarse en la bd
	private String fontName;// Nombre de la font
	private String FONT_SATHU = "Sathu";
	private String FONT_LAVANDERIA = "Lavanderia";
	private String FONT_AMERICAN = "American Typewriter";
	private String FONT_MISSION = "Mission Script";
	private String multiplicadorTamanyoTexto;

	/**
	 * Manejar el back del device
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A draft (idDraft > -1) gets a dialog, and returning true consumes the back key so the
		// activity stays until a button is chosen. Without a draft, super.onKeyDown handles back
		// as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (idDraft > -1) {
				// Guardando borrador
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.save_recmember_title);
				builder.setPositiveButton(R.string.select_save_draft,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								SharedPreferences preferences = getSharedPreferences(
										"USER_PREFS", Context.MODE_PRIVATE);
								// Modificar recmember de tabla
								boolean resultado = RecmemberDBDAO
										.modificarRecmember(
												mCurrentPhotoPathDestino,
												mCurrentVideoPath, descripcion,
												preferences.getInt("USER_ID",
														-1), status, titulo,
												photoPathOrigen, visualization,
												photoPathOrigenEditado,
												template, idDraft, isFree,
												idTemplate,
												RecmemberGuardarActivity.this,
												temporal);
								// On a failed save the dialog closes and the activity stays open.
								if (resultado) {
									// When this screen was opened from the templates screen, the
									// main activity is started again before finishing, so back
									// does not land on the template picker.
									if (getIntent().getExtras().getString(
											"FROM_TEMPLATES") != null) {
										Intent intent = new Intent(
												RecmemberGuardarActivity.this,
												RecmemberFragmentActivity.class);
										startActivity(intent);
									}
									finish();
								}
							}
						});
				builder.setNegativeButton(R.string.save_recmember_delete,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Eliminar borrador
								boolean resultado = RecmemberDBDAO
										.eliminarRecmember(
												idDraft,
												RecmemberGuardarActivity.this);
								if (resultado) {
									if (getIntent().getExtras().getString(
											"FROM_TEMPLATES") != null) {
										Intent intent = new Intent(
												RecmemberGuardarActivity.this,
												RecmemberFragmentActivity.class);
										startActivity(intent);
									}
									finish();
								}
							}
						});
				builder.setNeutralButton(R.string.select_dont_save,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								if (getIntent().getExtras().getString(
										"FROM_TEMPLATES") != null) {
									Intent intent = new Intent(
											RecmemberGuardarActivity.this,
											RecmemberFragmentActivity.class);
									startActivity(intent);
								}
								finish();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			} else {
				if (getIntent().getExtras().getString("FROM_TEMPLATES") != null) {
					Intent intent = new Intent(RecmemberGuardarActivity.this,
							RecmemberFragmentActivity.class);
					startActivity(intent);
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Quitar titulo
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Indicar layout
		setContentView(R.layout.recmember_guardar_layout);

		multiplicadorTamanyoTexto = "X1";

		// Datos iniciales recogidos del intent
		photoPathOrigen = getIntent().getExtras().getString(
				"RUTA_FOTO_ORIGINAL");
		mCurrentPhotoPathDestino = getIntent().getExtras().getString(
				"RUTA_FOTO");
		photoPathOrigenEditado = getIntent().getExtras().getString(
				"PATH_IMAGE_RECORTADA");
		mCurrentVideoPath = getIntent().getExtras().getString(
				"RUTA_VIDEO");
		template = getIntent().getExtras().getString(
				"TEMPLATE");
		titulo = getIntent().getExtras().getString("TITULO");
		visualization = getIntent().getExtras().getInt(
				"VISUALIZATION");
		descripcion = getIntent().getExtras().getString(
				"DESCRIPCION");
		status = getIntent().getExtras().getInt("STATUS", -1);
		idDraft = getIntent().getExtras().getLong(
				"ID_DRAFT", -1);
		temporal = getIntent().getExtras().getInt(
				"TEMPORAL", 0);
		crear = getIntent().getExtras().getString("CREAR");
		isFree = getIntent().getExtras().getBoolean(
				"IS_FREE", false);
		idTemplate = getIntent().getExtras().getInt(
				"ID_TEMPLATE");
		idRecmember = getIntent().getExtras().getLong(
				"ID_RECMEMBER", -1);
		fontName = getIntent().getExtras().getString(
				"FONT_NAME");
		// Carpeta privada para las fotos de la camara y los thumbnails de video
		privateStorageDir = getExternalFilesDir(null);
		// Rutas de una captura en curso si la actividad se ha recreado con la camara abierta
		if (savedInstanceState != null) {
			photoPathOrigen = savedInstanceState.getString("RUTA_FOTO_ORIGINAL");
			photoPathOrigenEditado = savedInstanceState.getString("PATH_IMAGE_RECORTADA");
			mCurrentVideoPath = savedInstanceState.getString("RUTA_VIDEO");
		}

		// Fonts para cada letra
		font = Typeface.createFromAsset(getAssets(), "Mission-Script.otf");
		fontFutura = Typeface.createFromAsset(getAssets(), "futura.otf");
		fontFuturaLight = Typeface.createFromAsset(getAssets(), "futuraLight.otf");
		fontAmerican = Typeface.createFromAsset(getAssets(), "american.ttf");
		fontLavanderia = Typeface.createFromAsset(getAssets(),
				"lavanderia2.ttf");
		fontOne = Typeface.createFromAsset(getAssets(), "one.otf");
		fontNilland = Typeface.createFromAsset(getAssets(), "nilland.ttf");
		fontHelvetica = Typeface.createFromAsset(getAssets(), "helvetica.otf");

		imageFoto = (ImageView) findViewById(R.id.imageFoto);
		// Listener para boton de hecho/guardar
		buttonNext = (Button) findViewById(R.id.buttonNext);
		buttonNext.setTypeface(font);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Mostrar advertencia de recmember vacio / ir a destinatarios
				if ((descripcion != null && !descripcion
						.equalsIgnoreCase(""))
						|| (titulo != null && !titulo.equalsIgnoreCase(""))
						|| (mCurrentPhotoPathDestino != null && !mCurrentPhotoPathDestino
								.equalsIgnoreCase(""))
						|| (mCurrentVideoPath != null && !mCurrentVideoPath
								.equalsIgnoreCase(""))) {
					startSend();
				} else {
					new AlertDialog.Builder(RecmemberGuardarActivity.this)
							.setMessage(R.string.select_empty_recmember)
							.setPositiveButton(R.string.general_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											startSend();
										}
									})
							.setNegativeButton(R.string.general_cancel, null)
							.setCancelable(false).create().show();
				}
			}
		});
		// Listener para boton de titulo
		buttonTitulo = (Button) findViewById(R.id.buttonTitulo);
		buttonTitulo.setTypeface(font);
		buttonTitulo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(RecmemberGuardarActivity.this,
						AnyadirTituloActivity.class);
				Bundle bundle = new Bundle();
				// An empty title sends the placeholder text, so the editor opens with a prompt and
				// not a blank field.
				if (titulo != null && !titulo.equalsIgnoreCase("")) {
					bundle.putString("TEXTO", titulo);
				} else {
					bundle.putString("TEXTO",
							getString(R.string.select_insert_title));
				}
				i.putExtras(bundle);
				startActivityForResult(i, ACCION_TITULO);
			}
		});
		// Listener para boton de descripcion
		buttonDescripcion = (Button) findViewById(R.id.buttonDescripcion);
		buttonDescripcion.setTypeface(font);
		buttonDescripcion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(RecmemberGuardarActivity.this,
						AnyadirTituloActivity.class);
				Bundle bundle = new Bundle();
				if (descripcion != null && !descripcion.equalsIgnoreCase("")) {
					bundle.putString("TEXTO",
							descripcion);
				} else {
					bundle.putString("TEXTO",
							getString(R.string.select_insert_desc));
				}
				// CUERPO marks this as the description editor. TAMANYO_TEXTO carries the current
				// size multiplier so the editor can show it and return a new one.
				bundle.putString("CUERPO", "CUERPO");
				bundle.putString("TAMANYO_TEXTO",
						multiplicadorTamanyoTexto);
				i.putExtras(bundle);
				startActivityForResult(i, ACCION_DESCRIPCION);
			}
		});
		// Listener para boton de foto
		buttonFoto = (Button) findViewById(R.id.buttonFoto);
		buttonFoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Spinner spiner = (Spinner) findViewById(R.id.mySpinner);
				spiner.performClick();
			}
		});
		// Esconder boton de foto si la template no lo necesita
		if (template != null
				&& (template.contains(getString(R.string.template_no_photo1))
						|| template.contains(getString(R.string.template_no_photo2))
						|| template.contains(getString(R.string.template_no_photo3)) || template
							.contains(getString(R.string.template_no_photo4)))) {
			buttonFoto.setVisibility(View.GONE);
		}
		// Esconder botones si ya hay destinatarios
		if (getIntent().getExtras().getString(
				"DESTINATARIOS") != null) {
			buttonTitulo.setVisibility(View.GONE);
			buttonDescripcion.setVisibility(View.GONE);
			buttonFoto.setVisibility(View.GONE);
		}
		// Indicar spinner
		mySpinner = (Spinner) findViewById(R.id.mySpinner);

		// Preparar spinner segun tipo de usuario (premium o no)
		int premiumUser = RecmemberUtils.isPremiumInApp(this);
		if (premiumUser == 1) {
			// Mostrar opcion de editar si no es nuevo recmember
			if (idRecmember > -1) {
				adapter = ArrayAdapter.createFromResource(this,
						R.array.recmember_source_edit,
						android.R.layout.simple_selectable_list_item);
			} else {
				adapter = ArrayAdapter.createFromResource(this,
						R.array.recmember_source,
						android.R.layout.simple_selectable_list_item);
			}
		} else {
			// Mostrar opcion de editar si no es nuevo recmember
			if (idRecmember > -1) {
				adapter = ArrayAdapter.createFromResource(this,
						R.array.recmember_nopremium_source_edit,
						android.R.layout.simple_selectable_list_item);
			} else {
				adapter = ArrayAdapter.createFromResource(this,
						R.array.recmember_nopremium_source,
						android.R.layout.simple_selectable_list_item);
			}
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mySpinner.setAdapter(adapter);

		// Anyadir listener al spinner que permite elegir el origen de la imagen
		mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Si la posicion seleccionada es la ultima mostrar menu
				// para editar imagen
				if (adapter.getCount() % 2 == 0
						&& position == adapter.getCount() - 1) {
					// Abrir pantalla para editar imagen
					Intent intent = new Intent(RecmemberGuardarActivity.this,
							RecmemberCortarActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("RUTA_FOTO",
							photoPathOrigen);
					bundle.putString("RUTA_VIDEO",
							mCurrentVideoPath);
					bundle.putInt("VISUALIZATION",
							visualization);
					intent.putExtras(bundle);
					startActivityForResult(intent, ACCION_EDITAR);
					// Desmarcamos el spinner y recogemos el evento desde el
					// onActivityResult
					mySpinner.setSelection(0);
				} else {
					switch (position) {
					// Positions 1 to 4 are fixed sources: photo gallery, camera, video gallery and
					// video camera. The array resources must keep that order.
					case 1:
						// Obtener foto de la galeria
						Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						photoPickerIntent.setType("image/*");
						// Comprobar si el terminal tiene esta opcion disponible
						if (isIntentAvailable(RecmemberGuardarActivity.this,
								Intent.ACTION_PICK)) {
							startActivityForResult(photoPickerIntent,
									FROM_PHOTOLIB);
						} else {
							Toast.makeText(
									RecmemberGuardarActivity.this,
									RecmemberGuardarActivity.this
											.getString(R.string.error_no_gallery),
									Toast.LENGTH_LONG).show();
						}
						// Desmarcamos el spinner y recogemos el evento desde el
						// onActivityResult
						mySpinner.setSelection(0);
						break;
					case 2:
						// Obtener foto de la camara
						Intent cameraIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// createImageFile stores its path in photoPathOrigen and
						// photoPathOrigenEditado before the camera starts. That is how
						// onActivityResult knows where the photo was written, since the camera
						// returns no path.
						try {
							// Pasamos la ruta donde guardar la foto
							cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(createImageFile()));
							// Comprobar si el terminal tiene esta opcion
							// disponible
							if (isIntentAvailable(
									RecmemberGuardarActivity.this,
									MediaStore.ACTION_IMAGE_CAPTURE)) {
								startActivityForResult(cameraIntent,
										FROM_CAMERA);
							} else {
								Toast.makeText(RecmemberGuardarActivity.this,
										getString(R.string.error_no_camera),
										Toast.LENGTH_LONG).show();
							}
						} catch (IOException e) {
							RecmemberUtils
									.escribirLog(e.getMessage(),
											"mySpinner.onItemSelected()");
							e.printStackTrace();
							Toast.makeText(RecmemberGuardarActivity.this,
									e.getMessage(), Toast.LENGTH_LONG).show();
							finish();
						}
						// Desmarcamos el spinner y recogemos el evento desde el
						// onActivityResult
						mySpinner.setSelection(0);
						break;
					case 3:
						// Obtener video de la galeria
						Intent videoPickerIntent = new Intent(
								Intent.ACTION_PICK,
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
						videoPickerIntent.setType("video/*");
						// Comprobar si el terminal tiene esta opcion disponible
						if (isIntentAvailable(RecmemberGuardarActivity.this,
								Intent.ACTION_PICK)) {
							startActivityForResult(videoPickerIntent,
									FROM_VIDEOLIB);
						} else {
							Toast.makeText(
									RecmemberGuardarActivity.this,
									RecmemberGuardarActivity.this
											.getString(R.string.error_no_gallery),
									Toast.LENGTH_LONG).show();
						}
						// Desmarcamos el spinner y recogemos el evento desde el
						// onActivityResult
						mySpinner.setSelection(0);
						break;
					case 4:
						Intent cameraVideoIntent = new Intent(
								MediaStore.ACTION_VIDEO_CAPTURE);

						// Mostrar advertencia sobre calidad del video
						Toast warningToast = Toast
								.makeText(
										RecmemberGuardarActivity.this,
										RecmemberGuardarActivity.this
												.getString(R.string.warning_video_quality),
										Toast.LENGTH_LONG);
						warningToast.setGravity(Gravity.CENTER, 0, 0);
						warningToast.show();

						// 14155776 bytes is 13.5 × 1024 × 1024, or 13.5 MiB. That is below the
						// 16.5 MiB that onActivityResult accepts for recorded video.
						cameraVideoIntent.putExtra(
								MediaStore.EXTRA_SIZE_LIMIT, 14155776L);

						cameraVideoIntent.putExtra(
								MediaStore.EXTRA_VIDEO_QUALITY, 0); // 0 = LOW,
																	// 1 = HIGH
						try {
							// Pasamos la ruta donde guardar el video
							cameraVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(createVideoFile()));
							// Comprobar si el terminal tiene esta opcion disponible
							if (isIntentAvailable(
									RecmemberGuardarActivity.this,
									MediaStore.ACTION_VIDEO_CAPTURE)) {
								startActivityForResult(cameraVideoIntent,
										FROM_VIDEOCAMERA);
							} else {
								Toast.makeText(
										RecmemberGuardarActivity.this,
										RecmemberGuardarActivity.this
												.getString(R.string.error_no_camera),
										Toast.LENGTH_LONG).show();
							}
						} catch (IOException e) {
							RecmemberUtils.escribirLog(e.getMessage(),
									"mySpinner videoFromCamera");
							e.printStackTrace();
							Toast.makeText(RecmemberGuardarActivity.this,
									e.getMessage(), Toast.LENGTH_LONG).show();
							finish();
						}
						// Desmarcamos el spinner y recogemos el evento desde el
						// onActivityResult
						mySpinner.setSelection(0);
						break;
					default:
						break;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		layoutGuardarLayout = (RelativeLayout)findViewById(R.id.layoutGuardarLayout);
		// Una vez se carga el layout se carga la foto y se suman fotos y cuadro
		// blanco
		layoutGuardarLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first so the preview is built only once, after the
				// first layout pass, and not again on every relayout.
				layoutGuardarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// Obtener tamanyo letra de texto
				calcularTamanyoLetras();
				// Sumar fotos y crear el cuadro blanco
				boolean video = false;

				// Flag para ver si tiene video o no
				if (mCurrentVideoPath != null && !mCurrentVideoPath.equals("")) {
					video = true;
				}

				// Notificamos background task para sumar fotos
				if (crear != null && !crear.equals("")) {
					new SumarFotosBackground(bitmapFinal, imageFoto,
							photoPathOrigenEditado, template, fontTitulo,
							fontTexto, video, mCurrentVideoPath).execute("");
				} else {
					// mCurrentPhotoPathDestino must be non-null on this path, because it is
					// dereferenced here.
					if (mCurrentPhotoPathDestino.startsWith("http")) {
						// Crear imagen en alta resolucion para la edicion
						new BitmapEnZoomBackground(imageFoto,
								mCurrentPhotoPathDestino, TAMANYO_TEMPLATE_WIDTH,
								TAMANYO_TEMPLATE_HEIGHT, mCurrentVideoPath)
								.execute(0);
					} else {
						// Activar el hilo que actualiza la imagen
						new SetPicBackground(mCurrentPhotoPathDestino, imageFoto,
								bitmapFinal, mCurrentVideoPath).execute(0);
					}
				}
			}
		});

	}

	/**
	 * Segun la fuente y la visualizacion elegidas indicaremos que fuentes,
	 * colores y tamanyo de letras usar
	 */
	private void calcularTamanyoLetras() {
		// Each font family has fixed title and text sizes for visualizations 0–4. Any other
		// visualization value keeps the previous sizes.
		if (fontName != null) {
			// sathu
			if (fontName.equals(FONT_SATHU)) {
				// Indicar fonts
				fontTitulo = fontHelvetica;
				fontTexto = fontNilland;
				colorTitulo = Color.rgb(207, 51, 19);
				colorTexto = Color.BLACK;
				
				// Cambiar tamanyo de letras
				switch (visualization) {
				case 0:
					tamanyoTitulo = 44;
					tamanyoTexto = 22;
					break;
				case 1:
					tamanyoTitulo = 44;
					tamanyoTexto = 22;
					break;
				case 2:
					tamanyoTitulo = 28;
					tamanyoTexto = 14;
					break;
				case 3:
					tamanyoTitulo = 28;
					tamanyoTexto = 14;
					break;
				case 4:
					tamanyoTitulo = 25;
					tamanyoTexto = 12;
					break;
				}
			// lavanderia
			} else if (fontName.equals(FONT_LAVANDERIA)) {
				// Indicar fonts
				fontTitulo = fontLavanderia;
				fontTexto = fontOne;
				colorTitulo = Color.rgb(201, 117, 106);
				colorTexto = Color.rgb(127, 118, 116);
				
				// Cambiar tamanyo de letras
				switch (visualization) {
				case 0:
					tamanyoTitulo = 50;
					tamanyoTexto = 23;
					break;
				case 1:
					tamanyoTitulo = 50;
					tamanyoTexto = 23;
					break;
				case 2:
					tamanyoTitulo = 33;
					tamanyoTexto = 13;
					break;
				case 3:
					tamanyoTitulo = 35;
					tamanyoTexto = 15;
					break;
				case 4:
					tamanyoTitulo = 29;
					tamanyoTexto = 11;
					break;
				}
			} else if (fontName.equals(FONT_AMERICAN)) {
				// Indicar fonts
				fontTitulo = fontAmerican;
				fontTexto = fontAmerican;
				colorTitulo = Color.rgb(243, 244, 233);
				colorTexto = Color.BLACK;
				
				// Cambiar tamanyo de letras
				switch (visualization) {
				case 0:
					tamanyoTitulo = 46;
					tamanyoTexto = 23;
					break;
				case 1:
					tamanyoTitulo = 46;
					tamanyoTexto = 23;
					break;
				case 2:
					tamanyoTitulo = 27;
					tamanyoTexto = 13;
					break;
				case 3:
					tamanyoTitulo = 36;
					tamanyoTexto = 18;
					break;
				case 4:
					tamanyoTitulo = 24;
					tamanyoTexto = 12;
					break;
				}
			} else {
				// Indicar fonts
				fontTitulo = font;
				fontTexto = fontFutura;
				colorTitulo = Color.rgb(203, 94, 95);
				colorTexto = Color.BLACK;
				
				// Cambiar tamanyo de letras
				switch (visualization) {
				case 0:
					tamanyoTitulo = 56;
					tamanyoTexto = 28;
					break;
				case 1:
					tamanyoTitulo = 44;
					tamanyoTexto = 22;
					break;
				case 2:
					tamanyoTitulo = 41;
					tamanyoTexto = 20;
					break;
				case 3:
					tamanyoTitulo = 48;
					tamanyoTexto = 24;
					break;
				case 4:
					tamanyoTitulo = 37;
					tamanyoTexto = 18;
					break;
				}
			}
		}
		// The multiplier scales the base size chosen above. For example, a base of 22 gives 66
		// with X3, 44 with X2, 11 with X05 and (int) 7.26, which is 7, with X033. "X1" and unknown
		// values leave the base unchanged.
		if (multiplicadorTamanyoTexto.equals("X3")) {
			tamanyoTexto = tamanyoTexto * 3;
		} else if (multiplicadorTamanyoTexto.equals("X2")) {
			tamanyoTexto = tamanyoTexto * 2;
		} else if (multiplicadorTamanyoTexto.equals("X05")) {
			tamanyoTexto = (int)(tamanyoTexto * 0.5);
		} else if (multiplicadorTamanyoTexto.equals("X033")) {
			tamanyoTexto = (int)(tamanyoTexto * 0.33);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("RUTA_FOTO_ORIGINAL", photoPathOrigen);
		outState.putString("PATH_IMAGE_RECORTADA", photoPathOrigenEditado);
		outState.putString("RUTA_VIDEO", mCurrentVideoPath);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycles only the activity's own bitmapFinal. Bitmaps composed by SumarFotosBackground
		// live in the task's own field.
		if (bitmapFinal != null && !bitmapFinal.isRecycled()) {
			bitmapFinal.recycle();
			bitmapFinal = null;
		}
		System.gc();
	}

	private void startSend() {
		Bundle bundle = new Bundle();
		Intent intent;

		// Si es recmember a precio ir directamente a enviar
		if (status == 1
				|| status == 3) {
			intent = new Intent(RecmemberGuardarActivity.this,
					RecmemberEnviarActivity.class);
		} else {
			// Resto de recmembers: guardar y elegir destinatarios
			RecmemberDBDAO.modificarRecmember(mCurrentPhotoPathDestino,
					mCurrentVideoPath, descripcion, RecmemberUtils
							.getUserIdInApp(RecmemberGuardarActivity.this),
					status, titulo, photoPathOrigen, visualization,
					photoPathOrigenEditado, template, idDraft, isFree,
					idTemplate, RecmemberGuardarActivity.this, 0);
			temporal = 0;
			intent = new Intent(RecmemberGuardarActivity.this,
					RecmemberDestinatariosActivity.class);
		}
		bundle.putString("RUTA_FOTO",
				mCurrentPhotoPathDestino);
		bundle.putString("RUTA_VIDEO",
				mCurrentVideoPath);
		bundle.putString("TITULO", titulo);
		bundle.putString("DESCRIPCION", descripcion);
		bundle.putString("PRECIO",
				getIntent().getExtras().getString("PRECIO"));
		bundle.putInt("CATEGORIA", getIntent().getExtras()
				.getInt("CATEGORIA", -1));
		// IS_FREE defaults to true here but to false in onCreate, so a missing extra reads
		// differently in the two places.
		bundle.putBoolean("IS_FREE", getIntent().getExtras()
				.getBoolean("IS_FREE", true));
		bundle.putInt("ID_TEMPLATE",
				getIntent().getExtras()
						.getInt("ID_TEMPLATE"));
		bundle.putInt("STATUS", status);
		bundle.putString("DESTINATARIOS", getIntent()
				.getExtras().getString("DESTINATARIOS"));
		bundle.putLong("ID_RECMEMBER", idRecmember);
		bundle.putLong("ID_DRAFT", idDraft);
		// FECHA_FUTURA is forwarded only when present and not negative.
		if (getIntent().getExtras().getLong("FECHA_FUTURA", -1) > -1) {
			bundle.putLong("FECHA_FUTURA", getIntent().getExtras()
					.getLong("FECHA_FUTURA"));
		}
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Indicar si es imagen o video
		boolean isVideo = false;
		if (mCurrentVideoPath != null) {
			isVideo = true;
		}
		// Si vuelve de la pantalla de editar imagen
		if (requestCode == ACCION_EDITAR && resultCode == RESULT_OK) {
			// Recoger ruta de imagen editada
			photoPathOrigenEditado = data.getStringExtra("result");
			// Notificamos background task para sumar fotos
			new SumarFotosBackground(bitmapFinal, imageFoto,
					photoPathOrigenEditado, template, fontTitulo, fontTexto,
					isVideo, mCurrentVideoPath).execute("");
			// Refrescar opciones con editar imagen en el spinner
			if (adapter.getCount() % 2 != 0) {
				if (adapter.getCount() == 5) {
					adapter = ArrayAdapter.createFromResource(this,
							R.array.recmember_source_edit,
							android.R.layout.simple_selectable_list_item);
				} else if (adapter.getCount() == 3) {
					adapter = ArrayAdapter.createFromResource(this,
							R.array.recmember_nopremium_source_edit,
							android.R.layout.simple_selectable_list_item);
				}
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mySpinner.setAdapter(adapter);
			}
		}
		// Si vuelve de la pantalla de anyadir titulo
		if (requestCode == ACCION_TITULO && resultCode == RESULT_OK) {
			// Recoger y pintar titulo
			titulo = data.getStringExtra("result");
			// Notificamos background task para sumar fotos
			new SumarFotosBackground(bitmapFinal, imageFoto,
					photoPathOrigenEditado, template, fontTitulo, fontTexto,
					isVideo, mCurrentVideoPath).execute("");
		}
		// Si vuelve de la pantalla de anyadir descripcion
		if (requestCode == ACCION_DESCRIPCION && resultCode == RESULT_OK) {
			// Recoger descripcion
			descripcion = data.getStringExtra("result");
			// Recoger multiplicador de tamanyo de letra
			if (data.getStringExtra("TAMANYO_TEXTO") != null) {
				multiplicadorTamanyoTexto = data.getStringExtra("TAMANYO_TEXTO");
				calcularTamanyoLetras();
			}
			// Notificamos background task para sumar fotos
			new SumarFotosBackground(bitmapFinal, imageFoto,
					photoPathOrigenEditado, template, fontTitulo, fontTexto,
					isVideo, mCurrentVideoPath).execute("");
		}

		// The title, description and edit results above are handled first. This switch then
		// handles only the FROM_* request codes, which never clash with them because those codes
		// run 0–3 and these run 100–300.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Imagen desde la camara
			case FROM_CAMERA:
				// Corregir rotacion en imagenes con orientacion
				manejarRotacion(photoPathOrigen);
				// Copiar la foto al directorio al directorio publico
				File source = new File(photoPathOrigen);
				File dest = new File(Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_PICTURES)
						.getAbsolutePath()
						+ "/"
						+ DIRECTORIO_DESTINO
						+ "/", source.getName().replace(
						".tmp",
						".jpg"));
				// Recoger el nombre del directorio principal y crearlo si hace
				// falta
				File dir = new File(Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_PICTURES)
						.getAbsolutePath() + "/" + DIRECTORIO_DESTINO + "/");
				// mkdir creates only the last level, so DIRECTORY_PICTURES itself must already
				// exist.
				if (!dir.exists()) {
					dir.mkdir();
				}
				// Copiar la foto con los nombres adecuados al directorio de
				// destino
				try {
					RecmemberUtils.copyFileIfNecessary(source, dest,
							RecmemberGuardarActivity.this);
				} catch (IOException e) {
					Toast.makeText(RecmemberGuardarActivity.this,
							R.string.guardarErrorCopiando, Toast.LENGTH_LONG)
							.show();
				}

				mCurrentVideoPath = null;
				// Abrir pantalla para editar imagen
				Intent intent = new Intent(RecmemberGuardarActivity.this,
						RecmemberCortarActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("RUTA_FOTO",
						photoPathOrigen);
				bundle.putString("RUTA_VIDEO",
						mCurrentVideoPath);
				bundle.putInt("VISUALIZATION",
						visualization);
				intent.putExtras(bundle);
				startActivityForResult(intent, ACCION_EDITAR);
				break;
			// Imagen desde la galeria
			case FROM_PHOTOLIB:
				// Procesar respuesta del terminal
				Uri chosenImageUri = data.getData();
				if (chosenImageUri != null) {
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(chosenImageUri,
							filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					// The picked item may have no file path in DATA. The cursor is closed on that
					// path and nothing further happens.
					if (cursor.getString(columnIndex) == null) {
						cursor.close();
						Toast.makeText(
								RecmemberGuardarActivity.this,
								R.string.guardar_activity_error_photo,
								Toast.LENGTH_LONG).show();
						break;
					} else {
						// Se trabaja sobre una copia privada para no modificar la foto de la galeria
						photoPathOrigen = new File(privateStorageDir, new Date().getTime() + ".jpg").getAbsolutePath();
						photoPathOrigenEditado = photoPathOrigen;
						try {
							InputStream in = new FileInputStream(cursor.getString(columnIndex));
							OutputStream out = new FileOutputStream(photoPathOrigen);
							byte[] buf = new byte[8192];
							int len;
							while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);
							}
							in.close();
							out.close();
						} catch (IOException e) {
							cursor.close();
							Toast.makeText(RecmemberGuardarActivity.this,
									R.string.guardar_activity_error_photo,
									Toast.LENGTH_LONG).show();
							break;
						}
						cursor.close();
						// Corregir rotacion
						manejarRotacion(photoPathOrigen);
					}
				}
				mCurrentVideoPath = null;
				// Abrir pantalla para editar imagen
				Intent intent2 = new Intent(RecmemberGuardarActivity.this,
						RecmemberCortarActivity.class);
				Bundle bundle2 = new Bundle();
				bundle2.putString("RUTA_FOTO",
						photoPathOrigen);
				bundle2.putString("RUTA_VIDEO",
						mCurrentVideoPath);
				bundle2.putInt("VISUALIZATION",
						visualization);
				intent2.putExtras(bundle2);
				startActivityForResult(intent2, ACCION_EDITAR);
				break;
			// Video desde la galeria
			case FROM_VIDEOLIB:
				// Procesar respuesta del terminal
				Uri chosenVideoUri = data.getData();
				Bitmap bitmapThumbnail;

				if (chosenVideoUri != null) {
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(chosenVideoUri,
							filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String tempVideo = cursor.getString(columnIndex);
					cursor.close();
					// Un video sin ruta de fichero no se puede usar
					if (tempVideo == null) {
						Toast.makeText(RecmemberGuardarActivity.this,
								R.string.guardar_activity_error_photo,
								Toast.LENGTH_LONG).show();
						return;
					}
					// Comprobar tamanyo maximo
					File newFile = new File(tempVideo);
					// Si el tamanyo del video es mayor a 15 Mb...
					if (newFile.length() > 15728640) {
						Toast.makeText(RecmemberGuardarActivity.this,
								R.string.select_video_too_long,
								Toast.LENGTH_LONG).show();
						return;
					}

					mCurrentVideoPath = tempVideo;

					// Crear nuevo fichero temporal con el nombre adecuado
					File land = new File(privateStorageDir, new Date().getTime() + ".png");
					// Imagen thumbnail del video
					bitmapThumbnail = ThumbnailUtils.createVideoThumbnail(mCurrentVideoPath,
							MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value 80 has no effect here.
					bitmapThumbnail.compress(Bitmap.CompressFormat.PNG, 80,
							stream);
					byte[] byteArray = stream.toByteArray();
					// Volcamos la imagen
					try {
						FileOutputStream out = new FileOutputStream(
								land.getPath());
						out.write(byteArray);
						out.close();
					} catch (Exception e) {
						RecmemberUtils.escribirLog(e.getMessage(),
								"onActivityResult fromVideoLib");
						Toast.makeText(RecmemberGuardarActivity.this,
								"Error guardando thumbnail", Toast.LENGTH_LONG)
								.show();
						e.printStackTrace();
						finish();
					}
					// Liberar RAM
					bitmapThumbnail.recycle();
					System.gc();

					// Preparar thumbnail de video y abrir editor
					photoPathOrigen = land.getAbsolutePath();
					photoPathOrigenEditado = land.getAbsolutePath();
				}
				// Abrir pantalla para editar imagen
				Intent intent3 = new Intent(RecmemberGuardarActivity.this,
						RecmemberCortarActivity.class);
				Bundle bundle3 = new Bundle();
				bundle3.putString("RUTA_FOTO",
						photoPathOrigen);
				bundle3.putString("RUTA_VIDEO",
						mCurrentVideoPath);
				bundle3.putInt("VISUALIZATION",
						visualization);
				intent3.putExtras(bundle3);
				startActivityForResult(intent3, ACCION_EDITAR);
				break;
			// Video desde la camara
			case FROM_VIDEOCAMERA:
				// Refrescar galeria publica
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
						.parse("file://" + Environment.getExternalStorageDirectory())));
				// Comprobar tamanyo maximo
				File newFile = new File(mCurrentVideoPath);
				// 17301504 bytes is 16.5 × 1024 × 1024, or 16.5 MiB. That leaves headroom over the
				// 13.5 MiB limit requested from the camera, because devices may overshoot it.
				long videoMaxTemp = 17301504L;
				// Si el tamanyo del video supera el maximo permitido...
				if (newFile.length() > videoMaxTemp) {
					Toast.makeText(RecmemberGuardarActivity.this,
							R.string.select_video_too_long, Toast.LENGTH_LONG)
							.show();
					mCurrentVideoPath = null;
					return;
				}
				// Copiar el video al directorio al directorio publico
				File sourceVideo = new File(mCurrentVideoPath);
				File destVideo = new File(Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_MOVIES).getAbsolutePath()
						+ "/"
						+ DIRECTORIO_DESTINO
						+ "/",
						sourceVideo
								.getName()
								.replace(
										".tmp",
										".mp4"));
				// Recoger el nombre del directorio principal y crearlo si
				// hace falta
				File dirVideo = new File(Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_MOVIES).getAbsolutePath()
						+ "/" + DIRECTORIO_DESTINO + "/");
				if (!dirVideo.exists()) {
					dirVideo.mkdir();
				}
				// Copiar el video con los nombres adecuados al directorio de
				// destino
				try {
					RecmemberUtils.copyFileIfNecessary(sourceVideo, destVideo,
							RecmemberGuardarActivity.this);
				} catch (IOException e) {
					Toast.makeText(RecmemberGuardarActivity.this,
							R.string.guardarErrorCopiando, Toast.LENGTH_LONG)
							.show();
				}
				// Crear thumbnail de video
				Bitmap bitmapThumbnailCamera;
				// Crear nuevo fichero temporal con el nombre adecuado
				File landCamera = new File(privateStorageDir, new Date().getTime() + ".png");
				// Imagen thumbnail
				bitmapThumbnailCamera = ThumbnailUtils.createVideoThumbnail(
						mCurrentVideoPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
				ByteArrayOutputStream streamCamera = new ByteArrayOutputStream();
				bitmapThumbnailCamera
						.compress(Bitmap.CompressFormat.PNG, 80, streamCamera);
				byte[] byteArrayCamera = streamCamera.toByteArray();
				// Volcamos la imagen
				try {
					FileOutputStream out = new FileOutputStream(landCamera.getPath());
					out.write(byteArrayCamera);
					out.close();
				} catch (Exception e) {
					RecmemberUtils.escribirLog(e.getMessage(),
							"onActivityResult fromVideoCamera");
					Toast.makeText(RecmemberGuardarActivity.this,
							"Error guardando thumbnail", Toast.LENGTH_LONG)
							.show();
					e.printStackTrace();
					finish();
				}
				// Liberar RAM
				bitmapThumbnailCamera.recycle();
				System.gc();

				// Preparar thumbnail de video y abrir editor
				photoPathOrigen = landCamera.getAbsolutePath();
				photoPathOrigenEditado = landCamera.getAbsolutePath();
				// Abrir pantalla para editar imagen
				Intent intent4 = new Intent(RecmemberGuardarActivity.this,
						RecmemberCortarActivity.class);
				Bundle bundle4 = new Bundle();
				bundle4.putString("RUTA_FOTO",
						photoPathOrigen);
				bundle4.putString("RUTA_VIDEO",
						mCurrentVideoPath);
				bundle4.putInt("VISUALIZATION",
						visualization);
				intent4.putExtras(bundle4);
				startActivityForResult(intent4, ACCION_EDITAR);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Crear fichero para guardar el video
	 * 
	 * @return Fichero para guardar el video
	 */
	private File createVideoFile() throws IOException {
		// Create a video file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.US).format(new Date());
		// Obtenemos directorio del storage
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"recmemberme");
		// Indicamos el path donde se guardara el video
		publicStorageDir = new File(mediaStorageDir.getPath());
		// Si la ruta no existe, la creamos
		mediaStorageDir.mkdirs();

		String imageFileName = "recmemberme" + timeStamp + "_";

		// File names are a second-resolution timestamp plus a random part from createTempFile, so
		// two captures in the same second do not collide.
		File video = File.createTempFile(imageFileName, ".mp4",
				publicStorageDir);
		mCurrentVideoPath = video.getAbsolutePath();
		return video;
	}

	/**
	 * Crear fichero para guardar la imagen
	 * 
	 * @return Fichero para guardar imagen
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.US).format(new Date());
		String imageFileName = "recmemberme" + timeStamp + "_";
		// With a null suffix the file gets ".tmp", which the camera result later replaces with
		// ".jpg" for the public copy.
		File image = File.createTempFile(imageFileName, null, privateStorageDir);
		photoPathOrigen = image.getAbsolutePath();
		photoPathOrigenEditado = image.getAbsolutePath();
		return image;
	}

	/**
	 * Comprobar si el terminal tiene alguna actividad disponible para la
	 * accion indicada
	 */
	private static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		// Only the bare action is resolved, without the data type or extras of the real intent.
		return list.size() > 0;
	}

	/**
	 * Dado un string con un determinado tamanyo elegimos si acortarlo o no
	 * 
	 * @param texto
	 *            String con texto a copiar
	 * @return String texto cortado debidamente
	 */
	private String cortarTexto(String texto, int maxCaracteres) {
		// Null comes back unchanged. Text of exactly maxCaracteres characters is not cut.
		if (texto == null) {
			texto = null;
		} else if (texto.length() > maxCaracteres) {
			texto = texto.substring(0, maxCaracteres);
			texto = texto + "...";
		}
		return texto;
	}

	/**
	 * Necesario para Analytics
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Tracking g+analytics
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Tracking g+analytics
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Manejar orientaciones de la camara
	 */
	@SuppressLint("NewApi")
	private void manejarRotacion(String archivo) {
		try {
			ExifInterface exif = new ExifInterface(archivo);
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			int rotate = 0;
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			}
			if (rotate != 0) {
				// Create a new image with the right orientation
				int w;
				int h;
				FileOutputStream fos = null;
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bmOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(archivo, bmOptions);
				int photoW = bmOptions.outWidth;
				int photoH = bmOptions.outHeight;
				// Determine how much to scale down the image
				int scaleFactor = Math.min(photoW
						/ 512, photoH
						/ 512);
				// Decode the image file into a Bitmap sized to fill the view
				bmOptions.inJustDecodeBounds = false;
				bmOptions.inSampleSize = scaleFactor;
				bmOptions.inPurgeable = true;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
					bmOptions.inMutable = false;
				bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
				bmOptions.inPurgeable = true;
				bmOptions.inDither = false;
				bmOptions.inInputShareable = true;
				bmOptions.inTempStorage = new byte[32768];
				Bitmap bitmap = BitmapFactory.decodeFile(archivo, bmOptions);
				w = bitmap.getWidth();
				h = bitmap.getHeight();
				Matrix mtx = new Matrix();
				mtx.preRotate(rotate);
				// The rotation swaps width and height for 90° and 270°. The rotated bitmap
				// replaces the decoded one, and only the replacement is recycled below.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, false);
				try {
					fos = new FileOutputStream(archivo);
					// PNG data is written back over the original path whatever the file extension
					// is. RGB_565 drops any alpha.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				} catch (FileNotFoundException e) {
					RecmemberUtils.escribirLog(e.getMessage(),
							"manejarRotacion");
					e.printStackTrace();
				} finally {
					// Liberar RAM
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
					System.gc();

					if (fos != null) {
						try {
							fos.flush();
							fos.close();

							// The orientation tag is reset to normal after the pixels are rotated,
							// so viewers that honour EXIF do not rotate the image a second time.
							// The tag is only written when the file was opened for writing.
							exif = new ExifInterface(archivo);
							exif.setAttribute(ExifInterface.TAG_ORIENTATION,
									String.valueOf(ExifInterface.ORIENTATION_NORMAL));
							exif.saveAttributes();
						} catch (IOException e) {
							RecmemberUtils.escribirLog(e.getMessage(),
									"manejarRotacion");
							e.printStackTrace();
						}
					}
				}
			}
		} catch (IOException ioe) {
			RecmemberUtils.escribirLog(ioe.getMessage(), "manejarRotacion");
			ioe.printStackTrace();
		}
	}

	/**
	 * Dibuja el cuadro blanco que hay debajo de la foto por defecto. Copia la
	 * imagen que ha elegido el usuario
	 * 
	 */
	class SumarFotosBackground extends AsyncTask<String, Float, Integer> {

		private static final int ERROR_NINGUNO = 0;

		private ProgressDialog dialog;
		/**
		 * This field shadows the activity's bitmapFinal. The composed image lives here, and the
		 * activity's own field is not assigned by this task.
		 */
		private Bitmap bitmapFinal;
		private ImageView imageViewDestino;
		private String rutaCompletaTemplate;
		private String rutaCompletaImagen;
		private Typeface fontTitulo;
		private Typeface fontTexto;
		private boolean isVideo;
		private String urlVideo;

		@SuppressWarnings("unused")
		private SumarFotosBackground() {
		}

		public SumarFotosBackground(Bitmap nuevoBitmapFinal,
				ImageView nuevaImageViewDestino, String nuevaRutaCompletaImagen,
				String nuevaRutaCompletaTemplate, Typeface newFontTitulo,
				Typeface newFontTexto, boolean newIsVideo, String newUrlVideo) {
			bitmapFinal = nuevoBitmapFinal;
			imageViewDestino = nuevaImageViewDestino;
			rutaCompletaImagen = nuevaRutaCompletaImagen;
			rutaCompletaTemplate = nuevaRutaCompletaTemplate;
			this.fontTitulo = newFontTitulo;
			this.fontTexto = newFontTexto;
			this.isVideo = newIsVideo;
			this.urlVideo = newUrlVideo;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(RecmemberGuardarActivity.this, "",
					getString(R.string.menu_creating_preview), true);
			// Limpiar el imageView
			imageViewDestino.setImageBitmap(null);
			// Liberar RAM
			if (bitmapFinal != null && !bitmapFinal.isRecycled()) {
				bitmapFinal.recycle();
				bitmapFinal = null;
			}
			System.gc();
		}

		@SuppressLint("NewApi")
		@Override
		protected Integer doInBackground(String... parametros) {

			Integer error = ERROR_NINGUNO;

			// The canvas is fixed at 1024×768. Every coordinate below (image offsets, text
			// positions, description rectangles) is in this space, and the template is drawn at
			// (0, 0) on top of the photo.
			bitmapFinal = Bitmap.createBitmap(1024, 768,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmapFinal);
			canvas.drawColor(Color.WHITE);

			// Copiar foto del usuario en su sitio
			Bitmap bitmapImagenUsuario = null;
			if (rutaCompletaImagen != null && !rutaCompletaImagen.equals("")) {
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
					bmOptions.inMutable = false;
				bmOptions.inPurgeable = true;
				bmOptions.inDither = false;
				bmOptions.inInputShareable = true;
				bmOptions.inTempStorage = new byte[32768];
				bitmapImagenUsuario = BitmapFactory.decodeFile(rutaCompletaImagen, bmOptions);
				Matrix matrix = new Matrix();
				matrix.reset();
				// Each visualization places the user image at its own offset in the 1024×768
				// canvas. Visualization 3 and any unknown value share the last offset.
				if (visualization == 0) {
					// No hacer nada
				} else if (visualization == 1) {
					// Desplazar la imagen a su hueco
					matrix.postTranslate(0.0F,
							166.0F);
				} else if (visualization == 2) {
					// Desplazar la imagen a su hueco
					matrix.postTranslate(491.0F,
							96.0F);
				} else if (visualization == 4) {
					// Desplazar la imagen a su hueco
					matrix.postTranslate(0.0F,
							0.0F);
				} else {
					// Desplazar la imagen a su hueco
					matrix.postTranslate(541.0F,
							175.0F);
				}
				canvas.drawBitmap(bitmapImagenUsuario, matrix, null);

				// Dibujar boton play si el recurso es un video
				if (isVideo) {
					Bitmap bitmapButtonPlay = BitmapFactory.decodeResource(getResources(),
							R.drawable.button_play);
					// This adds to the image offset already in the matrix, which centres the
					// button on the image. For example, a 400×300 image at (541, 175) with a
					// 100×100 button puts the button at (691, 275).
					matrix.postTranslate(bitmapImagenUsuario.getWidth() / 2
							- bitmapButtonPlay.getWidth() / 2,
							bitmapImagenUsuario.getHeight() / 2
									- bitmapButtonPlay.getHeight() / 2);
					canvas.drawBitmap(bitmapButtonPlay, matrix, null);
					// Liberar RAM
					if (bitmapButtonPlay != null) {
						bitmapButtonPlay.recycle();
					}
					System.gc();
				}
			}

			// Liberar RAM
			if (bitmapImagenUsuario != null) {
				bitmapImagenUsuario.recycle();
			}
			System.gc();

			// Copiar template entera
			Bitmap plantillaOriginal = AtlFileUtil.getBitmapForSize(
					RecmemberGuardarActivity.this, rutaCompletaTemplate, 3,
					TAMANYO_TEMPLATE_WIDTH, TAMANYO_TEMPLATE_HEIGHT);
			// The template is drawn after the user image, so it covers it wherever the template is
			// opaque.
			canvas.drawBitmap(plantillaOriginal, 0, 0, null);

			// Liberar RAM
			plantillaOriginal.recycle();
			System.gc();

			// Preparar paint para las letras
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setSubpixelText(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(colorTitulo);
			paint.setTextSize(tamanyoTitulo);
			paint.setTypeface(fontTitulo);

			// Pintar Titulo
			if (titulo != null) {
				if (visualization == 0) {
					// Centrar titulo dentro del template
					paint.setTextAlign(Paint.Align.CENTER);
					// cortarTexto keeps at most 25 characters and then appends "...", so a drawn
					// title can reach 28 characters.
					canvas.drawText(cortarTexto(titulo, MAX_TAMANYO_TITULO),
							518, 115, paint);
				} else if (visualization == 1) {
					// Titulo alineado a la izquierda
					paint.setTextAlign(Paint.Align.LEFT);
					canvas.drawText(cortarTexto(titulo, MAX_TAMANYO_TITULO),
							70, 120, paint);
				} else if (visualization == 2) {
					// Titulo centrado
					paint.setTextAlign(Paint.Align.CENTER);
					canvas.drawText(cortarTexto(titulo, MAX_TAMANYO_TITULO),
							273, 357, paint);
				} else if (visualization == 4) {
					// Titulo alineado a la izquierda
					paint.setTextAlign(Paint.Align.LEFT);
					canvas.drawText(cortarTexto(titulo, MAX_TAMANYO_TITULO),
							558, 127, paint);
				} else {
					// Titulo centrado
					paint.setTextAlign(Paint.Align.CENTER);
					canvas.drawText(cortarTexto(titulo, MAX_TAMANYO_TITULO),
							512, 112, paint);
				}
			}

			// Estilo paint para los subtitulos (fecha)
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.rgb(60, 51, 34));
			paint.setTextSize(16);
			paint.setTypeface(fontHelvetica);
			// Today's date is drawn on every render in the device locale, as "MMM dd" with the
			// year on a line 20 px lower.
			SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd", Locale.getDefault());
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy", Locale.getDefault());
			paint.setTextAlign(Paint.Align.CENTER);
			// Pintar fecha
			if (visualization == 0) {
				canvas.drawText(sdf1.format(new Date()).toUpperCase(Locale.getDefault()), 868, 124, paint);
				canvas.drawText(sdf2.format(new Date()).toUpperCase(Locale.getDefault()), 868, 144, paint);
			} else if (visualization == 1) {
				canvas.drawText(sdf1.format(new Date()).toUpperCase(Locale.getDefault()), 908, 94, paint);
				canvas.drawText(sdf2.format(new Date()).toUpperCase(Locale.getDefault()), 908, 114, paint);
			} else if (visualization == 2) {
				canvas.drawText(sdf1.format(new Date()).toUpperCase(Locale.getDefault()), 808, 424, paint);
				canvas.drawText(sdf2.format(new Date()).toUpperCase(Locale.getDefault()), 808, 444, paint);
			} else if (visualization == 4) {
				canvas.drawText(sdf1.format(new Date()).toUpperCase(Locale.getDefault()), 909, 83, paint);
				canvas.drawText(sdf2.format(new Date()).toUpperCase(Locale.getDefault()), 909, 103, paint);
			} else {
				canvas.drawText(sdf1.format(new Date()).toUpperCase(Locale.getDefault()), 908, 99, paint);
				canvas.drawText(sdf2.format(new Date()).toUpperCase(Locale.getDefault()), 908, 119, paint);
			}

			// Pintar Descripcion
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(colorTexto);
			paint.setTextSize(tamanyoTexto);
			paint.setTypeface(fontTexto);
			int x, y;
			if (descripcion != null) {
				// Alinearlo a la izquierda para que se ajuste mejor al texto
				paint.setTextAlign(Paint.Align.LEFT);
				// Each rectangle's left and top equal the start x and y, so the text starts at the
				// top-left of its area and wraps within its width.
				if (visualization == 0) {
					x = 209;
					y = 192;
					// Limite correspondiente a la template
					Rect dibujo = new Rect(209, 192, 910, 537);
					drawMultilineText(descripcion, x, y, paint,
							canvas, tamanyoTexto, dibujo);
				} else if (visualization == 1) {
					x = 70;
					y = 564;
					// Limite correspondiente a la template
					Rect dibujo = new Rect(70, 564, 955, 686);
					drawMultilineText(descripcion, x, y, paint,
							canvas, tamanyoTexto, dibujo);
				} else if (visualization == 2) {
					x = 96;
					y = 469;
					// Limite correspondiente a la template
					Rect dibujo = new Rect(96, 469, 857, 679);
					drawMultilineText(descripcion, x, y, paint,
							canvas, tamanyoTexto, dibujo);
				} else if (visualization == 4) {
					x = 558;
					y = 202;
					// Limite correspondiente a la template
					Rect dibujo = new Rect(558, 202, 927, 706);
					drawMultilineText(descripcion, x, y, paint,
							canvas, tamanyoTexto, dibujo);
				} else {
					x = 97;
					y = 182;
					// Limite correspondiente a la template
					Rect dibujo = new Rect(97, 182, 466, 686);
					drawMultilineText(descripcion, x, y, paint,
							canvas, tamanyoTexto, dibujo);
				}
			}
			canvas.save();

			return error;
		}

		/**
		 * Wraps a description into the rectangle drawSpace, starting at (x, y). Words are packed
		 * onto a line while the measured width still fits drawSpace.width(). Each "\n" forces a
		 * break. A line is drawn only if its baseline plus one more line height stays above
		 * drawSpace.bottom. Lines past that point are measured but never drawn, so overflowing
		 * text is dropped without any notice.
		 */
		private void drawMultilineText(String str, int x, int y, Paint paint,
				Canvas canvas, int fontSize, Rect drawSpace) {

			// Preparar texto con parrafos completos
			str = str.replace("\n", " \n ");

			String[] lines = str.split(" ");
			// The line height is the bounding height of the whole string times 1.2, truncated. For
			// example, a 20 px bound gives 24 px lines. The first baseline sits half a line below
			// y: 12 px in that example.
			int lineHeight = (int) (calculateHeightFromFontSize(
					str, fontSize, paint.getTypeface()) * 1.2);
			int yoffset = lineHeight / 2;

			String test = new String();

			for (int i = 0; i < lines.length; i++) {
				// A plain word joins the current line only if the line plus a space plus the word
				// still fits the width. Any token that holds "\n" always goes to the break branch.
				if (calculateWidthFromFontSize(test + " " + lines[i], fontSize,
						paint.getTypeface()) <= drawSpace.width()
						&& lines[i].contains("\n") == false) {
					test += " " + lines[i];
				} else {
					// This token does not fit, so the pending line is flushed and the token starts
					// the next line.
					if (lines[i].contains("\n") == false) {
						while (test.startsWith(" ")) {
							test = test.replaceFirst(" ", "");
						}

						// yoffset still advances when the line is skipped, so every later line
						// falls below the bottom as well.
						if ((y + yoffset + lineHeight) < drawSpace.bottom) {
							canvas.drawText(test, x, y + yoffset, paint);
						}
						yoffset += lineHeight;
						test = lines[i];
					} else {
						// A token like "\n" splits into an empty array, which goes to the else
						// branch and just ends the line. A token like "word\n" or "\nword" yields
						// one or two parts, and any text after the break starts the new line.
						if (lines[i].split("\n").length > 0) {
							String lineaA = lines[i].split("\n")[0];
							while (lineaA.startsWith(" ")) {
								lineaA = lineaA.replaceFirst(" ", "");
							}

							if ((y + yoffset + lineHeight) < drawSpace.bottom) {
								// The part before the break is written on the same line as the
								// pending text, with no width check, so this line can run past the
								// right edge of drawSpace.
								canvas.drawText(test + " " + lineaA, x, y
										+ yoffset, paint);
							}
							if (lines[i].split("\n").length > 1) {
								String lineaB = lines[i].split("\n")[1];
								test = lineaB;
							} else {
								test = "";
							}
						} else {
							while (test.startsWith(" ")) {
								test = test.replaceFirst(" ", "");
							}

							if ((y + yoffset + lineHeight) < drawSpace.bottom) {
								canvas.drawText(test, x, y + yoffset, paint);
							}

							test = "";
						}
						yoffset += lineHeight;
					}
				}
			}

			// Flushes whatever words are still pending after the last token, under the same bottom
			// limit.
			while (test.startsWith(" ")) {
				test = test.replaceFirst(" ", "");
			}

			if ((y + yoffset + lineHeight) < drawSpace.bottom) {
				canvas.drawText(test, x, y + yoffset, paint);
			}

		}

		private int calculateWidthFromFontSize(String testString,
				int currentSize, Typeface typeface) {
			Rect bounds = new Rect();
			Paint paint = new Paint();
			paint.setTypeface(typeface);
			paint.setTextSize(currentSize);
			paint.getTextBounds(testString, 0, testString.length(), bounds);
			// Width includes bounds.left, so a glyph that starts right of the origin adds its
			// offset. The result is rounded up to whole pixels.
			return (int) Math.ceil((bounds.width() + bounds.left));
		}

		private int calculateHeightFromFontSize(String testString,
				int currentSize, Typeface typeface) {
			Rect bounds = new Rect();
			Paint paint = new Paint();
			paint.setTypeface(typeface);
			paint.setTextSize(currentSize);
			paint.getTextBounds(testString, 0, testString.length(), bounds);
			return (int) Math.ceil((bounds.height()));
		}

		@Override
		protected void onPostExecute(Integer error) {
			super.onPostExecute(error);
			// Only ERROR_NINGUNO is ever returned, so this branch always runs.
			if (Integer.valueOf(ERROR_NINGUNO).equals(error)) {
				imageViewDestino.setImageBitmap(bitmapFinal);
				// Crear nuevo fichero temporal con el nombre adecuado
				privateStorageDir = getExternalFilesDir(null);
				File land = new File(getExternalFilesDir(null), new Date()
						.getTime() + ".jpg");
				// Every render writes a new timestamp-named JPEG at quality 80 and repoints
				// mCurrentPhotoPathDestino to it. Earlier renders stay on disk.
				mCurrentPhotoPathDestino = land.getAbsolutePath();
				OutputStream fOut = null;
				try {
					land.createNewFile();
					fOut = new FileOutputStream(land);
					bitmapFinal.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
					fOut.flush();
					fOut.close();
					// Listener para zoom y paneo
					zoomGestureListener = new ZoomGestureListener(bitmapFinal,
							imageViewDestino, RecmemberGuardarActivity.this,
							urlVideo);
					imageViewDestino.setOnTouchListener(zoomGestureListener);
				} catch (IOException e) {
					RecmemberUtils.escribirLog(e.getMessage(),
							"drawMultilineText");
					e.printStackTrace();
					Toast.makeText(RecmemberGuardarActivity.this,
							"Error guardando imagen", Toast.LENGTH_LONG).show();
				}
			}
			// Quitar dialogo bloqueante
			dialog.dismiss();
		}
	}

	/**
	 * Dibuja la imagen de fondo y permite zoom y paneo
	 * 
	 */
	private class SetPicBackground extends AsyncTask<Integer, Float, Integer> {

		private String rutaCompletaImagen;
		private ImageView imageDonde;
		private boolean setBitmap;
		private ProgressDialog dialog2;
		private String urlVideo;

		public SetPicBackground(String newRutaCompletaImagen,
				ImageView newImageView, Bitmap newBitmapTemporal,
				String newUrlVideo) {
			rutaCompletaImagen = newRutaCompletaImagen;
			imageDonde = newImageView;
			setBitmap = false;
			urlVideo = newUrlVideo;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Dialogo bloqueante mientras se carga la imagen
			dialog2 = ProgressDialog.show(RecmemberGuardarActivity.this, "",
					getString(R.string.menu_creating_preview), true);
			// Limpiar el imageView
			imageDonde.setImageBitmap(null);
			// Liberar RAM
			if (bitmapFinal != null && !bitmapFinal.isRecycled()) {
				bitmapFinal.recycle();
				bitmapFinal = null;
			}
			System.gc();
		}

		@Override
		protected Integer doInBackground(Integer... parametros) {
			// Get the dimensions of the bitmap
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(rutaCompletaImagen, bmOptions);
			int photoW = bmOptions.outWidth;
			int photoH = bmOptions.outHeight;
			// Determine how much to scale down the image
			int scaleFactor = Math.min(photoW / TAMANYO_TEMPLATE_WIDTH, photoH
					/ TAMANYO_TEMPLATE_HEIGHT);

			// Decode the image file into a Bitmap sized to fill the
			// view
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;

			// Decodificar la imagen
			bitmapFinal = BitmapFactory.decodeFile(rutaCompletaImagen,
					bmOptions);

			// Flag para saber que al finalizar el doInbackGround se puede
			// asignar la imagen desde la UI Thread
			setBitmap = true;
			return parametros[0];
		}

		protected void onPostExecute(Integer i) {
			super.onPostExecute(i);
			if (setBitmap) {
				// Asignamos el bitmap desde el hilo de UI
				imageDonde.setImageBitmap(bitmapFinal);
				// Listener para zoom y paneo
				zoomGestureListener = new ZoomGestureListener(bitmapFinal,
						imageDonde, RecmemberGuardarActivity.this, urlVideo);
				imageDonde.setOnTouchListener(zoomGestureListener);
			}
			// Cerrar dialogo bloqueante
			dialog2.dismiss();
		}
	}

	/**
	 * Carga la imagen de fondo en resolucion 3 y permite zoom y paneo
	 * 
	 */
	private class BitmapEnZoomBackground extends AsyncTask<Integer, Float, Integer> {

		private String fotoUrl;
		private String urlVideo;
		protected ImageView imageView;
		private ProgressDialog dialog;
		private int width;
		private int height;

		public BitmapEnZoomBackground(ImageView imageView, String fotoUrl,
				int newWidth, int newHeight, String newUrlVideo) {
			this.imageView = imageView;
			this.fotoUrl = fotoUrl;
			this.width = newWidth;
			this.height = newHeight;
			this.urlVideo = newUrlVideo;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Dialogo bloqueante mientras se carga la imagen
			dialog = ProgressDialog.show(RecmemberGuardarActivity.this, "",
					getString(R.string.menu_creating_preview), true);
			// Limpiar el imageView
			imageView.setImageBitmap(null);
			// Liberar RAM
			if (bitmapFinal != null && !bitmapFinal.isRecycled()) {
				bitmapFinal.recycle();
				bitmapFinal = null;
			}
			System.gc();
		}

		@Override
		protected Integer doInBackground(Integer... parametros) {
			// Cargar la imagen
			bitmapFinal = AtlFileUtil.getBitmapForSize(
					RecmemberGuardarActivity.this, fotoUrl,
					3, width, height);
			return parametros[0];
		}

		protected void onPostExecute(Integer i) {
			super.onPostExecute(i);
			// Listener para zoom y paneo
			zoomGestureListener = new ZoomGestureListener(bitmapFinal,
					imageView, RecmemberGuardarActivity.this, urlVideo);
			imageView.setOnTouchListener(zoomGestureListener);
			// Cerrar dialogo bloqueante
			dialog.dismiss();
		}
	}
}
