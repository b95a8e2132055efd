/*
 * Shows the final review screen of the online service booking flow and sends the booking when the
 * user confirms. onCreate takes the appointment request, dealer department and favourite dealer
 * from the host. onViewCreated wires the toolbar and buttons and, when the request and department
 * exist, calls setupFragment to fill the summary views and cache the dealer address and phone.
 * Both confirm controls call bookAppointment, which updates or creates the appointment through the
 * OSS client. The shared callback then shows the details activity, or an error dialog that retries
 * the same call. onStop cancels pending requests under this fragment's logging tag.
 */
package com.pelvizo.companion.features.more.dealer.oss;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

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
import com.pelvizo.companion.base.OSSFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.SectionHeader;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class OSSConfirmationFragment extends OSSFragment {
    /**
     * Brand read once in onCreate; it picks the text colour of the tappable dealer phone number.
     */
    protected int filteredBrand;
    PelvizoApp pelvizoApp;
    VehicleManagerInterface currentVehicle;
    OSSBookApptRequest appointmentRequest;
    OSSDealerDepartment dealerDepartment;
    PelvizoDealer dealer;

    /**
     * Built by setupFragment from the dealer's address parts; it stays null until setupFragment
     * runs.
     */
    String fullDealerAddress;
    /**
     * First non-empty dealer phone found by setupFragment; launchCallDealerIntent dials it and
     * does nothing while it is null.
     */
    String dealerPhoneNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        filteredBrand = pelvizoApp.getCurrentBrand();
        currentVehicle = pelvizoApp.getCurrentUser().getCurrentVehicle();

        appointmentRequest = this.OSSHost.getApptRequestObject();
        dealerDepartment = this.OSSHost.getOssDealerDepartment();
        dealer = this.OSSHost.getFavDealer();

        // goBack does not stop the rest of the lifecycle, so onViewCreated repeats this null check
        // before it fills any views.
        if (appointmentRequest == null || dealerDepartment == null) {
            log("invalid appointment or dealer department");
            pelvizoFragmentCallback.goBack();
        }
    }

    @Override
    public void onStop() {
        final Context context = getActivity();
        // Cancels every request tagged with this fragment's logging tag, so a booking still in
        // flight does not reach the callback after the fragment has stopped.
        FCAOSSClient.getInstance().cancelAllRequests(context, getLoggingTag());
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oss_confirmation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle onSavedInstance) {
        super.onViewCreated(view, onSavedInstance);

        final Context context = getActivity();

        // The toolbar's right text button and the confirm button below both call bookAppointment,
        // so each one can book.
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.OSS_Confirmation_Header_Title),
                getString(R.string.OSS_Confirmation_Header_Title_Heading), true);

        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        pelvizoFragmentCallback.showToolbarRightButtonText(true,
                getString(R.string.OSS_Confirmation_Confirm_Toolbar_Title), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookAppointment();
            }
        });

        // The phone number view becomes a brand-coloured link here, but its text is set later in
        // setupFragment.
        CustomFontTextView dealerPhoneNumberText = (CustomFontTextView)view.findViewById(R.id.apptconfirmation_dealer_phone_number);
        if (dealerPhoneNumberText != null) {
            dealerPhoneNumberText.setTextColor(ContextCompat.getColor(context, BrandUtil.getBrandTextColor(filteredBrand)));

            final View.OnClickListener buttonListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchCallDealerIntent();
                }
            };
            dealerPhoneNumberText.setOnClickListener(buttonListener);
        }


        CallToActionButton confirmApptButton = (CallToActionButton)view.findViewById(R.id.apptconfirmation_confirm_appt_button);

        if (confirmApptButton != null) {
            confirmApptButton.setPageName(getString(R.string.OSS_Confirmation_Header_Title));

            confirmApptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bookAppointment();
                }
            });
        }

        // finally call setup fragment
        if (appointmentRequest != null && dealerDepartment != null) {
            // Runs last because it reads the views inflated above and sets the dealer address and
            // phone fields the click handlers use.
            setupFragment(view);
        }

    }

    private void setupFragment(View fragmentView) {
        // Everything shown comes from the host's request object and current vehicle. Each view is
        // filled and made visible only when both the view and its value exist, so missing data
        // leaves that row as the layout defines it.
        final OSSVehicle ossVehicle = this.OSSHost.getOssCurrentVehicle();
        final OSSCustomer customer = appointmentRequest.getCustomer();
        final Date apptDateTime = appointmentRequest.getScheduledTime();
        final OSSSelectedServicesSorted selectedServices = appointmentRequest.getServices();
        final OSSTransportation transportationOption = appointmentRequest.getTransportationOption();
        final OSSAdvisor choseAdvisor = appointmentRequest.getAdvisor();
        final OSSMileage mileage = appointmentRequest.getMileage();

        // date and time
        CustomFontTextView dateTimeText = (CustomFontTextView)fragmentView.findViewById(R.id.apptconfirmation_date_and_time);
        if (dateTimeText != null && apptDateTime != null) {
            // Uses a fixed US locale, so day and month names stay in English whatever the device
            // language is.
            SimpleDateFormat fmt = new SimpleDateFormat("EEE, MMM d, yyyy h:mm a", Locale.US);
            dateTimeText.setText(fmt.format(apptDateTime));

            dateTimeText.setVisibility(View.VISIBLE);
        }

        // advisor
        CustomFontTextView chosenAdvisorText = (CustomFontTextView)fragmentView.findViewById(R.id.apptconfirmation_advisor);
        if (chosenAdvisorText != null) {
            // The advisor row is always shown. With no advisor chosen it says "Any Service
            // Advisor", and an advisor with a null name leaves the layout's default text.
            chosenAdvisorText.setVisibility(View.VISIBLE);

            if (choseAdvisor != null) {
                String advisorName = choseAdvisor.getName();
                if (advisorName != null) {
                    chosenAdvisorText.setText(advisorName);
                }
            } else {
                chosenAdvisorText.setText("Any Service Advisor");
            }
        }

        // transportation
        CustomFontTextView transportationText = (CustomFontTextView)fragmentView.findViewById(R.id.apptconfirmation_transportation_choice);
        if (transportationText != null && transportationOption != null) {
            String txt = transportationOption.getDescription();
            if (txt != null) {
                transportationText.setText(txt);
                transportationText.setVisibility(View.VISIBLE);
            }
        }

        // dealer name
        CustomFontTextView dealerNameText = (CustomFontTextView)fragmentView.findViewById(R.id.apptconfirmation_dealer_name);
        String name = dealer.getName();
        if (dealerNameText != null && name != null) {
            dealerNameText.setText(name);
            dealerNameText.setVisibility(View.VISIBLE);
        }

        // dealer address
        final CustomFontTextView dealerAddressText = (CustomFontTextView)fragmentView.findViewById(R.id.apptconfirmation_dealer_address);
        // note: do not add country to dealer address
        String mainCity = dealer.getLocationSubtitle();
        // Each part after the street address is put on its own line only when present. For
        // example, street "1 Main St", no suite lines and subtitle "Springfield, ST" give "1 Main
        // St\nSpringfield, ST" before the ZIP is added.
        String address = (dealer.getAddress() != null ? dealer.getAddress() : "");
        String address1 = (dealer.getAddress1() != null) ? ("\n" + dealer.getAddress1()) : "";
        String address2 = (dealer.getAddress2() != null) ? ("\n" + dealer.getAddress2()) : "";
        mainCity = (mainCity != null) ? ("\n" + mainCity) : "";
        // add zipCode (leading space, then hyphenate ZIP+4 codes)
        String zip = (dealer.getZipCode() != null) ? (" " + dealer.getZipCode()) : "";
        // The ZIP carries one leading space, so a length above 6 means more than five digits. "
        // 123456789" becomes " 12345-6789", while " 12345" (length 6) stays as it is.
        if (zip.length() > 6) {
            zip = zip.substring(0, 6) + "-" + zip.substring(6);
        }

        // Joins the parts in fixed order: street, first and second address lines, city subtitle,
        // then the ZIP on the city line. When every part is missing the result is empty and the
        // address view stays hidden.
        fullDealerAddress = String.format(Locale.US, "%1$s%2$s%3$s%4$s%5$s", address, address1, address2, mainCity, zip);

        if (dealerAddressText != null && !TextUtils.isEmpty(fullDealerAddress)) {
            dealerAddressText.setText(fullDealerAddress);
            dealerAddressText.setVisibility(View.VISIBLE);
        }

        // phone (used later for 'phone' intent launch)
        String phone = null;
        // Fallback order is the main phone, then sales, service, parts and body shop. The first
        // non-empty one wins, and if none is found dealerPhoneNumber stays null and tapping does
        // nothing.
        if (!TextUtils.isEmpty(dealer.getPhone())) {
            phone = dealer.getPhone();
        } else if (!TextUtils.isEmpty(dealer.getSalesPhone())) {
            phone = dealer.getSalesPhone();
        } else if (!TextUtils.isEmpty(dealer.getServicePhone())) {
            phone = dealer.getServicePhone();
        } else if (!TextUtils.isEmpty(dealer.getPartsPhone())) {
            phone = dealer.getPartsPhone();
        } else if (!TextUtils.isEmpty(dealer.getBodyShopPhone())) {
            phone = dealer.getBodyShopPhone();
        }
        dealerPhoneNumber = phone;

        CustomFontTextView dealerPhoneText = (CustomFontTextView)fragmentView.findViewById(R.id.apptconfirmation_dealer_phone_number);
        if (dealerPhoneText != null) {
            if (dealerPhoneNumber != null) {
                dealerPhoneText.setText(Util.formatPhoneNumber(dealerPhoneNumber));
                dealerPhoneText.setVisibility(View.VISIBLE);
            }
        }

        // vehicle description
        CustomFontTextView vehicleDescText = (CustomFontTextView)fragmentView.findViewById(R.id.apptdetails_vehicle_description);
        String vehicleDesc = ossVehicle.getVehicleName();

        if (vehicleDescText != null && vehicleDesc != null) {
            vehicleDescText.setText(vehicleDesc);
            vehicleDescText.setVisibility(View.VISIBLE);
        }

        // vehicle VIN
        CustomFontTextView vehicleVinText = (CustomFontTextView)fragmentView.findViewById(R.id.apptdetails_vehicle_vin);
        String vehicleVin = ossVehicle.getVin();
        if (vehicleVinText != null && vehicleVin != null) {
            vehicleVinText.setText(String.format(Locale.US, getString(R.string.OSS_ApptDetails_Vehicle_Vin_Body), vehicleVin));
            vehicleVinText.setVisibility(View.VISIBLE);
        }

        // vehicle mileage
        CustomFontTextView vehicleMileageText = (CustomFontTextView)fragmentView.findViewById(R.id.apptdetails_vehicle_mileage);
        // Grouping uses US separators, so a value of 12345 shows as "12,345 miles". The string is
        // never null, so the row always shows when its view exists.
        int mileageInt = mileage.getValue();
        String miles = NumberFormat.getNumberInstance(Locale.US).format(mileageInt);
        miles = String.format(Locale.US, "%1$s miles", miles);
        if (vehicleMileageText != null && miles != null) {
            vehicleMileageText.setText(miles);
            vehicleMileageText.setVisibility(View.VISIBLE);
        }

        // owner name
        CustomFontTextView ownerNameText = (CustomFontTextView)fragmentView.findViewById(R.id.apptdetails_owner_name);
        // The last name carries its own leading space so the join needs no separator. Only a first
        // name gives "First", only a last name gives " Last", and neither gives an empty string,
        // which keeps the row hidden.
        String ownerFirstName = (customer.getFirstName() != null ? customer.getFirstName() : "");
        String ownerLastName = (customer.getLastName() != null ? " " + customer.getLastName() : "");
        String fullName = String.format(Locale.US, "%1$s%2$s", ownerFirstName, ownerLastName);

        if (ownerNameText != null && !TextUtils.isEmpty(fullName)) {
            ownerNameText.setText(fullName);
            ownerNameText.setVisibility(View.VISIBLE);
        }

        CustomFontTextView priceEstWarningTextView = (CustomFontTextView) fragmentView.findViewById(R.id.apptdetails_pricing_estimate_warning);
        if (priceEstWarningTextView != null) {
            // Company cars get no price-estimate warning, matching the zero prices shown for them
            // below.
            if(currentVehicle.isCompanyCar()){
                priceEstWarningTextView.setVisibility(View.GONE);
            }
        }

        // owner email
        CustomFontTextView ownerEmailText = (CustomFontTextView)fragmentView.findViewById(R.id.apptdetails_owner_email);
        String ownerEmail = customer.getEmail();
        if (ownerEmailText != null && ownerEmail != null) {
            ownerEmailText.setText(ownerEmail);
            ownerEmailText.setVisibility(View.VISIBLE);
        }

        // owner phone
        CustomFontTextView ownerPhoneText = (CustomFontTextView)fragmentView.findViewById(R.id.apptdetails_owner_phone);
        String ownerPhone = customer.getPhoneNumber();
        if (ownerPhoneText != null && ownerPhone != null) {
            ownerPhoneText.setText(Util.formatPhoneNumber(ownerPhone));
            ownerPhoneText.setVisibility(View.VISIBLE);
        }

        if (selectedServices != null) {
            NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);

            LinearLayout servicesContainer = (LinearLayout)fragmentView.findViewById(R.id.apptdetails_services_and_costs_container);
            if (servicesContainer != null) {
                // determine if we need to display or hide the maintenance header
                if((((selectedServices.getSelectedRepairs() != null) && (!selectedServices.getSelectedRepairs().isEmpty())) ||
                        ((selectedServices.getSelectedFactoryRequiredServices() != null) && (!selectedServices.getSelectedFactoryRequiredServices().isEmpty())) ||
                        ((selectedServices.getSelectedDealerRecommendedServices() != null) && (!selectedServices.getSelectedDealerRecommendedServices().isEmpty())))) {
                    // Categories are added in this order: repairs, factory-required,
                    // dealer-recommended. Each one appends to the same container.
                    addServices(getString(R.string.OSS_Services_Category_Repairs_Title_Camel), selectedServices.getSelectedRepairs(), servicesContainer, formatter);
                    addServices(getString(R.string.OSS_Services_Category_Factory_Title_Camel), selectedServices.getSelectedFactoryRequiredServices(), servicesContainer, formatter);
                    addServices(getString(R.string.OSS_Services_Category_Dealer_Title_Camel), selectedServices.getSelectedDealerRecommendedServices(), servicesContainer, formatter);

                } else {
                    SectionHeader servicesHeader = (SectionHeader) fragmentView.findViewById(R.id.maintenance_and_repairs_header);
                    servicesHeader.setVisibility(View.GONE);
                }
            }

            // determine cost values for Subtotal, Tax, and then Estimated Total
            CustomFontTextView subtotalValue = (CustomFontTextView)fragmentView.findViewById(R.id.apptdetails_subtotal_value);
            CustomFontTextView taxValue = (CustomFontTextView)fragmentView.findViewById(R.id.apptdetails_sales_tax_value);
            CustomFontTextView estimatedTotalValue = (CustomFontTextView)fragmentView.findViewById(R.id.apptdetails_estimated_total_value);

            //wire pricing here
            OSSServicesPriceSummary servicesPriceSummary = selectedServices.getSummary();
            if (servicesPriceSummary != null) {

                // The summary total already includes tax, so the subtotal is found by subtraction.
                // A total of 110.50 with taxes 8.00 and taxesGt 2.50 gives tax 10.50 and subtotal
                // 100.00.
                float totalCost = servicesPriceSummary.getTotal();
                float totalTax = servicesPriceSummary.getTaxes() + servicesPriceSummary.getTaxesGt();
                float subTotal = totalCost - totalTax;

                if(subtotalValue != null){
                    // For a company car all three amounts are formatted from 0.0 and show "$0.00",
                    // whatever the summary holds.
                    subtotalValue.setText(formatter.format(currentVehicle.isCompanyCar() ? 0.0 : subTotal));
                }
                if(taxValue != null){
                    taxValue.setText(formatter.format(currentVehicle.isCompanyCar() ? 0.0 : totalTax));
                }
                if(estimatedTotalValue != null){
                    estimatedTotalValue.setText(formatter.format(currentVehicle.isCompanyCar() ? 0.0 : totalCost));
                }
            } else {
                // Without a summary the three rows show literal zero amounts, the same text the US
                // currency formatter gives for 0.0.
                subtotalValue.setText("$0.00");
                taxValue.setText("$0.00");
                estimatedTotalValue.setText("$0.00");
            }
        }
    }

    @Override
    protected OSSFragment newInstance() {
        return null;
    }

    /**
     * Appends one category to the container: a title view followed by one inflated row per
     * service, each with its name and US-currency price. A null or empty list adds nothing at all.
     */
    private <T extends OSSService> void addServices(String mainTitle, ArrayList<T> list, LinearLayout servicesContainer, NumberFormat formatter) {
        final Context context = getActivity();

        if (list != null && !list.isEmpty()) {
            // add category title
            CustomFontTextView mainTitleText = new CustomFontTextView(context);
            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Margins in setMargins are pixel values, so this 14 is a bottom gap in pixels. The 14
            // passed to setTextSize below is in scaled pixels.
            viewParams.setMargins(0, 0, 0, 14);  //left, top, right, bottom

            mainTitleText.setLayoutParams(viewParams);
            mainTitleText.setTypeface(PelvizoApp.getTitlingGothicMediumNarrow());
            mainTitleText.setTextSize(14);
            mainTitleText.setTextColor(ContextCompat.getColor(context, R.color.grey_1));

            mainTitleText.setText(mainTitle);

            servicesContainer.addView(mainTitleText);

            // then add the service items using a custom template
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View sampleView;
            int count = list.size();
            for (int i = 0; i < count; i++) {
                OSSService service = list.get(i);
                // Each row is inflated with no parent, so its root attributes are not applied as
                // layout params. Only the last row gets explicit params, from the margin below.
                sampleView = vi.inflate(R.layout.list_item_appointmentdetails_service, null);

                CustomFontTextView serviceNameText = (CustomFontTextView)sampleView.findViewById(R.id.apptdetails_service_list_name);
                if (serviceNameText != null) {
                    serviceNameText.setText(service.getName());
                }

                CustomFontTextView serviceCostText = (CustomFontTextView)sampleView.findViewById(R.id.apptdetails_service_list_cost);
                if (serviceCostText != null) {
                    // Company cars show every item at 0.0, the same as the totals in
                    // setupFragment.
                    serviceCostText.setText(formatter.format(currentVehicle.isCompanyCar() ? 0.0 : service.getPrice()));
                }

                // The 20-pixel bottom margin on the last row separates this category from the next
                // title or the totals.
                if (i == count - 1) { // add padding to last item in list
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    params.setMargins(0, 0, 0, 20);  //left, top, right, bottom
                    sampleView.setLayoutParams(params);
                }

                servicesContainer.addView(sampleView);
            }
        }
    }

    /**
     * Shared by both the update and the new-booking paths. Progress shows at start, and it is
     * hidden before either the details screen or the error dialog appears.
     */
    private FCAAsyncCallback<OSSApptInfo, FCAClientException> updateOrBookApptCallback = new FCAAsyncCallback<OSSApptInfo, FCAClientException>() {
        @Override
        public void start() {
            pelvizoFragmentCallback.showFullPageProgress();
        }

        @Override
        public void success(final OSSApptInfo result) {
            // The navigation runs only once the progress overlay reports it has hidden. Meanwhile
            // the analytics calls below run right away, without waiting for it.
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    // go to the details page and finish up
                    final String appointmentJSONStr = OSSApptInfo.serialize(result);
                    // The details activity gets the booked appointment as serialized JSON plus a
                    // flag marking it as just created. The host is told afterwards so it can
                    // finish the flow.
                    final Intent intent = new Intent(getContext(), OSSActivityApptDetails.class);
                    intent.putExtra("appt_details_arg_appt_info", appointmentJSONStr);
                    intent.putExtra("appt_arg_appt_created", true);
                    startActivity(intent);

                    OSSHost.confirmedAppointment();
                }
            });

            // Purchase tracking fires only for new bookings, not for edits. The appointment id is
            // the last path segment of the appointment link, so a href ending in
            // "/appointments/987" gives "987".
            if(!OSSHost.isEditingAppointment()) {
                final String[] apptIdLinkParsePartsArr = result.getAppointmentLink().getHref().split("/");
                final String appointmentId = apptIdLinkParsePartsArr[apptIdLinkParsePartsArr.length - 1];

                OSSSelectedServicesSorted selectedServicesWithPrices = result.getServices();
                AnalyticsUtil.adobeTrackPurchaseAction(selectedServicesWithPrices, appointmentId,
                        false, OSSHost.getFavDealer(), pelvizoApp.getCurrentUser());
            }

            // The completion event and the lifetime-value increase fire for both new bookings and
            // edits. The value added is the total from the server's returned price summary.
            AnalyticsUtil.adobeTrackAction("OssComplete", "OssComplete", "default", null);

            AnalyticsUtil.adobeLifetimeValueIncrease(
                    result.getServices().getSummary().getTotal(),
                    "OSSComplete", "default");
        }

        @Override
        public void failure(FCAClientException exception) {
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    // The generic error dialog's button dismisses it and calls bookAppointment
                    // again. That repeats the same update or booking with the current request and
                    // reuses this callback.
                    OSSHost.showGenericErrorMessage(new DialogInterface.OnClickListener() {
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

    /**
     * Does nothing until setupFragment has found a dealer phone. The error message, with the
     * number filled in, is handed to the helper for when the device cannot place a call.
     */
    private void launchCallDealerIntent() {
        if (dealerPhoneNumber != null) {
            String errorMessage = String.format(Locale.US, getString(R.string.OSS_ApptDetails_Call_NotSupported), dealerPhoneNumber);
            Util.makePhoneCallIntent(dealerPhoneNumber, getActivity(), errorMessage, null);
        }
    }

    private void bookAppointment() {
        // Editing sends an update for the existing appointment id, passing the department id as a
        // string. A new booking posts the cached request to the department's edit-appointments
        // link. Both read the dealer id and pilot flag from the host's favourite dealer and report
        // through the same callback.
        if (OSSHost.isEditingAppointment()) {
            FCAOSSClient.getInstance().updateAppointment(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(),
                    OSSHost.getFavDealer().getOSSDealerId(), OSSHost.getFavDealer().getOssPilotFlag(),
                    String.valueOf(OSSHost.getOssDealerDepartment().getId()),
                    OSSHost.getApptRequestObject(), OSSHost.getAppointmentId(),
                    updateOrBookApptCallback);
        } else {
            FCAOSSClient.getInstance().bookAppointmentFromOSSLink(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(),
                    dealerDepartment.getEditAppointmentsLink(), OSSHost.getFavDealer().getOSSDealerId(), OSSHost.getFavDealer().getOssPilotFlag(),
                    appointmentRequest, updateOrBookApptCallback);
        }
    }
}
