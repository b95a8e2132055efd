/*
 * Shows the user's current vehicle and offers a vehicle change, reported back to the caller. When
 * a current vehicle exists, onCreate fills the hero image, nickname and year-make-model line from
 * it. The change-vehicle button returns RESULT_OK with VIN_RESULT_KEY set to
 * CHANGE_VEHICLE_RESULT, and the close icon finishes without a result.
 */
package com.pelvizo.companion.features.more.dealer.oss.servicemodals;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.AppStateListenerActivity;
import com.pelvizo.companion.data.PelvizoVehicleManager;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

/**
 * Modal that shows the user's current vehicle and offers to change vehicle
 */
public class OSSActivityModalVin extends AppStateListenerActivity {

    public static String VIN_RESULT_KEY = "vin_result_key";
    public static String CHANGE_VEHICLE_RESULT = "change_vehicle_result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oss_modal_vin);
        ((CustomFontTextView) findViewById(R.id.pelvizo_toolbar_title)).setText(R.string.oss_modal_title);
        ImageView closeButton = findViewById(R.id.pelvizo_toolbar_right_button_icon);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_close_white));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        UserManagerInterface currentUser = PelvizoApp.getInstance().getCurrentUser();
        // With no user or no current vehicle, the image and text keep their layout defaults, but
        // the change-vehicle button below is still wired.
        if (currentUser != null && currentUser.getCurrentVehicle() != null) {
            // Assumes the current vehicle is a PelvizoVehicleManager; any other type throws
            // ClassCastException here.
            PelvizoVehicleManager currentVehicle = (PelvizoVehicleManager)currentUser.getCurrentVehicle();
            // Image loading is delegated to the vehicle manager with this activity as context. The
            // two null arguments and the trailing 20 are passed through as given.
            currentVehicle.showVehicleImage(this, (ImageView) findViewById(R.id.oss_modal_vin_hero_image), null, null, 20);
            ((CustomFontTextView)findViewById(R.id.oss_modal_vin_current_vehicle_name)).setText(currentVehicle.getNickname());
            ((CustomFontTextView)findViewById(R.id.oss_modal_vin_current_vehicle_model)).setText(currentVehicle.getYMMDisplayName());
        }

        // This is the layout's change-vehicle button, and CHANGE_VEHICLE_RESULT is the only value
        // this modal returns.
        CallToActionButton findADealerButton = findViewById(R.id.oss_modal_vin_change_vehicle_button);
        findADealerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(VIN_RESULT_KEY, CHANGE_VEHICLE_RESULT);
                // setResult comes before finish so the caller gets RESULT_OK and the choice rather
                // than RESULT_CANCELED.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
