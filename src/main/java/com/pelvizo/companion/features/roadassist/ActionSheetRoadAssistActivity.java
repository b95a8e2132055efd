package com.pelvizo.companion.features.roadassist;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.ActionSheetDialogActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.ActionSheetDialog;
import com.pelvizo.companion.views.CallToActionButton;

/**
 * An action sheet style dialog to work out phone number (Dodge vs Jeep)
 * and ask for location permissions if user wants to find a collision shop
 */
public class ActionSheetRoadAssistActivity extends ActionSheetDialogActivity {

    /**
     * Dialled only by the claims button, which appears only for company cars.
     */
    public static final String FCA_CLAIMS_PHONE_NUMBER = "1-800-555-0101"; //For FCA claims phone number.
    /**
     * Replaces the brand roadside number on the Call Now button whenever the current vehicle is a
     * company car.
     */
    public static final String COMPANY_CAR_PHONE_NUMBER = "1-800-555-0100"; //For Company Car phone number.

    /**
     * shopButton is assigned only for non-company cars, so it stays null on the company-car
     * layout.
     */
    CallToActionButton callButton, accidentButton, shopButton;

    public static final int REQUEST_PERMISSION_COLLISION_SHOP_LOCATION = 1;

    /**
     * Assigned only in getContentLayout(), and stays null when there is no signed-in user or no
     * current vehicle. Every branch below that reads it must allow for null.
     */
    VehicleManagerInterface currentVehicle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Tap on the Call Now button
        callButton = (CallToActionButton) findViewById(R.id.roadside_assistance_call_button);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phoneNumber = BrandUtil.getBrandRoadsideAssistancePhoneNumber(PelvizoApp.getInstance().getCurrentBrand());
                // A null vehicle falls back to the brand number chosen above.
                if (currentVehicle != null && currentVehicle.isCompanyCar()) { // display Company Car phone number for company car vehicles.
                    phoneNumber = ActionSheetRoadAssistActivity.COMPANY_CAR_PHONE_NUMBER;
                }
                // The rationale shows the same number that will be dialled.
                String phoneCallRationale = String.format(getString(R.string.PhoneCall_NotSupported_RoadsideAssistance_Body), phoneNumber);

                // Start the phone call, with a message for devices that can't make calls.
                Util.makePhoneCallIntent(phoneNumber, ActionSheetRoadAssistActivity.this, phoneCallRationale, null);
            }
        });

        //Tap on the accident button
        accidentButton = (CallToActionButton) findViewById(R.id.roadside_assistance_accident_button);
        accidentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Return the accident action once the action sheet is dismissed
                getActionSheet().setActionSheetListener(new ActionSheetDialog.ActionSheetListener() {
                    @Override
                    public void onActionSheetShown() {
                    }

                    @Override
                    public void onActionSheetDismissed() {
                        //All transactions done in Parent activity to handle retrieving result data
                        // we'll send the return as a success but with no operation.
                        Intent resultData = new Intent();
                        // The parent tells the actions apart by this value: 1 means the accident
                        // button, 0 means the collision-shop flow in onRequestPermissionsResult.
                        resultData.putExtra("key_road_side_assist_action_click", 1);
                        setResult(RESULT_OK, resultData);
                        finish();
                        overridePendingTransition(R.anim.stay, R.anim.slide_out_up_fast);
                    }
                });
                // Dismiss and update activity with action listener
                getActionSheet().dismiss();
            }
        });

        // With no current vehicle, neither button below is wired up.
        if(currentVehicle != null){
            // This test must match the one in getContentLayout(). The shop button exists only in
            // activity_roadassist and the claims button only in activity_roadassist_company_car.
            if (!currentVehicle.isCompanyCar()) {
                //Tap on the find a collision shop button
                shopButton = (CallToActionButton) findViewById(R.id.roadside_assistance_repair_button);
                shopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Analytics
                        AnalyticsUtil.adobeTrackAction("findCertifiedShop", true, "findCertifiedShop", "default", null);

                        //Setting up permissions to read Location when collision request is tapped
                        PermissionsManager.getPermission(ActionSheetRoadAssistActivity.this,
                                REQUEST_PERMISSION_COLLISION_SHOP_LOCATION,
                                R.string.FindACollisionShop_Header_Title,
                                R.string.App_Permission_Location_Body,
                                new String[]{
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION});
                    }
                });
            } else { // display Call FCA claims for Company Car
                CallToActionButton fcaClaimsNumberButton = (CallToActionButton) findViewById(R.id.roadside_assistance_call_fca_claims_button);
                fcaClaimsNumberButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String phoneCallRationale = String.format(getString(R.string.PhoneCall_NotSupported_RoadsideAssistance_Body), ActionSheetRoadAssistActivity.COMPANY_CAR_PHONE_NUMBER);
                        Util.makePhoneCallIntent(ActionSheetRoadAssistActivity.FCA_CLAIMS_PHONE_NUMBER, ActionSheetRoadAssistActivity.this, phoneCallRationale, null);
                    }
                });
            }
        }

        //Legal Text
        TextView legalText = findViewById(R.id.document_details);
        // Replaces the layout's text with its "#B...#" markers resolved into styled runs.
        legalText.setText(styleString(legalText.getText().toString()));
    }

    /**
     * Choose a layout depending on vehicle type
     */
    @Override
    public int getContentLayout() {
        // Runs as a side effect of choosing the layout, and caches the vehicle for onCreate. The
        // click handlers read it later without fetching it again.
        PelvizoApp pelvizoApp = PelvizoApp.getInstance();
        UserManagerInterface user = pelvizoApp.getCurrentUser();
        if(user != null) {
            currentVehicle = user.getCurrentVehicle();
            if (currentVehicle != null && currentVehicle.isCompanyCar()) {
                return R.layout.activity_roadassist_company_car;
            }
        }
        return R.layout.activity_roadassist;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Skips the result if the activity is already on its way out, so setResult and finish are
        // not repeated.
        if (isFinishing()) return;

        //All transactions done in Parent activity to handle retrieving result data
        switch (requestCode) {
            case REQUEST_PERMISSION_COLLISION_SHOP_LOCATION:
                Intent resultData = new Intent();
                // An empty grantResults, as from a cancelled request, counts as denied. Only the
                // first entry is checked. For the shop request that entry is
                // ACCESS_COARSE_LOCATION, the first permission in the array.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    resultData.putExtra("location_search_arg_location_permissions_granted",
                            true);
                } else {
                    resultData.putExtra("location_search_arg_location_permissions_granted",
                            false);
                }
                // 0 marks the collision-shop flow; the accident button sends 1.
                resultData.putExtra("key_road_side_assist_action_click", 0);
                // we'll send the return as a success, but has no operation.
                setResult(RESULT_OK, resultData);
                finish();
                overridePendingTransition(R.anim.stay, R.anim.slide_out_up_fast);
                break;
        }
    }

    /**
     * Shows text between "#B" and "#" in bold black.
     */
    private SpannableStringBuilder styleString(String str) {

        // Empty input gives null, not an empty builder. The caller passes the result straight to
        // setText.
        if (str.length() == 0) {
            return null;
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Index of the last source character already consumed, so -1 means nothing has been copied
        // yet.
        int pos = -1;
        for (int i = 0; i < str.length(); i++) {

            if(str.charAt(i) == '#' && str.charAt(i + 1) == 'B') {
                // Copies the plain text between the previous marker and this "#B".
                ssb.append(str.substring(pos + 1, i));
                int start = i + 2;
                // The styled run ends at the next '#'. For "x#Bbold#y", start is 3 and end is 7,
                // so "bold" becomes output characters 1 to 5.
                int end = str.indexOf('#', start);
                if (end != -1) {
                    int len = ssb.length();
                    ssb.append(str.substring(start, end));
                    // Both spans cover only the text just appended. Exclusive bounds stop later
                    // appends from widening them.
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), len, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ForegroundColorSpan(Color.BLACK), len, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Moves past the closing '#'. With the loop's own increment, the scan
                    // continues two characters after it.
                    i = end + 1;
                    pos = end;
                }
            }

        }
        if (pos < str.length()) {
            // Copies the tail after the last closing '#'. In the example this is "y", giving
            // "xboldy".
            ssb.append(str.substring(pos + 1));
        }

        return ssb;
    }
}
