/*
 * Shows sent recmembers as list rows with recipients, a date, a coloured status, a title, a
 * description and a thumbnail. Each row keeps its views in a Holder stored in the view tag, and
 * fills them only when the holder's position differs from the one being drawn. Which date is shown
 * depends on the static sort criterion held by RecmemberModel, so changing that criterion changes
 * the label and the date shown in rows that get filled afterwards. Thumbnails load through
 * BitmapEnImageViewBackground, which uses the shared LruCache passed to the constructor. The
 * constructor's Context must be a FragmentActivity.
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

public class SentListAdapter extends ArrayAdapter<RecmemberModel> {
    private FragmentActivity activity;
    /**
     * Thumbnail size in dp; at density 1.5 the request becomes 120 x 90 px.
     */
    private static final int ANCHO_FOTO_DP 	= 80;
    private static final int ALTO_FOTO_DP 	= 60;
    // Cache de bitmaps para evitar descargas repetidas en memoria
    private LruCache <String,Bitmap> cache;
    /**
     * getCount and getView read this field, so once setRecmembers has run they use the new list.
     */
    private List<RecmemberModel> recmembers;

    /**
     * Constructor del adaptador, nos aseguramos de que se realiza un "set" de los datos
     */
    public SentListAdapter(Context c, List<RecmemberModel> nuevosRecmembers, LruCache<String, Bitmap> nuevaCache) {
        super(c, 0, nuevosRecmembers);
        this.recmembers = nuevosRecmembers;
        // Throws ClassCastException if the context is not a FragmentActivity.
        this.activity =  (FragmentActivity) c;
        this.cache = nuevaCache;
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
            convertView = activity.getLayoutInflater().inflate(R.layout.recmember_sent_list_item,null);
            holder = new Holder();

            // Inicializamos los elementos de la vista al objeto holder
            holder.imagen = (ImageView)convertView.findViewById(R.id.imageThumbnail);
            holder.textToTitle = (TextView)convertView.findViewById(R.id.textToTitle);
            holder.textTo = (TextView)convertView.findViewById(R.id.textTo);
            holder.textDateTitle = (TextView)convertView.findViewById(R.id.textDateTitle);
            holder.textDate = (TextView)convertView.findViewById(R.id.textDate);
            holder.textStatusTitle = (TextView)convertView.findViewById(R.id.textStatusTitle);
            holder.textStatus = (TextView)convertView.findViewById(R.id.textStatus);
            holder.textTitulo = (TextView)convertView.findViewById(R.id.textTitulo);
            holder.textDescripcion = (TextView)convertView.findViewById(R.id.textDescripcion);

            convertView.setTag(holder);
        } else {
            holder = (Holder)convertView.getTag();
        }
        // Si la posición ha cambiado se rellenan de nuevo los datos
        if (holder.posicion != position) {
            // A fresh holder has posicion -1, so its row is always filled; a reused row that
            // already shows this position is left as it is.
            holder.posicion = position;

            // A quien se envio el recmember
            if (recmembers.get(position).getEmails() != null && !recmembers.get(position).getEmails().isEmpty()) {
                // Each name is prefixed with ", " and the first prefix is then removed; names "A"
                // and "B" give ", A, B", which becomes "A, B".
                String destinatarios = "";
                for (int i = 0; i < recmembers.get(position).getEmails().size(); i++)
                    destinatarios += ", " + recmembers.get(position).getEmails().get(i).getName();
                if (destinatarios.startsWith(", "))
                    destinatarios = destinatarios.replaceFirst(", ","");
                holder.textTo.setText(destinatarios);
            } else {
                // The text is cleared so a recycled row does not keep the previous item's
                // recipients.
                holder.textTo.setText("");
            }

            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy @ HH:mm ", Locale.getDefault());

            // Fecha (enviada o Creada)
            if (RecmemberModel.getCriterioComparacion() == RecmemberModel.CRITERIO_CREATION_DATE_DES || RecmemberModel.getCriterioComparacion() == RecmemberModel.CRITERIO_SEND_TO_ASC) {
                // Sorting by creation date descending or by recipient ascending shows the creation
                // date with the "created" label; any other criterion shows the send date with the
                // "sent" label.
                holder.textDate.setText(sdf.format(new Date(recmembers.get(position).getRecmemberCreationDate())));
                holder.textDateTitle.setText(activity.getResources().getString(R.string.menu_sent_filter_created));
            } else {
                holder.textDate.setText(sdf.format(new Date(recmembers.get(position).getRecmemberSendDate())));
                holder.textDateTitle.setText(activity.getResources().getString(R.string.menu_sent_filter_sent));
            }

            // Estado del recmember
            int colorTexto = R.color.enviadoColor;
            // Status codes 0 to 3 each set a label and a colour resource; any other code keeps the
            // enviadoColor default.
            switch (recmembers.get(position).getRecmemberStatus()) {
                case 0:
                    holder.textStatus.setText(activity.getResources().getString(R.string.recmember_status_enviado));
                    colorTexto = R.color.enviadoColor;
                    break;
                case 1:
                    holder.textStatus.setText(activity.getResources().getString(R.string.recmember_status_entregado));
                    colorTexto = R.color.entregadoColor;
                    break;
                case 2:
                    holder.textStatus.setText(activity.getResources().getString(R.string.recmember_status_pendiente));
                    colorTexto = R.color.incompletoColor;
                    break;
                case 3:
                    holder.textStatus.setText(activity.getResources().getString(R.string.recmember_status_caducado));
                    colorTexto = R.color.caducadoColor;
                    break;
            }
            // getColor turns the resource id into a colour value, and the status and its title
            // share it so both read in the same colour.
            holder.textStatus.setTextColor(activity.getResources().getColor(colorTexto));
            holder.textStatusTitle.setTextColor(activity.getResources().getColor(colorTexto));

            // Titulo del Recmem
            if (recmembers.get(position).getRecmemberTitle() != null && !recmembers.get(position).getRecmemberTitle().equals(""))
                holder.textTitulo.setText(recmembers.get(position).getRecmemberTitle() + "");
            else
                holder.textTitulo.setText(R.string.menu_sent_no_title);

            // Descripcion del Recmem
            if (recmembers.get(position).getRecmemberText() != null && !recmembers.get(position).getRecmemberText().equals(""))
                holder.textDescripcion.setText(recmembers.get(position).getRecmemberText() + "");
            else
                holder.textDescripcion.setText(R.string.menu_sent_no_text);

            // Icono del Recmem
            holder.imagen.setImageBitmap(null);
            // density is pixels per dp, so multiplying by it and rounding gives the pixel size
            // passed to the loader.
            final float scale = activity.getResources().getDisplayMetrics().density;
            int width = Math.round(ANCHO_FOTO_DP * scale);
            int height = Math.round(ALTO_FOTO_DP * scale);
            // Only the recmember image path is used here, with no template fallback. The null
            // progress view means no progress view is hidden and no white background is set, and
            // the null scale type falls back to CENTER_CROP.
            new BitmapEnImageViewBackground(holder.imagen, recmembers.get(position).getRecmemberImage(), cache, activity, width, height, null,null).execute(0);
        }

        return convertView;
    }

    /**
     * Returns the list that getCount and getView read.
     */
    public List<RecmemberModel> getRecmembers() {
        return recmembers;
    }

    /**
     * Swaps the list that getCount and getView read. Rows that keep a matching posicion are not
     * refilled, so they still show the old data.
     */
    public void setRecmembers(List<RecmemberModel> recmembers) {
        this.recmembers = recmembers;
    }

    /**
     * Clase interna con los elementos de la lista
     */
    public class Holder {
        public TextView textDate;
        public TextView textDateTitle;
        public TextView textStatus;
        public TextView textStatusTitle;
        public TextView textTo;
        public TextView textToTitle;
        public TextView textTitulo;
        public TextView textDescripcion;
        public ImageView imagen;
        /**
         * -1 marks a holder that has not yet been filled.
         */
        public int posicion = -1;
    }
}
