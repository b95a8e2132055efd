/*
 * Shows a vehicle's service history as one sorted list built from two remote history requests,
 * plus a current-mileage row taken from a recommended-maintenance request. onResume resets the
 * per-request flags and calls setPageState, which either shows a fixed message (missing user or
 * vehicle, guest, non-owned vehicle) or, for an owned vehicle, fires getFullHistory and
 * acquireVehicleMileage. All three requests finish in handleRequestResults, which acts only once
 * every acquired flag is set, then sorts historyItems and hands them to populateList, or shows the
 * no-history or network-error screen. populateList can push a higher odometer back to the server.
 * The inner RecordsAdapter draws the rows, and a long press opens a context menu that deletes a
 * record.
 */
package com.pelvizo.companion.features.maintenance.records;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.b2c.maintenance.MaintenanceStatusData;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.ChryslerHistoryItem;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.ChryslerHistoryStatusData;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.CombinedHistoryItem;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.NonChryslerHistoryItem;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.NonChryslerHistoryServiceCategory;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.NonChryslerHistoryStatusData;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.UpdateMileageActivity;
import com.pelvizo.companion.features.maintenance.MaintenanceFragmentSectionTabs;
import com.pelvizo.companion.features.more.garage.vehicle.add.AddVehicleActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class MaintenanceRecordsFragmentSectionTab extends PelvizoFragment {

    /**
     * Taken from the parent tab fragment in onCreate; receives add/edit requests and taps on a
     * record.
     */
    MaintenanceFragmentSectionTabs.MaintenanceHomeCallback callback;

    /**
     * Service records dated on or before this date are dropped from the list; null means no
     * filtering.
     */
    Date currentVehicleAcquiredDate;
    /**
     * Last odometer reading from the maintenance request, left at 0 when that request fails or
     * returns 0.
     */
    int currentVehicleMileage;
    /**
     * Each acquired flag means its request has finished, whether it succeeded or failed; each
     * matching error flag records a failure that counts as an error.
     */
    boolean chryslerHistoryAcquired;
    boolean nonchryslerHistoryAcquired;
    boolean chryslerRequestReceivedError;
    boolean nonchryslerRequestReceivedError;
    boolean mileageAcquired;
    boolean mileageRequestReceivedError;
    /**
     * Shared by both history callbacks, which append to it in whatever order they arrive; it is
     * sorted only after all requests finish.
     */
    ArrayList<CombinedHistoryItem> historyItems;
    /**
     * Only replaced when a response carries a non-empty category list, so an earlier map survives
     * a response without categories.
     */
    ArrayMap<String, String> nonchryslerServiceCategories;
    PelvizoApp pelvizoApp;
    int environment;
    UserManagerInterface currentUser;
    VehicleManagerInterface currentVehicle;

    BrandedProgressGif progress;

    View errorLayout;
    CustomFontTextView errorTextTitle;
    CustomFontTextView errorTextBody;
    CallToActionButton errorButton;
    RecyclerView list;

    RecordsAdapter adapter;

    /**
     * Set by a long press on a record row and read when the delete context item is chosen.
     */
    CombinedHistoryItem selectedItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        // The fragment must be nested inside a MaintenanceFragmentSectionTabs; otherwise the cast
        // or the getCallback call fails.
        callback = ((MaintenanceFragmentSectionTabs) getParentFragment()).getCallback();
        environment = pelvizoApp.getFCAEnvironment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An analytics event for the history subsection is sent every time the view is inflated.
        ArrayMap<String, String> dataMap = new ArrayMap<>();
        dataMap.put("section", "sectionMaintenance");
        dataMap.put("subsection", "subSectionHistory");

        AnalyticsUtil.adobeTrackAction("subsection", dataMap);

        return inflater.inflate(R.layout.fragment_maint_history_section_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progress = view.findViewById(R.id.fragment_maint_history_progress);

        // Cleared because a new view has no long-pressed row yet.
        selectedItem = null;
        list = view.findViewById(R.id.fragment_maint_history_list);
        // Needed so the list.showContextMenu call in the adapter's long-press handler has a menu
        // to open.
        registerForContextMenu(list);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(mLayoutManager);
        list.addItemDecoration(new SimpleListDecoration(DividerItemDecoration.VERTICAL, ContextCompat.getDrawable(getActivity(), R.drawable.list_item_horizontal_simple_divider)));

        errorLayout = view.findViewById(R.id.fragment_maint_history_error_layout);
        errorTextTitle = view.findViewById(R.id.fragment_maint_history_error_text_title);
        errorTextBody = view.findViewById(R.id.fragment_maint_history_error_text_body);
        errorButton = view.findViewById(R.id.fragment_maint_history_error_button);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pending requests under this fragment's logging tag are cancelled before the flags below
        // are reset for a fresh load.
        FCAVADBClient.cancelAllRequests(getActivity(), getLoggingTag());

        currentUser = pelvizoApp.getCurrentUser();
        currentVehicle = currentUser != null ? currentUser.getCurrentVehicle() : null;
        updateVehicleAcquiredDate();
        if(adapter != null) {
            // Emptying the adapter means the rows are refilled only by the requests that
            // setPageState starts.
            adapter.setAdapterHistoryList(null, 0);
        }
        nonchryslerHistoryAcquired = false;
        chryslerHistoryAcquired = false;
        nonchryslerRequestReceivedError = false;
        chryslerRequestReceivedError = false;
        mileageAcquired = false;
        mileageRequestReceivedError = false;

        setPageState();
    }

    /**
     * Picks one of five screens from the user and vehicle state; only the owned-vehicle branch
     * starts network requests.
     */
    private void setPageState() {
        // Both history flags are forced true because showError draws nothing unless they are set.
        if (currentUser == null || currentVehicle == null) {
            nonchryslerHistoryAcquired = true;
            chryslerHistoryAcquired = true;
            showError();
        } else if(currentUser.isGuestUser()) {
            progress.setVisibility(View.GONE);
            list.setVisibility(View.GONE);

            errorLayout.setVisibility(View.VISIBLE);
            errorTextTitle.setVisibility(View.VISIBLE);
            errorTextTitle.setText(R.string.History_Error_Title);
            errorTextBody.setText(R.string.History_Error_Guest_Body);
            errorButton.setVisibility(View.VISIBLE);
            errorButton.setBrand(pelvizoApp.getCurrentBrand());
            errorButton.setButtonText(getString(R.string.History_Error_Button_Text));
            errorButton.setButtonIcon(null);
            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationUtil.signOutToLanding(getActivity());
                }
            });
        } else if(!currentVehicle.isOwnedVehicle() && currentVehicle.isValidVINVehicle()) {
            progress.setVisibility(View.GONE);
            list.setVisibility(View.GONE);

            errorLayout.setVisibility(View.VISIBLE);
            errorTextTitle.setVisibility(View.VISIBLE);

            // Builds an HTML colour from the brand colour int and strips the opaque alpha byte;
            // for example 0xFF1A2B3C becomes "#ff1a2b3c" and then "#1a2b3c".
            String color = "#" + Integer.toHexString(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
            color = color.replace("#ff", "#");

            String vinPhoneNumber = BrandUtil.getBrandVINPhoneNumber(pelvizoApp.getCurrentBrand());

            String yellowedNumber = " <a href=\"tel://" + vinPhoneNumber + "\"><b><font color=" + color + ">" + vinPhoneNumber + "</font></b></a> ";
            Spannable spannedMessage = (Spannable)Html.fromHtml(getString(R.string.History_Error_NoHistory_NonOwner_Body) + yellowedNumber);
            // Each link range gets an extra UnderlineSpan whose updateDrawState turns underlining
            // off, so the number is coloured but not underlined.
            for (URLSpan urlSpan : spannedMessage.getSpans(0, spannedMessage.length(), URLSpan.class)) {
                spannedMessage.setSpan(new UnderlineSpan() {
                    @Override public void updateDrawState(TextPaint tp) {
                        tp.setUnderlineText(false);
                    }
                }, spannedMessage.getSpanStart(urlSpan), spannedMessage.getSpanEnd(urlSpan), 0);
            }

            errorTextTitle.setText(R.string.History_Error_NoHistory_NonOwner_Title);
            // Clickable text plus LinkMovementMethod is what makes the URLSpan respond to taps.
            errorTextBody.setClickable(true);
            errorTextBody.setLinkTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
            errorTextBody.setMovementMethod(LinkMovementMethod.getInstance());
            errorTextBody.setText(spannedMessage);
            errorButton.setVisibility(View.GONE);
        } else if(!currentVehicle.isOwnedVehicle()) {
            progress.setVisibility(View.GONE);
            list.setVisibility(View.GONE);

            errorLayout.setVisibility(View.VISIBLE);
            errorTextTitle.setVisibility(View.VISIBLE);
            errorTextTitle.setText(R.string.History_Error_Title);
            errorTextBody.setText(R.string.History_Error_NoVin_Body);
            errorButton.setVisibility(View.VISIBLE);
            errorButton.setBrand(pelvizoApp.getCurrentBrand());
            errorButton.setButtonText(getString(R.string.History_Error_NoVin_Button));
            errorButton.setButtonIcon(null);
            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AddVehicleActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
                }
            });
        } else {
            // Previously loaded rows stay visible while the refresh runs.
            if(adapter != null && adapter.hasData()) {
                errorLayout.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                populateList(null, 0);
            } else if(nonchryslerHistoryAcquired && chryslerHistoryAcquired && (!nonchryslerRequestReceivedError || !chryslerRequestReceivedError)) {
                showNoHistory();
            } else {
                errorLayout.setVisibility(View.GONE);
                list.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }
            // Both refreshes run in every sub-case of the owned-vehicle branch, whatever the
            // branch just displayed.
            getFullHistory();
            acquireVehicleMileage();
        }
    }

    @Override
    public void onStop() {
        // Cancels outstanding requests so their callbacks don't touch views after the fragment
        // stops.
        FCAVADBClient.cancelAllRequests(getActivity(), getLoggingTag());
        super.onStop();
    }

    /**
     * Resets both history flags and empties historyItems before firing the two history requests;
     * handleRequestResults waits on both flags, so this reset keeps an earlier finished load from
     * being counted.
     */
    private void getFullHistory() {
        nonchryslerHistoryAcquired = false;
        nonchryslerRequestReceivedError = false;
        chryslerHistoryAcquired = false;
        chryslerRequestReceivedError = false;
        if (historyItems == null) {
            historyItems = new ArrayList<CombinedHistoryItem>();
        } else {
            historyItems.clear();
        }

        // Derived from the app's current user at call time rather than from the currentUser field.
        boolean hasSocialState = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();

        FCAVADBClient.getNonChryslerVehicleServiceHistory(environment, getActivity(), getLoggingTag(),
                currentVehicle.getVIN(), currentUser.getUserId(), currentUser.getVADBOauthCredentials(), hasSocialState,
                SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<NonChryslerHistoryStatusData, FCAClientException>() {
                    @Override
                    public void start() {
                        log("begin get non chrysler history");
                    }

                    @Override
                    public void success(NonChryslerHistoryStatusData data) {
                        nonchryslerHistoryAcquired = true;
                        nonchryslerRequestReceivedError = false;

                        // Assumes getServiceHistoryList() is never null; an empty or null inner
                        // list adds nothing but still counts as success.
                        if(data.getServiceHistoryList().getList() != null && !data.getServiceHistoryList().getList().isEmpty()) {
                            ArrayList<NonChryslerHistoryServiceCategory> categoryList = data.getServiceCategoryList().getList();
                            if(categoryList != null && !categoryList.isEmpty()) {
                                // The map is attached to every non-Chrysler item below so each
                                // item can resolve its category names.
                                nonchryslerServiceCategories = data.getServiceCategoryList().getServiceCategoryMap();
                            }

                            ArrayList<CombinedHistoryItem> pelvizoHistoryItems = new ArrayList<CombinedHistoryItem>();

                            for(NonChryslerHistoryItem item : data.getServiceHistoryList().getList()) {
                                // Keeps a record if either date is unknown or the service came
                                // strictly after acquisition; a record on the acquisition day
                                // itself is dropped.
                                if (currentVehicleAcquiredDate == null || item.getService_date() == null || currentVehicleAcquiredDate.before(item.getService_date())) {
                                    CombinedHistoryItem nonchryslerHistoryItem = new CombinedHistoryItem(item);
                                    nonchryslerHistoryItem.setNonchryslerServiceCategoryMap(nonchryslerServiceCategories);
                                    pelvizoHistoryItems.add(nonchryslerHistoryItem);
                                }
                            }

                            historyItems.addAll(pelvizoHistoryItems);
                            log("successful get non chrysler history");
                        }
                    }

                    @Override
                    public void failure(FCAClientException error) {
                        // Failure still marks the request as finished, so handleRequestResults can
                        // proceed on the other results.
                        nonchryslerHistoryAcquired = true;
                        nonchryslerRequestReceivedError = true;

                        log("NonChrysler History request error: " + error.getMessage());
                    }

                    @Override
                    public void complete() {
                        handleRequestResults();
                    }

                });

        FCAVADBClient.getChryslerVehicleServiceHistory(environment, getActivity(), getLoggingTag(),
                currentVehicle.getVIN(), currentUser.getUserId(), currentUser.getVADBOauthCredentials(), hasSocialState,
                SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<ChryslerHistoryStatusData, FCAClientException>() {
                    @Override
                    public void start() {
                        log("begin get chrysler history");
                    }

                    @Override
                    public void success(ChryslerHistoryStatusData data) {
                        chryslerHistoryAcquired = true;
                        chryslerRequestReceivedError = false;

                        // A missing history object or item list is treated as an empty success,
                        // not an error.
                        if(data.getHistoryObject() != null && data.getHistoryObject().getHistoryItems() != null) {
                            ArrayList<CombinedHistoryItem> pelvizoHistoryItems = new ArrayList<CombinedHistoryItem>();

                            for(ChryslerHistoryItem item : data.getHistoryObject().getHistoryItems()) {
                                // Same date filter as the non-Chrysler records, using this item
                                // type's service-date getter.
                                if(currentVehicleAcquiredDate == null || item.getServiceDate() == null || currentVehicleAcquiredDate.before(item.getServiceDate())) {
                                    CombinedHistoryItem nonchryslerHistoryItem = new CombinedHistoryItem(item);
                                    pelvizoHistoryItems.add(nonchryslerHistoryItem);
                                }
                            }

                            historyItems.addAll(pelvizoHistoryItems);
                        }

                        log("successful get chrysler history");
                    }

                    @Override
                    public void failure(FCAClientException error) {
                        // Marked finished on every failure so the result handler is never left
                        // waiting.
                        chryslerHistoryAcquired = true;

                        // error code "2000" means there is simply no history for this VIN
                        if(!TextUtils.isEmpty(error.getApiErrorCode()) && error.getApiErrorCode().equals("2000")) {
                            chryslerRequestReceivedError = false;
                        } else {
                            chryslerRequestReceivedError = true;
                        }

                        log("Chrysler History request error: " + error.getMessage());
                    }

                    @Override
                    public void complete() {
                        handleRequestResults();
                    }

                });
    }

    /**
     * Parses the acquired date as yyyy-MM-dd in Locale.US. If parsing throws for any reason, the
     * exception is logged and the date is cleared.
     */
    private void updateVehicleAcquiredDate() {
        // When currentVehicle is null the earlier date is left unchanged; a null date string makes
        // parse throw and lands in the catch, clearing the date.
        if(currentVehicle != null) {
            String currentDateAquired = currentVehicle.getDateAquired();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            try {
                currentVehicleAcquiredDate = sdf.parse(currentDateAquired);
            } catch (Exception e) {
                currentVehicleAcquiredDate = null;
                stacktrace(e);
            }
        }
    }

    /**
     * Resets mileage to 0 before the request, so a failure leaves 0, which the adapter shows as
     * the no-mileage text.
     */
    private void acquireVehicleMileage() {
        mileageAcquired = false;
        mileageRequestReceivedError = false;
        currentVehicleMileage = 0;

        boolean hasSocialState = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();

        FCAVADBClient.getRecommendedMaintenance(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(), currentVehicle.getVIN(),
                currentUser.getUserId(), currentUser.getVADBOauthCredentials(), hasSocialState, SignInUtil.getEncodedGigyaToken(),
                SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<MaintenanceStatusData, FCAClientException>() {

            @Override
            public void start() { }

            @Override
            public void success(final MaintenanceStatusData returnedMaintenanceData) {
                // Assumes the mileage schedule is present in a successful response.
                int lastOdometerReading = returnedMaintenanceData.getMileageSchedule().getLastOdometerReading();
                if(lastOdometerReading != currentVehicleMileage) {
                    currentVehicleMileage = lastOdometerReading;
                }
            }

            @Override
            public void failure(final FCAClientException exception) {
                log("Unable to get mileage for current vehicle: " + exception.getMessage());
                // This flag also hides the current-mileage row through
                // shouldShowCurrentMileageItem.
                mileageRequestReceivedError = true;
            }

            // complete runs after success or failure here, so mileageAcquired is set either way
            // and handleRequestResults can render.
            @Override
            public void complete() {
                mileageAcquired = true;
                handleRequestResults();
            }

        });
    }

    /**
     * Called from every request's complete; it renders only on the call where all three flags are
     * set, so whichever request finishes last draws the screen. If only one history request
     * failed, the other's items are still shown; for example, the Chrysler call failing with code
     * 2000 while the other returns three records gives a list of three.
     */
    private void handleRequestResults() {
        if(nonchryslerHistoryAcquired && chryslerHistoryAcquired && mileageAcquired) {
            if(nonchryslerRequestReceivedError && chryslerRequestReceivedError) {
                showError();
            } else {
                if(historyItems != null && !historyItems.isEmpty()) {
                    // Uses CombinedHistoryItem's natural ordering to merge the two sources into
                    // one sequence.
                    Collections.sort(historyItems);
                    populateList(historyItems, currentVehicleMileage);
                } else {
                    showNoHistory();
                }
            }
        }
    }

    /**
     * Draws the network-error screen only when both history requests have finished; a mileage
     * failure alone never reaches it.
     */
    private void showError() {
        if(nonchryslerHistoryAcquired && chryslerHistoryAcquired) {
            progress.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorTextTitle.setVisibility(View.VISIBLE);
            errorTextTitle.setText(R.string.App_Error_Sorry_Title);
            errorTextBody.setText(R.string.History_Error_Network_Body);
            errorButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the title; only an owned vehicle gets the no-history text and an add-record button,
     * otherwise the body and button keep what they last showed.
     */
    private void showNoHistory() {
        list.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorTextTitle.setVisibility(View.GONE);
        if(currentVehicle.isOwnedVehicle()) {
            errorTextBody.setText(R.string.History_Error_NoHistory_Body);
            errorButton.setVisibility(View.VISIBLE);
            errorButton.setBrand(pelvizoApp.getCurrentBrand());
            errorButton.setButtonText(getString(R.string.App_Button_AddMaintenanceRecord));
            errorButton.setButtonIcon(ContextCompat.getDrawable(getActivity(), R.drawable.icon_add));
            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing null asks the callback for a new record, seeded with the last known
                    // mileage.
                    callback.historyAddEditItem(null, currentVehicleMileage);
                }
            });
        }
    }

    /**
     * The parameter shadows the list field, which is why the RecyclerView is reached through
     * this.list.
     */
    private void populateList(ArrayList<CombinedHistoryItem> list, int currentMiles) {
        if(adapter == null) {
            adapter = new RecordsAdapter();
        }
        this.list.setAdapter(adapter);
        this.list.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);

        // With nothing to show, the adapter keeps its current contents and only the spinner is
        // hidden.
        if(list == null || list.isEmpty()) {
            progress.setVisibility(View.GONE);
        } else {
            int currentMileage = currentMiles;

            // odometer-type records may report a higher mileage than the last known reading
            for(CombinedHistoryItem record : list) {
                // Type 1 marks odometer-type records; the largest of their readings wins. For
                // example, currentMiles 12000 with type-1 readings 12500 and 11800 yields 12500.
                if(record.getItemType() == 1) {
                    if(record.getOdometer() > currentMileage) {
                        currentMileage = record.getOdometer();
                    }
                }
            }

            if(currentMileage > currentMiles) {
                // The higher reading is saved to the server, and the spinner stays up until that
                // request completes.
                setOdometer(currentMileage);
            } else {
                progress.setVisibility(View.GONE);
            }

            // Callers that reach here pass historyItems itself, so field and parameter are the
            // same list; the adapter copies it.
            adapter.setAdapterHistoryList(historyItems, currentMileage);
        }
    }

    /**
     * Saves the given mileage for the vehicle; a failure offers a retry dialog that calls this
     * again with the same value.
     */
    private void setOdometer(final int miles) {
        boolean hasSocialState = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();

        FCAVADBClient.setVehicleMileage(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), currentVehicle.getVIN(),
                currentUser.getUserId(), miles, currentUser.getVADBOauthCredentials(), hasSocialState, SignInUtil.getEncodedGigyaToken(),
                SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<MaintenanceStatusData, FCAClientException>() {
					
					@Override
					public void failure(FCAClientException arg0) {
						// If the fragment has already left its activity, the failure is dropped
						// without a dialog.
						final Activity currentActivity = getActivity();
						if(currentActivity != null) {
							currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
                                    AlertDialogUtil.showDefaultDialog(currentActivity, R.string.App_Error_Title, R.string.App_Error_TryingToSaveMileage_Body, R.string.App_Button_Retry, R.string.App_Button_Cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    setOdometer(miles);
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
					}
					
					@Override
					public void complete() {
                        // Hides the spinner that populateList left visible, after success or
                        // failure.
                        progress.setVisibility(View.GONE);
					}
					
					@Override
					public void success(MaintenanceStatusData arg0) { }
					
					@Override
					public void start() { }
				});

    }

    /**
     * Only owned vehicles get the edit-mileage button on the current-mileage row.
     */
    private boolean canEditMileage() {
        return currentVehicle.isOwnedVehicle();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 5 matches the one used by the edit-mileage button. Only the vehicle and
        // mileage are reloaded; since the history flags are still set, handleRequestResults then
        // redraws the existing history with the new mileage.
        if(requestCode == 5 && resultCode == Activity.RESULT_OK) {
            currentVehicle = currentUser.getCurrentVehicle();
            updateVehicleAcquiredDate();
            acquireVehicleMileage();
        }
    }

    @Override
    protected boolean shouldRetainInstance() {
        return false;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the history list gets the history context menu.
        if(v == list) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.context_menu_maintenance_history_item, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.maintenance_history_delete_context_item:
                // Relies on selectedItem having been set by the long-press handler that opened
                // this menu.
                deleteHistoryItem(selectedItem);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Deletes by the item's non-Chrysler id, which fits because the long-press handler skips
     * type-1 records. On success only the adapter's copy is changed, and a failure offers a retry
     * that calls this again with the same item.
     */
    private void deleteHistoryItem(final CombinedHistoryItem item) {
        boolean hasSocialState = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();

        FCAVADBClient.deleteNonChryslerServiceHistoryItem(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(),
                currentVehicle.getVIN(), currentUser.getUserId(), item.getNonChryslerId(), currentUser.getVADBOauthCredentials(), hasSocialState,
                SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<NonChryslerHistoryStatusData, FCAClientException>() {

                    @Override
                    public void start() {
                        progress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void success(NonChryslerHistoryStatusData data) {
                        progress.setVisibility(View.GONE);
                        // historyItems still holds the deleted record until the next full reload.
                        adapter.removeItem(item);
                    }

                    @Override
                    public void failure(FCAClientException exception) {
                        progress.setVisibility(View.GONE);
                        AlertDialogUtil.showDefaultDialog(getActivity(), R.string.App_Error_Title, R.string.App_Error_CantDeleteFile_Body, R.string.App_Button_Retry, R.string.App_Button_Cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        deleteHistoryItem(item);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    }

                    @Override
                    public void complete() {}
                });
    }


    /**
     * Position 0 is always the static records-text header. Position 1 is the current-mileage row
     * when shouldShowCurrentMileageItem holds. Every later position maps to a record, offset by 2
     * or 1.
     */
    private class RecordsAdapter extends RecyclerView.Adapter<RecordsAdapter.ViewHolder> {

        /**
         * Record rows use the default view type 0 returned by the base getItemViewType, which is
         * distinct from these two constants.
         */
        private static final int CURRENT_MILEAGE_ITEM = 1;
        private static final int RECORDS_TEXT_ITEM = 2;

        ArrayList<CombinedHistoryItem> adapterHistoryList;
        int adapterCurrentVehicleMileage;

        /**
         * Always builds a new list, so the adapter never shares the caller's list; null yields an
         * empty list.
         */
        public void setAdapterHistoryList(ArrayList<CombinedHistoryItem> historyList, int mileage) {
            adapterHistoryList = new ArrayList<>();

            if(historyList != null) {
                adapterHistoryList.addAll(historyList);
            } else {
                adapterHistoryList.clear();
            }

            adapterCurrentVehicleMileage = mileage;
            notifyDataSetChanged();
        }

        public boolean hasData() {
            return adapterHistoryList != null && !adapterHistoryList.isEmpty();
        }

        public void removeItem(CombinedHistoryItem item) {
            // Converts the data index into an adapter position by adding the header rows; for
            // example, data index 3 with the mileage row shown becomes position 5.
            int index = adapterHistoryList.indexOf(item);
            if(index >= 0) {
                adapterHistoryList.remove(item);
                // Removing the last record switches the fragment to the no-history screen.
                if(adapterHistoryList.isEmpty()) {
                    MaintenanceRecordsFragmentSectionTab.this.showNoHistory();
                } else {
                    if(shouldShowCurrentMileageItem())
                        index += 2;
                    else
                        index += 1;

                    notifyItemRemoved(index);
                }
            }
        }

        /**
         * Reads the outer fragment's state, so the row count and every position offset depend on
         * vehicle ownership and on whether the mileage request failed.
         */
        private boolean shouldShowCurrentMileageItem() {
            return MaintenanceRecordsFragmentSectionTab.this.currentVehicle.isOwnedVehicle() && !mileageRequestReceivedError;
        }

        @Override
        public RecordsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = null;

            // One ViewHolder type serves all layouts; lookups for views absent from a layout stay
            // null and are never touched for that row type.
            if(viewType == CURRENT_MILEAGE_ITEM) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_maintenance_list_type_current, parent, false);
            } else if(viewType == RECORDS_TEXT_ITEM) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_records_copy, parent, false);
            } else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_maintenance, parent, false);
            }
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if(getItemViewType(position) == CURRENT_MILEAGE_ITEM) {
                // A mileage of 0 is treated as unknown and shows the no-mileage strings.
                if(adapterCurrentVehicleMileage == 0) {
                    holder.currentMileageTitle.setText(R.string.History_List_CurrentMileage_NoMileage_Title);
                    holder.currentMileageMileage.setText(R.string.History_List_CurrentMileage_NoMileage_Body);
                } else {
                    holder.currentMileageTitle.setText(R.string.History_List_CurrentMileage_Title);
                    // Formats with US grouping, so 45230 is shown as "45,230".
                    String formattedMileage = NumberFormat.getIntegerInstance(Locale.US).format(adapterCurrentVehicleMileage);
                    holder.currentMileageMileage.setText(formattedMileage);
                }

                holder.currentMileageAppointmentButton.setVisibility(View.VISIBLE);
                holder.currentMileageAppointmentButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        NavigationUtil.goToOpenSelectDealerScreen(getActivity(), null);
                    }
                });

                if(canEditMileage()) {
                    holder.currentMileageEditButton.setVisibility(View.VISIBLE);
                    holder.currentMileageEditButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent updateMileageIntent = new Intent(getActivity(), UpdateMileageActivity.class);
                            updateMileageIntent.putExtra("updatemileage_arg_current_mileage", adapterCurrentVehicleMileage);
                            // Code 5 ties this launch to the check in onActivityResult.
                            startActivityForResult(updateMileageIntent, 5);
                        }
                    });
                } else {
                    holder.currentMileageEditButton.setVisibility(View.GONE);
                }

                holder.currentMileageAddHistoryItemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.historyAddEditItem(null, adapterCurrentVehicleMileage);
                    }
                });
            } else if(getItemViewType(position) == RECORDS_TEXT_ITEM) {
                // static header text, nothing to bind
            } else {
                // Removes the header rows from the position; for example, position 4 with the
                // mileage row shown reads data index 2.
                int position_adjusted = shouldShowCurrentMileageItem() ? position - 2 : position - 1;
                final CombinedHistoryItem historyItem = adapterHistoryList.get(position_adjusted);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.historyShowItem(historyItem);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Odometer-type records cannot be deleted, but the long press is still
                        // consumed.
                        if(historyItem.getItemType() != 1) {
                            selectedItem = historyItem;
                            list.showContextMenu();
                        }
                        return true;
                    }
                });
                String formattedMileage = NumberFormat.getIntegerInstance(Locale.US).format(historyItem.getOdometer());
                // The plural form is picked from the raw odometer count, while the formatted
                // string is inserted into the text.
                String formattedUnits = getResources().getQuantityString(R.plurals.App_Unit_Miles_Formatted_Plural, historyItem.getOdometer(), formattedMileage);
                holder.listItemMileage.setText(formattedUnits);
                holder.listItemArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));
                if(historyItem.getItemType() == 1) {
                    holder.listItemItemType.setVisibility(View.VISIBLE);
                } else {
                    holder.listItemItemType.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // An empty data list yields zero rows, so even the header row disappears.
            if(adapterHistoryList == null || adapterHistoryList.isEmpty()) {
                return 0;
            } else {
                if(shouldShowCurrentMileageItem()) {
                    return adapterHistoryList.size() + 2;
                } else {
                    return adapterHistoryList.size() + 1;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {

            // The header always takes the first row, so the mileage row, when shown, is second.
            if(position == 0) {
                return RECORDS_TEXT_ITEM;
            }

            if(position == 1) {
                if(shouldShowCurrentMileageItem()) {
                    return CURRENT_MILEAGE_ITEM;
                }
            }

            return super.getItemViewType(position);
        }

        /**
         * Holds the views for all three row types; which fields are non-null depends on the layout
         * it was made from.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            CustomFontTextView currentMileageTitle;
            CustomFontTextView currentMileageMileage;
            ImageView currentMileageEditButton;
            CallToActionButton currentMileageAppointmentButton;
            CallToActionButton currentMileageAddHistoryItemButton;

            CustomFontTextView listItemMileage;
            CustomFontTextView listItemItemType;
            ImageView listItemArrow;

            ViewHolder(View view) {
                super(view);
                currentMileageTitle = view.findViewById(R.id.list_item_type_current_mileage_title);
                currentMileageMileage = view.findViewById(R.id.list_item_type_current_mileage);
                currentMileageEditButton = view.findViewById(R.id.list_item_type_current_edit_button);
                currentMileageAppointmentButton = view.findViewById(R.id.list_item_type_current_schedule_button);
                currentMileageAddHistoryItemButton = view.findViewById(R.id.list_item_type_current_add_item_button);

                listItemMileage = view.findViewById(R.id.list_item_maintenance_mileage_or_years);
                listItemItemType = view.findViewById(R.id.list_item_maintenance_history_item_type);
                listItemArrow = view.findViewById(R.id.list_item_maintenance_arrow);
            }
        }
    }
}
