package com.pelvizo.companion.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fiat.companion.R;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.dealer.oss.servicemodals.OSSActivityModalUnsupportedDealer;
import com.pelvizo.companion.statemanagement.UserManagerInterface;

/**
 * Shared parts of the service scheduling modals: the dealership block they show, and the checks
 * made before an appointment can be booked.
 */
public final class OSSModalUtil {

    /** Request code of the unsupported-dealer modal started by scheduleAppointment. */
    public static final int REQUEST_UNSUPPORTED_DEALER = 7101;

    public interface Callback {
        /** The appointment can be booked. */
        void passedChecks();
    }

    private OSSModalUtil() {
    }

    /**
     * Fills the dealership block of a modal from the extras its start method put in (header, name,
     * address, city line, phone).
     */
    public static void populateModalDealershipInformation(Activity activity, View root, Bundle extras) {
        setText(root, R.id.oss_modal_dealer_header_text, extras.getString("dealer_header_text_key"));
        setText(root, R.id.oss_modal_dealer_name, extras.getString("dealer_name_key"));
        setText(root, R.id.oss_modal_dealer_address, extras.getString("dealer_address_key"));
        setText(root, R.id.oss_modal_dealer_city, extras.getString("dealer_city_key"));
        setText(root, R.id.oss_modal_dealer_phone, extras.getString("dealer_phone_key"));
    }

    /**
     * Booking needs a dealer that schedules online. For a dealer that doesn't, the
     * unsupported-dealer modal opens (its answer comes to the activity's onActivityResult);
     * otherwise the callback hears that the checks passed.
     */
    public static void scheduleAppointment(Activity activity, UserManagerInterface user, PelvizoDealer dealer,
                                           Callback callback) {
        if (dealer != null && !dealer.supportsOSS()) {
            boolean preferred = user != null && user.getPreferredDealer() != null
                    && dealer.getDealerCode().equals(user.getPreferredDealer().getDealerCode());
            OSSActivityModalUnsupportedDealer.startForResultWithDealer(activity, dealer, preferred,
                    REQUEST_UNSUPPORTED_DEALER);
            return;
        }
        callback.passedChecks();
    }

    private static void setText(View root, int id, String text) {
        TextView view = root.findViewById(id);
        if (view != null) {
            view.setText(text);
            view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
