/*
 * A dashboard screen that introduces Bluetooth pairing. It inflates its layout and sets the
 * toolbar back button and title, then forwards the back tap and the "get started" tap to a
 * Callback. That Callback is taken from the activity's tab at index 1.
 */
package com.pelvizo.companion.features.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fiat.companion.R;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.views.CallToActionButton;

public class DashboardFragmentBluetoothPair extends MainActivityFragment implements
        View.OnClickListener {

    /**
     * Assigned in onViewCreated. The activity's tab at index 1 must implement Callback, or the
     * cast there throws ClassCastException.
     */
    Callback callback;

    public interface Callback {
        void onGoBackDashboardBluetooth(boolean fromBackButton);

        void onClickBluetoothPairingInstruction();
    }

    public DashboardFragmentBluetoothPair() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard_bluetoothpair, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resolved here rather than in onCreate because the toolbar listener and the click handler
        // both need it once the view exists.
        callback = (Callback) activity.getTabs().get(1);

        // Back button
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // true tells the callback that the user left through the toolbar back
                        // button.
                        callback.onGoBackDashboardBluetooth(true);
                    }
                });
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.dashboard_bluetooth_toolbar_title),
                getString(R.string.dashboard_bluetooth_toolbar_title_heading), true);

        CallToActionButton btnGetStarted = (CallToActionButton) view.findViewById(R.id.btn_dashboard_frg_bluetooth_pairing_get_started);
        btnGetStarted.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the get-started button is registered with this listener, so other IDs fall through
        // and are ignored.
        switch (view.getId()) {
            case R.id.btn_dashboard_frg_bluetooth_pairing_get_started:
                callback.onClickBluetoothPairingInstruction();
                break;
        }
    }
}
