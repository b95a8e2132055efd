/*
 * Gives the vehicle-found screens a shared start. onCreate resolves the added vehicle from the
 * current user's garage, falling back to the current vehicle, and copies its year, brand and model
 * strings into fields the screens read. Subclasses must set titleBarTV and vehicleImage from their
 * own layout before calling setToolbarTitle, setImage or setFromPicker, which write to those
 * views. Both progress helpers look up one fixed view id, so they work only with a layout that
 * contains it.
 */
package com.pelvizo.companion.features.more.garage.vehicle.found;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.AppStateListenerActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.io.File;

/**
 * Base of the "vehicle found" screens shown after a vehicle is added. It looks up the added
 * vehicle (extra "vin_key") and gives the screens its year, make and model and its picture. Done
 * leaves through the app entry, which opens the main screen.
 */
public abstract class AddVehicleFoundBaseActivity extends AppStateListenerActivity {

    /** Set by the screens to the toolbar title of their layout. */
    protected CustomFontTextView titleBarTV;
    /** Set by the screens to the vehicle picture of their layout. */
    protected ImageView vehicleImage;

    /** The added vehicle, or null when the VIN is not in the garage. */
    protected VehicleManagerInterface vmi;
    protected String year;
    protected String make;
    protected String model;

    /**
     * Kept as a shared field so each screen can attach it to its own Done control.
     */
    protected View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NavigationUtil.handleAppEntry(AddVehicleFoundBaseActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserManagerInterface user = PelvizoApp.getInstance().getCurrentUser();
        String vin = getIntent().getStringExtra("vin_key");
        // A missing extra leaves vmi null without consulting the garage.
        vmi = vin != null ? user.getGarage().get(vin) : null;

        // The add screens make the added vehicle the current one before they open this screen.
        VehicleManagerInterface vehicle = vmi != null ? vmi : user.getCurrentVehicle();
        // The three strings are read once here, so later changes to the vehicle do not reach them.
        year = vehicle.getYear();
        make = vehicle.getBrandDisplay();
        model = vehicle.getModelDisplay();
    }

    /**
     * Back is suppressed, as on the other found-vehicle screen; Done is the way on.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Writes the title and its accessibility description to titleBarTV, which must already be set.
     */
    protected void setToolbarTitle(String title, String contentDescription, boolean subScript) {
        titleBarTV.setText(title);
        titleBarTV.setContentDescription(contentDescription);
    }

    /**
     * The full-page progress of the found screen's layout (the owner screen has one), shown while
     * its nickname and photo are saved.
     */
    protected void showFullPageProgress() {
        ((FullPageBrandedProgress) findViewById(R.id.activity_garage_found_owner_progress)).show();
    }

    /**
     * Passes hideListener on to the progress view's hide.
     */
    protected void hideFullPageProgress(FullPageBrandedProgress.HideListener hideListener) {
        ((FullPageBrandedProgress) findViewById(R.id.activity_garage_found_owner_progress)).hide(hideListener);
    }

    /**
     * Shows the vehicle's picture: the user's own, else the catalog's or the brand's.
     */
    protected void setImage() {
        // Resolves the vehicle again at call time, with the same fallback as onCreate.
        VehicleManagerInterface vehicle = vmi != null ? vmi : PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle();
        vehicle.showVehicleImage(this, vehicleImage, null, null);
    }

    /**
     * Shows a photo just taken or picked, before it is uploaded.
     */
    protected void setFromPicker(String imagePath) {
        // Loads the picture from the file at imagePath on disk, centre-cropped to fill
        // vehicleImage.
        Glide.with(this).load(new File(imagePath)).centerCrop().into(vehicleImage);
    }
}
