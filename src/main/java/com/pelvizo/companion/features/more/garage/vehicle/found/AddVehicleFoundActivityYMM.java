/*
 * Shows a vehicle matched by year, make and model, with a placeholder name, its year-make-model
 * display name and its image. Its DONE button leaves through NavigationUtil.handleAppEntry without
 * sending any request. vmi and setImage are inherited from AddVehicleFoundBaseActivity.
 */
package com.pelvizo.companion.features.more.garage.vehicle.found;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class AddVehicleFoundActivityYMM extends AddVehicleFoundBaseActivity
{
    private CustomFontTextView vehicleDetailsTv;
    private CallToActionButton doneButton;
    private CustomFontTextView vehicleName;

    /**
     * Any RESULT_OK result, whatever its request code, redraws the vehicle image; other results
     * are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
           setImage();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_garage_vehicle_found_ymm);

        titleBarTV = (CustomFontTextView) findViewById(R.id.pelvizo_toolbar_title);
        titleBarTV.setText("VEHICLE FOUND");
        titleBarTV.setContentDescription(getString(R.string.vehicle_found_heading));

        vehicleName = (CustomFontTextView) findViewById(R.id.garage_vehicle_name);
        vehicleDetailsTv = (CustomFontTextView) findViewById(R.id.garage_vehicle_ymm_tv);
        vehicleImage = (ImageView) findViewById(R.id.garage_found_vehicle_image);

        doneButton = (CallToActionButton) findViewById(R.id.garage_vehicle_ymm_found_done);

        // NICKNAME PLACE HOLDER
        vehicleName.setText("Your Vehicle");

        // YMMDISPLAYNAME place holder
        String vehicleDetails = vmi.getYMMDisplayName();
        // vmi was read without a null check just above, so it must be non-null once super.onCreate
        // has returned.
        vehicleDetailsTv.setText(vehicleDetails);
        doneButton.setButtonText("DONE");
        doneButton.setOnClickListener(doneListener);

        setImage();
    }

    @Override
    protected void onStop()
    {
        // Cancels request callbacks only when a current user exists.
        if (PelvizoApp.getInstance().getCurrentUser() != null)
        {
            PelvizoApp.getInstance().getCurrentUser().cancelAllRequestCallbacks(getLoggingTag());
        }

        super.onStop();
    }

    /**
     * DONE sends no nickname or photo request and goes straight to finishSafe.
     */
    protected View.OnClickListener doneListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
           finishSafe();
        }
    };

    /**
     * Call this method at the end of a step to finish
     * with a proper path.
     */
    private void finishSafe()
    {
        NavigationUtil.handleAppEntry(this);
    }
}
