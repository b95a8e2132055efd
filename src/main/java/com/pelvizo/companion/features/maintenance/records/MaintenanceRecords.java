/*
 * Fragment that shows one vehicle history record: its odometer reading and date, an optional
 * description, provider and location, and, unless the item type is 1, a bulleted list of service
 * categories. onCreate reads the item from the arguments bundle. onViewCreated sets up the
 * toolbar, looks up every view and then calls fillViews to copy the item into them.
 * updateHistoryItem swaps the item and refills only while the fragment is added; otherwise the new
 * item is shown when onViewCreated next runs. Back, edit and a vehicle change are all passed on to
 * a Callback taken from the activity's third tab.
 */
package com.pelvizo.companion.features.maintenance.records;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import com.obdaren.fcaclient.data.b2c.vehiclehistory.CombinedHistoryItem;
import com.fiat.companion.R;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.SectionHeader;

import java.text.NumberFormat;
import java.util.Locale;

public class MaintenanceRecords extends MainActivityFragment {

    /**
     * Key under which the caller must put the Parcelable CombinedHistoryItem in the fragment
     * arguments.
     */
    public static final String ARG_HISTORY_ITEM = "arg_maintenance_history_view_item_history_item";

    CustomFontTextView mileage;
    CustomFontTextView date;
    CustomFontTextView descriptionTitle;
    CustomFontTextView description;
    CustomFontTextView providerTitle;
    CustomFontTextView provider;
    CustomFontTextView locationTitle;
    CustomFontTextView location;
    SectionHeader categoriesHeader;
    LinearLayout categoriesContainer;

    /**
     * Record on display, set from the arguments in onCreate or replaced by updateHistoryItem, and
     * read by fillViews and by the edit button.
     */
    CombinedHistoryItem recordsItem;

    /**
     * Receiver for back and edit. It is assigned in onViewCreated by casting
     * activity.getTabs().get(2), so that tab must implement Callback.
     */
    Callback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an item there is nothing to show, so the fragment asks to go back with
        // vehicleChangeDefer set to false.
        if(getArguments() == null || !getArguments().containsKey(ARG_HISTORY_ITEM)) {
            log("Missing arguments with history item");
            callback.historyViewItemOnBack(false);
        } else {
            recordsItem = getArguments().getParcelable(ARG_HISTORY_ITEM);
        }
    }

    /**
     * Replaces the displayed history item and refills the views if the fragment is attached.
     * @param item - Updated item
     */
    public void updateHistoryItem(CombinedHistoryItem item) {
        this.recordsItem = item;
        // When the fragment is not added, only the field changes here, and onViewCreated shows the
        // new item later through its own fillViews call.
        if(isAdded()) {
            fillViews();
        }
    }

    /**
     * Passes true, unlike the toolbar back button, which passes false.
     */
    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        // Back out when the current vehicle changes
        this.callback.historyViewItemOnBack(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_maint_history_view_item, container, false);
    }

    @Override
    public void onViewCreated(View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
         callback = (Callback) activity.getTabs().get(2);

        pelvizoFragmentCallback.setToolbarTitle(
                getString(R.string.History_Item_Header_Title),
                getString(R.string.History_Item_Header_Title_Heading),
                true
        );
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.historyViewItemOnBack(false);
            }
        });

        // Only items of type 2 offer the edit button
        if(recordsItem.getItemType() == 2) {
            pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.App_NavButton_Edit), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.historyViewItemOnEdit(recordsItem);
                }
            });
        } else {
            // For any type other than 2, the right toolbar button is hidden explicitly, so no edit
            // action is offered.
            pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);
        }

        mileage = (CustomFontTextView) view.findViewById(R.id.maint_history_view_item_mileage);
        date = (CustomFontTextView) view.findViewById(R.id.maint_history_view_item_date);
        descriptionTitle = (CustomFontTextView) view.findViewById(R.id.maint_history_view_item_desc_title);
        description = (CustomFontTextView) view.findViewById(R.id.maint_history_view_item_desc);
        providerTitle = (CustomFontTextView) view.findViewById(R.id.maint_history_view_item_provider_title);
        provider = (CustomFontTextView) view.findViewById(R.id.maint_history_view_item_provider);
        locationTitle = (CustomFontTextView) view.findViewById(R.id.maint_history_view_item_location_title);
        location = (CustomFontTextView) view.findViewById(R.id.maint_history_view_item_location);
        categoriesHeader = (SectionHeader) view.findViewById(R.id.maint_history_view_item_categories_header);
        categoriesContainer = (LinearLayout) view.findViewById(R.id.maint_history_view_item_categories_container);

        // Must run after all the lookups above, because fillViews uses every one of these view
        // fields.
        fillViews();
    }

    /**
     * Fills the view based on recordsItem
     */
    private void fillViews() {
        // Mileage
        mileage.setText(NumberFormat.getIntegerInstance().format(recordsItem.getOdometer()));

        // Date
        date.setText(Util.getHistoryItemDateFormat().format(recordsItem.getDate()));

        // Description
        boolean hideDescriptionVisuals = TextUtils.isEmpty(recordsItem.getServiceDescription());
        // Each optional field hides both its title and its value when the text is null or empty,
        // since TextUtils.isEmpty covers both cases. The text is set only when the field is shown.
        description.setVisibility(hideDescriptionVisuals ? View.GONE : View.VISIBLE);
        descriptionTitle.setVisibility(hideDescriptionVisuals ? View.GONE : View.VISIBLE);
        if(!hideDescriptionVisuals) {
            description.setText(recordsItem.getServiceDescription());
        }

        // Provider
        boolean hideProviderVisuals = TextUtils.isEmpty(recordsItem.getServiceProvider());
        provider.setVisibility(hideProviderVisuals ? View.GONE : View.VISIBLE);
        providerTitle.setVisibility(hideProviderVisuals ? View.GONE : View.VISIBLE);
        if(!hideProviderVisuals) {
            provider.setText(recordsItem.getServiceProvider());
        }

        // Provider Location
        boolean hideLocationVisuals = TextUtils.isEmpty(recordsItem.getServiceProviderLocation());
        location.setVisibility(hideLocationVisuals ? View.GONE : View.VISIBLE);
        locationTitle.setVisibility(hideLocationVisuals ? View.GONE : View.VISIBLE);
        if(!hideLocationVisuals) {
            location.setText(recordsItem.getServiceProviderLocation());
        }

        // Service Categories
        categoriesContainer.removeAllViews();
        // The container was cleared just above, so that a second fillViews call from
        // updateHistoryItem does not add a second copy of the bullets.
        if(recordsItem.getItemType() == 1) {
            // Items of type 1 show no categories
            categoriesContainer.setVisibility(View.GONE);
            categoriesHeader.setVisibility(View.GONE);
        } else {
            categoriesContainer.setVisibility(View.VISIBLE);
            categoriesHeader.setVisibility(View.VISIBLE);

            // Adds one bullet per performed service, in list order. The bullet shows the category
            // mapped for that service rather than the service name, so two services in the same
            // category give two identical bullets.
            for (String service : recordsItem.getNonchryslerServicesPerformed()) {
                String category = recordsItem.getNonchryslerServiceCategoryMap().get(service);
                CustomFontTextView tv = buildMaintenanceCategoryItem(category);
                categoriesContainer.addView(tv);
            }
        }
    }

    /**
     * Builds individual maintenance category views to add to container
     * @param category - Category string
     * @return CustomFontTextView - TextView Configured with view/category
     */

    private CustomFontTextView buildMaintenanceCategoryItem(String category) {
        // The vertical margin above and below each bullet is element_spacing_m, converted to
        // pixels.
        int padding = getResources().getDimensionPixelSize(R.dimen.element_spacing_m);

        // Wrapping the activity context in R.style.Body_1 lets a view built in code pick up that
        // style's attributes, since no XML layout supplies them.
        CustomFontTextView tv = new CustomFontTextView(new ContextThemeWrapper(getActivity(), R.style.Body_1), null, 0);
        // Locale.US fixes how the bullet format string is applied, whatever the device locale.
        tv.setText(String.format(Locale.US, getString(R.string.App_BulletPoint_Formatted), category));
        // These must be LinearLayout.LayoutParams, with margins and gravity, because the view is
        // added to categoriesContainer, which is a LinearLayout.
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams)layoutParams).setMargins(0, padding, 0, padding);
        ((LinearLayout.LayoutParams)layoutParams).gravity = Gravity.LEFT;

        tv.setLayoutParams(layoutParams);

        return tv;
    }

    /**
     * Implemented by the host tab. Edit receives the current item; back receives true for a
     * vehicle change and false for a user or missing-argument back.
     */
    public interface Callback {
        void historyViewItemOnEdit(CombinedHistoryItem item);
        void historyViewItemOnBack(boolean vehicleChangeDefer);
    }

}
