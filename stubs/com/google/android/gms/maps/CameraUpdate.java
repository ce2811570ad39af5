// Stand-in for Google Maps (not the real map renderer): where the camera is asked to go.
package com.google.android.gms.maps;

public final class CameraUpdate {
}
