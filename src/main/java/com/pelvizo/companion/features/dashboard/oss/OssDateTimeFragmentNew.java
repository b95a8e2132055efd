/*
 * Runs the date and time step of an online service appointment flow. It shows the vehicle, the
 * contact details, the dealer and the priced services, then lets the user pick an advisor, a
 * transportation option, a day and a time. Loading starts with a dealer department request for the
 * selected services. Its links feed three requests, for time segments, advisors and transportation
 * options, and finishAllDealerData fills the pickers once all three acquired flags are true. Each
 * dialog handler narrows the working segment list, rebuilds the choices that depend on it and
 * clears later picks, then saveToOSSHost pushes advisor, option and parsed date to the host. Picks
 * the host already holds are restored in fillSpinners.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSAdvisor;
import com.obdaren.fcaclient.data.oss.OSSAdvisorCollection;
import com.obdaren.fcaclient.data.oss.OSSApptInfo;
import com.obdaren.fcaclient.data.oss.OSSCustomer;
import com.obdaren.fcaclient.data.oss.OSSDealerDepartment;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesMerged;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesSorted;
import com.obdaren.fcaclient.data.oss.OSSService;
import com.obdaren.fcaclient.data.oss.OSSServicesPriceSummary;
import com.obdaren.fcaclient.data.oss.OSSTimeSegment;
import com.obdaren.fcaclient.data.oss.OSSTimeSegmentCollection;
import com.obdaren.fcaclient.data.oss.OSSTimeSlot;
import com.obdaren.fcaclient.data.oss.OSSTransportation;
import com.obdaren.fcaclient.data.oss.OSSTransportationCollection;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.OssFooterView;
import com.pelvizo.companion.views.OssServiceRepairItemView;
import com.pelvizo.companion.views.OssServiceRepairView;
import com.pelvizo.companion.views.OssVehicleContactInfoView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the edit callbacks of the vehicle/contact summary view and the services summary view,
 * so their edit buttons lead back to earlier steps of the host's flow.
 */
public class OssDateTimeFragmentNew extends PelvizoFragment implements OssServiceRepairView.ServiceRepairListener, OssVehicleContactInfoView.VehicleContactInfoListener {

    /**
     * Created lazily by the getters below. Text from the day format is parsed back by
     * getTimesByDay and joined with a time for getSelectedTime, so the three patterns have to stay
     * compatible with each other.
     */
    public SimpleDateFormat dayFormat;
    public SimpleDateFormat timeFormat;
    public SimpleDateFormat fullDateFormat;
    OSSDealerDepartment dealerDepartment;
    /**
     * Distinct options that have at least one slot with a positive count in the working segments.
     * The transport dialog's click position indexes this list directly, so the dialog and the
     * handler must read the same contents.
     */
    ArrayList<OSSTransportation> currentDealerTransportOptions; // currently available ones

    /**
     * Formatted day strings for the day dialog, in segment order. The dialog's click index reads
     * back from this same array.
     */
    String[] daysAvailable;
    /**
     * Times for the day in scheduleSelector. They are kept in a field so
     * scheduleTimeDialogOnTouchListener can turn the clicked index back into the text that was
     * shown.
     */
    String[] timesFromDays;

    /**
     * Collection will have information like, availability and schedule link
     */
    OSSTimeSegmentCollection allDealerTimeSlots; //only those who are available
    /**
     * Working list behind the day and time pickers. It holds the dealer-wide list after loading,
     * an advisor's list after an advisor is picked, and the per-option list from
     * segmentsByTransportationOption once a transport option is set.
     */
    ArrayList<OSSTimeSegment> currentlySelectedTimeSlots; // currently available for each advisor or all dealer
    /**
     * Dealer Advisors list
     */
    OSSAdvisorCollection allDealerAdvisors;
    /**
     * transportation options available for all dealer
     */
    OSSTransportationCollection allDealerTransportOptions;
    OSSCustomer mOssUser;
    /**
     * Cleared together in getDealerDepartment and set as each request finishes.
     * finishAllDealerData and onViewCreated only go on when all three are true.
     */
    boolean allDealerTimeSlotsAcquired;
    boolean allDealerAdvisorsAcquired;
    boolean allDealerTransportOptionsAcquired;
    /**
     * Current picks. saveToOSSHost copies the advisor and the transport option to the host. The
     * date it sends is re-parsed from the day and time fields, not read from
     * currentlySelectedApptTime.
     */
    OSSAdvisor currentlySelectedAdvisor;
    OSSTimeSegment currentlySelectedApptTime;
    OSSTransportation currentlySelectedTransportOption;
    private CallToActionButton mBtnContinue;
    private CustomFontEditText serviceAdvisor;
    private CustomFontEditText scheduleSelector;
    private CustomFontEditText appointmentPreference;
    private CustomFontEditText appointmentTimePreference;
    private View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picks are written to the host before the confirmation screen is requested, so
            // that screen sees the final advisor, option and date.
            if (mBtnContinue.isEnabled()) {
                saveToOSSHost();
                mOssHostInterface.showConfirmationFragment();
            }
        }
    };
    private YourDealerActivity activity;
    FCAOSSClient fcaossClient;
    private UserManagerInterface mCurrentUser;
    protected OSSHostInterface mOssHostInterface;
    private View.OnClickListener serviceAdvisorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing while allDealerAdvisors is null, which is still the case after the
            // advisors request fails. The extra leading entry shifts every advisor by one, so
            // advisor i is shown at position i + 1.
            if (allDealerAdvisors != null) {
                String[] advisors = new String[allDealerAdvisors.getServiceAdvisors().size() + 1];
                advisors[0] = getString(R.string.OSS_Date_Select_Advisor_Default); //first is 'select advisor'
                for (int i = 0; i < allDealerAdvisors.getServiceAdvisors().size(); i++) {
                    advisors[i + 1] = allDealerAdvisors.getServiceAdvisors().get(i).getName();
                }
                alertDialog = AlertDialogUtil.showListDialog(activity, R.string.OSS_Date_Advisors_List_Title, advisors, R.string.App_Button_Cancel, advisorDialogOnTouchListener, cancelListener);
            }
        }
    };
    private AlertDialog alertDialog;
    /**
     * Shared by every list dialog here. It dismisses whichever dialog was stored last in
     * alertDialog, because each listener stores the dialog it opens there.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            alertDialog.dismiss();
        }
    };
    private DialogInterface.OnClickListener advisorDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Position 0 restores the dealer-wide segments, transport map and day list at once.
            // Any other position maps back to advisor which - 1 and starts an asynchronous fetch,
            // so the clearing below runs before that advisor's slots arrive.
            if (which == 0) {
                currentlySelectedAdvisor = null;
                currentlySelectedTimeSlots = allDealerTimeSlots.getAllAvailableSegments();
                serviceAdvisor.setText(getString(R.string.OSS_Date_Select_Advisor_Default));

                populateCurrentTransportOptionsAndSegments(currentlySelectedTimeSlots);
                setUpAdvisorTimeSlots(currentlySelectedTimeSlots);
            } else {
                currentlySelectedAdvisor = allDealerAdvisors.getServiceAdvisors().get(which - 1);
                serviceAdvisor.setText(currentlySelectedAdvisor.getName());
                getSelectedAdvisorTimeSlots();
            }
            // With a single option the preference text stays. With more options the user has to
            // choose again before a day can be picked, because the day list depends on the option.
            if(currentDealerTransportOptions.size() > 1) {
                appointmentPreference.setText("");
                scheduleSelector.setEnabled(false);
            }
            appointmentTimePreference.setText("");
            scheduleSelector.setText("");
            appointmentTimePreference.setEnabled(false);
            mBtnContinue.setEnabled(false);


            // Both date fields were just cleared, so getSelectedTime parses a lone space, fails
            // and sends a null date to the host along with the new advisor.
            saveToOSSHost();
        }
    };
    private View.OnClickListener scheduleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows the days from the latest generateAvailableDays call for the current working
            // list.
            alertDialog = AlertDialogUtil.showListDialog(activity,
                    R.string.OSS_Date_Day_List_Title,
                    daysAvailable,
                    R.string.App_Button_Cancel,
                    scheduleDayDialogOnTouchListener,
                    cancelListener);
        }
    };
    private DialogInterface.OnClickListener scheduleDayDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The index is checked against the array. The first segment whose formatted day equals
            // the chosen text becomes currentlySelectedApptTime, and it stays null if no segment
            // matches.
            if (which < daysAvailable.length && which >= 0) {
                currentlySelectedApptTime = null;
                if (currentlySelectedTimeSlots != null) {
                    for (OSSTimeSegment segment : currentlySelectedTimeSlots) {
                        if (getMainDateOfAppointment(segment.getTime()).equals(daysAvailable[which])) {
                            currentlySelectedApptTime = segment;
                            break;
                        }
                    }
                }
                scheduleSelector.setText(daysAvailable[which]);
                // A new day invalidates any chosen time, so the time field is cleared and enabled
                // again, and Continue waits for a time pick.
                mBtnContinue.setEnabled(false);

                appointmentTimePreference.setEnabled(true);
                appointmentTimePreference.setText("");
                saveToOSSHost();
            }
        }
    };
    private View.OnClickListener scheduleTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Recomputed from the day field's text each time the dialog opens, so the times follow
            // the latest day and working list.
            timesFromDays = getTimesByDay(scheduleSelector.getText().toString());
            alertDialog = AlertDialogUtil.showListDialog(activity,
                    R.string.OSS_Date_Time_List_Title,
                    timesFromDays,
                    R.string.App_Button_Cancel,
                    scheduleTimeDialogOnTouchListener,
                    cancelListener);
        }
    };
    private View.OnClickListener appointmentPrefListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dialog positions match currentDealerTransportOptions indexes, and
            // preferenceDialogOnTouchListener relies on that.
            String[] options = new String[currentDealerTransportOptions.size()];
            for (int i = 0; i < options.length; i++) {
                options[i] = currentDealerTransportOptions.get(i).getDescription();
            }
            alertDialog = AlertDialogUtil.showListDialog(activity,
                    R.string.OSS_Date_Transport_List_Title,
                    options,
                    R.string.App_Button_Cancel,
                    preferenceDialogOnTouchListener,
                    cancelListener);
        }
    };
    private DialogInterface.OnClickListener scheduleTimeDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Picking a time is the last step, so Continue is enabled only here. The save now has
            // a full day and time to parse into a date.
            if (which < timesFromDays.length && which >= 0) {
                appointmentTimePreference.setText(timesFromDays[which]);
                mBtnContinue.setEnabled(true);
                saveToOSSHost();
            }
        }
    };
    private OssFooterView mOssFooterView;
    private CustomFontTextView mTxvVehicleContactInfo;
    private OSSVehicle mCurrentVehicle;
    private String mVIN;
    private CustomFontTextView mDealerName;
    private CustomFontTextView mDealerAddress;
    private CustomFontTextView mDealerCity;
    private CustomFontTextView mDealerPhoneNumber;
    private PelvizoDealer favDealer;
    private View.OnClickListener phoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dials the dealer's main phone value. The not-supported message is formatted with
            // that same number.
            Util.makePhoneCallIntent(favDealer.getPhone(), activity, String.format(getString(R.string.PhoneCall_NotSupported_FindADealer_Body), favDealer.getPhone()), null);
        }
    };
    private DialogInterface.OnClickListener preferenceDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The position indexes the same list that built the dialog.
            currentlySelectedTransportOption = currentDealerTransportOptions.get(which);
            appointmentPreference.setText(currentlySelectedTransportOption.getDescription());
            mBtnContinue.setEnabled(false);

            appointmentTimePreference.setEnabled(false);
            scheduleSelector.setEnabled(true);
            appointmentTimePreference.setText("");
            scheduleSelector.setText("");
            // Narrows the working segments to those that offer this option, then rebuilds the day
            // list from them. Day and time were cleared above because they may not exist for the
            // new option.
            currentlySelectedTimeSlots = segmentsByTransportationOption.get(currentlySelectedTransportOption.getCode());

            generateAvailableDays();

            saveToOSSHost();
        }
    };

    /**
     * Map of transportation options and segments
     */
    HashMap<String, ArrayList<OSSTimeSegment>> segmentsByTransportationOption;
    private OssVehicleContactInfoView mVehicleContactView;
    private OssServiceRepairView mServiceRepairView;
    private CustomFontTextView subTotalTV;
    private CustomFontTextView salesTaxTv;
    private CustomFontTextView estimateTotalTv;
    PelvizoApp pelvizoApp;

    /**
     * Slot names containing this text describe a transportation option. The text after the last
     * colon is the option code, so a name ending in ':ABC' yields the code ABC.
     */
    public static final String TRANSPORTATION_OPTION_KEY = "transportation-options";

    /**
     * Created on first use. Its weekday, month abbreviation, two-digit day and year text is parsed
     * back in getTimesByDay.
     */
    SimpleDateFormat getDayFormat() {
        if (dayFormat == null)
            dayFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");
        return dayFormat;
    }

    /**
     * Used both for the time dialog entries and for restoring a saved time into the time field.
     */
    SimpleDateFormat getTimeFormat() {
        if (timeFormat == null)
            timeFormat = new SimpleDateFormat("h:mm a");
        return timeFormat;
    }

    /**
     * The day pattern plus a space plus a time, which matches what getSelectedTime builds from the
     * two fields.
     */
    SimpleDateFormat getFullDateFormat() {
        if (fullDateFormat == null)
            fullDateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy hh:mm a");
        return fullDateFormat;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host has to be a YourDealerActivity, which also serves as the OSS host interface.
        // Any other context fails the cast, and the failure is rethrown as a ClassCastException
        // with a message.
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
        // Android calls onAttach before onCreate, so mOssHostInterface is already set for these
        // host reads.
        pelvizoApp = PelvizoApp.getInstance();
        fcaossClient = FCAOSSClient.getInstance();  // Create instance of FCA client
        favDealer = mOssHostInterface.getFavDealer();
        mCurrentUser = PelvizoApp.getInstance().getCurrentUser();
        mOssUser = mOssHostInterface.getOssCurrentUser();
        mCurrentVehicle = mOssHostInterface.getOssCurrentVehicle();
        // A missing VIN becomes an empty string, so onViewCreated's TextUtils.isEmpty check
        // chooses the text without a VIN line.
        mVIN = mOssHostInterface.getOssCurrentVehicle().getVin() != null ? mOssHostInterface.getOssCurrentVehicle().getVin() : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_oss_date_time, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Toolbar
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.OSS_Date_Header_Title), getString(R.string.OSS_Date_Header_Title_Heading), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);

        ((CustomFontTextView) view.findViewById(R.id.account_details_icon_left_text)).setVisibility(View.GONE);
        ((ImageView) view.findViewById(R.id.account_details_icon_left_check)).setVisibility(View.VISIBLE);
        ((CustomFontTextView) view.findViewById(R.id.account_details_icon_center_text)).setVisibility(View.GONE);
        ((ImageView) view.findViewById(R.id.account_details_icon_center_check)).setVisibility(View.VISIBLE);
        // Marks progress in the header: the first two steps show check icons and the third icon is
        // tinted in the brand color.
        ImageView dateCurrent = view.findViewById(R.id.icon3);
        dateCurrent.setVisibility(View.VISIBLE);
        dateCurrent.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));
        ((CustomFontTextView) view.findViewById(R.id.account_details_date_tv)).setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        ((CustomFontTextView) view.findViewById(R.id.account_details_icon_right_text)).setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        // Continue Btn
        mBtnContinue = (CallToActionButton) view.findViewById(R.id.btn_frg_oss_date_time_continue);
        mBtnContinue.setPageName(getString(R.string.date_time));
        mBtnContinue.setOnClickListener(continueListener);
        // Continue starts disabled. It is enabled only when a time is picked or restored in
        // fillSpinners.
        mBtnContinue.setEnabled(false);

        // Vehicle Info
        mVehicleContactView = (OssVehicleContactInfoView) view.findViewById(R.id.vw_vhl_cnt_info_frg_oss_date_time);
        mVehicleContactView.showTickIcon(View.VISIBLE);
        mVehicleContactView.showEditButton(View.VISIBLE);
        mVehicleContactView.setHeadingColor(getResources().getColor(R.color.grey_4));

        // Footer
        mOssFooterView = (OssFooterView) view.findViewById(R.id.vw_frg_oss_service_repair_footer);
        mOssFooterView.hideServiceRepairView(View.GONE);
        mOssFooterView.hideDateTimeView(View.GONE);
        mTxvVehicleContactInfo = (CustomFontTextView) view.findViewById(R.id.txv_frg_date_time_vehicle_contact_info);
        // Falls back from the OSS profile phone to the user's home, mobile and then work number.
        // Each step is taken only while the number is still empty and a current user exists.
        String userPhoneNumber = mOssUser.getPhoneNumber();
        if ((userPhoneNumber == null || TextUtils.isEmpty(userPhoneNumber)) && mCurrentUser != null) {
            userPhoneNumber = mCurrentUser.getUserHomePhoneNumber();
        }
        if ((userPhoneNumber == null || TextUtils.isEmpty(userPhoneNumber)) && mCurrentUser != null) {
            userPhoneNumber = mCurrentUser.getUserMobilePhoneNumber();
        }
        if ((userPhoneNumber == null || TextUtils.isEmpty(userPhoneNumber)) && mCurrentUser != null) {
            userPhoneNumber = mCurrentUser.getUserWorkPhoneNumber();
        }
        // With a VIN the summary includes a VIN line; otherwise the same lines appear without it.
        // The mileage comes from the host's appointment request object.
        if (!TextUtils.isEmpty(mVIN)) {
            String vehicleContactInfo = mCurrentVehicle.getVehicleName() + "\n"
                    + mCurrentVehicle.getSpecification() + "\nVIN: "
                    + mCurrentVehicle.getVin() + "\n"
                    + mOssHostInterface.getApptRequestObject().getMileage().getValue() + " "
                    + getResources().getString(R.string.miles) + "\n"
                    + mOssUser.getFirstName() + " " + mOssUser.getLastName() + "\n"
                    + mOssUser.getEmail() + "\n"
                    + Util.formatPhoneNumber(userPhoneNumber);
            mTxvVehicleContactInfo.setText(vehicleContactInfo);
        } else {
            String vehicleContactInfo = mCurrentVehicle.getVehicleName() + "\n"
                    + mCurrentVehicle.getSpecification() + "\n"
                    + mOssHostInterface.getApptRequestObject().getMileage().getValue() + " "
                    + getResources().getString(R.string.miles) + "\n"
                    + mOssUser.getFirstName() + " " + mOssUser.getLastName() + "\n"
                    + mOssUser.getEmail() + "\n"
                    + Util.formatPhoneNumber(userPhoneNumber);
            mTxvVehicleContactInfo.setText(vehicleContactInfo);
        }
        //Dynamic fields
        mServiceRepairView = (OssServiceRepairView) view.findViewById(R.id.vw_service_repair_frg_oss_date_time);
        mServiceRepairView.showTickIcon(View.VISIBLE);
        mServiceRepairView.showEditButton(View.VISIBLE);
        mServiceRepairView.setHeadingColor(getResources().getColor(R.color.grey_4));

        // Service Repair
        subTotalTV = (CustomFontTextView) view.findViewById(R.id.txv_oss_date_time_subtotal);
        salesTaxTv = (CustomFontTextView) view.findViewById(R.id.txv_oss_date_time_salestax);
        estimateTotalTv = (CustomFontTextView) view.findViewById(R.id.txv_oss_date_time_estimate_total);

        // Dealer details
        mDealerName = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_date_time_dealer_name);
        mDealerAddress = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_date_time_dealer_address);
        mDealerCity = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_date_time_dealer_city);
        mDealerPhoneNumber = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_date_time_dealer_phonenumber);
        setDealerDetails();

        // edittext for all selectors
        serviceAdvisor = (CustomFontEditText) view.findViewById(R.id.edt_frg_oss_date_time_advisor_selector);
        // Saved state is off for these four fields, so Android does not restore old text when the
        // view is recreated. Their text comes only from fillSpinners and the dialog handlers.
        serviceAdvisor.setSaveEnabled(false);
        scheduleSelector = (CustomFontEditText) view.findViewById(R.id.edt_frg_oss_date_time_date_selector);
        scheduleSelector.setSaveEnabled(false);
        appointmentPreference = (CustomFontEditText) view.findViewById(R.id.edt_frg_oss_date_time_appointment_preference);
        appointmentPreference.setSaveEnabled(false);
        appointmentTimePreference = (CustomFontEditText) view.findViewById(R.id.edt_frg_oss_date_time_time_selector);
        appointmentTimePreference.setSaveEnabled(false);

        // Populate Services
        if (allDealerAdvisorsAcquired && allDealerTimeSlotsAcquired && allDealerTransportOptionsAcquired && lastSelectedServices != null && lastSelectedServices.equals(mOssHostInterface.getApptRequestObject().getServices())) {
            fillSpinners(); // FILLING ALL SPINNERS, which includes getting the transportation option, advisor.
        } else {
            // Runs only when an earlier load exists. The host copies are cleared as well, so
            // fillSpinners cannot restore picks made for the old services.
            if (lastSelectedServices != null && !lastSelectedServices.equals(mOssHostInterface.getApptRequestObject().getServices())) {
                //then the services changed, so reset the previous selections.
                currentlySelectedAdvisor = null;
                mOssHostInterface.setApptAdvisor(null);
                currentlySelectedTimeSlots = null;
                currentlySelectedApptTime = null;
                mOssHostInterface.setApptDate(null);
                currentlySelectedTransportOption = null;
                mOssHostInterface.setApptTransportationOption(null);
            }
            getDealerDepartment(); // The first thing on this screen is to get department details
        }
        setServiceRepair(view);

        // OSS listeners
        mVehicleContactView.setVehicleContactInfoListener(this);
        mServiceRepairView.setServiceRepairListener(this);
    }

    @Override
    public void onStop() {
        // Cancel all requests
        fcaossClient.cancelAllRequests(activity, getLoggingTag());
        // Cancels every client request issued under this fragment's logging tag when the fragment
        // stops.
        super.onStop();
    }

    @Override
    public void onVehicleContactInfoEditBtnClick() {
        String[] fragmentNameToKeep = new String[]{"tag_fragment_date_time", "tag_fragment_service_repair"};
        // Passes the two tags to keep, together with the array's length, to the host, which
        // removes fragments back to them.
        mOssHostInterface.removeFragmentToSpecificFragment(fragmentNameToKeep, 2);
    }

    @Override
    public void onServiceRepairEditBtnClick() {
        // Going back from here returns to the previous step of the flow.
        pelvizoFragmentCallback.goBack();
    }

    private void setServiceRepair(View view) {
        OSSVehicle vehicle = mOssHostInterface.getOssCurrentVehicle();
        OSSSelectedServicesSorted selectedServicesSorted = mOssHostInterface.getApptRequestServices();
        OSSServicesPriceSummary servicesPriceSummary = mOssHostInterface.getApptRequestedServicesSummary();
        LinearLayout serviceRepairListContainer = (LinearLayout) view.findViewById(R.id.ll_frg_date_time_service_repair_container);
        View verticalDivider = view.findViewById(R.id.vs_frg_date_time_service_repair_divider);

        // Prices and service rows are shown only when the vehicle, the sorted services and the
        // summary all exist. Otherwise the totals show zero and the list and its divider are
        // hidden.
        if (vehicle != null && selectedServicesSorted != null && servicesPriceSummary != null) {
            // Subtotal is the total minus both tax parts, and sales tax is their sum. A total of
            // 110 with taxes of 6 and 4 shows 100 and 10. A company car shows 0 in all three.
            subTotalTV.setText(Util.formatNumber(vehicle.isCompanyCar ? 0.0f : (servicesPriceSummary.getTotal() - servicesPriceSummary.getTaxes() - servicesPriceSummary.getTaxesGt())));
            salesTaxTv.setText(Util.formatNumber(vehicle.isCompanyCar ? 0.0f : (servicesPriceSummary.getTaxesGt() + servicesPriceSummary.getTaxes())));
            estimateTotalTv.setText(Util.formatNumber(vehicle.isCompanyCar ? 0.0f : servicesPriceSummary.getTotal()));

            // Rows are added in three groups, repairs, then factory-required and then
            // dealer-recommended services, each as a name and price row in the container.
            if (selectedServicesSorted.getSelectedRepairs().size() > 0) {
                for (OSSService.Repair selectedRepair : selectedServicesSorted.getSelectedRepairs()) {
                    OssServiceRepairItemView repairItemView = new OssServiceRepairItemView(getContext());
                    repairItemView.setServiceRepairItemData(selectedRepair.getName(), selectedRepair.getPrice());
                    serviceRepairListContainer.addView(repairItemView);
                }
            }

            if (selectedServicesSorted.getSelectedFactoryRequiredServices().size() > 0) {
                for (OSSService.FactoryRequired selectedFactoryRequiredService : selectedServicesSorted.getSelectedFactoryRequiredServices()) {
                    OssServiceRepairItemView repairItemView = new OssServiceRepairItemView(getContext());
                    repairItemView.setServiceRepairItemData(selectedFactoryRequiredService.getName(), selectedFactoryRequiredService.getPrice());
                    serviceRepairListContainer.addView(repairItemView);
                }
            }


            if (selectedServicesSorted.getSelectedDealerRecommendedServices().size() > 0) {
                for (OSSService.DealerRecommended selectedDealerRecommendedService : selectedServicesSorted.getSelectedDealerRecommendedServices()) {
                    OssServiceRepairItemView repairItemView = new OssServiceRepairItemView(getContext());
                    repairItemView.setServiceRepairItemData(selectedDealerRecommendedService.getName(), selectedDealerRecommendedService.getPrice());
                    serviceRepairListContainer.addView(repairItemView);
                }
            }
        } else {
            subTotalTV.setText(Util.formatNumber(0.0f));
            salesTaxTv.setText(Util.formatNumber(0.0f));
            estimateTotalTv.setText(Util.formatNumber(0.0f));
            verticalDivider.setVisibility(View.GONE);
            serviceRepairListContainer.setVisibility(View.GONE);
        }
    }

    private void setDealerDetails() {
        mDealerName.setText(favDealer.getName());
        mDealerAddress.setText(favDealer.getAddress());
        // City, state and formatted zip code on one line, with two spaces before the zip.
        mDealerCity.setText(favDealer.getCity() + ", " + favDealer.getState() + "  " + Util.formatZipCode(favDealer.getZipCode()));
        // Shows the first non-empty number among main, sales, service, parts and body shop. If all
        // are empty, null goes to the formatter.
        String phoneNumber = null;
        if (!TextUtils.isEmpty(favDealer.getPhone())) {
            phoneNumber = favDealer.getPhone();
        } else if (!TextUtils.isEmpty(favDealer.getSalesPhone())) {
            phoneNumber = favDealer.getSalesPhone();
        } else if (!TextUtils.isEmpty(favDealer.getServicePhone())) {
            phoneNumber = favDealer.getServicePhone();
        } else if (!TextUtils.isEmpty(favDealer.getPartsPhone())) {
            phoneNumber = favDealer.getPartsPhone();
        } else if (!TextUtils.isEmpty(favDealer.getBodyShopPhone())) {
            phoneNumber = favDealer.getBodyShopPhone();
        }
        mDealerPhoneNumber.setText(Util.formatPhoneNumber(phoneNumber));
        mDealerPhoneNumber.setOnClickListener(phoneListener);
    }

    /**
     * Services the current dealer data was loaded for. onViewCreated compares it with the host's
     * services to choose between reusing and reloading.
     */
    OSSSelectedServicesSorted lastSelectedServices;

    private void getDealerDepartment() {
        // Prefers the services on the appointment request object and falls back to the host's
        // sorted services.
        lastSelectedServices = mOssHostInterface.getApptRequestObject().getServices();
        if (lastSelectedServices == null)
            lastSelectedServices = mOssHostInterface.getApptRequestServices();

        // Clearing the flags makes finishAllDealerData wait for the three requests started after
        // this response.
        allDealerTimeSlotsAcquired = allDealerAdvisorsAcquired = allDealerTransportOptionsAcquired = false;

        // The sorted services are merged into one request body. The department returned holds the
        // links used for time segments, advisors and transportation options.
        fcaossClient.getDealerDepartmentForServices(pelvizoApp.getFCAEnvironment(), activity, getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(), new OSSSelectedServicesMerged(lastSelectedServices), new FCAAsyncCallback<OSSDealerDepartment, FCAClientException>() {
            @Override
            public void start() {
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(OSSDealerDepartment dealerDepartment) {
                // The department is stored before the three requests start, because each request
                // reads one of its links. They run side by side and can finish in any order.
                OssDateTimeFragmentNew.this.dealerDepartment = dealerDepartment;
                mOssHostInterface.setOssDealerDepartment(dealerDepartment);
                getAllDealerTimeSlots();
                getAllDealerAdvisors();
                getAllDealerTransportOptions();
            }

            @Override
            public void failure(FCAClientException error) {
                // Hides the progress first, then shows a generic error whose button restarts the
                // whole load from the department request.
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        mOssHostInterface.showGenericErrorMessage(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getDealerDepartment();
                            }
                        });
                    }
                });
            }

            @Override
            public void complete() {

            }
        });
    }

    /**
     * Removes whole days rather than single times. Days are compared as month-day-year text, so
     * one other appointment at 2 PM drops every segment on that day.
     */
    private OSSTimeSegmentCollection filterSegmentsByCurrentAppointments(OSSTimeSegmentCollection alldTimeSegmentCollection) {
        OSSTimeSegmentCollection finalSegments = new OSSTimeSegmentCollection();
        ArrayList<OSSTimeSegment> availableSegments = new ArrayList<>();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy");
        ArrayList<String> fullDatesScheduledForAppointment = new ArrayList<>();
        List<OSSApptInfo> apptInfolist = mOssHostInterface.getFavDealer().getApptInfo();
        if (apptInfolist != null) {
            for (OSSApptInfo apptInfo : apptInfolist) {
                // The appointment id is the text after the last slash of its link. The appointment
                // being edited is skipped, so its own day stays available.
                String[] hrefComponents = apptInfo.getAppointmentLink().getHref().split("/");
                String id = hrefComponents[hrefComponents.length - 1]; // getting only the appt id

                /**
                 * first check to see if it is the original appointment and if so, do not remove the date and time.
                 */
                if (!id.equals(mOssHostInterface.getAppointmentId())) {
                    fullDatesScheduledForAppointment.add(simpleDateFormat.format(apptInfo.getScheduledTime()));
                }
            }
        }

        // A null collection or segment list yields an empty collection that is not null.
        if (alldTimeSegmentCollection != null && alldTimeSegmentCollection.getAllAvailableSegments() != null) {
            for (OSSTimeSegment availableSegment : alldTimeSegmentCollection.getAllAvailableSegments()) {
                if (!fullDatesScheduledForAppointment.contains(simpleDateFormat.format(availableSegment.getTime()))) {
                    availableSegments.add(availableSegment);
                }
            }
        }

        finalSegments.setSegments(availableSegments);
        return finalSegments;
    }

    /**
     * Thirty days in milliseconds, 30 × 86,400,000 = 2,592,000,000. It ends the request window,
     * which starts at the current time.
     */
    static final long thirtyDays = 2592000000L;

    private void getAllDealerTimeSlots() {
        fcaossClient.getDealerTimeSegmentsFromOSSLink(pelvizoApp.getFCAEnvironment(), activity, getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(), dealerDepartment.getTimeSegmentsLink(), new Date(), new Date(System.currentTimeMillis() + thirtyDays), new FCAAsyncCallback<OSSTimeSegmentCollection, FCAClientException>() {
            @Override
            public void start() {


            }

            @Override
            public void success(OSSTimeSegmentCollection result) {
                // Filters out days with other appointments, makes the dealer-wide list current,
                // builds the day list and then checks whether the other two requests are done.
                allDealerTimeSlots = filterSegmentsByCurrentAppointments(result);
                currentlySelectedTimeSlots = allDealerTimeSlots.getAllAvailableSegments();
                allDealerTimeSlotsAcquired = true;
                generateAvailableDays();
                finishAllDealerData();

            }

            @Override
            public void failure(FCAClientException error) {
                // Hides the progress and offers a retry of this request only. The acquired flag
                // stays false, so the pickers keep waiting.
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        mOssHostInterface.showGenericErrorMessage(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getAllDealerTimeSlots();
                            }
                        });
                    }
                });


            }

            @Override
            public void complete() {

            }
        });
    }

    private void insertEditDateIntoTimeSlots() {
        // Applies when editing an appointment and the visible advisor and transport texts match
        // the original ones. The original date is then put back into the working list, so its time
        // can be chosen again.
        if (mOssHostInterface.getOriginalAdvisor() != null && mOssHostInterface.getOriginalTransportationOption() != null) {
            if (serviceAdvisor.getText().toString().equals(mOssHostInterface.getOriginalAdvisor().getName()) && appointmentPreference.getText().toString().equals(mOssHostInterface.getOriginalTransportationOption().getDescription())) {
                Date originalDate = mOssHostInterface.getOriginalApptDate();
                if (originalDate != null) {
                    //then add it to all timeSegments at the time slot
                    int position = currentlySelectedTimeSlots.size();
                    for (int i = 0; i < currentlySelectedTimeSlots.size(); i++) {
                        Date segDate = currentlySelectedTimeSlots.get(i).getTime();

                        if (originalDate.compareTo(segDate) == 0) {
                            //then we already have it, just return
                            return;
                        } else if (originalDate.compareTo(segDate) < 0) {
                            position = i;
                            break;
                        }
                    }
                    //does not have the date, so add it
                    OSSTimeSegment addedSegment = new OSSTimeSegment();
                    // The new segment carries the original time and is marked available.
                    addedSegment.setTime(originalDate);
                    addedSegment.setAvailable(true);

                    currentlySelectedTimeSlots.add(position, addedSegment);
                    int length = currentlySelectedTimeSlots.size();
                }
            }
        }
    }


    private void generateAvailableDays() {
        // Reads the working field, not a parameter. When that list is null or empty, daysAvailable
        // keeps its previous value.
        Date[] datesAvailable = new Date[0];
        if (currentlySelectedTimeSlots != null) {
            datesAvailable = new Date[currentlySelectedTimeSlots.size()];
            for (int i = 0; i < datesAvailable.length; i++) {
                datesAvailable[i] = currentlySelectedTimeSlots.get(i).getTime();
            }
        }

        if (datesAvailable.length > 0) {
            daysAvailable = getUniqueDays(datesAvailable);
        }
    }

    private void getAllDealerAdvisors() {
        fcaossClient.getDealerAdvisorsFromOSSLink(pelvizoApp.getFCAEnvironment(), activity, getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(), dealerDepartment.getAdvisorsLink(), new FCAAsyncCallback<OSSAdvisorCollection, FCAClientException>() {
            @Override
            public void start() {

            }

            @Override
            public void success(OSSAdvisorCollection result) {
                // On failure allDealerAdvisors stays null, so the advisor picker does nothing.
                allDealerAdvisors = result;

            }

            @Override
            public void failure(FCAClientException error) {
                AlertDialogUtil.showDefaultDialog(activity, R.string.OSS_Date_No_Advisors, R.string.OSS_DateTime_Advisors_Error, R.string.App_Button_Ok, R.string.App_Button_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null, PelvizoApp.getInstance().getCurrentBrand(), true);

            }

            @Override
            public void complete() {
                // The acquired flag is set in complete, not in success.
                allDealerAdvisorsAcquired = true;
                finishAllDealerData();
            }
        });
    }

    private void getAllDealerTransportOptions() {
        fcaossClient.getDealerTransportationOptionsFromOSSLink(pelvizoApp.getFCAEnvironment(), activity, getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(), dealerDepartment.getTransportationOptionsLink(), new FCAAsyncCallback<OSSTransportationCollection, FCAClientException>() {
            @Override
            public void start() {

            }

            @Override
            public void success(OSSTransportationCollection allDealerTransportOptions) {
                // On failure the collection stays null, so transportationFromCode finds no option
                // and no slot is kept.
                OssDateTimeFragmentNew.this.allDealerTransportOptions = allDealerTransportOptions;
            }

            @Override
            public void failure(FCAClientException error) {
                AlertDialogUtil.showDefaultDialog(activity, R.string.OSS_Date_No_Transportion_Available, R.string.OSS_DateTime_Transportation_Error, R.string.App_Button_Ok, R.string.App_Button_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null, PelvizoApp.getInstance().getCurrentBrand(), true);

            }

            @Override
            public void complete() {
                // As with advisors, readiness is marked in complete, not in success.
                allDealerTransportOptionsAcquired = true;
                finishAllDealerData();
            }
        });
    }


    /**
     * A linear search by code among the dealer's options. It returns null when the collection is
     * missing or no code matches, and the caller then skips that slot.
     */
    private OSSTransportation transportationFromCode(String code) {
        if (allDealerTransportOptions != null) {
            for (OSSTransportation option : allDealerTransportOptions.getOptions()) {
                if (option.getCode().equals(code)) {
                    return option;
                }
            }
        }
        return null;
    }

    private void populateCurrentTransportOptionsAndSegments(ArrayList<OSSTimeSegment> allSegments) {
        //populate the currentDealerTransportOptions
        currentDealerTransportOptions = new ArrayList<>();
        segmentsByTransportationOption = new HashMap<>();

        for (OSSTimeSegment segment : allSegments) {
            for (OSSTimeSlot slot : segment.getSlots()) {
                // Only transportation slots with a positive count are used. A segment with slots
                // for two options is listed under both codes.
                if (slot.getName().contains(TRANSPORTATION_OPTION_KEY) && slot.getCount() > 0) {
                    String[] components = slot.getName().split(":");
                    String code = components[components.length - 1];
                    //if we don't already have the option listed, add it
                    OSSTransportation transportOption = transportationFromCode(code);
                    if (transportOption != null) {
                        // transportationFromCode returns the instance held in the dealer
                        // collection, so the same code gives the same object. contains therefore
                        // keeps each option once, in first-seen order.
                        if (!currentDealerTransportOptions.contains(transportOption)) {
                            currentDealerTransportOptions.add(transportOption);
                        }

                        //populate the segmentsByTransportOption Map
                        if (segmentsByTransportationOption.containsKey(code)) {
                            segmentsByTransportationOption.get(code).add(segment);
                        } else {
                            ArrayList<OSSTimeSegment> segmentsForThisOption = new ArrayList<>();
                            segmentsForThisOption.add(segment);
                            segmentsByTransportationOption.put(code, segmentsForThisOption);
                        }
                    }
                }
            }
        }
    }

    private void finishAllDealerData() {

        // Each of the three requests calls this. Only a call that finds all three flags set goes
        // on, and it builds the options and fills the pickers after the progress overlay is
        // hidden.
        if (allDealerAdvisorsAcquired && allDealerTimeSlotsAcquired && allDealerTransportOptionsAcquired) {
            //then we are ready to populate
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    populateCurrentTransportOptionsAndSegments(allDealerTimeSlots.getAllAvailableSegments());
                    fillSpinners();
                }
            });
        }
    }

    private void fillSpinners() {
        // Attaches the dialog listeners, then restores picks the host holds: the advisor by id,
        // the transport option by code, and the date by exact millisecond match against the
        // dealer-wide segments.
        appointmentTimePreference.setOnClickListener(scheduleTimeListener);
        appointmentPreference.setOnClickListener(appointmentPrefListener);
        scheduleSelector.setOnClickListener(scheduleListener);
        serviceAdvisor.setOnClickListener(serviceAdvisorListener);
        scheduleSelector.setEnabled(false);
        appointmentTimePreference.setEnabled(false);

        //if the advisor was chosen earlier,
        if (mOssHostInterface.getApptAdvisor() != null && allDealerAdvisors != null) {
            for (OSSAdvisor advisor : allDealerAdvisors.getServiceAdvisors()) {
                if (advisor.getId() == mOssHostInterface.getApptAdvisor().getId()) {
                    currentlySelectedAdvisor = advisor;
                    break;
                }
            }
        }

        if (mOssHostInterface.getApptTransportationoption() != null) {
            for (OSSTransportation transportation : currentDealerTransportOptions) {
                if (transportation.getCode().equals(mOssHostInterface.getApptTransportationoption().getCode())) {
                    currentlySelectedTransportOption = transportation;

                    // A restored option allows a day to be picked right away.
                    scheduleSelector.setEnabled(true);
                    break;
                }
            }
        }

        if (mOssHostInterface.getApptDate() != null) {
            Date savedDate = mOssHostInterface.getApptDate();
            currentlySelectedApptTime = null;

            for (OSSTimeSegment timeSegment : allDealerTimeSlots.getAllAvailableSegments()) {
                if (timeSegment.getTime().getTime() == savedDate.getTime()) {
                    currentlySelectedApptTime = timeSegment;
                    appointmentTimePreference.setEnabled(true);
                    break;
                }
            }
            // A saved date missing from the loaded segments is still shown through a new segment
            // built from it, so an edited appointment keeps its time.
            if (currentlySelectedApptTime == null) {
                OSSTimeSegment segment = new OSSTimeSegment();
                segment.setTime(savedDate);
                segment.setAvailable(true);
                currentlySelectedApptTime = segment;
            }
        }

        // A single option is chosen without asking.
        if (currentDealerTransportOptions.size() == 1) {
            currentlySelectedTransportOption = currentDealerTransportOptions.get(0);

        }

        if (currentlySelectedAdvisor != null) {
            serviceAdvisor.setText(currentlySelectedAdvisor.getName());
            // reuse the slots already loaded, otherwise fetch them for this advisor
            if (currentlySelectedTimeSlots != null && currentlySelectedTimeSlots != allDealerTimeSlots.getAllAvailableSegments()) {
                setUpAdvisorTimeSlots(currentlySelectedTimeSlots);
            } else {
                getSelectedAdvisorTimeSlots();
            }
        } else {
            serviceAdvisor.setText(getString(R.string.OSS_Date_Select_Advisor_Default));
        }

        // Runs after the advisor block, so the per-option segments replace the working list used
        // by the day picker.
        if (currentlySelectedTransportOption != null) {
            appointmentPreference.setText(currentlySelectedTransportOption.getDescription());
            //set the time slots to be that of the transport option
            currentlySelectedTimeSlots = segmentsByTransportationOption.get(currentlySelectedTransportOption.getCode());
            scheduleSelector.setEnabled(true);
        }
        // A restored time fills the day and time fields and enables Continue at once.
        if (currentlySelectedApptTime != null) {
            scheduleSelector.setText(getMainDateOfAppointment(currentlySelectedApptTime.getTime()));
            appointmentTimePreference.setText(getTimeFormat().format(currentlySelectedApptTime.getTime()));
            appointmentTimePreference.setEnabled(true);
            mBtnContinue.setEnabled(true);
        }

    }

    private void getSelectedAdvisorTimeSlots() {
        // currentlySelectedAdvisor must be set, because its own segments link is requested. The
        // window runs from now to thirty days ahead.
        fcaossClient.getAdvisorTimeSegmentsFromOSSLink(pelvizoApp.getFCAEnvironment(), activity, getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(), currentlySelectedAdvisor.getTimeSegmentsLink(), new Date(), new Date(System.currentTimeMillis() + thirtyDays), new FCAAsyncCallback<OSSTimeSegmentCollection, FCAClientException>() {
            @Override
            public void start() {
                pelvizoFragmentCallback.showFullPageProgress();

            }

            @Override
            public void success(final OSSTimeSegmentCollection result) {
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        // A null result shows the no-times message and resets the advisor label.
                        if (result == null) {
                            showAdvisorTimeSlotsErrorMessage();
                            serviceAdvisor.setText(getString(R.string.OSS_Date_Select_Advisor_Default));
                        } else {
                            // The advisor's segments go through the same day filter. The earliest
                            // one becomes the provisional appointment time, and the options and
                            // map are rebuilt from them before the days.
                            OSSTimeSegmentCollection finalSegmentCollection = filterSegmentsByCurrentAppointments(result);
                            currentlySelectedTimeSlots = finalSegmentCollection.getAllAvailableSegments();

                            if (currentlySelectedTimeSlots != null && !currentlySelectedTimeSlots.isEmpty()) {
                                currentlySelectedApptTime = currentlySelectedTimeSlots.get(0);
                            }
                            populateCurrentTransportOptionsAndSegments(currentlySelectedTimeSlots);

                            setUpAdvisorTimeSlots(currentlySelectedTimeSlots);
                            // Posted to the UI thread. When only one option is offered, it is
                            // picked and the working list narrows to that option's segments.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (currentDealerTransportOptions.size() == 1) {
                                        currentlySelectedTransportOption = currentDealerTransportOptions.get(0);
                                        appointmentPreference.setText(currentlySelectedTransportOption.getDescription());
                                        //set the time slots to be that of the transport option
                                        currentlySelectedTimeSlots = segmentsByTransportationOption.get(currentlySelectedTransportOption.getCode());
                                        scheduleSelector.setEnabled(true);
                                    }

                                }
                            });

                        }
                    }
                });

            }

            @Override
            public void failure(FCAClientException error) {
                // Clears the advisor here and in the host, so a failed advisor is not saved with
                // the appointment.
                currentlySelectedTimeSlots = null;
                currentlySelectedAdvisor = null;
                mOssHostInterface.setApptAdvisor(null);
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        showAdvisorTimeSlotsErrorMessage();
                        serviceAdvisor.setText(getString(R.string.OSS_Date_Select_Advisor_Default));
                    }
                });
            }

            @Override
            public void complete() {

            }
        });


    }

    private void showAdvisorTimeSlotsErrorMessage(){
        // Shared by the null, empty and failed cases of loading advisor times.
        AlertDialogUtil.showDefaultDialog(activity, R.string.OSS_Error_No_Available_Times, R.string.OSS_DateTime_Advisors_Time_Error, R.string.App_Button_Ok, R.string.App_Button_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, null, PelvizoApp.getInstance().getCurrentBrand(), true);
    }

    private void setUpAdvisorTimeSlots(ArrayList<OSSTimeSegment> selectedAdvisorTimeSegments) {
        // Only the parameter is checked. generateAvailableDays reads currentlySelectedTimeSlots,
        // so callers pass the list they just stored there. A null or empty list shows the error
        // and resets the advisor label.
        if (selectedAdvisorTimeSegments != null && !selectedAdvisorTimeSegments.isEmpty()) {
            generateAvailableDays();
        } else {
            showAdvisorTimeSlotsErrorMessage();
            serviceAdvisor.setText(getString(R.string.OSS_Date_Select_Advisor_Default));
        }
    }


    private void saveToOSSHost() {
        // Called after every change. The date is null until both the day and time fields hold text
        // that parses together.
        mOssHostInterface.setApptAdvisor(currentlySelectedAdvisor);
        mOssHostInterface.setApptTransportationOption(currentlySelectedTransportOption);
        Date selectedDate = getSelectedTime();
        mOssHostInterface.setApptDate(selectedDate);

    }

    /**
     * This method assumes that the dates are in order.
     */
    private String[] getUniqueDays(Date dateOfAppointment[]) {
        // Each date is compared with the last day added, not with every day, which is why sorted
        // input is needed. For example, 9:00 and 10:00 on one day and 8:00 on the next give two
        // entries.
        List<String> uniqueDays = new ArrayList<String>();
        Calendar gregorianCalendarUnique = GregorianCalendar.getInstance();
        if (dateOfAppointment != null && dateOfAppointment.length > 0) {
            gregorianCalendarUnique.setTime(dateOfAppointment[0]);

            uniqueDays.add(getMainDateOfAppointment(dateOfAppointment[0]));
            Date upcomingDateToCheck = dateOfAppointment[0];

            Calendar uniqueCalendar = Calendar.getInstance();
            Calendar toCheckCalendar = Calendar.getInstance();

            for (int i = 1; i < dateOfAppointment.length; i++) {
                //upcomingDateToCheck
                uniqueCalendar.setTime(upcomingDateToCheck);
                toCheckCalendar.setTime(dateOfAppointment[i]);

                // Same day means same year and same day of year, so matching days in different
                // years stay separate.
                boolean isSameDate = (uniqueCalendar.get(Calendar.YEAR) == toCheckCalendar.get(Calendar.YEAR)) && (uniqueCalendar.get(Calendar.DAY_OF_YEAR) == toCheckCalendar.get(Calendar.DAY_OF_YEAR));
                if (!isSameDate) {
                    uniqueDays.add(getMainDateOfAppointment(dateOfAppointment[i]));
                    upcomingDateToCheck = dateOfAppointment[i];
                }
            }
        }
        return uniqueDays.toArray(new String[uniqueDays.size()]);
    }

    private String getMainDateOfAppointment(Date dateOfAppointment) {
        // Its output is parsed back with the same format in getTimesByDay and compared as text in
        // the day dialog handler.
        return getDayFormat().format(dateOfAppointment);
    }

    /**
     * Returns null when the day text does not parse, for example when the day field is empty.
     */
    private String[] getTimesByDay(String formattedDate) {
        List<String> list = new ArrayList<String>();
        Date tempDateParse;
        try {
            SimpleDateFormat simpleDateFormat = getDayFormat();

            tempDateParse = simpleDateFormat.parse(formattedDate);
        } catch (ParseException e) {
            return null;
        }

        Calendar dateToSearch = GregorianCalendar.getInstance();
        dateToSearch.setTime(tempDateParse);

        Calendar timeSlotCalendar = GregorianCalendar.getInstance();
        // When editing, the original appointment time is added back first so it appears among the
        // choices.
        insertEditDateIntoTimeSlots();
        ArrayList<OSSTimeSegment> segments = currentlySelectedTimeSlots;
        for (int i = 0; i < segments.size(); i++) {
            timeSlotCalendar.setTime(segments.get(i).getTime());
            // A segment matches when its month and day of month equal those of the parsed day.
            // Each match is formatted as h:mm a, in list order.
            if (dateToSearch.get(Calendar.MONTH) == timeSlotCalendar.get(Calendar.MONTH) && dateToSearch.get(Calendar.DAY_OF_MONTH) == timeSlotCalendar.get(Calendar.DAY_OF_MONTH)) {
                list.add(getTimeFormat().format(segments.get(i).getTime()));
            }
        }
        return list.toArray(new String[list.size()]);
    }

    private Date getSelectedTime() {
        // Joins the day and time fields with a space and parses the result with the full pattern.
        // When parsing, SimpleDateFormat ignores the count of numeric pattern letters, so a time
        // like 9:30 AM from the h:mm a format still fits hh:mm a. Blank fields make the parse
        // fail, and null is returned.
        String dateFromDayAndTime = scheduleSelector.getText() + " " + appointmentTimePreference.getText();
        Date chosenDate;
        try {
            chosenDate = getFullDateFormat().parse(dateFromDayAndTime);
        } catch (ParseException e) {
            return null;
        }
        return chosenDate;
    }
}
