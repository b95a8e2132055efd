/*
 * Lets the user pick one of their garage vehicles from a peeking card pager, then opens
 * MainActivity with that vehicle selected. GarageVehicleCardAdapter holds the selection.
 * selectVehicle enables the done button and applies the chosen vehicle's brand, and the done
 * listener reads the same VIN from the adapter to switch the user's current vehicle. Back
 * navigation is ignored, so done is the only way forward.
 */
package com.pelvizo.companion.startup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.AppStateListenerActivity;
import com.pelvizo.companion.components.GarageVehicleCardFragment;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.GarageVehicleCardAdapter;
import com.pelvizo.companion.views.PeekViewPager;
import com.pelvizo.companion.views.SectionHeader;

public class FoundVehiclesActivity extends AppStateListenerActivity implements GarageVehicleCardFragment.Callback {

    private PelvizoApp pelvizoApp;
    UserManagerInterface currentUser;

    private SectionHeader title;
    private CustomFontTextView subText;
    private CallToActionButton done;
    private PeekViewPager viewPager;
    private GarageVehicleCardAdapter garageCardViewAdapter;


    /**
     * Switches the current vehicle before starting MainActivity. Finishing this screen means back
     * from MainActivity does not return here.
     */
    private View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pelvizoApp.getCurrentUser().switchCurrentlySelectedVehicleTo(garageCardViewAdapter.getCurrentlySelectedVIN());
            Intent nextIntent = new Intent(FoundVehiclesActivity.this, MainActivity.class);
            startActivity(nextIntent);
            finish();
            overridePendingTransition(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();

        setContentView(R.layout.activity_vehicles_found);

        title = (SectionHeader) findViewById(R.id.garage_vehicle_count);
        subText = (CustomFontTextView) findViewById(R.id.garage_vechile_subtext);
        done = (CallToActionButton) findViewById(R.id.garage_vehicle_done);
        done.setButtonText(getString(R.string.App_Button_Done).toUpperCase());
        done.setOnClickListener(doneListener);
        // The button uses the app flavor's brand until selectVehicle sets the brand of the chosen
        // vehicle.
        done.setBrand(PelvizoApp.getInstance().getAppFlavorBrand());

        viewPager = (PeekViewPager) findViewById(R.id.garage_peekview_pager);
        viewPager.setPeekMargin(getResources().getDimensionPixelSize(R.dimen.garage_card_margin));

        garageCardViewAdapter = new GarageVehicleCardAdapter(getSupportFragmentManager(), this, 1);

        // A position of -1 means nothing is selected yet. Done stays disabled until selectVehicle
        // finds the vehicle in the garage.
        if (garageCardViewAdapter.getCurrentlySelectedPosition() == -1) {
            done.setEnabled(false);
        }

        viewPager.setAdapter(garageCardViewAdapter);
        // The count comes from the adapter; with three cards the title reads "WE FOUND 3
        // VEHICLES".
        title.setText("WE FOUND "+garageCardViewAdapter.getCount()+" VEHICLES");
        subText.setText("Scroll through your vehicles and select the one you'd like to view.");


        Toolbar tb = (Toolbar) findViewById(R.id.found_vehicles_toolbar);
        CustomFontTextView tv = (CustomFontTextView) tb.findViewById(R.id.pelvizo_toolbar_title);
        tv.setText("VEHICLES FOUND");
    }



    /**
     * Leaving out super.onBackPressed makes the back key do nothing here.
     */
    @Override
    public void onBackPressed() {
        // Disable back navigation from this screen
    }

    /**
     *
     * @param vin
     * Vehicle has been tapped via the Peek View Pager.
     * Apply the brand of the currently selected vehicle to the done button and enable it.
     */
    @Override
    public void selectVehicle(String vin) {

        // Looks the vehicle up in the garage by the adapter's currently selected VIN. A null
        // result leaves the button's brand and enabled state unchanged.
        VehicleManagerInterface selectedVehicle = currentUser.getGarage().get(garageCardViewAdapter.getCurrentlySelectedVIN());

        if(selectedVehicle!=null) {
            done.setBrand(selectedVehicle.getBrand());
            done.setEnabled(true);
        }
    }

    @Override
    public void editVehicle(String vin) {

    }
}
