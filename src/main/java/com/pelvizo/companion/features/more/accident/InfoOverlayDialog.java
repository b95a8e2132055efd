/*
 * Shows a full-screen overlay whose layout resource id and background color come from the
 * arguments Bundle that newInstance builds. onCreateView inflates that layout and wires whichever
 * known buttons it contains to onClick. Continue and the cancel or close buttons dismiss the
 * overlay and report to the optional InfoOverlayCallback set through setCallback, while the
 * remaining buttons request location permission or start a phone call. A permission result for the
 * collision-shop request code becomes an OK result on the host activity, carrying whether access
 * was granted, and the activity then finishes.
 */
package com.pelvizo.companion.features.more.accident;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.util.Util;

public class InfoOverlayDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Request code handed to PermissionsManager in onClick and matched again in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSION_COLLISION_SHOP_LOCATION = 101;

    public interface InfoOverlayCallback {
        void overlayDismissed();
        void overlayContinue();
    }

    static final String FCA_CLAIMS = "1-800-555-0100";

    static final String
            ARGS_REF_ID = "ARGSREFID",
            ARGS_BACKGROUND = "ARGSBACKGROUND";

    /**
     * Both factories store their values in the arguments Bundle rather than in fields, so the
     * values survive the fragment being recreated.
     */
    public static InfoOverlayDialog newInstance(int refId, int background) {
        InfoOverlayDialog overlayDialog = new InfoOverlayDialog();
        Bundle args = new Bundle();
        args.putInt(ARGS_REF_ID,refId);
        args.putInt(ARGS_BACKGROUND,background);
        overlayDialog.setArguments(args);
        return overlayDialog;
    }

    public static InfoOverlayDialog newInstance(int refId) {
        InfoOverlayDialog overlayDialog = new InfoOverlayDialog();
        Bundle args = new Bundle();
        args.putInt(ARGS_REF_ID,refId);
        // Same value as the fallback read in onCreateView, so both factories give the same
        // background when none is chosen.
        args.putInt(ARGS_BACKGROUND, -13549487);
        overlayDialog.setArguments(args);
        return overlayDialog;
    }

    /**
     * Optional; every use is null-checked, so an overlay without a callback just dismisses itself.
     */
    private InfoOverlayCallback callback;

    private View continueBtn,cancelBtn,closeBtn;

    /**
     * Set during inflation when the layout contains the claims button; onClick then uses it to
     * choose which roadside number to dial.
     */
    private boolean hasCompanyCarFields = false;

    public void setCallback(InfoOverlayCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() is not null-checked, so the dialog must be created through newInstance.
        int layoutRefId = getArguments().getInt(ARGS_REF_ID);

        final View layout = inflater.inflate(layoutRefId, null);

        // Each lookup may return null because different layouts carry different subsets of these
        // buttons; only the buttons present get the listener.
        continueBtn = layout.findViewById(R.id.continue_button);
        if (continueBtn!=null) {
            continueBtn.setOnClickListener(this);
        }
        cancelBtn = layout.findViewById(R.id.cancel_button);
        if (cancelBtn!=null) {
            cancelBtn.setOnClickListener(this);
        }
        closeBtn = layout.findViewById(R.id.img_frg_assit_accident_intro_close);
        if (closeBtn!=null) {
            closeBtn.setOnClickListener(this);
        }
        final View guestCloseBtn = layout.findViewById(R.id.fragment_garage_guest_close);
        if (guestCloseBtn!=null) {
            guestCloseBtn.setOnClickListener(this);
        }
        final View repairBtn = layout.findViewById(R.id.roadside_assistance_repair_button);
        if (repairBtn!=null) {
            repairBtn.setOnClickListener(this);
        }

        final View callBtn = layout.findViewById(R.id.roadside_assistance_call_button);
        if( callBtn != null){
            callBtn.setOnClickListener(this);
        }

        final View claimsBtn = layout.findViewById(R.id.roadside_assistance_call_fca_claims_button);
        if( claimsBtn != null){
            claimsBtn.setOnClickListener(this);
            hasCompanyCarFields = true;
        }

        final int bg = getArguments().getInt(ARGS_BACKGROUND,-13549487);

        // getDialog() must be non-null here, so the fragment has to be shown as a dialog rather
        // than embedded in a layout.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(bg));
        return layout;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Skips setting a result on an activity that is already closing.
        if (getActivity().isFinishing()) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PERMISSION_COLLISION_SHOP_LOCATION: {
                Intent intent = new Intent();
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    intent.putExtra("location_search_arg_location_permissions_granted", true);
                } else {
                    intent.putExtra("location_search_arg_location_permissions_granted", false);
                }
                // RESULT_OK is sent whether or not access was granted; the boolean extra is what
                // tells the caller if location may be used.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                return;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.continue_button:
                dismiss();
                if (callback!=null) {
                    callback.overlayContinue();
                }
                break;
            case R.id.cancel_button:
                //intentional fall through
            case R.id.img_frg_assit_accident_intro_close:
                //intentional fall through
            case R.id.fragment_garage_guest_close:
                dismiss();
                if (callback!=null) {
                    callback.overlayDismissed();
                }
                break;
            case R.id.roadside_assistance_repair_button:
                AnalyticsUtil.adobeTrackAction("findCertifiedShop", true, "findCertifiedShop",
                        "default", null);
                // The cast requires the host activity to be an AppCompatActivity, or it throws.
                // The overlay dismisses right after asking, without waiting for the answer.
                PermissionsManager.getPermission((AppCompatActivity) getActivity(), REQUEST_PERMISSION_COLLISION_SHOP_LOCATION, R.string.FindACollisionShop_Header_Title, R.string.App_Permission_Location_Body, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
                dismiss();
                break;
            case R.id.roadside_assistance_call_button:
                // Example: a layout that also contains the claims button has set
                // hasCompanyCarFields during inflation, so this button dials the fixed fleet
                // number instead of the current brand's number.
                String phoneNumber = BrandUtil.getBrandRoadsideAssistancePhoneNumber(PelvizoApp.getInstance().getCurrentBrand());
                // If this is a fleet vehicle, override the brand roadside number with the fleet number
                if (hasCompanyCarFields) {
                    phoneNumber = "1-800-555-0142";
                }
                Util.makePhoneCallIntent(phoneNumber, getActivity(), String.format(getString(R.string.PhoneCall_NotSupported_RoadsideAssistance_Body), phoneNumber), null);
                break;
            case R.id.roadside_assistance_call_fca_claims_button:
                // Uses the same message string as the roadside call, formatted with the claims
                // constant instead of the roadside number.
                Util.makePhoneCallIntent(FCA_CLAIMS, getActivity(), String.format(getString(R.string.PhoneCall_NotSupported_RoadsideAssistance_Body), FCA_CLAIMS), null);
                break;
        }
    }

}
