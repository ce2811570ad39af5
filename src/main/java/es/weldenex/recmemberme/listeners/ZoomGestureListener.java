package es.weldenex.recmemberme.listeners;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.util.FloatMath;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import es.weldenex.recmemberme.utils.RecmemberUtils;

import java.io.File;
import java.util.Date;

/**
 * Full-screen pan and zoom viewer. A single tap opens urlVideo when it is set; otherwise a quick
 * second tap recentres the image.
 */
public class ZoomGestureListener implements View.OnTouchListener {

	// These matrices will be used to scale points of the image
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private Matrix recentMatrix = new Matrix();
	
	private int imageHeight;
	private int imageWidth;

	// The 3 states (events) which the user is trying to perform
	private static final int MODE_NONE = 0;
	private static final int MODE_DRAG = 1;
	private static final int MODE_ZOOM = 2;
	private int mode = MODE_NONE;

	// these PointF objects are used to record the point(s) the user is touching
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;

	float[] values = new float[9];
	float[] savedValues = new float[9];
	float[] recentValues = new float[9];

	private Bitmap bitmap;
	private ImageView imageViewZoom;
	private Activity activity;

	private long inicioTouch;
	
	private static final int FLIPPER_MILISEGS_FLIP_TAP = 500;
	
	private static final int FLIPPER_MARGIN_TAP = 10;

	private static final float FLIPPER_FACTOR_ZOOM_OUT = 1f;

	private static final float FLIPPER_FACTOR_ZOOM_IN = 2f;

	private static final long TIME_DOUBLE_TAP = 320;

	private long inicioAnteriorTouch;

	private int screenHeight;
	
	private int screenWidth;
	
	private static final float FLIPPER_SENSIBILIDAD_ZOOM = 10f;

	private static final float ZOOM_MAX_ZOOM = 4f;

	private String urlVideo;

	public ZoomGestureListener(Bitmap newBitmap, ImageView newImageView,
			Activity newActivity, String newUrlVideo) {
		bitmap = newBitmap;
		imageViewZoom = newImageView;
		activity = newActivity;
		// The large negative start value keeps the very first tap from being treated as a double
		// tap.
		inicioAnteriorTouch = -10000l;
		urlVideo = newUrlVideo;
		
		Display display = activity.getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		imageViewZoom = newImageView;
		imageViewZoom.setImageBitmap(bitmap);
		Matrix matrixCentrada = calcularMatrixCentradaParaZoomFlipper(
				bitmap, screenHeight, screenWidth);
		imageViewZoom.setImageMatrix(matrixCentrada);
		// Reseteamos los valores con los necesarios para el iniciar el zoom
		resetValores(imageViewZoom.getImageMatrix(), bitmap.getWidth(),
				bitmap.getHeight());	
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			inicioTouch = new Date().getTime();
			mode = MODE_DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = MODE_ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			long finTouch = new Date().getTime();
			boolean esTap = (finTouch - inicioTouch < FLIPPER_MILISEGS_FLIP_TAP) 
					&& (Math.abs(start.x - event.getX()) < FLIPPER_MARGIN_TAP)
					&& (Math.abs(start.y - event.getY()) < FLIPPER_MARGIN_TAP);
					
			if (mode == MODE_DRAG && esTap){				
				if (this.urlVideo != null){
					// Values that start with "http" are opened as a remote mp4 stream. Anything
					// else is treated as a local file path whose MIME type is taken from its
					// extension.
					if (this.urlVideo.startsWith("http")){
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
					        intent.setDataAndType(Uri.parse(this.urlVideo), "video/mp4");
					        activity.startActivity(intent);
						}catch(Exception e){
								RecmemberUtils.escribirLog(e.getMessage(), "onTouch");
								Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
						}
					}
					else{
						try {
					        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
					        File file = new File(this.urlVideo);
							String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());		    		
					        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);   		         		
					        myIntent.setDataAndType(Uri.fromFile(file),mimetype);
					        activity.startActivity(myIntent);
						}catch(Exception e){
								RecmemberUtils.escribirLog(e.getMessage(), "onTouch");
								e.printStackTrace();
								Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
						}
					}
				}
				else{
					// A double tap means this tap ended within 320 ms of the previous touch's DOWN
					// time, not of its release.
					boolean esDobleTap = (finTouch - inicioAnteriorTouch < TIME_DOUBLE_TAP);						
					if (esDobleTap){
						Matrix matrixCentrada = calcularMatrixCentradaParaZoomFlipper(
								bitmap, screenHeight, screenWidth);
						imageViewZoom.setImageMatrix(matrixCentrada);
						resetValores(imageViewZoom.getImageMatrix(), bitmap.getWidth(), bitmap.getHeight());
					}
				}
			}
			// This is set on every release, including drags and pinches, so a tap right after a
			// short gesture can also count as a double tap.
			inicioAnteriorTouch = inicioTouch; 
			mode = MODE_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			
			if (mode == MODE_DRAG) {
					// Hacemos un drag
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - start.x, event.getY()
							- start.y); // create the transformation in the matrix
			}
			else if (mode == MODE_ZOOM){
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					float scale = (newDist / oldDist);
					if (newDist < oldDist){
						scale = (scale - 1)/FLIPPER_FACTOR_ZOOM_OUT + 1;
					}
					else
						scale = (scale - 1)/FLIPPER_FACTOR_ZOOM_IN + 1;
										
					matrix.postScale(scale, scale, mid.x, mid.y);
					
				}
			}
			break;
		}
		matrix.getValues(values);
		savedMatrix.getValues(savedValues);
		recentMatrix.getValues(recentValues);

		// Obtenemos los valores corregidos para la matrix
		values = corregirMatrix(values, recentValues, imageWidth, imageHeight, screenWidth, screenHeight);
		matrix.setValues(values); 
		recentMatrix.set(matrix);
		imageViewZoom.setImageMatrix(matrix);
		return true;
	}

	private float spacing(MotionEvent event){
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

		
	void setDisplayedChild(){
		
		resetValores(imageViewZoom.getImageMatrix(), bitmap.getWidth(), bitmap.getHeight());
		Matrix matrixCentrada = calcularMatrixCentradaParaZoomFlipper(
				bitmap, screenHeight, screenWidth);
		imageViewZoom.setImageMatrix(matrixCentrada);
		resetValores(matrixCentrada, bitmap.getWidth(), 
				bitmap.getHeight());
	}	
	
	public void resetValores(Matrix matrix, int imgWidth, int imgHeight){
		
		// Inicializamos las matrixes de la clase
		this.matrix.set(matrix);
		savedMatrix.set(matrix);
		recentMatrix.set(matrix);		
		
		// Reiniciamos el modo a NONE
		mode = MODE_NONE;
		
		// Inicializamos todos los puntos y distancias
		start = new PointF();
		mid = new PointF();
		oldDist = 1f;
		
		// Inicializamos las dimensiones de la imagen con las recibidas
		imageWidth = imgWidth;
		imageHeight = imgHeight;
	}
	
	/**
	 * Fits the whole image on screen by the limiting axis and centres it on the other. For
	 * example, a 1000x500 image on a 480x800 screen gives scale 0.48, with x = 0 and y =
	 * (800-240)/2 = 280.
	 */
	private Matrix calcularMatrixCentradaParaZoomFlipper(Bitmap newBitmap, int scrHeight, int scrWidth) {
		int x,y;
		float scale;
		
		int imageHeight = newBitmap.getHeight();
		int imageWidth = newBitmap.getWidth();
		
		float[] values = new float[9];		
		Matrix matrix = new Matrix();
		matrix.getValues(values);
		
		// Both ratios divide by the bitmap and screen heights, so neither height may be zero.
		double ratioFoto = (double )imageWidth / imageHeight;
		
		double ratioDisplay = (double )scrWidth / scrHeight;
		
		if (ratioFoto > ratioDisplay){
			scale = Float.valueOf(scrWidth) / Float.valueOf(imageWidth); 
			x = 0;
			y = Math.round((scrHeight - (imageHeight * scale))/2);						
		}
		else{
			scale = Float.valueOf(scrHeight) / Float.valueOf(imageHeight); 							
			x = Math.round((scrWidth - (imageWidth * scale))/2);
			y = 0;
		}
		
		values[Matrix.MSCALE_X] = scale;
        values[Matrix.MSCALE_Y] = scale;
        values[Matrix.MTRANS_X] = x;
        values[Matrix.MTRANS_Y] = y;
                
		matrix.setValues(values);
		
		return matrix;		
		
	}

	
	private float[] corregirMatrix(float[] values,
			float[] recentValues, int imageWidth, 
			int imageHeight, int screenWidth, int screenHeight) {
		// Corregimos en caso de que el factor de escala creciera mas de la cuenta
		if (values[Matrix.MSCALE_X] > ZOOM_MAX_ZOOM) {
			values[Matrix.MSCALE_X] = ZOOM_MAX_ZOOM;
			values[Matrix.MSCALE_Y] = ZOOM_MAX_ZOOM;
			values[Matrix.MTRANS_X] = recentValues[Matrix.MTRANS_X];
			values[Matrix.MTRANS_Y] = recentValues[Matrix.MTRANS_Y];
			
		}
		// Corregimos en caso de que la altura y la anchura sean inferiores al tamaño de la pantalla
		if (imageHeight * values[Matrix.MSCALE_X] < screenHeight && imageWidth * values[Matrix.MSCALE_X] < screenWidth) {
			values[Matrix.MSCALE_X] = recentValues[Matrix.MSCALE_X];
			values[Matrix.MSCALE_Y] = recentValues[Matrix.MSCALE_Y];
			
			// Calculamos los puntos por donde tiene que estar la imagen para estar justamente centrada
			values[Matrix.MTRANS_X] = values[Matrix.MTRANS_X] = (screenWidth - (imageWidth * values[Matrix.MSCALE_X]))/2;
			values[Matrix.MTRANS_Y] = values[Matrix.MTRANS_Y] = (screenHeight - (imageHeight * values[Matrix.MSCALE_X]))/2;
		}
		
		// Si la imagen tiene una anchura superior a la altura
		if (imageWidth > imageHeight){
			// En caso de que el ancho de la imagen reducida fuera menor al ancho de la pantalla se centra
			// utilizndo el ancho de la image restada del ancho de la pantalla.
			if ((imageWidth * values[Matrix.MSCALE_X]) < screenWidth){
				values[Matrix.MTRANS_X] = (screenWidth - (imageWidth * values[Matrix.MSCALE_X]))/2;
			}
			else{
				// Corregimos en caso de que la derecha sea inferior al recuadro
				if (values[Matrix.MTRANS_X] + (imageWidth * values[Matrix.MSCALE_X]) < screenWidth) {
					values[Matrix.MTRANS_X] = recentValues[Matrix.MTRANS_X];
					// Si aun se cumple la condicion establecemos el movimiento en X
					// en el lado derecho
					if (values[Matrix.MTRANS_X] + (imageWidth * values[Matrix.MSCALE_X]) < screenWidth) {
						values[Matrix.MTRANS_X] = screenWidth - (imageWidth * values[Matrix.MSCALE_X]);
					}
				}

				// Corregimos en caso de que la izquierda sea superior al recuadro
				if (values[Matrix.MTRANS_X] > 0){
					values[Matrix.MTRANS_X] = recentValues[Matrix.MTRANS_X];
					// Si aun se cumple la condicion establecemos el movimiento en X
					// en el lado izquierdo
					if (values[Matrix.MTRANS_X] > 0){
						values[Matrix.MTRANS_X] = 0;
					}
				}
			}			
						
			// En caso de que la imagen reducida fuera mas pequena que el alto de la pantalla se centra
			// utilizndo el alto de la image restado del alto de la pantalla.
			if ((imageHeight * values[Matrix.MSCALE_X]) < screenHeight){
				values[Matrix.MTRANS_Y] = (screenHeight - (imageHeight * values[Matrix.MSCALE_X]))/2;
			}
			else{
		 		// Corregimos en caso de que la parte de arriba de la imagen en
				// su posicion actual sea inferior al valor del recuadro
				if (values[Matrix.MTRANS_Y] > 0) {
					if (values[Matrix.MTRANS_Y] + imageHeight * values[Matrix.MSCALE_Y] > screenHeight){
						values[Matrix.MTRANS_Y] = 0;					
					}
				}

				// Corregimos en caso de que la parte de abajo de la imagen quede por encima del borde inferior
				if (values[Matrix.MTRANS_Y] < 0) {
					if (values[Matrix.MTRANS_Y] + imageHeight * values[Matrix.MSCALE_Y] < screenHeight){
						values[Matrix.MTRANS_Y] = screenHeight -( imageHeight * values[Matrix.MSCALE_Y]);											
					}
				}		
			}
		}
		else{
			// En caso de que la imagen reducida fuera mas pequena que el alto de la pantalla se centra
			// utilizndo el alto de la image restado del alto de la pantalla.
			if ((imageHeight * values[Matrix.MSCALE_X]) < screenHeight){
				values[Matrix.MTRANS_Y] = (screenHeight - (imageHeight * values[Matrix.MSCALE_X]))/2;
			}
			else{		
				// Corregimos en caso de que la parte de abajo sea inferior al recuadro
				if (values[Matrix.MTRANS_Y] + imageHeight * values[Matrix.MSCALE_X] < screenHeight) {
					values[Matrix.MTRANS_Y] = recentValues[Matrix.MTRANS_Y];
					// Si aun se cumple la condicion establecemos el movimiento en Y
					// en el lado de abajo
					if (values[Matrix.MTRANS_Y] + imageHeight * values[Matrix.MSCALE_X]< screenHeight) {
						values[Matrix.MTRANS_Y] = screenHeight - imageHeight * values[Matrix.MSCALE_X];
					}
				}

				// Corregimos en caso de que la parte de arriba sea superior al recuadro
				if (values[Matrix.MTRANS_Y] > 0){
					values[Matrix.MTRANS_Y] = recentValues[Matrix.MTRANS_Y];
					// Si aun se cumple la condicion establecemos el movimiento en Y
					// en el lado de arriba
					if (values[Matrix.MTRANS_Y] > 0){
						values[Matrix.MTRANS_Y] = 0;
					}
				}
			}			
						
			// En caso de que la imagen reducida fuera mas estrecha que el ancho de la pantalla se centra
			// utilizndo el ancho de la image restada del ancho de la pantalla.
			if ((imageWidth * values[Matrix.MSCALE_X]) < screenWidth){
				values[Matrix.MTRANS_X] = (screenWidth - (imageWidth * values[Matrix.MSCALE_X]))/2;
			}
			else{
		 		// Corregimos en caso de que la parte izquierda de la imagen en
				// su posicion actual quede dentro de la pantalla
				if (values[Matrix.MTRANS_X] > 0) {
					if (values[Matrix.MTRANS_X] + imageWidth * values[Matrix.MSCALE_X] > screenWidth){
						values[Matrix.MTRANS_X] = 0;					
					}
				}

				// Corregimos en caso de que la parte derecha de la imagen quede a la izquierda del borde derecho
				if (values[Matrix.MTRANS_X] < 0) {
					if (values[Matrix.MTRANS_X] + imageWidth * values[Matrix.MSCALE_X] < screenWidth){
						values[Matrix.MTRANS_X] = screenWidth -( imageWidth * values[Matrix.MSCALE_X]);											
					}
				}		
			}			
		}
		
		return values;
	}

	/**
	 * Re-reads the display size and recentres the image for the current screen.
	 */
	public void uploadView() {
		
		Display display = activity.getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		Bitmap newBitmap = bitmap;
		
		Matrix matrixCentrada = calcularMatrixCentradaParaZoomFlipper(newBitmap, screenHeight, screenWidth);
		imageViewZoom.setImageMatrix(matrixCentrada);
		
		// Reseteamos los valores con los necesarios para el iniciar el zoom
		resetValores(matrixCentrada, newBitmap.getWidth(),
				bitmap.getHeight());		
	}

	/**
	 * The orientation argument is not used here; the new size comes from the display.
	 */
	public void changeOrientation(int orientation) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		Matrix matrixCentrada = calcularMatrixCentradaParaZoomFlipper(
				bitmap, screenHeight, screenWidth);
		imageViewZoom.setImageMatrix(matrixCentrada);

		// Reseteamos los valores con los necesarios para el iniciar el zoom
		resetValores(imageViewZoom.getImageMatrix(), bitmap.getWidth(),
				bitmap.getHeight());		
	}
}
