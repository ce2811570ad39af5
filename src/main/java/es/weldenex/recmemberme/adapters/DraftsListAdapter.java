/*
 * Shows saved draft recmembers as list rows, each with a creation date, the recmember text or a
 * placeholder string, and a thumbnail. Rows use the holder pattern: a new row is inflated once and
 * its views are kept in a Holder in the view tag, and reused rows read them back from that tag.
 * Thumbnails load through BitmapEnImageViewBackground, which reads and fills the LruCache the
 * caller passes in. The Context given to the constructor must be a FragmentActivity, because the
 * layout inflater and the resources are taken from it.
 */
package es.weldenex.recmemberme.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.asynctasks.BitmapEnImageViewBackground;
import es.weldenex.recmemberme.models.RecmemberModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DraftsListAdapter extends ArrayAdapter<RecmemberModel> {
    private FragmentActivity activity;
    /**
     * Sizes in dp, turned into pixels in getView by the screen density; at density 2.0 the
     * thumbnail is requested as 200 x 160 px.
     */
    private static final int ANCHO_FOTO_DP 	= 100;
    private static final int ALTO_FOTO_DP 	= 80;

    // Cache de bitmaps para evitar descargas repetidas en memoria
    private LruCache <String,Bitmap> cache;

    /**
     * getCount and getView read this field, which holds the same list handed to the ArrayAdapter
     * constructor.
     */
    private List<RecmemberModel> recmembers;

    /**
     * Constructor del adaptador, nos aseguramos de que se realiza un "set" de los datos
     */
    public DraftsListAdapter(Context c, List<RecmemberModel> nuevosRecmembers, LruCache<String, Bitmap> nuevaCache) {
        super(c, 0, nuevosRecmembers);
        recmembers = nuevosRecmembers;
        // The cast throws ClassCastException if the context is not a FragmentActivity.
        activity =  (FragmentActivity) c;
        cache = nuevaCache;
    }

    /**
     * getCount redefinido
     */
    @Override
    public int getCount() { return recmembers.size(); }

    /**
     * Redefinido el método getView.
     * (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;

        //CONTROLAMOS EL CONVERT VIEW
        if (convertView == null) {
            //UTILIZAMOS UN XML DEL LIST ITEM
            convertView = activity.getLayoutInflater().inflate(R.layout.recmember_list_item,null);
            holder = new Holder();

            // Inicializamos los elementos de la vista al objeto holder
            holder.imagen = (ImageView)convertView.findViewById(R.id.imageThumbnail);
            holder.textDate = (TextView)convertView.findViewById(R.id.textDate);
            holder.textTitulo = (TextView)convertView.findViewById(R.id.textTitulo);

            convertView.setTag(holder);
        } else {
            holder = (Holder)convertView.getTag();
        }
        // Si la posición ha cambiado se rellenan de nuevo los datos
        if (holder.posicion != position) {
            // Filling is skipped when a reused row already shows this position; a new Holder
            // starts at -1, so it is always filled the first time.
            holder.posicion = position;

            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy @ HH:mm ", Locale.getDefault());

            holder.textDate.setText(sdf.format(new Date(recmembers.get(position).getRecmemberCreationDate())));

            if (recmembers.get(position).getRecmemberText() != null && !recmembers.get(position).getRecmemberText().equals(""))
                holder.textTitulo.setText(recmembers.get(position).getRecmemberText() + "");
            else
                holder.textTitulo.setText(R.string.menu_sent_no_text);

            // Clears the previous item's bitmap so a recycled row does not show the wrong
            // thumbnail while the background load runs.
            holder.imagen.setImageBitmap(null);
            final float scale = activity.getResources().getDisplayMetrics().density;
            int width = Math.round(ANCHO_FOTO_DP * scale);
            int height = Math.round(ALTO_FOTO_DP * scale);
            // The recmember image path is preferred, with the template path as the fallback.
            // Either path is also the cache key, and this row's progress view is passed in so it
            // can be hidden once a bitmap is shown.
            if (recmembers.get(position).getRecmemberImage() != null)
                new BitmapEnImageViewBackground(holder.imagen, recmembers.get(position).getRecmemberImage(), cache, activity, width, height, convertView.findViewById(R.id.progress),null).execute(0);
            else
                new BitmapEnImageViewBackground(holder.imagen, recmembers.get(position).getPathTemplate(), cache, activity, width, height, convertView.findViewById(R.id.progress),null).execute(0);
        }
        return convertView;
    }

    /**
     * Clase interna con los elementos de la lista
     */
    public class Holder
    {
        public TextView textDate;
        public TextView textTitulo;
        public ImageView imagen;
        /**
         * -1 is never a valid list position, so a fresh holder never matches one and is always
         * filled.
         */
        public int posicion = -1;
    }
}
