/*
 * A header for choosing a vehicle: it shows up to two vehicles, each as an image, a name and a
 * VIN, plus a show-all button, and reports taps to one listener. setVehicles1Data and
 * setVehicles2Data fill a slot and keep its VehicleManagerInterface. onClick later passes that
 * object back, so the listener learns which vehicle was chosen. All seven tap targets share one
 * onClick that routes by view id. The visibility setters hide the second slot, the button or the
 * whole body, and their calls interact because several of them touch the same button.
 */
package com.pelvizo.companion.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fiat.companion.R;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;

public class OssSelectVehicleView extends RelativeLayout implements View.OnClickListener {
    private ImageView mImgVehicle1;
    private CustomFontTextView mTxvVehicleName;
    private CustomFontTextView mTxvVehicleVIN;

    private ImageView mImgVehicle2;
    private CustomFontTextView mTxvVehicleName2;
    private CustomFontTextView mTxvVehicleVIN2;

    private CallToActionButton mBtnShowAllVehicle;
    private RelativeLayout mMainView;

    /**
     * Must be set before any tap, because onClick calls it without a null check.
     */
    private OssSelectVehicleViewListener mCallback;

    /**
     * Null until the matching setter runs, so a tap on an empty slot passes null to the listener.
     */
    private VehicleManagerInterface mVehicleData1;
    private VehicleManagerInterface mVehicleData2;

    public OssSelectVehicleView(Context context) {
        super(context, null);
        initView(context);
    }

    public OssSelectVehicleView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initView(context);
    }

    public OssSelectVehicleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_oss_select_vehicle, this);

        mImgVehicle1 = rootView.findViewById(R.id.img_vw_oss_select_vehicle);
        mImgVehicle2 = rootView.findViewById(R.id.img_vw_oss_select_vehicle2);

        mTxvVehicleName = rootView.findViewById(R.id.txv_vw_oss_header_vehicle_name);
        mTxvVehicleName2 = rootView.findViewById(R.id.txv_vw_oss_header_vehicle_name2);

        mTxvVehicleVIN = rootView.findViewById(R.id.txv_frg_vw_oss_header_vehicle_vin);
        mTxvVehicleVIN2 = rootView.findViewById(R.id.txv_vw_oss_header_vehicle_vin2);

        mBtnShowAllVehicle = rootView.findViewById(R.id.btn_vw_oss_header_vehicle_show_all_vehicles);
        // Gives the button its page name from the select_vehicle string.
        mBtnShowAllVehicle.setPageName(getContext().getString(R.string.select_vehicle));

        mMainView = rootView.findViewById(R.id.rl_vw_oss_select_vehicle);

        // The image, name and VIN of each slot are all wired, so a tap anywhere on a slot counts
        // as choosing that vehicle.
        mBtnShowAllVehicle.setOnClickListener(this);
        mImgVehicle1.setOnClickListener(this);
        mTxvVehicleName.setOnClickListener(this);
        mTxvVehicleVIN.setOnClickListener(this);
        mImgVehicle2.setOnClickListener(this);
        mTxvVehicleName2.setOnClickListener(this);
        mTxvVehicleVIN2.setOnClickListener(this);
    }

    public interface OssSelectVehicleViewListener {
        void onShowAllVehicleClick();

        void onVehicle1Click(VehicleManagerInterface selectedVehicle);

        void onVehicle2Click(VehicleManagerInterface selectedVehicle);
    }

    public void setOssSelectVehicleViewListener(OssSelectVehicleViewListener listener) {
        mCallback = listener;
    }

    @Override
    public void onClick(View view) {
        // Routes by id. The button calls onShowAllVehicleClick, any of the first slot's three
        // views calls onVehicle1Click, and any of the second slot's views calls onVehicle2Click,
        // each with the stored vehicle.
        int id = view.getId();
        if (id == R.id.btn_vw_oss_header_vehicle_show_all_vehicles) {
            mCallback.onShowAllVehicleClick();
        } else if (id == R.id.img_vw_oss_select_vehicle
                || id == R.id.txv_vw_oss_header_vehicle_name
                || id == R.id.txv_frg_vw_oss_header_vehicle_vin) {
            mCallback.onVehicle1Click(mVehicleData1);
        } else if (id == R.id.img_vw_oss_select_vehicle2
                || id == R.id.txv_vw_oss_header_vehicle_name2
                || id == R.id.txv_vw_oss_header_vehicle_vin2) {
            mCallback.onVehicle2Click(mVehicleData2);
        }
    }

    /**
     * Fills slot one from the vehicle and keeps it for onClick. It also hides the show-all button,
     * so call isShowAllVehicleBtn afterwards to bring the button back.
     */
    public void setVehicles1Data(VehicleManagerInterface dataManagerVehicle, Activity inActivity) {
        dataManagerVehicle.showVehicleImage(inActivity, mImgVehicle1, null, null);
        mTxvVehicleName.setText(dataManagerVehicle.getYMMDisplayName());
        mTxvVehicleVIN.setText(dataManagerVehicle.getVIN());
        mBtnShowAllVehicle.setVisibility(GONE);
        mVehicleData1 = dataManagerVehicle;
    }

    public void setVehicles2Data(VehicleManagerInterface dataManagerVehicle, Activity inActivity) {
        dataManagerVehicle.showVehicleImage(inActivity, mImgVehicle2, null, null);
        mTxvVehicleName2.setText(dataManagerVehicle.getYMMDisplayName());
        mTxvVehicleVIN2.setText(dataManagerVehicle.getVIN());
        mBtnShowAllVehicle.setVisibility(GONE);
        mVehicleData2 = dataManagerVehicle;
    }

    /**
     * Takes a View visibility constant. Whichever of this, hideVehicle2Info and the two data
     * setters runs last decides the button's visibility.
     */
    public void isShowAllVehicleBtn(int inVisibility) {
        mBtnShowAllVehicle.setVisibility(inVisibility);
    }

    /**
     * Also applies the value to the show-all button, so hiding the second slot hides the button
     * too, and showing the slot shows the button.
     */
    public void hideVehicle2Info(int inVisibility) {
        mImgVehicle2.setVisibility(inVisibility);
        mTxvVehicleName2.setVisibility(inVisibility);
        mTxvVehicleVIN2.setVisibility(inVisibility);
        mBtnShowAllVehicle.setVisibility(inVisibility);
    }

    public void showVehicleView(int inVisibility) {
        mMainView.setVisibility(inVisibility);
    }

}
