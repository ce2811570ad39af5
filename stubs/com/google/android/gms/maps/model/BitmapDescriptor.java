// Stand-in for Google Maps (not the real map renderer): the image of a marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
