/*
 * Lets the user position a photo under a fixed-size crop frame, optionally apply a gray or sepia
 * filter, and save the framed area as a JPEG whose path is returned to the caller. onCreate sizes
 * the frame from the VISUALIZATION extra and the screen size, then starts a background decode of
 * RUTA_FOTO into bitmapFinalNormal. The filter tasks derive bitmapFinalBlanco or bitmapFinalSepia
 * from that bitmap. Each displayed bitmap gets a new CortarGestureListener whose matrix records
 * how the user moved it. The next button replays that matrix onto a bitmap of the unscaled frame
 * size, recycles the working bitmaps and finishes with RESULT_OK.
 */
package es.weldenex.recmemberme.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import es.atl.libraries.utils.AtlFileUtil;
import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.listeners.CortarGestureListener;
import es.weldenex.recmemberme.utils.RecmemberUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class RecmemberCortarActivity extends Activity {

	private Typeface	font;
	private Button		buttonFiltroNormal, buttonFiltroSepia, buttonFiltroBlanco, buttonNext;
	private String		mCurrentPhotoPath, mCurrentVideoPath;
	/**
	 * Ratio between screen pixels and the frame's base size; the crop divides by it to get back to
	 * base resolution.
	 */
	private double		factor;
	/**
	 * Holds the base frame height only until onCreate scales it; afterwards it is the frame height
	 * in screen pixels.
	 */
	private long		heightFotoRecortada;
	private long		widthFotoRecortada;
	private ImageView	imageFoto;
	private File		storageDir;
	private LinearLayout layoutCuadroRecortar;
	private Bitmap		bitmapFinalBlanco;
	private Bitmap		bitmapFinalNormal;
	private Bitmap		bitmapFinalSepia;
	/**
	 * Values of filtro; the next button draws bitmapFinalNormal for FILTRO_NORMAL,
	 * bitmapFinalBlanco for FILTRO_BLANCO and bitmapFinalSepia for any other value.
	 */
	private static final int FILTRO_NORMAL = 0;
	private static final int FILTRO_BLANCO = 1;
	private static final int FILTRO_SEPIA = 2;

	private Bitmap		bitmapFinalCortado;
	/**
	 * Starts at FILTRO_NORMAL (zero) and changes only after a filter's bitmap has been shown.
	 */
	private int			filtro;
	private CortarGestureListener cortarGestureListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Le quitamos la barra de titulos
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.recmember_cortar_layout);

		font = Typeface.createFromAsset(getAssets(), "Mission-Script.otf");

		imageFoto = (ImageView) findViewById(R.id.imageFoto);
		// Each visualization value picks a base frame size; values not matched fall to the last
		// branch.
		int visualization = getIntent().getExtras().getInt(
				"VISUALIZATION", 0);

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		if (visualization == 1) {
			heightFotoRecortada = 348;
			widthFotoRecortada = 1024;
		} else if (visualization == 4) {
			heightFotoRecortada = 768;
			widthFotoRecortada = 476;
		} else if (visualization == 2) {
			heightFotoRecortada = 299;
			widthFotoRecortada = 430;
		} else {
			heightFotoRecortada = 531;
			widthFotoRecortada = 419;
		}

		// Fits the frame to the screen width first. For example, a 720-pixel-wide screen with
		// visualization 1 gives factor 720/1024 = 0.703125, which makes a 720x245 frame.
		factor = (width * 1.0) / (widthFotoRecortada * 1.0);
		heightFotoRecortada = Math.round(heightFotoRecortada * factor);
		widthFotoRecortada = Math.round(widthFotoRecortada * factor);

		// If fitting the width makes the frame taller than the screen, the base size is restored
		// and refit to the screen height instead, so the frame fits in both dimensions.
		if (heightFotoRecortada > height) {
			heightFotoRecortada = Math.round(heightFotoRecortada / factor);
			widthFotoRecortada = Math.round(widthFotoRecortada / factor);
			factor = (height * 1.0) / (heightFotoRecortada * 1.0);
			heightFotoRecortada = Math.round(heightFotoRecortada * factor);
			widthFotoRecortada = Math.round(widthFotoRecortada * factor);
		}

		layoutCuadroRecortar = (LinearLayout) findViewById(R.id.layoutCuadroRecortar);

		ViewGroup.LayoutParams params = layoutCuadroRecortar.getLayoutParams();
		params.height = (int) heightFotoRecortada;
		// The frame is sized in screen pixels, the same size the gesture listener is given.
		params.width = (int) widthFotoRecortada;
		layoutCuadroRecortar.setLayoutParams(params);

		buttonNext = (Button) findViewById(R.id.buttonNext);
		buttonNext.setTypeface(font);
		buttonNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Continuing the example, (int)(720/0.703125) by (int)(245/0.703125) gives a
				// 1024x348 bitmap; RGB_565 stores no alpha.
				Bitmap.Config conf = Bitmap.Config.RGB_565;
				bitmapFinalCortado = Bitmap.createBitmap(
						(int) (widthFotoRecortada / factor),
						(int) (heightFotoRecortada / factor), conf);
				Canvas canvas = new Canvas(bitmapFinalCortado);

				// The matrix is copied so the offsets below do not change the listener's own
				// matrix.
				Matrix m = new Matrix(cortarGestureListener.matrix);
				int marginY = findViewById(R.id.layoutMargenVertical)
						.getHeight();
				int marginX = findViewById(R.id.layoutMargenHorizontal)
						.getWidth();
				// Es necesario restar los margenes que se usan para poder
				// mover la imagen a los laterales del cuadro, ya que si no se
				// restan estos margenes, el cuadro rojo a recortar que hay que
				// marcar sobre la imagen, no se correspondera con el cuadro
				// rojo del estilo de la visualizacion.
				m.postTranslate(-marginX, -marginY);
				// Escala la matriz para que se ajuste a la imagen original (de
				// mas resolucion)
				m.postScale((float) (1 / factor), (float) (1 / factor));

				if (filtro == FILTRO_NORMAL) {
					canvas.drawBitmap(bitmapFinalNormal, m, null);
				} else if (filtro == FILTRO_BLANCO) {
					canvas.drawBitmap(bitmapFinalBlanco, m, null);
				} else {
					canvas.drawBitmap(bitmapFinalSepia, m, null);
				}
				
				// This must stay after drawBitmap. It recycles every source bitmap, so only
				// bitmapFinalCortado survives it; the view is detached from them first.
				imageFoto.setImageBitmap(null);
				intentarLiberarBitmaps();
				canvas.save();
				
				// The file is named after the current time in milliseconds and placed under the
				// app's external files directory.
				File folder = new File(getExternalFilesDir(null),
						new Date().getTime() + ".jpg");
				mCurrentPhotoPath = folder.getAbsolutePath();
				try {
					folder.createNewFile();
					OutputStream fOut = new FileOutputStream(folder);
					// Uses JPEG quality 80 out of 100. The result intent below is sent whether or
					// not this write succeeded.
					bitmapFinalCortado.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
					fOut.flush();
					fOut.close();
				} catch (IOException e) {
					// Lo guardamos en log
					RecmemberUtils.escribirLog(e.getMessage(),
							"RecmemberCortarActivity.buttonNext");
					e.printStackTrace();
					Toast.makeText(RecmemberCortarActivity.this,
							getString(R.string.error_storing_image),
							Toast.LENGTH_LONG).show();
				}

				// The caller reads the saved file's path from the "result" extra.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result",
						mCurrentPhotoPath);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

		// Until the crop is saved, this field holds the source image path that SetPicBackground
		// decodes; the next button replaces it with the saved file's path.
		mCurrentPhotoPath = getIntent().getExtras().getString(
				"RUTA_FOTO");
		mCurrentVideoPath = getIntent().getExtras().getString(
				"RUTA_VIDEO");

		new SetPicBackground().execute("");

		buttonFiltroNormal = (Button) findViewById(R.id.buttonFiltroNormal);
		buttonFiltroNormal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The normal bitmap is null before the first decode finishes or after it has been
				// recycled; in that case it is decoded again rather than shown.
				if (bitmapFinalNormal == null) {
					new SetPicBackground().execute("");
				} else {
					setPicOffline(imageFoto, bitmapFinalNormal);
				}
				filtro = FILTRO_NORMAL;
			}
		});

		buttonFiltroBlanco = (Button) findViewById(R.id.buttonFiltroBlanco);
		buttonFiltroBlanco.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both filter tasks take bitmapFinalNormal as their source, so it must already be
				// decoded; each task frees the other filter's cached bitmap.
				new ConvertToGrayScaleBackground().execute(bitmapFinalNormal);
			}
		});

		buttonFiltroSepia = (Button) findViewById(R.id.buttonFiltroSepia);
		buttonFiltroSepia.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new ConvertToSephiaBackground().execute(bitmapFinalNormal);
			}
		});
	}

	@Override
	protected void onDestroy() {

		// The view is detached before recycling so it never draws a recycled bitmap.
		imageFoto.setImageBitmap(null);

		super.onDestroy();

		intentarLiberarBitmaps();
		
		if (bitmapFinalCortado != null && !bitmapFinalCortado.isRecycled()) {
			bitmapFinalCortado.recycle();
			bitmapFinalCortado = null;
		}

		System.gc();
	}

	/**
	 * Shows the bitmap and replaces the touch listener, since the crop reads the matrix of
	 * whichever listener was made last.
	 */
	private void setPicOffline(ImageView imageDonde, Bitmap bitmapTemporal) {
		imageDonde.setImageBitmap(bitmapTemporal);
		cortarGestureListener = new CortarGestureListener(bitmapTemporal, imageDonde, this,
				(int) heightFotoRecortada, (int) widthFotoRecortada);
		imageDonde.setOnTouchListener(cortarGestureListener);
	}

	/**
	 * Recycles and nulls each of the three working bitmaps that still exists; the null and
	 * recycled checks let it be called more than once.
	 */
	private void intentarLiberarBitmaps() {
		if (bitmapFinalNormal != null && !bitmapFinalNormal.isRecycled()) {
			bitmapFinalNormal.recycle();
			bitmapFinalNormal = null;
		}

		if (bitmapFinalBlanco != null && !bitmapFinalBlanco.isRecycled()) {
			bitmapFinalBlanco.recycle();
			bitmapFinalBlanco = null;
		}
		if (bitmapFinalSepia != null && !bitmapFinalSepia.isRecycled()) {
			bitmapFinalSepia.recycle();
			bitmapFinalSepia = null;
		}
	}

	/**
	 * Decodes the source photo off the UI thread while a progress dialog is shown.
	 */
	class SetPicBackground extends AsyncTask<String, Float, Integer> {

		private ProgressDialog	dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(RecmemberCortarActivity.this, "",
					getString(R.string.menu_creating_preview), true);
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			int targetW = 512;
			int targetH = 512;

			// Paths starting with "http" are loaded through AtlFileUtil; any other path is decoded
			// as a local file.
			if (mCurrentPhotoPath.startsWith("http")) {
				bitmapFinalNormal = AtlFileUtil.getBitmapForSize(
						RecmemberCortarActivity.this, mCurrentPhotoPath, 3,
						targetW, targetH);
			} else {

				/* Get the size of the image */
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				// This bounds-only pass fills outWidth and outHeight without allocating pixels.
				bmOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
				int photoW = bmOptions.outWidth;
				int photoH = bmOptions.outHeight;

				// Downsamples by a whole number taken from the smaller ratio. For example, a
				// 3000x2000 photo gives min(5, 3) = 3. A side under 512 gives 0, which
				// BitmapFactory treats as 1.
				int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

				/* Set bitmap options to scale the image decode target */
				bmOptions.inJustDecodeBounds = false;
				bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bmOptions.inSampleSize = scaleFactor;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					bmOptions.inMutable = false;
				}
				bmOptions.inPurgeable = true;
				bmOptions.inDither = false;
				bmOptions.inInputShareable = true;
				bmOptions.inTempStorage = new byte[32 * 1024];

				/* Decode the JPEG file into a Bitmap */
				bitmapFinalNormal = BitmapFactory.decodeFile(mCurrentPhotoPath,
						bmOptions);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			imageFoto.setImageBitmap(bitmapFinalNormal);

			// The freshly decoded bitmap gets a fresh listener, along with the frame size the
			// gesture code works against.
			cortarGestureListener = new CortarGestureListener(bitmapFinalNormal, imageFoto,
					RecmemberCortarActivity.this, (int) heightFotoRecortada,
					(int) widthFotoRecortada);
			imageFoto.setOnTouchListener(cortarGestureListener);

			if (filtro == FILTRO_NORMAL) {
				bitmapFinalNormal = bitmapFinalNormal;
			} else if (filtro == FILTRO_BLANCO) {
				bitmapFinalBlanco = bitmapFinalNormal;
			} else {
				bitmapFinalSepia = bitmapFinalNormal;
			}

			dialog.dismiss();
		}

	}

	/**
	 * Builds a desaturated copy of the bitmap it is given, and reuses bitmapFinalBlanco if that
	 * already exists.
	 */
	class ConvertToGrayScaleBackground extends AsyncTask<Bitmap, Float, Integer> {

		private ProgressDialog	dialog;
		private Bitmap			original;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(RecmemberCortarActivity.this, "",
					getString(R.string.menu_creating_preview), true);

			super.onPreExecute();
			// The view is detached before the sepia copy is recycled, so at most one filtered copy
			// stays in memory alongside the normal bitmap.
			imageFoto.setImageBitmap(null); // LIBERAR CUANDO LLAMO A ESTE
			// QUE LIBERE EL ANTERIOR
			if (bitmapFinalSepia != null && !bitmapFinalSepia.isRecycled()) {
				bitmapFinalSepia.recycle();
				bitmapFinalSepia = null;
			}
		}

		@Override
		protected Integer doInBackground(Bitmap... params) {
			original = params[0];

			if (bitmapFinalBlanco == null) {
				bitmapFinalBlanco = Bitmap.createBitmap(original.getWidth(),
						original.getHeight(), Bitmap.Config.RGB_565);
				Canvas c = new Canvas(bitmapFinalBlanco);
				Paint paint = new Paint();
				ColorMatrix cm = new ColorMatrix();
				// Saturation 0 maps every pixel to its gray level; the target bitmap is RGB_565,
				// so it has no alpha.
				cm.setSaturation(0);
				ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
				paint.setColorFilter(f);
				c.drawBitmap(original, 0, 0, paint);
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			setPicOffline(imageFoto, bitmapFinalBlanco);
			filtro = FILTRO_BLANCO;
			dialog.dismiss();
		}
	}

	/**
	 * Builds a sepia-toned copy of the bitmap it is given, and reuses bitmapFinalSepia if present;
	 * the gray copy is freed first.
	 */
	class ConvertToSephiaBackground extends AsyncTask<Bitmap, Float, Integer> {

		private ProgressDialog	dialog;
		private Bitmap			original;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(RecmemberCortarActivity.this, "",
					getString(R.string.menu_creating_preview), true);

			super.onPreExecute();
			imageFoto.setImageBitmap(null); // LIBERAR CUANDO LLAMO A ESTE
			// QUE LIBERE EL ANTERIOR
			if (bitmapFinalBlanco != null && !bitmapFinalBlanco.isRecycled()) {
				bitmapFinalBlanco.recycle();
				bitmapFinalBlanco = null;
			}
		}

		@Override
		protected Integer doInBackground(Bitmap... params) {

			original = params[0];

			if (bitmapFinalSepia == null) {

				int width, height;
				height = original.getHeight();
				width = original.getWidth();

				int depth = 20;

				bitmapFinalSepia = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);

				Canvas c = new Canvas(bitmapFinalSepia);
				Paint paint = new Paint();
				ColorMatrix cm = new ColorMatrix();
				cm.setScale(.3f, .3f, .3f, 1.0f);
				ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
				paint.setColorFilter(f);
				c.drawBitmap(original, 0, 0, paint);

				int R, G, B;
				int pixel;

				// iteratate through all pixels
				for (int x = 0; x < width; x++) {
					// for each row
					for (int y = 0; y < height; y++) {
						// get pixel color
						pixel = original.getPixel(x, y);

						R = Color.red(pixel);
						G = Color.green(pixel);
						B = Color.blue(pixel);

						// For example, pixel (100, 150, 200) averages to 150 and then becomes
						// (190, 170, 150). Red and green are capped at 255, and blue keeps the
						// gray value.
						int gry = (R + G + B) / 3;

						R = G = B = gry;

						// increase/decrease each channel
						R += 40;
						G += depth;

						// out of bound assessment
						if (R > 255) {
							R = 255;
						}
						if (G > 255) {
							G = 255;
						}

						// setPixel needs a mutable bitmap, which is what createBitmap with a width
						// and height returns.
						bitmapFinalSepia.setPixel(x, y, Color.rgb(R, G, B));
					}
				}
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			setPicOffline(imageFoto, bitmapFinalSepia);
			filtro = FILTRO_SEPIA;
			dialog.dismiss();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Tracks the analytics session; this start pairs with the stop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
