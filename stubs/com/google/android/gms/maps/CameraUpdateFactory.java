// Stand-in for Google Maps (not the real map renderer): builds camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        // Like the real maps, bounds cannot be fitted into a view with no room left after the padding
        if (width - 2 * padding <= 0 || height - 2 * padding <= 0) {
            throw new IllegalStateException("View size is too small after padding is applied");
        }
        return new CameraUpdate();
    }
}
