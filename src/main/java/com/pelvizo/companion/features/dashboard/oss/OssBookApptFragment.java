/*
 * Shows the final confirmation step of a service-appointment flow and sends the booking or the
 * update. onCreate reads shared state from the host interface: vehicle, request object, dealer
 * department, and the favorite or nearest dealer. onViewCreated sets up the toolbar, section
 * headers and buttons. setupFragment then fills each text row from that state and stores the
 * dealer address and chosen dealer phone on the fragment. The bottom button calls bookAppointment,
 * which picks update or new booking from the host's editing flag and routes both through one
 * shared callback that drives the progress screen, opens the details activity or offers a retry.
 * The three section edit buttons pop the flow back to earlier steps.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSAdvisor;
import com.obdaren.fcaclient.data.oss.OSSApptInfo;
import com.obdaren.fcaclient.data.oss.OSSBookApptRequest;
import com.obdaren.fcaclient.data.oss.OSSCustomer;
import com.obdaren.fcaclient.data.oss.OSSDealerDepartment;
import com.obdaren.fcaclient.data.oss.OSSMileage;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesSorted;
import com.obdaren.fcaclient.data.oss.OSSService;
import com.obdaren.fcaclient.data.oss.OSSServicesPriceSummary;
import com.obdaren.fcaclient.data.oss.OSSTransportation;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.OssDateTimeView;
import com.pelvizo.companion.views.OssServiceRepairView;
import com.pelvizo.companion.views.OssVehicleContactInfoView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The last step of the Booking Appointment.
 */
public class OssBookApptFragment extends OssMainFragment
        implements View.OnClickListener, OssDateTimeView.DateTimeListener,
        OssServiceRepairView.ServiceRepairListener,
        OssVehicleContactInfoView.VehicleContactInfoListener {

    PelvizoApp pelvizoApp;
    OSSBookApptRequest appointmentRequest;
    OSSDealerDepartment dealerDepartment;
    PelvizoDealer dealer;
    /**
     * Built by setupFragment from the dealer's address parts, joined with newlines and a formatted
     * zip, so the text outlives that call.
     */
    String fullDealerAddress;
    /**
     * First non-empty dealer phone picked in setupFragment, or null when there is none;
     * launchCallDealerIntent dials only when it is set.
     */
    String dealerPhoneNumber;
    /**
     * Vehicle from the host, read again in setupFragment, addServices and the success callback;
     * its isCompanyCar flag turns every displayed price into 0.
     */
    OSSVehicle currentVehicle;
    /**
     * The brand currently selected in the app.
     */
    protected int filteredBrand;
    /**
     * VIN of the host's current vehicle, set to an empty string when the vehicle reports none.
     */
    private String mVIN;
    /**
     * User read once in onCreate; setupFragment falls back to this user's home, mobile and work
     * numbers when the customer has no phone, and skips those fallbacks when it is null.
     */
    private UserManagerInterface mCurrentUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app singleton is cached here; the website row and both booking calls read the
        // current user and environment through it.
        pelvizoApp = PelvizoApp.getInstance();
        filteredBrand = pelvizoApp.getCurrentBrand();

        // get vehicle info
        currentVehicle = mOssHostInterface.getOssCurrentVehicle();

        // A null VIN becomes an empty string so later string use needs no null check.
        mVIN =
                mOssHostInterface.getOssCurrentVehicle().getVin() != null ?
                        mOssHostInterface.getOssCurrentVehicle().getVin() : "";

        mCurrentUser = PelvizoApp.getInstance().getCurrentUser();
        // setupFragment reads every displayed appointment detail from this object, and the
        // new-booking call sends it as it is.
        appointmentRequest = mOssHostInterface.getApptRequestObject();
        dealerDepartment = mOssHostInterface.getOssDealerDepartment();
        // The favorite dealer is preferred and the nearest dealer is used only when there is none;
        // this dealer feeds the display and the booking.
        dealer = mOssHostInterface.getFavDealer() != null ? mOssHostInterface.getFavDealer() :
                mOssHostInterface.getNearestDealer();

        // Without a request or department there is nothing to show or book, so the fragment logs
        // and asks its host to go back.
        if (appointmentRequest == null || dealerDepartment == null) {
            log("invalid appointment or dealer department");
            pelvizoFragmentCallback.goBack();
        }
    }

    @Override
    public void onStop() {
        // Cancels client requests made under this fragment's logging tag, the same tag both
        // booking calls pass, so a pending booking is dropped once the screen stops.
        FCAOSSClient.getInstance().cancelAllRequests(getActivity(), getLoggingTag());

        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, since the fragment machinery adds the returned view to
        // container itself.
        return inflater.inflate(R.layout.fragment_oss_book_appt, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setup the toolbar
        pelvizoFragmentCallback.setToolbarTitle(
                getString(R.string.OSS_Confirmation_Header_Title),
                getString(R.string.OSS_Confirmation_Header_Title_Heading),
                true);
        // The toolbar back button and the date/time edit button both call goBack.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pelvizoFragmentCallback.goBack();
            }
        });
        // Hides the right-hand toolbar text button on this step.
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);

        // setup vehicle details
        // customize the header
        OssVehicleContactInfoView ossVehicleContactInfoView =
                (OssVehicleContactInfoView) view.findViewById(R.id.vw_vhl_cnt_info_frg_oss_book_appt);
        // Each of the three summary sections gets the same header styling: tick icon, edit button
        // and grey_4 heading; their edit listeners are attached at the end of onViewCreated.
        ossVehicleContactInfoView.showTickIcon(View.VISIBLE);
        ossVehicleContactInfoView.showEditButton(View.VISIBLE);
        ossVehicleContactInfoView.setHeadingColor(getResources().getColor(R.color.grey_4));

        // customize the header for service/repair
        OssServiceRepairView ossServiceRepairView =
                (OssServiceRepairView) view.findViewById(R.id.vw_service_repair_frg_oss_book_appt);
        ossServiceRepairView.showTickIcon(View.VISIBLE);
        ossServiceRepairView.showEditButton(View.VISIBLE);
        ossServiceRepairView.setHeadingColor(getResources().getColor(R.color.grey_4));

        // customize the header for date/time
        OssDateTimeView ossDateTimeView =
                (OssDateTimeView) view.findViewById(R.id.vw_date_time_frg_oss_book_appt);
        ossDateTimeView.showTickIcon(View.VISIBLE);
        ossDateTimeView.showEditButton(View.VISIBLE);
        ossDateTimeView.setHeadingColor(getResources().getColor(R.color.grey_4));

        // add click listener for the phone number
        CustomFontTextView customFontTextView = (CustomFontTextView)
                view.findViewById(R.id.txv_frg_oss_book_appt_phone_number);

        // The phone row is made clickable before setupFragment fills dealerPhoneNumber; the
        // handler reads that field only when tapped.
        if (customFontTextView != null) {
            customFontTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchCallDealerIntent();
                }
            });
        }

        // setup the dealer website
        CustomFontTextView customFontTextView1 = (CustomFontTextView)
                view.findViewById(R.id.txv_frg_oss_book_appt_website);

        // The website row uses the current user's preferred dealer URL, which is looked up
        // separately from the favorite-or-nearest dealer shown above it; the row is hidden unless
        // every step of that chain is non-null.
        if (pelvizoApp != null &&
                pelvizoApp.getCurrentUser() != null &&
                pelvizoApp.getCurrentUser().getPreferredDealer() != null &&
                pelvizoApp.getCurrentUser().getPreferredDealer().getUrl() != null) {
            customFontTextView1.setText(pelvizoApp.getCurrentUser()
                    .getPreferredDealer().getUrl());
            customFontTextView1.setVisibility(View.VISIBLE);
            // Routes the tap to this fragment's onClick, which opens the dealer site.
            customFontTextView1.setOnClickListener(this);
        } else {
            customFontTextView1.setVisibility(View.GONE);
        }

        // set up the call to action button at the bottom
        CallToActionButton callToActionButton = (CallToActionButton) view
                .findViewById(R.id.btn_frg_oss_book_appt_book_now);

        // Gives the button the screen title as its page name.
        callToActionButton.setPageName(getString(R.string.OSS_Confirmation_Header_Title));

        // One screen serves both flows; only the label changes here, while bookAppointment picks
        // the matching client call from the same flag.
        if (mOssHostInterface.isEditingAppointment()) // we're editing an appointment
        {
            callToActionButton.setButtonText(getString(R.string.update_appointment));
        } else {
            callToActionButton.setButtonText(getString(R.string.book_now));
        }

        //set up the onClick listener
        callToActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press starts a new request; the callback's start shows the full-page
                // progress.
                bookAppointment();
            }
        });

        // setup all the appointment data
        setupFragment(view);

        // add data listeners
        ossVehicleContactInfoView.setVehicleContactInfoListener(this);
        // Edit listeners are attached last, after setupFragment has filled the views.
        ossServiceRepairView.setServiceRepairListener(this);
        ossDateTimeView.setDateTimeListener(this);

    }

    /**
     * Needs appointmentRequest, dealer and currentVehicle from onCreate. Fills the text rows from
     * them, and most rows are made visible only when both the view and its value exist, so missing
     * data leaves the layout's own visibility. Along the way it stores fullDealerAddress and
     * dealerPhoneNumber on the fragment for the call action.
     */
    private void setupFragment(View view) {

        // get the required parameters
        OSSCustomer customer = appointmentRequest.getCustomer();
        Date scheduledTime = appointmentRequest.getScheduledTime();
        OSSSelectedServicesSorted selectedServicesSorted = appointmentRequest.getServices();
        OSSTransportation transportationOption = appointmentRequest.getTransportationOption();
        OSSAdvisor advisor = appointmentRequest.getAdvisor();
        OSSMileage mileage = appointmentRequest.getMileage();

        // set the date and time
        CustomFontTextView txv_frg_oss_book_appt_date_and_time = (CustomFontTextView) view
                .findViewById(R.id.txv_frg_oss_book_appt_date_and_time);

        // The pattern gives abbreviated weekday and month, day, four-digit year and 12-hour time
        // with AM/PM; Locale.US keeps those names in English whatever the device language.
        if (txv_frg_oss_book_appt_date_and_time != null && scheduledTime != null) {
            // format the scheduled date for display
            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("EEE, MMM d, yyyy h:mm a", Locale.US);

            txv_frg_oss_book_appt_date_and_time
                    .setText(simpleDateFormat.format(scheduledTime));
            txv_frg_oss_book_appt_date_and_time.setVisibility(View.VISIBLE);
        }

        CustomFontTextView txv_frg_oss_book_appt_advisor = (CustomFontTextView) view
                .findViewById(R.id.txv_frg_oss_book_appt_advisor);

        // set the selected advisor
        if (txv_frg_oss_book_appt_advisor != null) {
            // The advisor row is shown whenever it exists in the layout; a selected advisor whose
            // name is null leaves the layout's own text.
            txv_frg_oss_book_appt_advisor.setVisibility(View.VISIBLE);
            // set the advisor
            if (advisor != null) {
                String advisorName = advisor.getName();

                if (advisorName != null) {
                    txv_frg_oss_book_appt_advisor.setText(advisorName);
                }
            }
            // set any service advisor if none of the advisor is selected
            else {
                // A null advisor means no specific advisor was picked.
                txv_frg_oss_book_appt_advisor.setText("Any Service Advisor");
            }
        }

        // set up the transportation option
        CustomFontTextView txv_frg_oss_book_appt_transportation_choice = (CustomFontTextView) view
                .findViewById(R.id.txv_frg_oss_book_appt_transportation_choice);

        // Transportation is shown only when both the option and its description exist.
        if (txv_frg_oss_book_appt_transportation_choice != null && transportationOption != null) {
            String transportationStr = transportationOption.getDescription();
            if (transportationStr != null) {
                txv_frg_oss_book_appt_transportation_choice.setText(transportationStr);
                txv_frg_oss_book_appt_transportation_choice.setVisibility(View.VISIBLE);
            }
        }

        // set up the dealer basic info such as name and address
        CustomFontTextView txv_frg_oss_book_appt_dealer_name = (CustomFontTextView) view
                .findViewById(R.id.txv_frg_oss_book_appt_dealer_name);

        // dealer is the favorite dealer, or the nearest one when there is no favorite, as chosen
        // in onCreate.
        String dealerName = dealer.getName();
        if (txv_frg_oss_book_appt_dealer_name != null && dealerName != null) {
            txv_frg_oss_book_appt_dealer_name.setText(dealerName);
            txv_frg_oss_book_appt_dealer_name.setVisibility(View.VISIBLE);
        }

        // set up the dealer address
        CustomFontTextView txv_frg_oss_book_appt_dealer_address = (CustomFontTextView) view
                .findViewById(R.id.txv_frg_oss_book_appt_dealer_address);

        // Each part after the first gets a leading newline only when present, so missing parts
        // leave no blank lines; with only address and address2 set the result has two lines.
        String address3 = dealer.getLocationSubtitle();

        String address = dealer.getAddress() != null ? dealer.getAddress() : "";
        String address1 = dealer.getAddress1() != null ? "\n" + dealer.getAddress1() : "";
        String address2 = dealer.getAddress2() != null ? "\n" + dealer.getAddress2() : "";
        address3 = address3 != null ? "\n" + address3 : "";
        // The zip gets a leading space so it sits on the same line as the last address part.
        String zip = dealer.getZipCode() != null ? " " + dealer.getZipCode() : "";
        // zip formatting (01754-2346); the zip starts with a space
        if (zip.length() > 6) {
            // Index 6 counts the leading space plus five digits: " 017542346" (length 10) becomes
            // " 01754-2346", while a five-digit " 01754" (length 6) is left as it is.
            zip = zip.substring(0, 6) + "-" + zip.substring(6);
        }

        // Positional %1$s to %5$s joins the parts in order; with every part missing the result is
        // empty and the address row keeps its default visibility.
        fullDealerAddress = String.format(Locale.US, "%1$s%2$s%3$s%4$s%5$s", address, address1,
                address2, address3, zip);

        if (txv_frg_oss_book_appt_dealer_address != null && !TextUtils.isEmpty(fullDealerAddress)) {
            txv_frg_oss_book_appt_dealer_address.setText(fullDealerAddress);
            txv_frg_oss_book_appt_dealer_address.setVisibility(View.VISIBLE);
        }

        // get the dealer phone number
        // the regular phone is used first, then sales, service, parts and body shop
        if (!TextUtils.isEmpty(dealer.getPhone())) {
            // The first non-empty number wins in the order main, sales, service, parts, body shop;
            // with empty main and sales numbers and a set service number, the service number is
            // used.
            dealerPhoneNumber = dealer.getPhone();
        } else if (!TextUtils.isEmpty(dealer.getSalesPhone())) {
            dealerPhoneNumber = dealer.getSalesPhone();
        } else if (!TextUtils.isEmpty(dealer.getServicePhone())) {
            dealerPhoneNumber = dealer.getServicePhone();
        } else if (!TextUtils.isEmpty(dealer.getPartsPhone())) {
            dealerPhoneNumber = dealer.getPartsPhone();
        } else if (!TextUtils.isEmpty(dealer.getBodyShopPhone())) {
            dealerPhoneNumber = dealer.getBodyShopPhone();
        } else {
            // Null here makes the phone row keep its default visibility and makes
            // launchCallDealerIntent do nothing.
            dealerPhoneNumber = null;
        }

        // set up the dealer phone number
        CustomFontTextView txv_frg_oss_book_appt_phone_number = (CustomFontTextView) view
                .findViewById(R.id.txv_frg_oss_book_appt_phone_number);

        // The row shows the number through Util.formatPhoneNumber, while dealerPhoneNumber keeps
        // the raw value used for dialing.
        if (txv_frg_oss_book_appt_phone_number != null && dealerPhoneNumber != null) {
            txv_frg_oss_book_appt_phone_number.setText(
                    Util.formatPhoneNumber(dealerPhoneNumber));
            txv_frg_oss_book_appt_phone_number.setVisibility(View.VISIBLE);
        }

        // set up the vehicle information
        CustomFontTextView txv_frg_oss_book_appt_description = (CustomFontTextView) view
                .findViewById(R.id.txv_frg_oss_book_appt_description);
        // Vehicle name and specification are shown on two lines.
        String description = currentVehicle.getVehicleName() + "\n" + currentVehicle
                .getSpecification();
        if (txv_frg_oss_book_appt_description != null && !TextUtils.isEmpty(description)) {
            txv_frg_oss_book_appt_description.setText(description);
            txv_frg_oss_book_appt_description.setVisibility(View.VISIBLE);
        }

        // set up the vehicle vin
        CustomFontTextView txv_frg_oss_book_appt_vehicle_vin = (CustomFontTextView) view
                .findViewById(R.id.txv_frg_oss_book_appt_vehicle_vin);
        String vin = currentVehicle.getVin();
        if (txv_frg_oss_book_appt_vehicle_vin != null && !TextUtils.isEmpty(vin)) {
            // The VIN is inserted into the OSS_ApptDetails_Vehicle_Vin_Body format string; an
            // empty VIN hides the row.
            txv_frg_oss_book_appt_vehicle_vin.setText(String.format(Locale.US, getString(R
                    .string.OSS_ApptDetails_Vehicle_Vin_Body), vin));
            txv_frg_oss_book_appt_vehicle_vin.setVisibility(View.VISIBLE);
        } else txv_frg_oss_book_appt_vehicle_vin.setVisibility(View.GONE);

        // set up the vehicle mileage
        CustomFontTextView txv_frg_oss_book_appt_vehicle_mileage = (CustomFontTextView) view
                .findViewById(R.id.txv_frg_oss_book_appt_vehicle_mileage);

        // Mileage is grouped in US style, so 12345 becomes "12,345 miles".
        int milesInteger = mileage.getValue();
        String milesStr = NumberFormat.getNumberInstance(Locale.US).format(milesInteger);
        String formattedMileage = String.format(Locale.US, "%1$s miles", milesStr);

        if (txv_frg_oss_book_appt_vehicle_mileage != null && formattedMileage != null) {
            txv_frg_oss_book_appt_vehicle_mileage.setText(formattedMileage);
            txv_frg_oss_book_appt_vehicle_mileage.setVisibility(View.VISIBLE);
        }

        // set up the customer name of this booking
        CustomFontTextView txv_frg_oss_book_appt_owner_name = (CustomFontTextView) view
                .findViewById(R.id.txv_frg_oss_book_appt_owner_name);

        // The separating space is attached to the last name, so a first name alone shows with no
        // trailing space, while a last name alone shows with a leading space.
        String firstNameStr = customer.getFirstName() != null ? customer.getFirstName() : "";
        String lastNameStr = customer.getLastName() != null ? " " + customer.getLastName() : "";

        String nameStr = String.format(Locale.US, "%1$s%2$s", firstNameStr, lastNameStr);
        if (txv_frg_oss_book_appt_owner_name != null && !TextUtils.isEmpty(nameStr)) {
            txv_frg_oss_book_appt_owner_name.setText(nameStr);
            txv_frg_oss_book_appt_owner_name.setVisibility(View.VISIBLE);
        }

        CustomFontTextView pricingDisclaimer = (CustomFontTextView) view
                .findViewById(R.id.txv_frg_oss_date_time_pricing_disclaimer);

        // For a company car the pricing disclaimer is hidden, matching the zero prices shown for
        // such cars below.
        if (pricingDisclaimer != null && currentVehicle.isCompanyCar) {
            pricingDisclaimer.setVisibility(View.GONE);
        }

        // set up the email address
        CustomFontTextView txv_frg_oss_book_appt_owner_email = (CustomFontTextView) view
                .findViewById(R.id.txv_frg_oss_book_appt_owner_email);

        String ownerEmail = customer.getEmail();
        // The email row appears only when the customer has an email.
        if (txv_frg_oss_book_appt_owner_email != null && ownerEmail != null) {
            txv_frg_oss_book_appt_owner_email.setText(ownerEmail);
            txv_frg_oss_book_appt_owner_email.setVisibility(View.VISIBLE);
        }

        // set up the phone number, falling back to the user's home, mobile and work numbers
        CustomFontTextView txv_frg_oss_book_appt_owner_phone = (CustomFontTextView) view
                .findViewById(R.id.txv_frg_oss_book_appt_owner_phone);

        String ownerPhoneNumber = customer.getPhoneNumber();

        // Each fallback runs only while the number is still null or empty, so the first non-empty
        // of customer, home, mobile and work is used; without a current user only the customer's
        // number is considered.
        if ((ownerPhoneNumber == null || TextUtils.isEmpty(ownerPhoneNumber)) && mCurrentUser != null) {
            ownerPhoneNumber = mCurrentUser.getUserHomePhoneNumber();
        }

        if ((ownerPhoneNumber == null || TextUtils.isEmpty(ownerPhoneNumber)) &&
                mCurrentUser != null) {
            ownerPhoneNumber = mCurrentUser.getUserMobilePhoneNumber();
        }

        if ((ownerPhoneNumber == null || TextUtils.isEmpty(ownerPhoneNumber)) &&
                mCurrentUser != null) {
            ownerPhoneNumber = mCurrentUser.getUserWorkPhoneNumber();
        }

        // The chosen number is shown through Util.formatPhoneNumber.
        if (txv_frg_oss_book_appt_owner_phone != null && ownerPhoneNumber != null) {
            txv_frg_oss_book_appt_owner_phone.setText(Util.formatPhoneNumber(ownerPhoneNumber));
            txv_frg_oss_book_appt_owner_phone.setVisibility(View.VISIBLE);
        }

        // The service rows and the price summary both come from the services object; without it
        // they keep the layout's defaults.
        if (selectedServicesSorted != null) {
            // One US currency formatter serves every service row and the summary, so 100 is shown
            // as $100.00.
            NumberFormat currencyInstance = NumberFormat.getCurrencyInstance(Locale.US);

            LinearLayout ll_frg_oss_book_appt_service_repair_container = (LinearLayout) view
                    .findViewById(R.id.ll_frg_oss_book_appt_service_repair_container);

            if (ll_frg_oss_book_appt_service_repair_container != null) {

                // check if at least one has services
                boolean hasServices = (selectedServicesSorted.getSelectedRepairs() != null
                        && !selectedServicesSorted.getSelectedRepairs().isEmpty()) ||
                        (selectedServicesSorted.getSelectedFactoryRequiredServices() != null
                                && !selectedServicesSorted.getSelectedFactoryRequiredServices().isEmpty()) ||
                        (selectedServicesSorted.getSelectedDealerRecommendedServices() != null
                                && !selectedServicesSorted.getSelectedDealerRecommendedServices().isEmpty());

                // With at least one non-empty list, categories are added in the order repairs,
                // factory-required, dealer-recommended, and addServices skips any list that is
                // null or empty; with all three empty the divider is hidden instead.
                if (hasServices) {
                    // print the repair item
                    addServices(getString(R.string.OSS_Services_Category_Repairs_Title_Camel),
                            selectedServicesSorted.getSelectedRepairs(),
                            ll_frg_oss_book_appt_service_repair_container,
                            currencyInstance);
                    // print the Factory
                    addServices(getString(R.string.OSS_Services_Category_Factory_Title_Camel),
                            selectedServicesSorted.getSelectedFactoryRequiredServices(),
                            ll_frg_oss_book_appt_service_repair_container,
                            currencyInstance);
                    // print the Dealer
                    addServices(getString(R.string.OSS_Services_Category_Dealer_Title_Camel),
                            selectedServicesSorted.getSelectedDealerRecommendedServices(),
                            ll_frg_oss_book_appt_service_repair_container,
                            currencyInstance);
                } else {
                    View divider = view.findViewById(R.id.vs_frg_oss_book_appt_service_repair_divider);
                    divider.setVisibility(View.GONE);
                }
            }

            // set up the price summary
            CustomFontTextView txv_frg_oss_book_appt_subtotal = (CustomFontTextView) view.findViewById(R.id
                    .txv_frg_oss_book_appt_subtotal);
            CustomFontTextView txv_frg_oss_book_appt_salestax = (CustomFontTextView) view.findViewById(R.id
                    .txv_frg_oss_book_appt_salestax);
            CustomFontTextView txv_frg_oss_book_appt_estimate_total = (CustomFontTextView) view.findViewById(R.id
                    .txv_frg_oss_book_appt_estimate_total);

            // The price summary belongs to the selected services; when it is null, all three
            // amounts are set to the fixed text $0.00.
            OSSServicesPriceSummary summary = selectedServicesSorted.getSummary();
            if (summary != null) {
                float total = summary.getTotal();
                float taxes = summary.getTaxes();
                // Both tax amounts are added together before the subtotal is derived.
                taxes += summary.getTaxesGt(); // combine both taxes
                // The subtotal is the total minus all taxes: total 110 with taxes 6 and taxesGt 4
                // gives taxes 10 and subtotal 100.
                float subTotal = (total - taxes);

                if (txv_frg_oss_book_appt_subtotal != null) {
                    // For a company car the subtotal, tax and total all read 0 whatever the
                    // summary holds.
                    txv_frg_oss_book_appt_subtotal
                            .setText(currencyInstance.format(currentVehicle.isCompanyCar ?
                                    0 : subTotal));
                }
                if (txv_frg_oss_book_appt_salestax != null) {
                    txv_frg_oss_book_appt_salestax
                            .setText(currencyInstance.format(currentVehicle.isCompanyCar ? 0 : taxes));
                }
                if (txv_frg_oss_book_appt_estimate_total != null) {
                    txv_frg_oss_book_appt_estimate_total
                            .setText(currencyInstance.format(currentVehicle.isCompanyCar ? 0 : total));
                }
            } else {
                // Same text the US currency formatter gives for 0.
                txv_frg_oss_book_appt_subtotal.setText("$0.00");
                txv_frg_oss_book_appt_salestax.setText("$0.00");
                txv_frg_oss_book_appt_estimate_total.setText("$0.00");
            }

        }
    }

    /**
     * Adds one row per service to container, showing the item's name and price. Being generic over
     * OSSService lets the three category lists share this method. A null or empty list adds
     * nothing.
     */
    private <T extends OSSService> void addServices(String header,
                                                    ArrayList<T> services,
                                                    LinearLayout container,
                                                    NumberFormat currencyInstance) {
        if (services != null && !services.isEmpty()) {
            // A single inflater from the activity is reused for every row.
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < services.size(); i++) {
                T item = services.get(i);
                // Inflated with a null parent, so the XML layout attributes of the row's root are
                // not turned into LayoutParams; addView supplies defaults for every row except the
                // last, which gets explicit params below.
                View view = inflater.inflate(R.layout.view_oss_service_repair_item, null);

                // set the name
                CustomFontTextView txv_vw_oss_service_repair_item_name = (CustomFontTextView)
                        view.findViewById(R.id.txv_vw_oss_service_repair_item_name);
                if (txv_vw_oss_service_repair_item_name != null) {
                    txv_vw_oss_service_repair_item_name.setText(item.getName());
                }

                // set the price
                CustomFontTextView txv_vw_oss_service_repair_item_amount = (CustomFontTextView)
                        view.findViewById(R.id.txv_vw_oss_service_repair_item_amount);
                if (txv_vw_oss_service_repair_item_amount != null) {
                    // Company cars show 0 for each item, matching the zeroed summary.
                    txv_vw_oss_service_repair_item_amount.setText(
                            currencyInstance.format(currentVehicle.isCompanyCar ? 0 : item.getPrice()));
                }

                // add a bottom margin to the last item
                if (i == (services.size() - 1)) {
                    // Only the last row gets MATCH_PARENT width, WRAP_CONTENT height and a bottom
                    // margin of 20, which setMargins takes in pixels, to separate the list from
                    // what follows.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 0, 0, 20);
                    view.setLayoutParams(layoutParams);
                }

                // Rows are appended after any children the container already holds, which keeps
                // the category order of the calls.
                container.addView(view);
            }
        }
    }

    /**
     * Dials dealerPhoneNumber through Util.makePhoneCallIntent and passes a message built from
     * OSS_ApptDetails_Call_NotSupported and the number; does nothing when setupFragment found no
     * dealer phone.
     */
    private void launchCallDealerIntent() {
        if (dealerPhoneNumber != null) {
            Util.makePhoneCallIntent(dealerPhoneNumber,
                    getActivity(),
                    String.format(Locale.US, getString(R.string
                            .OSS_ApptDetails_Call_NotSupported), dealerPhoneNumber),
                    null);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the website row registers this fragment as its click listener; other ids match no
        // case.
        switch (view.getId()) {
            // we've clicked the dealer's url to open up their dealer website
            case R.id.txv_frg_oss_book_appt_website:
                // The preferred-dealer chain is read again at tap time instead of using the text
                // set in onViewCreated.
                if (pelvizoApp.getCurrentUser().getPreferredDealer() != null &&
                        pelvizoApp.getCurrentUser().getPreferredDealer().getUrl() != null) {
                    // Without a network connection, the default connection error dialog is shown
                    // instead of opening the site.
                    if (!DeviceFeatureUtil.hasNetworkConnection(getContext())) {
                        AlertDialogUtil.showDefaultNetworkConnectionError(activity);
                    } else {
                        String dealerUrl = pelvizoApp.getCurrentUser().getPreferredDealer()
                                .getUrl();

                        if (!dealerUrl.startsWith("http"))
                            dealerUrl = "http://" + dealerUrl;

                        Util.startWebActivity(activity, dealerUrl);
                    }
                }
                break;
        }
    }

    @Override
    public void onVehicleContactInfoEditBtnClick() {
        // Tags of this screen and the two steps before it, dropped to return to the
        // vehicle/contact step; the count passed matches the array length.
        String[] fragmentToRemove = {
                "tag_fragment_book_appt",
                "tag_fragment_date_time",
                "tag_fragment_service_repair"
        };

        mOssHostInterface.removeFragmentToSpecificFragment(fragmentToRemove, 3);
    }

    @Override
    public void onServiceRepairEditBtnClick() {
        // Drops this screen and the date/time screen to return to the service/repair step; the
        // count 2 matches the array length.
        String[] fragmentToRemove = {
                "tag_fragment_book_appt",
                "tag_fragment_date_time"
        };

        mOssHostInterface.removeFragmentToSpecificFragment(fragmentToRemove, 2);
    }

    @Override
    public void onDateTimeEditBtnClick() {
        // The tag arrays above place the date/time step directly behind this screen, so a plain
        // goBack returns to it.
        pelvizoFragmentCallback.goBack();
    }

    @Override
    protected OssMainFragment newInstance() {
        // Returns null as this fragment's instance from the base class factory.
        return null;
    }

    /**
     * Editing updates the appointment named by the host's appointment id and reads the department
     * and request again from the host. A new booking posts appointmentRequest to the department's
     * edit-appointments link. Both report to updateOrBookApptCallback, and a retry from the
     * failure dialog comes back here.
     */
    private void bookAppointment() {
        boolean isEditingAppointment = mOssHostInterface.isEditingAppointment();

        // The analytics dealer id and the booking calls use the dealer picked in onCreate, which
        // is the favorite dealer or, when there is none, the nearest dealer.
        AnalyticsUtil.adobeTrackAction("DealerID", "DealerID",
                dealer.getLocationId(), null);

        if (isEditingAppointment) {
            // The department id is sent as a decimal string of getId().
            FCAOSSClient.getInstance().updateAppointment(pelvizoApp.getFCAEnvironment(),
                    getActivity(),
                    getLoggingTag(),
                    dealer.getOSSDealerId(),
                    dealer.getOssPilotFlag(),
                    String.valueOf(mOssHostInterface.getOssDealerDepartment().getId()),
                    mOssHostInterface.getApptRequestObject(),
                    mOssHostInterface.getAppointmentId(), updateOrBookApptCallback);
        } else {
            // Uses the request and department read in onCreate.
            FCAOSSClient.getInstance().bookAppointmentFromOSSLink(pelvizoApp.getFCAEnvironment(),
                    getActivity(),
                    getLoggingTag(),
                    dealerDepartment.getEditAppointmentsLink(),
                    dealer.getOSSDealerId(),
                    dealer.getOssPilotFlag(),
                    appointmentRequest, updateOrBookApptCallback);
        }
    }

    /**
     * Shared by update and new booking. start shows the full-page progress; success and failure
     * each hide it and act only once the hide has finished; complete does nothing.
     */
    private FCAAsyncCallback<OSSApptInfo, FCAClientException> updateOrBookApptCallback =
            new FCAAsyncCallback<OSSApptInfo, FCAClientException>() {
                @Override
                public void start() {
                    pelvizoFragmentCallback.showFullPageProgress();
                }

                @Override
                public void success(final OSSApptInfo apptInfoResponse) {
                    // hide the progress
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            // we've received the appointment from the server
                            // send it to the appointment details screen as a serialized string
                            String serializedAppointment =
                                    OSSApptInfo.serialize(apptInfoResponse);

                            // The details activity gets the serialized appointment, a created flag
                            // set true for both booking and update, the vehicle, the host's
                            // favorite dealer (null when the nearest dealer was used) and the
                            // host's user.
                            Intent apptConfirmationIntent = new Intent(getContext(),
                                    OssActivityApptDetailsNew.class);
                            apptConfirmationIntent.putExtra("appt_details_arg_appt_info",
                                    serializedAppointment);

                            // send a boolean if we've created it successfully
                            apptConfirmationIntent.putExtra("appt_arg_appt_created", true);

                            // put the vehicle info
                            apptConfirmationIntent.putExtra("appt_arg_vehicle_info", currentVehicle);

                            // put the favorite dealer info
                            apptConfirmationIntent.putExtra("appt_arg_dealer_info",
                                    mOssHostInterface.getFavDealer());

                            // put the user info
                            apptConfirmationIntent.putExtra("appt_arg_user_info",
                                    mOssHostInterface.getOssCurrentUser());

                            // The host is told about the confirmation only after the details
                            // activity has been started.
                            startActivity(apptConfirmationIntent);
                            // notify the host activity
                            mOssHostInterface.confirmedAppointment();
                        }
                    });

                    // send data to Adobe if we're booking an appointment
                    if (!mOssHostInterface.isEditingAppointment()) {
                        // The analytics appointment id is the last path segment of the returned
                        // link, so an href ending in /appointments/123 gives 123.
                        String appointmentLink = apptInfoResponse.getAppointmentLink().getHref();
                        String[] parts = appointmentLink.split("/");
                        String appointmentId  = parts[parts.length - 1];
                        // Purchase tracking runs only for new bookings, and right away, without
                        // waiting for the progress to hide.
                        AnalyticsUtil.adobeTrackPurchaseAction(apptInfoResponse.getServices(),
                                appointmentId,
                                false,
                                mOssHostInterface.getFavDealer(),
                                pelvizoApp.getCurrentUser());
                    }

                    // Completion and lifetime value are recorded for both bookings and updates,
                    // using the total from the returned services summary.
                    AnalyticsUtil.adobeTrackAction("OssComplete", "OssComplete", "default", null);
                    AnalyticsUtil.adobeLifetimeValueIncrease(
                            apptInfoResponse.getServices().getSummary().getTotal(),
                            "OSSComplete",
                            "default");
                }

                @Override
                public void failure(FCAClientException error) {
                    // hide the progress
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            // The error dialog's button dismisses it and calls bookAppointment
                            // again, sending the same request through this same callback.
                            mOssHostInterface.showGenericErrorMessage(new DialogInterface
                                    .OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    bookAppointment();
                                }
                            });
                        }
                    });
                }

                @Override
                public void complete() {

                }
            };
}
