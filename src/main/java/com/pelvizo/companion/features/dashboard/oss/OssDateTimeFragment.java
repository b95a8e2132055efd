/*
 * Runs the date-and-time step of a service-appointment flow. It shows a vehicle and contact
 * summary, the chosen services with price totals, the dealer's details, and four pickers: advisor,
 * transportation preference, day and time. On view creation it either reuses data it already holds
 * or fetches the dealer department. Once that arrives, it issues three async requests back to
 * back: time segments for the next thirty days (minus days already booked at the dealer),
 * advisors, and transportation options. finishAllDealerData waits for all three acquired flags
 * before it groups segments by transportation code and wires the pickers. Picker choices cascade
 * from advisor to transport to day to time, and each one is pushed to the host through
 * saveToOSSHost.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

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
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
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
 * Implements both summary-view listener interfaces so the edit buttons on the vehicle/contact view
 * and the service/repair view call back into this fragment.
 */
public class OssDateTimeFragment extends OssMainFragment implements OssServiceRepairView.ServiceRepairListener, OssVehicleContactInfoView.VehicleContactInfoListener {

    /**
     * Marker in a time slot name that identifies a transportation option slot.
     */
    public static final String TRANSPORTATION_OPTION_KEY = "transportation-options";
    /**
     * Thirty days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000; it is added to the
     * current time to form the end of every time-segment query window.
     */
    final static long thirtyDays = 2592000000L;
    private CustomFontTextView mTxvVehicleContactInfo;
    private CallToActionButton mBtnContinue;
    private CustomFontEditText appointmentPreference;
    private CustomFontEditText appointmentTimePreference;
    private CustomFontEditText serviceAdvisor;
    private CustomFontTextView mDealerName, mDealerAddress, mDealerCity, mDealerPhoneNumber;
    private PelvizoDealer favDealer;
    private CustomFontEditText scheduleSelector;
    private UserManagerInterface mCurrentUser;
    private OssServiceRepairView mServiceRepairView;
    private OSSVehicle mCurrentVehicle;
    private OssVehicleContactInfoView mVehicleContactView;
    /**
     * The string that is the display version of all the available days.
     */
    String[] daysAvailable;
    /**
     * The ServiceAdvisor the user has indicated an interest in, null if nothing selected.
     */
    OSSAdvisor currentlySelectedAdvisor;
    /**
     * The TransportationOption the user has indicated an interest in, null if nothing is selected.
     */
    OSSTransportation currentlySelectedTransportOption;
    /**
     * The TimeSegment the user has indicated an interest in, null if nothing is selected.
     */
    OSSTimeSegment currentlySelectedApptTime;
    /**
     * Time slots that have been retrieved and filtered against the dealer's existing appointments.
     */
    OSSTimeSegmentCollection allDealerTimeSlots;
    /**
     * Advisors associated with this dealer
     */
    OSSAdvisorCollection allDealerAdvisors;
    /**
     * Transportation Options available at this dealer
     */
    OSSTransportationCollection allDealerTransportOptions;
    /**
     * The three acquired flags are reset to false by getDealerDepartment. The time-slot flag is
     * set only in a success callback, while the advisor and transport flags are set in complete.
     * finishAllDealerData and onViewCreated both require all three to be true.
     */
    boolean allDealerTimeSlotsAcquired;
    boolean allDealerAdvisorsAcquired;
    boolean allDealerTransportOptionsAcquired;
    /**
     * Based on the {@link #currentlySelectedAdvisor} this is either the allDealerTimeSlots or it is the specific advisors time slots.
     */
    ArrayList<OSSTimeSegment> currentlySelectedTimeSlots;
    /**
     * The TransportationOptions that are available in the current time slots (based on the selected {@link #currentlySelectedAdvisor}).
     */
    ArrayList<OSSTransportation> currentDealerTransportOptions;
    /**
     * The display times available on the selected day.
     */
    String[] timesFromDays;
    /**
     * The setting up of valid TimeSegments have a one on one mapping to a transportation Option, this maintains that
     */
    HashMap<String, ArrayList<OSSTimeSegment>> segmentsByTransportationOption;
    /**
     * The lastSelectedServices are the services that last got dealer department, stored so that when they revisit, no reason to requery
     * understanding that the dealer was not changing.
     */
    OSSSelectedServicesSorted lastSelectedServices;
    /**
     * Holds the links that the three follow-up requests read, so it must be assigned before
     * getAllDealerTimeSlots, getAllDealerAdvisors or getAllDealerTransportOptions run.
     */
    OSSDealerDepartment dealerDepartment;
    FCAOSSClient fcaossClient;
    PelvizoApp pelvizoApp;
    OSSCustomer mOssUser;
    /**
     * These three formats start null and are created by their getters on first use, so code should
     * read them through the getters rather than the fields.
     */
    public SimpleDateFormat dayFormat;
    public SimpleDateFormat timeFormat;
    public SimpleDateFormat fullDateFormat;
    private String mVIN;
    private OssFooterView mOssFooterView;
    private CustomFontTextView salesTaxTv, estimateTotalTv;
    private CustomFontTextView subTotalTV;

    /**
     * The most recently shown list dialog, kept so cancelListener can dismiss it; each picker
     * overwrites it.
     */
    private AlertDialog alertDialog;

    @Override
    protected OssMainFragment newInstance() {
        // Supplies a fresh instance of this step to the base class.
        return new OssDateTimeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Pulls shared objects from the app and the host. This requires the host to already have a
        // current vehicle, because getVin is called on it directly.
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        fcaossClient = FCAOSSClient.getInstance();
        favDealer = mOssHostInterface.getFavDealer();
        mCurrentUser = PelvizoApp.getInstance().getCurrentUser();
        mOssUser = mOssHostInterface.getOssCurrentUser();
        mCurrentVehicle = mOssHostInterface.getOssCurrentVehicle();
        // A null VIN becomes an empty string, so the TextUtils.isEmpty check in onViewCreated
        // picks the summary text without a VIN line.
        mVIN = (mOssHostInterface.getOssCurrentVehicle().getVin() != null) ? mOssHostInterface.getOssCurrentVehicle().getVin() : "";
    }

    SimpleDateFormat getDayFormat() {
        if (dayFormat == null) {
            // The day text produced here is also the key used elsewhere: day picks are matched by
            // string equality, getTimesByDay parses it back, and getSelectedTime prefixes it to
            // the time. Changing this pattern changes all of those together.
            dayFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");
        }
        return dayFormat;
    }

    SimpleDateFormat getTimeFormat() {
        if (timeFormat == null) {
            // A twelve-hour time with no leading zero and an AM/PM marker. getSelectedTime appends
            // this text after the day text before parsing.
            timeFormat = new SimpleDateFormat("h:mm a");
        }
        return timeFormat;
    }

    SimpleDateFormat getFullDateFormat() {
        if (fullDateFormat == null) {
            // Must equal the day pattern plus a space plus the time pattern so getSelectedTime can
            // parse the combined field texts. When parsing, "hh" still accepts a one-digit hour
            // written by "h".
            fullDateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy hh:mm a");
        }
        return fullDateFormat;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout only; all view lookups and data loading happen in onViewCreated.
        return inflater.inflate(R.layout.fragment_oss_date_time, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets this step's toolbar title and heading; the back button simply returns to the
        // previous step, and the right-hand toolbar button is hidden.
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.OSS_Date_Header_Title), getString(R.string.OSS_Date_Header_Title_Heading), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pelvizoFragmentCallback.goBack();
            }
        });
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);


        mBtnContinue = (CallToActionButton) view.findViewById(R.id.btn_frg_oss_date_time_continue);
        mBtnContinue.setPageName(getString(R.string.date_time));
        mBtnContinue.setOnClickListener(continueListener);
        // Continue starts disabled and is enabled only once a time is picked or a saved
        // appointment time is restored in fillSpinners.
        mBtnContinue.setEnabled(false);

        mVehicleContactView = (OssVehicleContactInfoView) view.findViewById(R.id.vw_vhl_cnt_info_frg_oss_date_time);
        // Both summary views show a tick and an edit button; their edit clicks come back through
        // the listener methods registered at the end of onViewCreated.
        mVehicleContactView.showTickIcon(View.VISIBLE);
        mVehicleContactView.showEditButton(View.VISIBLE);
        mVehicleContactView.setHeadingColor(getResources().getColor(R.color.grey_4));

        mOssFooterView = (OssFooterView) view.findViewById(R.id.vw_frg_oss_service_repair_footer);
        // The footer's service/repair and date/time sections are hidden on this step.
        mOssFooterView.hideServiceRepairView(View.GONE);
        mOssFooterView.hideDateTimeView(View.GONE);

        mTxvVehicleContactInfo = (CustomFontTextView) view.findViewById(R.id.txv_frg_date_time_vehicle_contact_info);
        // The phone line falls back from the OSS customer's number to the current user's home,
        // then mobile, then work number; the fallbacks are skipped when there is no current user.
        String userPhone = mOssUser.getPhoneNumber();
        if (TextUtils.isEmpty(userPhone) && mCurrentUser != null) {
            userPhone = mCurrentUser.getUserHomePhoneNumber();
        }
        if (TextUtils.isEmpty(userPhone) && mCurrentUser != null) {
            userPhone = mCurrentUser.getUserMobilePhoneNumber();
        }
        if (TextUtils.isEmpty(userPhone) && mCurrentUser != null) {
            userPhone = mCurrentUser.getUserWorkPhoneNumber();
        }


        // The two summary texts differ only by the VIN line; mileage comes from the host's
        // appointment request object, which must therefore already carry a mileage value.
        if (!TextUtils.isEmpty(mVIN)) {
            String content =
                    mCurrentVehicle.getVehicleName() + "\n" +
                            mCurrentVehicle.getSpecification() + "\n" +
                            "VIN: " + mCurrentVehicle.getVin() + "\n" +
                            mOssHostInterface.getApptRequestObject().getMileage().getValue() + " " + getResources().getString(R.string.miles) + "\n" +
                            mOssUser.getFirstName() + " " + mOssUser.getLastName() + "\n" +
                            mOssUser.getEmail() + "\n" +
                            Util.formatPhoneNumber(userPhone);
            mTxvVehicleContactInfo.setText(content);
        } else {
            String content =
                    mCurrentVehicle.getVehicleName() + "\n" +
                            mCurrentVehicle.getSpecification() + "\n" +
                            mOssHostInterface.getApptRequestObject().getMileage().getValue() + " " + getResources().getString(R.string.miles) + "\n" +
                            mOssUser.getFirstName() + " " + mOssUser.getLastName() + "\n" +
                            mOssUser.getEmail() + "\n" +
                            Util.formatPhoneNumber(userPhone);
            mTxvVehicleContactInfo.setText(content);
        }

        mServiceRepairView = (OssServiceRepairView) view.findViewById(R.id.vw_service_repair_frg_oss_date_time);
        mServiceRepairView.showTickIcon(View.VISIBLE);
        mServiceRepairView.showEditButton(View.VISIBLE);
        mServiceRepairView.setHeadingColor(getResources().getColor(R.color.grey_4));

        subTotalTV = (CustomFontTextView) view.findViewById(R.id.txv_oss_date_time_subtotal);
        salesTaxTv = (CustomFontTextView) view.findViewById(R.id.txv_oss_date_time_salestax);
        estimateTotalTv = (CustomFontTextView) view.findViewById(R.id.txv_oss_date_time_estimate_total);
        mDealerName = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_date_time_dealer_name);
        mDealerAddress = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_date_time_dealer_address);
        mDealerCity = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_date_time_dealer_city);
        mDealerPhoneNumber = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_date_time_dealer_phonenumber);
        // Needs the four dealer text views found just above.
        setDealerDetails();
        serviceAdvisor = (CustomFontEditText) view.findViewById(R.id.edt_frg_oss_date_time_advisor_selector);
        // setSaveEnabled(false) stops Android from restoring these fields' old text on recreation,
        // so their contents come only from fillSpinners and the picker handlers.
        serviceAdvisor.setSaveEnabled(false);
        scheduleSelector = (CustomFontEditText) view.findViewById(R.id.edt_frg_oss_date_time_date_selector);
        scheduleSelector.setSaveEnabled(false);
        appointmentPreference = (CustomFontEditText) view.findViewById(R.id.edt_frg_oss_date_time_appointment_preference);
        appointmentPreference.setSaveEnabled(false);
        appointmentTimePreference = (CustomFontEditText) view.findViewById(R.id.edt_frg_oss_date_time_time_selector);
        appointmentTimePreference.setSaveEnabled(false);


        // Skips the network when this same instance already holds all three data sets and the
        // selected services equal the ones they were fetched for; the pickers are then refilled
        // from the fields directly.
        if (allDealerAdvisorsAcquired && allDealerTimeSlotsAcquired && allDealerTransportOptionsAcquired &&
                (lastSelectedServices != null && lastSelectedServices.equals(mOssHostInterface.getApptRequestObject().getServices()))) {
            fillSpinners();
        } else {
            //If getting new services, reset the staffing info and get new.
            if (lastSelectedServices != null && !lastSelectedServices.equals(mOssHostInterface.getApptRequestObject().getServices())) {
                // The services changed since the last fetch. Advisor, slots, time and transport
                // are cleared both here and in the host, so fillSpinners does not restore choices
                // that were made for other services.
                currentlySelectedAdvisor = null;
                mOssHostInterface.setApptAdvisor(null);

                currentlySelectedTimeSlots = null;
                currentlySelectedApptTime = null;
                mOssHostInterface.setApptDate(null);

                currentlySelectedTransportOption = null;
                mOssHostInterface.setApptTransportationOption(null);
            }
            // Starts the request chain: department first, then slots, advisors and transport
            // options.
            getDealerDepartment();
        }
        // The service list and totals are built on every view creation, whichever branch ran
        // above.
        setServiceRepair(view);
        mVehicleContactView.setVehicleContactInfoListener(this);
        mServiceRepairView.setServiceRepairListener(this);
    }

    @Override
    public void onStop() {
        // Cancels this fragment's pending client requests, tagged with its logging tag. If a fetch
        // is cut off, its acquired flag stays false and the next onViewCreated fetches again.
        fcaossClient.cancelAllRequests(getActivity(), getLoggingTag());
        super.onStop();
    }

    private View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The enabled check guards the click; the current choices are written to the host
            // before the confirmation step is shown.
            if (mBtnContinue.isEnabled()) {
                saveToOSSHost();
                mOssHostInterface.showConfirmationFragment();
            }
        }
    };

    private View.OnClickListener phoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens a call to the dealer's main phone; the formatted string is the message used
            // when calls are not supported.
            Util.makePhoneCallIntent(
                    favDealer.getPhone(),
                    getActivity(),
                    String.format(getString(R.string.PhoneCall_NotSupported_FindADealer_Body),
                            favDealer.getPhone()),
                    null
            );
        }
    };

    private View.OnClickListener serviceAdvisorListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (allDealerAdvisors != null) {
                // The option list has one more entry than there are advisors: index 0 is the
                // default "any advisor" label and advisor n sits at n+1. For example, three
                // advisors give four options, and tapping index 2 selects advisor 1 in
                // advisorDialogOnTouchListener.
                String[] options = new String[allDealerAdvisors.getServiceAdvisors().size() + 1];
                options[0] = getString(R.string.OSS_Date_Select_Advisor_Default);
                for (int i = 0; i < (options.length - 1); i++) {
                    options[i + 1] = allDealerAdvisors.getServiceAdvisors().get(i).getName();
                }
                alertDialog = AlertDialogUtil.showListDialog(
                        getActivity(),
                        R.string.OSS_Date_Advisors_List_Title,
                        options,
                        R.string.App_Button_Cancel,
                        advisorDialogOnTouchListener,
                        cancelListener
                );
            }
        }
    };

    private View.OnClickListener scheduleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Lists the day strings last computed by generateAvailableDays for the current slot
            // list.
            alertDialog = AlertDialogUtil.showListDialog(
                    getActivity(),
                    R.string.OSS_Date_Day_List_Title,
                    daysAvailable,
                    R.string.App_Button_Cancel,
                    scheduleDayDialogOnTouchListener,
                    cancelListener
            );
        }
    };

    private View.OnClickListener scheduleTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Recomputes the times for whatever day text the field holds each time it is opened;
            // getTimesByDay may first insert the original appointment time into the slot list.
            timesFromDays = getTimesByDay(scheduleSelector.getText().toString());
            alertDialog = AlertDialogUtil.showListDialog(
                    getActivity(),
                    R.string.OSS_Date_Time_List_Title,
                    timesFromDays,
                    R.string.App_Button_Cancel,
                    scheduleTimeDialogOnTouchListener,
                    cancelListener
            );
        }
    };

    private View.OnClickListener appointmentPrefListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The options keep the order of currentDealerTransportOptions, so
            // preferenceDialogOnTouchListener can map the tapped index straight back into that
            // list.
            String[] options = new String[currentDealerTransportOptions.size()];
            for (int i = 0; i < options.length; i++) {
                options[i] = currentDealerTransportOptions.get(i).getDescription();
            }
            alertDialog = AlertDialogUtil.showListDialog(
                    getActivity(),
                    R.string.OSS_Date_Transport_List_Title,
                    options,
                    R.string.App_Button_Cancel,
                    preferenceDialogOnTouchListener,
                    cancelListener
            );
        }
    };

    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Dismisses the dialog stored by whichever picker opened last.
            alertDialog.dismiss();
        }
    };

    /**
     * Handles the advisor list selection; index 0 means no specific advisor.
     */
    private DialogInterface.OnClickListener advisorDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (i == 0) {
                // Resets to the whole dealer's slots, rebuilds the transport options and grouping
                // from them, then regenerates days or shows the no-times error when the list is
                // empty.
                currentlySelectedAdvisor = null;
                currentlySelectedTimeSlots = allDealerTimeSlots.getAllAvailableSegments();
                serviceAdvisor.setText(getString(R.string.OSS_Date_Select_Advisor_Default));
                populateCurrentTransportOptionsAndSegments(currentlySelectedTimeSlots);
                setUpAdvisorTimeSlots(currentlySelectedTimeSlots);
            } else {
                // Subtract one to skip the default entry. The advisor's slots arrive
                // asynchronously, so the transport check below still sees the options from before
                // the request.
                currentlySelectedAdvisor = allDealerAdvisors.getServiceAdvisors().get(i - 1);
                serviceAdvisor.setText(currentlySelectedAdvisor.getName());
                getSelectedAdvisorTimeSlots();
            }
            // With more than one transport option the preference is cleared and the day picker
            // locked until a new option is chosen; a single option stays selected.
            if (currentDealerTransportOptions.size() > 1) {
                appointmentPreference.setText("");
                scheduleSelector.setEnabled(false);
            }
            // Day and time are always cleared. saveToOSSHost then parses " " (empty day, space,
            // empty time), gets a ParseException, and stores a null date in the host.
            appointmentTimePreference.setText("");
            scheduleSelector.setText("");
            appointmentTimePreference.setEnabled(false);
            mBtnContinue.setEnabled(false);
            saveToOSSHost();
        }
    };

    private DialogInterface.OnClickListener scheduleDayDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Guards against an index outside the current day list.
            if (i < daysAvailable.length && i >= 0) {
                currentlySelectedApptTime = null;
                // Records the first segment whose day text equals the tapped day; the time picked
                // later is not matched back to a segment, because getSelectedTime rebuilds it from
                // the field texts.
                if (currentlySelectedTimeSlots != null) {
                    for (OSSTimeSegment segment : currentlySelectedTimeSlots) {
                        if (getMainDateOfAppointment(segment.getTime()).equals(daysAvailable[i])) {
                            currentlySelectedApptTime = segment;
                            break;
                        }
                    }
                }
                scheduleSelector.setText(daysAvailable[i]);
                // A new day clears the time, so continue is disabled and the saved host date
                // becomes null until a time is picked.
                mBtnContinue.setEnabled(false);
                appointmentTimePreference.setEnabled(true);
                appointmentTimePreference.setText("");
                saveToOSSHost();
            }
        }
    };

    private DialogInterface.OnClickListener scheduleTimeDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (i < timesFromDays.length && i >= 0) {
                // Picking a time completes the selection. The host receives the day text plus this
                // time, parsed by the full-date format.
                appointmentTimePreference.setText(timesFromDays[i]);
                mBtnContinue.setEnabled(true);
                saveToOSSHost();
            }
        }
    };

    private DialogInterface.OnClickListener preferenceDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // The index maps directly into currentDealerTransportOptions because
            // appointmentPrefListener built the options in that order.
            currentlySelectedTransportOption = currentDealerTransportOptions.get(i);
            appointmentPreference.setText(currentlySelectedTransportOption.getDescription());
            mBtnContinue.setEnabled(false);
            appointmentTimePreference.setEnabled(false);
            scheduleSelector.setEnabled(true);
            appointmentTimePreference.setText("");
            scheduleSelector.setText("");


            // Narrows the slots to the segments offering this transport code with a positive
            // count, then recomputes the days. If the code has no list, the slots become null and
            // the previous day list is kept.
            currentlySelectedTimeSlots = segmentsByTransportationOption.get(currentlySelectedTransportOption.getCode());
            generateAvailableDays();
            saveToOSSHost();
        }
    };

    @Override
    public void onVehicleContactInfoEditBtnClick() {
        // The host receives the tags of this step and of the service step together with a count of
        // 2, and unwinds the fragments accordingly.
        String[] tags = {
                "tag_fragment_date_time",
                "tag_fragment_service_repair"
        };
        mOssHostInterface.removeFragmentToSpecificFragment(tags, 2);
    }

    @Override
    public void onServiceRepairEditBtnClick() {
        // Editing services returns one step back, to the screen that chose them.
        pelvizoFragmentCallback.goBack();
    }


    private void setServiceRepair(View view) {
        OSSVehicle selectedVehicle = mOssHostInterface.getOssCurrentVehicle();
        OSSSelectedServicesSorted results = mOssHostInterface.getApptRequestServices();
        OSSServicesPriceSummary resultSummary = mOssHostInterface.getApptRequestedServicesSummary();
        LinearLayout servicerepair_container = (LinearLayout) view.findViewById(R.id.ll_frg_date_time_service_repair_container);
        View service_repairDivider = view.findViewById(R.id.vs_frg_date_time_service_repair_divider);

        if (selectedVehicle != null && results != null && resultSummary != null) {
            // For a company car all three amounts are zero. Otherwise subtotal = total − taxes −
            // taxesGt and tax = taxes + taxesGt; for example, a total of 110 with taxes 6 and
            // taxesGt 4 shows subtotal 100, tax 10 and total 110.
            float mSubTotalValue = selectedVehicle.isCompanyCar ? 0.00f : (resultSummary.getTotal() - resultSummary.getTaxes() - resultSummary.getTaxesGt());
            float mSalesTaxValue = selectedVehicle.isCompanyCar ? 0.00f : resultSummary.getTaxesGt() + resultSummary.getTaxes();
            float mEstimateTotalValue = selectedVehicle.isCompanyCar ? 0.00f : resultSummary.getTotal();
            subTotalTV.setText(Util.formatNumber(mSubTotalValue));
            salesTaxTv.setText(Util.formatNumber(mSalesTaxValue));
            estimateTotalTv.setText(Util.formatNumber(mEstimateTotalValue));

            // Adds one row per selected item: repairs first, then factory-required services, then
            // dealer-recommended ones. Rows are appended to whatever the container already holds.
            if (results.getSelectedRepairs().size() > 0) {
                for (OSSService.Repair repair : results.getSelectedRepairs()) {
                    OssServiceRepairItemView servicerepairView = new OssServiceRepairItemView(getContext());
                    servicerepairView.setServiceRepairItemData(repair.getName(), repair.getPrice());
                    servicerepair_container.addView(servicerepairView);
                }
            }
            if (results.getSelectedFactoryRequiredServices().size() > 0) {
                for (OSSService.FactoryRequired factoryrequired : results.getSelectedFactoryRequiredServices()) {
                    OssServiceRepairItemView servicerepairView = new OssServiceRepairItemView(getContext());
                    servicerepairView.setServiceRepairItemData(factoryrequired.getName(), factoryrequired.getPrice());
                    servicerepair_container.addView(servicerepairView);
                }
            }
            if (results.getSelectedDealerRecommendedServices().size() > 0) {
                for (OSSService.DealerRecommended dealerrecommended : results.getSelectedDealerRecommendedServices()) {
                    OssServiceRepairItemView servicerepairView = new OssServiceRepairItemView(getContext());
                    servicerepairView.setServiceRepairItemData(dealerrecommended.getName(), dealerrecommended.getPrice());
                    servicerepair_container.addView(servicerepairView);
                }
            }
        } else {
            // Missing vehicle, services or summary shows zero totals and hides the service list
            // and its divider.
            subTotalTV.setText(Util.formatNumber(0.00f));
            salesTaxTv.setText(Util.formatNumber(0.00f));
            estimateTotalTv.setText(Util.formatNumber(0.00f));
            service_repairDivider.setVisibility(View.GONE);
            servicerepair_container.setVisibility(View.GONE);
        }
    }

    private void setDealerDetails() {

        mDealerName.setText(favDealer.getName());
        mDealerAddress.setText(favDealer.getAddress());
        mDealerCity.setText(favDealer.getCity() + ", " + favDealer.getState() + "  " + Util.formatZipCode(favDealer.getZipCode()));
        // The displayed number falls back in order: main, sales, service, parts, then body-shop
        // phone, else null.
        String labelPhone = !TextUtils.isEmpty(favDealer.getPhone()) ? favDealer.getPhone() : !TextUtils.isEmpty(favDealer.getSalesPhone()) ? favDealer.getSalesPhone() : !TextUtils.isEmpty(favDealer.getServicePhone()) ? favDealer.getServicePhone() : !TextUtils.isEmpty(favDealer.getPartsPhone()) ? favDealer.getPartsPhone() : !TextUtils.isEmpty(favDealer.getBodyShopPhone()) ? favDealer.getBodyShopPhone() : null;
        mDealerPhoneNumber.setText(Util.formatPhoneNumber(labelPhone));
        mDealerPhoneNumber.setOnClickListener(phoneListener);
    }

    private void getDealerDepartment() {
        // Records the services this fetch is for, preferring the request object's services over
        // the host's sorted list; onViewCreated compares against it to decide whether to refetch.
        lastSelectedServices = mOssHostInterface.getApptRequestObject().getServices();
        if (lastSelectedServices == null) {
            lastSelectedServices = mOssHostInterface.getApptRequestServices();
        }
        // Reset so finishAllDealerData waits for all three results of this round instead of
        // reusing flags from an earlier one.
        allDealerTimeSlotsAcquired = false;
        allDealerAdvisorsAcquired = false;
        allDealerTransportOptionsAcquired = false;

        fcaossClient.getDealerDepartmentForServices(
                pelvizoApp.getFCAEnvironment(),
                getActivity(),
                getLoggingTag(),
                mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(),
                new OSSSelectedServicesMerged(lastSelectedServices),
                new FCAAsyncCallback<OSSDealerDepartment, FCAClientException>() {

                    @Override
                    public void start() {
                        // The full-page progress shown here is hidden by finishAllDealerData, or
                        // by a failure handler.
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(OSSDealerDepartment result) {
                        // The department is stored before the three follow-up calls because each
                        // of them reads a link from it.
                        OssDateTimeFragment.this.dealerDepartment = result;
                        mOssHostInterface.setOssDealerDepartment(result);
                        getAllDealerTimeSlots();
                        getAllDealerAdvisors();
                        getAllDealerTransportOptions();
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        // On failure the progress is hidden before the generic error is shown;
                        // that error's button restarts the whole chain from the department
                        // request.
                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                mOssHostInterface.showGenericErrorMessage(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        getDealerDepartment();
                                    }
                                });
                            }
                        });

                    }

                    @Override
                    public void complete() {

                    }
                }
        );
    }

    /**
     * Drops every segment on a calendar day (compared as month-day-year text) that already has an
     * appointment at this dealer. The whole day is removed, so a booking at any hour blocks all of
     * that day's segments.
     */
    private OSSTimeSegmentCollection filterSegmentsByCurrentAppointments(OSSTimeSegmentCollection timeSegmentCollection) {

        OSSTimeSegmentCollection filteredCollection = new OSSTimeSegmentCollection();
        ArrayList<OSSTimeSegment> filteredSegments = new ArrayList<>();

        SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy");
        ArrayList<String> currentAppointmentDates = new ArrayList<>();
        ArrayList<OSSApptInfo> apptInfos = mOssHostInterface.getFavDealer().getApptInfo();
        if (apptInfos != null) {
            for (OSSApptInfo apptInfo : apptInfos) {

                // An appointment is skipped when its link, split on "/", ends in the host's
                // appointment id, so the appointment being edited does not block its own day.
                String link = apptInfo.getAppointmentLink().getHref();


                String[] linkArray = link.split("/");

                // The if has no braces and governs only the add on the following line.
                if (!linkArray[linkArray.length -1 ].equals(mOssHostInterface.getAppointmentId()))
                currentAppointmentDates.add(df.format(apptInfo.getScheduledTime()));
            }
        }
        // A null collection or a null segment list yields an empty filtered collection rather than
        // null.
        if (timeSegmentCollection != null && timeSegmentCollection.getAllAvailableSegments() != null) {
            for (OSSTimeSegment timeSegment : timeSegmentCollection.getAllAvailableSegments()) {
                if (!currentAppointmentDates.contains(df.format(timeSegment.getTime()))) {
                    filteredSegments.add(timeSegment);
                }
            }
        }

        filteredCollection.setSegments(filteredSegments);

        return filteredCollection;


    }

    private void getAllDealerTimeSlots() {
        // Requests the dealer's segments from now until thirty days ahead.
        fcaossClient.getDealerTimeSegmentsFromOSSLink(pelvizoApp.getFCAEnvironment(),
                getActivity(),
                getLoggingTag(),
                mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(),
                dealerDepartment.getTimeSegmentsLink(),
                new Date(),
                new Date(System.currentTimeMillis() + thirtyDays),
                new FCAAsyncCallback<OSSTimeSegmentCollection, FCAClientException>() {


                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(OSSTimeSegmentCollection result) {
                        // Filters out booked days, makes the whole dealer list the current slots,
                        // computes the days, and then lets finishAllDealerData check whether the
                        // other two results are in. This success callback does not hide the
                        // progress itself.
                        allDealerTimeSlots = filterSegmentsByCurrentAppointments(result);
                        currentlySelectedTimeSlots = allDealerTimeSlots.getAllAvailableSegments();
                        allDealerTimeSlotsAcquired = true;
                        generateAvailableDays();
                        finishAllDealerData();
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        // Failure hides the progress and offers a retry of this request only. Its
                        // flag stays false, so finishAllDealerData does nothing until a retry
                        // succeeds.
                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                mOssHostInterface.showGenericErrorMessage(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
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

    /**
     * If there is an edited appointment date, and the advisor and transport option haven't changed, we want to insert it into
     * the {@link #currentlySelectedTimeSlots} if it is not already contained.
     */
    private void insertEditDateIntoTimeSlots() {
        // Matching uses the visible field texts, so insertion happens only while the advisor field
        // shows the original advisor's name and the preference field shows the original transport
        // description.
        if (mOssHostInterface.getOriginalAdvisor() != null && mOssHostInterface.getOriginalTransportationOption() != null &&
                serviceAdvisor.getText().toString().equals(mOssHostInterface.getOriginalAdvisor().getName()) &&
                appointmentPreference.getText().toString().equals(mOssHostInterface.getOriginalTransportationOption().getDescription())) {
            Date originalApptDate = mOssHostInterface.getOriginalApptDate();
            if (originalApptDate != null) {
                //Defaults to the end when the date is after every slot.
                int index = currentlySelectedTimeSlots.size();
                // Assumes the slots are in ascending time order. With slots at 9:00 and 11:00 and
                // an original time of 10:00, the comparison is positive against 9:00 and negative
                // against 11:00, so the index is 1.
                for (int i = 0; i < currentlySelectedTimeSlots.size(); i++) {
                    Date date = currentlySelectedTimeSlots.get(i).getTime();
                    int diff = originalApptDate.compareTo(date);
                    if (diff == 0) {
                        //Original date is already contained.
                        return;
                    } else if (diff < 0) {
                        //Date is before this date, stop and insert it here.
                        index = i;
                        break;
                    }
                }
                //We've established the insertion point and that the date isn't contained so we insert it there.
                OSSTimeSegment timeSegment = new OSSTimeSegment();
                timeSegment.setTime(originalApptDate);
                timeSegment.setAvailable(true);
                // Mutates the current slot list in place. That list can be the very list held in
                // segmentsByTransportationOption, and a later call returns early because it finds
                // the inserted time.
                currentlySelectedTimeSlots.add(index, timeSegment);
            }
        }
    }

    private void generateAvailableDays() {
        // When the slots are null or empty, daysAvailable is left as it was rather than emptied.
        Date[] availableTimes = new Date[]{};
        if (currentlySelectedTimeSlots != null) {
            availableTimes = new Date[currentlySelectedTimeSlots.size()];
            for (int i = 0; i < availableTimes.length; i++) {
                availableTimes[i] = currentlySelectedTimeSlots.get(i).getTime();
            }
        }
        if (availableTimes.length > 0) {
            daysAvailable = getUniqueDays(availableTimes);
        }
    }

    private void getAllDealerAdvisors() {
        // Loads the dealer's advisors. Success only stores them; the acquired flag is set in
        // complete, and a failure shows a dismiss-only dialog and leaves allDealerAdvisors as it
        // was.
        fcaossClient.getDealerAdvisorsFromOSSLink(
                pelvizoApp.getFCAEnvironment(),
                getActivity(),
                getLoggingTag(),
                mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(),
                dealerDepartment.getAdvisorsLink(),
                new FCAAsyncCallback<OSSAdvisorCollection, FCAClientException>() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(OSSAdvisorCollection result) {
                        allDealerAdvisors = result;
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        AlertDialogUtil.showDefaultDialog(
                                getActivity(),
                                R.string.OSS_Date_No_Advisors,
                                R.string.OSS_DateTime_Advisors_Error,
                                R.string.App_Button_Ok,
                                R.string.App_Button_Cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                },
                                null,
                                PelvizoApp.getInstance().getCurrentBrand(),
                                true
                        );
                    }

                    @Override
                    public void complete() {
                        // Setting the flag in complete lets the page finish loading even when
                        // advisors could not be fetched; serviceAdvisorListener then does nothing
                        // while the collection is null.
                        allDealerAdvisorsAcquired = true;
                        finishAllDealerData();
                    }
                }
        );
    }

    private void getAllDealerTransportOptions() {
        // Loads the dealer's transportation options, following the same pattern as the advisors:
        // store on success, dismiss-only dialog on failure, flag set in complete.
        fcaossClient.getDealerTransportationOptionsFromOSSLink(
                pelvizoApp.getFCAEnvironment(),
                getActivity(),
                getLoggingTag(),
                mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(),
                dealerDepartment.getTransportationOptionsLink(),
                new FCAAsyncCallback<OSSTransportationCollection, FCAClientException>() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(OSSTransportationCollection result) {
                        // populateCurrentTransportOptionsAndSegments resolves slot codes against
                        // this collection, so codes cannot resolve while it is null.
                        allDealerTransportOptions = result;
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        AlertDialogUtil.showDefaultDialog(
                                getActivity(),
                                R.string.OSS_Date_No_Transportion_Available,
                                R.string.OSS_DateTime_Transportation_Error,
                                R.string.App_Button_Ok,
                                R.string.App_Button_Cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                },
                                null,
                                PelvizoApp.getInstance().getCurrentBrand(),
                                true
                        );
                    }

                    @Override
                    public void complete() {
                        allDealerTransportOptionsAcquired = true;
                        finishAllDealerData();
                    }
                }
        );
    }

    /**
     * A linear search by code; it returns null when the options are not loaded or no option has
     * that code.
     */
    private OSSTransportation transportationFromCode(String code) {
        if (allDealerTransportOptions != null) {
            for (OSSTransportation transportation : allDealerTransportOptions.getOptions()) {
                if (transportation.getCode().equals(code)) {
                    return transportation;
                }
            }
        }
        return null;
    }

    /**
     * Collects the transportation options offered in the given segments and groups the segments by option code.
     */
    private void populateCurrentTransportOptionsAndSegments(ArrayList<OSSTimeSegment> segments) {
        // Both structures are rebuilt from scratch on every call, which discards any earlier
        // grouping.
        currentDealerTransportOptions = new ArrayList<>();
        segmentsByTransportationOption = new HashMap<>();
        for (OSSTimeSegment segment : segments) {
            for (OSSTimeSlot slot : segment.getSlots()) {
                // Only slots whose name contains the marker and whose count is above zero count.
                // The code is the text after the last ':', so a name of the form marker:CODE
                // yields CODE. Codes with no matching dealer option are skipped.
                if (slot.getName().contains(TRANSPORTATION_OPTION_KEY)) {
                    if (slot.getCount() > 0) {
                        String[] parts = slot.getName().split(":");
                        String code = parts[parts.length - 1];
                        OSSTransportation transportation = transportationFromCode(code);
                        if (transportation != null) {
                            // transportationFromCode returns the same instance for the same code,
                            // so each option is listed once, in order of first appearance.
                            if (!currentDealerTransportOptions.contains(transportation)) {
                                currentDealerTransportOptions.add(transportation);
                            }
                            // A segment is added under every code it offers, so one segment can
                            // sit in several lists.
                            if (segmentsByTransportationOption.containsKey(code)) {
                                segmentsByTransportationOption.get(code).add(segment);
                            } else {
                                ArrayList<OSSTimeSegment> newList = new ArrayList<>();
                                newList.add(segment);
                                segmentsByTransportationOption.put(code, newList);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only once all three flags are true. The grouping and picker setup happen after the
     * progress is hidden, always from the whole dealer slot list.
     */
    private void finishAllDealerData() {
        if (allDealerAdvisorsAcquired && allDealerTimeSlotsAcquired && allDealerTransportOptionsAcquired) {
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
        // Wires the four pickers; day and time start locked until a transport option or a saved
        // time unlocks them below.
        appointmentTimePreference.setOnClickListener(scheduleTimeListener);
        appointmentPreference.setOnClickListener(appointmentPrefListener);
        scheduleSelector.setOnClickListener(scheduleListener);
        serviceAdvisor.setOnClickListener(serviceAdvisorListener);
        scheduleSelector.setEnabled(false);
        appointmentTimePreference.setEnabled(false);

        // Restores the host's advisor by matching its id against the loaded advisors.
        if (mOssHostInterface.getApptAdvisor() != null && allDealerAdvisors != null) {
            for (OSSAdvisor advisor : allDealerAdvisors.getServiceAdvisors()) {
                if (advisor.getId() ==  mOssHostInterface.getApptAdvisor().getId()) {
                    currentlySelectedAdvisor = advisor;
                    break;
                }
            }
        }
        // Restores the host's transport choice from the options found in the current segments; an
        // option no longer offered is not restored.
        if (mOssHostInterface.getApptTransportationoption() != null) {
            for (OSSTransportation transportation : currentDealerTransportOptions) {
                if (transportation.getCode().equals(mOssHostInterface.getApptTransportationoption().getCode())) {
                    currentlySelectedTransportOption = transportation;
                    scheduleSelector.setEnabled(true);
                    break;
                }
            }
        }
        // Restores the host's date by an exact millisecond match against the dealer's slots. With
        // no match, a segment is created with that time so a saved appointment time can still be
        // displayed.
        Date originalDate = mOssHostInterface.getApptDate();
        if (originalDate != null) {
            //Handle the original Date once knowing how to display
            currentlySelectedApptTime = null;
            for (OSSTimeSegment timeSegment : allDealerTimeSlots.getAllAvailableSegments()) {
                if (timeSegment.getTime().getTime() == originalDate.getTime()) {
                    currentlySelectedApptTime = timeSegment;
                    appointmentTimePreference.setEnabled(true);
                    break;
                }
            }
            if (currentlySelectedApptTime == null) {
                currentlySelectedApptTime = new OSSTimeSegment();
                currentlySelectedApptTime.setTime(originalDate);
                currentlySelectedApptTime.setAvailable(Boolean.TRUE);
            }
        }

        // A single available option is selected automatically.
        if (currentDealerTransportOptions.size() == 1) {
            currentlySelectedTransportOption = currentDealerTransportOptions.get(0);
        }

        if (currentlySelectedAdvisor != null) {
            serviceAdvisor.setText(currentlySelectedAdvisor.getName());
            // Slots that differ from the whole dealer list (compared by reference) are taken to be
            // the advisor's own and reused; otherwise the advisor's slots are fetched again.
            if (currentlySelectedTimeSlots != null && currentlySelectedTimeSlots != allDealerTimeSlots.getAllAvailableSegments()) {
                setUpAdvisorTimeSlots(currentlySelectedTimeSlots);
            } else {
                getSelectedAdvisorTimeSlots();
            }
        } else {
            serviceAdvisor.setText(getString(R.string.OSS_Date_Select_Advisor_Default));
        }
        if (currentlySelectedTransportOption != null) {
            appointmentPreference.setText(currentlySelectedTransportOption.getDescription());
            // Narrows the current slots to the chosen option's segments and unlocks the day
            // picker.
            currentlySelectedTimeSlots = segmentsByTransportationOption.get(currentlySelectedTransportOption.getCode());
            scheduleSelector.setEnabled(true);
        }
        if (currentlySelectedApptTime != null) {

            // A restored time fills both fields and enables continue, so the user can go on
            // without picking again.
            scheduleSelector.setText(getMainDateOfAppointment(currentlySelectedApptTime.getTime()));
            appointmentTimePreference.setText(getTimeFormat().format(currentlySelectedApptTime.getTime()));
            appointmentTimePreference.setEnabled(true);
            mBtnContinue.setEnabled(true);
        }
    }

    private void getSelectedAdvisorTimeSlots() {


        // Requires currentlySelectedAdvisor to be set, since its time-segment link is read here;
        // the window is now to thirty days ahead.
        fcaossClient.getAdvisorTimeSegmentsFromOSSLink(pelvizoApp.getFCAEnvironment(),
                getActivity(),
                getLoggingTag(),
                mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(),
                currentlySelectedAdvisor.getTimeSegmentsLink(),
                new Date(),
                new Date(System.currentTimeMillis() + thirtyDays),
                new FCAAsyncCallback<OSSTimeSegmentCollection, FCAClientException>() {


                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(final OSSTimeSegmentCollection result) {
                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                // A null result is treated as no times: an error is shown and the
                                // field label is reset, while the chosen advisor stays set.
                                if (result == null) {
                                    showAdvisorTimeSlotsErrorMessage();
                                    serviceAdvisor.setText(getString(R.string.OSS_Date_Select_Advisor_Default));
                                } else {
                                    // The advisor's slots get the same booked-day filter; the
                                    // first remaining segment becomes the tentative appointment
                                    // time.
                                    currentlySelectedTimeSlots = filterSegmentsByCurrentAppointments(result).getAllAvailableSegments();
                                    if (currentlySelectedTimeSlots != null && !currentlySelectedTimeSlots.isEmpty()) {
                                        currentlySelectedApptTime = currentlySelectedTimeSlots.get(0);
                                    }
                                    // The transport options and grouping are rebuilt from the
                                    // advisor's slots before the days are regenerated.
                                    populateCurrentTransportOptionsAndSegments(currentlySelectedTimeSlots);
                                    setUpAdvisorTimeSlots(currentlySelectedTimeSlots);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // After the rebuild, a single transport option is
                                            // selected automatically and the slots narrowed to it,
                                            // which mirrors fillSpinners.
                                            if (currentDealerTransportOptions.size() == 1) {
                                                currentlySelectedTransportOption = currentDealerTransportOptions.get(0);
                                                appointmentPreference.setText(currentlySelectedTransportOption.getDescription());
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
                    public void failure(FCAClientException e) {
                        // On failure the slots and the advisor are cleared, the progress is hidden
                        // and the advisor field shows the default label.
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

    private void showAdvisorTimeSlotsErrorMessage() {
        // A dismiss-only dialog saying no times are available, shared by the advisor-slot paths.
        AlertDialogUtil.showDefaultDialog(
                getActivity(),
                R.string.OSS_Error_No_Available_Times,
                R.string.OSS_DateTime_Advisors_Time_Error,
                R.string.App_Button_Ok,
                R.string.App_Button_Cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                },
                null,
                PelvizoApp.getInstance().getCurrentBrand(),
                true
        );
    }

    private void setUpAdvisorTimeSlots(ArrayList<OSSTimeSegment> segments) {
        // An empty or null list shows the no-times error and resets the advisor label; otherwise
        // the day list is regenerated from the current slots, not from the argument.
        if (segments == null || segments.isEmpty()) {
            showAdvisorTimeSlotsErrorMessage();
            serviceAdvisor.setText(getString(R.string.OSS_Date_Select_Advisor_Default));
        } else {
            generateAvailableDays();
        }
    }

    private void saveToOSSHost() {
        // Pushes all three choices to the host. The date comes from the field texts, so it is null
        // whenever the day or time field is empty.
        mOssHostInterface.setApptAdvisor(currentlySelectedAdvisor);
        mOssHostInterface.setApptTransportationOption(currentlySelectedTransportOption);
        Date selectedDate = getSelectedTime();

        mOssHostInterface.setApptDate(selectedDate);
    }

    private String[] getUniqueDays(Date[] appointmentTimes) {
        // Assumes the times are sorted and compares each one with the last day added, by year and
        // day of year. For example, times of 9:00 and 14:00 on one day and 8:00 on the next give
        // two day strings.
        List<String> uniques = new ArrayList<>();
        Date lastDay;
        Calendar cal1 = GregorianCalendar.getInstance();
        if (appointmentTimes != null && appointmentTimes.length > 0) {
            cal1.setTime(appointmentTimes[0]);
            uniques.add(getMainDateOfAppointment(appointmentTimes[0]));
            lastDay = appointmentTimes[0];
        } else {
            return uniques.toArray(new String[uniques.size()]);
        }
        Calendar slotDay = Calendar.getInstance();
        Calendar test = Calendar.getInstance();
        for (int i = 1; i < appointmentTimes.length; i++) {
            slotDay.setTime(lastDay);
            test.setTime(appointmentTimes[i]);
            boolean sameDay = slotDay.get(Calendar.YEAR) == test.get(Calendar.YEAR) &&
                    slotDay.get(Calendar.DAY_OF_YEAR) == test.get(Calendar.DAY_OF_YEAR);
            if (!sameDay) {
                uniques.add(getMainDateOfAppointment(appointmentTimes[i]));
                lastDay = appointmentTimes[i];
            }
        }
        return uniques.toArray(new String[uniques.size()]);
    }

    private String getMainDateOfAppointment(Date date) {
        // Formats a time as the display day string used by the day picker.
        return getDayFormat().format(date);
    }

    /**
     * Given the date (in display format), this will find the times in the currentlySelectedTimeSlots that are on that date.
     *
     * @param date a String in the format of the display of date
     * @return the Strings of the time without date
     */
    private String[] getTimesByDay(String date) {
        List<String> times = new ArrayList<>();
        Date baseDate;
        try {
            // An unparsable day text, such as an empty field, returns null instead of an array.
            baseDate = getDayFormat().parse(date);
        } catch (ParseException e) {
            return null;
        }
        Calendar baseCal = GregorianCalendar.getInstance();
        baseCal.setTime(baseDate);

        Calendar testCal = GregorianCalendar.getInstance();
        // The original appointment time is inserted first so it can appear among the choices.
        insertEditDateIntoTimeSlots();
        ArrayList<OSSTimeSegment> timeSegments = currentlySelectedTimeSlots;
        for (int i = 0; i < timeSegments.size(); i++) {
            testCal.setTime(timeSegments.get(i).getTime());
            // A slot is kept when its month and day of month equal the chosen day's; the year is
            // not compared.
            if (baseCal.get(Calendar.MONTH) == testCal.get(Calendar.MONTH) && baseCal.get(Calendar.DAY_OF_MONTH) == testCal.get(Calendar.DAY_OF_MONTH)) {
                times.add(getTimeFormat().format(currentlySelectedTimeSlots.get(i).getTime()));
            }
        }
        return times.toArray(new String[times.size()]);
    }

    private Date getSelectedTime() {
        // Joins the day and time texts with a space and parses them with the full-date format. For
        // example, a day text followed by "9:30 AM" parses to that instant, and an empty field
        // makes the parse fail and return null.
        String dateJustDay = scheduleSelector.getText().toString();
        String time = appointmentTimePreference.getText().toString();
        String dateText = dateJustDay + " " + time;
        Date selectedDate;
        try {
            selectedDate = getFullDateFormat().parse(dateText);
        } catch (ParseException e) {
            return null;
        }
        return selectedDate;
    }
}
