/*
 * Shows a confirmation summary of an appointment request that earlier screens built up in the host
 * activity, and submits it as a new booking or as an update to an existing one. onAttach captures
 * the host. onCreate copies the vehicle, request, dealer department and dealer from it.
 * onViewCreated styles the step indicators and the three section views, wires the buttons, then
 * calls setupFragment to fill in every text field. bookAppointment picks the update or book call,
 * and both report to one shared callback. On success that callback opens the appointment details
 * screen and finishes the host; on failure it shows an error dialog whose button retries. onStop
 * cancels pending requests tagged with this fragment's logging tag.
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
import android.widget.ImageView;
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
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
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
 * Listens for clicks on the website link and for the edit buttons of the three summary sections.
 * Its fields hold values that onCreate and setupFragment copy from the host.
 */
public class OssBookApptFragmentNew extends PelvizoFragment implements
		View.OnClickListener, OssDateTimeView.DateTimeListener, OssServiceRepairView.ServiceRepairListener,
		OssVehicleContactInfoView.VehicleContactInfoListener {

	/**
	 * Current brand, copied from the application in onCreate.
	 */
	protected int							filteredBrand;
	PelvizoApp								pelvizoApp;
	/**
	 * VIN of the host's current vehicle, or an empty string when the vehicle reports none, so it
	 * is never null after onCreate.
	 */
	private String							mVIN;
	private YourDealerActivity				mActivity;
	private UserManagerInterface			mCurrentUser;
	/**
	 * Same object as mActivity, seen through the host interface; all appointment data and
	 * navigation requests go through it.
	 */
	protected OSSHostInterface				mOssHostInterface;
	/**
	 * Set by setupFragment to the first non-empty dealer phone, or null when every phone is empty;
	 * launchCallDealerIntent reads it.
	 */
	String									dealerPhoneNumber;
	OSSVehicle								currentVehicle;
	OSSDealerDepartment						dealerDepartment;
	/**
	 * Request object shared with the host; setupFragment reads it for display and a new booking
	 * submits it as it is.
	 */
	OSSBookApptRequest 						appointmentRequest;
	/**
	 * Favorite dealer, or the nearest dealer when there is no favorite, chosen in onCreate.
	 */
	PelvizoDealer 							dealer;
	/**
	 * Multi-line dealer address that setupFragment builds from the dealer's address parts.
	 */
	String fullDealerAddress;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// Any cast failure is reported as a ClassCastException. The host must be
			// YourDealerActivity, which implements OSSHostInterface.
			mActivity = (YourDealerActivity) context;
			mOssHostInterface = mActivity;
		} catch (final Exception e) {
			throw new ClassCastException("Must be hosted by YourDealerActivity");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pelvizoApp = PelvizoApp.getInstance();
		filteredBrand = pelvizoApp.getCurrentBrand();
		// onAttach has already run at this point, so mOssHostInterface is set and every value here
		// is read from the host.
		currentVehicle = mOssHostInterface.getOssCurrentVehicle();
		mVIN = mOssHostInterface.getOssCurrentVehicle().getVin() != null ? mOssHostInterface
				.getOssCurrentVehicle().getVin() : "";
		mCurrentUser = PelvizoApp.getInstance().getCurrentUser();
		appointmentRequest = mOssHostInterface.getApptRequestObject();
		dealerDepartment = mOssHostInterface.getOssDealerDepartment();
		// The favorite dealer is preferred and the nearest dealer is the fallback for this
		// summary and for the booking request. The success callback reads getFavDealer() directly.
		dealer = mOssHostInterface.getFavDealer() == null ? mOssHostInterface.getNearestDealer() : mOssHostInterface.getFavDealer();

		// Either missing value leaves nothing to confirm, so the fragment asks its callback to
		// navigate back.
		if(appointmentRequest == null || dealerDepartment == null) {
			log("invalid appointment or dealer department");
			pelvizoFragmentCallback.goBack();
		}
	}

	@Override
	public void onStop() {
		// bookAppointment tags its requests with getLoggingTag(), so this cancels the booking or
		// update calls still pending for this host.
		FCAOSSClient.getInstance().cancelAllRequests(mActivity,
				getLoggingTag());
		super.onStop();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_oss_book_appt, container,
				false);
	}

	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Sets up the toolbar: the confirmation title, a back button that goes back, and a hidden
		// right-hand text button.
		pelvizoFragmentCallback.setToolbarTitle(getString(R.string.OSS_Confirmation_Header_Title), getString(R.string.OSS_Confirmation_Header_Title_Heading), true);

		pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				pelvizoFragmentCallback.goBack();
			}
		});
		pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);

		// The left and center step indicators swap their text for check images, and the third icon
		// is tinted in the brand color.
		CustomFontTextView leftText = (CustomFontTextView) view.findViewById(R.id.account_details_icon_left_text);
		leftText.setVisibility(View.GONE);
		ImageView leftImage = (ImageView) view.findViewById(R.id.account_details_icon_left_check);
		leftImage.setVisibility(View.VISIBLE);

		CustomFontTextView centerText = (CustomFontTextView) view.findViewById(R.id.account_details_icon_center_text);
		centerText.setVisibility(View.GONE);
		ImageView centerImage = (ImageView) view.findViewById(R.id.account_details_icon_center_check);
		centerImage.setVisibility(View.VISIBLE);

		ImageView image3 = (ImageView) view.findViewById(R.id.icon3);
		image3.setVisibility(View.VISIBLE);
		image3.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));

		CustomFontTextView date = (CustomFontTextView) view.findViewById(R.id.account_details_date_tv);
		date.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));

		CustomFontTextView icon3Text = (CustomFontTextView) view.findViewById(R.id.account_details_icon_right_text);
		icon3Text.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(PelvizoApp.getInstance().getCurrentBrand())));

		// Each of the three section views shows its tick and edit button. Their edit listeners are
		// attached only at the end of this method, after setupFragment.
		OssVehicleContactInfoView vVhlCntInfo = (OssVehicleContactInfoView) view.findViewById(R.id.vw_vhl_cnt_info_frg_oss_book_appt);
		vVhlCntInfo.showTickIcon(View.VISIBLE);
		vVhlCntInfo.showEditButton(View.VISIBLE);
		vVhlCntInfo.setHeadingColor(getResources().getColor(R.color.grey_4));


		OssServiceRepairView vServiceRepair = (OssServiceRepairView) view.findViewById(R.id.vw_service_repair_frg_oss_book_appt);
		vServiceRepair.showTickIcon(View.VISIBLE);
		vServiceRepair.showEditButton(View.VISIBLE);
		vServiceRepair.setHeadingColor(getResources().getColor(R.color.grey_4));

		OssDateTimeView vDateTime = (OssDateTimeView) view.findViewById(R.id.vw_date_time_frg_oss_book_appt);
		vDateTime.showTickIcon(View.VISIBLE);
		vDateTime.showEditButton(View.VISIBLE);
		vDateTime.setHeadingColor(getResources().getColor(R.color.grey_4));

		final CustomFontTextView   phoneNumber = (CustomFontTextView)   view.findViewById(R.id.txv_frg_oss_book_appt_phone_number);
		// Tapping the phone number dials the dealer. dealerPhoneNumber is filled by setupFragment
		// later in this method, before any tap can arrive.
		if (phoneNumber != null) {
			phoneNumber.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					launchCallDealerIntent();
				}
			});
		}

		final CustomFontTextView website = view.findViewById(R.id.txv_frg_oss_book_appt_website);
		// The website link comes from the current user's preferred dealer, not from the dealer
		// field. It is shown only when that dealer has a URL, and its clicks go to onClick.
		if (pelvizoApp != null && pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().getPreferredDealer() != null
				&& pelvizoApp.getCurrentUser().getPreferredDealer().getUrl() != null) {
			website.setText(pelvizoApp.getCurrentUser().getPreferredDealer().getUrl());
			website.setVisibility(View.VISIBLE);
			website.setOnClickListener(this);
		} else {
			website.setVisibility(View.GONE);
		}

		final CallToActionButton   bookButton = (CallToActionButton)   view.findViewById(R.id.btn_frg_oss_book_appt_book_now);
		bookButton.setPageName(getString(R.string.OSS_Confirmation_Header_Title));
		// The button label follows the host's editing flag, and bookAppointment checks the same
		// flag to choose between update and book.
		if(mOssHostInterface.isEditingAppointment()) {
			bookButton.setButtonText(getString(R.string.update_appointment));
		} else {
			bookButton.setButtonText(getString(R.string.book_now));
		}
		bookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				bookAppointment();

			}
		});

		// Fills all the text fields. It needs the dealer, currentVehicle and the request's mileage
		// and customer to be non-null.
		setupFragment(view);

		vVhlCntInfo.setVehicleContactInfoListener(this);
		vServiceRepair.setServiceRepairListener(this);
		vDateTime.setDateTimeListener(this);


	}

	/**
	 * Copies the request, dealer, vehicle and customer into text views. Most views are made
	 * visible only when both the view and its value exist; otherwise they keep the visibility set
	 * in the layout.
	 */
	private void setupFragment(View view) {
		OSSCustomer    customer = appointmentRequest.getCustomer();
		Date           scheduledTime  = appointmentRequest.getScheduledTime();
		OSSSelectedServicesSorted    services = appointmentRequest.getServices();
		OSSTransportation transportationOption = appointmentRequest.getTransportationOption();
		OSSAdvisor                  advisor = appointmentRequest.getAdvisor();
		OSSMileage                       mileage = appointmentRequest.getMileage();

		CustomFontTextView   dateAndTime = (CustomFontTextView)   view.findViewById(R.id.txv_frg_oss_book_appt_date_and_time);
		if (dateAndTime != null && scheduledTime != null) {
			// Shows an abbreviated day and month name, the day, a four-digit year and 12-hour time
			// with AM/PM. Locale.US keeps the names in English.
			SimpleDateFormat    displayFormat = new SimpleDateFormat("EEE, MMM d, yyyy h:mm a", Locale.US);
			String              formattedDate = displayFormat.format(scheduledTime);
			dateAndTime.setText(formattedDate);
			dateAndTime.setVisibility(View.VISIBLE);
		}

		CustomFontTextView   advisorName = (CustomFontTextView)   view.findViewById(R.id.txv_frg_oss_book_appt_advisor);
		if (advisorName != null) {
			advisorName.setVisibility(View.VISIBLE);
			// A null advisor means none was chosen, so fixed text is shown. An advisor with a null
			// name leaves the layout's text as it is.
			if (advisor != null) {
				String   name = advisor.getName();
				if (name != null) {
					advisorName.setText(name);
				}
			} else {
				advisorName.setText("Any Service Advisor");
			}
		}

		CustomFontTextView   transportation = (CustomFontTextView)   view.findViewById(R.id.txv_frg_oss_book_appt_transportation_choice);
		if (transportation != null && transportationOption != null) {
			String   description = transportationOption.getDescription();
			if (description != null) {
				transportation.setText(description);
				transportation.setVisibility(View.VISIBLE);
			}
		}

		CustomFontTextView   dealerName = (CustomFontTextView)   view.findViewById(R.id.txv_frg_oss_book_appt_dealer_name);
		String               name = dealer.getName();
		if (dealerName != null && name != null) {
			dealerName.setText(name);
			dealerName.setVisibility(View.VISIBLE);
		}

		CustomFontTextView   dealerAddress = (CustomFontTextView)   view.findViewById(R.id.txv_frg_oss_book_appt_dealer_address);
		String   locationSubtitle = dealer.getLocationSubtitle();
// A missing part becomes an empty string. Parts after the first get a newline prefix so each lands
// on its own line, and the ZIP code gets a space so it follows the subtitle on the same line.
String   address = (dealer.getAddress() != null) ? dealer.getAddress() : "";
String   address1 = (dealer.getAddress1() != null) ? "\n" + dealer.getAddress1() : "";
String   address2 = (dealer.getAddress2() != null) ? "\n" + dealer.getAddress2() : "";
String   subtitle = (locationSubtitle != null) ? "\n" + locationSubtitle : "";
String   zipCode = (dealer.getZipCode() != null) ? " " + dealer.getZipCode() : "";

		// Split a ZIP+4 code after its first five digits (the leading space counts as one character).
		if ((zipCode != null) && (zipCode.length() > 6)) {
			// Example: " 123456789" has length 10, so it becomes " 12345" + "-" + "6789". A plain
			// five-digit code (length 6) is left unchanged.
			zipCode = zipCode.substring(0, 6) + "-" + zipCode.substring(6);
		}

		// Joins the parts in order: address, address1, address2, subtitle, ZIP. When every part is
		// missing the result is empty and the view stays hidden.
		fullDealerAddress = String.format(Locale.US, "%1$s%2$s%3$s%4$s%5$s", address, address1, address2, subtitle, zipCode);
		if (dealerAddress != null && !TextUtils.isEmpty(fullDealerAddress)) {
			dealerAddress.setText(fullDealerAddress);
			dealerAddress.setVisibility(View.VISIBLE);
		}

		String   dealerPhone = null;
		// Phone preference order is main, sales, service, parts, then body shop; the first
		// non-empty one wins.
		if (!TextUtils.isEmpty(dealer.getPhone())) {
			dealerPhone = dealer.getPhone();
		} else if (!TextUtils.isEmpty(dealer.getSalesPhone())) {
			dealerPhone = dealer.getSalesPhone();
		} else if (!TextUtils.isEmpty(dealer.getServicePhone())) {
			dealerPhone = dealer.getServicePhone();
		} else if (!TextUtils.isEmpty(dealer.getPartsPhone())) {
			dealerPhone = dealer.getPartsPhone();
		} else if (!TextUtils.isEmpty(dealer.getBodyShopPhone())) {
			dealerPhone = dealer.getBodyShopPhone();
		}
		dealerPhoneNumber = dealerPhone;

		CustomFontTextView   dealerPhoneTV = (CustomFontTextView)   view.findViewById(R.id.txv_frg_oss_book_appt_phone_number);
		if (dealerPhoneTV != null && dealerPhoneNumber != null) {
			dealerPhoneTV.setText(Util.formatPhoneNumber(dealerPhoneNumber));
			dealerPhoneTV.setVisibility(View.VISIBLE);
		}

		CustomFontTextView   description = (CustomFontTextView)   view.findViewById(R.id.txv_frg_oss_book_appt_description);
		// The concatenation always contains "\n", so it is never empty, and the view is shown
		// whenever it exists.
		String   vehicleDescription = currentVehicle.getVehicleName() + "\n" + currentVehicle.getSpecification();
		if (description != null && !TextUtils.isEmpty(vehicleDescription)) {
			description.setText(vehicleDescription);
			description.setVisibility(View.VISIBLE);
		}

		CustomFontTextView   vehicleVIN = (CustomFontTextView)   view.findViewById(R.id.txv_frg_oss_book_appt_vehicle_vin);
		String   vehicleVin = currentVehicle.getVin();
		// The VIN is inserted into a localized format string resource as its single argument.
		if (vehicleVIN != null && !TextUtils.isEmpty(vehicleVin)) {
			vehicleVIN.setText(String.format(Locale.US, getString(R.string.OSS_ApptDetails_Vehicle_Vin_Body), vehicleVin));
			vehicleVIN.setVisibility(View.VISIBLE);
		} else {
			vehicleVIN.setVisibility(View.GONE);
		}

		CustomFontTextView   vehicleMileage = (CustomFontTextView)   view.findViewById(R.id.txv_frg_oss_book_appt_vehicle_mileage);
		// Groups digits in US style: a value of 45210 becomes "45,210 miles". vMileage is never
		// null, so only the view check matters.
		int    value = mileage.getValue();
		String valueString = NumberFormat.getNumberInstance(Locale.US).format(value);
		String   vMileage = String.format(Locale.US, "%1$s miles", valueString);
		if (vehicleMileage != null && vMileage != null) {
			vehicleMileage.setText(vMileage);
			vehicleMileage.setVisibility(View.VISIBLE);
		}

		CustomFontTextView   ownerName = (CustomFontTextView)   view.findViewById(R.id.txv_frg_oss_book_appt_owner_name);
		// A last name gets a leading space only when present, so a missing last name leaves no
		// trailing space. When both names are missing the string is empty and the view stays
		// hidden.
		String   firstName = (customer.getFirstName() != null) ? customer.getFirstName() : "";
		String   lastName = (customer.getLastName() != null) ? " " + customer.getLastName() : "";
		String   custName = String.format(Locale.US, "%1$s%2$s", firstName, lastName);
		if (ownerName != null && !TextUtils.isEmpty(custName)) {
			ownerName.setText(custName);
			ownerName.setVisibility(View.VISIBLE);
		}
		CustomFontTextView   txvPricingDisclaimer = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_date_time_pricing_disclaimer);
		if (txvPricingDisclaimer != null) {
			// Company cars hide the pricing disclaimer, and every price on this screen shows as
			// zero for them.
			if(currentVehicle.isCompanyCar) {
				txvPricingDisclaimer.setVisibility(View.GONE);
			}
		}

		CustomFontTextView   ownerEmail = (CustomFontTextView)   view.findViewById(R.id.txv_frg_oss_book_appt_owner_email);
		String   email = customer.getEmail();
		if (ownerEmail != null && email != null) {
			ownerEmail.setText(email);
			ownerEmail.setVisibility(View.VISIBLE);
		}

		CustomFontTextView   ownerPhone = (CustomFontTextView)   view.findViewById(R.id.txv_frg_oss_book_appt_owner_phone);
		String   phoneNumber = customer.getPhoneNumber();
		// The customer's phone falls back to the user's home, mobile and then work number, each
		// tried only while the number is still null or empty.
		if (phoneNumber == null || TextUtils.isEmpty(phoneNumber)) {
			if (mCurrentUser != null) {
				phoneNumber = mCurrentUser.getUserHomePhoneNumber();
			}
		}
		if (phoneNumber == null || TextUtils.isEmpty(phoneNumber)) {
			if (mCurrentUser != null) {
				phoneNumber = mCurrentUser.getUserMobilePhoneNumber();
			}
		}
		if (phoneNumber == null || TextUtils.isEmpty(phoneNumber)) {
			if (mCurrentUser != null) {
				phoneNumber = mCurrentUser.getUserWorkPhoneNumber();
			}
		}
		if (ownerPhone != null && phoneNumber != null) {
			ownerPhone.setText(Util.formatPhoneNumber(phoneNumber));
			ownerPhone.setVisibility(View.VISIBLE);
		}


		if (services != null) {
			NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
			LinearLayout   serviceRepairContainer = (LinearLayout)   view.findViewById(R.id.ll_frg_oss_book_appt_service_repair_container);
			if (serviceRepairContainer != null) {
				// Rows are added only when at least one of the three lists has entries; otherwise
				// the divider is hidden. addServices itself skips a null or empty list.
				if (   ((services.getSelectedRepairs() != null) &&
						!services.getSelectedRepairs().isEmpty()) ||
						((services.getSelectedFactoryRequiredServices() != null) &&
								!services.getSelectedFactoryRequiredServices().isEmpty()) ||
						((services.getSelectedDealerRecommendedServices() != null) &&
								!services.getSelectedDealerRecommendedServices().isEmpty())) {
					addServices(getString(R.string.OSS_Services_Category_Repairs_Title_Camel),
							services.getSelectedRepairs(), serviceRepairContainer, currencyFormat);
					addServices(getString(R.string.OSS_Services_Category_Factory_Title_Camel),
							services.getSelectedFactoryRequiredServices(),
							serviceRepairContainer, currencyFormat);
					addServices(getString(R.string.OSS_Services_Category_Dealer_Title_Camel),
							services.getSelectedDealerRecommendedServices(),
							serviceRepairContainer, currencyFormat);

				} else {
					View   serviceRepairListSeparator = view.findViewById(R.id.vs_frg_oss_book_appt_service_repair_divider);
					serviceRepairListSeparator.setVisibility(View.GONE);
				}
			}

			CustomFontTextView   subtotalTV = (CustomFontTextView)   view.findViewById(R.id.txv_frg_oss_book_appt_subtotal);
			CustomFontTextView   taxesTV = (CustomFontTextView)   view.findViewById(R.id.txv_frg_oss_book_appt_salestax);
			CustomFontTextView   totalTV = (CustomFontTextView)   view.findViewById(R.id.txv_frg_oss_book_appt_estimate_total);
			OSSServicesPriceSummary priceSummary = services.getSummary();
			if (priceSummary != null) {
				// Taxes are the sum of both tax fields, and the subtotal is the total minus those
				// taxes. Example: total 110.00 with taxes 8.00 and 2.00 shows $100.00, $10.00 and
				// $110.00. Company cars show $0.00 in all three.
				float total = priceSummary.getTotal();
				float taxes = priceSummary.getTaxes() + priceSummary.getTaxesGt();
				float beforeTaxTotal = total - taxes;
				if (subtotalTV != null) {
					subtotalTV.setText(currencyFormat.format(currentVehicle.isCompanyCar ? 0.0 : beforeTaxTotal));
				}
				if (taxesTV != null) {
					taxesTV.setText(currencyFormat.format(currentVehicle.isCompanyCar ? 0.0 : taxes));
				}
				if (totalTV != null) {
					totalTV.setText(currencyFormat.format(currentVehicle.isCompanyCar ? 0.0 : total));
				}
			} else {
				// With no price summary, all three fields get fixed zero text.
				subtotalTV.setText("$0.00");
				taxesTV.setText("$0.00");
				totalTV.setText("$0.00");
			}
		}
	}

	/**
	 * Inflates one row per service in list order, showing its name and price; the price is zero
	 * for company cars. Each row is appended to the shared container, so categories appear in the
	 * order the caller passes them.
	 */
	private <T extends OSSService> void addServices(String title,
			ArrayList<T> serviceRepairArrayList,
			LinearLayout serviceRepairListContainer,
			NumberFormat currencyFormat) {
		if (   (serviceRepairArrayList != null) &&
				!serviceRepairArrayList.isEmpty()) {
			LayoutInflater   inflater = (LayoutInflater) mActivity.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i = 0;  i < serviceRepairArrayList.size();  i++) {
				OSSService   serviceRepair = serviceRepairArrayList.get(i);
				// Inflating with a null parent leaves the row without layout params from its root,
				// so only the last row below receives explicit params.
				View           serviceRepairItemView = inflater.inflate(
						R.layout.view_oss_service_repair_item, null);
				CustomFontTextView   nameTV = (CustomFontTextView)
						serviceRepairItemView.findViewById(R.id.txv_vw_oss_service_repair_item_name);
				if (nameTV != null) {
					nameTV.setText(serviceRepair.getName());
				}
				CustomFontTextView   amountTV = (CustomFontTextView)
						serviceRepairItemView.findViewById(R.id.txv_vw_oss_service_repair_item_amount);
				if (amountTV != null) {
					amountTV.setText(currencyFormat.format(currentVehicle.isCompanyCar ? 0.0 : serviceRepair.getPrice()));
				}
				// The last row gets MATCH_PARENT width, WRAP_CONTENT height and a 20-pixel bottom
				// margin, spacing it from whatever the container adds next.
				if (i == (serviceRepairArrayList.size() - 1)) {
					LinearLayout.LayoutParams   layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(0, 0, 0, 20);

					serviceRepairItemView.setLayoutParams(layoutParams);
				}
				serviceRepairListContainer.addView(serviceRepairItemView);
			}
		}
	}

	/**
	 * Does nothing without a dealer number. Otherwise it formats the not-supported message with
	 * the number and passes both to Util.makePhoneCallIntent.
	 */
	private void launchCallDealerIntent() {
		if (dealerPhoneNumber != null) {
			String failureMessage = String.format(Locale.US, getString(R.string.OSS_ApptDetails_Call_NotSupported), dealerPhoneNumber);

			Util.makePhoneCallIntent(dealerPhoneNumber, mActivity, failureMessage, null);
		}
	}

	@Override
	public void onClick(View view) {
		// Within this class, only the website view is registered with this listener.
		switch(view.getId()) {
			case R.id.txv_frg_oss_book_appt_website:   // Launch the Web page for the dealer.
				if ((pelvizoApp.getCurrentUser().getPreferredDealer() != null)   && (pelvizoApp.getCurrentUser().getPreferredDealer().getUrl() != null)) {
					// Without a network connection, the standard connection error dialog is shown
					// instead of opening the page.
					boolean hasNetwork = DeviceFeatureUtil.hasNetworkConnection(getContext());
					if (hasNetwork) {
						String   dealerURLString = pelvizoApp.getCurrentUser().getPreferredDealer().getUrl();
						// Prefix a scheme when the dealer URL has none.
						if (!dealerURLString.startsWith("http")) {
							// Any value already starting with "http", including "https", is left
							// unchanged.
							dealerURLString = "http://" + dealerURLString;
						}
						Util.startWebActivity(mActivity, dealerURLString);
					} else {
						AlertDialogUtil.showDefaultNetworkConnectionError(mActivity);
					}
				}
				break;
		}
	}

	@Override
	public void onVehicleContactInfoEditBtnClick() {
		// Passes the tags of the book, date-time and service-repair fragments, with their count of
		// 3, to the host. The service-repair edit passes two tags, and the date-time edit simply
		// goes back one step.
		String[]    fragments = {"tag_fragment_book_appt", "tag_fragment_date_time", "tag_fragment_service_repair"};
		mOssHostInterface.removeFragmentToSpecificFragment(fragments, 3);
	}

	@Override
	public void onServiceRepairEditBtnClick() {
		String[]    fragments = {"tag_fragment_book_appt", "tag_fragment_date_time"};
		mOssHostInterface.removeFragmentToSpecificFragment(fragments, 2);
	}

	@Override
	public void onDateTimeEditBtnClick() {
		pelvizoFragmentCallback.goBack();
	}

	private void bookAppointment() {
		// Logs the dealer's location id to analytics, then sends either an update or a new
		// booking. Both report to updateOrBookApptCallback, and the failure dialog calls this
		// method again to retry with the same data.
		boolean isEditing = mOssHostInterface.isEditingAppointment();
		AnalyticsUtil.adobeTrackAction("DealerID", "DealerID",
				dealer.getLocationId(), null);
		if(isEditing) {
			// The update path reads the department and request from the host at call time and
			// sends the host's appointment id with them.
			FCAOSSClient.getInstance().updateAppointment(pelvizoApp.getFCAEnvironment(), mActivity, getLoggingTag(),
					dealer.getOSSDealerId(), dealer.getOssPilotFlag(),
					String.valueOf(mOssHostInterface.getOssDealerDepartment().getId()), mOssHostInterface.getApptRequestObject(),
					mOssHostInterface.getAppointmentId(), updateOrBookApptCallback);
		} else {
			// A new booking is posted through the department's edit-appointments link with the
			// request held in appointmentRequest.
			FCAOSSClient.getInstance().bookAppointmentFromOSSLink(pelvizoApp.getFCAEnvironment(),
					mActivity, getLoggingTag(),
					dealerDepartment.getEditAppointmentsLink(),
					dealer.getOSSDealerId(),
					dealer.getOssPilotFlag(),
					appointmentRequest, updateOrBookApptCallback);

		}
	}

	/**
	 * start shows the full-page progress and complete does nothing. success and failure both hide
	 * the progress first and act only inside the hide listener, so navigation or the error dialog
	 * comes after the progress is gone.
	 */
	private FCAAsyncCallback<OSSApptInfo, FCAClientException> updateOrBookApptCallback = new FCAAsyncCallback<OSSApptInfo, FCAClientException>() {
		@Override
		public void complete() {

		}
		@Override
		public void start() {
			pelvizoFragmentCallback.showFullPageProgress();
		}

		@Override
		public void success(final OSSApptInfo result) {
			pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener(){
				@Override
				public void onTryHideSuccessful() {
					// Passes the serialized appointment info, a created flag, the vehicle, the
					// favorite dealer and the host's user to the details activity under fixed
					// extra keys.
					String    apptInfoArg = OSSApptInfo.serialize(result);
					Intent    intent = new Intent(getContext(), OssActivityApptDetailsNew.class);
					intent.putExtra("appt_details_arg_appt_info", apptInfoArg);
					intent.putExtra("appt_arg_appt_created", true);
					intent.putExtra("appt_arg_vehicle_info", currentVehicle);
					intent.putExtra("appt_arg_dealer_info", mOssHostInterface.getFavDealer());

					intent.putExtra("appt_arg_user_info",
							mOssHostInterface.getOssCurrentUser());
					startActivity(intent);
					// Finish the current activity - YourDealerActivity - since we've gone from this
					// activity to the "appointment details" screen.
					mActivity.finish();
				}
			});
			// For new bookings only, the appointment id is the last path segment of the
			// appointment link: "a/b/987" splits to "987", which goes to purchase tracking.
			if(!mOssHostInterface.isEditingAppointment()) {
				String uri = result.getAppointmentLink().getHref();
				String[] uriParts = uri.split("/");
				String appointmentId = uriParts[uriParts.length-1];
				AnalyticsUtil.adobeTrackPurchaseAction(result.getServices(), appointmentId, false,
						mOssHostInterface.getFavDealer(), pelvizoApp.getCurrentUser());
			}
			// The completion event and a lifetime-value increase equal to the summary total are
			// logged for both new bookings and updates.
			AnalyticsUtil.adobeTrackAction("OssComplete", "OssComplete", "default", null);
			AnalyticsUtil.adobeLifetimeValueIncrease(result.getServices().getSummary().getTotal(), "OSSComplete", "default");
		}

		@Override
		public void failure(final FCAClientException error) {
			pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener(){
				@Override
				public void onTryHideSuccessful() {
					// The error dialog's button dismisses it and calls bookAppointment again;
					// start then shows the progress once more.
					mOssHostInterface.showGenericErrorMessage(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							bookAppointment();
						}
					});
				}
			});
		}
	};

}
