/*
 * Declares what screens may ask of one garage vehicle: ownership and selection flags, VIN and
 * company-car state, display strings for brand, model, year and nickname, and loading its picture
 * into a view. Because it extends Serializable, every implementation and every field it holds must
 * be Java-serializable so that an instance can be written out whole.
 */
package com.pelvizo.companion.statemanagement;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * A vehicle in the user's garage, as the screens see it. PelvizoVehicleManager implements it.
 */
public interface VehicleManagerInterface extends java.io.Serializable {

    boolean isCurrentlySelectedVehicle();

    boolean isOwnedVehicle();

    boolean isCVPEnabled();

    boolean isValidVINVehicle();

    boolean isCompanyCar();

    /**
     * This is the only setter here. Every other member only reads, so company-car state is the one
     * flag that screens can change through this type.
     */
    void setIsCompanyCar(boolean isCompanyCar);

    String getVIN();

    String getBrandDisplay();

    String getModelDisplay();

    String getModelTweddle();

    String getModelAnalytics();

    String getYear();

    int getBrand();

    String getNickname();

    String getYMMDisplayName();

    String getDateAquired();

    boolean isVehicleImageCustom();

    /**
     * Loads the vehicle's picture (the user's own, the catalog's, or the brand's) into the image
     * view, showing the placeholder and the progress view while it loads.
     */
    void showVehicleImage(Activity activity, ImageView image, Drawable placeholderImage, View progressBar);
}
