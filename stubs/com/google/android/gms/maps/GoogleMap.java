// Stand-in for Google Maps (not the real map renderer): keeps the markers it is given and lists
// them on a solid placeholder view.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final Context context;
    private final List<Marker> markers = new ArrayList<Marker>();
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private boolean myLocationEnabled;
    private int siguienteId;
    final TextView vista;

    GoogleMap(Context context) {
        this.context = context;
        vista = new TextView(context);
        vista.setBackgroundColor(Color.rgb(170, 211, 223));
        vista.setTextColor(Color.BLACK);
        mostrarMarcadores();
    }

    public void clear() {
        markers.clear();
        mostrarMarcadores();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + (siguienteId++), options);
        markers.add(marker);
        mostrarMarcadores();
        return marker;
    }

    private void mostrarMarcadores() {
        StringBuilder texto = new StringBuilder("Map: " + markers.size() + " markers");
        for (Marker marker : markers) {
            texto.append('\n').append(marker);
        }
        vista.setText(texto);
    }

    public List<Marker> getMarkers() { return markers; }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { onInfoWindowClickListener = listener; }

    /** What a tap on a marker's info window does. */
    public void infoWindowClicked(Marker marker) {
        if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    /** The device's last known GPS fix while the my-location layer is on. */
    public Location getMyLocation() {
        if (!myLocationEnabled) return null;
        try {
            return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * The update is ignored here, unlike Google Maps, which moves the map's camera to it, so the
     * placeholder view keeps showing only the marker list.
     */
    public void moveCamera(CameraUpdate update) {
    }
}
