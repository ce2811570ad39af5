package es.weldenex.recmemberme.asynctasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import es.atl.libraries.utils.AtlFileUtil;
import es.weldenex.recmemberme.R;

/**
 * Clase AsyncTask que se encarga de obtener la imagen y colocarla en el imageView
 * Se obtiene la imagen a través de la url que nos pasan o se saca de local
 */
public class BitmapEnImageViewBackground extends AsyncTask <Integer, Float, Integer> {
    /**
     * When imageView is null, both the background step and the UI step return without doing
     * anything.
     */
    protected ImageView imageView;
    protected Bitmap bitmapBackground;
    private String fotoUrl;
    private LruCache<String,Bitmap> cache;
    protected Context context;
    private int width;
    private int height;
    private View progressBar;
    private ScaleType scaleType;

    /**
     * Constructor de la clase para cargar un imageView en background obteniendo el bitmap de una url
     * imageView = vista con una imagen donde pintar el bitmap
     * fotoUrl = Ruta de donde sacar la imagen (local o url)
     * mMemoryCache = Cache donde sacar la imagen (si esta ya cargada) o guardar la imagen para reutilizarla (GRAN ahorro)
     * newContext = El contexto desde dónde se ejecuta la llamada (para obtener recursos)
     */
    public BitmapEnImageViewBackground(ImageView imageView, String fotoUrl, LruCache<String, Bitmap> mMemoryCache, Context newContext, int width, int height, View progressBar, ScaleType scaleType) {
        // width and height are already in pixels. They are used both to decode the bitmap and as
        // the view's layout size.
        this.imageView = imageView;
        this.fotoUrl = fotoUrl;
        cache = mMemoryCache;
        context = newContext;
        this.width = width;
        this.height = height;
        this.progressBar = progressBar;

        // A null scale type falls back to CENTER_CROP.
        if (scaleType == null)
            this.scaleType = ScaleType.CENTER_CROP;
        else
            this.scaleType = scaleType;
    }

    /**
     * Proceso de obtención de la imagen
     * Controlamos las imagenes a través de un cache de mapas, si la imagen ya fue cargada con anterioridad
     * simplemente la cargamos de nuevo
     */
    @Override
    protected Integer doInBackground(Integer... parametros) { // Siempre debe estar este parametro aunque no se use
        // Si el imageView no existe no cargamos nada
        if (imageView == null)
            return parametros[0];

        // Obtenemos el bitmap del cache en el caso de que ya se haya creado anteriormente
        bitmapBackground = cache.get(fotoUrl);

        // Si el bitmap todavía no se encuentra cargado en el cache se carga en caso
        // contrario cargamos un el bitmap recuperado
        if (bitmapBackground == null || bitmapBackground.isRecycled()) {
            // Cargamos el bitmap
            bitmapBackground = loadBitmap(fotoUrl, width, height, cache);
        }

        // Proceso finalizado
        return parametros[0];
    }

    /**
     * Runs on the UI thread. On success it hides the progress view, sets the bitmap, resizes the
     * view and applies the scale type. Otherwise it shows a toast that includes the path.
     */
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // Si la imagen no existe salimos
        if (imageView == null)
            return;

        // Si el bitmap es correcto se coloca la imagen un error sino
        if (bitmapBackground != null && !bitmapBackground.isRecycled()) {

            // Indico que ese proceso ha terminado
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
                // The white background is set only when a progress view was supplied.
                imageView.setBackgroundColor(Color.WHITE);
            }

            // Pintamos le resto de cosas en el imageView
            imageView.setImageBitmap(bitmapBackground);

            // Establecemos en tamaño base de la imagen
            if(imageView.getParent().getClass().isInstance(new LinearLayout(context))) {
                // This is the reverse of instanceof. It holds when the parent's class is
                // LinearLayout or one of its superclasses, so a parent that subclasses
                // LinearLayout falls through. A throwaway layout is also built for each check.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                // Math.round on an int returns the same value.
                layoutParams.width = Math.round(width);
                layoutParams.height = Math.round(height);
                imageView.setLayoutParams(layoutParams);
            } else if(imageView.getParent().getClass().isInstance(new RelativeLayout(context))) {
                // Same sizing for a RelativeLayout parent. Any other parent keeps its current
                // layout params.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                layoutParams.width = Math.round(width);
                layoutParams.height = Math.round(height);
                imageView.setLayoutParams(layoutParams);
            }

            // Centramos la imagen
            imageView.setScaleType(scaleType);
        } else {
            // Mostramos un error del proceso
            Toast.makeText(context.getApplicationContext(),
                    context.getString(R.string.error_getting_image) + fotoUrl + ", revise su conexión a Internet", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cargar un bitmap del cache o de la ruta path según las medidas que nos den
     * @param path: ruta de donde se carga el bitmap (url o local)
     * @param width: ancho del bitmap que queremos cargar
     * @param height: alto del bitmap que queremos cargar
     * @param cache: cache donde guardamos los bitmaps del sistema (GRAN ahorro)
     * @return Bitmap correcto o null si no se ha podido cargar
     */
    private Bitmap loadBitmap(String path, int width, int height, LruCache<String,Bitmap> cache) {
        // Obtenemos el bitmap del cache en el caso de que ya se haya creado anteriormente
        Bitmap bitmapARecuperar = cache.get(path);

        // Si el bitmap todavía no se encuentra cargado en el cache se carga en caso
        // contrario cargamos un el bitmap recuperado
        if (bitmapARecuperar == null || bitmapARecuperar.isRecycled()) {
            // Cargamos el bitmap
            bitmapARecuperar = AtlFileUtil.getBitmapForSize(context, path, 3, width, height);

            // Si todo es correcto se guarda el bitmap obtenido
            if (bitmapARecuperar == null)
                bitmapARecuperar = null;
            else
                addBitmapToMemoryCache(path, bitmapARecuperar, cache); // Guardamos el bitmap recuperado
        }

        // Devolvemos el bitmap recuperado
        return bitmapARecuperar;
    }


    /**
     * Guardar un bitmap en la cache de la aplicación
     * @param url: es la clave de donde se guarda
     * @param bitmapAGuardar: Bitmap a guardar
     * @param cache: cache donde guardamos los bitmaps del sistema (GRAN ahorro)
     */
    private void addBitmapToMemoryCache(String url, Bitmap bitmapAGuardar, LruCache<String, Bitmap> cache) {
        // Carguamos el bitmap en el cache en el caso de que ya no se haya creado anteriormente
        if (cache.get(url) == null || cache.get(url).isRecycled())
            cache.put(url, bitmapAGuardar);
    }
}
