/*
 * Shows the vehicle contact section heading with a tick icon and an underlined edit link, and
 * passes taps on that link to a VehicleContactInfoListener. All three constructors run initView,
 * which inflates the layout, finds the heading, edit label and icon, and underlines the label. The
 * host controls the heading colour and the visibility of the icon and link. It must register a
 * listener with setVehicleContactInfoListener before the link is tapped, because onClick invokes
 * it directly.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fiat.companion.R;

@SuppressWarnings({"unused", "WeakerAccess"})
public class OssVehicleContactInfoView extends LinearLayout implements View.OnClickListener {

    private CustomFontTextView mTxvHeading, mTxvEdit;
    private ImageView mImgTickIcon;
    private VehicleContactInfoListener mVehicleContactInfoListener;

    public OssVehicleContactInfoView(Context context) {
        super(context, null);
        initView(context, null);
    }

    public OssVehicleContactInfoView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initView(context, attrs);
    }

    public OssVehicleContactInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }


    private void initView(Context context, AttributeSet attrs) {

        View mContainerView = LayoutInflater.from(getContext()).inflate(R.layout.vw_oss_vehicle_contact_info, this);

        mTxvHeading = mContainerView.findViewById(R.id.txv_oss_vehicle_contact_info_heading);
        mTxvEdit = mContainerView.findViewById(R.id.txv_oss_vehicle_contact_info_edit);
        // The label text comes from the inflated layout; the UnderlineSpan runs from index 0 to
        // the full length, so the whole label is underlined.
        SpannableString underlinedEdit = new SpannableString(mTxvEdit.getText().toString());
        underlinedEdit.setSpan(new UnderlineSpan(), 0, mTxvEdit.getText().toString().length(), 0);
        mTxvEdit.setText(underlinedEdit);

        mImgTickIcon = mContainerView.findViewById(R.id.img_vw_oss_vehicle_contact_info_tick_icon);
        mTxvEdit.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // Only the edit label has this view as its click listener, so this single case covers
        // every click that arrives.
        switch (view.getId()) {
            case R.id.txv_oss_vehicle_contact_info_edit:
                mVehicleContactInfoListener.onVehicleContactInfoEditBtnClick();
                break;
        }
    }

    public void setHeadingColor(int color) {
        mTxvHeading.setTextColor(color);
    }

    public void showTickIcon(int visibility) {
        mImgTickIcon.setVisibility(visibility);
    }

    // The visibility argument is a View constant; with View.GONE the link takes no space in the
    // row.
    public void showEditButton(int visibility) {
        mTxvEdit.setVisibility(visibility);
    }

    // Passing null leaves the current listener unchanged instead of clearing it.
    public void setVehicleContactInfoListener(VehicleContactInfoListener listener) {
        if (listener != null) {
            mVehicleContactInfoListener = listener;
        }
    }

    public interface VehicleContactInfoListener {
        void onVehicleContactInfoEditBtnClick();
    }
}
