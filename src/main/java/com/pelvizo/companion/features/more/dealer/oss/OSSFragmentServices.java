/*
 * Shows the services picked for a service appointment, split into repairs, factory-required and
 * dealer-recommended rows, each with name, price, a delete button and an optional note, plus a
 * free-text concerns field and subtotal, tax and total lines. The selection and price summary are
 * read from OSSHost when the view is created, edited here or replaced by the result of
 * OSSActivityServices, and written back through saveToOSSHost. Each change to the selection asks
 * FCAOSSClient for a new price summary, whose totals are drawn when the progress overlay hides.
 * For company cars every price and total is shown as zero. The next buttons save state and move
 * OSSHost to the date step.
 */
package com.pelvizo.companion.features.more.dealer.oss;

import android.app.Activity;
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
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAOSSClient;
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
import com.pelvizo.companion.base.OSSFragment;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.BrandedIconButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class OSSFragmentServices extends OSSFragment {
    private View mRoot;
    private ScrollView mScrollView;

    PelvizoApp pelvizoApp;
    private VehicleManagerInterface currentVehicle;

    private ImageView previousIndicator;
    private ImageView iconIndicator;
    private CustomFontTextView iconText;
    private ImageView checkMark;
    private CustomFontTextView headerText;
    private CustomFontTextView headerNumberText;
    private CustomFontEditText textField;
    private LinearLayout listWrapper;
    private CallToActionButton nextButton;
    private CustomFontTextView subtotalTV;
    private CustomFontTextView estimatedTotalTv;
    private CustomFontTextView salesTaxTv;
    private CallToActionButton addRepairsBtn;

    /**
     * Rows built by fillServicesViewForList but not yet attached; fillServicesViews adds each one
     * to listWrapper, the delete button removes its row, and removeFocusFromOtherViews scans the
     * rows to collapse empty notes.
     */
    private List<View> inflatedViews;

    /**
     * Working selection; after each pick in OSSActivityServices it is replaced by the returned
     * copy, with its notes carried over.
     */
    OSSSelectedServicesSorted selectedServices;
    /**
     * Latest price summary; it is only updated when a summary exists or a request succeeds, so a
     * failed request leaves the previous one in place.
     */
    OSSServicesPriceSummary priceSummary;

    /**
     * Request code passed to startActivityForResult by addServicesAndRepairsListener and checked
     * in onActivityResult.
     */
    public static final int REQUEST_SERVICES = 5;

    public OSSFragmentServices() {
    }

    @Override
    protected OSSFragment newInstance(){
        return new OSSFragmentServices();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results with other codes, or a cancelled pick, leave the current rows untouched.
        if (requestCode == REQUEST_SERVICES && resultCode == Activity.RESULT_OK) {
            try {
                // A fresh list means fillServicesViews below attaches only rows for the new
                // selection, while the old rows are taken off listWrapper, which is only made
                // visible once it holds rows.
                inflatedViews = new ArrayList<View>();
                if(listWrapper.getVisibility() == View.VISIBLE)
                    listWrapper.removeAllViews();
                // Uses the same extra key that addServicesAndRepairsListener writes; a
                // JsonParseException skips the swap, and fillServicesViews then redraws the old
                // selection into the emptied list.
                OSSSelectedServicesSorted selected = OSSSelectedServicesSorted.deserialize(data.getStringExtra("oss_activity_servies_arg_selected"));
                if(selectedServices != null){
                    transferCommentsToServices(selected.getSelectedRepairs(), selectedServices.getSelectedRepairs());
                    transferCommentsToServices(selected.getSelectedFactoryRequiredServices(), selectedServices.getSelectedFactoryRequiredServices());
                    transferCommentsToServices(selected.getSelectedDealerRecommendedServices(), selectedServices.getSelectedDealerRecommendedServices());
                }
                selectedServices = selected;
                // The summary request returns asynchronously, so the save on the next line stores
                // the summary held before the response; the response later sets priceSummary and
                // the selection's own summary.
                this.getPriceSummary();
                saveToOSSHost();
            }catch (JsonParseException e){
                log("Unable to deserialize selected services!");

            }
            fillServicesViews();
        }
    }

     /**
      * Copies each non-empty note from an old service to the new service with the same id, so
      * notes survive a round trip through OSSActivityServices. For example, new [A without a note,
      * B] and old [A with "grinding noise"] leave A with "grinding noise" and B unchanged. If
      * several old services share an id, the last one with a note wins. A null list on either side
      * copies nothing.
      */
     private void transferCommentsToServices(ArrayList<? extends OSSService> newServices, ArrayList<? extends OSSService> oldServices){
        if(newServices == null || oldServices == null)
        return;

        for(OSSService newService : newServices){
        // Without braces, this inner loop runs only the if statement below it.
        for(OSSService oldService : oldServices)
            if(newService.getId().equals(oldService.getId()) && !TextUtils.isEmpty(oldService.getComment()))
                newService.setComment(oldService.getComment());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        // The vehicle is cached once and consulted whenever a price is drawn, to decide whether to
        // show zero for a company car.
        currentVehicle = pelvizoApp.getCurrentUser().getCurrentVehicle();
    }


    @Override
    public void onStop() {
        // Cancels requests made under this fragment's logging tag, which is the tag
        // getPriceSummary passes for its summary request.
        FCAOSSClient.getInstance().cancelAllRequests(this.getActivity(), getLoggingTag());
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_oss_services, container, false);
        return mRoot;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starting values come from the appointment request; the saved services and summary read
        // further down override them when present.
        selectedServices = OSSHost.getApptRequestObject().getServices();
        if(selectedServices != null)
            priceSummary = selectedServices.getSummary();

        // Configure the toolbar.
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.OSS_Services_Header_Title),
                getString(R.string.OSS_Services_Header_Title_Heading),
                true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pelvizoFragmentCallback.goBack();
            }
        });
        // The toolbar's next button and the in-page next button share nextListener, so both save
        // before moving on.
        pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.App_Button_Next), nextListener);
        mScrollView = (ScrollView) view.findViewById(R.id.oss_services_scrollview);
        // Letting the scroll view itself take focus, even in touch mode, is what allows the touch
        // listener below to pull focus off the concerns field.
        mScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        mScrollView.setFocusable(true);
        mScrollView.setFocusableInTouchMode(true);
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View scrollviewView, MotionEvent motionEvent) {
                    // Touching the scroll view while the concerns field has focus moves focus to
                    // the scroll view; returning false lets the scroll handle the touch as usual.
                    if (textField.hasFocus()) {
                        scrollviewView.requestFocusFromTouch();
                    }
                    return false;
            }
        });

        iconText = (CustomFontTextView)view.findViewById(R.id.account_details_icon_left_text);
        iconText.setVisibility(View.GONE);
        checkMark = (ImageView)view.findViewById(R.id.account_details_icon_left_check);
        checkMark.setVisibility(View.VISIBLE);

        //set Icon Center accordingly
        iconIndicator = (ImageView) view.findViewById(R.id.account_details_icon_center);
        iconIndicator.setVisibility(View.VISIBLE);
        iconIndicator.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));
        // Brand text color for the header here; each service row's "add notes" link looks it up
        // again in fillServicesViewForList.
        int brandColor = ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand()));

        headerNumberText = (CustomFontTextView)view.findViewById(R.id.account_details_icon_center_text);
        headerNumberText.setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandForegroundTextColor(PelvizoApp.getInstance().getCurrentBrand())));

        //set header text accordingly
        headerText = (CustomFontTextView)view.findViewById(R.id.subsection_account_service_text);
        headerText.setTextColor(brandColor);


        // findViewById returns null when the layout has no such view, which the check below allows
        // for.
        CustomFontTextView pricingDisclaimerTv = (CustomFontTextView)view.findViewById(R.id.oss_services_pricing_disclaimer);
        //If this is a company car, hide the pricing disclaimer
        if (pricingDisclaimerTv != null && currentVehicle.isCompanyCar())
            pricingDisclaimerTv.setVisibility(View.GONE);

        addRepairsBtn = (CallToActionButton)view.findViewById(R.id.oss_services_calltoaction);
        addRepairsBtn.setOnClickListener(addServicesAndRepairsListener);
        addRepairsBtn.setButtonIcon(ContextCompat.getDrawable(getActivity(),R.drawable.icon_add));

        textField = (CustomFontEditText)view.findViewById(R.id.oss_services_main_edit_text);
        // The saved text is restored before the watcher is attached, so restoring it does not
        // trigger a save.
        String comment = OSSHost.getApptCustomerConcernsComment();
        if(!TextUtils.isEmpty(comment))
            textField.setText(comment);
        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit saves the concerns text along with the current selection and summary
                // to OSSHost.
                saveToOSSHost();
            }
        });

        subtotalTV = (CustomFontTextView)view.findViewById(R.id.oss_account_subtotal_tv);
        salesTaxTv = (CustomFontTextView)view.findViewById((R.id.oss_services_salestax_tv));
        estimatedTotalTv = (CustomFontTextView)view.findViewById(R.id.oss_account_estimate_tv);

        nextButton = (CallToActionButton)view.findViewById(R.id.oss_services_next_button);
        nextButton.setOnClickListener(nextListener);

        listWrapper = (LinearLayout)view.findViewById(R.id.oss_services_details_wrapper);
        // When the view is rebuilt, rows from the old layout still have the old listWrapper as
        // parent; adding them to the new one would throw, so they are dropped and rebuilt from the
        // selection.
        if (inflatedViews != null)
            inflatedViews.clear();

        // These are the values saveToOSSHost writes, so edits made earlier in this flow win over
        // the request's own services.
        OSSSelectedServicesSorted tempSelectedServices = OSSHost.getApptRequestServices();
        if(tempSelectedServices != null)
            selectedServices = tempSelectedServices;

        OSSServicesPriceSummary tempPriceSummary = OSSHost.getApptRequestedServicesSummary();
        if(tempPriceSummary != null)
            priceSummary = tempPriceSummary;
        fillServicesViews();
    }

    /**
     * Builds one row per service and appends it to inflatedViews; it does not attach rows, which
     * fillServicesViews does. headerTitle is a string resource id shown as each row's category
     * label. A null list adds nothing.
     */
    private void fillServicesViewForList(ArrayList<? extends OSSService> serviceList, int headerTitle){

        if (serviceList == null)
            return;

        if (inflatedViews == null)
            inflatedViews = new ArrayList<>();

        for (int i = 0; i < serviceList.size(); i++) {
            final OSSService serviceObject = serviceList.get(i);
            LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
            final View serviceListItem = inflater.inflate(R.layout.oss_selected_service_list_item_layout, null);

            final BrandedIconButton trashCanButton = (BrandedIconButton) serviceListItem.findViewById(R.id.oss_selected_item_trash_can);
            final CustomFontTextView itemHeader = (CustomFontTextView) serviceListItem.findViewById(R.id.oss_selected_item_header);
            final CustomFontTextView itemBody = (CustomFontTextView) serviceListItem.findViewById(R.id.oss_selected_item_body);
            final CustomFontTextView itemPriceTextView = (CustomFontTextView) serviceListItem.findViewById(R.id.oss_selected_item_price);
            final CustomFontTextView itemNoteTextView = (CustomFontTextView) serviceListItem.findViewById(R.id.oss_selected_item_add_notes_tv);
            final LinearLayout addNotesWrapper = (LinearLayout) serviceListItem.findViewById(R.id.oss_selected_add_notes_wrapper);
            final CustomFontEditText addNotesEditText = (CustomFontEditText) serviceListItem.findViewById(R.id.oss_selected_item_edittext);

            // Deleting removes the row from both inflatedViews and the layout, drops the service
            // from the selection by id, and requests a new summary for what remains.
            trashCanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Moving focus to the button first takes it off any notes field, so that
                    // field's focus listener can collapse empty notes.
                    view.requestFocus();
                    inflatedViews.remove(serviceListItem);
                    listWrapper.removeView(serviceListItem);
                    selectedServices.removeServiceById(serviceObject.getId());
                    mRoot.invalidate();
                    getPriceSummary();
                }
            });

            // update the header text
            itemHeader.setText(headerTitle);

            itemBody.setText(serviceObject.getName());
            // Company cars show every item at zero rather than its price.
            itemPriceTextView.setText(formatNumber(currentVehicle.isCompanyCar() ? 0.0f : serviceObject.getPrice()));

            int brandColor = ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand()));
            itemNoteTextView.setTextColor(brandColor);
            // Tapping the "add notes" link swaps the prompt for the note field and focuses it, so
            // the user can type at once.
            itemNoteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addNotesWrapper.setVisibility(View.GONE);
                    addNotesEditText.setVisibility(View.VISIBLE);
                    addNotesEditText.requestFocus();
                }
            });
            if (!TextUtils.isEmpty(serviceObject.getComment())) {
                addNotesWrapper.setVisibility(View.GONE);
                addNotesEditText.setVisibility(View.VISIBLE);
                addNotesEditText.setText(serviceObject.getComment());
            }

            // The comment is written to the row's own service while it is still in the list, so
            // removals of other rows do not misdirect it.
            addNotesEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (serviceList.contains(serviceObject)) {
                        serviceObject.setComment(s.toString());
                        saveToOSSHost();
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // Whenever focus moves onto or off a notes field, every other empty notes field is
            // folded back into its prompt.
            addNotesEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    removeFocusFromOtherViews();
                }
            });
            inflatedViews.add(serviceListItem);

            // Runs after the watcher is attached, so the watcher fires, writes the field's text
            // back into the comment and saves to OSSHost; a null comment becomes an empty string.
            addNotesEditText.setText(serviceObject.getComment());
        }
    }

    /**
     * Rows are added in the order repairs, factory-required, dealer-recommended. If no rows exist,
     * listWrapper keeps its current visibility.
     */
    private void fillServicesViews(){
        if (selectedServices == null)
            return;
        fillServicesViewForList(selectedServices.getSelectedRepairs(), R.string.OSS_Services_Category_Repairs_Title);
        fillServicesViewForList(selectedServices.getSelectedFactoryRequiredServices(), R.string.OSS_Services_Category_Factory_Title);
        fillServicesViewForList(selectedServices.getSelectedDealerRecommendedServices(), R.string.OSS_Services_Category_Dealer_Title);
        if (selectedServices.getSummary() != null) {

            priceSummary = selectedServices.getSummary();
            // The subtotal is the total minus both tax parts; for a total of 120, taxes of 8 and
            // taxesGt of 2, this shows 110, the tax line shows 10 and the total line shows 120.
            subtotalTV.setText(formatNumber(currentVehicle.isCompanyCar() ? 0.0f : priceSummary.getTotal() - priceSummary.getTaxes() - priceSummary.getTaxesGt()));
            salesTaxTv.setText(formatNumber(currentVehicle.isCompanyCar() ? 0.0f : priceSummary.getTaxesGt() + priceSummary.getTaxes()));
            estimatedTotalTv.setText(formatNumber(currentVehicle.isCompanyCar() ? 0.0f : priceSummary.getTotal()));
        }
        if (inflatedViews != null && inflatedViews.size() > 0)
        {
            listWrapper.setVisibility(View.VISIBLE);
            for (View view : inflatedViews)
                if (view != null)
                    listWrapper.addView(view);
            mRoot.invalidate();
        }
    }

    /**
     * For each row whose notes field does not hold focus and is empty, hides the field and shows
     * its "add notes" prompt again; fields with text or focus stay open.
     */
    private void removeFocusFromOtherViews() {
        for (View view : inflatedViews) {
            View comments = view.findViewById(R.id.oss_selected_item_edittext);
            if (!comments.hasFocus()) {
                String commentText = ((CustomFontEditText) comments).getText().toString();
                if (commentText == null || commentText.isEmpty()) {
                    comments.setVisibility(View.GONE);
                    view.findViewById(R.id.oss_selected_add_notes_wrapper).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private View.OnClickListener nextListener = new View.OnClickListener(){

        @Override
        public void onClick(final View v) {
            // State is saved before leaving, so the next step and a later return to this fragment
            // see the current selection, summary and concerns text.
            saveToOSSHost();
            OSSHost.showDateFragment();
        }
    };

    private View.OnClickListener addServicesAndRepairsListener = new View.OnClickListener(){

        @Override
        public void onClick(final View v) {
            // Taking focus first ends editing in any notes or concerns field before leaving the
            // screen.
            v.requestFocus();
            Intent intent = new Intent(getActivity(), OSSActivityServices.class);
            intent.putExtra("oss_activity_services_arg_oss_vehicle", OSSVehicle.serialize(OSSHost.getOssCurrentVehicle()));
            // The selection is sent only if one exists; the picked set comes back through
            // onActivityResult under REQUEST_SERVICES.
            intent.putExtra("oss_activity_services_arg_oss_mileage", OSSHost.getApptRequestObject().getMileage().getValue());
            if(selectedServices != null)
                intent.putExtra("oss_activity_servies_arg_selected", OSSSelectedServicesSorted.serialize(selectedServices));
            OSSFragmentServices.this.startActivityForResult(intent, REQUEST_SERVICES);
        }
    };

    /**
     * Writes the concerns text, selection and summary to OSSHost; onViewCreated reads the last two
     * back when the view is rebuilt.
     */
    private void saveToOSSHost(){
        if(textField.getText() != null)
            OSSHost.setApptCustomerConcernsComment(textField.getText().toString());
        OSSHost.setApptRequestServices(selectedServices);
        OSSHost.setApptRequestedServicesSummary(priceSummary);
    }

    /**
     * With no selection, all three totals show zero and no request is made. Otherwise the three
     * categories are merged into one set and priced for the favourite dealer while a full-page
     * progress overlay shows. On success, once the overlay hides, the result becomes both the
     * selection's summary and priceSummary and the totals are redrawn; priceSummary reaches
     * OSSHost only on the next saveToOSSHost call. On failure the totals show zero but
     * priceSummary keeps its previous value.
     */
    private void getPriceSummary(){
        if(selectedServices == null) {
            subtotalTV.setText(formatNumber(0));
            salesTaxTv.setText(formatNumber(0));
            estimatedTotalTv.setText(formatNumber(0));
            return;
        }
        OSSSelectedServicesMerged selectedServicesMerged = new OSSSelectedServicesMerged(selectedServices);
        FCAOSSClient.getInstance().getAppointmentServicesPriceSummary(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(), OSSHost.getFavDealer().getOSSDealerId(), OSSHost.getFavDealer().getOssPilotFlag(), selectedServicesMerged, new FCAAsyncCallback<OSSServicesPriceSummary, FCAClientException>() {
            @Override
            public void start() {
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(final OSSServicesPriceSummary result) {

                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        selectedServices.setSummary(result);
                        priceSummary = result;
                        // The view fields are checked for null before the totals are redrawn.
                        if(subtotalTV != null)
                            subtotalTV.setText(formatNumber(currentVehicle.isCompanyCar() ? 0.0f : (priceSummary.getTotal() - priceSummary.getTaxes() - priceSummary.getTaxesGt())));
                        if(salesTaxTv != null)
                            salesTaxTv.setText(formatNumber(currentVehicle.isCompanyCar() ? 0.0f : priceSummary.getTaxesGt() + priceSummary.getTaxes()));
                        if(estimatedTotalTv != null)
                            estimatedTotalTv.setText(formatNumber(currentVehicle.isCompanyCar() ? 0.0f : priceSummary.getTotal()));
                    }
                });

            }

            @Override
            public void failure(FCAClientException error) {
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        // These writes have no null checks, unlike the success path.
                        subtotalTV.setText(formatNumber(0));
                        salesTaxTv.setText(formatNumber(0));
                        estimatedTotalTv.setText(formatNumber(0));
                    }
                });
            }

            @Override
            public void complete() {

            }
        });
    }

    /**
     * Formats with the default locale's currency format; in a United States locale, 110f becomes
     * "$110.00".
     */
    private String formatNumber(float number){
        return NumberFormat.getCurrencyInstance().format(number);

    }
}
