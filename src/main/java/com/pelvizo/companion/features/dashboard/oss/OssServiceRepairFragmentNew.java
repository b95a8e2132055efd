/*
 * Shows the service-and-repair step of a dealer appointment flow: a vehicle and contact summary,
 * the chosen services as rows with optional notes, a free-text concerns field and price totals.
 * The selection, notes, concerns text and price summary are read from the hosting activity's
 * OSSHostInterface when the view is built, and written back through saveToOSSHost on typing, on
 * picker return and on continue. Tapping the add button opens a separate services activity. Its
 * result replaces the selection, keeps earlier notes by service id and triggers a server price
 * request whose answer refreshes the totals. Rows are first collected in inflatedViews and only
 * then attached to listWrapper by fillServicesViews.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSCustomer;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesMerged;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesSorted;
import com.obdaren.fcaclient.data.oss.OSSService;
import com.obdaren.fcaclient.data.oss.OSSServicesPriceSummary;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.google.gson.JsonParseException;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.dealer.oss.OSSActivityServices;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.BrandedIconButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.OssFooterView;
import com.pelvizo.companion.views.OssVehicleContactInfoView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lives inside YourDealerActivity and keeps its working copy of the selection in selectedServices
 * and priceSummary, which saveToOSSHost pushes back to the host.
 */
public class OssServiceRepairFragmentNew extends PelvizoFragment implements View.OnClickListener, OssVehicleContactInfoView.VehicleContactInfoListener {

    private LinearLayout listWrapper;
    private OssVehicleContactInfoView mVehicleContactView;
    private CustomFontTextView mTxvVehicleContactInfo;
    private CallToActionButton mBtnAddServiceRepairs;
    private OssFooterView mOssFooterView;
    private OSSVehicle currentVehicle;
    private CustomFontEditText textField;
    private CallToActionButton mBtnContinue;
    private View mRoot;
    private CustomFontTextView subtotalTV;
    private CustomFontTextView salesTaxTv;
    private CustomFontTextView estimatedTotalTv;
    private ScrollView mScrollView;
    private String mVIN;
    protected OSSHostInterface mOssHostInterface;
    private YourDealerActivity activity;
    /**
     * Rows built by fillServicesViewForList but not yet attached, or already attached to
     * listWrapper. It is created lazily and replaced with a fresh list before each rebuild from
     * the picker result.
     */
    private List<View> inflatedViews;
    protected PelvizoApp pelvizoApp;
    private PelvizoDealer mDealer;
    OSSSelectedServicesSorted selectedServices;
    OSSServicesPriceSummary priceSummary;
    /**
     * Request code sent with the services picker intent; onActivityResult handles only results
     * carrying this code.
     */
    public static final int REQUEST_SERVICES = 5;
    OSSCustomer mOssUser;
    private UserManagerInterface mCurrentUser;

    /**
     * The host must be a YourDealerActivity, which implements OSSHostInterface. Any other host
     * fails here with a ClassCastException, before onCreate reads from mOssHostInterface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            activity = (YourDealerActivity) context;
            mOssHostInterface = activity;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        mCurrentUser = pelvizoApp.getCurrentUser();
        mOssUser = mOssHostInterface.getOssCurrentUser();
        currentVehicle = mOssHostInterface.getOssCurrentVehicle();

        // Falls back to the nearest dealer only when no favourite dealer is set. The info action
        // sheet, price requests and the services picker all use mDealer.
        mDealer = (mOssHostInterface.getFavDealer() == null) ? mOssHostInterface.getNearestDealer() : mOssHostInterface.getFavDealer();

        // Falls back to an empty string when the vehicle has no VIN, so the TextUtils.isEmpty
        // check in onViewCreated can choose the summary text without a null check.
        mVIN = mOssHostInterface.getOssCurrentVehicle().getVin() != null ? mOssHostInterface.getOssCurrentVehicle().getVin() : "";

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_oss_service_repair, container, false);
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Starts from the services on the host's request object. The host's separately stored
        // selection and summary, read further down, take precedence whenever they are non-null.
        selectedServices = mOssHostInterface.getApptRequestObject().getServices();
        if (selectedServices != null) {
            priceSummary = selectedServices.getSummary();
        }

        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.schedule_service), getString(R.string.schedule_service_heading), true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);

        ((CustomFontTextView) view.findViewById(R.id.account_details_icon_left_text)).setVisibility(View.GONE);
        ((ImageView) view.findViewById(R.id.account_details_icon_left_check)).setVisibility(View.VISIBLE);
        ((CustomFontTextView) view.findViewById(R.id.account_details_icon_center_text)).setVisibility(View.GONE);
        ((ImageView) view.findViewById(R.id.account_details_icon_center_check)).setVisibility(View.VISIBLE);
        ImageView iconThree = ((ImageView) view.findViewById(R.id.icon3));
        iconThree.setVisibility(View.VISIBLE);
        iconThree.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));
        ((CustomFontTextView) view.findViewById(R.id.account_details_date_tv)).setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        ((CustomFontTextView) view.findViewById(R.id.account_details_icon_right_text)).setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(PelvizoApp.getInstance().getCurrentBrand())));

        mVehicleContactView = (OssVehicleContactInfoView) view.findViewById(R.id.vw_vhl_cnt_info_frg_service_repair);
        mVehicleContactView.showTickIcon(View.VISIBLE);
        mVehicleContactView.showEditButton(View.VISIBLE);
        mVehicleContactView.setHeadingColor(getResources().getColor(R.color.grey_4));

        mTxvVehicleContactInfo = (CustomFontTextView) view.findViewById(R.id.txv_frg_service_repair_vehicle_contact_info);

        //Phone number to prepopulate
        String phoneNumber = mOssUser.getPhoneNumber();
        // Each fallback runs only while the number is still empty, so home beats mobile and mobile
        // beats work. If mCurrentUser is null, the customer's own value is kept even when empty.
        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber)) {
            if (mCurrentUser != null) phoneNumber = mCurrentUser.getUserHomePhoneNumber();
        }
        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber)) {
            if (mCurrentUser != null) phoneNumber = mCurrentUser.getUserMobilePhoneNumber();
        }
        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber)) {
            if (mCurrentUser != null) phoneNumber = mCurrentUser.getUserWorkPhoneNumber();
        }

        // The VIN line is included only for a non-empty VIN. Otherwise the summary goes straight
        // from specification to mileage, for example "name, spec, 12000 miles, first last, email,
        // phone".
        if (!TextUtils.isEmpty(mVIN)) {
            String textMessageToBeDisplayed =
                    currentVehicle.getVehicleName() + "\n" + currentVehicle.getSpecification() + "\n" + "VIN: " + currentVehicle.getVin() + "\n" + mOssHostInterface.getApptRequestObject().getMileage().getValue() + " " + getResources().getString(R.string.miles) + "\n" + mOssUser.getFirstName() + " " + mOssUser.getLastName() + "\n" + mOssUser.getEmail() + "\n" + Util.formatPhoneNumber(phoneNumber);
            mTxvVehicleContactInfo.setText(textMessageToBeDisplayed);
        } else {
            String textMessageToBeDisplayed =
                    currentVehicle.getVehicleName() + "\n" + currentVehicle.getSpecification() + "\n" + mOssHostInterface.getApptRequestObject().getMileage().getValue() + " " + getResources().getString(R.string.miles) + "\n" + mOssUser.getFirstName() + " " + mOssUser.getLastName() + "\n" + mOssUser.getEmail() + "\n" + Util.formatPhoneNumber(phoneNumber);
            mTxvVehicleContactInfo.setText(textMessageToBeDisplayed);
        }

        mOssFooterView = (OssFooterView) view.findViewById(R.id.vw_frg_oss_service_repair_footer);
        mOssFooterView.hideServiceRepairView(View.GONE);
        mScrollView = (ScrollView) view.findViewById(R.id.scrl_oss_service_repair);

        // Lets the scroll view take focus ahead of its children, so focus can be pulled off the
        // comments field when the user touches the list.
        mScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        mScrollView.setFocusable(true);
        mScrollView.setFocusableInTouchMode(true);

        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When the concerns field has focus, a touch on the scroll view moves focus to the
                // scroll view. Returning false leaves the touch to the scroll view's normal
                // scrolling.
                if (textField.hasFocus()) {
                    v.requestFocusFromTouch();
                }
                return false;
            }
        });

        CustomFontTextView disclaimerTv = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_service_repair_pricing_disclaimer);
        if (disclaimerTv != null) {
            // Company cars show all prices as zero, so the pricing disclaimer is hidden for them.
            if (currentVehicle.isCompanyCar) disclaimerTv.setVisibility(View.GONE);
        }

        mBtnAddServiceRepairs = (CallToActionButton) view.findViewById(R.id.btn_frg_oss_service_repair_add_maint_repair);
        mBtnAddServiceRepairs.setPageName(getString(R.string.service_repairs));
        mBtnAddServiceRepairs.setOnClickListener(addServicesAndRepairsListener);

        textField = (CustomFontEditText) view.findViewById(R.id.edt_frg_oss_service_repair_comments);
        String previousCustomerComments = mOssHostInterface.getApptCustomerConcernsComment();
        // The earlier text is restored before the watcher below is attached, so restoring it does
        // not trigger a save.
        if (!TextUtils.isEmpty(previousCustomerComments)) {
            textField.setText(previousCustomerComments);
        }
        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit of the concerns field saves the whole state to the host, not just the
                // comment.
                saveToOSSHost();
            }
        });

        RelativeLayout rlSvcInfoContainer = (RelativeLayout) view.findViewById(R.id.rl_frg_oss_service_info_container);
        rlSvcInfoContainer.setVisibility(View.VISIBLE);
        rlSvcInfoContainer.setOnClickListener(this);

        ((ImageView) view.findViewById(R.id.img_frg_oss_service_repair_info)).setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandInfoIcon(pelvizoApp.getCurrentBrand())));

        subtotalTV = (CustomFontTextView) view.findViewById(R.id.txv_oss_service_repair_subtotal);
        salesTaxTv = (CustomFontTextView) view.findViewById(R.id.txv_oss_service_repair_salestax);
        estimatedTotalTv = (CustomFontTextView) view.findViewById(R.id.txv_oss_service_repair_estimate_total);
        mBtnContinue = (CallToActionButton) view.findViewById(R.id.btn_frg_oss_service_repair_contiue);
        mBtnContinue.setPageName(getString(R.string.service_repairs));
        mBtnContinue.setOnClickListener(continueListener);

        listWrapper = (LinearLayout) view.findViewById(R.id.ll_frg_oss_service_repair_detail_container);
        // When the view is recreated, rows inflated for the old hierarchy must not be re-added, so
        // the list is emptied before fillServicesViews rebuilds it.
        if (inflatedViews != null) {
            inflatedViews.clear();
        }

        OSSSelectedServicesSorted ossSelectedServicesSorted = mOssHostInterface.getApptRequestServices();
        if (ossSelectedServicesSorted != null) {
            selectedServices = ossSelectedServicesSorted;
        }

        OSSServicesPriceSummary ossServicesPriceSummary = mOssHostInterface.getApptRequestedServicesSummary();
        if (ossServicesPriceSummary != null) {
            priceSummary = ossServicesPriceSummary;
        }
        // Builds rows for the selection chosen above and shows the totals from its summary, if it
        // has one.
        fillServicesViews();
        mVehicleContactView.setVehicleContactInfoListener(this);
    }

    @Override
    public void onClick(View view) {
        // Opens the info action sheet for the dealer picked in onCreate, sliding it up over this
        // screen.
        if (view.getId() == R.id.rl_frg_oss_service_info_container) {
            AnalyticsUtil.adobeTrackAction("ctaClick", Boolean.TRUE, "ctaClick", "Info", getString(R.string.service_repairs));
            Intent intent = new Intent(getActivity(), ActionSheetScheduleRecallServiceActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("pelvizo_dealer", mDealer);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);

        }
    }

    /**
     * Sends the picker the vehicle, the current mileage, the dealer id and pilot flag, and the
     * current selection when there is one. The picker returns its selection under the same key,
     * which onActivityResult reads.
     */
    private View.OnClickListener addServicesAndRepairsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.requestFocus();
            Intent intent = new Intent(getActivity(), OSSActivityServices.class);
            intent.putExtra("oss_activity_services_arg_oss_vehicle", OSSVehicle.serialize(mOssHostInterface.getOssCurrentVehicle()));
            intent.putExtra("oss_activity_services_arg_oss_mileage", mOssHostInterface.getApptRequestObject().getMileage().getValue());
            intent.putExtra("oss_activity_dealer_id", mDealer.getOSSDealerId());
            intent.putExtra("oss_activity_dealer_pilot_flag", mDealer.getOssPilotFlag());
            if (selectedServices != null) {
                String key = "oss_activity_servies_arg_selected";
                intent.putExtra(key, OSSSelectedServicesSorted.serialize(selectedServices));
            }
            startActivityForResult(intent, REQUEST_SERVICES);
        }
    };

    //After adding services from list
    private void fillServicesViewForList(ArrayList<? extends OSSService> services, int subHeaderType) {
        if (services == null) {
            return;
        }
        if (inflatedViews == null) {
            inflatedViews = new ArrayList<>();
        }
        for (int i = 0; i < services.size(); i++) {
            OSSService service = services.get(i);
            // Inflated without a parent because fillServicesViews attaches the row to listWrapper
            // afterwards.
            View item = getActivity().getLayoutInflater().inflate(R.layout.oss_selected_service_list_item_layout, null);

            final BrandedIconButton deleteBtn = (BrandedIconButton) item.findViewById(R.id.oss_selected_item_trash_can);
            final CustomFontTextView headerTv = (CustomFontTextView) item.findViewById(R.id.oss_selected_item_header);
            final CustomFontTextView descriptionTv = (CustomFontTextView) item.findViewById(R.id.oss_selected_item_body);
            final CustomFontTextView priceTv = (CustomFontTextView) item.findViewById(R.id.oss_selected_item_price);
            final CustomFontTextView addNoteTv = (CustomFontTextView) item.findViewById(R.id.oss_selected_item_add_notes_tv);
            final LinearLayout addNoteWrapper = (LinearLayout) item.findViewById(R.id.oss_selected_add_notes_wrapper);
            final CustomFontEditText noteEditText = (CustomFontEditText) item.findViewById(R.id.oss_selected_item_edittext);

            //delete the rowItem
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.requestFocus();
                    // Deleting drops the row from both the pending list and the screen, removes
                    // the service from the selection by id, then asks the server for new totals.
                    inflatedViews.remove(item);
                    listWrapper.removeView(item);
                    selectedServices.removeServiceById(service.getId());
                    mRoot.invalidate();
                    getPriceSummary();
                }
            });

            // subHeaderType is a string resource id, so every row in one call gets the same
            // category heading.
            headerTv.setText(subHeaderType);
            descriptionTv.setText(service.getName());
            // Company cars show 0.00 per row, matching the zeroed totals.
            priceTv.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0.00f : service.getPrice()));
            addNoteTv.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
            addNoteTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addNoteWrapper.setVisibility(View.GONE);
                    noteEditText.setVisibility(View.VISIBLE);
                    noteEditText.requestFocus();
                }
            });

            // A row that already has a note opens with the note field visible in place of the
            // add-note link.
            if (!TextUtils.isEmpty(service.getComment())) {
                addNoteWrapper.setVisibility(View.GONE);
                noteEditText.setVisibility(View.VISIBLE);
                noteEditText.setText(service.getComment());
            }

            // The row's service is captured so the watcher writes the note back into that service,
            // even after other rows have been deleted.
            noteEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The note is copied into the service on every keystroke and the whole state
                    // is saved to the host.
                    service.setComment(s.toString());
                    //Main bean should be updated with the comments edit here.
                    saveToOSSHost();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Any focus change collapses the other rows' empty note fields back to the add-note
            // link.
            noteEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    removeFocusFromOtherViews();
                }
            });

            inflatedViews.add(item);
            // Runs after the watcher is attached, so setting the saved note also goes through
            // onTextChanged.
            noteEditText.setText(service.getComment());
        }
    }

    //After coming from Services and repairs screen
    private void fillServicesViews() {
        // With no selection nothing is built and the totals keep whatever text they already had.
        if (selectedServices == null) {
            return;
        }
        // Call order sets the on-screen order: repairs, then factory-required services, then
        // dealer-recommended services.
        fillServicesViewForList(selectedServices.getSelectedRepairs(), R.string.OSS_Services_Category_Repairs_Title);
        fillServicesViewForList(selectedServices.getSelectedFactoryRequiredServices(), R.string.OSS_Services_Category_Factory_Title);
        fillServicesViewForList(selectedServices.getSelectedDealerRecommendedServices(), R.string.OSS_Services_Category_Dealer_Title);

        final OSSServicesPriceSummary ossServicesPriceSummary = selectedServices.getSummary();
        if (ossServicesPriceSummary != null) {
            priceSummary = ossServicesPriceSummary;
            // The subtotal is the total minus both tax fields. For example, total 110, taxes 8 and
            // taxesGt 2 give subtotal 100, sales tax 10 and estimated total 110. Company cars show
            // 0 for all three.
            subtotalTV.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0.0f : priceSummary.getTotal() - priceSummary.getTaxes() - priceSummary.getTaxesGt()));
            salesTaxTv.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0.0f : (priceSummary.getTaxesGt() + priceSummary.getTaxes())));
            estimatedTotalTv.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0.0f : priceSummary.getTotal()));

        }
        // Rows are attached only when at least one exists. The wrapper is made visible then, and
        // onActivityResult relies on that visibility to know it holds rows to clear.
        if (inflatedViews != null && inflatedViews.size() > 0) {
            listWrapper.setVisibility(View.VISIBLE);

            for (View view : inflatedViews) {
                if (view != null) {
                    listWrapper.addView(view);
                }
            }
            mRoot.invalidate();
        }
    }


    /**
     * Skips the focused row. Every other row whose note is empty goes back to the add-note link.
     * Rows with text stay open.
     */
    private void removeFocusFromOtherViews() {
        for (View view : inflatedViews) {
            View currentItem = view.findViewById(R.id.oss_selected_item_edittext);
            if (currentItem.hasFocus()) {
                continue;
            }
            String textInTextView = ((CustomFontEditText) currentItem).getText().toString();
            if (textInTextView == null || textInTextView.isEmpty()) {
                currentItem.setVisibility(View.GONE);
                View noNotesWrapper = view.findViewById(R.id.oss_selected_add_notes_wrapper);
                noNotesWrapper.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Pushes the concerns comment, the selection and the price summary to the host, which keeps
     * them for the later steps of the flow and for a rebuilt view.
     */
    private void saveToOSSHost() {
        if (textField.getText() != null) {
            mOssHostInterface.setApptCustomerConcernsComment(textField.getText().toString());
        }
        mOssHostInterface.setApptRequestServices(selectedServices);
        mOssHostInterface.setApptRequestedServicesSummary(priceSummary);
    }

    private View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Removes the currency sign from the displayed total before tracking it. A total with
            // neither a dollar nor a pound sign is not tracked, but the flow still continues.
            if (estimatedTotalTv.getText().toString().contains("$")) {
                AnalyticsUtil.adobeTrackAction("ossCartTotal", "ossCartTotal", estimatedTotalTv.getText().toString().trim().replace("$", ""), null);
            } else if (estimatedTotalTv.getText().toString().contains("£")) {
                AnalyticsUtil.adobeTrackAction("ossCartTotal", "ossCartTotal", estimatedTotalTv.getText().toString().trim().replaceAll("£", ""), null);
            }
            // Saved before moving on so the date step sees the latest selection, comments and
            // summary.
            saveToOSSHost();
            mOssHostInterface.showDateFragment();
        }
    };

    @Override
    public void onVehicleContactInfoEditBtnClick() {
        // Editing vehicle or contact details returns to the previous screen, where they were
        // entered.
        pelvizoFragmentCallback.goBack();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Cancels client requests issued under this fragment's logging tag, including a pending
        // price summary request.
        FCAOSSClient.getInstance().cancelAllRequests(getActivity(), getLoggingTag());
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SERVICES && resultCode == Activity.RESULT_OK) {
            try {
                // A fresh list drops rows built for the old selection. The wrapper is cleared only
                // when visible, because fillServicesViews makes it visible only when it adds rows.
                inflatedViews = new ArrayList<View>();
                if (listWrapper.getVisibility() == View.VISIBLE) {
                    listWrapper.removeAllViews();
                }

                // If parsing fails, selectedServices keeps its old value, and fillServicesViews
                // below rebuilds the rows just cleared from it.
                OSSSelectedServicesSorted returnedServices = OSSSelectedServicesSorted.deserialize(data.getStringExtra("oss_activity_servies_arg_selected"));
                if (selectedServices != null) {
                    // Notes typed before opening the picker are carried into matching services of
                    // the returned selection, category by category.
                    transferCommentsToServices(returnedServices.getSelectedRepairs(), selectedServices.getSelectedRepairs());
                    transferCommentsToServices(returnedServices.getSelectedFactoryRequiredServices(), selectedServices.getSelectedFactoryRequiredServices());
                    transferCommentsToServices(returnedServices.getSelectedDealerRecommendedServices(), selectedServices.getSelectedDealerRecommendedServices());
                }
                selectedServices = returnedServices;

                // The price request runs asynchronously, so the save right after it stores the
                // summary held before the new price arrives.
                getPriceSummary();
                saveToOSSHost();

            } catch (JsonParseException e) {
                log("Unable to deserialize selected services!");
            }
            fillServicesViews();
        }
    }

    /**
     * Matches services by id with a nested loop. Only a non-empty stored note is copied, so a
     * stored empty note never clears one that came back with the returned service. A null list on
     * either side copies nothing.
     */
    private void transferCommentsToServices(ArrayList<? extends OSSService> newServices, ArrayList<? extends OSSService> storedServices) {
        if (newServices == null || storedServices == null) {
            return;
        }
        for (OSSService newService : newServices) {
            for (OSSService storedService : storedServices) {
                if (newService.getId().equals(storedService.getId())) {
                    if (!TextUtils.isEmpty(storedService.getComment())) {
                        newService.setComment(storedService.getComment());
                    }
                }
            }
        }
    }

    /**
     * Shows zero totals when nothing is selected. Otherwise it asks the server to price the
     * selection for the favourite dealer, or the nearest dealer when none is set.
     */
    private void getPriceSummary() {
        if (selectedServices == null) {
            subtotalTV.setText(Util.formatNumber(0.00f));
            salesTaxTv.setText(Util.formatNumber(0.00f));
            estimatedTotalTv.setText(Util.formatNumber(0.00f));
        } else {
            // The selection is merged into one OSSSelectedServicesMerged before it is sent for the
            // dealer's id and pilot flag.
            FCAOSSClient.getInstance()
                    .getAppointmentServicesPriceSummary(
                            pelvizoApp.getFCAEnvironment(),
                            getActivity(),
                            getLoggingTag(),
                            mDealer.getOSSDealerId(),
                            mDealer.getOssPilotFlag(),
                            new OSSSelectedServicesMerged(selectedServices),
                            new FCAAsyncCallback<OSSServicesPriceSummary, FCAClientException>() {
                                @Override
                                public void start() {
                                    pelvizoFragmentCallback.showFullPageProgress();
                                }

                                @Override
                                public void success(final OSSServicesPriceSummary ossServicesPriceSummary) {
                                    pelvizoFragmentCallback
                                            .hideFullPageProgress(
                                                    new FullPageBrandedProgress.HideListener() {
                                                        @Override
                                                        public void onTryHideSuccessful() {
                                                            // The new summary is stored on the selection as well
                                                            // as in priceSummary, so the next fillServicesViews
                                                            // and saveToOSSHost use it. The labels are updated
                                                            // only after the progress overlay has been hidden.
                                                            selectedServices.setSummary(ossServicesPriceSummary);
                                                            priceSummary = ossServicesPriceSummary;
                                                            if (subtotalTV != null) {
                                                                subtotalTV.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0.0f : priceSummary.getTotal() - priceSummary.getTaxes() - priceSummary.getTaxesGt()));
                                                            }
                                                            if (salesTaxTv != null) {
                                                                salesTaxTv.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0.0f : (priceSummary.getTaxesGt() + priceSummary.getTaxes())));
                                                            }
                                                            if (estimatedTotalTv != null) {
                                                                estimatedTotalTv.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0.0f : priceSummary.getTotal()));
                                                            }
                                                        }
                                                    }
                                            );
                                }

                                @Override
                                public void failure(FCAClientException e) {
                                    pelvizoFragmentCallback
                                            .hideFullPageProgress(
                                                    new FullPageBrandedProgress.HideListener() {
                                                        @Override
                                                        public void onTryHideSuccessful() {
                                                            // On failure all three totals show zero, and the
                                                            // previous priceSummary is left unchanged.
                                                            subtotalTV.setText(Util.formatNumber(0.00f));
                                                            salesTaxTv.setText(Util.formatNumber(0.00f));
                                                            estimatedTotalTv.setText(Util.formatNumber(0.00f));
                                                        }
                                                    }
                                            );
                                }

                                @Override
                                public void complete() {
                                }
                            }
                    );
        }
    }
}
