// Stand-in for Google Maps (not the real map renderer): where the camera is asked to go.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLngBounds bounds;

    CameraUpdate(LatLngBounds bounds) { this.bounds = bounds; }
}
