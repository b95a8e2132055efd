/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: a pin on a
 * GoogleMap stand-in. It keeps what its MarkerOptions said when it was added.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    /** The map that owns the marker, told when the marker is removed. */
    public interface Owner {
        void remove(Marker marker);
    }

    private final Owner owner;
    private final LatLng position;
    private final BitmapDescriptor icon;

    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        owner.remove(this);
    }

    @Override
    public String toString() {
        return "Marker at " + position;
    }
}
