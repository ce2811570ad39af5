// Replacement for the ATL file library: loads an image from a local path or an http address.
package es.atl.libraries.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class AtlFileUtil {

    /**
     * Decodes the image at path (a file or an http address) scaled to width x height; null when it
     * cannot be read. The resolution level the callers pass is not needed for that.
     */
    public static Bitmap getBitmapForSize(Context context, String path, int resolucion, int width, int height) {
        if (path == null) {
            return null;
        }
        try {
            InputStream in = path.startsWith("http") ? new URL(path).openStream() : new FileInputStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int leidos;
                while ((leidos = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, leidos);
                }
            } finally {
                in.close();
            }
            byte[] datos = bytes.toByteArray();
            BitmapFactory.Options opciones = new BitmapFactory.Options();
            opciones.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(datos, 0, datos.length, opciones);
            if (opciones.outWidth <= 0 || opciones.outHeight <= 0) {
                return null;
            }
            int muestra = 1;
            while (width > 0 && height > 0 && opciones.outWidth / (muestra * 2) >= width && opciones.outHeight / (muestra * 2) >= height) {
                muestra *= 2;
            }
            opciones = new BitmapFactory.Options();
            opciones.inSampleSize = muestra;
            Bitmap bitmap = BitmapFactory.decodeByteArray(datos, 0, datos.length, opciones);
            if (bitmap == null || width <= 0 || height <= 0 || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
                return bitmap;
            }
            Bitmap escalado = Bitmap.createScaledBitmap(bitmap, width, height, true);
            bitmap.recycle();
            return escalado;
        } catch (IOException e) {
            return null;
        }
    }
}
