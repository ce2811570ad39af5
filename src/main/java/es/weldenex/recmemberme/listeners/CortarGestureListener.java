package es.weldenex.recmemberme.listeners;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.Date;

/**
 * Pan and pinch-zoom handler that keeps a bitmap covering a centred crop box of recortarWidth by
 * recortarHeight inside the ImageView, clamping every frame through corregirMatrix.
 */
public class CortarGestureListener implements View.OnTouchListener  {

	// These matrices will be used to scale points of the image
	public Matrix matrix = new Matrix();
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

	private int screenHeight;

	private int screenWidth;

	private static final float FLIPPER_SENSIBILIDAD_ZOOM = 10f;

	private static final float ZOOM_MAX_ZOOM = 4f;

	private int recortarWidth;
	private int recortarHeight;
	private int numCorrecciones;
	private static int MAX_NUM_CORRECCIONES = 10;

	public CortarGestureListener(Bitmap newBitmap, ImageView newImageView,
			Activity newActivity, int newRecortarHeight, int newRecortarWidth) {
		
		recortarHeight = newRecortarHeight;
		recortarWidth = newRecortarWidth;
		bitmap = newBitmap;
		imageViewZoom = newImageView;
		activity = newActivity;

		Display display = activity.getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		imageViewZoom = newImageView;
		imageViewZoom.setImageBitmap(bitmap);
		Matrix matrixCentrada = calcularMatrixCentradaParaZoomFlipper(bitmap, screenHeight,
					screenWidth);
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
			// Pointers closer than 10 px are ignored, which keeps oldDist well away from zero
			// before it is used as a divisor.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = MODE_ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// A release counts as a tap when it comes under 500 ms after DOWN and within 10 px of
			// the start point on both axes.
			long finTouch = new Date().getTime();
			boolean esTap = (finTouch - inicioTouch < FLIPPER_MILISEGS_FLIP_TAP)
					&& (Math.abs(start.x - event.getX()) < FLIPPER_MARGIN_TAP)
					&& (Math.abs(start.y - event.getY()) < FLIPPER_MARGIN_TAP);

			if (mode == MODE_DRAG && esTap) {
			}
			mode = MODE_NONE;
			break;
		case MotionEvent.ACTION_MOVE:

			if (mode == MODE_DRAG) {
				// Hacemos un drag
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY()
						- start.y); // create the transformation in the matrix
			}
			else if (mode == MODE_ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// Scale is relative to the finger distance at POINTER_DOWN and applied to
					// savedMatrix, so it does not compound across MOVE events.
					float scale = (newDist / oldDist);
					// Zooming in is damped: with FACTOR_ZOOM_IN of 2, fingers spreading from 100
					// to 200 px give 2.0, then (2-1)/2+1 = 1.5. Zooming out is applied undamped.
					if (newDist < oldDist) {
						scale = (scale - 1)
								/ FLIPPER_FACTOR_ZOOM_OUT + 1;
					} else
						scale = (scale - 1)
								/ FLIPPER_FACTOR_ZOOM_IN + 1;

					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}
		matrix.getValues(values);
		savedMatrix.getValues(savedValues);
		recentMatrix.getValues(recentValues);
		// The recursion counter must be zeroed before each correction pass, otherwise later
		// touches would hit MAX_NUM_CORRECCIONES at once and snap back to the centred matrix.
		numCorrecciones = 0;
		
		// Obtenemos los valores corregidos para la matrix
		values = corregirMatrix(values, recentValues, imageWidth, imageHeight,
				recortarWidth, recortarHeight);
		matrix.setValues(values);
		// Only the corrected matrix becomes the fallback for the next event; storing the raw one
		// would let an out-of-bounds state be restored later.
		recentMatrix.set(matrix);
		imageViewZoom.setImageMatrix(matrix);
		return true;
	}


	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * The first reset with the current view matrix is overwritten by the second, so the state ends
	 * up on the centred matrix.
	 */
	void setDisplayedChild() {


		resetValores(imageViewZoom.getImageMatrix(), bitmap.getWidth(),
				bitmap.getHeight());

 		Matrix matrixCentrada = calcularMatrixCentradaParaZoomFlipper(bitmap, screenHeight,
				screenWidth);
		imageViewZoom.setImageMatrix(matrixCentrada);

		// Reseteamos los valores con los necesarios para el iniciar el zoom
		resetValores(matrixCentrada, bitmap.getWidth(),
				bitmap.getHeight());
		
	}

	public void resetValores(Matrix matrix, int imgWidth, int imgHeight) {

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
	 * Scales by the larger of the two screen-to-image ratios so the bitmap covers the whole
	 * screen. For example, a 1000x500 image on a 480x800 screen gets scale 1.6, with x =
	 * (480-1600)/2 = -560 and y = 0.
	 */
	private Matrix calcularMatrixCentradaParaZoomFlipper(Bitmap newBitmap,
			int scrHeight, int scrWidth) {
		int y, x;
		float scale;

		int imageHeight = newBitmap.getHeight();
		int imageWidth = newBitmap.getWidth();

		float[] values = new float[9];
		Matrix matrix = new Matrix();
		matrix.getValues(values);

		float scaleX = Float.valueOf(scrWidth) / Float.valueOf(imageWidth);
		float scaleY = Float.valueOf(scrHeight) / Float.valueOf(imageHeight);
		if (scaleX > scaleY)
			scale = scaleX;
		else
			scale = scaleY;

		y = Math.round((scrHeight - (imageHeight * scale)) / 2);
		x = Math.round((scrWidth - (imageWidth * scale)) / 2);

		values[Matrix.MSCALE_X] = scale;
		values[Matrix.MSCALE_Y] = scale;
		values[Matrix.MTRANS_X] = x;
		values[Matrix.MTRANS_Y] = y;

		matrix.setValues(values);

		return matrix;

	}

	/**
	 * Clamps values so the scaled image still covers the crop box. It retries itself while
	 * anything changed, up to MAX_NUM_CORRECCIONES calls, and after that falls back to the centred
	 * matrix.
	 */
	private float[] corregirMatrix(float[] values, float[] recentValues,
			int imageWidth, int imageHeight, int recortarWidth,
			int recortarHeight) {
		// Obtenemos el ancho y el largo actual de la imagen segun la escala de
		// la matrix
		
		numCorrecciones++;

		int heightActualImagen = (int) (imageHeight * values[Matrix.MSCALE_Y]);
		int widthActualImagen = (int) (imageWidth * values[Matrix.MSCALE_X]);

		// Calculamos los 4 puntos que conforman el recorte cuadrado centrado
		// dentro del imageView
		int recortarIzquierda = (imageViewZoom.getWidth() - recortarWidth) / 2;
		int recortarDerecha = recortarIzquierda + recortarWidth;
		int recortarArriba = (imageViewZoom.getHeight() - recortarHeight) / 2;
		int recortarAbajo = recortarArriba + recortarHeight;


		boolean correccion = false;

		// Corregimos en caso de que el factor de escala creciera mas de la
		// cuenta
		if (values[Matrix.MSCALE_X] > ZOOM_MAX_ZOOM) {
			values[Matrix.MSCALE_X] = recentValues[Matrix.MSCALE_X];
			values[Matrix.MSCALE_Y] = recentValues[Matrix.MSCALE_Y];

			heightActualImagen = (int) (imageHeight * values[Matrix.MSCALE_Y]);
			widthActualImagen = (int) (imageWidth * values[Matrix.MSCALE_X]);

			// Calculamos los 4 puntos que conforman el recorte cuadrado
			// centrado dentro del imageView
			recortarIzquierda = (imageViewZoom.getWidth() - recortarWidth) / 2;
			recortarDerecha = recortarIzquierda + recortarWidth;
			recortarArriba = (imageViewZoom.getHeight() - recortarHeight) / 2;
			recortarAbajo = recortarArriba + recortarHeight;

			if (values[Matrix.MSCALE_X] > ZOOM_MAX_ZOOM) {
				values[Matrix.MSCALE_X] = ZOOM_MAX_ZOOM;
				values[Matrix.MSCALE_Y] = ZOOM_MAX_ZOOM;

				heightActualImagen = (int) (imageHeight * values[Matrix.MSCALE_Y]);
				widthActualImagen = (int) (imageWidth * values[Matrix.MSCALE_X]);

				// Calculamos los 4 puntos que conforman el recorte cuadrado
				// centrado dentro del imageView
				recortarIzquierda = (imageViewZoom.getWidth() - recortarWidth) / 2;
				recortarDerecha = recortarIzquierda + recortarWidth;
				recortarArriba = (imageViewZoom.getHeight() - recortarHeight) / 2;
				recortarAbajo = recortarArriba + recortarHeight;

			}

			correccion = true;
		}

		// Corregimos en caso de que la altura o la anchura sean inferiores a los
		// del recuadro
		if ((heightActualImagen < recortarHeight)
				|| (widthActualImagen < recortarWidth)) {
			values[Matrix.MSCALE_X] = recentValues[Matrix.MSCALE_X];
			values[Matrix.MSCALE_Y] = recentValues[Matrix.MSCALE_Y];

			heightActualImagen = (int) (imageHeight * values[Matrix.MSCALE_Y]);
			widthActualImagen = (int) (imageWidth * values[Matrix.MSCALE_X]);

			// Calculamos los 4 puntos que conforman el recorte cuadrado
			// centrado dentro del imageView
			recortarIzquierda = (imageViewZoom.getWidth() - recortarWidth) / 2;
			recortarDerecha = recortarIzquierda + recortarWidth;
			recortarArriba = (imageViewZoom.getHeight() - recortarHeight) / 2;
			recortarAbajo = recortarArriba + recortarHeight;

			if ((heightActualImagen < recortarHeight)
					|| (widthActualImagen < recortarWidth)) {
				values[Matrix.MTRANS_X] = recortarIzquierda;
				values[Matrix.MTRANS_Y] = recortarArriba;

				heightActualImagen = (int) (imageHeight * values[Matrix.MSCALE_Y]);
				widthActualImagen = (int) (imageWidth * values[Matrix.MSCALE_X]);

				// Calculamos los 4 puntos que conforman el recorte cuadrado
				// centrado dentro del imageView
				recortarIzquierda = (imageViewZoom.getWidth() - recortarWidth) / 2;
				recortarDerecha = recortarIzquierda + recortarWidth;
				recortarArriba = (imageViewZoom.getHeight() - recortarHeight) / 2;
				recortarAbajo = recortarArriba + recortarHeight;

			}

			correccion = true;
		}

		// Corregimos en caso de que la izquierda sea superior al recuadro
		if (values[Matrix.MTRANS_X] > recortarIzquierda) {
			values[Matrix.MTRANS_X] = recentValues[Matrix.MTRANS_X];
			// Si la posicion anterior queda a la izquierda del recuadro
			// establecemos el movimiento en X en el lado izquierdo
			if (values[Matrix.MTRANS_X] < recortarIzquierda) {
				values[Matrix.MTRANS_X] = recortarIzquierda;
				values[Matrix.MSCALE_X] = recentValues[Matrix.MSCALE_X];
				values[Matrix.MSCALE_Y] = recentValues[Matrix.MSCALE_Y];
				values[Matrix.MTRANS_Y] = recentValues[Matrix.MTRANS_Y];
			}

			correccion = true;
		}

		// Corregimos en caso de que la derecha sea inferior al recuadro
		if (values[Matrix.MTRANS_X] + widthActualImagen < recortarDerecha) {
			values[Matrix.MTRANS_X] = recentValues[Matrix.MTRANS_X];
			// Si aun se cumple la condicion establecemos el movimiento en X
			// en el lado derecho
			if (values[Matrix.MTRANS_X] + widthActualImagen < recortarDerecha) {
				values[Matrix.MTRANS_X] = recortarDerecha - widthActualImagen;
				values[Matrix.MSCALE_X] = recentValues[Matrix.MSCALE_X];
				values[Matrix.MSCALE_Y] = recentValues[Matrix.MSCALE_Y];
				values[Matrix.MTRANS_Y] = recentValues[Matrix.MTRANS_Y];
			}

			correccion = true;
		}

		// Corregimos en caso de que la parte de arriba de la imagen en
		// su posicion actual sea inferior al valor del recuadro
		if (values[Matrix.MTRANS_Y] > recortarArriba) {
			values[Matrix.MTRANS_Y] = recentValues[Matrix.MTRANS_Y];
			// Si aun se cumple la condicion establecemos el movimiento
			// en Y en el lado arriba
			if (values[Matrix.MTRANS_Y] > recortarArriba) {
				values[Matrix.MTRANS_Y] = recortarArriba;
				values[Matrix.MSCALE_X] = recentValues[Matrix.MSCALE_X];
				values[Matrix.MSCALE_Y] = recentValues[Matrix.MSCALE_Y];
				values[Matrix.MTRANS_X] = recentValues[Matrix.MTRANS_X];
			}

			correccion = true;
		}

		// Corregimos en caso de que la parte de abajo de la imagen en
		// su posicion actual sea inferior al valor del recuadro
		if (values[Matrix.MTRANS_Y] + heightActualImagen < recortarAbajo) {
			values[Matrix.MTRANS_Y] = recentValues[Matrix.MTRANS_Y];
			// Si aun se cumple la condicion establecemos el movimiento
			// en Y en el lado abajo
			if (values[Matrix.MTRANS_Y] + heightActualImagen < recortarAbajo) {
				values[Matrix.MTRANS_Y] = recortarAbajo - heightActualImagen;
				values[Matrix.MSCALE_X] = recentValues[Matrix.MSCALE_X];
				values[Matrix.MSCALE_Y] = recentValues[Matrix.MSCALE_Y];
				values[Matrix.MTRANS_X] = recentValues[Matrix.MTRANS_X];
			}

			correccion = true;
		}

		// Si se ha corregido la matrix embio de nuevo la matrix corregida para
		// que se vuelva a corregir
		if (correccion){
			if (numCorrecciones < MAX_NUM_CORRECCIONES){
				values = corregirMatrix(values, recentValues, imageWidth,
					imageHeight, recortarWidth, recortarHeight);
			}
			else{
				Matrix matrixCentrada = calcularMatrixCentradaParaZoomFlipper(bitmap, screenHeight,
						screenWidth);
				matrixCentrada.getValues(values);
			}
		}

		return values;
	}

	/**
	 * Re-reads the display size and recentres the bitmap, for example after the window has changed
	 * size.
	 */
	public void uploadView() {

		Display display = activity.getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		Bitmap newBitmap = bitmap;

		Matrix matrixCentrada = calcularMatrixCentradaParaZoomFlipper(newBitmap, screenHeight,
				screenWidth);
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

 		Matrix matrixCentrada = calcularMatrixCentradaParaZoomFlipper(bitmap, screenHeight,
				screenWidth);
		imageViewZoom.setImageMatrix(matrixCentrada);

		// Reseteamos los valores con los necesarios para el iniciar el zoom
		resetValores(imageViewZoom.getImageMatrix(), bitmap.getWidth(),
					bitmap.getHeight());
	}
}
