/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor: a marker
 * image, given as a bitmap or as a drawable resource that the map view loads.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public final class BitmapDescriptor {

    private final android.graphics.Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(android.graphics.Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The image as a drawable in the given context. */
    public Drawable toDrawable(Context context) {
        if (bitmap != null) {
            return new BitmapDrawable(context.getResources(), bitmap);
        }
        return ContextCompat.getDrawable(context, resourceId);
    }
}
