/*
 * Shows a vehicle's warranty coverage and a button that leads to the full warranty document.
 * onCreate reads a file name, a URL and a serialized WarrantyResponse from the arguments.
 * onViewCreated sets up the toolbar and takes its back callback from the activity's second tab. It
 * then counts the coverages that have an original coverage to choose between a single detail panel
 * and two collapsible panels for basic and powertrain coverage. The full-warranty button asks for
 * storage permissions through PermissionsManager and is shown only when a URL is set or a local
 * copy of the file exists.
 */
package com.pelvizo.companion.features.dashboard;

import android.Manifest;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obdaren.fcaclient.data.vadb.WarrantyCoverage;
import com.obdaren.fcaclient.data.vadb.WarrantyResponse;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CollapsableView;
import com.pelvizo.companion.views.CustomFontTextView;

import java.io.File;

public class DashboardFragmentWarrantyInfo extends MainActivityFragment implements CollapsableView.AnimatingCallback {

    public static final String ARG_WARRANTY_FILENAME = "arg_warranty_filename";
    public static final String ARG_WARRANTY_URL = "arg_warranty_url";
    public static final String ARG_WARRANTY_INFO = "arg_warranty_info";

    private LayoutInflater itemInflater;

    /**
     * Coverage codes are compared with exact, case-sensitive equals to pick the two collapsible
     * panels; coverages with any other code are ignored there.
     */
    private static final String BASIC_COVERAGE_CODE = "BAS";
    private static final String POWERTRAIN_COVERAGE_CODE = "POW";
    /**
     * This request code goes with the storage permission request so that its result can be told
     * apart from other permission results.
     */
    public static final int STORAGE_PERMISSIONS_REQUEST = 3;
    private WarrantyResponse warrantyInfo;

    private String warrantyURL;

    private String warrantyFileName;

    private ScrollView scrollView;

    private Callback callback;

    public interface Callback {
        void onWarrantyInfoGoBack(boolean shouldFinishFragment);
    }

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        callback.onWarrantyInfoGoBack(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments leave all three fields null. haveMultipleWarranties and
        // getFirstValidWarranty call warrantyInfo.getCoverages() directly, so onViewCreated
        // expects ARG_WARRANTY_INFO to be present.
        if (getArguments() != null) {
            warrantyFileName = getArguments().getString(ARG_WARRANTY_FILENAME);
            warrantyURL = getArguments().getString(ARG_WARRANTY_URL);
            warrantyInfo = (WarrantyResponse) getArguments().getSerializable(ARG_WARRANTY_INFO);
        }

        // This inflater, built from the context in onCreate, is used only for the rows of the
        // collapsible panels.
        itemInflater = LayoutInflater.from(getContext());
    }

    @Override
    public void viewAnimating(CollapsableView view, int step) {
        if (!view.isClosed()) {
            scrollView.smoothScrollTo(0, view.getTop());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dashboard_warranty_info, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        callback = (Callback) activity.getTabs().get(1);

        // The toolbar's right button is hidden before the back button is configured.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onWarrantyInfoGoBack(true);
            }
        });
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.title_warranty_fragment), getString(R.string.title_warranty_fragment_Heading), true);

        scrollView = (ScrollView) view.findViewById(R.id.warranty_scroll_view);

        LinearLayout singleView = (LinearLayout) view.findViewById(R.id.dashboard_warranty_single_view);
        LinearLayout multipleView = (LinearLayout) view.findViewById(R.id.dashboard_warranty_multiple);

        // For example, a BAS and a POW coverage that both have an original coverage give a count
        // of 2, so the multiple view is used. If only one has it, the single view shows that one.
        // The multiple view then selects by code, not by original coverage.
        if (haveMultipleWarranties()) {
            singleView.setVisibility(View.GONE);
            multipleView.setVisibility(View.VISIBLE);
            populateMultipleWarrantyView(view);
        } else {
            multipleView.setVisibility(View.GONE);
            singleView.setVisibility(View.VISIBLE);
            populateSingleWarrantyView(view, getFirstValidWarranty());
        }

        CallToActionButton viewFullWarrantyButton = (CallToActionButton) view.findViewById(R.id.view_full_warranty_button);

        viewFullWarrantyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click only requests the storage permissions; what happens after they are
                // granted is not handled in this listener.
                PermissionsManager.getPermission(activity, STORAGE_PERMISSIONS_REQUEST,
                        R.string.Dashboard_Card_Warranty_Permission_AndroidStorage_Title,
                        R.string.Dashboard_Card_Warranty_Permission_AndroidStorage_Body,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
            }
        });

        // Visibility is decided here, when the view is created.
        viewFullWarrantyButton.setVisibility(canViewFullWarranty() ? View.VISIBLE : View.GONE);
    }

    /**
     * A non-empty warrantyURL is enough, and the file is checked only when the URL is null or
     * empty. A null warrantyFileName is concatenated as the text "null".
     */
    private boolean canViewFullWarranty() {
        // The local copy is looked for at <public Pictures>/PELVIZO/<warrantyFileName>. For example,
        // a file name of "w.pdf" checks Pictures/PELVIZO/w.pdf.
        return (warrantyURL != null && !TextUtils.isEmpty(warrantyURL))
                || new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PELVIZO/" + warrantyFileName).exists();
    }

    private void populateMultipleWarrantyView(View view) {
        CollapsableView basicCollapsableView = (CollapsableView) view.findViewById(R.id.basic_collapsable_view);
        basicCollapsableView.setCallback(this);

        CollapsableView powertrainCollapsableView = (CollapsableView) view.findViewById(R.id.powertrain_collapsable_view);
        powertrainCollapsableView.setCallback(this);

        WarrantyCoverage basicWarrantyInfo = null;
        WarrantyCoverage powertrainWarrantyInfo = null;

        // If several coverages share a code, the last one in list order is the one shown.
        if (warrantyInfo != null) {
            for (WarrantyCoverage warrantyCoverage : warrantyInfo.getCoverages()) {
                if (warrantyCoverage.getCoverageCode().equals(BASIC_COVERAGE_CODE)) {
                    basicWarrantyInfo = warrantyCoverage;
                } else if (warrantyCoverage.getCoverageCode().equals(POWERTRAIN_COVERAGE_CODE)) {
                    powertrainWarrantyInfo = warrantyCoverage;
                }
            }
        }

        // A panel with no matching coverage is hidden, so the multiple view can end up showing one
        // panel or none.
        basicCollapsableView.setVisibility(basicWarrantyInfo == null ? View.GONE : View.VISIBLE);
        powertrainCollapsableView.setVisibility(powertrainWarrantyInfo == null ? View.GONE : View.VISIBLE);

        PelvizoApp pelvizoApp = PelvizoApp.getInstance();

        if (basicWarrantyInfo != null) {
            // The panel title is the coverage type upper-cased with the default locale. The child
            // row is added first and then filled by setChildCoverageFields.
            basicCollapsableView.setTitle(basicWarrantyInfo.getTypeOfCoverage().toUpperCase());
            basicCollapsableView.setBrand(pelvizoApp.getCurrentBrand());
            LinearLayout basicChild = (LinearLayout) itemInflater.inflate(R.layout.list_item_dashboard_warranty_child, null);
            basicCollapsableView.addView(basicChild);
            setChildCoverageFields(basicWarrantyInfo, basicChild);
        }

        if (powertrainWarrantyInfo != null) {
            powertrainCollapsableView.setTitle(powertrainWarrantyInfo.getTypeOfCoverage().toUpperCase());
            powertrainCollapsableView.setBrand(pelvizoApp.getCurrentBrand());
            LinearLayout powertrainChild = (LinearLayout) itemInflater.inflate(R.layout.list_item_dashboard_warranty_child, null);
            powertrainCollapsableView.addView(powertrainChild);
            setChildCoverageFields(powertrainWarrantyInfo, powertrainChild);
        }
    }

    /**
     * Fills the five text fields of one panel row. The VIN comes from the whole response rather
     * than from the coverage, so both panels show the same VIN.
     */
    private void setChildCoverageFields(WarrantyCoverage warrantyCoverage, View coverageView) {
        ((CustomFontTextView) coverageView.findViewById(R.id.warranty_type)).setText(warrantyCoverage.getTypeOfCoverage());
        ((CustomFontTextView) coverageView.findViewById(R.id.warranty_original_coverage)).setText(warrantyCoverage.getOriginalCoverage());
        ((CustomFontTextView) coverageView.findViewById(R.id.warranty_vin)).setText(warrantyInfo.getVin());
        ((CustomFontTextView) coverageView.findViewById(R.id.warranty_expiration)).setText(warrantyCoverage.getExpiration());
        ((CustomFontTextView) coverageView.findViewById(R.id.warranty_remaining)).setText(warrantyCoverage.getRemaining());
    }

    /**
     * When no coverage has an original coverage, getFirstValidWarranty returns null and the single
     * panel keeps its layout defaults.
     */
    private void populateSingleWarrantyView(View view, WarrantyCoverage warrantyCoverage) {
        if (warrantyCoverage == null) {
            return;
        }
        ((CustomFontTextView) view.findViewById(R.id.warranty_type)).setText(warrantyCoverage.getTypeOfCoverage());
        ((CustomFontTextView) view.findViewById(R.id.warranty_original_coverage)).setText(warrantyCoverage.getOriginalCoverage());
        ((CustomFontTextView) view.findViewById(R.id.warranty_vin)).setText(warrantyInfo.getVin());
        ((CustomFontTextView) view.findViewById(R.id.warranty_expiration)).setText(warrantyCoverage.getExpiration());
        ((CustomFontTextView) view.findViewById(R.id.warranty_remaining)).setText(warrantyCoverage.getRemaining());
    }

    /**
     * Returns the first coverage in list order whose original coverage is non-null, or null if
     * there is none.
     */
    private WarrantyCoverage getFirstValidWarranty() {
        for (WarrantyCoverage warrantyCoverage : warrantyInfo.getCoverages()) {
            if (warrantyCoverage.getOriginalCoverage() != null) {
                return warrantyCoverage;
            }

        }

        return null;

    }

    /**
     * Counts the coverages with a non-null original coverage, and more than one means the multiple
     * view. For example, BAS with a value and POW with null gives 1, so the single view is used.
     */
    private boolean haveMultipleWarranties() {
        int validTypes = 0;
        for (WarrantyCoverage warrantyCoverage : warrantyInfo.getCoverages()) {
            if (warrantyCoverage.getOriginalCoverage() != null) {
                validTypes++;
            }

        }

        return validTypes > 1;
    }
}
