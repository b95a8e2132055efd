/*
 * Shows a given list of garage vehicles in a RecyclerView and returns the tapped one to the
 * activity that started it. onCreate reads the list from the ITEM_VEHICLE_LIST extra, passing null
 * to the adapter when the extra is absent, and registers itself as the adapter's click listener. A
 * tap finishes with RESULT_OK and the vehicle under
 * OssSelectVehicleFragmentNew.SELECT_VEHICLE_FROM_GARAGE_DATA; the toolbar close icon finishes
 * with RESULT_CANCELED.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;

import java.util.ArrayList;

public class OssSelectVehicleFromGarageActivity extends DebugLoggingActivity implements OssSelectVehicleFromGarageAdapter.GarageVehicleClickItemListener{
    // Extras
    public static final String ITEM_VEHICLE_LIST = "oss_select_vehicle_from_garage";

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The launching intent is handed back as result data, so the caller gets a non-null
            // Intent even on cancel.
            Intent resultIntent = getIntent();
            setResult(RESULT_CANCELED, resultIntent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle params = null;
        ArrayList<VehicleManagerInterface> selectedVehicleList = null;
        Intent activityCreatingThisIntent = getIntent();
        if (activityCreatingThisIntent != null) {
            params = activityCreatingThisIntent.getExtras();
        }
        // The list is read only when the key is present; otherwise selectedVehicleList stays null
        // and goes to the adapter as null.
        if (params != null && params.containsKey(OssSelectVehicleFromGarageActivity.ITEM_VEHICLE_LIST)) {
            selectedVehicleList = (ArrayList<VehicleManagerInterface>) activityCreatingThisIntent.getSerializableExtra(OssSelectVehicleFromGarageActivity.ITEM_VEHICLE_LIST);
        }
        setContentView(R.layout.activity_oss_select_vehicle_from_garage);

        ImageView cancelButton = findViewById(R.id.pelvizo_toolbar_right_button_icon);
        // The close icon is set up only if the inflated layout contains it.
        if (cancelButton != null) {
            cancelButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_close_white));
            cancelButton.setOnClickListener(cancelListener);
            cancelButton.setVisibility(View.VISIBLE);
        }

        RecyclerView recycler_view = findViewById(R.id.recycler_vw_frg_flight_search_result);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        recycler_view.setHasFixedSize(true);
        OssSelectVehicleFromGarageAdapter adapter = new OssSelectVehicleFromGarageAdapter(this, selectedVehicleList);
        adapter.setGarageVehicleClickItemListener(this);
        recycler_view.setAdapter(adapter);
    }

    @Override
    public void onGarageVehicleClick(VehicleManagerInterface vehicleData) {
        Intent resultIntent = new Intent();
        // The key belongs to OssSelectVehicleFragmentNew, whose onActivityResult reads the vehicle
        // back under it.
        resultIntent.putExtra(OssSelectVehicleFragmentNew.SELECT_VEHICLE_FROM_GARAGE_DATA, vehicleData);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
