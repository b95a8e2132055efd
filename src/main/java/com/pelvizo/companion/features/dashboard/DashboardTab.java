/*
 * Navigation manager for the dashboard tab. Each card callback builds the target page, packs its
 * inputs into an arguments Bundle and pushes it with goForwardToPage under a fixed tag; the back
 * callbacks pop it, with or without animation. The Bluetooth flow carries brand, year and model
 * forward page by page, each page adding its own choice, until the last step starts an activity
 * with intent extras. A storage permission answer is routed back to the warranty page on top so it
 * can open its PDF.
 */
package com.pelvizo.companion.features.dashboard;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.gson.Gson;
import com.obdaren.fcaclient.data.brand.servicecontract.ServiceContractItem;
import com.obdaren.fcaclient.data.brand.vehicleequipment.VehicleClassEquipmentDetails;
import com.obdaren.fcaclient.data.vadb.WarrantyResponse;
import com.obdaren.moparwebclient.data.PelvizoPaint;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.features.knowledgecenter.bluetoothpairing.BluetoothPairingFragmentPhone;
import com.pelvizo.companion.features.knowledgecenter.bluetoothpairing.BluetoothPairingFragmentSystem;
import com.pelvizo.companion.features.knowledgecenter.bluetoothpairing.BluetoothPairingFragmentVehicle;
import com.pelvizo.companion.features.knowledgecenter.bluetoothpairing.BluetoothPairingInstructionsActivity;
import com.pelvizo.companion.util.Util;

import java.util.ArrayList;

/**
 * Tab 1, the dashboard. It pushes the pages behind the dashboard cards (warranty, service
 * contracts, vehicle specs) and runs the Bluetooth pairing steps, which end in
 * BluetoothPairingInstructionsActivity.
 */
public class DashboardTab extends TabManager implements DashboardFragmentHome.Callback, DashboardFragmentWarrantyInfo.Callback,
        DashboardFragmentMVP.Callback, DashboardFragmentVehicleSpecs.Callback, DashboardFragmentBluetoothPair.Callback,
        BluetoothPairingFragmentVehicle.Callback, BluetoothPairingFragmentSystem.Callback, BluetoothPairingFragmentPhone.Callback {

    /**
     * goToPage accepts only the home tag; the other tags just label pages pushed by the callbacks
     * below.
     */
    public static final String TAG_FRAGMENT_HOME = "tag_fragment_dashboard_home";
    public static final String TAG_FRAGMENT_WARRANTY = "tag_fragment_dashboard_warranty";
    public static final String TAG_FRAGMENT_MVP = "tag_fragment_dashboard_mvp";
    public static final String TAG_FRAGMENT_VEHICLE_SPECS = "tag_fragment_dashboard_vehicle_specs";
    public static final String TAG_FRAGMENT_BLUETOOTH = "tag_fragment_dashboard_bluetooth";
    public static final String TAG_FRAGMENT_BT_VEHICLE = "tag_fragment_dashboard_bt_pair_vehicle";
    public static final String TAG_FRAGMENT_BT_SYSTEM = "tag_fragment_dashboard_bt_pair_system";
    public static final String TAG_FRAGMENT_BT_PHONE = "tag_fragment_dashboard_bt_pair_phone";
    /**
     * Returned by getFragmentDequeKey; each tab manager returns its own key.
     */
    public static final String KEY_FRAGMENT_DEQUE = "key_fragment_deque_dashboard";

    /** The request code the warranty pages ask for storage with before the PDF opens. */
    public static final int REQUEST_PERMISSION_STORAGE = DashboardFragmentWarrantyInfo.STORAGE_PERMISSIONS_REQUEST;

    public DashboardTab(ToolbarFragmentActivity activity) {
        super(activity);
    }

    @Override
    public String getFragmentDequeKey() {
        return KEY_FRAGMENT_DEQUE;
    }

    @Override
    public String getHomeFragmentTag() {
        return TAG_FRAGMENT_HOME;
    }

    @Override
    public PelvizoFragment createHomeFragment() {
        return new DashboardFragmentHome();
    }

    /**
     * The tab number, boxed to Integer because getTab returns Object.
     */
    @Override
    public Object getTab() {
        return 1;
    }

    /**
     * Only the home tag is handled, by popping back to home without animation; any other page is
     * logged and ignored.
     */
    @Override
    public void goToPage(String page) {
        if (TAG_FRAGMENT_HOME.equals(page)) {
            goBackToHome(false);
        } else {
            log("no support for going to page " + page);
        }
    }

    /**
     * The arguments are dropped, since home is the only page reachable this way.
     */
    @Override
    public void goToPage(String page, Bundle arguments) {
        goToPage(page);
    }

    /**
     * With storage granted, the full warranty PDF of the warranty page on screen is opened: the
     * local copy when there is one, else it is downloaded from the warranty URL.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers to other request codes are ignored here, as are answers that arrive after the
        // activity began finishing.
        if (requestCode != REQUEST_PERMISSION_STORAGE || activity.isFinishing()) {
            return;
        }
        // An empty result array means the request was cancelled; only the first permission's
        // result is checked.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The PDF opens only if a warranty page is still on top. If the user has moved on, the
        // grant is not acted on now.
        PelvizoFragment current = getCurrentFragment();
        if (current instanceof DashboardFragmentWarrantyInfo && current.getArguments() != null) {
            Bundle args = current.getArguments();
            // The filename and URL are the ones onClickWarrantyInfo stored, so this works only for
            // a warranty page pushed by this tab.
            Util.downloadAndOpenPDF(activity, args.getString(DashboardFragmentWarrantyInfo.ARG_WARRANTY_FILENAME),
                    args.getString(DashboardFragmentWarrantyInfo.ARG_WARRANTY_URL));
        }
    }

    /**
     * Both branches pass false to goBack. They differ only in whether the 0, 0 overload is used,
     * which gives the back callbacks below their pop without animation.
     */
    private void goBackFromPage(boolean animated) {
        if (animated) {
            goBack(false);
        } else {
            goBack(false, 0, 0);
        }
    }

    /* DashboardFragmentHome.Callback */

    @Override
    public void onClickWarrantyInfo(WarrantyResponse warrantyResponse, String localPayload, String localFilename) {
        PelvizoFragment fragment = new DashboardFragmentWarrantyInfo();
        Bundle args = new Bundle();
        // The response travels as a Serializable, so WarrantyResponse must stay Serializable.
        // localPayload fills the URL slot, which onRequestPermissionResult reads back to download
        // the PDF.
        args.putSerializable(DashboardFragmentWarrantyInfo.ARG_WARRANTY_INFO, warrantyResponse);
        args.putString(DashboardFragmentWarrantyInfo.ARG_WARRANTY_URL, localPayload);
        args.putString(DashboardFragmentWarrantyInfo.ARG_WARRANTY_FILENAME, localFilename);
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_WARRANTY, false);
    }

    @Override
    public void onClickMVPCard(ArrayList<ServiceContractItem> mvpInfo, String selectedCertificate) {
        PelvizoFragment fragment = new DashboardFragmentMVP();
        Bundle args = new Bundle();
        // The contracts go in as one string from ServiceContractItem.serializeList, which the page
        // must parse back; selectedCertificate is passed as the contract number to show.
        args.putString(DashboardFragmentMVP.ARG_VEHICLE_CONTRACTS, ServiceContractItem.serializeList(mvpInfo));
        args.putString(DashboardFragmentMVP.ARG_VEHICLE_CONTRACT_NUMBER_TO_SHOW, selectedCertificate);
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_MVP, false);
    }

    @Override
    public void onClickVehicleSpecsCard(VehicleClassEquipmentDetails vehicleSpecsInfo, PelvizoPaint vehiclePaintInfo) {
        PelvizoFragment fragment = new DashboardFragmentVehicleSpecs();
        Bundle args = new Bundle();
        // The specs are required, since a null object throws at serialize. The specs use their own
        // serialize while the paint uses Gson, so each must be read back with the matching method.
        args.putString(DashboardFragmentVehicleSpecs.ARG_VEHICLE_INFO, vehicleSpecsInfo.serialize());
        // The paint is optional; without it the page shows its "none available" row.
        if (vehiclePaintInfo != null) {
            args.putString(DashboardFragmentVehicleSpecs.ARG_VEHICLE_PAINT_INFO, new Gson().toJson(vehiclePaintInfo));
        }
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_VEHICLE_SPECS, false);
    }

    @Override
    public void onClickBluetoothPairing() {
        // The pairing overview page takes no arguments.
        goForwardToPage(new DashboardFragmentBluetoothPair(), TAG_FRAGMENT_BLUETOOTH, false);
    }

    /* Back from the card pages: true from the toolbar's back button (animated), false when the
       page closes itself, e.g. on a vehicle change (no animation). */

    @Override
    public void onWarrantyInfoGoBack(boolean shouldFinishFragment) {
        goBackFromPage(shouldFinishFragment);
    }

    @Override
    public void onGoBackDashboardMVP(boolean fromBackButton) {
        goBackFromPage(fromBackButton);
    }

    @Override
    public void onVehicleSpecsGoBack(boolean shouldFinishFragment) {
        goBackFromPage(shouldFinishFragment);
    }

    @Override
    public void onGoBackDashboardBluetooth(boolean fromBackButton) {
        goBackFromPage(fromBackButton);
    }

    /* Bluetooth pairing: vehicle, then system, then phone, then the instructions. */

    @Override
    public void onClickBluetoothPairingInstruction() {
        // First pairing step: the vehicle page takes no arguments and reports brand, year and
        // model to onSelectSystemClicked.
        goForwardToPage(new BluetoothPairingFragmentVehicle(), TAG_FRAGMENT_BT_VEHICLE, false);
    }

    @Override
    public void onSelectSystemClicked(String brand, int year, String model) {
        PelvizoFragment fragment = new BluetoothPairingFragmentSystem();
        Bundle args = new Bundle();
        // These keys are inline literals, not shared constants, so they must match exactly the
        // keys the pairing pages read.
        args.putString("key_arg_bt_pair_brand", brand);
        args.putInt("key_arg_bt_pair_year", year);
        args.putString("key_arg_bt_pair_model", model);
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_BT_SYSTEM, false);
    }

    @Override
    public void onSelectPhoneClicked(String brand, int year, String model, String salesCode, String systemName, String rseId) {
        PelvizoFragment fragment = new BluetoothPairingFragmentPhone();
        Bundle args = new Bundle();
        // The vehicle choice is repeated, and the system's sales code, name and rse id are added,
        // so the phone page holds the whole selection.
        args.putString("key_arg_bt_pair_brand", brand);
        args.putInt("key_arg_bt_pair_year", year);
        args.putString("key_arg_bt_pair_model", model);
        args.putString("key_arg_bt_pair_sales_code", salesCode);
        args.putString("key_arg_bt_pair_system_name", systemName);
        args.putString("key_arg_bt_pair_rse_system_id", rseId);
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_BT_PHONE, false);
    }

    @Override
    public void onShowInstructionsClicked(String osId, String deviceId, String rseSystemId, String systemId) {
        // The last step starts a separate activity instead of pushing a page, so the pairing pages
        // stay on this tab's stack beneath it.
        Intent intent = new Intent(activity, BluetoothPairingInstructionsActivity.class);
        // osId goes under the instance id key and systemId under the instance system id key; the
        // rse key is the same one the phone page received.
        intent.putExtra("key_arg_bt_pair_instance_id", osId);
        intent.putExtra("key_arg_bt_pair_device_id", deviceId);
        intent.putExtra("key_arg_bt_pair_rse_system_id", rseSystemId);
        intent.putExtra("key_arg_bt_pair_instance_system_id", systemId);
        activity.startActivity(intent);
    }
}
