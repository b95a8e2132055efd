/*
 * Shows a vehicle that matched a VIN but has no owner on the account, with a message asking the
 * user to call a brand phone number. onCreate binds the layout views and fills them in. It builds
 * that message with getSpannableString, whose number span uses callNumberListener to start a call.
 * The year, make, model, vmi, image helpers and done listener are inherited from
 * AddVehicleFoundBaseActivity, and super.onCreate runs before any of them is read.
 */
package com.pelvizo.companion.features.more.garage.vehicle.found;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.Locale;

public class AddVehicleFoundActivityNoOwner extends AddVehicleFoundBaseActivity
{
    private CustomFontTextView mainBodyTv;
    private CustomFontTextView vehicleDetailsTv;
    private CallToActionButton doneButton;
    private CustomFontTextView nickNameTextView;
    private CustomFontTextView vinTextView;

    /**
     * Looks the number up again at tap time from the current user's current vehicle brand, the
     * same lookup getSpannableString uses, so the dialed number matches the highlighted text. The
     * third argument is the PhoneCall_NotSupported string with the number substituted by
     * String.format.
     */
    private NoUnderlineClickableSpan callNumberListener = new NoUnderlineClickableSpan()
    {
        @Override
        public void onClick(final View v)
        {
            final String phoneNumber = BrandUtil.getBrandVINPhoneNumber(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand());

            Util.makePhoneCallIntent(
                    phoneNumber,
                    AddVehicleFoundActivityNoOwner.this,
                    String.format(AddVehicleFoundActivityNoOwner.this.getString(R.string.PhoneCall_NotSupported_RoadsideAssistance_Body), phoneNumber),
                    null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_garage_vehicle_no_owner);

        titleBarTV = (CustomFontTextView) findViewById(R.id.pelvizo_toolbar_title);
        titleBarTV.setText("VEHICLE FOUND");
        titleBarTV.setContentDescription(getString(R.string.vehicle_found_heading));

        mainBodyTv = (CustomFontTextView) findViewById(R.id.garage_no_owner_warning_tv);
        vehicleDetailsTv = (CustomFontTextView) findViewById(R.id.garage_vehicle_no_owner_tv);

        vehicleImage = (ImageView) findViewById(R.id.garage_vehichle_no_owner_image);

        doneButton = (CallToActionButton) findViewById(R.id.garage_vehicle_no_owner_btn);


        nickNameTextView = (CustomFontTextView) findViewById(R.id.garage_vehichle_name);
        vinTextView = (CustomFontTextView) findViewById(R.id.garage_vehicle_vin);

        SpannableString spannableString = getSpannableString();

        // LinkMovementMethod routes taps to the ClickableSpan on the phone number; without it the
        // span is drawn but a tap does nothing.
        mainBodyTv.setMovementMethod(LinkMovementMethod.getInstance());
        mainBodyTv.setText(spannableString);

        // make the details match case
        year = year.toLowerCase();
        make = make.toLowerCase();
        model = model.toLowerCase();

        // When vmi is null the nickname and VIN views keep their layout defaults; only the year,
        // make and model line below is always filled.
        String vehicleDisplayNickName;
        if (vmi != null)
        {
            vehicleDisplayNickName = vmi.getNickname();
            nickNameTextView.setText(vehicleDisplayNickName);

            if (vmi.isValidVINVehicle())
            {
                vinTextView.setText(String.format(Locale.US, getString(R.string.Garage_Vehicle_Vin), vmi.getVIN()));
            }

            // The VIN view is set to GONE, not just left empty, when isValidVINVehicle is false,
            // so it takes no layout space.
            vinTextView.setVisibility(vmi.isValidVINVehicle() ? View.VISIBLE : View.GONE);
        }

        // Year, make and model must be non-null, since toLowerCase is called on each above.
        String vehicleDetails = Util.toCamelCase(year + " " + make + " " + model);
        vehicleDetailsTv.setText(vehicleDetails);
        doneButton.setButtonText("DONE");
        // doneListener is inherited; this class declares none.
        doneButton.setOnClickListener(doneListener);
        ((CustomFontTextView) findViewById(R.id.garage_vehicle_owner_tv)).setVisibility(View.GONE);

        setImage();
    }

    /**
     * Applies three spans over the same range, from prefix.length() to prefix.length() +
     * num.length(); with a 14-character number and a prefix of length P that is characters P
     * through P+13. The number must be non-null, since num.length() is called.
     */
    private SpannableString getSpannableString()
    {
        String num = BrandUtil.getBrandVINPhoneNumber(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand());
        final String prefix = "We found a vehicle that matches the VIN provided, but there is no owner on the account.  If you're the owner of this vehicle, please call ";
        final String text = prefix
                + num
                + " so we can update the ownership status on your account.";
        SpannableString ss = new SpannableString(text);

        // the phone number is clickable, brand colored and bold
        ss.setSpan(callNumberListener, prefix.length(), prefix.length() + num.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand()))), prefix.length(), prefix.length() + num.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD), prefix.length(), prefix.length() + num.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }
}
