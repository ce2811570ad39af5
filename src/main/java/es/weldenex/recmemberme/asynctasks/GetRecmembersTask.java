/*
 * Fetches the user's sent items from the server in two steps and shows them as a list and as map
 * markers. It first asks for the server time, then uses a token derived from that time to request
 * the list. onPreExecute shows the progress view and hides the reload button, and onPostExecute
 * reverses that at its end whatever the outcome. The response is kept in the resultado field,
 * which the list-click and info-window listeners keep reading after the task finishes.
 * mostrarMarcador fills the points list and tags each model with its marker id, which the
 * info-window listener relies on to find the tapped item.
 */
package es.weldenex.recmemberme.asynctasks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.activities.RecmemberGuardarActivity;
import es.weldenex.recmemberme.adapters.SentListAdapter;
import es.weldenex.recmemberme.daos.HttpDAO;
import es.weldenex.recmemberme.fragments.MenuFragment;
import es.weldenex.recmemberme.models.GetRecmembersResponseModel;
import es.weldenex.recmemberme.models.GetTimeResponseModel;
import es.weldenex.recmemberme.models.RecmemberModel;
import es.weldenex.recmemberme.utils.RecmemberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetRecmembersTask extends AsyncTask<String, Float, Integer> {
    private static final int ERROR_NINGUNO = 0;
    private static final int ERROR = 1;

    /**
     * Returned when the time request throws, or when its response is null, carries an error code
     * or lacks a time; onPostExecute then uses getTimeResponseModel to choose between the server's
     * error text and the no-internet message.
     */
    private static final int ERROR_GET_TIME = 2;

    private Activity activity;
    private GetTimeResponseModel getTimeResponseModel;
    private GetRecmembersResponseModel resultado;
    private Integer userId;

    private ListView listSent;
    private LruCache<String, Bitmap> cache;
    private GoogleMap mapa;
    private View viewVacio;
    private View progressBar;
    private View buttonReload;
    private View layoutMapa;
    private View toggleMapaLista;
    /**
     * Coordinates of every marker added in this run; rebuilt on each run, and the same list object
     * is handed to menuFragment.
     */
    private List<LatLng> points;
    private MenuFragment menuFragment;

    /**
     * Pin icon shared by every marker; it is created before the marker loop because
     * mostrarMarcador reads it.
     */
    private BitmapDescriptor pinDescriptor;

    public GetRecmembersTask(Integer newUserId, Activity newActivity, ListView nuevaListSent, LruCache<String, Bitmap> nuevaCache, GoogleMap newMapa, View newViewVacio, View newProgressBar, View newButtonReload, View newLayoutMapa, View newToggleMapaLista, MenuFragment newMenuFragment) {
        activity = newActivity;
        userId = newUserId;
        getTimeResponseModel = null;
        resultado = null;
        listSent = nuevaListSent;
        cache = nuevaCache;
        mapa = newMapa;
        viewVacio = newViewVacio;
        progressBar = newProgressBar;
        buttonReload = newButtonReload;
        layoutMapa = newLayoutMapa;
        toggleMapaLista = newToggleMapaLista;
        menuFragment = newMenuFragment;
    }

    private GetRecmembersTask() {}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (buttonReload != null) {
            buttonReload.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected Integer doInBackground(String... parametros) {
        Integer error = ERROR_NINGUNO;

        try {
            // If this call throws, the task stops at once and the sent-items request is never
            // made.
            getTimeResponseModel = HttpDAO.getTime(activity);
        } catch (Exception e) {
            e.printStackTrace();
            error = ERROR_GET_TIME;
            return error;
        }

        if (getTimeResponseModel != null && getTimeResponseModel.getErrorCode() == null && getTimeResponseModel.getCurrentTime() != null) {
            try {
                // The server's current time is turned into the request token by
                // RecmemberUtils.timestamp2token, so the list request depends on a successful time
                // response.
                resultado = HttpDAO.getRecmembers(RecmemberUtils.timestamp2token(getTimeResponseModel.getCurrentTime().toString()), userId, activity);
            } catch (Exception e) {
                e.printStackTrace();
                error = ERROR;
            }
        } else {
            error = ERROR_GET_TIME;
        }

        return error;
    }

    @Override
    protected void onPostExecute(Integer error) {
        super.onPostExecute(error);

        // Both failure codes land here. The server message appears only when the time response
        // itself has an error code, so a thrown list request shows the no-internet message.
        if (error == ERROR_GET_TIME || error == ERROR) {
            if (getTimeResponseModel != null && getTimeResponseModel.getErrorCode() != null) {
                Toast.makeText(activity, "Error code: " + getTimeResponseModel.getErrorCode() + " Error: " + getTimeResponseModel.getErrorMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.general_no_internet), Toast.LENGTH_LONG).show();
            }
        } else if (error == ERROR_NINGUNO && resultado != null && resultado.getErrorCode() == null && resultado.getRecmembers() != null) {
            if (listSent != null && resultado.getRecmembers() != null && !resultado.getRecmembers().isEmpty()) {
                // Sorted in place by RecmemberModel's natural order before the adapter is built,
                // so adapter positions and the indexes used by the click listener below refer to
                // the same order.
                Collections.sort(resultado.getRecmembers());
                listSent.setAdapter(new SentListAdapter(activity, resultado.getRecmembers(), cache));
                listSent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        Intent intent = new Intent(activity, RecmemberGuardarActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putLong("ID_RECMEMBER", resultado.getRecmembers().get(position).getRecmemberId());
                        bundle.putString("RUTA_FOTO", resultado.getRecmembers().get(position).getRecmemberImage());
                        bundle.putString("RUTA_VIDEO", resultado.getRecmembers().get(position).getRecmemberVideo());
                        bundle.putString("TITULO", resultado.getRecmembers().get(position).getRecmemberTitle());
                        bundle.putString("DESCRIPCION", resultado.getRecmembers().get(position).getRecmemberText());
                        // Every entry opened from the list is sent as free whatever the model
                        // holds; the map listener below passes the model's own value.
                        bundle.putBoolean("IS_FREE", true);
                        bundle.putInt("ID_TEMPLATE", resultado.getRecmembers().get(position).getIdTemplate());
                        bundle.putInt("STATUS", resultado.getRecmembers().get(position).getRecmemberStatus());
                        bundle.putLong("FECHA_FUTURA", resultado.getRecmembers().get(position).getRecmemberSendDate());
                        String stringDestinatarios = RecmemberUtils.destinatarios2String(resultado.getRecmembers().get(position).getEmails());
                        bundle.putString("DESTINATARIOS", stringDestinatarios);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    }
                });

                // The list is shown first, with the toggle set to its unchecked side and the map
                // layout hidden.
                listSent.setVisibility(View.VISIBLE);
                ((ToggleButton) toggleMapaLista).setChecked(false);
                viewVacio.setVisibility(View.GONE);
                layoutMapa.setVisibility(View.GONE);

                boolean hasMapPoints = false;

                // Stops at the first item with any non-zero coordinate. An item at exactly (0,0)
                // counts as having no location, while latitude 0 with longitude 3.7 still counts
                // as located.
                for (int i = 0; i < resultado.getRecmembers().size() && !hasMapPoints; i++) {
                    RecmemberModel r = resultado.getRecmembers().get(i);

                    if (r.getRecmemberLocationLatitude() != 0 || r.getRecmemberLocationLongitude() != 0) {
                        hasMapPoints = true;
                    }
                }

                // With no located items the map/list toggle is hidden, leaving only the list.
                if (!hasMapPoints) {
                    toggleMapaLista.setVisibility(View.GONE);
                } else {
                    toggleMapaLista.setVisibility(View.VISIBLE);
                }

                if (mapa != null) {
                    // Removes markers from any earlier run before new ones are added, so reloading
                    // does not stack pins.
                    mapa.clear();

                    points = new ArrayList<>();
                    pinDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.pin_avion2));

                    for (RecmemberModel recmember : resultado.getRecmembers()) {
                        mostrarMarcador(recmember);
                    }

                    // Shares the same list reference rather than a copy, so the fragment sees the
                    // points of the latest run.
                    if (menuFragment != null) {
                        menuFragment.points = points;
                    }

                    mapa.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            RecmemberModel recmemberPulsado = null;

                            // Finds the model that mostrarMarcador tagged with this marker's id;
                            // if none matches, nothing opens.
                            for (int i = 0; i < resultado.getRecmembers().size(); i++) {
                                if (marker.getId().equals(resultado.getRecmembers().get(i).getMarkerId())) {
                                    recmemberPulsado = resultado.getRecmembers().get(i);
                                    break;
                                }
                            }

                            if (recmemberPulsado != null) {
                                Intent intent = new Intent(activity, RecmemberGuardarActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putLong("ID_RECMEMBER", recmemberPulsado.getRecmemberId());
                                bundle.putString("RUTA_FOTO", recmemberPulsado.getRecmemberImage());
                                bundle.putString("RUTA_VIDEO", recmemberPulsado.getRecmemberVideo());
                                bundle.putString("TITULO", recmemberPulsado.getRecmemberTitle());
                                bundle.putString("DESCRIPCION", recmemberPulsado.getRecmemberText());
                                bundle.putBoolean("IS_FREE", recmemberPulsado.isFree());
                                bundle.putInt("ID_TEMPLATE", recmemberPulsado.getIdTemplate());
                                bundle.putInt("STATUS", recmemberPulsado.getRecmemberStatus());
                                bundle.putLong("FECHA_FUTURA", recmemberPulsado.getRecmemberSendDate());
                                String stringDestinatarios = RecmemberUtils.destinatarios2String(recmemberPulsado.getEmails());
                                bundle.putString("DESTINATARIOS", stringDestinatarios);
                                intent.putExtras(bundle);
                                activity.startActivity(intent);
                            }
                        }
                    });

                    // Bounds are built only when there is at least one point or a usable own
                    // location, because LatLngBounds.Builder.build throws IllegalStateException
                    // when nothing was included. The own location needs both coordinates non-zero,
                    // which is stricter than the either-coordinate rule used for items.
                    if ((mapa.getMyLocation() != null && mapa.getMyLocation().getLatitude() != 0 && mapa.getMyLocation().getLongitude() != 0) || (points != null && !points.isEmpty())) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();

                        if (points != null && !points.isEmpty()) {
                            for (LatLng item : points) {
                                builder.include(item);
                            }
                        }

                        if (mapa.getMyLocation() != null && mapa.getMyLocation().getLatitude() != 0 && mapa.getMyLocation().getLongitude() != 0) {
                            LatLng myPosition = new LatLng(mapa.getMyLocation().getLatitude(), mapa.getMyLocation().getLongitude());
                            builder.include(myPosition);
                        }

                        // The last argument is padding in pixels; the bounds need the layout size,
                        // so while the hidden map layout has none yet the screen size is used.
                        int ancho = layoutMapa.getWidth() > 0 ? layoutMapa.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
                        int alto = layoutMapa.getHeight() > 0 ? layoutMapa.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
                        mapa.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), ancho, alto, 25));
                    }
                }
            } else {
                // Reached when listSent is null or the list is empty; for an empty list the toggle
                // is hidden and the loop below has nothing to iterate.
                if (resultado.getRecmembers().isEmpty()) {
                    toggleMapaLista.setVisibility(View.GONE);
                }

                // Shows one short toast per recipient mail address of each item, which can only
                // happen when items exist but listSent is null.
                for (int i = 0; i < resultado.getRecmembers().size(); i++) {
                    if (resultado.getRecmembers().get(i).getEmails() != null) {
                        for (int j = 0; j < resultado.getRecmembers().get(i).getEmails().size(); j++) {
                            Toast.makeText(activity, "" + resultado.getRecmembers().get(i).getEmails().get(j).getMail(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }

        // Runs on every path, success or failure, undoing what onPreExecute set.
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        if (buttonReload != null) {
            buttonReload.setVisibility(View.VISIBLE);
        }
    }

    private void mostrarMarcador(RecmemberModel recmember) {
        // Uses the same rule, that (0,0) means no location, as the scan in onPostExecute, so the
        // items counted as located there are the ones that get markers here.
        if (recmember.getRecmemberLocationLatitude() != 0 || recmember.getRecmemberLocationLongitude() != 0) {
            MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(recmember.getRecmemberLocationLatitude(), recmember.getRecmemberLocationLongitude()));
            points.add(new LatLng(recmember.getRecmemberLocationLatitude(), recmember.getRecmemberLocationLongitude()));
            markerOptions.icon(pinDescriptor);
            markerOptions.title("recmember");
            markerOptions.anchor(0.5f, 0.5f);
            Marker marker = mapa.addMarker(markerOptions);
            // The marker id links the model to its marker for the info-window listener; the model
            // object is changed in place.
            recmember.setMarkerId(marker.getId());
        }
    }
}
