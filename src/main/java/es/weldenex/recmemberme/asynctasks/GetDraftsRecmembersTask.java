/*
 * Loads the user's saved drafts on a background thread through RecmemberDBDAO. On the UI thread it
 * then either shows an empty-state view or fills the list with a DraftsListAdapter. doInBackground
 * stores the query result in the recmembers field, which onPostExecute reads later, and AsyncTask
 * makes that write visible to the UI thread. Tapping a row packs that draft's fields into a Bundle
 * and opens RecmemberGuardarActivity, so the bundle keys here must match what that activity reads.
 */
package es.weldenex.recmemberme.asynctasks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import es.weldenex.recmemberme.activities.RecmemberGuardarActivity;
import es.weldenex.recmemberme.adapters.DraftsListAdapter;
import es.weldenex.recmemberme.daos.RecmemberDBDAO;
import es.weldenex.recmemberme.models.RecmemberModel;

import java.util.List;

public class GetDraftsRecmembersTask extends AsyncTask<String, Float, Integer> {
    /**
     * Result codes returned by doInBackground and tested in onPostExecute; doInBackground produces
     * only these two values.
     */
    private static final int ERROR_NINGUNO = 0;
    private static final int ERROR = 1;

    private Activity activity;
    private Integer userId;
    private List<RecmemberModel> recmembers;
    private ListView listDrafts;
    /**
     * Image cache supplied by the caller and handed to the adapter; it is not filled here.
     */
    private LruCache<String, Bitmap> cache;
    private View viewVacio;

    public GetDraftsRecmembersTask(Integer newUserId, Activity newActivity, ListView nuevaListDrafts, LruCache<String, Bitmap> nuevaCache, View newViewVacio) {
        activity = newActivity;
        userId = newUserId;
        listDrafts = nuevaListDrafts;
        cache = nuevaCache;
        viewVacio = newViewVacio;
    }

    /**
     * Private, so code outside the class must use the constructor that supplies every dependency.
     */
    private GetDraftsRecmembersTask() {}

    @Override
    protected Integer doInBackground(String... parametros) {
        Integer error = ERROR_NINGUNO;

        try {
            // Any exception from the query is turned into ERROR and leaves recmembers null, so the
            // empty view stays visible.
            recmembers = RecmemberDBDAO.obtenerDrafts(userId, activity, null, null);
        } catch (Exception e) {
            error = ERROR;
        }

        return error;
    }

    @Override
    protected void onPostExecute(Integer error) {
        super.onPostExecute(error);

        // The empty view is the default and is swapped out below only when at least one draft was
        // loaded, so a failed query, a null list and an empty list all end in this state.
        listDrafts.setVisibility(View.GONE);
        viewVacio.setVisibility(View.VISIBLE);

        if (error == ERROR_NINGUNO && recmembers != null) {
            if (listDrafts != null && recmembers != null && !recmembers.isEmpty()) {
                listDrafts.setAdapter(new DraftsListAdapter(activity, recmembers, cache));

                listDrafts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        Intent intent = new Intent(activity, RecmemberGuardarActivity.class);
                        Bundle bundle = new Bundle();
                        // position indexes the same list that was given to the adapter, so row N
                        // opens draft N.
                        bundle.putString("RUTA_FOTO", recmembers.get(position).getRecmemberImage());
                        bundle.putString("RUTA_FOTO_ORIGINAL", recmembers.get(position).getRecmemberImageOriginal());
                        bundle.putString("RUTA_VIDEO", recmembers.get(position).getRecmemberVideo());
                        bundle.putString("TITULO", recmembers.get(position).getRecmemberTitle());
                        bundle.putString("DESCRIPCION", recmembers.get(position).getRecmemberText());
                        bundle.putBoolean("IS_FREE", recmembers.get(position).isFree());
                        bundle.putInt("ID_TEMPLATE", recmembers.get(position).getIdTemplate());
                        bundle.putInt("VISUALIZATION", recmembers.get(position).getVisualization());
                        bundle.putString("PATH_IMAGE_RECORTADA", recmembers.get(position).getPathImageRecortada());
                        bundle.putString("TEMPLATE", recmembers.get(position).getPathTemplate());
                        bundle.putString("FONT_NAME", recmembers.get(position).getFontName());
                        bundle.putLong("ID_DRAFT", recmembers.get(position).getRecmemberId());

                        // A draft whose temporal flag is 1 also gets the CREAR marker; any other
                        // value, not only 0, sends TEMPORAL 0.
                        if (recmembers.get(position).getTemporal() == 1) {
                            bundle.putString("CREAR", "CREAR");
                            bundle.putInt("TEMPORAL", 1);
                        } else {
                            bundle.putInt("TEMPORAL", 0);
                        }

                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    }
                });

                listDrafts.setVisibility(View.VISIBLE);
                viewVacio.setVisibility(View.GONE);
            }
        }
    }
}
