package com.pelvizo.companion.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.maintenance.MaintenanceFragmentSectionTabs;
import com.pelvizo.companion.features.more.garage.vehicle.add.AddVehicleActivity;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.startup.LandingActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;

/**
 * Moves between the app's main places: app entry, the tabs of MainActivity, adding a vehicle,
 * the dealer and appointment flows (YourDealerActivity), and back to landing on sign-out.
 */
public final class NavigationUtil {

    /** YourDealerActivity's "fragment_type" values. */
    private static final int DEALER_SELECT_DEALER = 0;
    private static final int DEALER_EDIT_APPOINTMENT = 3;
    private static final int DEALER_MAKE_APPOINTMENT = 4;

    private NavigationUtil() {
    }

    /** Enters the app: without a current vehicle to AddVehicleActivity, else to MainActivity. */
    public static void handleAppEntry(Activity activity) {
        handleAppEntry(activity, null);
    }

    /**
     * Enters the app; with a VIN from a recalls push notification MainActivity opens that
     * vehicle's recalls.
     */
    public static void handleAppEntry(Activity activity, String recallsPushVin) {
        UserManagerInterface user = PelvizoApp.getInstance().getCurrentUser();
        Intent intent;
        if (user == null || user.getCurrentVehicle() == null) {
            intent = new Intent(activity, AddVehicleActivity.class);
        } else {
            intent = new Intent(activity, MainActivity.class);
            if (!TextUtils.isEmpty(recallsPushVin)) {
                intent.putExtra(MainActivity.ARG_RECALLS_PN_VIN, recallsPushVin);
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** Signs the current user out and returns to the landing screen, closing every other screen. */
    public static void signOutToLanding(Activity activity) {
        PelvizoApp.getInstance().signOutCurrentUser();
        Intent intent = new Intent(activity, LandingActivity.class);
        intent.putExtra(LandingActivity.ARG_STARTED_BY_ACTIVITY, LandingActivity.STARTED_BY_NONSPLASHACTIVITY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Shows a tab of MainActivity and, with a fragment tag, that page in it. restart starts
     * MainActivity afresh (on its first tab) instead of bringing the running one forward.
     */
    public static void goToNavigationTab(int tab, String fragmentTag, Activity activity, boolean restart) {
        goToNavigationTab(tab, fragmentTag, null, activity, restart);
    }

    /** As above, handing the page its arguments. */
    public static void goToNavigationTab(int tab, String fragmentTag, Bundle arguments, Activity activity, boolean restart) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(MainActivity.KEY_DEEP_LINK_TAB, tab);
        if (fragmentTag != null) {
            intent.putExtra(MainActivity.KEY_DEEP_LINK_FRAGMENT_TAG, fragmentTag);
        }
        if (arguments != null) {
            intent.putExtra(MainActivity.KEY_DEEP_LINK_FRAGMENT_BUNDLE, arguments);
        }
        if (restart) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        activity.startActivity(intent);
        if (!(activity instanceof MainActivity)) {
            activity.finish();
        }
    }

    public static void goToAddVehicle(Activity activity) {
        activity.startActivity(new Intent(activity, AddVehicleActivity.class));
    }

    /**
     * Opens the recalls of the vehicle with this VIN (selecting it when it is in the garage).
     * restart as in goToNavigationTab.
     */
    public static void goToRecallsFromPushNotification(Activity activity, boolean restart, String vin) {
        UserManagerInterface user = PelvizoApp.getInstance().getCurrentUser();
        if (user != null && vin != null && user.getGarage() != null) {
            for (String garageVin : user.getGarage().keySet()) {
                if (garageVin.equalsIgnoreCase(vin)) {
                    if (user.getCurrentVehicle() == null || !garageVin.equals(user.getCurrentVehicle().getVIN())) {
                        user.switchCurrentlySelectedVehicleTo(garageVin);
                    }
                    break;
                }
            }
        }
        goToNavigationTab(2, MaintenanceFragmentSectionTabs.TAG_RECALLS, activity, restart);
    }

    /** Starts booking a service appointment: with a dealer at it, else by choosing one first. */
    public static void goToMakeOSSAppt(Activity activity, PelvizoDealer dealer) {
        Intent intent = new Intent(activity, YourDealerActivity.class);
        intent.putExtra("fragment_type", dealer != null ? DEALER_MAKE_APPOINTMENT : DEALER_SELECT_DEALER);
        activity.startActivity(intent);
    }

    /**
     * Starts booking a service appointment at the preferred dealer, from an earlier appointment
     * (args "key_appointment_info", the serialized OSSApptInfo) when there is one.
     */
    public static void goToMakeOSSAppt(Activity activity, Bundle args, PelvizoDealer dealer) {
        Intent intent = new Intent(activity, YourDealerActivity.class);
        intent.putExtra("fragment_type", DEALER_MAKE_APPOINTMENT);
        if (args != null) {
            intent.putExtra("appointment_object", args.getString("key_appointment_info"));
        }
        activity.startActivity(intent);
    }

    /** Reschedules an appointment (args "key_appointment_info", the serialized OSSApptInfo). */
    public static void goToEditOSSAppt(Activity activity, Bundle args) {
        Intent intent = new Intent(activity, YourDealerActivity.class);
        intent.putExtra("fragment_type", DEALER_EDIT_APPOINTMENT);
        intent.putExtra("appointment_object", args.getString("key_appointment_info"));
        activity.startActivity(intent);
    }

    /** Opens dealer selection (to pick a dealer for service). */
    public static void goToOpenSelectDealerScreen(Activity activity, Bundle args) {
        Intent intent = new Intent(activity, YourDealerActivity.class);
        intent.putExtra("fragment_type", DEALER_SELECT_DEALER);
        if (args != null) {
            intent.putExtras(args);
        }
        activity.startActivity(intent);
    }
}
