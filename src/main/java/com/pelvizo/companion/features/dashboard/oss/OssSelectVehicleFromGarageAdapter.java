/*
 * Shows a list of vehicles as RecyclerView rows and reports a tapped row's vehicle to an optional
 * listener. getItemViewType picks the row type from the position alone. onCreateViewHolder
 * inflates the matching layout and holder. onBindViewHolder casts the holder by the same position
 * rule and fills in the name, VIN and image. The click listener can be set at any time, because
 * each tap reads the field when it fires.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;

public class OssSelectVehicleFromGarageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; position
     * 0 gets WITH_CARDVIEW and every other position gets WITHOUT_CARDVIEW.
     */
    private static final int WITH_CARDVIEW = 0;
    private static final int WITHOUT_CARDVIEW = 1;

    private Activity mActivity;
    /**
     * The list is read on every bind and every click; a null list yields zero rows through
     * getItemCount.
     */
    private ArrayList<? extends VehicleManagerInterface> mVehicleList;

    /**
     * Optional; while it is null, taps on rows do nothing.
     */
    private GarageVehicleClickItemListener mGarageVehicleClickListener;

    public OssSelectVehicleFromGarageAdapter(Activity activity, ArrayList<? extends VehicleManagerInterface> vehicleList) {
        this.mActivity = activity;
        this.mVehicleList = vehicleList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Both layouts are inflated with attachToRoot false so the RecyclerView can attach the row
        // itself; any type other than the two constants returns null.
        switch (viewType) {
            case WITH_CARDVIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_oss_select_vehicle_from_garage_with_card, parent, false);
                return new RowItemViewHolderWithCard(view);
            case WITHOUT_CARDVIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_oss_select_vehicle_from_garage_without_card, parent, false);
                return new RowItemViewHolderWithoutCard(view);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // This check must match getItemViewType, because position 0 was created as a card holder;
        // the casts below hold only while both methods use the same rule.
        if (position == 0) {
            final RowItemViewHolderWithCard rowItemViewHolderWithCard = (RowItemViewHolderWithCard) holder;
            rowItemViewHolderWithCard.mTxvVehicleName.setText(mVehicleList.get(position).getYMMDisplayName());
            rowItemViewHolderWithCard.mTxvVehicleVIN.setText(mVehicleList.get(position).getVIN());
            mVehicleList.get(position).showVehicleImage(mActivity, rowItemViewHolderWithCard.mImgVehicle, null, null);

            // The click handler reads the position stored here as the tag at bind time, so a
            // recycled row reports the vehicle it was last bound to; for example, a holder rebound
            // from row 1 to row 4 reports the vehicle at index 4.
            rowItemViewHolderWithCard.mMainContainer.setTag(position);
            rowItemViewHolderWithCard.mMainContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mGarageVehicleClickListener != null) {
                        // The listener and the list are read when the tap happens, not when the
                        // row is bound.
                        mGarageVehicleClickListener.onGarageVehicleClick(mVehicleList.get((Integer) rowItemViewHolderWithCard.mMainContainer.getTag()));
                    }
                }
            });
        } else {
            // Every position other than 0 was created as a plain holder, so this cast matches the
            // view type.
            final RowItemViewHolderWithoutCard rowItemViewHolderWithoutCard = (RowItemViewHolderWithoutCard) holder;
            rowItemViewHolderWithoutCard.mTxvVehicleName.setText(mVehicleList.get(position).getYMMDisplayName());
            rowItemViewHolderWithoutCard.mTxvVehicleVIN.setText(mVehicleList.get(position).getVIN());
            mVehicleList.get(position).showVehicleImage(mActivity, rowItemViewHolderWithoutCard.mImgVehicle, null, null);
            rowItemViewHolderWithoutCard.mMainContainer.setTag(position);
            rowItemViewHolderWithoutCard.mMainContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mGarageVehicleClickListener != null) {
                        mGarageVehicleClickListener.onGarageVehicleClick(mVehicleList.get((Integer) rowItemViewHolderWithoutCard.mMainContainer.getTag()));
                    }
                }
            });
            // Remove from parent if it has
            if (rowItemViewHolderWithoutCard.mMainContainer.getParent() != null) {
                ((ViewGroup) rowItemViewHolderWithoutCard.mMainContainer.getParent()).removeView(rowItemViewHolderWithoutCard.mMainContainer);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return (mVehicleList != null) ? mVehicleList.size() : 0;
    }

    /**
     * This can be called before or after rows are bound, since each tap looks up the current
     * listener.
     */
    public void setGarageVehicleClickItemListener(GarageVehicleClickItemListener listener) {
        this.mGarageVehicleClickListener = listener;
    }

    /**
     * Callback that receives the list entry at the tapped row's bound position.
     */
    public interface GarageVehicleClickItemListener {
        void onGarageVehicleClick(VehicleManagerInterface vehicle);
    }

    /**
     * Holder for the plain layout; both holder classes look up the same view ids, so both layouts
     * must define them.
     */
    private static class RowItemViewHolderWithoutCard extends RecyclerView.ViewHolder {
        private RelativeLayout mMainContainer;
        private CustomFontTextView mTxvVehicleName, mTxvVehicleVIN;
        private ImageView mImgVehicle;

        RowItemViewHolderWithoutCard(View v) {
            super(v);
            mMainContainer = (RelativeLayout) v.findViewById(R.id.rl_adapter_oss_select_vehicle_from_garage);
            mImgVehicle = (ImageView) v.findViewById(R.id.img_adapter_oss_select_vehicle_from_garage_vehicle_image);
            mTxvVehicleName = (CustomFontTextView) v.findViewById(R.id.txv_adapter_oss_select_vehicle_from_garage_name);
            mTxvVehicleVIN = (CustomFontTextView) v.findViewById(R.id.txv_adapter_oss_select_vehicle_from_garage_vin);

        }
    }

    /**
     * Holder for the card layout, created only for position 0.
     */
    private static class RowItemViewHolderWithCard extends RecyclerView.ViewHolder {
        private RelativeLayout mMainContainer;
        private CustomFontTextView mTxvVehicleName, mTxvVehicleVIN;
        private ImageView mImgVehicle;

        RowItemViewHolderWithCard(View v) {
            super(v);
            mMainContainer = (RelativeLayout) v.findViewById(R.id.rl_adapter_oss_select_vehicle_from_garage);
            mImgVehicle = (ImageView) v.findViewById(R.id.img_adapter_oss_select_vehicle_from_garage_vehicle_image);
            mTxvVehicleName = (CustomFontTextView) v.findViewById(R.id.txv_adapter_oss_select_vehicle_from_garage_name);
            mTxvVehicleVIN = (CustomFontTextView) v.findViewById(R.id.txv_adapter_oss_select_vehicle_from_garage_vin);

        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return WITH_CARDVIEW;
        } else {
            return WITHOUT_CARDVIEW;
        }
    }
}
