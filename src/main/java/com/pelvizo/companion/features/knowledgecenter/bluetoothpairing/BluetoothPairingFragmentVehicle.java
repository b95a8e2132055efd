/*
 * Runs the vehicle step of a Bluetooth pairing flow. On creation it fetches a brand, year and
 * model catalogue in the background, then matches the user's current garage vehicle, or a vehicle
 * picked in a separate selection activity, against that catalogue. A match fills in the
 * description and loads an image through a chain of fallbacks, where a failed load moves on to the
 * next source; a miss opens the selection activity for a result. The fields matchedBrand,
 * matchedYear and matchedVehicle are set or cleared together and gate the Next button, which hands
 * the match to a Callback taken from the host activity's tabs. Lifecycle hooks cancel the
 * catalogue request on stop and issue it again on start, and the progress overlay shown before a
 * load is hidden by the loader that ends it.
 */
package com.pelvizo.companion.features.knowledgecenter.bluetoothpairing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.nextgenclient.NextGenAsyncCallback;
import com.obdaren.nextgenclient.NextGenClient;
import com.obdaren.nextgenclient.data.NextGenVehicleBrand;
import com.obdaren.tweddleclient.TweddleAsyncCallback;
import com.obdaren.tweddleclient.TweddleClient;
import com.obdaren.tweddleclient.data.TweddleModel;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.data.PelvizoVehicleManager;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.Locale;

/**
 * The activity, pelvizoFragmentCallback and getLoggingTag used below are not declared here, so
 * they come from MainActivityFragment.
 */
public class BluetoothPairingFragmentVehicle extends MainActivityFragment
{
    /**
     * static values
     */
    public static final int SELECT_DIFFERENT_VEHICLE_REQUEST = 1;
    /**
     * Two request codes let onActivityResult tell a user-initiated change (1) from the picker
     * opened automatically after a failed match (2); only cancelling the second one makes the
     * screen leave.
     */
    private static final int SELECT_NEW_VEHICLE_REQUEST = 2;

    private PelvizoApp pelvizoApp;
    private FullPageBrandedProgress progress;
    private Callback callback;
    private UserManagerInterface currentUser;
    private PelvizoVehicleManager garageVehicle;
    /**
     * matchVehicle sets all three of these on a hit and nulls all three on a miss, so the code
     * tests them as a group; they outlive view recreation, which lets onViewCreated redraw an
     * earlier match.
     */
    private NextGenVehicleBrand matchedBrand;
    private NextGenVehicleBrand.NextGenBrandYear matchedYear;
    private NextGenVehicleBrand.NextGenBrandVehicle matchedVehicle;
    /**
     * Catalogue from the last request. A failed request nulls it, which sends setup to the network
     * error dialog, while a successful call with null data keeps the previous value.
     */
    private NextGenVehicleBrand[] vehicleData;
    /**
     * Holds the dialog once it is shown so later setup calls without a catalogue don't stack more
     * dialogs. Nothing resets it, so at most one error dialog appears per fragment instance.
     */
    private AlertDialog networkErrorDialog;
    /**
     * Set when the automatically opened picker is cancelled; onResume, which runs after the result
     * is delivered, then leaves this screen.
     */
    private boolean mIsNewVehicleActivityClosed = false;
    /**
     * True from start() to complete() of the catalogue request. onViewCreated shows progress while
     * it is set, and onStop uses it to decide whether the request must be issued again.
     */
    private boolean nextGenCallInProgress;
    private boolean vehiclesRequestCancelled;
    private ImageView selectedVehicleImage;
    /**
     * Brand id read from the app and refreshed by setBrandColors; it picks the brand-specific
     * colours, the arrow drawable and the default image.
     */
    private int filteredBrand;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
        garageVehicle = (PelvizoVehicleManager) currentUser.getCurrentVehicle();
        filteredBrand = pelvizoApp.getCurrentBrand();

        // Starting the request here lets the catalogue load while the view is being built;
        // onViewCreated checks nextGenCallInProgress to decide whether to wait for complete() or
        // to call setup itself.
        requestVehicles();
    }

    private void requestVehicles()
    {
        // Cleared before every request so that onStart only retries a request that onStop really
        // cancelled.
        vehiclesRequestCancelled = false;
        NextGenClient.getVehicles(pelvizoApp.getNextGenEnvironment(), getActivity(), getLoggingTag(),
                new NextGenAsyncCallback<NextGenVehicleBrand[], Exception>()
                {
                    @Override
                    public void start()
                    {
                        nextGenCallInProgress = true;
                    }

                    @Override
                    public void success(NextGenVehicleBrand[] data)
                    {
                        if (data != null)
                        {
                            // A null payload leaves any earlier catalogue in place instead of
                            // clearing it.
                            vehicleData = data;
                        }
                    }

                    @Override
                    public void failure(Exception exception)
                    {
                        // With the catalogue cleared, the setup call in complete() shows the
                        // network error dialog.
                        vehicleData = null;
                    }

                    @Override
                    public void complete() {
                        // Matching happens here, after success or failure has stored the outcome,
                        // so setup either matches against the catalogue or reports the error.
                        nextGenCallInProgress = false;

                        String brand = garageVehicle.getBrandDisplay();
                        String model = garageVehicle.getModelDisplay();
                        // -1 is passed on when the garage year text is not an integer.
                        // matchVehicle then hits only if some catalogue year equals -1; otherwise
                        // the selection activity opens.
                        int year = -1;

                        try
                        {
                            year = Integer.parseInt(garageVehicle.getYear());
                        }
                        catch (NumberFormatException ignored)
                        {

                        }

                        setup(brand, year, model);
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_bt_pair_vehicle, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The Next button's target is the host activity's second tab, cast to Callback; a tab that
        // doesn't implement it fails here with ClassCastException.
        callback = (BluetoothPairingFragmentVehicle.Callback) activity.getTabs().get(1);

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.dashboard_bluetooth_toolbar_title), getString(R.string.dashboard_bluetooth_toolbar_title_heading), true);
        // The toolbar back button hands navigation to the activity's goBack.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.goBack();
            }
        });

        // Records entry to pairing step 1 for analytics, first as a plain action and then with
        // btPairStep set to "Step 1".
        AnalyticsUtil.adobeTrackAction("btStep", "btStep", "default", null);
        PropsAndEvars propsAndEvars = new PropsAndEvars();
        propsAndEvars.addBothEvarAndProp("btPairStep", "Step 1");
        AnalyticsUtil.adobeTrackAction("btPairStep", propsAndEvars);

        // Views are looked up on the activity rather than on the fragment view, so each of these
        // ids must resolve to the intended view in the activity's whole hierarchy.
        selectedVehicleImage = getActivity().findViewById(R.id.bt_pair_selected_vehicle_image);
        // When an earlier match survives a view recreation, the brand's default drawable fills the
        // image until setup loads the real image.
        if (matchedVehicle != null)
        {
            selectedVehicleImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), BrandUtil.getDefaultBrandImage(filteredBrand)));
        }

        progress = getActivity().findViewById(R.id.bt_pair_select_vehicle_progress);

        ImageView carImage = view.findViewById(R.id.pairing_header_icon_left);
        carImage.setVisibility(View.VISIBLE);

        LinearLayout selectDifferentVehicle = getActivity().findViewById(R.id.bt_pair_select_different_vehicle_container);
        if (selectDifferentVehicle != null)
        {
            selectDifferentVehicle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Hands the current catalogue array to the picker as an extra; its choice
                    // comes back under SELECT_DIFFERENT_VEHICLE_REQUEST.
                    Intent newVehicle = new Intent(activity, BluetoothPairingSelectDifferentVehicleActivity.class);
                    newVehicle.putExtra("bt_pairing_item_vehicle_data", vehicleData);
                    startActivityForResult(newVehicle, SELECT_DIFFERENT_VEHICLE_REQUEST);
                }
            });
        }

        CallToActionButton next = getActivity().findViewById(R.id.bt_pair_next_button);
        if (next != null)
        {
            next.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Clicks do nothing until all three match fields are set, so Next cannot send
                    // a partial or missing vehicle.
                    if (matchedBrand != null && matchedYear != null && matchedVehicle != null)
                    {
                        callback.onSelectSystemClicked(matchedBrand.getName(), matchedYear.getYear(), matchedVehicle.getName());
                    }
                }
            });
        }

        CustomFontTextView needHelp = getActivity().findViewById(R.id.bt_pair_select_vehicle_need_help);
        if (needHelp != null)
        {
            needHelp.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(activity, BluetoothPairingHelpActivity.class);
                    startActivity(intent);
                }
            });
        }

        // Must run after progress is assigned, because setBrandColors calls progress.setBrand
        // without a null check.
        setBrandColors();

        // Three cases: while the catalogue is still loading, only progress is shown and complete()
        // calls setup later; with no match yet, the garage vehicle is matched; with an earlier
        // match, setup runs again with it so the new view gets its description and image.
        if (nextGenCallInProgress)
        {
            progress.show();
        }
        else if (matchedBrand == null && matchedYear == null && matchedVehicle == null)
        {
            String brand = garageVehicle.getBrandDisplay();
            String model = garageVehicle.getModelDisplay();
            int year = -1;

            try
            {
                year = Integer.parseInt(garageVehicle.getYear());
            }
            catch (NumberFormatException ignored)
            {
            }

            setup(brand, year, model);
        }
        else if (matchedBrand != null && matchedYear != null && matchedVehicle != null)
        {
            setup(matchedBrand.getName(), matchedYear.getYear(), matchedVehicle.getName());
        }
    }

    @Override
    protected void onFragmentTransactionStart(Animation animation, boolean entering)
    {
        View view = getView();
        if (view != null)
        {
            // The view is invisible while the transition animation runs, and
            // onFragmentTransactionEnd restores full opacity.
            view.setAlpha(0);
        }
    }

    @Override
    protected void onFragmentTransactionEnd(Animation animation, boolean entering)
    {
        View view = getView();
        if (view != null)
        {
            view.setAlpha(1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results are ignored while the activity is finishing, so setup doesn't start loads or
        // dialogs on a closing screen.
        if (activity.isFinishing())
        {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);

        String brand, year, model;
        int parsedYear;
        switch (requestCode)
        {
            case SELECT_DIFFERENT_VEHICLE_REQUEST:
                // The year arrives as a string extra. A missing or non-numeric year makes parseInt
                // throw NumberFormatException, and break then leaves the switch with the current
                // match untouched.
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    brand = data.getStringExtra("bt_pairing_item_brand");
                    year = data.getStringExtra("bt_pairing_item_year");
                    model = data.getStringExtra("bt_pairing_item_model");
                    try
                    {
                        parsedYear = Integer.parseInt(year);
                    }
                    catch (NumberFormatException ignored)
                    {
                        break;
                    }
                    // Progress goes up before setup; the image loader that ends the chain hides it
                    // again.
                    if (progress != null)
                    {
                        progress.show();
                    }
                    setup(brand, parsedYear, model);
                }
                else if (matchedBrand == null && matchedYear == null && matchedVehicle == null)
                {
                    // if there is no data, go back
                    activity.goBack();
                }
                break;
            case SELECT_NEW_VEHICLE_REQUEST:
                // Result of the picker opened automatically after a miss. There is no match to
                // fall back on, so a cancel sets the flag that makes onResume leave the screen.
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    brand = data.getStringExtra("bt_pairing_item_brand");
                    year = data.getStringExtra("bt_pairing_item_year");
                    model = data.getStringExtra("bt_pairing_item_model");
                    try
                    {
                        parsedYear = Integer.parseInt(year);
                    }
                    catch (NumberFormatException ignored)
                    {
                        break;
                    }
                    if (progress != null)
                    {
                        progress.show();
                    }
                    setup(brand, parsedYear, model);
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                    mIsNewVehicleActivityClosed = true;
                }
                break;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // A catalogue request cancelled in onStop is issued again so setup still runs.
        if (vehiclesRequestCancelled)
        {
            requestVehicles();
        }
    }

    @Override
    public void onStop()
    {
        // Only a request that is still running is marked for retry. cancelAllRequests is called
        // either way for this fragment's logging tag.
        if (nextGenCallInProgress)
        {
            vehiclesRequestCancelled = true;
        }
        NextGenClient.cancelAllRequests(getActivity(), getLoggingTag());
        super.onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set by a cancelled automatic picker; with no vehicle matched there is nothing to pair,
        // so the screen is left.
        if (mIsNewVehicleActivityClosed)
        {
            // the new vehicle selection was cancelled, leave this screen
            activity.goBack();
        }
    }

    @Override
    protected void onReceiveCurrentVehicleChangeEvent()
    {
        // The old vehicle is kept for comparison: the screen follows the garage change only if its
        // current match was the old garage vehicle, so a vehicle the user picked by hand is kept.
        VehicleManagerInterface oldVehicle = garageVehicle;
        garageVehicle = (PelvizoVehicleManager) currentUser.getCurrentVehicle();

        // Brand colours are refreshed before the year checks, so they follow the new vehicle even
        // when an early return happens below.
        setBrandColors();

        int lastVehicleYear;
        try
        {
            // A non-numeric year on either vehicle returns early and leaves the match as it is;
            // garageVehicle has already been updated by then.
            lastVehicleYear = Integer.parseInt(oldVehicle.getYear());
        }
        catch (NumberFormatException e)
        {
            return;
        }

        int newVehicleYear;
        try
        {
            newVehicleYear = Integer.parseInt(garageVehicle.getYear());
        }
        catch (NumberFormatException e)
        {
            return;
        }

        // For example, a match of 2020/BRAND/MODEL X with an old garage vehicle of
        // 2020/brand/model x (names compared case-insensitively) is redone with the new garage
        // vehicle, while a hand-picked 2018/MODEL Y is kept.
        if (matchedBrand != null && matchedBrand.getName().equalsIgnoreCase(oldVehicle.getBrandDisplay()) && matchedYear.getYear() == lastVehicleYear &&
            matchedVehicle.getName().equalsIgnoreCase(oldVehicle.getModelDisplay()))
        {
            if (progress != null)
            {
                progress.show();
            }

            setup(garageVehicle.getBrandDisplay(), newVehicleYear, garageVehicle.getModelDisplay());
        }
        garageVehicle = (PelvizoVehicleManager) currentUser.getCurrentVehicle();
    }

    private void setup(String brand, int year, String model)
    {
        // Matching needs the catalogue. Without it the error dialog is shown instead and the match
        // fields stay as they were.
        if (vehicleData != null)
        {
            matchVehicle(brand, year, model);
            updateSelectedVehicle();

            PropsAndEvars propsAndEvars = new PropsAndEvars();
            // The tracked value is year|brand|model built from the requested values, e.g.
            // 2020|BRAND|MODEL X, and it is sent even when matchVehicle finds no hit.
            propsAndEvars.addBothEvarAndProp("btPairVehicle", year + "|" + brand + "|" + model);
            AnalyticsUtil.adobeTrackAction("btPairVehicle", propsAndEvars);
        }
        else if (networkErrorDialog == null)
        {
            // OK closes the dialog and leaves the screen; the dialog has no negative button.
            networkErrorDialog = AlertDialogUtil.showDefaultDialog(activity, R.string.App_Error_Network_Title, R.string.App_Error_Network_Body,
                    R.string.App_Button_Ok, 0, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            activity.goBack();
                        }
                    }, null);
        }
    }

    private void setBrandColors()
    {
        // The brand is read again on every call, so colours follow a change of the current brand,
        // as after a garage vehicle change.
        filteredBrand = pelvizoApp.getCurrentBrand();
        progress.setBrand(filteredBrand);

        ImageView carImage = getActivity().findViewById(R.id.pairing_header_icon_left);
        if (carImage != null)
        {
            carImage.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));
        }

        CustomFontTextView vehicleText = getActivity().findViewById(R.id.pairing_header_icon_left_text);
        if (vehicleText != null)
        {
            vehicleText.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(filteredBrand)));
        }

        CustomFontTextView vehicleMainText = getActivity().findViewById(R.id.pairing_header_icon_left_bottom_text);
        if (vehicleMainText != null)
        {
            vehicleMainText.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        }

        CustomFontTextView selectDifferent = getActivity().findViewById(R.id.bt_pair_select_different_vehicle_text);
        if (selectDifferent != null)
        {
            selectDifferent.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(filteredBrand)));
        }

        CustomFontTextView needHelp = getActivity().findViewById(R.id.bt_pair_select_vehicle_need_help);
        if (needHelp != null)
        {
            needHelp.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(filteredBrand)));
        }

        ImageView arrow = getActivity().findViewById(R.id.bt_pair_select_different_vehicle_arrow);
        if (arrow != null)
        {
            arrow.setImageDrawable(ContextCompat.getDrawable(getActivity(), BrandUtil.getBrandRightArrowDrawable(filteredBrand)));
        }
    }

    private void matchVehicle(String brand, int year, String model)
    {
        // Walks brand, then year, then model, comparing names case-insensitively and years
        // exactly. Only the first brand whose name matches is searched, and within it only the
        // first matching year.
        for (NextGenVehicleBrand brandData : vehicleData)
        {
            if (brandData.getName().equalsIgnoreCase(brand))
            {
                for (NextGenVehicleBrand.NextGenBrandYear yearData : brandData.getYears())
                {
                    if (yearData.getYear() == year)
                    {
                        // Inside this loop, vehicleData is the loop variable and shadows the
                        // catalogue field of the same name.
                        for (NextGenVehicleBrand.NextGenBrandVehicle vehicleData : yearData.getVehicles())
                        {
                            if (vehicleData.getName().equalsIgnoreCase(model))
                            {
                                matchedBrand = brandData;
                                matchedYear = yearData;
                                matchedVehicle = vehicleData;
                                return;
                            }
                        }

                        // If a year matches but none of its models does, the search ends here
                        // instead of going on to other entries.
                        break;
                    }
                }

                break;
            }
        }

        // Any miss clears all three fields, so an earlier match never survives a failed lookup.
        matchedBrand = null;
        matchedYear = null;
        matchedVehicle = null;
    }

    private void updateSelectedVehicle()
    {
        CustomFontTextView selectedVehicleDescription = getActivity().findViewById(R.id.bt_pair_select_vehicle_description_text);
        LinearLayout currentVehicleContainer = getActivity().findViewById(R.id.bt_pair_select_vehicle_container);

        // A hit shows the description and starts the image chain; a miss hides the vehicle views
        // and opens the picker.
        if (matchedBrand != null && matchedYear != null && matchedVehicle != null)
        {
            if (selectedVehicleDescription != null)
            {
                // For example, 2020, "BRAND" and "MODEL X" are formatted as "2020 BRAND MODEL X"
                // and passed through Util.toCamelCase; Locale.US keeps the year in ASCII digits.
                selectedVehicleDescription.setText(Util.toCamelCase(String.format(Locale.US, "%d %s %s", matchedYear.getYear(), matchedBrand.getName(), matchedVehicle.getName())));
                selectedVehicleDescription.setVisibility(View.VISIBLE);
            }

            if (selectedVehicleImage != null)
            {
                // Stays -1 for a non-numeric garage year, so the garage comparison below fails and
                // the service lookup is used.
                int garageVehicleYear = -1;
                try
                {
                    garageVehicleYear = Integer.parseInt(garageVehicle.getYear());
                }
                catch (NumberFormatException ignored)
                {
                }

                // When the match is the garage vehicle and it already has an image URL, the
                // model-finish lookup is skipped and the garage's own model name is used.
                if (matchedBrand.getName().equalsIgnoreCase(garageVehicle.getBrandDisplay()) && matchedYear.getYear() == garageVehicleYear &&
                        matchedVehicle.getName().equalsIgnoreCase(garageVehicle.getModelDisplay()) &&
                        !TextUtils.isEmpty(garageVehicle.getTweddleVehicleImageUrl()))
                {
                    updateSelectedVehicleFinish(garageVehicleYear, garageVehicle.getModelTweddle());
                }
                else
                {
                    // Otherwise the model-finish service is asked for a year and model name to
                    // build the hero-shot URL. On failure the garage year and a null name are
                    // passed on, so updateSelectedVehicleFinish uses the catalogue model name.
                    String year = String.format(Locale.US, "%d", matchedYear.getYear());
                    final int finalGarageVehicleYear = garageVehicleYear;
                    TweddleClient.getInstance().getMSMModelFinish(pelvizoApp.getTweddleEnvironment(), pelvizoApp, getLoggingTag(), year, matchedBrand.getName(), matchedVehicle.getName(),
                            new TweddleAsyncCallback<TweddleModel, Exception>() {
                        @Override
                        public void start() {

                        }

                        @Override
                        public void success(TweddleModel tweddleData) {
                            updateSelectedVehicleFinish(Integer.parseInt(tweddleData.getYear()), tweddleData.getModelName());
                        }

                        @Override
                        public void failure(Exception exception) {
                            updateSelectedVehicleFinish(finalGarageVehicleYear, null);
                        }

                        @Override
                        public void complete() {

                        }
                    });
                }
            }
            else
            {
                // With no image view there is nothing to load, so progress is hidden here instead
                // of by an image listener.
                if (progress != null)
                {
                    progress.hide();
                }
                if (currentVehicleContainer != null)
                {
                    currentVehicleContainer.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            // On a miss, the vehicle views are hidden and the picker opens; its result comes back
            // under SELECT_NEW_VEHICLE_REQUEST, and cancelling it leaves this screen.
            if (currentVehicleContainer != null)
            {
                currentVehicleContainer.setVisibility(View.GONE);
            }
            if (selectedVehicleDescription != null)
            {
                selectedVehicleDescription.setVisibility(View.GONE);
            }

            if (progress != null)
            {
                progress.hide();
            }
            Intent newVehicle = new Intent(activity, BluetoothPairingSelectDifferentVehicleActivity.class);
            newVehicle.putExtra("bt_pairing_item_vehicle_data", vehicleData);
            startActivityForResult(newVehicle, SELECT_NEW_VEHICLE_REQUEST);
        }
    }

    private void updateSelectedVehicleFinish(int year, String modelTweddle)
    {
        // The service callback can arrive after the fragment has left its activity, so nothing is
        // drawn without one.
        if (getActivity() != null)
        {
            LinearLayout currentVehicleContainer = getActivity().findViewById(R.id.bt_pair_select_vehicle_container);
            if (currentVehicleContainer != null)
            {
                currentVehicleContainer.setVisibility(View.VISIBLE);
            }

            // An empty or null service model name falls back to the catalogue model name.
            String modelName = TextUtils.isEmpty(modelTweddle) ? matchedVehicle.getName() : modelTweddle;
            String tweddleYear = String.format(Locale.US, "%d", matchedYear.getYear());
            // The catalogue brand name is mapped to a brand id, and that id to the brand name the
            // image service expects, before the hero-shot URL is built.
            int fcaBrand = FCABrandTools.getFCABrandFromSimpleName(pelvizoApp, matchedBrand.getName());
            String tweddleImageHeroShot = TweddleClient.getTweddleYMMHeroShotUrl(pelvizoApp.getTweddleEnvironment(), pelvizoApp, tweddleYear, FCABrandTools.getBrandTweddleName(pelvizoApp, fcaBrand), modelName);

            // Image sources are tried in this order: the user's own image, the garage image (only
            // if the match is the garage vehicle and it has one), the hero shot, then the
            // catalogue image. The first source available starts the chain, and each loader falls
            // through to the next one on failure.
            if (!TextUtils.isEmpty(garageVehicle.getUserVehicleImageUrl()))
            {
                loadMackevisionVehicleImage(garageVehicle.getUserVehicleImageUrl(), garageVehicle.getTweddleVehicleImageUrl(), tweddleImageHeroShot);
            }
            else if (matchedBrand.getName().equalsIgnoreCase(garageVehicle.getBrandDisplay()) && matchedYear.getYear() == year &&
                    matchedVehicle.getName().equalsIgnoreCase(garageVehicle.getModelDisplay()) &&
                    !TextUtils.isEmpty(garageVehicle.getTweddleVehicleImageUrl()))
            {
                loadGarageVehicleImage(garageVehicle.getTweddleVehicleImageUrl(), tweddleImageHeroShot);
            }
            else if (!TextUtils.isEmpty(tweddleImageHeroShot))
            {
                loadTweddleVehicleImage(tweddleImageHeroShot);
            }
            else if (matchedVehicle.getImage() != null)
            {
                loadNextGenVehicleImage();
            }
        }
    }

    private void loadMackevisionVehicleImage(String mackevisionImageUrl, final String garageImageUrl, final String tweddleImageUrl)
    {
        // Size and format parameters are added to the stored URL to request a 500x500 transparent
        // PNG, scaled with fitCenter into the selected vehicle image.
        Glide.with(activity).load(
                Uri.parse(mackevisionImageUrl + "&width=500&height=500&resp=png&bkgrnd=transparent")).fitCenter().
                listener(new RequestListener<Drawable>()
                {
                    // A failure moves on to the garage image. The retry is posted to a Handler so
                    // that the next Glide load starts after this callback returns, not from inside
                    // it.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                    {
                        (new Handler()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                loadGarageVehicleImage(garageImageUrl, tweddleImageUrl);
                            }
                        });

                        // Returning false lets Glide go on with its normal handling of the target;
                        // the listener only adds the fallback or the progress hiding.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                    {
                        // A successful load ends the chain, so the progress overlay shown before
                        // setup is hidden here.
                        if (progress != null)
                        {
                            progress.hide();
                        }
                        return false;
                    }
                }).into(selectedVehicleImage);
    }

    private void loadGarageVehicleImage(String garageImageUrl, final String tweddleImageUrl)
    {
        // Glide.with(this) ties this load to the fragment's lifecycle, while the user-image loader
        // above ties its load to the activity.
        Glide.with(this).load(Uri.parse(garageImageUrl)).fitCenter().listener(new RequestListener<Drawable>()
        {
            // A failed garage image moves on to the hero-shot URL, again posted so the new load
            // starts outside this callback.
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
            {
                (new Handler()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadTweddleVehicleImage(tweddleImageUrl);
                    }
                });

                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
            {
                if (progress != null)
                {
                    progress.hide();
                }
                return false;
            }
        }).into(selectedVehicleImage);
    }

    private void loadTweddleVehicleImage(String tweddleImageUrl)
    {
        Glide.with(this).load(Uri.parse(tweddleImageUrl)).fitCenter().listener(new RequestListener<Drawable>()
        {
            // Last remote fallback: the catalogue image if the vehicle has one; otherwise progress
            // is just hidden so the overlay doesn't stay up.
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
            {
                (new Handler()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (matchedVehicle.getImage() != null)
                        {
                            loadNextGenVehicleImage();
                        }
                        else if (progress != null)
                        {
                            progress.hide();
                        }
                    }
                });

                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
            {
                if (progress != null)
                {
                    progress.hide();
                }
                return false;
            }
        }).into(selectedVehicleImage);
    }

    private void loadNextGenVehicleImage()
    {
        Glide.with(this).load(Uri.parse(matchedVehicle.getImage())).fitCenter().listener(new RequestListener<Drawable>()
        {
            // End of the chain: success and failure alike only hide the progress overlay, so the
            // image view keeps whatever it showed before.
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
            {
                if (progress != null)
                {
                    progress.hide();
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
            {
                if (progress != null)
                {
                    progress.hide();
                }
                return false;
            }
        }).into(selectedVehicleImage);
    }

    /**
     * Callback interface
     */
    public interface Callback
    {
        /**
         * Receives the matched catalogue brand name, year and model name when Next is pressed with
         * a complete match.
         */
        void onSelectSystemClicked(String brand, int year, String model);
    }
}
