/*
 * Shows the details of one service contract from a list passed as JSON in the fragment arguments.
 * onCreate deserializes that list and picks the contract whose number matches the requested one.
 * onViewCreated sends the user back through the Callback when the list is empty or unreadable.
 * Otherwise it binds the views, builds clickable link and phone spans, wires a collapsible
 * disclaimer, and calls fillViews. When more than one contract exists, a selector list replaces
 * currentContract and calls fillViews again. Empty text values fall back to a shared default
 * string.
 */
package com.pelvizo.companion.features.dashboard;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.data.brand.servicecontract.ServiceContractItem;
import com.fiat.companion.R;
import com.google.gson.JsonParseException;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.BrandedEditTextSelector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DashboardFragmentMVP extends MainActivityFragment {

    Callback callback;

    // arguments
    public static final String ARG_VEHICLE_CONTRACTS = "arg_vehicle_contracts";
    /**
     * The number is matched case-insensitively. If it is empty or matches nothing, the first
     * contract in the list is shown.
     */
    public static final String ARG_VEHICLE_CONTRACT_NUMBER_TO_SHOW = "arg_vehicle_contract_number_to_show";

    private static SimpleDateFormat dateFormat;
    /**
     * Shared by all instances and created on first use. It formats dates as year-month-day only.
     */
    private static SimpleDateFormat getDateFormat() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        }
        return dateFormat;
    }

    // data
    ArrayList<ServiceContractItem> contracts;
    /**
     * Null until a matching contract is found in onCreate, or until onViewCreated falls back to
     * index 0.
     */
    ServiceContractItem currentContract;

    // UI
    BrandedEditTextSelector selector;

    TextView summaryBody;
    TextView numberBody;
    TextView vinBody;
    TextView descBody;
    TextView expiresBody;
    TextView startBody;
    TextView deductibleBody;
    TextView towingBody;
    TextView rentalBody;
    TextView details;
    TextView assistance;

    View disclaimerHeaderContainer;
    ImageView disclaimerHeaderIndicator;
    TextView disclaimerBody;
    /**
     * Kept on the fragment instance, so a recreated view restores the expanded or collapsed state
     * in onViewCreated.
     */
    boolean disclaimerExpanded;

    /**
     * Loaded once in onCreate and used by setText whenever a contract field is null or empty.
     */
    String defaultValue;

    public interface Callback {
        void onGoBackDashboardMVP(boolean fromBackButton);
    }

    public DashboardFragmentMVP() { }

    /**
     * A vehicle change always sends the user back, with false marking it as not coming from the
     * back button.
     */
    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        // A current vehicle change has happened, we navigate back to Dashboard
        callback.onGoBackDashboardMVP(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get args
        String arg1 = getArguments().getString(ARG_VEHICLE_CONTRACTS);
        String arg2 = getArguments().getString(ARG_VEHICLE_CONTRACT_NUMBER_TO_SHOW);

        // On a JsonParseException, contracts keeps its previous value, and onViewCreated sends the
        // user back if that is null or empty.
        try {
            contracts = ServiceContractItem.deserializeList(arg1);
            if (contracts != null && contracts.size() > 0 && !TextUtils.isEmpty(arg2)) {
                for (ServiceContractItem contract : contracts) {
                    // The loop does not stop at the first match, so with duplicate numbers the
                    // last matching contract wins.
                    if (contract.getContractNumber().equalsIgnoreCase(arg2)) {
                        currentContract = contract;
                    }
                }
            }
        } catch (JsonParseException e) {
            log("Unable to get contracts info!");
        }

        defaultValue = getString(R.string.Dashboard_MVP_Section_Default_Body);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard_mvp, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This returns before any view is bound or fillViews runs, so none of the text fields are
        // touched in this case.
        if (contracts == null || contracts.isEmpty()) {
            log("No contract info!");
            // The callback must be resolved here as well, since the early return skips the later
            // assignment.
            callback = (Callback) activity.getTabs().get(1);
            callback.onGoBackDashboardMVP(false);
            return;
        }

        callback = (Callback) activity.getTabs().get(1);

        // Back button
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onGoBackDashboardMVP(true);
                    }
                });
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.Dashboard_MVP_Header_Title),
                getString(R.string.Dashboard_MVP_Header_Title_heading), true);

        if (currentContract == null) {
            currentContract = contracts.get(0);
        }

        // selector
        selector = (BrandedEditTextSelector) view.findViewById(R.id.dashboard_mvp_selector);
        // With a single contract there is nothing to choose, so the selector is hidden.
        if (contracts.size() == 1) {
            selector.setVisibility(View.GONE);
        } else {
            selector.getIconButton().setColorFilter(
                    ContextCompat.getColor(getActivity(), R.color.grey_4),
                    PorterDuff.Mode.SRC_ATOP);
            selector.getEditText().setText(String.format(getString(R.string.Dashboard_MVP_Selector_Body, currentContract.getContractNumber())));
            selector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.Dashboard_MVP_Selector_Title);
                    // The array is built in list order, so the chosen index "which" maps straight
                    // back to contracts.
                    String[] contractNumbers = new String[contracts.size()];
                    for (int i = 0; i < contracts.size(); i++) {
                        contractNumbers[i] = contracts.get(i).getContractNumber();
                    }
                    AlertDialogUtil.showListDialog(getActivity(), R.string.Dashboard_MVP_Selector_Title, contractNumbers, R.string.App_Button_Cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Picking a contract updates the selector label and refills
                                    // every field with the new contract.
                                    currentContract = contracts.get(which);
                                    selector.getEditText().setText(String.format(getString(R.string.Dashboard_MVP_Selector_Body, currentContract.getContractNumber())));
                                    fillViews();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
            });
        }

        // summary
        summaryBody = (TextView) view.findViewById(R.id.dashboard_mvp_summary_body);

        // details
        numberBody = (TextView) view.findViewById(R.id.dashboard_mvp_number_body);
        vinBody = (TextView) view.findViewById(R.id.dashboard_mvp_VIN_body);
        descBody = (TextView) view.findViewById(R.id.dashboard_mvp_desc_body);
        expiresBody = (TextView) view.findViewById(R.id.dashboard_mvp_expires_body);
        startBody = (TextView) view.findViewById(R.id.dashboard_mvp_start_body);

        // benefits
        deductibleBody = (TextView) view.findViewById(R.id.dashboard_mvp_deductible_body);
        towingBody = (TextView) view.findViewById(R.id.dashboard_mvp_towing_body);
        rentalBody = (TextView) view.findViewById(R.id.dashboard_mvp_rental_body);

        // The brand text color is reused for every link and phone span below.
        int color = ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand()));

        // impacts
        details = (TextView) view.findViewById(R.id.dashboard_mvp_details);
        SpannableString detailsText = new SpannableString(getString(R.string.Dashboard_MVP_Body_Details));
        // The span offsets 66 to 75 (end exclusive, nine characters) are fixed positions in the
        // localized string. That string must be at least 75 characters long, or setSpan throws
        // IndexOutOfBoundsException.
        detailsText.setSpan(new NoUnderlineClickableSpan( ) {
            public void onClick(View view) {
                Util.startWebActivity(getActivity(), BrandUtil.getMVPURL());
            }
        }, 66, 75, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        detailsText.setSpan(new ForegroundColorSpan(color), 66, 75, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        detailsText.setSpan(new StyleSpan(Typeface.BOLD), 66, 75, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        details.setMovementMethod(LinkMovementMethod.getInstance());
        details.setText(detailsText);

        // assistance
        assistance = (TextView) view.findViewById(R.id.dashboard_mvp_assistance);
        final String usPhone = getString(R.string.Dasbhoard_MVP_Body_Assistance_Phone_US);
        final String canadaPhone = getString(R.string.Dashboard_MVP_Body_Assistance_Phone_Canada);
        // Both phone numbers are inserted into the template before the spans are placed, so the
        // offsets below count characters in the formatted result.
        SpannableString assistanceText = new SpannableString(String.format(getString(R.string.Dashboard_MVP_Body_Assistance), usPhone, canadaPhone));
        NoUnderlineClickableSpan usSpan = new NoUnderlineClickableSpan() {
            public void onClick(View view) {
                // The formatted message containing the number is passed to makePhoneCallIntent for
                // use when the device cannot place the call.
                Util.makePhoneCallIntent(usPhone, getActivity(), String.format(getString(R.string.Dashboard_MVP_Assistance_Phone_US_NotSupported), usPhone), null);
            }
        };
        NoUnderlineClickableSpan canadaSpan  = new NoUnderlineClickableSpan() {
            public void onClick(View view) {
                Util.makePhoneCallIntent(canadaPhone, getActivity(), String.format(getString(R.string.Dashboard_MVP_Assistance_Phone_US_NotSupported), canadaPhone), null);
            }
        };
        // The spans cover characters 94 to 107 and 126 to 139, fourteen each. They stay over the
        // numbers only while the template and the number strings keep their current lengths.
        assistanceText.setSpan(usSpan, 94, 108, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        assistanceText.setSpan(canadaSpan, 126, 140, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        assistanceText.setSpan(new ForegroundColorSpan(color), 94, 108, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        assistanceText.setSpan(new ForegroundColorSpan(color), 126, 140, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        assistanceText.setSpan(new StyleSpan(Typeface.BOLD), 94, 108, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        assistanceText.setSpan(new StyleSpan(Typeface.BOLD), 126, 140, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        assistance.setMovementMethod(LinkMovementMethod.getInstance());
        assistance.setText(assistanceText);

        // disclaimer
        disclaimerHeaderContainer = view.findViewById(R.id.dashboard_mvp_disclaimers_header_container);
        disclaimerHeaderIndicator = (ImageView) view.findViewById(R.id.dashboard_mvp_disclaimers_header_indicator);
        disclaimerHeaderIndicator.setColorFilter(
                ContextCompat.getColor(getActivity(), BrandUtil.getCurrentBrandColor()),
                PorterDuff.Mode.SRC_ATOP);
        disclaimerBody = (TextView) view.findViewById(R.id.dashboard_mvp_disclaimers_body);
        // This restores the toggle state kept in disclaimerExpanded, with a 180-degree indicator
        // meaning expanded.
        if (disclaimerExpanded) {
            disclaimerHeaderIndicator.setRotation(180);
            disclaimerBody.setVisibility(View.VISIBLE);
        } else {
            disclaimerHeaderIndicator.setRotation(0);
            disclaimerBody.setVisibility(View.GONE);
        }
        disclaimerHeaderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag, the indicator rotation and the body visibility
                // together, so the three stay in step.
                if (disclaimerExpanded) {
                    disclaimerExpanded = false;
                    disclaimerHeaderIndicator.setRotation(0);
                    disclaimerBody.setVisibility(View.GONE);
                } else {
                    disclaimerExpanded = true;
                    disclaimerHeaderIndicator.setRotation(180);
                    disclaimerBody.setVisibility(View.VISIBLE);
                }
            }
        });

        // Filled last, after every TextView has been found, because fillViews writes to all of
        // them.
        fillViews();
    }

    /**
     * Writes every field of currentContract into its TextView, passing each value through setText
     * so that empty values show defaultValue.
     */
    private void fillViews() {
        setText(summaryBody, currentContract.getCustomerLastName(), defaultValue);
        setText(numberBody, currentContract.getContractNumber(), defaultValue);
        setText(vinBody, currentContract.getVin(), defaultValue);
        setText(descBody, currentContract.getPlanDescription(), defaultValue);
        // When the parsed expiry date is null, the raw expiry string is shown instead.
        if (currentContract.getContractExpireDate() != null) {
            setText(expiresBody, getDateFormat().format(currentContract.getContractExpireDate()), defaultValue);
        } else {
            setText(expiresBody, currentContract.getContractExpireDateString(), defaultValue);
        }
        setText(startBody, getDateFormat().format(currentContract.getContractEffectiveDate()), defaultValue);
        // The dollar template formats each amount before the empty check, so setText sees the
        // formatted text.
        setText(deductibleBody, String.format(getString(R.string.Dashboard_MVP_DollarAmount), currentContract.getDeductible()), defaultValue);
        setText(towingBody, String.format(getString(R.string.Dashboard_MVP_DollarAmount), currentContract.getMaximumTowingAllowance()), defaultValue);
        setText(rentalBody, String.format(getString(R.string.Dashboard_MVP_Section_Rental_Body),
                currentContract.getFirstDayRentalAmount(), currentContract.getMaximumRentalAmount()), defaultValue);
    }

    /**
     * Uses defaultValue when content is null or empty, as TextUtils.isEmpty is true for both, and
     * otherwise shows content unchanged.
     */
    private void setText(TextView textView, String content, String defaultValue) {
        String value = content;
        if (TextUtils.isEmpty(value)) {
            value = defaultValue;
        }
        textView.setText(value);
    }
}
