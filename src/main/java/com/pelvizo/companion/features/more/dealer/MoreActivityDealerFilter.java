/*
 * Lets the user pick one brand and any number of dealer services to filter a dealer search, then
 * returns both to the calling activity as its result. onCreate reads the starting brand and
 * service codes from the launching intent. It wires one selector button per brand into
 * brandSelectors and inflates one checkable row per service into serviceSelectors. Brand taps go
 * through onClick, which updates selectedBrand and refreshes every brand button; service rows
 * toggle their code in selectedServices. The toolbar back button, Done and the system back action
 * all end in onBackPressed, which packs the selection into the result intent and sends analytics
 * events.
 */
package com.pelvizo.companion.features.more.dealer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.views.BrandedSelectionIconButton;
import com.pelvizo.companion.views.CallToActionButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class MoreActivityDealerFilter extends DebugLoggingActivity implements View.OnClickListener {

    /**
     * These keys are used both for the incoming starting selection and for the result set in
     * onBackPressed, so callers read the result with the same constants.
     */
    public final static String ARG_SELECTED_BRAND = "more_activity_dealer_filter_arg_selected_brand";
    public final static String ARG_SELECTED_SERVICES = "more_activity_dealer_filter_arg_selected_services";

    Toolbar toolbar;
    BrandedSelectionIconButton alfa;
    BrandedSelectionIconButton chrysler;
    BrandedSelectionIconButton dodge;
    BrandedSelectionIconButton fiat;
    BrandedSelectionIconButton jeep;
    BrandedSelectionIconButton ram;
    /**
     * Maps each brand code to its button; setBrandSelectorStates walks it to select only the
     * button whose key equals selectedBrand.
     */
    ArrayMap<Integer, BrandedSelectionIconButton> brandSelectors;

    int selectedBrand;
    /**
     * Service codes currently checked, shared by the row listeners, clear-all and the result;
     * starts from the intent extra or an empty list.
     */
    ArrayList<Integer> selectedServices;

    LinearLayout servicesContainer;
    /**
     * Service code to its inflated row, kept so clear-all can reach every row's check image.
     */
    ArrayMap<Integer, LinearLayout> serviceSelectors;

    CallToActionButton clearAllButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_dealer_filter);
        if (getIntent() != null) {
            // A missing extra defaults to 1 before getDefBrandFromInt maps it.
            selectedBrand = FCABrandTools.getDefBrandFromInt(getIntent().getIntExtra(ARG_SELECTED_BRAND, 1));
            // Codes 0 and 7 have no selector button below, so they fall back to 1; otherwise no
            // brand button would show as selected.
            if (selectedBrand == 0 || selectedBrand == 7) {
                log("Pelvizo and SRT not filterable brands.");
                selectedBrand = 1;
            }
            // This is null when the extra is absent; it is replaced by an empty list before any
            // service listener can run.
            selectedServices = getIntent().getIntegerArrayListExtra(ARG_SELECTED_SERVICES);
        }

        toolbar = findViewById(R.id.activity_dealer_filter_toolbar);
        TextView titleView = toolbar.findViewById(R.id.pelvizo_toolbar_title);
        titleView.setText(R.string.FindADealer_Filter_Title);

        ImageView backButton = toolbar.findViewById(R.id.pelvizo_toolbar_left_button_icon);
        backButton.setVisibility(View.VISIBLE);
        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_sub_back));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back and Done both go through onBackPressed, so leaving either way still returns
                // the selection.
                onBackPressed();
            }
        });
        TextView doneButton = toolbar.findViewById(R.id.pelvizo_toolbar_right_button_text);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setText(R.string.App_NavButton_Done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Each button gets its brand code through setBrand and is stored under that same code;
        // these codes must match those assigned in onClick or the highlight will not follow a tap.
        brandSelectors = new ArrayMap<>();
        alfa = findViewById(R.id.dealer_filter_brand_alfa);
        alfa.setBrand(2);
        brandSelectors.put(2, alfa);
        chrysler = findViewById(R.id.dealer_filter_brand_chrysler);
        chrysler.setBrand(1);
        brandSelectors.put(1, chrysler);
        dodge = findViewById(R.id.dealer_filter_brand_dodge);
        dodge.setBrand(6);
        brandSelectors.put(6, dodge);
        fiat = findViewById(R.id.dealer_filter_brand_fiat);
        fiat.setBrand(3);
        brandSelectors.put(3, fiat);
        jeep = findViewById(R.id.dealer_filter_brand_jeep);
        jeep.setBrand(4);
        brandSelectors.put(4, jeep);
        ram = findViewById(R.id.dealer_filter_brand_ram);
        ram.setBrand(5);
        brandSelectors.put(5, ram);
        // Besides marking the selected brand, this registers the activity as each button's click
        // listener.
        setBrandSelectorStates();

        servicesContainer = findViewById(R.id.dealer_filter_services_container);
        // Rows are added in this map's iteration order, keyed by display text with the service
        // code as value.
        Map<String, Integer> servicesMap = PelvizoDealer.getSortedServices(this);
        Iterator<Map.Entry<String, Integer>> it = servicesMap.entrySet().iterator();
        // Must run before the loop, because each row's initial state and listener read
        // selectedServices.
        if (selectedServices == null) {
            selectedServices = new ArrayList<>();
        }
        serviceSelectors = new ArrayMap<>();
        while(it.hasNext()) {
            Map.Entry<String, Integer> item = it.next();
            final int serviceCode = item.getValue();
            String serviceDisplayString = item.getKey();

            LinearLayout selectionView = (LinearLayout) getLayoutInflater()
                    .inflate(R.layout.list_item_multiple_selection, servicesContainer, false);
            selectionView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.element_spacing_m));
            final ImageView check = selectionView.findViewById(R.id.list_item_multiple_selection_check);
            check.setBackground(ContextCompat.getDrawable(this, R.drawable.checkbox));
            // The initial tick comes from the incoming selection.
            if (selectedServices.contains(serviceCode)) {
                check.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_check_small));
            } else {
                check.setImageDrawable(null);
            }
            TextView text = selectionView.findViewById(R.id.list_item_multiple_selection_text);
            text.setText(serviceDisplayString);
            selectionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each stored code is passed through getDefServiceForInt and compared with
                    // this row's code; the first match's index is kept, and -1 means not found.
                    int selectedServiceIndex = -1;
                    for (int i = 0; i < selectedServices.size(); i++) {
                        if (serviceCode == PelvizoDealer.getDefServiceForInt(selectedServices.get(i))) {
                            selectedServiceIndex = i;
                            break;
                        }
                    }
                    if (selectedServiceIndex != -1) {
                        // The argument is an int, so remove(int) deletes by position rather than
                        // by value, and the row is unticked; with no match the code is appended
                        // and ticked instead.
                        selectedServices.remove(selectedServiceIndex);
                        check.setImageDrawable(null);
                    } else {
                        selectedServices.add(serviceCode);
                        check.setImageDrawable(ContextCompat.getDrawable(MoreActivityDealerFilter.this, R.drawable.icon_check_small));
                    }
                }
            });
            // The whole row is the tap target, not only the check image.
            selectionView.setClickable(true);

            servicesContainer.addView(selectionView);
            serviceSelectors.put(serviceCode, selectionView);
        }

        clearAllButton = findViewById(R.id.dealer_filter_clear_all);
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the selection and blanks every row's check; the selected brand is left
                // unchanged.
                selectedServices.clear();
                Iterator<Integer> it = serviceSelectors.keySet().iterator();
                while(it.hasNext()) {
                    int key = it.next();
                    ImageView check = serviceSelectors.get(key).findViewById(R.id.list_item_multiple_selection_check);
                    check.setImageDrawable(null);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the six brand ids change selectedBrand; any other view keeps the current brand but
        // still refreshes the buttons below.
        switch (v.getId()) {
            case R.id.dealer_filter_brand_alfa:
                selectedBrand = 2;
                break;
            case R.id.dealer_filter_brand_chrysler:
                selectedBrand = 1;
                break;
            case R.id.dealer_filter_brand_dodge:
                selectedBrand = 6;
                break;
            case R.id.dealer_filter_brand_fiat:
                selectedBrand = 3;
                break;
            case R.id.dealer_filter_brand_jeep:
                selectedBrand = 4;
                break;
            case R.id.dealer_filter_brand_ram:
                selectedBrand = 5;
                break;
        }
        setBrandSelectorStates();
        // Restyles the clear-all button to the newly chosen brand.
        clearAllButton.setBrand(selectedBrand);
    }

    /**
     * Called once from onCreate and after every brand tap, so the selected state always mirrors
     * selectedBrand.
     */
    private void setBrandSelectorStates() {
        Iterator<Integer> it = brandSelectors.keySet().iterator();
        while(it.hasNext()) {
            int key = it.next();
            BrandedSelectionIconButton button = brandSelectors.get(key);
            if (button != null) {
                button.setOnClickListener(this);
                if (key == selectedBrand) {
                    button.setSelected(true);
                } else {
                    button.setSelected(false);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent extras = new Intent();
        // The services extra and the detailed filter event are added only when at least one
        // service is chosen; the brand extra is always returned, so with no services the caller
        // receives no services extra.
        if (selectedServices != null && selectedServices.size() > 0) {
            extras.putIntegerArrayListExtra(ARG_SELECTED_SERVICES, selectedServices);
            PropsAndEvars pae = new PropsAndEvars();
            pae.addBothEvarAndProp("dealerSearchFilter",
                    FCABrandTools.getBrandDisplayName(PelvizoApp.getInstance(), selectedBrand) + getServices());
            AnalyticsUtil.adobeTrackActionWithGlobals("dealerSearchFilter", pae);
        }
        extras.putExtra(ARG_SELECTED_BRAND, selectedBrand);
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        setResult(RESULT_OK, extras);
        AnalyticsUtil.adobeTrackAction("dealerSearchFilter", "dealerSearchFilter", "default", null);
        super.onBackPressed();
    }

    /**
     * Every entry is prefixed with a comma so it can follow the brand name directly; an empty
     * selection yields an empty string.
     */
    private String getServices() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < selectedServices.size(); i++) {
            builder.append(",").append(PelvizoDealer.getService(selectedServices.get(i), this));
        }
        return builder.toString();
    }

}
