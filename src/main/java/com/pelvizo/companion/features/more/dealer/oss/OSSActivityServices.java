/*
 * Lets the user pick service and repair items for one vehicle at a chosen dealer, then returns the
 * picks with a price summary to the activity that started it. Vehicle, mileage and dealer details
 * come in as intent extras; the vehicle's model-info link is fetched first, and its three links
 * feed three parallel collection requests. Each request sets its own completion flag and calls
 * fillViews, which builds the checkable list only once all three flags are set. Toggling a check
 * mark recomputes the displayed subtotal through CheckMarkCallback. Pressing Done copies the
 * checked items into the selected lists, asks the server for a price summary, and puts the
 * serialized selection in the activity result.
 */
package com.pelvizo.companion.features.more.dealer.oss;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSLink;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesMerged;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesSorted;
import com.obdaren.fcaclient.data.oss.OSSService;
import com.obdaren.fcaclient.data.oss.OSSServiceCollection;
import com.obdaren.fcaclient.data.oss.OSSServicesPriceSummary;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.data.oss.OSSVehicleModel;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.google.gson.JsonParseException;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.AppStateListenerActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.viewmanagement.ServiceAndRepairsExpandableListAdapter;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Each network call passes this activity and getLoggingTag(), so onStop can cancel every request
 * this screen started in one call.
 */
public class OSSActivityServices extends AppStateListenerActivity {

    /**
     * Used in both directions: on the incoming intent it carries earlier picks to pre-check, and
     * on the result intent it carries the new OSSSelectedServicesSorted JSON.
     */
    public static final String ARG_SELECTED_SERVICES = "oss_activity_servies_arg_selected";
    /**
     * The vehicle, mileage and dealer id extras are required, and onCreate finishes at once if any
     * is absent; the pilot flag extra is optional.
     */
    public static final String ARG_OSS_VEHICLE = "oss_activity_services_arg_oss_vehicle";
    public static final String ARG_MILEAGE = "oss_activity_services_arg_oss_mileage";
    public static final String ARG_OSS_DEALER_ID = "oss_activity_dealer_id";
    public static final String ARG_OSS_DEALER_PILOT_FLAG = "oss_activity_dealer_pilot_flag";
    /**
     * Dealer id and pilot flag are read once in onCreate and passed unchanged to every client
     * request below.
     */
    private String mOSSDealerId;
    private String mOssDealerPilotFlag;

    OSSVehicle ossCurrentVehicle;
    /**
     * Sent with each service-collection request; getIntExtra falls back to 0, but the presence
     * check in onCreate means the extra exists.
     */
    int mileage;

    /**
     * Stay null until the matching collection request succeeds with the expected subtype. Index i
     * here must match index i of the adapter's check-mark arrays, because both
     * computeSelectedItems and checkMarkCallback look items up by position.
     */
    ArrayList<OSSService.FactoryRequired> availableFactoryServices;
    ArrayList<OSSService.DealerRecommended> availableDealerServices;
    ArrayList<OSSService.Repair> availableRepairServices;

    /**
     * Filled only by computeSelectedItems when Done is pressed; created empty in onCreate so
     * serialization never sees null lists.
     */
    ArrayList<OSSService.FactoryRequired> selectedFactory;
    ArrayList<OSSService.DealerRecommended> selectedDealer;
    ArrayList<OSSService.Repair> selectedRepairs;
    /**
     * Set only by a successful price-summary response, just before the result is returned.
     */
    OSSServicesPriceSummary priceSummary;

    PelvizoApp pelvizoApp;



    // the UI
    private ExpandableListView expandableListView;
    /**
     * Null until fillViews builds it, and computeSelectedItems treats null as nothing selected.
     */
    private ServiceAndRepairsExpandableListAdapter mListAdapter;

    // Footer
    private CallToActionButton mBtnDone;

    private CustomFontTextView subtotalTV;

    // progress indicator
    FullPageBrandedProgress progress;

    /**
     * One flag per category. fillViews does nothing until all three are true, so the three
     * requests can finish in any order.
     */
    boolean repairRequestComplete;
    boolean dealerRequestComplete;
    boolean factoryRequestComplete;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oss_services);

        if(getIntent() == null ||
                !getIntent().hasExtra(ARG_OSS_VEHICLE) ||
                !getIntent().hasExtra(ARG_MILEAGE) ||
                !getIntent().hasExtra(ARG_OSS_DEALER_ID)) {
            log("Unable to deserialize OSSVehicle!");
            finish();
            return;
        }

        mileage = getIntent().getIntExtra(ARG_MILEAGE, 0);
        mOSSDealerId = getIntent().getStringExtra(ARG_OSS_DEALER_ID);
        mOssDealerPilotFlag = getIntent().getStringExtra(ARG_OSS_DEALER_PILOT_FLAG);

        // A malformed vehicle JSON throws JsonParseException. It is treated like a missing extra:
        // the activity logs and closes without setting a result.
        try {
            ossCurrentVehicle = OSSVehicle.deserialize(getIntent().getStringExtra(ARG_OSS_VEHICLE));
        } catch(JsonParseException e ) {
            log("Unable to deserialize OSSVehicle!");
            finish();
            return;
        }

        // deserialize can yield null without throwing, for example for an empty payload, so this
        // second check is still needed.
        if(ossCurrentVehicle == null) {
            log("OSSVehicle is null!");
            finish();
            return;
        }

        pelvizoApp = PelvizoApp.getInstance();


        // Selected services start out empty.

        selectedRepairs = new ArrayList<>();
        selectedFactory = new ArrayList<>();
        selectedDealer = new ArrayList<>();

        // Header.
        CustomFontTextView toolbarTitle = (CustomFontTextView) findViewById(R.id.pelvizo_toolbar_title);

        if(toolbarTitle != null) {
            toolbarTitle.setText(R.string.OSS_Services_Header_Title);
            toolbarTitle.setGravity(Gravity.CENTER);
        }

        // The toolbar's right-hand text acts as a second Done control with the same listener as
        // the footer button.
        CustomFontTextView toolbarRightButtonText = (CustomFontTextView) findViewById(R.id.pelvizo_toolbar_right_button_text);
        if(toolbarRightButtonText != null) {
            toolbarRightButtonText.setVisibility(View.VISIBLE);
            toolbarRightButtonText.setText(R.string.App_Button_Done);
            toolbarRightButtonText.setOnClickListener(doneListener);
        }

        // The footer.
        mBtnDone = (CallToActionButton) findViewById(R.id.activity_oss_service_done_button);
        if(mBtnDone != null) {
            mBtnDone.setPageName(getString(R.string.OSS_Services_Header_Title));
            mBtnDone.setOnClickListener(doneListener);
        }

        progress  = (FullPageBrandedProgress) findViewById(R.id.activity_oss_services_progress_full_page);
        expandableListView = (ExpandableListView) findViewById(R.id.activity_oss_expandable_listView);
        // These three views are used from callbacks without null checks, so the layout must
        // provide them.
        subtotalTV = (CustomFontTextView) findViewById(R.id.activity_oss_service_total_cost);


        // Load the available services.
        getServicesLinks();

    }

    /**
     * Shows the progress overlay and branches on whether anything is checked. With at least one
     * item it requests a price summary, and the overlay stays up until that request finishes or
     * fails. With none, it returns empty selection lists at once.
     */
    private View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            progress.show();

            if(computeSelectedItems()) {
                getPriceSummary();
            } else {

                // Same payload as transferDataBackToCallingActivity, but no price request is made,
                // so priceSummary carries whatever it holds at this point.
                Intent data = new Intent();
                data.putExtra(ARG_SELECTED_SERVICES, OSSSelectedServicesSorted.serialize(new OSSSelectedServicesSorted(
                        selectedFactory, selectedDealer, selectedRepairs, priceSummary
                )));

                setResult(RESULT_OK, data);
                finish();
            }
        }
    };

    /**
     * Copies each checked item into the selected list for its category and returns true if any box
     * was checked. For example, repair marks {false, true} plus all-false factory and dealer marks
     * add availableRepairServices.get(1) and return true.
     */
    private boolean computeSelectedItems() {
        if(mListAdapter == null) {
            return false;
        } else {
            // Array position i maps to the same position in the matching available list, which is
            // the order the adapter was built with in fillViews.
            boolean[] repairCheckMarks = mListAdapter.getRepairCheckMarks();
            boolean[] factoryCheckMarks = mListAdapter.getFactoryCheckMarks();
            boolean[] dealerCheckMarks = mListAdapter.getDealerCheckMarks();

            boolean returnValue = false;

            for(int i=0; i<repairCheckMarks.length; i++) {
                if(repairCheckMarks[i]) {
                    selectedRepairs.add(availableRepairServices.get(i));
                    returnValue = true;
                }
            }

            for(int i=0; i<factoryCheckMarks.length; i++) {
                if(factoryCheckMarks[i]) {
                    selectedFactory.add(availableFactoryServices.get(i));
                    returnValue = true;
                }
            }

            for(int i=0; i<dealerCheckMarks.length; i++) {
                if(dealerCheckMarks[i]) {
                    selectedDealer.add(availableDealerServices.get(i));
                    returnValue = true;
                }
            }

            return returnValue;
        }
    }


    @Override
    protected void onStop() {
        // Cancels before super.onStop so pending callbacks do not touch views or call finish after
        // the screen has left the foreground.
        FCAOSSClient.getInstance().cancelAllRequests(this, getLoggingTag());
        super.onStop();
    }

    /**
     * First step of loading. It fetches the model info for the vehicle and, on success, fans out
     * to the three category requests.
     */
    private void getServicesLinks() {
        // Figure out what's available.

        repairRequestComplete = false;
        // Reset before the fan-out, so a fillViews call left over from an earlier load cannot
        // build the list early.
        dealerRequestComplete = false;
        factoryRequestComplete = false;

        FCAOSSClient.getInstance().getVehicleModelInfoFromOSSLink(pelvizoApp.getFCAEnvironment(), this, getLoggingTag(),
                mOSSDealerId, mOssDealerPilotFlag, ossCurrentVehicle.getModelInfoLink(), new FCAAsyncCallback<OSSVehicleModel, FCAClientException>() {
                    @Override
                    public void start() {
                        progress.show();
                    }

                    @Override
                    public void success(OSSVehicleModel result) {
                        // All three requests are sent without waiting for one another. Their
                        // completion flags, not call order, decide when the list is built.
                        getRepairs(result.getRepairsInfoLink());
                        getFactoryRequired(result.getFactoryRequiredServicesLink());
                        getDealerRecommended(result.getDealerRecommendedServicesLink());
                    }

                    @Override
                    public void failure(FCAClientException exception) {
                        // The dialog is shown only after the overlay confirms it is hidden, so it
                        // does not appear under the full-page progress.
                        progress.hide(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                showGenericErrorMessage();
                            }
                        });
                    }

                    @Override
                    public void complete() {

                    }
                });
    }


    /**
     * A null link means the model offers no repairs. The category is marked done immediately so
     * fillViews is not left waiting for a request that is never sent.
     */
    private void getRepairs(OSSLink link) {
        if(link == null) {
            repairRequestComplete = true;
            fillViews();
            return;
        }
        FCAOSSClient.getInstance().getVehicleServicesCollectionFromOSSLink(pelvizoApp.getFCAEnvironment(), this, getLoggingTag(),
                mOSSDealerId, mOssDealerPilotFlag, link, mileage, new FCAAsyncCallback<OSSServiceCollection, FCAClientException>() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(OSSServiceCollection result) {
                        // The instanceof check keeps a response of another subtype from being
                        // stored as repairs; in that case the list stays null.
                        if(result instanceof OSSServiceCollection.Repairs) {
                            availableRepairServices = ((OSSServiceCollection.Repairs)result).getServices();
                        }
                    }

                    // Failure leaves availableRepairServices null. The screen still loads with the
                    // other categories, because complete() below sets the flag.
                    @Override
                    public void failure(FCAClientException exception) {

                    }

                    @Override
                    public void complete() {
                        // Setting the flag before calling fillViews is what lets the last of the
                        // three requests to finish pass the gate.
                        repairRequestComplete = true;
                        fillViews();
                    }
                });
    }

    /**
     * Mirrors getRepairs for factory-required services: a null link is marked complete, and a
     * response of the wrong subtype leaves the list null.
     */
    private void getFactoryRequired(OSSLink link) {
        if(link == null) {
            factoryRequestComplete = true;
            fillViews();
            return;
        }
        FCAOSSClient.getInstance().getVehicleServicesCollectionFromOSSLink(pelvizoApp.getFCAEnvironment(), this, getLoggingTag(),
                mOSSDealerId, mOssDealerPilotFlag, link, mileage, new FCAAsyncCallback<OSSServiceCollection, FCAClientException>() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(OSSServiceCollection result) {
                        if(result instanceof OSSServiceCollection.FactoryRequired) {
                            availableFactoryServices = ((OSSServiceCollection.FactoryRequired)result).getServices();
                        }
                    }

                    @Override
                    public void failure(FCAClientException exception) {

                    }

                    @Override
                    public void complete() {
                        factoryRequestComplete = true;
                        fillViews();
                    }
                });
    }

    /**
     * Packs the selections and price summary in factory, dealer, repairs order for
     * OSSSelectedServicesSorted, sets RESULT_OK and closes.
     */
    private void transferDataBackToCallingActivity() {

        Intent data = new Intent();
        data.putExtra(ARG_SELECTED_SERVICES, OSSSelectedServicesSorted.serialize(new OSSSelectedServicesSorted(
                selectedFactory, selectedDealer, selectedRepairs, priceSummary
        )));

        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Mirrors getRepairs for dealer-recommended services.
     */
    private void getDealerRecommended(OSSLink link) {
        if(link == null) {
            dealerRequestComplete = true;
            fillViews();
            return;
        }

        FCAOSSClient.getInstance().getVehicleServicesCollectionFromOSSLink(pelvizoApp.getFCAEnvironment(), this, getLoggingTag(),
                mOSSDealerId, mOssDealerPilotFlag, link, mileage, new FCAAsyncCallback<OSSServiceCollection, FCAClientException>() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(OSSServiceCollection result) {
                        if(result instanceof OSSServiceCollection.DealerRecommended) {
                            availableDealerServices = ((OSSServiceCollection.DealerRecommended)result).getServices();
                        }
                    }

                    @Override
                    public void failure(FCAClientException exception) {

                    }

                    @Override
                    public void complete() {
                        dealerRequestComplete = true;
                        fillViews();
                    }
                });
    }

    private void fillViews() {
        // Called once by each category, so only the last of the three calls gets past this check.
        // For example, if repairs and factory are done but dealer is not, the call returns here.
        if(!(dealerRequestComplete && repairRequestComplete && factoryRequestComplete)) {
            return;
        }

        // The list is built inside the hide callback, so the adapter is attached only after the
        // overlay has gone.
        progress.hide(new FullPageBrandedProgress.HideListener() {
            @Override
            public void onTryHideSuccessful() {
                // Empty or failed responses count the same as none. Only if all three categories
                // end up with nothing does the screen show an error and close.
                if((availableDealerServices == null || availableDealerServices.isEmpty()) &&
                        (availableRepairServices == null || availableRepairServices.isEmpty()) &&
                        (availableFactoryServices == null || availableFactoryServices.isEmpty())) {
                    showGenericErrorMessage();
                } else {

                    // Figure out what's been previously chosen.
                    HashSet<String> previouslySelectedObjects = new HashSet<>();
                    // Earlier selections are matched by service id. If they cannot be parsed, the
                    // list simply opens with nothing pre-checked.
                    if(getIntent() != null) {
                        if(getIntent().hasExtra(ARG_SELECTED_SERVICES)) {
                            try {
                                OSSSelectedServicesSorted selected = OSSSelectedServicesSorted.deserialize(getIntent().getStringExtra(ARG_SELECTED_SERVICES));
                                OSSSelectedServicesMerged merged = new OSSSelectedServicesMerged(selected);
                                for(OSSService service : merged.getServices()) {
                                    previouslySelectedObjects.add(service.getId());
                                }
                            } catch(JsonParseException e) {
                                log("Unable to deserialize selected services");
                            }
                        }
                    }

                    // Populate the list.
                    mListAdapter = new ServiceAndRepairsExpandableListAdapter(OSSActivityServices.this, ossCurrentVehicle, availableRepairServices,
                            availableFactoryServices, availableDealerServices, previouslySelectedObjects, checkMarkCallback);
                    // From here the adapter reports check changes through checkMarkCallback, which
                    // keeps the subtotal label current.
                    expandableListView.setAdapter(mListAdapter);
                }
            }
        });
    }

    /**
     * Sends the selected items, merged in repairs, factory, dealer order, to be priced. On success
     * the result is returned and the activity closes; on failure the user sees the generic error.
     */
    private void getPriceSummary() {
        FCAOSSClient.getInstance().getAppointmentServicesPriceSummary(pelvizoApp.getFCAEnvironment(), this, getLoggingTag(),
                mOSSDealerId, mOssDealerPilotFlag, new OSSSelectedServicesMerged(selectedRepairs, selectedFactory, selectedDealer),
                new FCAAsyncCallback<OSSServicesPriceSummary, FCAClientException>() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(OSSServicesPriceSummary result) {
                        // Stored before transferDataBackToCallingActivity runs, because that
                        // method serializes this field into the result.
                        priceSummary = result;
                        transferDataBackToCallingActivity();
                    }

                    @Override
                    public void failure(FCAClientException exception) {
                        // After a pricing failure, the OK button on the dialog closes the activity
                        // without setting a result.
                        progress.hide(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                showGenericErrorMessage();
                            }
                        });
                    }

                    @Override
                    public void complete() {

                    }
                });
    }

    /**
     * Non-cancelable error dialog, per the final false argument. Its only button dismisses the
     * dialog and closes the activity with the reverse slide transition, so no result is set on
     * this path.
     */
    public void showGenericErrorMessage() {
        AlertDialogUtil.showDefaultDialog(this, null,
                getString(R.string.OSS_General_Error_Body),
                getString(R.string.App_Button_Ok), null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                        overridePendingTransition(R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
                    }
                },
                null,
                pelvizoApp.getCurrentBrand(), false);
    }


    /**
     * Adds the prices of all checked items across the three categories. For example, a checked
     * repair priced 49.99 and a checked factory service priced 20 give 69.99, shown in local
     * currency.
     */
    private CheckMarkCallback checkMarkCallback = new CheckMarkCallback() {
        @Override
        public void checkMarkTotals(boolean[] repairCheckMarks, boolean[] factoryCheckMarks, boolean[] dealerCheckMarks) {
            float total = 0;
            for(int i=0; i<repairCheckMarks.length; i++) {
                if(repairCheckMarks[i]) {
                    total += availableRepairServices.get(i).getPrice();
                }
            }

            for(int i=0; i<factoryCheckMarks.length; i++) {
                if(factoryCheckMarks[i]) {
                    total += availableFactoryServices.get(i).getPrice();
                }
            }

            for(int i=0; i<dealerCheckMarks.length; i++) {
                if(dealerCheckMarks[i]) {
                    total += availableDealerServices.get(i).getPrice();
                }
            }

            // A company car always shows a zero subtotal, whatever is checked. This affects only
            // the displayed figure, not the items returned.
            if(ossCurrentVehicle.isCompanyCar) {
                total = 0;
            }

            subtotalTV.setText(formatNubmer(total));
        }
    };

    /**
     * Uses the device's default locale, so both the currency symbol and the decimal format follow
     * that setting.
     */
    private String formatNubmer(float amount) {
        return NumberFormat.getCurrencyInstance().format(amount);
    }

    /**
     * Implemented by checkMarkCallback. The adapter gets it in fillViews and calls it with its
     * current check-mark arrays, which are indexed like the available lists.
     */
    public interface CheckMarkCallback {

        void checkMarkTotals(boolean[] repairCheckMarks, boolean[] factoryCheckMarks, boolean[] dealerCheckMarks);
    }
}
