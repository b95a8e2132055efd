/*
 * Drives the home dashboard tab: a header showing the selected vehicle's image, nickname and YMM
 * name, a horizontal row of cards, and the handling of navigation drawer taps. onCreate makes sure
 * a vehicle is selected, may show the app-update dialog or the banner, and checks how old the
 * refresh token is. Each refresh runs beginTasksForDashboardCards, which sets a target count and
 * starts several checks. The checks write shared fields and each report to updateCompletedCalls,
 * which calls setDashboardCardData to rebuild the cards once the count meets the target. Card taps
 * open activities, switch tabs or go through the Callback held by tab 1.
 */
package com.pelvizo.companion.features.dashboard;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdaren.fcaclient.FCABrandClient;
import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.JeepWaveClient;
import com.obdaren.fcaclient.data.app_update.AppUpdateResponseModel;
import com.obdaren.fcaclient.data.brand.recall.RecallStatusDataNew;
import com.obdaren.fcaclient.data.brand.servicecontract.ServiceContractItem;
import com.obdaren.fcaclient.data.brand.servicecontract.ServiceContractStatusData;
import com.obdaren.fcaclient.data.brand.vehicleequipment.VehicleClassEquipmentDetails;
import com.obdaren.fcaclient.data.brand.vehicleequipment.VehicleClassEquipmentStatusData;
import com.obdaren.fcaclient.data.eStore_banner.EstoreResponseModel;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentials;
import com.obdaren.fcaclient.data.oss.OSSApptInfo;
import com.obdaren.fcaclient.data.vadb.JeepWaveResponseModel;
import com.obdaren.fcaclient.data.vadb.WarrantyCoverage;
import com.obdaren.fcaclient.data.vadb.WarrantyResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.moparwebclient.PelvizoWebAsyncCallback;
import com.obdaren.moparwebclient.PelvizoWebClient;
import com.obdaren.moparwebclient.data.PelvizoPaint;
import com.obdaren.tweddleclient.TweddleAsyncCallback;
import com.obdaren.tweddleclient.TweddleClient;
import com.obdaren.tweddleclient.data.TweddlePublicationItem;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.components.EnvironmentSwitcher;
import com.pelvizo.companion.components.UpdateMileageActivity;
import com.pelvizo.companion.data.DashboardFragmentCardData;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.dashboard.oss.OssActivityApptDetailsNew;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.more.dealer.oss.servicemodals.OSSActivityModalGuest;
import com.pelvizo.companion.features.more.garage.vehicle.add.AddVehicleActivity;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.navigation_drawer.CustomerCareActivity;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
import com.pelvizo.companion.navigation_drawer.FAQActivity;
import com.pelvizo.companion.navigation_drawer.FingerprintAuthenticationActivity;
import com.pelvizo.companion.navigation_drawer.LegalInfoActivity;
import com.pelvizo.companion.navigation_drawer.UConnectActivity;
import com.pelvizo.companion.navigation_drawer.YourAccountActivity;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.startup.ActionSheetSignBackIn;
import com.pelvizo.companion.startup.EstoreBannerActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.InAppNotificationDialog;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.util.SharedPreferenceManager;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.viewmanagement.DashboardCardAdapter;
import com.pelvizo.companion.views.BrandedCustomFontTextView;
import com.pelvizo.companion.views.BrandedProgressGif;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DashboardFragmentHome extends MainActivityFragment
        implements MainActivityFragment.MainActivityTabHomeFragmentInterface, MainActivity.NavigationDrawerListener, DashboardCardAdapter.CardClickCallback
{
    /**
     * Request code for the appointment-details screen opened from the service appointment card.
     * onActivityResult refreshes the cards on cancel and starts the make-appointment flow on OK.
     */
    public static final int REQUEST_APPT = 5;
    /**
     * Request code passed to PermissionsManager when the warranty card is tapped and the cached
     * warranty response has no usable coverage.
     */
    public static final int STORAGE_PERMISSIONS_REQUEST = 3;

    /**
     * Request code for UpdateMileageActivity. An OK result triggers a full refresh, so the UEM
     * card can become the maintenance schedule card once mileage exists.
     */
    private static final int REQUEST_UPDATE_MILEAGE = 0;
    /**
     * Request code for the guest OSS modal. onActivityResult has no case for it, so its result
     * changes nothing on the dashboard.
     */
    private static final int OSS_CONTINUE_AS_GUEST = 11010;

    // date/time formats
    private static SimpleDateFormat apptDateFormat;
    private static SimpleDateFormat apptTimeFormat;
    private static SimpleDateFormat mvpDateFormat;
    /**
     * Each formatter is created on first use and then kept in a static field shared by all
     * instances. No Locale is passed, so day and month names follow the device's default locale.
     */
    private static SimpleDateFormat getApptDateFormat()
    {
        // Pattern gives the full weekday, the short month followed by a literal dot, and a
        // two-digit day. It is used as the main text of the appointment card.
        if (apptDateFormat == null)
            apptDateFormat = new SimpleDateFormat("EEEE, MMM. dd");
        return apptDateFormat;
    }
    private static SimpleDateFormat getApptTimeFormat()
    {
        // 12-hour clock with AM/PM marker, used as the footer of the appointment card.
        if (apptTimeFormat == null)
            apptTimeFormat = new SimpleDateFormat("hh:mm a");
        return apptTimeFormat;
    }
    private static SimpleDateFormat getMvpDateFormat()
    {
        // Full month name and four-digit year, used for the expiry date on the MVP card.
        if (mvpDateFormat == null)
            mvpDateFormat = new SimpleDateFormat("MMMM yyyy");
        return mvpDateFormat;
    }

    // data for each card
    private int recallTotal;
    /**
     * Set together with carNextAppointmentInfo and carAppointmentDate when
     * checkScheduledAppointments finds an upcoming appointment. noAppointmentInfoFound and
     * refreshAllData clear all three at once.
     */
    private boolean carHasMaintenanceAppointment;
    private Date carAppointmentDate;
    private OSSApptInfo carNextAppointmentInfo;
    private boolean carIsJeepWaveEligible;
    private boolean carHasMileage;
    /**
     * The full list the OSS client returned. It is assigned only when an upcoming appointment was
     * found. The card click reads its size to choose between the details screen (exactly one) and
     * the dealer screen (more than one).
     */
    private ArrayList<OSSApptInfo> carAppointmentsInfo;
    /**
     * Filled by checkUemStatus from the app-wide VIN-to-mileage map. Zero means no entry was found
     * or the stored value was not positive.
     */
    private int currentVehicleMileage;

    private VehicleClassEquipmentDetails vehicleEquipmentInfo;
    private PelvizoPaint vehiclePaintInfo;

    /**
     * Taken from the app-wide warranty cache by checkWarrantyInformation. It is used only when
     * warrantyContainsValidInfo finds a coverage with original coverage set.
     */
    private WarrantyResponse warrantyResponse;
    /**
     * Payload of the first "WT" publication returned by checkWarrantyPublication. A non-null
     * payload alone is enough to show the warranty card.
     */
    private String warrantyPayload;
    /**
     * File name for the publication payload, derived from the YMM display name with spaces
     * replaced by dashes. It is passed with the payload to Callback.onClickWarrantyInfo.
     */
    private String warrantyPdfFilename;

    /**
     * Contracts from the last successful checkVehicleContract call. setDashboardCardData picks the
     * one expiring soonest, and the MVP card click passes the whole list on.
     */
    private ArrayList<ServiceContractItem> mvpInfo;
    /**
     * Written in setDashboardCardData, not by the contract call, so it holds a value only after
     * the cards have been built with a contract that has an expire date.
     */
    private String mvpNearestExpiringContractNumber;
    /**
     * Reset to false at the start of each checkUemStatus run. Nothing shown here sets it to true,
     * so the maintenance card condition depends only on ownership and brand.
     */
    private boolean uemCardCallFailure;
    private BrandedProgressGif mCardProgressBar;

    private boolean mSearchForDealer;

    /**
     * Listener for the in-app update dialog. Both the remind-later and ignore choices store the
     * user's preference and then go on to the banner, so the banner follows the update dialog
     * instead of competing with it.
     */
    private InAppNotificationDialog.InAppNotificationCallback mInAppNotificationDialog = new InAppNotificationDialog.InAppNotificationCallback()
    {
        @Override
        public void onUpdateClick()
        {
            // Opens this app's store page, built from the running package name, only when a
            // network connection is available. Otherwise it shows the standard connection error
            // dialog.
            if (DeviceFeatureUtil.hasNetworkConnection(getContext()))
                Util.startWebActivity(activity, "https://play.google.com/store/apps/details?id=" + PelvizoApp.getInstance().getPackageName());
            else
                AlertDialogUtil.showDefaultNetworkConnectionError(activity);
        }

        @Override
        public void onRemindMeLater()
        {
            // A stored true makes the next onCreate call hitAppUpdatedRequest again. A false (set
            // by onIgnore) sends onCreate straight to the banner.
            SharedPreferenceManager.setRemindMeLaterUserPreference(getContext(), true);


            // App flavor brand 2 never shows the banner. showEstoreDialog also returns early when
            // the selected vehicle itself is brand 2.
            if (2 != PelvizoApp.getInstance().getAppFlavorBrand())
                showEstoreDialog();

        }

        @Override
        public void onIgnore()
        {
            SharedPreferenceManager.setRemindMeLaterUserPreference(getContext(), false);

            if (2 != PelvizoApp.getInstance().getAppFlavorBrand())
                showEstoreDialog();

        }
    };

    /**
     * True when any vehicle in the garage, not just the selected one, is a valid VIN vehicle. It
     * is recomputed in refreshAllData, and a signed-in user sees the add-vehicle card only while
     * it is false.
     */
    private boolean userHasVinVehicle;

    // dashboard cards
    List<DashboardFragmentCardData> cardDataList;
    /**
     * Loading view shown over the card row while checks run. setDashboardCardData and the fade-in
     * animation hide it again.
     */
    private LinearLayout dashboardCardLoadingView;
    private RecyclerView dashboardRecyclerView;
    /**
     * Horizontal scroll offset accumulated from the row's scroll events.
     */
    private int cardsScrollPosition;
    /**
     * Kept across view recreation: onCreateView builds the adapter only once and attaches it to
     * each new RecyclerView. onResume uses hasData to decide between a full refresh and a refresh
     * that keeps the current cards on screen.
     */
    private DashboardCardAdapter dashboardCardAdapter;

    // header image
    private View rootView;
    private View vehicleImageProgress;
    private ImageView selectedVehicleImage;

    private BrandedCustomFontTextView selectedVehicleTitleText;
    private ImageView selectedVehicleTitleEditButton;
    private TextView selectedVehicleDetailsText;

    // track when all required calls are completed
    private int completeTasks;
    /**
     * Number of updateCompletedCalls reports needed before the cards are built. It starts at 2 for
     * the two warranty checks and grows by 6 for a signed-in user.
     */
    private int requiredComplete;

    // std
    UserManagerInterface currentUser;
    VehicleManagerInterface currentVehicle;
    PelvizoApp pelvizoApp;

    // callback
    Callback callback;

    /**
     * Runs before the view exists, so it only settles the selected vehicle and starts work that
     * needs no views: the update or banner request and the token age check. A null current user
     * means there is no session, and the fragment sends the app back to the landing screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();


        if (currentUser != null)
        {
            MainActivity mainActivity = (MainActivity) getActivity();

            // With no selected vehicle, the first entry yielded by the garage map's iterator
            // becomes the current one. An empty or null garage instead opens the add-vehicle
            // screen, and currentVehicle stays null. refreshAllData checks for that null before it
            // builds anything.
            if (currentUser.getCurrentVehicle() == null)
            {
                if (currentUser.getGarage() != null && !currentUser.getGarage().isEmpty())
                {
                    Map.Entry<String,VehicleManagerInterface> firstVehicle = currentUser.getGarage().entrySet().iterator().next();
                    String firstVehicleVin = firstVehicle.getKey();
                    currentUser.switchCurrentlySelectedVehicleTo(firstVehicleVin);
                }

                else
                {

                    NavigationUtil.goToAddVehicle(mainActivity);
                }
            }

            // Read after the possible switch so the field reflects the vehicle just selected.
            currentVehicle = currentUser.getCurrentVehicle();
            cardDataList = new ArrayList<DashboardFragmentCardData>();

            // A stored remind-me-later flag means the user postponed an update earlier, so the
            // update check runs first and shows the banner itself when no update dialog is needed.
            // Otherwise the banner is requested directly, unless the app flavor brand is 2.
            if (SharedPreferenceManager.getRemindMeLaterPreference(getContext()))
            {
                hitAppUpdatedRequest();
            }
            else
            {

                if (2 != PelvizoApp.getInstance().getAppFlavorBrand())
                    showEstoreDialog();

            }

            // getRefreshToken dereferences the current user without a null check, which is why it
            // is called only inside this branch.
            getRefreshToken();
        }
        else
        {
            NavigationUtil.signOutToLanding(activity);
        }
    }

    /**
     * Each time the view is created, a dashboard section event is sent, plus a "view" action for
     * users whose id is non-empty and not the guest-user id literal.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("section", "sectionDashboard");
        data.put("subsection", "subSectionDashboard");
        AnalyticsUtil.adobeTrackAction("subsection", data);

        if(currentUser != null && !TextUtils.isEmpty(currentUser.getUserId()) && !"moparguestuser".equals(currentUser.getUserId()))
        {
            AnalyticsUtil.adobeTrackAction("view", "view", "default", null);
        }

        // Inflated into a field so the other methods can reach the header and card views without
        // looking them up again.
        rootView = inflater.inflate(R.layout.fragment_dashboard_home, container, false);

        // common
        vehicleImageProgress = rootView.findViewById(R.id.vehicle_image_progress_container);
        selectedVehicleImage = (ImageView) rootView.findViewById(R.id.vehicle_image);
        selectedVehicleTitleText = (BrandedCustomFontTextView) rootView.findViewById(R.id.selected_vehicle_title_text);

        selectedVehicleTitleEditButton = (ImageView) rootView.findViewById(R.id.selected_vehicle_title_edit_button);
        selectedVehicleTitleEditButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The VIN is read when the button is tapped, not when the listener is created, so
                // it follows later vehicle changes. It opens navigation tab 6 with the
                // edit-vehicle tag.
                Bundle bundle = new Bundle();
                bundle.putString("vin_key", currentVehicle.getVIN());
                NavigationUtil.goToNavigationTab(6, "tag_fragment_edit_vehicle", bundle, activity, false);
            }
        });

        selectedVehicleDetailsText = (TextView) rootView.findViewById(R.id.selected_vehicle_details_text);

        dashboardRecyclerView = (RecyclerView) rootView.findViewById(R.id.dashboard_card_recyclerview);
        dashboardRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // Offsets are added only while the current value lies between 0 and the row width,
                // both inclusive. For example, with width 1000 and value 990, a scroll of dx 50
                // makes it 1040, and later scrolls are ignored because 1040 is past the width.
                if (cardsScrollPosition <= dashboardRecyclerView.getWidth() && cardsScrollPosition >= 0)
                    cardsScrollPosition += dx;

                super.onScrolled(recyclerView, dx, dy);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Horizontal orientation makes the cards a single swipeable row.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        dashboardRecyclerView.setLayoutManager(layoutManager);
        dashboardCardLoadingView = (LinearLayout) rootView.findViewById(R.id.dashboard_card_loading_view);
        mCardProgressBar = (BrandedProgressGif) rootView.findViewById(R.id.frg_dashboard_home_card_progress_bar);

        // The adapter receives this fragment as its CardClickCallback, so every card tap arrives
        // in onDashboardCardClicked.
        if (dashboardCardAdapter == null)
            dashboardCardAdapter = new DashboardCardAdapter(activity, this);
        dashboardRecyclerView.setAdapter(dashboardCardAdapter);

        selectedVehicleTitleText.setTextColor(ContextCompat.getColor(activity, R.color.grey_1));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The object at index 1 of the activity's tab list must implement Callback, or this cast
        // throws. The warranty, MVP, vehicle specs and bluetooth card clicks all go through this
        // reference, so it has to be set before any card can be tapped.
        callback = (Callback) activity.getTabs().get(1);

        // Sets the toolbar title and heading and shows the hamburger icon, whose menu taps arrive
        // in getClickedNavigationDrawerItem.
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.Dashboard_Header_Title), getString(R.string.Dashboard_Header_Title_heading), true);

        pelvizoFragmentCallback.showToolbarHamburgerIcon(true, getString(R.string.hamburger_icon), null);
    }

    /**
     * Skipped entirely for brand 2 vehicles. The banner opens 1 s after a successful response. It
     * opens only if the fragment still has a context, it has been closed fewer than 3 times and
     * Util.calculateTime allows it. Its result returns to the activity under request code
     * MainActivity.REQUEST_CODE_ESTORE_OFFER.
     */
    private void showEstoreDialog()
    {

        if (currentVehicle != null && 2 == currentVehicle.getBrand()) return;

        FCABrandClient.hitEstoreBannerRequest(getContext(), getString(R.string.buy_3_offer_banner), new FCAAsyncCallback<EstoreResponseModel, FCAClientException>()
            {
                @Override
                public void start()
                {

                }

                @Override
                public void success(final EstoreResponseModel result)
                {
                    if (result != null)
                    {
                        // The banner is shown only when the status is exactly "success" and the
                        // response asks for it. A null result, any other status, or a failure does
                        // nothing.
                        if (result.status.equals("success") && result.showBanner)
                        {
                            // The handler uses the looper of the thread that created it, so the
                            // delayed banner check runs there about one second later.
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // By the time the delay ends the fragment may be detached, and
                                    // then getContext returns null. In that case the banner is
                                    // skipped.
                                    if (getContext() != null)
                                    {
                                        if (SharedPreferenceManager.getEstoreBannerCloseCount(getContext()) < 3
                                                && Util.calculateTime(getContext()))
                                        {
                                            Intent intent = new Intent(activity, EstoreBannerActivity.class);
                                            intent.putExtra("buy3_banner_heading", result.heading);
                                            intent.putExtra("buy3_banner_sub_heading", result.subHeading);
                                            intent.putExtra("buy3_banner_content", result.content);
                                            intent.putExtra("buy3_banner_view_special_offer", result.offer);
                                            activity.startActivityForResult(intent, MainActivity.REQUEST_CODE_ESTORE_OFFER);
                                            activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                                        }
                                    }
                                }
                            }, 1000);
                        }
                    }
                }

                @Override
                public void failure(FCAClientException error)
                {

                }

                @Override
                public void complete()
                {

                }
            });
    }

    /**
     * Only signed-in users are checked. A stored acquisition time of zero or less leaves the age
     * at 0 days, so no sign-in prompt appears.
     */
    private void getRefreshToken()
    {
        if (!pelvizoApp.getCurrentUser().isGuestUser())
        {
            long tokenAcquried = pelvizoApp.getCurrentUser().getVADBOauthCredentials().getRefreshTokenAcquiredDateMillis();
            int days = 0;
            if (tokenAcquried > 0)
            {
                // The elapsed milliseconds are first divided into whole hours and then by 24 into
                // whole days. For example, 31 days and 5 hours is 749 hours, which gives 31 days
                // and triggers the prompt. 29 days and 23 hours is 719 hours, which gives 29 days
                // and does not.
                days = (int) ((System.currentTimeMillis() - pelvizoApp.getCurrentUser().getVADBOauthCredentials()
                                                        .getRefreshTokenAcquiredDateMillis()) / (1000 * 60 * 60)) / 24;
            }

            // ask the user to sign back in once the refresh token is 30 days old
            if (days >= 30)
            {
                Intent intent = new Intent(getActivity(), ActionSheetSignBackIn.class);
                // SINGLE_TOP keeps a sign-back-in sheet that is already on top from being stacked
                // again when this runs more than once.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
            }
        }
    }

    /**
     * Requests tagged with this fragment's logging tag are cancelled before the reset.
     * refreshAllData cancels again and also includes PelvizoWebClient.
     */
    @Override
    protected void onReceiveCurrentVehicleChangeEvent()
    {
        // The field is refreshed from the user first, so the brand set on the progress bar below
        // and every check that refreshAllData starts use the newly selected vehicle.
        if (currentUser != null)
            currentVehicle = currentUser.getCurrentVehicle();

        FCABrandClient.cancelAllRequests(activity, getLoggingTag());
        FCAVADBClient.cancelAllRequests(activity, getLoggingTag());
        FCAOSSClient.getInstance().cancelAllRequests(activity, getLoggingTag());
        JeepWaveClient.cancelAllRequests(activity, getLoggingTag());
        TweddleClient.getInstance().cancelAllRequests(activity, getLoggingTag());

        // reset card containers and show loading
        mCardProgressBar.setBrand(currentVehicle.getBrand());
        // The row is hidden and the loading view shown here. refreshAllData does the same again,
        // and setDashboardCardData brings the row back with a fade.
        dashboardCardLoadingView.setVisibility(View.VISIBLE);
        dashboardRecyclerView.setVisibility(View.GONE);

        refreshAllData();
    }

    /**
     * The base class gets the event first. The dashboard reloads only when the flag is true, using
     * the same cancel-reset-refresh steps as a vehicle change.
     */
    @Override
    protected void onReceiveGarageChangeEvent(boolean flag)
    {
        super.onReceiveGarageChangeEvent(flag);
        if (flag)
        {
            if (currentUser != null)
                currentVehicle = currentUser.getCurrentVehicle();

            FCABrandClient.cancelAllRequests(activity, getLoggingTag());
            FCAVADBClient.cancelAllRequests(activity, getLoggingTag());
            FCAOSSClient.getInstance().cancelAllRequests(activity, getLoggingTag());
            JeepWaveClient.cancelAllRequests(activity, getLoggingTag());
            TweddleClient.getInstance().cancelAllRequests(activity, getLoggingTag());

            // reset card containers and show loading
            mCardProgressBar.setBrand(currentVehicle.getBrand());
            dashboardCardLoadingView.setVisibility(View.VISIBLE);
            dashboardRecyclerView.setVisibility(View.GONE);
            refreshAllData();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The card work is posted about 900 ms after resume. The full-page progress is hidden
        // inside the posted task, so it stays up until that moment.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // With an empty adapter, everything is rebuilt through refreshAllData. With cards
                // already present, the row stays visible under the loading view while the checks
                // run again. Because refreshAllData is skipped, the appointment and warranty
                // fields keep their earlier values until the checks overwrite them.
                if (!dashboardCardAdapter.hasData())
                {
                    refreshAllData();
                }
                else
                {
                    // reset card containers and show loading
                    mCardProgressBar.setBrand(currentVehicle.getBrand());
                    dashboardCardLoadingView.setVisibility(View.VISIBLE);
                    beginTasksForDashboardCards();
                    updateVehicleData();
                }
                // Runs in both branches, so the full-page progress is hidden even when the vehicle
                // is null and refreshAllData skips all work.
                pelvizoFragmentCallback.hideFullPageProgress();
            }
        },900);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the mileage and appointment request codes are handled. Other codes, such as the
        // guest OSS modal and storage permission codes, fall through with no action.
        switch (requestCode)
        {
            case REQUEST_UPDATE_MILEAGE:
                // New mileage affects checkUemStatus, so an OK result reloads every card instead
                // of only the maintenance card.
                if (resultCode == Activity.RESULT_OK)
                {
                    refreshAllData();
                }
                break;

            case REQUEST_APPT:
                // Backing out of the appointment details reloads the cards, which lets a cancelled
                // or changed appointment show up. OK means the details screen asked to continue
                // booking: its appointment info string is copied into the arguments for the
                // make-appointment flow.
                if (resultCode == Activity.RESULT_CANCELED)
                {
                    refreshAllData();
                }
                else if (resultCode == Activity.RESULT_OK)
                {
                    Bundle args = new Bundle();
                    args.putString("key_appointment_info", data.getStringExtra("key_appointment_info"));

                    NavigationUtil.goToMakeOSSAppt(activity, args, null);
                }
                break;
        }
    }

    /**
     * Requests still in flight are cancelled first, so callbacks from an earlier vehicle cannot
     * write into fields the new run is about to fill. Nothing is done when the user or vehicle is
     * null.
     */
    private void refreshAllData()
    {
        cancelAllDataRequests();

        if (currentUser != null && currentVehicle != null)
        {
            mCardProgressBar.setBrand(currentVehicle.getBrand());
            dashboardCardLoadingView.setVisibility(View.VISIBLE);
            dashboardRecyclerView.setVisibility(View.GONE);
            // Passing null empties the adapter. This is the state onResume treats as having no
            // data.
            dashboardCardAdapter.setDashboardCardAdapterData(null);

            // Only the appointment and warranty fields are cleared here. The other card fields are
            // reset at the start of their own check, and those checks run only for signed-in
            // users.
            carHasMaintenanceAppointment = false;
            carAppointmentDate = null;
            carNextAppointmentInfo = null;

            warrantyPayload = null;
            warrantyResponse = null;
            warrantyPdfFilename = null;

            userHasVinVehicle = false;

            // Stops at the first valid VIN vehicle found in the garage. An empty garage leaves the
            // flag false.
            for (String vin : currentUser.getGarage().keySet())
            {
                if (currentUser.getGarage().get(vin).isValidVINVehicle())
                {
                    userHasVinVehicle = true;
                    break;
                }
            }

            beginTasksForDashboardCards();
            updateVehicleData();
        }
    }

    @Override
    public void onStop()
    {
        // Cancelling in onStop keeps callbacks from writing into this fragment's fields and views
        // after it leaves the screen. onResume starts the work again.
        cancelAllDataRequests();
        super.onStop();
    }

    /**
     * Covers all six clients, each using this fragment's logging tag. PelvizoWebClient is included
     * because checkVehiclePaint uses it.
     */
    private void cancelAllDataRequests()
    {
        FCABrandClient.cancelAllRequests(activity, getLoggingTag());
        FCAVADBClient.cancelAllRequests(activity, getLoggingTag());
        FCAOSSClient.getInstance().cancelAllRequests(activity, getLoggingTag());
        TweddleClient.getInstance().cancelAllRequests(activity, getLoggingTag());
        JeepWaveClient.cancelAllRequests(activity, getLoggingTag());
        PelvizoWebClient.cancelAllRequests(activity, getLoggingTag());
    }

    /**
     * Each check calls updateCompletedCalls exactly once, directly or from its request callback.
     * The target starts at 2 for the two warranty checks, which run for every user, and grows by 6
     * for a signed-in user, giving 8. checkWarrantyInformation always reports at once, and
     * checkWarrantyPublication can too. The count may therefore reach 2 before the target is
     * raised, and the cards are then built from partial data. They are built again at 8, and
     * because setDashboardCardData clears its list first, the second build replaces the first.
     */
    private void beginTasksForDashboardCards()
    {
        log("dashboard has data = " + dashboardCardAdapter.hasData());

        // Both counters are reset together. A report left over from an earlier run would otherwise
        // count toward this one.
        completeTasks = 0;
        requiredComplete = 2;

        // calls that do not require a signed-in user
        checkWarrantyPublication();
        checkWarrantyInformation();

        // signed-in user
        if (!currentUser.isGuestUser())
        {
            // Both times are in seconds: the access token acquisition time in milliseconds divided
            // by 1000, and the current time likewise. The token is refreshed when the elapsed
            // seconds reach getTokenExpiry. For example, with an expiry of 3600 and a token taken
            // 4000 seconds ago, the refresh runs first.
            long access_refresh = currentUser.getVADBOauthCredentials().getAccessRefreshTokenAcquiredDateMillis() / 1000;
            long currentTime = System.currentTimeMillis() / 1000;
            if (currentTime - access_refresh >= currentUser.getVADBOauthCredentials().getTokenExpiry())
            {
                // The six user checks start from complete(), which runs after both success and
                // failure. A failed refresh still loads the cards, using whatever credentials the
                // user already holds.
                FCAVADBClient.refreshOAuthToken (pelvizoApp.getFCAEnvironment(),
                        getContext(),
                        getLoggingTag(),
                        currentUser.getVADBOauthCredentials(),
                        new FCAAsyncCallback<UserOAuthCredentials, FCAClientException>()
                        {
                            @Override
                            public void start()
                            {

                            }

                            @Override
                            public void success(UserOAuthCredentials model)
                            {

                            }

                            @Override
                            public void failure(FCAClientException error)
                            {

                            }

                            @Override
                            public void complete()
                            {
                                // The target is raised before any of the six checks start, so a
                                // check that reports at once is counted against the raised target
                                // of 8.
                                requiredComplete += 6;
                                checkRecallStatus();
                                checkScheduledAppointments();
                                checkUemStatus();
                                checkJeepWaveStatus();
                                checkVehicleEquipment();
                                checkVehicleContract();
                            }
                        });
            }
            else
            {
                // Same six checks as the refresh path, started at once because the token is still
                // inside its expiry window.
                requiredComplete += 6;
                checkRecallStatus();
                checkScheduledAppointments();
                checkUemStatus();
                checkJeepWaveStatus();
                checkVehicleEquipment();
                checkVehicleContract();
            }
        }
    }

    /**
     * The count is zeroed before the request, so a failure or a vehicle without a valid VIN leaves
     * no recall card. Only the first entry of the VIN recall list is read.
     */
    private void checkRecallStatus()
    {
        recallTotal = 0;

        if ( currentVehicle != null
                && currentVehicle.isValidVINVehicle())
        {
            FCABrandClient.getRecallsForVIN(
                    getContext(),
                    getLoggingTag(),
                    currentVehicle.getVIN(),
                    pelvizoApp.getFCAEnvironment(),
                    new FCAAsyncCallback<RecallStatusDataNew, FCAClientException>()
                    {
                        @Override
                        public void start()
                        {
                            // not used
                        }

                        @Override
                        public void success(RecallStatusDataNew recalls)
                        {
                            // Null recall details means the service reported no recalls.
                            // recallTotal then stays 0 and no recall card is built.
                            if (recalls.getVinRecall().get(0).getRecallDetails() != null)
                            {
                                int activeRecallCount = recalls.getVinRecall().get(0).getRecallDetails().getRecall().size();
                                log("dashboard getRecallsForVin success: " + "active recalls = " + activeRecallCount);
                                recallTotal = 0;
                                if (activeRecallCount > 0)
                                {
                                    // Only recalls whose isRecallComplete is false are counted.
                                    // For example, 3 recalls with 1 complete give recallTotal 2,
                                    // and the card then uses the plural text "2 " plus the plural
                                    // string.
                                    for (int j=0; j < activeRecallCount; j++)
                                    {
                                        if (!recalls.getVinRecall().get(0).getRecallDetails().getRecall().get(j).isRecallComplete())
                                            recallTotal++;
                                    }
                                }
                            }
                            else
                            {
                                log("dashboard getRecallsForVin success: " + "no active recalls");
                            }
                        }

                        @Override
                        public void failure(FCAClientException error)
                        {
                            log("dashboard getRecallsForVin failure: " + error);
                        }

                        @Override
                        public void complete()
                        {
                            // The report is made in complete(), so it is counted once whether the
                            // request succeeded or failed.
                            updateCompletedCalls();
                        }
                    }
            );
        }
        else
        {
            updateCompletedCalls();
        }
    }

    /**
     * Appointments are fetched only for a valid VIN vehicle whose preferred dealer supports OSS.
     * Every other path clears the appointment fields and reports at once, so the target count is
     * still met.
     */
    private void checkScheduledAppointments()
    {
        if ( currentVehicle != null
                && currentVehicle.isValidVINVehicle())
        {
            PelvizoDealer dealer = currentUser.getPreferredDealer();
            if (dealer != null && dealer.supportsOSS())
            {
                log("check car schedule: current user's dealer supports OSS");
                FCAOSSClient.getInstance().getAllAppointmentsForVIN(
                        pelvizoApp.getFCAEnvironment(),
                        getContext(),
                        getLoggingTag(),
                        dealer.getOSSDealerId(),
                        dealer.getOssPilotFlag(),
                        currentVehicle.getVIN(),
                        new FCAAsyncCallback<ArrayList<OSSApptInfo>, FCAClientException>()
                        {
                            @Override
                            public void start()
                            {
                                // not used
                            }

                            @Override
                            public void success(ArrayList<OSSApptInfo> appointments)
                            {
                                log("checkSchedAppointment success, got appointment details");
                                // A null or empty list is treated the same as having no
                                // appointment.
                                if (appointments == null || appointments.isEmpty())
                                {
                                    noAppointmentInfoFound();
                                }
                                else
                                {
                                    // the first appointment that is not before today is the next appointment
                                    OSSApptInfo nextAppt = null;
                                    // The list is not sorted here. The first entry, in returned
                                    // order, whose scheduled time is not before the "today"
                                    // calendar becomes the next appointment. With entries [a past
                                    // one, tomorrow, next week] the result is tomorrow.
                                    for (OSSApptInfo apptInfo : appointments)
                                    {
                                        // HOUR, MINUTE and SECOND of a fresh calendar are set to 0
                                        // for each entry. Milliseconds and the AM/PM field keep
                                        // the current values.
                                        Calendar today = Calendar.getInstance();
                                        today.set(Calendar.HOUR, 0);
                                        today.set(Calendar.MINUTE, 0);
                                        today.set(Calendar.SECOND, 0);

                                        Calendar appt = Calendar.getInstance();
                                        appt.setTime(apptInfo.getScheduledTime());

                                        if (!appt.before(today))
                                        {
                                            nextAppt = apptInfo;
                                            break;
                                        }
                                    }
                                    // The three fields are set together, and carAppointmentsInfo
                                    // is stored only here, so the card click can read its size
                                    // whenever carNextAppointmentInfo is not null.
                                    if (nextAppt != null)
                                    {
                                        carHasMaintenanceAppointment = true;
                                        carAppointmentsInfo = appointments;
                                        carNextAppointmentInfo = nextAppt;
                                        carAppointmentDate = carNextAppointmentInfo.getScheduledTime();
                                    }
                                    else
                                    {
                                        noAppointmentInfoFound();
                                    }
                                }
                            }

                            @Override
                            public void failure(FCAClientException error)
                            {
                                log("checkSchedAppointment failure - " + error);
                                // On failure the card falls back to the no-appointment version
                                // instead of showing an earlier vehicle's appointment.
                                noAppointmentInfoFound();
                            }

                            @Override
                            public void complete()
                            {
                                updateCompletedCalls();
                            }
                        }
                );
            }
            else
            {
                // no dealers for current user or dealer does not support oss
                log("check car schedule: no dealers for current user or dealer does not support OSS");
                // Without a network call, the clear and the report happen immediately, in that
                // order. The report may trigger a build, which must see the cleared fields.
                noAppointmentInfoFound();
                updateCompletedCalls();
            }
        }
        else
        {
            noAppointmentInfoFound();
            updateCompletedCalls();
        }
    }

    /**
     * Clears the three appointment fields as a group. setDashboardCardData shows the dated
     * appointment card only when the flag and the info are both set.
     */
    private void noAppointmentInfoFound()
    {
        carHasMaintenanceAppointment = false;
        carNextAppointmentInfo = null;
        carAppointmentDate = null;
    }

    /**
     * No network call is made: mileage comes from the app-wide VIN-to-mileage map, and exactly one
     * report is made on every path. A vehicle that is not owned gets no mileage check and no
     * maintenance card.
     */
    private void checkUemStatus()
    {
        carHasMileage = false;
        uemCardCallFailure = false;

        if (currentVehicle != null && currentUser != null)
        {
            // Service Schedule
            if (currentVehicle.isOwnedVehicle())
            {
                // The map key is matched to the VIN ignoring case. If several keys match, the last
                // one visited wins. A null map leaves the mileage at 0.
                currentVehicleMileage = 0;
                if (pelvizoApp.mVinVehiclesMileage != null)
                    for (Map.Entry<String, Integer> entry : pelvizoApp.mVinVehiclesMileage.entrySet())
                    {
                        if (entry.getKey().equalsIgnoreCase(currentVehicle.getVIN()))
                            currentVehicleMileage = entry.getValue();
                    }

                // Any positive mileage shows the maintenance schedule card. Zero or less shows the
                // UEM card, whose tap opens UpdateMileageActivity.
                if (currentVehicleMileage > 0)
                    carHasMileage = true;
                else
                    carHasMileage = false;

                updateCompletedCalls();
            }
            // No Mileage card
            else
            {
                updateCompletedCalls();
            }
        }
        else
        {
            updateCompletedCalls();
        }
    }

    /**
     * Only owned brand 4 vehicles are queried, and the vehicle's VIN goes with the user's first
     * and last names. The flag is reset first, so a failure or a skipped check hides the card.
     */
    private void checkJeepWaveStatus()
    {
        carIsJeepWaveEligible = false;
        if (currentVehicle != null
                && currentVehicle.isOwnedVehicle()
                && currentVehicle.getBrand() == 4 )
        {

            FCAVADBClient.getJeepWaveContractStatus(
                    pelvizoApp.getFCAEnvironment(),
                    activity,
                    getLoggingTag(),
                    currentVehicle.getVIN(),
                    currentUser.getUserFirstName(),
                    currentUser.getUserLastName(),
                    new FCAAsyncCallback<JeepWaveResponseModel, FCAClientException>()
                    {
                        @Override
                        public void start()
                        {
                            // not used
                        }

                        @Override
                        public void success(JeepWaveResponseModel jeepWaveStatus)
                        {
                            // Eligibility requires an enrollment status code of "C" or "R", in
                            // either case. Any other code leaves the flag false.
                            if (jeepWaveStatus != null
                                    && ( jeepWaveStatus.getEnrollmentStatusCode().equalsIgnoreCase("C")
                                    || jeepWaveStatus.getEnrollmentStatusCode().equalsIgnoreCase("R")) )
                            {

                                carIsJeepWaveEligible = true;
                            }
                        }

                        @Override
                        public void failure(FCAClientException error)
                        {
                            log("JeepWave status check failed: " + error.getMessage());

                        }

                        @Override
                        public void complete()
                        {
                            // Reported in complete(), so success and failure each count once.
                            updateCompletedCalls();
                        }
                    });
        }
        else
        {
            updateCompletedCalls();
        }
    }

    /**
     * Synchronous lookup in the app-wide warranty cache, keyed by VIN and matched ignoring case.
     * It always reports once. warrantyResponse is not cleared here: refreshAllData clears it, so
     * on the onResume path a vehicle with no cache entry keeps the earlier value.
     */
    private void checkWarrantyInformation()
    {
        if (  pelvizoApp.getCurrentUser() != null
                && (currentVehicle == null || currentVehicle.isValidVINVehicle())
                )
        {
            if (pelvizoApp.mWarrantyInfo != null)
            {
                for (Map.Entry<String, WarrantyResponse> entry : pelvizoApp.mWarrantyInfo.entrySet())
                {
                    if (entry.getKey().equalsIgnoreCase(currentVehicle.getVIN()))
                        warrantyResponse = entry.getValue();
                }
            }

            updateCompletedCalls();
        }
        else
        {
            updateCompletedCalls();
        }
    }

    /**
     * Looks up a "WT" publication using the vehicle's year, its brand name as given by
     * FCABrandTools, and its model name from getModelTweddle. Every path reports exactly once,
     * either directly or from the request's complete().
     */
    private void checkWarrantyPublication()
    {
        if (currentVehicle == null)
        {
            warrantyPayload = null;
            warrantyPdfFilename = null;
            updateCompletedCalls();
            return;
        }

        String brand = FCABrandTools.getBrandCappedTweddleName(pelvizoApp, currentVehicle.getBrand());
        String model = currentVehicle.getModelTweddle();
        String year = currentVehicle.getYear();

        warrantyPayload = null;

        // The request is skipped only when the model name is empty and the vehicle also has no
        // valid VIN. Having either one is enough to ask for the publication.
        if (TextUtils.isEmpty(model) && !currentVehicle.isValidVINVehicle())
        {
            warrantyPayload = null;
            warrantyPdfFilename = null;
            updateCompletedCalls();
        }
        else
        {
            TweddleClient.getInstance().getMSMPublication(
                    pelvizoApp.getTweddleEnvironment(),
                    getContext(),
                    getLoggingTag(),
                    "WT",
                    year,
                    brand,
                    model,
                    new TweddleAsyncCallback<ArrayList<TweddlePublicationItem>, Exception>() {
                        @Override
                        public void start()
                        {
                            // not used
                        }

                        @Override
                        public void success(ArrayList<TweddlePublicationItem> publications)
                        {
                            // Only the first publication is used. An empty result leaves the
                            // payload null, as it was set before the request, so the card depends
                            // on the cached response alone.
                            if (publications != null && publications.size() > 0)
                            {
                                warrantyPayload = publications.get(0).getPayload();
                                // Spaces in the YMM name become dashes. For example, "A B C" gives
                                // "A-B-C-warranty.pdf".
                                warrantyPdfFilename = (currentVehicle.getYMMDisplayName() + "-warranty.pdf").replace(" ", "-");
                            }
                            else
                            {
                                log("dashboard getPublication warranty success: no items");
                            }
                        }

                        @Override
                        public void failure(Exception error)
                        {
                            log("dashboard getPublication warranty failure: " + error);
                            warrantyPayload = null;
                            warrantyPdfFilename = null;
                        }

                        @Override
                        public void complete()
                        {
                            updateCompletedCalls();
                        }
                    });
        }
    }

    /**
     * Exactly one report is made per run. Success reports either directly when no paint code is
     * found or through checkVehiclePaint's complete(), and failure reports directly. complete()
     * here makes no report, so adding one there would count the paint case twice.
     */
    private void checkVehicleEquipment()
    {
        if (currentVehicle.isValidVINVehicle())
        {
            FCABrandClient.getVehicleClassEquipment(
                    activity,
                    getLoggingTag(),
                    currentVehicle.getVIN(),
                    new FCAAsyncCallback<VehicleClassEquipmentStatusData, FCAClientException>()
                    {
                        @Override
                        public void start()
                        {
                            // not used
                        }

                        @Override
                        public void success(VehicleClassEquipmentStatusData equipmentData)
                        {
                            // The equipment details are kept even when no paint is found. The
                            // equipment card needs only these details, and the paint info is
                            // passed along beside them.
                            vehicleEquipmentInfo = equipmentData.getVehicleDetails();
                            String paintCode = null;

                            // get paint code
                            if ( vehicleEquipmentInfo != null
                                    && vehicleEquipmentInfo.getOptionalEquipment() != null
                                    && !vehicleEquipmentInfo.getOptionalEquipment().isEmpty() )
                            {
                                for (VehicleClassEquipmentDetails.EquipmentListItem item : vehicleEquipmentInfo.getOptionalEquipment())
                                {
                                    // The paint code comes from the optional equipment item with
                                    // id "P2", using the code of its first equipment entry. If
                                    // several items have that id, the last one with entries wins.
                                    if (item.getId().equals("P2"))
                                    {
                                        if (item.getEquipment() != null && !item.getEquipment().isEmpty())
                                            paintCode = item.getEquipment().get(0).getCode();
                                    }
                                }
                            }

                            // hit web service for paint color
                            if (!TextUtils.isEmpty(paintCode))
                            {
                                // The paint lookup is chained here instead of started in parallel,
                                // because it needs the code found above. It takes over this
                                // check's single report.
                                checkVehiclePaint(paintCode);
                            }
                            else
                            {
                                vehiclePaintInfo = null;
                                updateCompletedCalls();
                            }
                        }

                        @Override
                        public void failure(FCAClientException error)
                        {
                            log("get vehicle equipment failure");
                            vehicleEquipmentInfo = null;
                            updateCompletedCalls();
                        }

                        @Override
                        public void complete()
                        {
                            log("get vehicle equipment failure");
                        }
                    });
        }
        else
        {
            vehiclePaintInfo = null;
            vehicleEquipmentInfo = null;
            updateCompletedCalls();
        }
    }

    /**
     * Fetches paint details for a code through PelvizoWebClient. This call is why
     * cancelAllDataRequests also cancels that client. A failure clears the paint info, and the
     * report is made once in complete().
     */
    private void checkVehiclePaint(String code)
    {
        PelvizoWebClient.getVehiclePaint(activity, getLoggingTag(), code, new PelvizoWebAsyncCallback<PelvizoPaint, Exception>()
        {
            @Override
            public void start() {}

            @Override
            public void success(PelvizoPaint paintItem)
            {
                vehiclePaintInfo = paintItem;
            }

            @Override
            public void failure(Exception error)
            {
                vehiclePaintInfo = null;
            }

            @Override
            public void complete()
            {
                updateCompletedCalls();
            }
        });
    }

    /**
     * Only owned vehicles are queried, using the VIN and the user's last name. Picking the
     * contract that expires soonest happens later, in setDashboardCardData.
     */
    private void checkVehicleContract()
    {
        if (currentVehicle.isOwnedVehicle())
        {
            FCABrandClient.getServiceContract(pelvizoApp.getFCAEnvironment(),
                    activity,
                    getLoggingTag(),
                    currentVehicle.getVIN(),
                    currentUser.getUserLastName(),
                    new FCAAsyncCallback<ServiceContractStatusData, FCAClientException>()
                    {
                        @Override
                        public void start()
                        {

                        }

                        @Override
                        public void success(ServiceContractStatusData data)
                        {
                            // A success replaces the list but leaves the nearest contract number
                            // as it was. setDashboardCardData recomputes that number from the new
                            // list.
                            mvpInfo = data.getContracts();
                        }

                        @Override
                        public void failure(FCAClientException error)
                        {
                            // On failure both fields are cleared, so the MVP card disappears
                            // instead of showing an earlier vehicle's contracts.
                            mvpInfo = null;
                            mvpNearestExpiringContractNumber = null;
                        }

                        @Override
                        public void complete()
                        {
                            updateCompletedCalls();
                        }
                    });
        }
        else
        {
            mvpInfo = null;
            mvpNearestExpiringContractNumber = null;
            updateCompletedCalls();
        }
    }

    private void updateCompletedCalls()
    {
        // The comparison is >= rather than ==, so a report arriving after the target is met
        // rebuilds the cards again instead of being ignored. For a signed-in user, reports 3 to 7
        // build nothing and report 8 builds the full list.
        completeTasks++;
        log(completeTasks + "/" + requiredComplete + " calls completed");

        // build the cards once all required calls have completed
        if (completeTasks >= requiredComplete)
            setDashboardCardData();
    }

    /**
     * Fills the header from the current vehicle. showVehicleImage receives the progress container
     * together with the image view.
     */
    private void updateVehicleData()
    {
        selectedVehicleImage.setVisibility(View.VISIBLE);

        currentVehicle.showVehicleImage(activity, selectedVehicleImage, null, vehicleImageProgress);

        selectedVehicleTitleText.setText(currentVehicle.getNickname());

        // A null YMM name leaves the details text as it was, which can be the previous vehicle's.
        if (currentVehicle.getYMMDisplayName() != null)
            selectedVehicleDetailsText.setText(currentVehicle.getYMMDisplayName());

        selectedVehicleTitleText.setTextColor(ContextCompat.getColor(activity, R.color.grey_1));
    }

    /**
     * Rebuilds the full card list from the fields the checks have filled in. The list is cleared
     * first, so a repeated call replaces the cards instead of duplicating them. The order in which
     * cards are added is the left-to-right order in the row. The card types set here must
     * match the cases in onDashboardCardClicked; a type without a case there only logs when
     * tapped.
     */
    private void setDashboardCardData()
    {
        if (!isAdded() && activity != null && !activity.isStopped())
            return;

        // The list is built only while an activity is attached, because getString needs a context.
        // The loading view below is hidden in either case.
        if (getActivity() != null)
        {
            // The same list instance is cleared and refilled on each build, so it is the list the
            // adapter receives each time.
            cardDataList.clear();

            /*"Company Car" Card Data*/
            if(currentVehicle.isCompanyCar())
            {
                // Shown first in the row whenever the selected vehicle is a company car. Its tap
                // opens CompanyCarActivity.
                DashboardFragmentCardData companyCarCardData = new DashboardFragmentCardData();
                companyCarCardData.setCardType(DashboardFragmentCardData.DASHBOARD_CARD_COMPANY_CAR);
                companyCarCardData.setImageResource(R.drawable.ic_company_car);
                companyCarCardData.setIntroText(getString(R.string.Dashboard_Selected_Vehicle_Company_Car_Heading));
                companyCarCardData.setMainText(getString(R.string.Dashboard_Selected_Vehicle_Company_Car_Title));
                companyCarCardData.setFooterText(getString(R.string.Dashboard_Selected_Vehicle_Company_Car_Footer));
                cardDataList.add(companyCarCardData);
            }

            // recalls
            if (recallTotal > 0)
            {
                DashboardFragmentCardData recallCardData = new DashboardFragmentCardData();

                recallCardData.setCardType(DashboardFragmentCardData.DASHBOARD_CARD_RECALLS);
                recallCardData.setImageResource(R.drawable.dashboard_icon_recalls);

                recallCardData.setIntroText(getString(R.string.Dashboard_Card_Recall_IntroText));

                // Singular versus plural text: a total of 1 uses the singular string, and 2 or
                // more use the plural one.
                if (recallTotal > 1)
                    recallCardData.setMainText(recallTotal + " " + getString(R.string.Dashboard_Card_Recall_MainText_Plural));
                else
                    recallCardData.setMainText(recallTotal + " " + getString(R.string.Dashboard_Card_Recall_MainText));

                recallCardData.setFooterText(getString(R.string.Dashboard_Card_Recall_FooterText));
                cardDataList.add(recallCardData);

                // A card-view event is sent each time a recall card is built, so a repeated build
                // sends it again.
                AnalyticsUtil.adobeTrackAction("cardView", "cardView", "default", null);
            }

            // service appointment card
            if (carHasMaintenanceAppointment && carNextAppointmentInfo != null)
            {
                // have appt, and appt info is available
                DashboardFragmentCardData scheduleOssCardData = new DashboardFragmentCardData();
                // Both the dated and the no-appointment cards use this type, so one click case
                // handles both. It then branches on carNextAppointmentInfo.
                scheduleOssCardData.setCardType(DashboardFragmentCardData.DASHBOARD_CARD_SCHEDULE_SERVICE_APPOINTMENT);
                scheduleOssCardData.setImageResource(R.drawable.dashboard_icon_calendar);

                scheduleOssCardData.setIntroText(getString(R.string.Dashboard_Card_Appointment_IntroText));

                // The same stored date gives both texts: the date pattern for the main line and
                // the time pattern for the footer.
                String apptDate = getApptDateFormat().format(carAppointmentDate);
                String apptTime = getApptTimeFormat().format(carAppointmentDate);
                scheduleOssCardData.setMainText(apptDate);
                scheduleOssCardData.setFooterText(apptTime);
                cardDataList.add(scheduleOssCardData);
            }
            else
            {
                // no appt
                if (pelvizoApp.getCurrentBrand() != 2 )
                {
                    // The no-appointment card is left out when the app's current brand is 2. The
                    // dated card has no brand condition.
                    DashboardFragmentCardData scheduleOssCardData = new DashboardFragmentCardData();
                    scheduleOssCardData.setCardType(DashboardFragmentCardData.DASHBOARD_CARD_SCHEDULE_SERVICE_APPOINTMENT);
                    scheduleOssCardData.setImageResource(R.drawable.dashboard_icon_calendar);

                    scheduleOssCardData.setIntroText(getString(R.string.Dashboard_Card_No_Appointment_IntroText));
                    scheduleOssCardData.setMainText(getString(R.string.Dashboard_Card_No_Appointment_MainText));
                    scheduleOssCardData.setFooterText(getString(R.string.Dashboard_Card_ServiceSchedule_FooterText));
                    cardDataList.add(scheduleOssCardData);
                }

            }

            // Pick up and drop off appointment card
            DashboardFragmentCardData pickDropApptCardData = new DashboardFragmentCardData();
            // Added on every build, with no condition.
            pickDropApptCardData.setCardType(DashboardFragmentCardData.DASHBOARD_CARD_PICKUP_DROPOFF);
            pickDropApptCardData.setImageResource(R.drawable.ic_dashboard_pick_drop);
            pickDropApptCardData.setIntroText(getString(R.string.dashboard_card_pick_drop_intro_text));
            pickDropApptCardData.setMainText(getString(R.string.dashboard_card_pick_drop_main_text));
            pickDropApptCardData.setFooterText(getString(R.string.dashboard_card_pick_drop_footer_text));
            cardDataList.add(pickDropApptCardData);

            // uconnect card
            if (currentVehicle.isOwnedVehicle() && currentVehicle.isCVPEnabled() && currentVehicle.getBrand() == 2 )
            {
                // The UConnect card needs an owned vehicle with isCVPEnabled. Brand 2 gets its own
                // icon, strings and app check, and the footer says open or download depending on
                // whether the matching app is installed.
                DashboardFragmentCardData uConnectCardData = new DashboardFragmentCardData();
                uConnectCardData.setCardType(DashboardFragmentCardData.DASHBOARD_CARD_UCONNECT);
                uConnectCardData.setImageResource(R.drawable.dashboard_icon_alfa);
                uConnectCardData.setMainText(getString(R.string.Dashboard_Card_Uconnect_IntroText));
                uConnectCardData.setIntroText(getString(R.string.Dashboard_Card_Alfa_Uconnect_MainText));
                uConnectCardData.setFooterText(Util.isUconnectAppInstalled(activity, true)
                                                       ? getString(R.string.Dashboard_Card_Uconnect_Open_FooterText)
                                                       : getString(R.string.Dashboard_Card_Uconnect_Download_FooterText));
                cardDataList.add(uConnectCardData);
            }
            else if (currentVehicle.isOwnedVehicle() && currentVehicle.isCVPEnabled() && currentVehicle.getBrand() != 2)
            {
                DashboardFragmentCardData uConnectCardData = new DashboardFragmentCardData();
                uConnectCardData.setCardType(DashboardFragmentCardData.DASHBOARD_CARD_UCONNECT);
                uConnectCardData.setImageResource(R.drawable.dashboard_icon_uconnect);
                uConnectCardData.setMainText(getString(R.string.Dashboard_Card_Uconnect_IntroText));
                uConnectCardData.setIntroText(getString(R.string.Dashboard_Card_Uconnect_MainText));

                // Same card as the brand 2 branch above, but the installed-app check is made with
                // false instead of true.
                uConnectCardData.setFooterText(Util.isUconnectAppInstalled(activity, false)
                                                       ? getString((R.string.Dashboard_Card_Uconnect_Open_FooterText)) :
                                                       getString(R.string.Dashboard_Card_Uconnect_Download_FooterText));
                cardDataList.add(uConnectCardData);
            }

            // maintenance card
            if (currentVehicle.isOwnedVehicle()
                    && !uemCardCallFailure
                    && pelvizoApp.getCurrentBrand() != 2)
            {
                // The maintenance slot shows one of two cards. The schedule card needs known
                // mileage. Without it, the UEM card asks for mileage, and its tap returns through
                // REQUEST_UPDATE_MILEAGE.
                if (carHasMileage)
                {
                    DashboardFragmentCardData maintenanceCardData = new DashboardFragmentCardData();
                    maintenanceCardData.setCardType(DashboardFragmentCardData.DASHBOARD_CARD_MAINTENANCE_SCHED);
                    maintenanceCardData.setImageResource(R.drawable.dashboard_icon_maintenance);
                    maintenanceCardData.setIntroText(getString(R.string.Dashboard_Card_ServiceSchedule_IntroText));
                    maintenanceCardData.setMainText(getString(R.string.Dashboard_Card_ServiceSchedule_MainText));
                    maintenanceCardData.setFooterText(getString(R.string.Dashboard_Card_ServiceSchedule_FooterText));
                    cardDataList.add(maintenanceCardData);
                }
                else
                {
                    DashboardFragmentCardData updateMileageCardData = new DashboardFragmentCardData();
                    updateMileageCardData.setCardType(DashboardFragmentCardData.DASHBOARD_CARD_UEM);
                    updateMileageCardData.setImageResource(R.drawable.dashboard_icon_maintenance);
                    updateMileageCardData.setIntroText(getString(R.string.Dashboard_Card_Uem_IntroText));
                    updateMileageCardData.setMainText(getString(R.string.Dashboard_Card_Uem_MainText));
                    updateMileageCardData.setFooterText(getString(R.string.Dashboard_Card_Uem_FooterText));
                    cardDataList.add(updateMileageCardData);
                }
            }

            // jeep wave
            if (carIsJeepWaveEligible)
            {
                // Built only when checkJeepWaveStatus found an eligible enrollment status.
                DashboardFragmentCardData jeepWaveCardData = new DashboardFragmentCardData();
                jeepWaveCardData.setCardType(DashboardFragmentCardData.DASHBOARD_CARD_JEEP_WAVE);
                jeepWaveCardData.setImageResource(R.drawable.dashbaord_icon_jeep_wave);
                jeepWaveCardData.setIntroText(getString(R.string.Dashboard_Card_JeepWave_IntroText));
                jeepWaveCardData.setMainText(getString(R.string.Dashboard_Card_JeepWave_MainText));
                jeepWaveCardData.setFooterText(getString(R.string.Dashboard_Card_JeepWave_FooterText));
                cardDataList.add(jeepWaveCardData);
            }

            // Any non-empty contract list gives an MVP card. Whether it shows an expiry date or
            // the no-expiry text depends on the contracts' dates.
            if (mvpInfo != null && mvpInfo.size() > 0)
            {
                // Get nearest expiring contract from list
                DashboardFragmentCardData mvpCardData = new DashboardFragmentCardData();
                mvpCardData.setCardType(DashboardFragmentCardData.DASHBOARD_CARD_MVP_EXPIRY);
                mvpCardData.setImageResource(R.drawable.dashboard_icon_mvp);

                // 0L stands for "none found yet". The loop keeps the smallest non-null expire
                // time. For example, expiry times of 500, 300 and null select the 300 contract. A
                // contract whose expire time is exactly 0 would not count as found.
                long currentNearestExpiring = 0L;
                ServiceContractItem nearestExpiringContract = null;
                for (ServiceContractItem item : mvpInfo)
                {
                    if (item.getContractExpireDate() != null &&
                            (currentNearestExpiring == 0L || item.getContractExpireDate().getTime() < currentNearestExpiring))
                    {
                        currentNearestExpiring = item.getContractExpireDate().getTime();
                        nearestExpiringContract = item;
                    }
                }

                if (nearestExpiringContract != null)
                {
                    // Stored here so the MVP card click can tell the callback which contract to
                    // show first.
                    mvpNearestExpiringContractNumber = nearestExpiringContract.getContractNumber();

                    // An expiry at or before the current time uses the past-expiry intro text. A
                    // later expiry uses the upcoming one.
                    if (nearestExpiringContract.getContractExpireDate().getTime() <= System.currentTimeMillis())
                        mvpCardData.setIntroText(getString(R.string.Dashboard_Card_MVP_IntroText_Expiry_Past));
                    else
                        mvpCardData.setIntroText(getString(R.string.Dashboard_Card_MVP_IntroText_Expiry_Upcoming));

                    mvpCardData.setMainText(getMvpDateFormat().format(nearestExpiringContract.getContractExpireDate()));

                    int odometerExpiry;
                    try
                    {
                        // The odometer limit arrives as a string. A value that fails to parse is
                        // treated as -1, and -1, 0 or any negative value hides the footer. For
                        // example, "36000" becomes "36,000" with US grouping, while "abc" or "0"
                        // hides the footer.
                        odometerExpiry = Integer.parseInt(nearestExpiringContract.getExpireOdometer());
                    }
                    catch (NumberFormatException e)
                    {
                        log("MVP odometer expire not a valid number");
                        odometerExpiry = -1;
                    }

                    if (odometerExpiry <= 0)
                    {
                        mvpCardData.setFooterHidden(true);
                    }
                    else
                    {
                        // Both the grouping and the format string use Locale.US, so the digits and
                        // separators do not follow the device locale.
                        String formattedExpire = NumberFormat.getNumberInstance(Locale.US).format(odometerExpiry);
                        mvpCardData.setFooterText(String.format(Locale.US, getString(R.string.Dashboard_Card_MVP_FooterText), formattedExpire));
                    }
                }
                else
                {
                    // None of the contracts had an expire date, so the no-expiry texts are used
                    // and the footer is hidden.
                    mvpCardData.setIntroText(getString(R.string.Dashboard_Card_MVP_IntroText_Expiry_None));
                    mvpCardData.setMainText(getString(R.string.Dashboard_Card_MVP_MainText_Expiry_None));
                    mvpCardData.setFooterHidden(true);
                }

                cardDataList.add(mvpCardData);
            }

            // warranty
            if (warrantyPayload != null || (warrantyResponse != null && warrantyContainsValidInfo(warrantyResponse)))
            {
                // Shown when there is a publication payload or a cached response with original
                // coverage. The click checks only the cached response, and the payload-only case
                // goes to the storage permission request.
                DashboardFragmentCardData warrantyCardData = new DashboardFragmentCardData();
                warrantyCardData.setCardType(DashboardFragmentCardData.DASHBOARD_CARD_WARRANTY);
                warrantyCardData.setImageResource(R.drawable.dashboard_icon_warranty);
                warrantyCardData.setIntroText(getString(R.string.Dashboard_Card_Warranty_IntroText));
                warrantyCardData.setMainText(getString(R.string.Dashboard_Card_Warranty_MainText));
                warrantyCardData.setFooterHidden(true);
                cardDataList.add(warrantyCardData);
            }

            // garage card
            DashboardFragmentCardData garageCardData = new DashboardFragmentCardData();
            // Added on every build. Its intro text depends on the user: the guest text for guests,
            // the multiple-vehicles text when the garage has more than one entry, and the
            // single-vehicle text otherwise.
            garageCardData.setCardType(DashboardFragmentCardData.DASHBOARD_CARD_GARAGE);
            garageCardData.setMainText(getString(R.string.Dashboard_Card_Garage_MainText));
            garageCardData.setImageResource(R.drawable.dashboard_icon_vehicle);
            garageCardData.setFooterHidden(true);
            if (currentUser.isGuestUser())
                garageCardData.setIntroText(getString(R.string.Dashboard_Card_Garage_IntroText_Guest));
            else if (currentUser.getGarage().keySet().size() > 1)
                garageCardData.setIntroText(getString(R.string.Dashboard_Card_Garage_IntroText_Multiple));
            else
                garageCardData.setIntroText(getString(R.string.Dashboard_Card_Garage_IntroText_Single));
            cardDataList.add(garageCardData);

            // equipment
            if (vehicleEquipmentInfo != null && currentVehicle.isOwnedVehicle())
            {
                // Needs equipment details from checkVehicleEquipment and an owned vehicle. Paint
                // info may be null and is passed along as is.
                DashboardFragmentCardData equipmentCardData = new DashboardFragmentCardData();
                equipmentCardData.setCardType(DashboardFragmentCardData.DASHBOARD_CARD_VEHICLE_SPECS);
                equipmentCardData.setImageResource(R.drawable.dashboard_icon_equipment);
                equipmentCardData.setIntroText(getString(R.string.Dashboard_Card_Equipment_IntroText));
                equipmentCardData.setMainText(getString(R.string.Dashboard_Card_Equipment_MainText));
                equipmentCardData.setFooterHidden(true);
                cardDataList.add(equipmentCardData);
            }

            // add vehicle
            if ( !currentUser.isGuestUser() && !userHasVinVehicle )
            {
                // Shown to signed-in users who have no valid VIN vehicle anywhere in their garage.
                DashboardFragmentCardData addVehicleCardData = new DashboardFragmentCardData();
                addVehicleCardData.setCardType(DashboardFragmentCardData.DASHBOARD_CARD_ADD_VIN_VEHICLE);
                addVehicleCardData.setImageResource(R.drawable.dashboard_icon_vehicle);
                addVehicleCardData.setIntroText(getString(R.string.Dashboard_Card_AddVin_IntroText));
                addVehicleCardData.setMainText(getString(R.string.Dashboard_Card_AddVin_MainText));
                addVehicleCardData.setFooterText(getString(R.string.Dashboard_Card_AddVin_FooterText));
                cardDataList.add(addVehicleCardData);
            }

            // sign in
            if (currentUser.isGuestUser())
            {
                // For guests only. Its tap sends the user to the landing screen through
                // signOutToLanding.
                DashboardFragmentCardData signInCardData = new DashboardFragmentCardData();
                signInCardData.setCardType(DashboardFragmentCardData.DASHBOARD_CARD_SIGN_IN);
                signInCardData.setImageResource(R.drawable.dashboard_icon_lock);
                signInCardData.setIntroText(getString(R.string.Dashboard_Card_SignIn_IntroText));
                signInCardData.setMainText(getString(R.string.Dashboard_Card_SignIn_MainText));
                signInCardData.setFooterHidden(true);
                cardDataList.add(signInCardData);
            }

            // bluetooth
            DashboardFragmentCardData bluetoothCardData = new DashboardFragmentCardData();
            // Always the last card in the row, added on every build.
            bluetoothCardData.setCardType(DashboardFragmentCardData.DASHBOARD_CARD_BLUETOOTH);
            bluetoothCardData.setImageResource(R.drawable.dashboard_icon_bluetooth);
            bluetoothCardData.setMainText(getString(R.string.Dashboard_Card_Bluetooth_MainText));
            bluetoothCardData.setIntroText(getString(R.string.Dashboard_Card_Bluetooth_IntroText));
            bluetoothCardData.setFooterText(getString(R.string.Dashboard_Card_Bluetooth_FooterText));
            cardDataList.add(bluetoothCardData);

            // The adapter gets the refilled list and is set on the RecyclerView again. The row is
            // faded in only if it is currently hidden, so a rebuild while the row is visible does
            // not animate again.
            dashboardCardAdapter.setDashboardCardAdapterData(cardDataList);
            dashboardRecyclerView.setAdapter(dashboardCardAdapter);
            if (dashboardRecyclerView.getVisibility() != View.VISIBLE)
                animateDashboardRecyclerViewVisible();
        }

        // remove progress bar (regardless if not added/visible)
        dashboardCardLoadingView.setVisibility(View.GONE);
    }

    /**
     * The row becomes visible in onAnimationStart, not immediately. This keeps the loading view up
     * until the fade actually begins.
     */
    private void animateDashboardRecyclerViewVisible()
    {
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.dashboard_cards_fade_in);
        dashboardRecyclerView.setAnimation(fadeInAnimation);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                dashboardRecyclerView.setVisibility(View.VISIBLE);
                dashboardCardLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
        fadeInAnimation.start();
    }

    @Override
    public void onDashboardCardClicked(DashboardFragmentCardData cardData)
    {
        // Every tap ends with one analytics event carrying cardClickTitle. The title stays
        // "default" for a card type without a case below.
        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("cardClick", "default");
        String cardTitle = "default";
        log("onItemClicked: card type = " + cardData.getCardType());

        switch (cardData.getCardType())
        {
            // Opened for a result so that a successful mileage update reloads the cards in
            // onActivityResult.
            case DashboardFragmentCardData.DASHBOARD_CARD_UEM: // update mileage
                cardTitle = "addMileageCard";
                startActivityForResult(new Intent(getContext(), UpdateMileageActivity.class), REQUEST_UPDATE_MILEAGE);
                break;

            // Switches to navigation tab 2 with the schedule tag instead of starting a new
            // activity.
            case DashboardFragmentCardData.DASHBOARD_CARD_MAINTENANCE_SCHED: // service schedule
                cardTitle = "viewServiceScheduleCard";
                NavigationUtil.goToNavigationTab(2, "tag_maintenance_tab_schedule", activity, false);
                break;

            case DashboardFragmentCardData.DASHBOARD_CARD_SCHEDULE_SERVICE_APPOINTMENT: // service appointment
                cardTitle = "scheduleService";
                if (carNextAppointmentInfo != null) // user has an appt
                {
                    // Exactly one appointment opens its details, with the info serialized through
                    // OSSApptInfo.serialize and REQUEST_APPT as the request code. Several
                    // appointments open the dealer screen with fragment_type 2 and with location
                    // permission and dealer search both passed as false.
                    if (carAppointmentsInfo.size() == 1) // single appointment: show its details
                    {
                        Intent intent = new Intent(getContext(), OssActivityApptDetailsNew.class);
                        intent.putExtra("appt_details_arg_appt_info", OSSApptInfo.serialize(carNextAppointmentInfo));
                        startActivityForResult(intent, REQUEST_APPT);
                        activity.overridePendingTransition(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
                    }
                    else if (carAppointmentsInfo.size() > 1)
                    {
                        Intent intent = new Intent(activity, YourDealerActivity.class);
                        intent.putExtra("location_permission_granted", false);
                        intent.putExtra("start_dealer_searching", false);
                        intent.putExtra("fragment_type", 2);

                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
                    }
                }
                else // user does not have an appt, present with OSS gateway
                {
                    // Without an appointment, signed-in users go to the dealer screen with
                    // fragment_type 0, and guests get the guest OSS modal.
                    if (!pelvizoApp.getCurrentUser().isGuestUser())
                    {
                        Intent intent = new Intent(activity, YourDealerActivity.class);
                        intent.putExtra("fragment_type", 0);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
                    }
                    else
                    {
                        Intent intent = new Intent(getContext(), OSSActivityModalGuest.class);
                        startActivityForResult(intent, OSS_CONTINUE_AS_GUEST);
                    }
                }
                break;

            case DashboardFragmentCardData.DASHBOARD_CARD_PICKUP_DROPOFF: // pick up and drop off
                cardTitle = getString(R.string.dashboard_card_pick_drop_main_text);

                // Same dealer activity as the appointment card, with fragment_type 1. The
                // analytics title here is the card's localized main text, not a fixed key.
                Intent intent = new Intent(activity, YourDealerActivity.class);
                intent.putExtra("fragment_type", 1);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
                break ;

            case DashboardFragmentCardData.DASHBOARD_CARD_RECALLS: // recall
                cardTitle = "recallCard";
                AnalyticsUtil.adobeTrackAction("recallCardClicked", "clickCard", "default", null);
                // Recall taps send their own click event before navigating, in addition to the
                // general card click event at the end.
                NavigationUtil.goToNavigationTab(2, "tag_maintenance_tab_recalls", activity, false);
                break;

            case DashboardFragmentCardData.DASHBOARD_CARD_JEEP_WAVE: // jeep wave
                cardTitle = "jeepWaveCard";
                String url = JeepWaveClient.getJeepWaveWebsiteURL(activity, pelvizoApp.getFCAEnvironment());
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The website is opened only if some activity can handle the VIEW intent.
                // Otherwise the tap does nothing apart from analytics.
                if (browserIntent.resolveActivity(activity.getPackageManager()) != null)
                    startActivity(browserIntent);
                break;

            case DashboardFragmentCardData.DASHBOARD_CARD_WARRANTY: // warranty
                cardTitle = "warrantyCard";
                // A cached response with original coverage goes straight to the callback, together
                // with the publication payload and file name.
                if (warrantyResponse != null && warrantyContainsValidInfo(warrantyResponse))
                {
                    callback.onClickWarrantyInfo(warrantyResponse, warrantyPayload, warrantyPdfFilename);
                }
                else
                {
                    // Asks for write and read storage permission under
                    // STORAGE_PERMISSIONS_REQUEST, showing the warranty title and body strings.
                    PermissionsManager.getPermission(activity,
                            STORAGE_PERMISSIONS_REQUEST,
                            R.string.Dashboard_Card_Warranty_Permission_AndroidStorage_Title,
                            R.string.Dashboard_Card_Warranty_Permission_AndroidStorage_Body,
                            new String[]
                                    {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE
                                    });
                }
                break;

            case DashboardFragmentCardData.DASHBOARD_CARD_MVP_EXPIRY: // mvp
                cardTitle = "mvpCard";
                // Passes the full contract list and the number of the soonest-expiring contract
                // picked during the last build.
                if (mvpInfo != null)
                    callback.onClickMVPCard(mvpInfo, mvpNearestExpiringContractNumber);
                break;

            case DashboardFragmentCardData.DASHBOARD_CARD_VEHICLE_SPECS: // equipment
                cardTitle = "equipmentCard";
                // A null paint info is passed through as is. Only the equipment details are
                // required.
                if (vehicleEquipmentInfo != null)
                    callback.onClickVehicleSpecsCard(vehicleEquipmentInfo, vehiclePaintInfo);
                break;

            case DashboardFragmentCardData.DASHBOARD_CARD_ADD_VIN_VEHICLE: // add vehicle
                cardTitle = "addVehicleCard";
                startActivity(new Intent(getContext(), AddVehicleActivity.class));
                activity.overridePendingTransition(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
                break;

            case DashboardFragmentCardData.DASHBOARD_CARD_UCONNECT: // uconnect

                // Brand 2 opens the app named by the alfa_uconnect_app string, and other brands
                // use uconnect_app. Each branch ends with its own break, so there is no
                // fall-through into the sign-in case.
                if (currentVehicle.getBrand() == 2)
                {
                    String uConnectFooterText = Util.isUconnectAppInstalled(activity, true) ?
                            getString(R.string.Dashboard_Card_Uconnect_Open_FooterText)
                            : getString(R.string.Dashboard_Card_Uconnect_Download_FooterText);


                    cardTitle = getString(R.string.Dashboard_Card_Alfa_Uconnect_MainText);

                    Util.openUconnectApp(activity, getString(R.string.alfa_uconnect_app));
                    break;

                }
                else
                {
                    String uConnectFooterText = Util.isUconnectAppInstalled(activity, false) ?
                            getString(R.string.Dashboard_Card_Uconnect_Open_FooterText)
                            : getString(R.string.Dashboard_Card_Uconnect_Download_FooterText);

                    cardTitle = getString(R.string.Dashboard_Card_Uconnect_MainText);

                    Util.openUconnectApp(activity, getString(R.string.uconnect_app));
                    break;
                }

            // Guests reach the sign-in screen by going through the landing screen.
            case DashboardFragmentCardData.DASHBOARD_CARD_SIGN_IN: // sign in
                cardTitle = "signInCard";
                NavigationUtil.signOutToLanding(activity);
                break;

            case DashboardFragmentCardData.DASHBOARD_CARD_GARAGE: // garage
                cardTitle = "garageCard";
                startActivity(new Intent(activity, YourGarageActivity.class));
                activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                break;

            case DashboardFragmentCardData.DASHBOARD_CARD_BLUETOOTH: // bluetooth
                cardTitle = "bluetoothPairing";
                callback.onClickBluetoothPairing();
                break;

            case DashboardFragmentCardData.DASHBOARD_CARD_COMPANY_CAR:/*Company Car*/
                cardTitle = getString(R.string.Dashboard_Selected_Vehicle_Company_Car_Title);

                Intent intentCompanyCar = new Intent(activity, CompanyCarActivity.class);
                startActivity(intentCompanyCar);
                activity.overridePendingTransition(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
                break;

            default:
                log("DASHBOARD CARD NOT IMPLEMENTED");
                break;
        }
        // Sent after the switch, so it goes out even when a case started nothing.
        data.put("cardClickTitle", cardTitle);
        AnalyticsUtil.adobeTrackAction("cardClick", data);
    }

    /**
     * Valid means at least one coverage has a non-null original coverage. A null response, null
     * coverage list or empty list returns false.
     */
    private boolean warrantyContainsValidInfo(WarrantyResponse warranty)
    {
        if (warranty != null && warranty.getCoverages() != null)
        {
            for (WarrantyCoverage coverage : warranty.getCoverages())
            {
                if (coverage.getOriginalCoverage() != null)
                    return true;
            }
        }

        return false;
    }

    /**
     * The installed version is compared with the latest version from the service. When an update
     * is announced and newer, the update dialog is shown and the banner waits for the user's
     * answer. Otherwise the banner is requested directly.
     */
    private void hitAppUpdatedRequest()
    {
        // A final builder lets the callback read the version that is filled in after the callback
        // object is created.
        final StringBuilder version = new StringBuilder();

        try {
            // If the package info cannot be found, the stack trace is printed and the builder
            // keeps its current contents.
            version.append(pelvizoApp.getPackageManager().getPackageInfo(pelvizoApp.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        FCABrandClient.hitAppUpdatedRequest(getContext(), "app_update_request", new FCAAsyncCallback<AppUpdateResponseModel, FCAClientException>()
        {
            @Override
            public void start()
            {

            }

            @Override
            public void success(AppUpdateResponseModel model)
            {
                if(model != null && model.status.equals("success"))
                {
                    // Both version strings go through Util.removeDotsFromString and the results
                    // are compared with >. The dialog appears only when the service also sets
                    // showNotification.
                    if (model.android.showNotification && Util.removeDotsFromString(model.android.latestVersion) > Util.removeDotsFromString(version.toString()))
                    {
                        // The dialog is shown first and its heading and content are set
                        // afterwards, on the same dialog instance.
                        InAppNotificationDialog inAppNotificationDialog = new InAppNotificationDialog(getContext(), mInAppNotificationDialog);
                        inAppNotificationDialog.show();
                        inAppNotificationDialog.setHeading(model.android.heading);
                        inAppNotificationDialog.setDescriptionData(model.android.content);
                    }
                    else
                    {

                        // Same flavor brand 2 rule as in onCreate and in the dialog callbacks.
                        if (2 != PelvizoApp.getInstance().getAppFlavorBrand())
                            showEstoreDialog();

                    }
                }
            }

            @Override
            public void failure(FCAClientException error)
            {

            }

            @Override
            public void complete()
            {

            }
        });
    }

    /**
     * Every item runs after a 300 ms delay. Positions are fixed: 0 garage, 1 dealer via the
     * location permission request, 2 account, 3 company car, 4 fingerprint, 5 FAQ, 6 customer
     * care, 7 accident, 8 UConnect, 9 legal, 10 privacy, 11 nothing, 12 sign out, 13 environment
     * switcher. Any other position does nothing.
     */
    @Override
    public void getClickedNavigationDrawerItem(int position)
    {
        switch (position)
        {
            case 0:
                Handler garageHandler = new Handler();
                garageHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent intent = new Intent(activity, YourGarageActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;

            case 1:
                Handler dealerHandler = new Handler();
                dealerHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The dealer item does not start an activity itself. It asks the activity
                        // for the location permission, passing 0.
                        activity.askForLocationPermission(0);
                    }

                }, 300);
                break;

            case 2:
                Handler accountHandler = new Handler();
                accountHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent intent = new Intent(activity, YourAccountActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;

            case 3:
                Handler comanyCarHandler = new Handler();
                comanyCarHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent intent = new Intent(activity, CompanyCarActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;

            case 4:

                Handler fingerprintHandler = new Handler();

                    fingerprintHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Intent intent = new Intent(activity, FingerprintAuthenticationActivity.class);
                            startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                        }
                    }, 300);
                break;

            case 5:
                Handler faqHandler = new Handler();
                faqHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent intent = new Intent(activity, FAQActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;

            case 6:
                Handler customerCareHandler = new Handler();
                customerCareHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {

                            Intent intent = new Intent(activity, CustomerCareActivity.class);
                            // Tells CustomerCareActivity that it was launched from the home
                            // dashboard.
                            intent.putExtra(CustomerCareActivity.ARG_LAUNCH_TYPE, CustomerCareActivity.LAUNCH_TYPE_HOME);
                            startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);

                    }
                }, 300);
                break;

            case 7:
                Handler accidentHandler = new Handler();
                accidentHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent intent = new Intent(activity, DocumentAccidentActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;

            case 8:
                Handler uconnectHandler = new Handler();
                uconnectHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent intent = new Intent(activity, UConnectActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;

            case 9:
                Handler launchLegalHandler = new Handler();
                launchLegalHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent intent = new Intent(activity, LegalInfoActivity.class);
                        // Items 9 and 10 open the same activity. The boolean extra chooses between
                        // legal info and privacy.
                        intent.putExtra("fragment_type_legal_info", true);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;

            case 10:
                Handler privacyHandler = new Handler();
                privacyHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent intent = new Intent(activity, LegalInfoActivity.class);
                        intent.putExtra("fragment_type_privacy", true);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;

            case 11:
                Handler noOffersHandler = new Handler();
                noOffersHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {

                    }
                }, 300);
                break;

            case 12:
                Handler signOutHandler = new Handler();
                signOutHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // signout only if the user is not a guest user
                        if (!pelvizoApp.getCurrentUser().isGuestUser())
                        {
                            // Signed-in users confirm sign-out in a dialog, and confirming sends a
                            // sign-out analytics event before leaving. Guests are sent to the
                            // landing screen without a dialog.
                            AlertDialogUtil.showDefaultDialog(getActivity(),
                                    R.string.SignOut_Title,
                                    R.string.SignOut_Body,
                                    R.string.SignOut_Title,
                                    R.string.App_Button_Cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                            ArrayMap<String, String> data = new ArrayMap<>();
                                            data.put("section", "sectionOptions");
                                            data.put("subsection", "subSectionSignOut");
                                            AnalyticsUtil.adobeTrackAction("subsection", data);
                                            NavigationUtil.signOutToLanding(getActivity());
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                        }
                                    } );
                        }
                            // simply load signup screen if its a guestUser
                        else
                            NavigationUtil.signOutToLanding(getActivity());
                    }
                }, 300);
                break;

            case 13:
                Handler environmentSwitcher = new Handler();
                environmentSwitcher.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent intent = new Intent(getActivity(), EnvironmentSwitcher.class);
                        startActivity(intent);
                    }
                }, 300);
                break;


            default:
                break;
        }
    }

    /**
     * Implemented by the object at tab index 1 (see onViewCreated). It receives the data gathered
     * for the warranty, MVP and vehicle specs cards, and a signal for the bluetooth card.
     */
    public interface Callback
    {
        /**
         * The payload and file name can be null, since only the cached response was checked before
         * this call.
         */
        void onClickWarrantyInfo(WarrantyResponse warrantyResponse, String localPayload, String localFilename);
        /**
         * The second argument is the number of the contract with the nearest expiry, or null when
         * no contract had an expire date.
         */
        void onClickMVPCard(ArrayList<ServiceContractItem> mvpInfo, String selectedCertificate);
        /**
         * Paint info is null when no "P2" paint code was found or the paint lookup failed.
         */
        void onClickVehicleSpecsCard(VehicleClassEquipmentDetails vehicleSpecsInfo, PelvizoPaint vehiclePaintInfo);
        void onClickBluetoothPairing();
    }
}
