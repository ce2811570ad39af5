// Stand-in for Google Maps (not the real map renderer): a marker placed on the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    private final MarkerOptions options;

    public Marker(String id, MarkerOptions options) {
        this.id = id;
        this.options = options;
    }

    public String getId() { return id; }

    /** What the placeholder map lists for this marker: its title and position. */
    @Override
    public String toString() {
        return options.title + " (" + options.position.latitude + ", " + options.position.longitude + ")";
    }
}
