/*
 * Shows a vehicle's paint and equipment details in five collapsible sections: paint, standard,
 * special, dealer-installed and other. onCreate parses JSON strings from the fragment arguments
 * into vehicleInfo and an optional paintInfo. onViewCreated takes its callback from the activity's
 * second tab and sends the user back if no equipment was parsed; otherwise it sets up the toolbar
 * and fills every section. Each section gets one row per item, or a single "none available" row.
 * Opening a section scrolls it to the top through viewAnimating, so the inflater and scrollView
 * fields must be set before populateViews runs.
 */
package com.pelvizo.companion.features.dashboard;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdaren.fcaclient.data.brand.vehicleequipment.VehicleClassEquipmentDetails;
import com.obdaren.moparwebclient.data.PelvizoPaint;
import com.fiat.companion.R;
import com.google.gson.JsonParseException;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.views.CollapsableView;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;

public class DashboardFragmentVehicleSpecs extends MainActivityFragment implements CollapsableView.AnimatingCallback {

    public static final String ARG_VEHICLE_INFO = "arg_vehicle_info";

    public static final String ARG_VEHICLE_PAINT_INFO = "arg_vehicle_paint_info";

    VehicleClassEquipmentDetails vehicleInfo;

    PelvizoPaint paintInfo;

    private ScrollView scrollView;

    private LayoutInflater inflater;

    Callback callback;

    public interface Callback {

        void onVehicleSpecsGoBack(boolean shouldFinishFragment);

    }

    /**
     * Reacts to a change of current vehicle by going back without finishing this fragment. The
     * callback is only assigned in onViewCreated, so it exists only after the view has been
     * created.
     */
    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        callback.onVehicleSpecsGoBack(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both arguments are JSON strings. The vehicle one is needed for anything to be shown; the
        // paint one may be absent or empty, in which case paintInfo stays null.
        String vehicleInfoString = getArguments().getString(ARG_VEHICLE_INFO);
        String paintInfoString = getArguments().getString(ARG_VEHICLE_PAINT_INFO);

        // A parse failure is only logged. If the vehicle string fails, vehicleInfo stays null and
        // onViewCreated goes back. If only the paint string fails, the screen still shows, with
        // the paint section reading "none available".
        try {
            vehicleInfo = VehicleClassEquipmentDetails.deserialize(vehicleInfoString);

            if (!TextUtils.isEmpty(paintInfoString)) {
                paintInfo = PelvizoPaint.deserialize(paintInfoString);
            }
        } catch (JsonParseException e) {
            log("Unable to get vehicle equipment info!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard_vehiclespec, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The tab at index 1 is cast to Callback, so that tab must implement this interface or the
        // cast throws ClassCastException.
        callback = (Callback) activity.getTabs().get(1);

        // Returning here skips the toolbar setup and populateViews, so the populate methods never
        // see a null vehicleInfo.
        if (vehicleInfo == null) {
            log("No equipment info!");
            callback.onVehicleSpecsGoBack(false);
            return;
        }

        // The toolbar back button passes true for shouldFinishFragment, unlike the vehicle-change
        // and missing-data paths, which pass false.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onVehicleSpecsGoBack(true);
            }
        });
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.Dashboard_VehicleSpecs_Header_Title), getString(R.string.Dashboard_VehicleSpecs_Header_Title_Heading), true);

        // The populate methods inflate every row with this inflater, so it has to be assigned
        // before populateViews is called below.
        inflater = LayoutInflater.from(getContext());

        scrollView = (ScrollView) view.findViewById(R.id.vehicle_spec_scroll_view);
        populateViews(view);
    }

    /**
     * Paint comes first. The four equipment sections are then set up the same way: the app's
     * current brand, this fragment as the animation callback, a title, and their own consolidated
     * list with its "none available" text.
     */
    private void populateViews(View rootView) {
        populatePaintView(rootView);

        int brand = PelvizoApp.getInstance().getCurrentBrand();

        CollapsableView collapsableView = (CollapsableView) rootView.findViewById(R.id.standard_collapsable_view);
        collapsableView.setBrand(brand);
        collapsableView.setCallback(this);
        collapsableView.setTitle(getString(R.string.Dashboard_VehicleSpecs_Section_Standard_Title));
        populateBulletView(collapsableView, vehicleInfo.getStandardEquipmentConsolidatedChildList(), getString(R.string.Dashboard_VehicleSpecs_Section_Standard_NoneAvailable));

        collapsableView = (CollapsableView) rootView.findViewById(R.id.special_collapsable_view);
        collapsableView.setBrand(brand);
        collapsableView.setCallback(this);
        collapsableView.setTitle(getString(R.string.Dashboard_VehicleSpecs_Section_Special_Title));
        populateBulletView(collapsableView, vehicleInfo.getSpecialEquipmentConsolidatedChildList(), getString(R.string.Dashboard_VehicleSpecs_Section_Special_NoneAvailable));

        collapsableView = (CollapsableView) rootView.findViewById(R.id.dealer_installed_collapsable_view);
        collapsableView.setBrand(brand);
        collapsableView.setCallback(this);
        collapsableView.setTitle(getString(R.string.Dashboard_VehicleSpecs_Section_Dealer_Title));
        populateBulletView(collapsableView, vehicleInfo.getDealerInstalledEquipmentConsolidatedChildList(), getString(R.string.Dashboard_VehicleSpecs_Section_Dealer_NoneAvailable));

        collapsableView = (CollapsableView) rootView.findViewById(R.id.other_collapsable_view);
        collapsableView.setBrand(brand);
        collapsableView.setCallback(this);
        collapsableView.setTitle(getString(R.string.Dashboard_VehicleSpecs_Section_Other_Title));
        populateBulletView(collapsableView, vehicleInfo.getOptionEquipmentConsolidatedChildList(), getString(R.string.Dashboard_VehicleSpecs_Section_Other_NoneAvailable));
    }

    /**
     * Every section registers this fragment, so opening any of them triggers the scroll; the
     * animatingStep value is not used.
     */
    @Override
    public void viewAnimating(CollapsableView view, int animatingStep) {
        // Scroll an opening section to the top of the scroll view
        if (!view.isClosed()) {
            scrollView.smoothScrollTo(0, view.getTop());
        }
    }

    /**
     * Builds the paint section from paintInfo's display items, one title/body row per item.
     */
    private void populatePaintView(View rootView) {
        CollapsableView collapsableView = (CollapsableView) rootView.findViewById(R.id.paint_collapsable_view);
        collapsableView.setBrand(PelvizoApp.getInstance().getCurrentBrand());
        collapsableView.setCallback(this);
        collapsableView.setTitle(getString(R.string.Dashboard_VehicleSpecs_Section_Paint_Title));

        // If there is no paint info or its display list is empty, a single row is shown with the
        // body hidden and the "none available" text as its title.
        if (paintInfo == null || paintInfo.getDisplayItems(getContext()).isEmpty()) {
            // The row is inflated with a null parent, so its root layout attributes are not
            // applied until the CollapsableView adds it.
            View noneAvailableView = inflater.inflate(R.layout.list_item_dashboard_vehiclespec_child_paint, null);
            noneAvailableView.findViewById(R.id.dashboard_vehiclespec_child_paint_body).setVisibility(View.GONE);
            TextView paintTitle = (TextView) noneAvailableView.findViewById(R.id.dashboard_vehiclespec_child_paint_title);
            paintTitle.setText(getString(R.string.Dashboard_VehicleSpecs_Section_Paint_NoneAvailable));
            collapsableView.addView(noneAvailableView);
            return;
        }

        ArrayList<PelvizoPaint.DisplayItem> displayItems = paintInfo.getDisplayItems(getContext());

        for (int i = 0; i < displayItems.size(); i++) {
            PelvizoPaint.DisplayItem displayItem = displayItems.get(i);

            View itemView = inflater.inflate(R.layout.list_item_dashboard_vehiclespec_child_paint, null);
            CustomFontTextView title = (CustomFontTextView) itemView.findViewById(R.id.dashboard_vehiclespec_child_paint_title);
            title.setText(displayItem.getTitle());
            CustomFontTextView body = (CustomFontTextView) itemView.findViewById(R.id.dashboard_vehiclespec_child_paint_body);
            body.setText(displayItem.getBody());

            // Only the first row gets element_spacing_m as top padding. It also gets that spacing
            // at the bottom when its body is not visible; later rows get zero padding. For
            // example, with three items only item 0 is spaced from the section header.
            int topMargin = getContext().getResources().getDimensionPixelSize(R.dimen.element_spacing_m);
            if (i == 0) {
                if (body.getVisibility() == View.VISIBLE) {
                    title.setPadding(0, topMargin, 0, 0);
                } else {
                    title.setPadding(0, topMargin, 0, topMargin);
                }
            } else {
                title.setPadding(0, 0, 0, 0);
            }

            collapsableView.addView(itemView);
        }
    }

    /**
     * Fills one equipment section. A null or empty list yields one row holding noneAvailableText;
     * otherwise there is one bullet row per Equipment, in list order.
     */
    private void populateBulletView(CollapsableView collapsableView, ArrayList<VehicleClassEquipmentDetails.Equipment> childList, String noneAvailableText) {
        if (childList == null || childList.isEmpty()) {
            View childView = inflater.inflate(R.layout.list_item_dashboard_vehiclespec_child, null);
            TextView noneAvailable = (TextView) childView.findViewById(R.id.dashboard_vehiclespec_child_text);
            noneAvailable.setText(noneAvailableText);
            collapsableView.addView(childView);
            return;
        }

        for (int i = 0; i < childList.size(); i++) {
            VehicleClassEquipmentDetails.Equipment equipment = childList.get(i);
            View childView = inflater.inflate(R.layout.list_item_dashboard_vehiclespec_child, null);
            TextView childText = (TextView) childView.findViewById(R.id.dashboard_vehiclespec_child_text);
            // The bullet format string from resources receives the equipment description as its
            // single argument.
            childText.setText(String.format(getContext().getString(R.string.App_BulletPoint_Formatted), equipment.getDesc()));

            // As in the paint section, the first bullet gets element_spacing_m of top padding and
            // later bullets get none.
            int topMargin = getContext().getResources().getDimensionPixelSize(R.dimen.element_spacing_m);
            if (i == 0) {
                childText.setPadding(0, topMargin, 0, 0);
            } else {
                childText.setPadding(0, 0, 0, 0);
            }

            collapsableView.addView(childView);
        }
    }
}
