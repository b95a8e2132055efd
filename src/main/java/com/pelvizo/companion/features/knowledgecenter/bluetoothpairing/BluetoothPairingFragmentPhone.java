/*
 * Drives one step of a Bluetooth pairing flow in which the user identifies their phone by carrier,
 * brand, model and OS version. onCreateView requests the supported networks for the vehicle given
 * in the fragment arguments. When that request completes, the code tries to pre-fill each level
 * from the running phone's carrier name, manufacturer, model and OS release. The four selectors
 * then work as a cascade: each one is enabled only once the level above it holds a choice, and
 * picking a value in a list dialog clears every level below and rebuilds the next list. The done
 * button hands the chosen OS and device ids to the hosting tab's callback, or reveals an error
 * block when the device or OS is still missing.
 */
package com.pelvizo.companion.features.knowledgecenter.bluetoothpairing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.obdaren.nextgenclient.NextGenAsyncCallback;
import com.obdaren.nextgenclient.NextGenClient;
import com.obdaren.nextgenclient.data.NextGenNetwork;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.UnbrandedEditTextSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Phone selection page of the pairing flow. It holds the fetched network tree, the current choice
 * at each of its four levels, and the flags that coordinate the asynchronous device request with
 * the fragment lifecycle.
 */
public class BluetoothPairingFragmentPhone extends MainActivityFragment
{
    /** Analytics page identifier */
    private static final String BLUETOOTH_ANALYTICS_KEY = "bluetoothPair";


    /**
     * Callback interface that allows communication with the tab that owns this fragment
     */
    public interface Callback
    {
        /**
         * Notifies callers that the Show Instructions button has been tapped.
         */
        void onShowInstructionsClicked(String osId, String deviceId, String rseSystemId, String systemId);
    }


    // ************************************************
    //  Local variables
    // ************************************************

    private View rootview;
    /**
     * Set in onViewCreated from the hosting activity's tab at index 1. The done listener calls it.
     */
    private Callback callback;
    private PelvizoApp pelvizoApp;
    /**
     * Brand code read from the app at creation and refreshed in setBrandColors. It picks which
     * brand text colors are applied.
     */
    private int filteredBrand;
    /**
     * Progress overlay found in the activity's view hierarchy. It is shown while the device
     * request runs and hidden at the end of initialSetup.
     */
    private FullPageBrandedProgress progress;
    /**
     * Looked up through the activity, so this and the other three selectors can be null; the setup
     * methods check for that before using them.
     */
    private UnbrandedEditTextSelector networkSelector;
    private UnbrandedEditTextSelector brandSelector;
    private UnbrandedEditTextSelector deviceSelector;
    private UnbrandedEditTextSelector osSelector;
    /**
     * Becomes true on the first tap of done and is not reset in this class. Until then
     * updateColors does nothing, so empty fields are only flagged once the user has tried to
     * finish.
     */
    private boolean doneButtonClicked;

    // Selections made by user from available lists
    private NextGenNetwork[] networks;
    /**
     * Current choice at each level of the network tree. A brand belongs to selectedPhoneNetwork, a
     * device to selectedPhoneBrand and an OS to selectedPhoneDevice. Changing a level through its
     * dialog resets every level below it.
     */
    private NextGenNetwork selectedPhoneNetwork;
    private NextGenNetwork.NextGenNetworkBrand selectedPhoneBrand;
    private NextGenNetwork.NextGenBrandDevice selectedPhoneDevice;
    private NextGenNetwork.NextGenDeviceTestInstance selectedPhoneOS;
    /**
     * Display names shown in the list dialogs, kept in the same order as the server lists they
     * were built from. A dialog index therefore maps back to a name, which is then looked up again
     * by the matching getMatching method.
     */
    private List<String> networkChoices;
    private List<String> brandChoices;
    private List<String> deviceChoices;
    private List<String> osChoices;
    /**
     * The list dialog shown most recently, kept so that cancelListener can dismiss it.
     */
    private AlertDialog alertDialog;
    /**
     * True between the request's start() and complete() callbacks. onViewCreated and onStop read
     * it to tell whether the request is still running.
     */
    private boolean nextGenCallInProgress;
    /**
     * Set by onStop only when it cancels a running request, so that onStart issues the request
     * again.
     */
    private boolean devicesRequestCancelled;

    /**
     * Vehicle details taken from the fragment arguments and passed unchanged to the device
     * request. selectedSystemName is used only for analytics, and rseSystemId is used only as a
     * callback argument.
     */
    private String selectedVehicleBrand;
    private String selectedVehicleYear;
    private String selectedVehicleModel;
    private String selectedSalesCode;
    private String selectedSystemName;
    private String rseSystemId;

    // ************************************************
    //  Lifecycle methods
    // ************************************************

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must run before the arguments are read so that the fragment base class is initialised
        // first.
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        // Captures the brand for the first color pass; setBrandColors reads it again later.
        filteredBrand = pelvizoApp.getCurrentBrand();

        // Retrieve arguments
        Bundle bundle = getArguments();
        // Without arguments, all vehicle fields stay null and the device request is sent with
        // nulls.
        if (bundle != null)
        {
            selectedVehicleBrand = getArguments().getString("key_arg_bt_pair_brand");
            // Bundle.getInt yields 0 for a missing key, so a missing year is sent as "0".
            // Locale.US keeps the digits ASCII whatever the device locale is.
            selectedVehicleYear = String.format(Locale.US, "%d", getArguments().getInt("key_arg_bt_pair_year"));
            selectedVehicleModel = getArguments().getString("key_arg_bt_pair_model");
            selectedSalesCode = getArguments().getString("key_arg_bt_pair_sales_code");
            selectedSystemName = getArguments().getString("key_arg_bt_pair_system_name");
            rseSystemId = getArguments().getString("key_arg_bt_pair_rse_system_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The request starts before the view is inflated, so complete() may arrive before or after
        // onViewCreated(). nextGenCallInProgress tells onViewCreated which of the two happened.
        // onStop() cancels the request through this same logging tag, and onStart() issues it again.
        requestDevices();

        // attachToRoot is false because the fragment framework attaches the returned view to
        // container itself.
        rootview = inflater.inflate(R.layout.fragment_bt_pair_phone, container, false);

        return rootview;
    }

    /**
     * Sends the supported-device query for the vehicle. The callback steps share fields with the
     * fragment: start raises nextGenCallInProgress, success keeps a non-null result, failure
     * clears networks, and complete lowers the flag and runs initialSetup on whatever networks now
     * holds.
     */
    private void requestDevices()
    {
        // Cleared on every request so that onStart repeats only a request that onStop actually
        // interrupted.
        devicesRequestCancelled = false;
        NextGenClient.getDevices(
            pelvizoApp.getNextGenEnvironment(),
            getActivity(),
            getLoggingTag(),
            selectedVehicleBrand,
            selectedVehicleYear,
            selectedVehicleModel,
            selectedSalesCode,
            new NextGenAsyncCallback<NextGenNetwork[], Exception>() {
                @Override
                public void start()
                {
                    nextGenCallInProgress = true;
                }

                @Override
                public void success(NextGenNetwork[] networks)
                {
                    // A null result leaves the networks already held in place, so initialSetup can
                    // still build from them.
                    if(networks != null)
                    {
                        BluetoothPairingFragmentPhone.this.networks = networks;
                    }
                }

                @Override
                public void failure(Exception reason)
                {
                    // Assigns the fragment field. initialSetup then takes its early return: it
                    // only hides the progress and does not make the selector container visible.
                    networks = null;
                }

                @Override
                public void complete()
                {
                    // Setup runs here for both success and failure. The flag is lowered first so
                    // that a later onViewCreated takes its non-waiting branches and does not show
                    // the progress again.
                    nextGenCallInProgress = false;
                    initialSetup();
                }
            }
        );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The base class call comes first so that activity and pelvizoFragmentCallback, used
        // below, are in place.
        super.onViewCreated(view, savedInstanceState);

        // The callback is the tab at index 1 of the hosting activity
        callback = (Callback)activity.getTabs().get(1);

        // The final true argument is passed to the toolbar callback alongside the two title
        // strings.
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.dashboard_bluetooth_toolbar_title),
            getString(R.string.dashboard_bluetooth_toolbar_title_heading), true);

        // Set the back button action
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The back button delegates navigation to the hosting activity rather than popping
                // this fragment directly.
                activity.goBack();
            }
        });

        // Found through the activity rather than the inflated view, as are most of the controls
        // below.
        progress = getActivity().findViewById(R.id.bt_pair_select_phone_progress);

        // ************************************************
        // Adobe analytics tracking
        // ************************************************

        AnalyticsUtil.adobeTrackAction(
            "btStep",
            "btStep",
            "default",
            null
        );

        // Step 3 matches the header state set below, where the first two step icons show check
        // marks.
        PropsAndEvars propsAndEvars = new PropsAndEvars();
        propsAndEvars.addBothEvarAndProp("btPairStep", "Step 3");

        AnalyticsUtil.adobeTrackAction(
            "btPairStep",
            propsAndEvars
        );

        // ************************************************
        // Configure page UI
        // ************************************************

        CustomFontTextView iconLeftText = view.findViewById(R.id.pairing_header_icon_left_text);
        // The header has three step icons. The first two swap their text for a check mark and the
        // third icon is shown, so the header marks this page as the third step.
        if (iconLeftText != null)
        {
            iconLeftText.setVisibility(View.GONE);
        }
        ImageView iconLeftCheck = view.findViewById(R.id.pairing_header_icon_left_check);
        if (iconLeftCheck != null)
        {
            iconLeftCheck.setVisibility(View.VISIBLE);
        }

        CustomFontTextView iconCenterText = view.findViewById(R.id.pairing_header_icon_center_text);
        if (iconCenterText != null)
        {
            iconCenterText.setVisibility(View.GONE);
        }
        ImageView iconCenterCheck = view.findViewById(R.id.pairing_header_icon_center_check);
        if (iconCenterCheck != null)
        {
            iconCenterCheck.setVisibility(View.VISIBLE);
        }

        ImageView iconRight = view.findViewById(R.id.pairing_header_icon_right);
        if (iconRight != null)
        {
            iconRight.setVisibility(View.VISIBLE);
        }

        // Each selector gets a hint, a drop-down arrow and a listener that opens its list dialog.
        // Whether it is enabled is decided later by the setup selector methods.
        networkSelector = getActivity().findViewById(R.id.uconnect_pair_phone_pick_carrier);
        if(networkSelector != null)
        {
            networkSelector.setHintText(getString(R.string.Uconnect_Pair_SelectPhone_SelectCarrier));
            networkSelector.setIconButtonDrawable(R.drawable.arrow_down);
            networkSelector.setOnClickListener(networkSelectorListener);
        }

        brandSelector = getActivity().findViewById(R.id.uconnect_pair_phone_pick_brand);
        if(brandSelector != null)
        {
            brandSelector.setHintText(getString(R.string.Uconnect_Pair_SelectPhone_SelectBrand));
            brandSelector.setIconButtonDrawable(R.drawable.arrow_down);
            brandSelector.setOnClickListener(brandSelectorListener);
        }

        deviceSelector = getActivity().findViewById(R.id.uconnect_pair_phone_pick_model);
        if(deviceSelector != null)
        {
            deviceSelector.setHintText(getString(R.string.Uconnect_Pair_SelectPhone_SelectModel));
            deviceSelector.setIconButtonDrawable(R.drawable.arrow_down);
            deviceSelector.setOnClickListener(deviceSelectorListener);
        }

        osSelector = getActivity().findViewById(R.id.uconnect_pair_phone_pick_os);
        if(osSelector != null)
        {
            osSelector.setHintText(getString(R.string.Uconnect_Pair_SelectPhone_SelectOS));
            osSelector.setIconButtonDrawable(R.drawable.arrow_down);
            osSelector.setOnClickListener(osSelectorListener);
        }

        // Help link that explains how to find the phone's OS version. It stays dimmed until a
        // device is chosen.
        LinearLayout howToFindOSContainer = getActivity().findViewById(R.id.bt_pair_select_phone_help_os_container);
        if(howToFindOSContainer != null)
        {
            // Set the onClick for this container view
            // This is the button that opens the modal "how to find your OS version"
            howToFindOSContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {

                    // Start the "how to find your OS version" activity
                    if(selectedPhoneDevice != null)
                    {
                        // Without a selected device the tap does nothing, because the help page
                        // needs a device id.
                        Intent intent = new Intent(BluetoothPairingFragmentPhone.this.activity, BluetoothPairingFindOSActivity.class);
                        // The id is sent as a decimal string; for example, device id 42 becomes
                        // "42".
                        String deviceId = String.format(Locale.US, "%d", selectedPhoneDevice.getId());
                        intent.putExtra("bt_pairing_item_device_id", deviceId);
                        startActivity(intent);
                    }
                }
            });

            // Dim the container until OS selection is enabled
            howToFindOSContainer.setAlpha(0.25f);
        }

        // The done button's listener checks the selections and either calls the callback or shows
        // the error block.
        CallToActionButton doneButton = getActivity().findViewById(R.id.bt_pair_done_button);
        if(doneButton != null)
        {
            doneButton.setOnClickListener(doneListener);
        }

        // Opens the general pairing help page; it needs no selection.
        CustomFontTextView needHelp = getActivity().findViewById(R.id.bt_pair_select_phone_need_help);
        if(needHelp != null)
        {
            needHelp.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BluetoothPairingFragmentPhone.this.activity, BluetoothPairingHelpActivity.class);
                    startActivity(intent);
                }
            });
        }

        // Runs after the views are found so that the progress indicator receives the current brand
        // before it is shown below.
        setBrandColors();

        if(nextGenCallInProgress)
        {
            //  We are in the middle of a network request, start the progress indicator
            if (progress != null)
            {
                progress.show();
            }
        }
        else
        {
            // All four selections null covers a request that completed with no match or with no
            // data. initialSetup is run again so that the container, lists and progress are
            // handled now that the views can be found.
            if(selectedPhoneNetwork == null &&
               selectedPhoneBrand == null &&
               selectedPhoneDevice == null &&
               selectedPhoneOS == null)
            {
                //  Nothing has been selected yet, start the progress indicator and run the setup
                if (progress != null)
                {
                    progress.show();
                }

                initialSetup();
            }
            else
            {
                //  Just re-enable the selectors.
                setupNetworkSelector();
                // Existing selections are kept; these calls only restore each selector's enabled
                // state and text. They run in cascade order because each may auto-pick a single
                // option for the next.
                setupBrandSelector();
                setupDeviceSelector();
                setupOsSelector();
            }
        }
    }

    /**
     * The view is hidden at the start of the fragment transition and shown again at its end.
     */
    @Override
    protected void onFragmentTransactionStart(Animation transition, boolean enter)
    {
        View view = getView();
        if(view != null) {
            view.setAlpha(0.0f);
        }
    }

    @Override
    protected void onFragmentTransactionEnd(Animation transition, boolean enter)
    {
        View view = getView();
        if(view != null) {
            view.setAlpha(1.0f);
        }
    }

    /**
     * A fresh request also clears devicesRequestCancelled, so the request is issued only once for
     * each interruption.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // A request cancelled in onStop is issued again so initialSetup() still runs.
        if (devicesRequestCancelled)
        {
            requestDevices();
        }
    }

    @Override
    public void onStop()
    {
        // Only a request that is still running is flagged, so a request that has already completed
        // is not repeated on the next start.
        if (nextGenCallInProgress)
        {
            devicesRequestCancelled = true;
        }
        // Cancels by the same logging tag that requestDevices used, whether or not a request is
        // running.
        NextGenClient.cancelAllRequests(getActivity(), getLoggingTag());

        super.onStop();
    }

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        // A vehicle change can change the current brand, so the branded colors are applied again.
        setBrandColors();
    }

    /**
     * Reads the current brand and recolors the progress, the header's third step and the help
     * texts. Each view is null-checked because the lookups go through the activity and may find
     * nothing.
     */
    private void setBrandColors()
    {
        // Read again here, because the brand may have changed since onCreate.
        filteredBrand = pelvizoApp.getCurrentBrand();
        if (progress != null)
        {
            progress.setBrand(filteredBrand);
        }

        // Set cars image color
        final ImageView carsIcon = getActivity().findViewById(R.id.pairing_header_icon_right);
        if (carsIcon != null)
        {
            // Image icons are tinted with the current brand color, while text views use the
            // brand's text color resources.
            carsIcon.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));
        }

        // Set right icon bottom text color
        final CustomFontTextView rightIconBottomText = getActivity().findViewById(R.id.pairing_header_icon_right_bottom_text);
        if (rightIconBottomText != null)
        {
            // Text views below use either the brand text color or the brand foreground text color.
            rightIconBottomText.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(filteredBrand)));
        }

        // Set right icon top text color
        CustomFontTextView rightIconTopText = getActivity().findViewById(R.id.pairing_header_icon_right_text);
        if (rightIconTopText != null)
        {
            rightIconTopText.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(filteredBrand)));
        }

        ImageView questionImage = getActivity().findViewById(R.id.bt_pair_select_phone_help_os_question_icon);
        if(questionImage != null)
        {
            questionImage.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));
        }

        CustomFontTextView questionIconText = getActivity().findViewById(R.id.bt_pair_select_phone_help_os_question_text);
        if(questionIconText != null)
        {
            questionIconText.setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandForegroundTextColor
                (filteredBrand)));
        }

        CustomFontTextView helpTextBottom = getActivity().findViewById(R.id.bt_pair_select_phone_help_os);
        if(helpTextBottom != null)
        {
            helpTextBottom.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(filteredBrand)));
        }

        CustomFontTextView needHelpText = getActivity().findViewById(R.id.bt_pair_select_phone_need_help);
        if(needHelpText != null)
        {
            needHelpText.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(filteredBrand)));
        }
    }

    // ************************************************
    //  Private methods
    // ************************************************
    private void initialSetup()
    {
        // Fresh, empty lists are created on every run, so a failed request leaves every dialog
        // with no choices.
        networkChoices = new ArrayList<>();
        brandChoices = new ArrayList<>();
        deviceChoices = new ArrayList<>();
        osChoices = new ArrayList<>();

        // There is no network data, so the selector container is left as it is and only the
        // progress is removed.
        if(networks == null)
        {
            if (progress != null)
            {
                progress.hide();
            }

            return;
        }
        else
        {
            //  Try to match the device details
            matchDeviceDetails();

            // Now that the data is setup, display the controls and have the carrier option selected
            LinearLayout pairPhoneContainer = getActivity().findViewById(R.id.bt_pair_select_phone_container);
            // The container is revealed only when network data exists.
            if(pairPhoneContainer != null)
            {
                pairPhoneContainer.setVisibility(View.VISIBLE);
            }

            // Lists are built only as deep as the matched selection reaches. For example, a
            // matched network and brand with no matching model fill the carrier, brand and model
            // lists but leave the OS list empty.
            buildCarrierList();
            if(selectedPhoneNetwork != null)
            {
                buildBrandList(selectedPhoneNetwork);

                if(selectedPhoneBrand != null)
                {
                    buildDeviceList(selectedPhoneBrand);

                    if(selectedPhoneDevice != null)
                    {
                        buildOSList(selectedPhoneDevice);
                    }
                }
            }

            // The order matters: each setup method may auto-pick a single option and build the
            // list below it, which the next method then reads.
            setupNetworkSelector();
            setupBrandSelector();
            setupDeviceSelector();
            setupOsSelector();

            if (progress != null)
            {
                // The progress is hidden only after every selector has been set up.
                progress.hide();
            }

        }

    }

    /**
     * Returns the network whose name equals the carrier name, ignoring case. Failing that, it
     * returns the network named "all", or null. For example, with networks Alpha, All and Beta,
     * "beta" yields Beta, "gamma" yields All, and without All "gamma" yields null.
     */
    private NextGenNetwork getMatchingNetwork(String selectedCarrierName)
    {
        NextGenNetwork network = null;
        NextGenNetwork catchAll = null;

        // networks must be non-null here. Both callers reach this only after network data has been
        // fetched.
        for (NextGenNetwork chkNetwork : networks)
        {
            if(chkNetwork.getName().equalsIgnoreCase(selectedCarrierName))
            {
                network = chkNetwork;
                break;
            }

            // Else, save the reference to the catchall network
            if("all".equalsIgnoreCase(chkNetwork.getName()))
            {
                catchAll = chkNetwork;
            }
        }

        // If we did not find a matching network, set it to catchall
        if (network == null)
        {
            network = catchAll;
        }

        return network;
    }

    /**
     * Returns the first brand of the given network whose name equals the given name, ignoring
     * case, or null when none does.
     */
    private NextGenNetwork.NextGenNetworkBrand getMatchingBrand(NextGenNetwork network, String buildBrandName)
    {
        NextGenNetwork.NextGenNetworkBrand brand = null;

        List<NextGenNetwork.NextGenNetworkBrand> brands = network.getBrands();

        for (NextGenNetwork.NextGenNetworkBrand chkBrand : brands)
        {
            if(chkBrand.getName().equalsIgnoreCase(buildBrandName))
            {
                brand = chkBrand;
                break;
            }
        }

        return brand;
    }

    /**
     * Returns the first device of the brand whose name, once every parenthesised part is removed
     * and the ends are trimmed, equals the given model treated the same way, ignoring case. For
     * example, "Model X (Rev 2)" matches "model x".
     */
    private NextGenNetwork.NextGenBrandDevice getMatchingDevice(NextGenNetwork.NextGenNetworkBrand brand, String buildModel)
    {
        NextGenNetwork.NextGenBrandDevice matchingDevice = null;

        List<NextGenNetwork.NextGenBrandDevice> devices = brand.getDevices();
        for(NextGenNetwork.NextGenBrandDevice device : devices)
        {
            // The non-greedy pattern removes each bracket pair on its own: "A (b) C (d)" becomes
            // "A  C" after trimming, keeping the inner double space.
            if(device.getName().replaceAll("\\(.*?\\)","").trim().equalsIgnoreCase(
                    buildModel.replaceAll("\\(.*?\\)","").trim()))
            {
                matchingDevice = device;
                break;
            }
        }

        return matchingDevice;
    }

    /**
     * Same matching as getMatchingDevice, applied to the software strings of the device's test
     * instances. The local list holds those instances, not devices.
     */
    private NextGenNetwork.NextGenDeviceTestInstance getMatchingOS(NextGenNetwork.NextGenBrandDevice device, String buildOsRelease)
    {
        NextGenNetwork.NextGenDeviceTestInstance matchingOS = null;

        List<NextGenNetwork.NextGenDeviceTestInstance> devices = device.getTestInstances();
        for(NextGenNetwork.NextGenDeviceTestInstance os : devices)
        {
            if(os.getSoftware().replaceAll("\\(.*?\\)","").trim().equalsIgnoreCase(
                    buildOsRelease.replaceAll("\\(.*?\\)","").trim()))
            {
                matchingOS = os;
                break;
            }
        }

        return matchingOS;
    }

    /**
     * Rebuilds the carrier names in server order. Duplicate names are kept, but a pick of either
     * one resolves to the first through getMatchingNetwork.
     */
    private void buildCarrierList()
    {
        if(networkChoices == null)
        {
            networkChoices = new ArrayList<>();
        }
        else
        {
            networkChoices.clear();
        }

        // Requires networks to be non-null; initialSetup only calls this after checking that.
        for (int x=0; x < networks.length; x++)
        {
            networkChoices.add(networks[x].getName());
        }
    }

    /**
     * Replaces the brand names with those of the given network, keeping their order so that dialog
     * indexes line up.
     */
    private void buildBrandList(NextGenNetwork network)
    {
        List<NextGenNetwork.NextGenNetworkBrand> brands = network.getBrands();

        // Refresh the list with clear and repopulate
        if(brandChoices == null)
        {
            brandChoices = new ArrayList<>();
        }
        else
        {
            brandChoices.clear();
        }

        for(NextGenNetwork.NextGenNetworkBrand brand : brands)
        {
            brandChoices.add(brand.getName());
        }
    }

    /**
     * Replaces the model names with those of the given brand, in server order.
     */
    private void buildDeviceList(NextGenNetwork.NextGenNetworkBrand brand)
    {
        List<NextGenNetwork.NextGenBrandDevice> devices = brand.getDevices();

        // Refresh the list with clear and repopulate
        if(deviceChoices == null)
        {
            deviceChoices = new ArrayList<>();
        }
        else
        {
            deviceChoices.clear();
        }

        for (NextGenNetwork.NextGenBrandDevice device : devices)
        {
            deviceChoices.add(device.getName());
        }
    }

    /**
     * Replaces the OS choices with the software strings of the device's test instances.
     */
    private void buildOSList(NextGenNetwork.NextGenBrandDevice device)
    {
        List<NextGenNetwork.NextGenDeviceTestInstance> osOptions = device.getTestInstances();

        // Refresh the list with clear and repopulate
        if(osChoices == null)
        {
            osChoices = new ArrayList<>();
        }
        else
        {
            osChoices.clear();
        }

        for (NextGenNetwork.NextGenDeviceTestInstance os : osOptions)
        {
            osChoices.add(os.getSoftware());
        }
    }

    /**
     * Pre-selects as much of the tree as the running phone allows. It stops at the first level
     * with no match and leaves that level and every level below it null.
     */
    private void matchDeviceDetails()
    {
        //  Clear any previous matches
        selectedPhoneNetwork = null;
        selectedPhoneBrand = null;
        selectedPhoneDevice = null;
        selectedPhoneOS = null;

        // Get the phone details
        TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // The carrier name the phone is registered on, compared against network names with a
        // fallback to the catch-all network.
        String buildCarrier = manager.getNetworkOperatorName();

        String buildBrandName = Build.MANUFACTURER;
        String buildModel = Build.MODEL;
        String buildOsRelease = Build.VERSION.RELEASE;

        // Manufacturer, model and release come from android.os.Build. Each is still checked for
        // null before it is matched.
        if(buildCarrier != null)
        {
            NextGenNetwork.NextGenNetworkBrand brand;
            NextGenNetwork.NextGenBrandDevice device;
            NextGenNetwork.NextGenDeviceTestInstance os;
            // A network found only through the catch-all still allows brand, model and OS matching
            // underneath it.
            NextGenNetwork network = getMatchingNetwork(buildCarrier);

            // Network is null if the carrier did not match and there is no catch-all network
            if (network != null)
            {
                // Store network reference
                selectedPhoneNetwork = network;

                if (buildBrandName != null)
                {
                    brand = getMatchingBrand(network, buildBrandName);

                    if(brand != null)
                    {
                        // Store brand reference
                        selectedPhoneBrand = brand;

                        // Match model
                        if (buildModel != null)
                        {
                            device = getMatchingDevice(brand, buildModel);

                            if(device != null)
                            {
                                //  Store reference to selected device
                                selectedPhoneDevice = device;

                                // Match OS
                                if (buildOsRelease != null)
                                {
                                    os = getMatchingOS(device, buildOsRelease);

                                    if(os != null)
                                    {
                                        // Store reference to selected OS
                                        selectedPhoneOS = os;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Listener for showing alert dialog for selecting an available network
     */
    private View.OnClickListener networkSelectorListener = new View.OnClickListener()
    {
        // Opens a list dialog of the current carrier names. The chosen index is handled by
        // networkDialogOnTouchListener.
        @Override
        public void onClick(View view)
        {
            String[] choiceList = networkChoices.toArray(new String[0]);

            alertDialog = AlertDialogUtil.showListDialog(
                getActivity(),
                R.string.Uconnect_Pair_SelectPhone_SelectCarrier,
                choiceList,
                R.string.App_Button_Cancel,
                networkDialogOnTouchListener,
                cancelListener);
        }
    };

    /**
     * Dialog button press listener
     */
    private DialogInterface.OnClickListener networkDialogOnTouchListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // The dialog index points into networkChoices, which is built in the same order as
            // networks.
            String selectedCarrierName = networkChoices.get(which);
            selectedPhoneNetwork = getMatchingNetwork(selectedCarrierName);

            // On a match, the choice is shown in black text and every lower level is reset.
            if(selectedPhoneNetwork != null)
            {
                //  Update the UI with the new network
                networkSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                networkSelector.getEditText().setText(selectedPhoneNetwork.getName());

                // Turn off selected brand, device, OS
                selectedPhoneBrand = null;
                selectedPhoneDevice = null;
                selectedPhoneOS = null;

                // Only the brand list is rebuilt here. The device and OS lists keep their earlier
                // entries, but the setup calls below disable those selectors unless a single brand
                // or device is auto-picked.
                buildBrandList(selectedPhoneNetwork);

                setupBrandSelector();
                setupDeviceSelector();
                setupOsSelector();
            }

            // Runs whether or not a match was found, so after a done tap the error marks follow
            // the new state.
            updateColors();
        }
    };

    /**
     * Listener for showing alert dialog for selecting an available brand
     */
    private View.OnClickListener brandSelectorListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Uses the brand list of the selected network, built when that network was chosen or
            // auto-picked.
            String[] choiceList = brandChoices.toArray(new String[0]);

            alertDialog = AlertDialogUtil.showListDialog(
                    getActivity(),
                    R.string.Uconnect_Pair_SelectPhone_SelectBrand,
                    choiceList,
                    R.string.App_Button_Cancel,
                    brandDialogOnTouchListener,
                    cancelListener);
        }
    };

    /**
     * Dialog button press listener
     */
    private DialogInterface.OnClickListener brandDialogOnTouchListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            String selectedBrandName = brandChoices.get(which);
            // Looked up inside the selected network, because brand names are only unique within
            // one network.
            selectedPhoneBrand = getMatchingBrand(selectedPhoneNetwork, selectedBrandName);

            if(selectedPhoneBrand != null)
            {
                //  Update the UI with the new brand
                brandSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                brandSelector.getEditText().setText(selectedPhoneBrand.getName());

                // Turn off selected device, OS
                selectedPhoneDevice = null;
                selectedPhoneOS = null;

                // Build list, enable device drop down
                buildDeviceList(selectedPhoneBrand);

                // setupDeviceSelector may auto-pick a single device and build its OS list before
                // setupOsSelector runs.
                setupDeviceSelector();
                setupOsSelector();
            }

            updateColors();
        }
    };

    /**
     * Listener for showing alert dialog for selecting an available device
     */
    private View.OnClickListener deviceSelectorListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            String[] choiceList = deviceChoices.toArray(new String[0]);

            alertDialog = AlertDialogUtil.showListDialog(
                    getActivity(),
                    R.string.Uconnect_Pair_SelectPhone_SelectModel,
                    choiceList,
                    R.string.App_Button_Cancel,
                    deviceDialogOnTouchListener,
                    cancelListener);
        }
    };

    /**
     * Device selector button press listener
     */
    private DialogInterface.OnClickListener deviceDialogOnTouchListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            String selectedDeviceModel = deviceChoices.get(which);
            // The device name is matched with the bracket-stripping rule, so it resolves to the
            // first device whose stripped name is equal.
            selectedPhoneDevice = getMatchingDevice(selectedPhoneBrand, selectedDeviceModel);

            if(selectedPhoneDevice != null)
            {
                //  Update the UI with the new device
                deviceSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                deviceSelector.getEditText().setText(selectedPhoneDevice.getName());

                // Turn off selected OS
                selectedPhoneOS = null;

                // Build list, enable OS drop down
                buildOSList(selectedPhoneDevice);

                // Enables the OS selector, and auto-picks the OS when this device has exactly one
                // test instance.
                setupOsSelector();
            }

            updateColors();
        }
    };

    /**
     * Listener for showing alert dialog for selecting an available OS
     */
    private View.OnClickListener osSelectorListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            String[] choiceList = osChoices.toArray(new String[0]);

            alertDialog = AlertDialogUtil.showListDialog(
                    getActivity(),
                    R.string.Uconnect_Pair_SelectPhone_SelectOS,
                    choiceList,
                    R.string.App_Button_Cancel,
                    osDialogOnTouchListener,
                    cancelListener);
        }
    };

    /**
     * OS selector button press listener
     */
    private DialogInterface.OnClickListener osDialogOnTouchListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            String selectedOSVersion = osChoices.get(which);
            // A null result leaves the previous OS text on screen but the selection cleared.
            // updateColors then flags it once done has been tapped.
            selectedPhoneOS = getMatchingOS(selectedPhoneDevice, selectedOSVersion);

            if(selectedPhoneOS != null)
            {
                //  Update the UI with the new OS
                osSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                osSelector.getEditText().setText(selectedPhoneOS.getSoftware());
            }

            updateColors();
        }
    };


    /**
     * Dialog box cancel handler.  Dismisses the selection dialog
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Dismisses the dialog kept in alertDialog, which was set when the list was shown.
            alertDialog.dismiss();
        }
    };


    /**
     * Listener that passes the selected phone details to the callback to show the instructions
     */
    private View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Set before checking the selections, so this and every later selection change mark
            // missing fields.
            doneButtonClicked = true;

            // Mark any selectors without a selection as errors
            updateColors();

            // Only device and OS are checked before the ids are sent. The analytics string below
            // also reads the network and brand.
            if(selectedPhoneDevice != null && selectedPhoneOS != null)
            {
                int phoneId = selectedPhoneDevice.getId();
                int osId = selectedPhoneOS.getId();

                AnalyticsUtil.adobeTrackAction(
                    BLUETOOTH_ANALYTICS_KEY,
                    true,
                    BLUETOOTH_ANALYTICS_KEY,
                    selectedSystemName,
                    null
                );

                PropsAndEvars propsAndEvars = new PropsAndEvars();
                // The value joins the four choices with pipes, for example "Alpha|Acme|Model
                // X|14".
                propsAndEvars.addBothEvarAndProp("btPairPhone",
                    selectedPhoneNetwork.getName() + "|" +
                        selectedPhoneBrand.getName() + "|" +
                        selectedPhoneDevice.getName() + "|" +
                        selectedPhoneOS.getSoftware());

                AnalyticsUtil.adobeTrackAction(
                        "btPairPhone",
                        propsAndEvars
                );

                // The callback receives the OS id, then the device id, both as decimal strings,
                // then the argument rseSystemId, then the OS's system id as a string.
                callback.onShowInstructionsClicked(
                        String.format(Locale.US, "%d", osId),
                        String.format(Locale.US, "%d", phoneId), rseSystemId, String.valueOf(selectedPhoneOS.getSystemId()));


            }
            else
            {
                // Set empty error message to show
                LinearLayout errorContainer = getActivity().findViewById(R.id.bt_pair_select_phone_error_container);
                // The error block stays visible after the first failed tap; nothing here hides it
                // again.
                if(errorContainer != null)
                {
                    errorContainer.setVisibility(View.VISIBLE);
                }

                // Scroll to bottom of the page so that the error is displayed
                final ScrollView sv = getActivity().findViewById(R.id.uconnect_pair_phone_scrollview);
                if (sv != null) {
                    // Posted so that the scroll runs after layout has included the newly visible
                    // error block. Otherwise it would scroll to the old bottom.
                    sv.post(new Runnable()  {
                        @Override
                        public void run() {
                            sv.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
            }

        }
    };

    /**
     * Always enables the carrier selector. When there is exactly one network and nothing is
     * chosen, it picks that network and builds its brand list. It then shows the choice in black,
     * or clears the field to grey.
     */
    private void setupNetworkSelector()
    {
        if(networkSelector != null)
        {
            // Ensure the field is enabled
            networkSelector.setEnabled(true);

            // Pre-select a single network
            if (selectedPhoneNetwork == null && networks != null && networks.length == 1)
            {
                selectedPhoneNetwork = networks[0];
                buildBrandList(selectedPhoneNetwork);
            }

            if (selectedPhoneNetwork != null)
            {
                //  Update the UI with the new network
                networkSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                networkSelector.getEditText().setText(selectedPhoneNetwork.getName());
            }
            else
            {
                // Grey, empty text is the unselected look that the other setup methods also use.
                networkSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.grey_4));
                networkSelector.getEditText().setText("");
            }
        }
    }

    /**
     * Enables brand selection only when a network is chosen. When that network has exactly one
     * brand and none is chosen, it picks the brand and builds its device list.
     */
    private void setupBrandSelector()
    {
        if(brandSelector != null)
        {
            if(selectedPhoneNetwork != null)
            {
                // Pre-select a single brand
                if (selectedPhoneBrand == null && selectedPhoneNetwork.getBrands().size() == 1)
                {
                    selectedPhoneBrand = selectedPhoneNetwork.getBrands().get(0);
                    buildDeviceList(selectedPhoneBrand);
                }

                brandSelector.setEnabled(true);
            }
            else
            {
                // Disable selection until network is made
                brandSelector.setEnabled(false);
            }

            if(selectedPhoneBrand != null)
            {
                //  Update the UI with the new brand
                brandSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                brandSelector.getEditText().setText(selectedPhoneBrand.getName());
            }
            else
            {
                brandSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.grey_4));
                brandSelector.getEditText().setText("");
            }
        }
    }

    /**
     * Enables model selection only when a brand is chosen. A brand with exactly one device has
     * that device picked and its OS list built.
     */
    private void setupDeviceSelector()
    {
        if(deviceSelector != null)
        {
            if(selectedPhoneBrand != null)
            {
                // Pre-select a single device
                if (selectedPhoneDevice == null && selectedPhoneBrand.getDevices().size() == 1)
                {
                    selectedPhoneDevice = selectedPhoneBrand.getDevices().get(0);
                    buildOSList(selectedPhoneDevice);
                }

                deviceSelector.setEnabled(true);
            }
            else
            {
                // Disable selection until brand is made
                deviceSelector.setEnabled(false);
            }

            if(selectedPhoneDevice != null)
            {
                //  Update the UI with the new device
                deviceSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                deviceSelector.getEditText().setText(selectedPhoneDevice.getName());
            }
            else
            {
                deviceSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.grey_4));
                deviceSelector.getEditText().setText("");
            }
        }
    }

    /**
     * Enables OS selection only when a device is chosen. A device with exactly one test instance
     * has it picked. The how-to-find-OS link is set to full or quarter opacity to match.
     */
    private void setupOsSelector()
    {
        if(osSelector != null)
        {
            // The help container is looked up here, not kept in a field, so it follows the same
            // lookup as in onViewCreated.
            LinearLayout osHelpContainer = getActivity().findViewById(R.id.bt_pair_select_phone_help_os_container);
            if(selectedPhoneDevice != null)
            {
                // Pre-select a single OS
                if (selectedPhoneOS == null && selectedPhoneDevice.getTestInstances().size() == 1)
                {
                    selectedPhoneOS = selectedPhoneDevice.getTestInstances().get(0);
                }

                if(osHelpContainer != null)
                {
                    osHelpContainer.setAlpha(1.0f);
                }

                osSelector.setEnabled(true);
            }
            else
            {
                if(osHelpContainer != null)
                {
                    osHelpContainer.setAlpha(0.25f);
                }

                osSelector.setEnabled(false);
            }

            if(selectedPhoneOS != null)
            {
                //  Update the UI with the new OS
                osSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                osSelector.getEditText().setText(selectedPhoneOS.getSoftware());
            }
            else
            {
                osSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.grey_4));
                osSelector.getEditText().setText("");
            }
        }
    }

    /**
     * After the first done tap, marks each selector whose level is still null as an error and
     * clears the mark once it is set. Before that tap it changes nothing.
     */
    private void updateColors() {
        if(doneButtonClicked)
        {
            networkSelector.setErrorState(selectedPhoneNetwork == null, R.color.grey_4);
            brandSelector.setErrorState(selectedPhoneBrand == null, R.color.grey_4);
            deviceSelector.setErrorState(selectedPhoneDevice == null, R.color.grey_4);
            osSelector.setErrorState(selectedPhoneOS == null, R.color.grey_4);
        }
    }

}
