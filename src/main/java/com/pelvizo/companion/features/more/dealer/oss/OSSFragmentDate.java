/*
 * Runs the date-and-time step of a service appointment booking: it fetches the favorite dealer's
 * department for the chosen services, then fetches dealer time segments, advisors and
 * transportation options in parallel, and fills the pickers once all three have reported back. The
 * user picks an advisor, then a transportation option, then a day, then a time. Each pick narrows
 * currentlySelectedTimeSlots, from which daysAvailable and the time list are rebuilt, and clears
 * the choices that depend on it. Every pick is written back to OSSHost through saveToOSSHost, and
 * Next opens the confirmation step only once a time is chosen.
 */
package com.pelvizo.companion.features.more.dealer.oss;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSAdvisor;
import com.obdaren.fcaclient.data.oss.OSSAdvisorCollection;
import com.obdaren.fcaclient.data.oss.OSSApptInfo;
import com.obdaren.fcaclient.data.oss.OSSDealerDepartment;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesMerged;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesSorted;
import com.obdaren.fcaclient.data.oss.OSSTimeSegment;
import com.obdaren.fcaclient.data.oss.OSSTimeSegmentCollection;
import com.obdaren.fcaclient.data.oss.OSSTimeSlot;
import com.obdaren.fcaclient.data.oss.OSSTransportation;
import com.obdaren.fcaclient.data.oss.OSSTransportationCollection;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.OSSFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class OSSFragmentDate extends OSSFragment {

    /**
     * Created lazily with the default locale; the same instance formats day labels and parses them
     * back in getTimesByDay, so the two always agree.
     */
    public SimpleDateFormat dayFormat;

    /**
     * Pattern "EEE, MMM dd, yyyy" gives the day-picker label; getFullDateFormat's pattern is this
     * one plus a time part, so the label can be joined with a time string and reparsed.
     */
    SimpleDateFormat getDayFormat() {
        if (dayFormat == null) {
            dayFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");
        }
        return dayFormat;
    }

    /**
     * Formats each segment's hour for the time picker; the result is later reparsed with the
     * "hh:mm a" part of the full pattern.
     */
    public SimpleDateFormat timeFormat;

    SimpleDateFormat getTimeFormat() {
        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat("h:mm a");
        }
        return timeFormat;
    }

    /**
     * Parses the concatenated day and time field text into the Date saved to OSSHost.
     */
    public SimpleDateFormat fullDateFormat;

    /**
     * The "hh" here also accepts single-digit hours written by "h:mm a", because SimpleDateFormat
     * ignores the letter count when parsing a number that is not next to another number field.
     */
    SimpleDateFormat getFullDateFormat() {
        if (fullDateFormat == null) {
            fullDateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy hh:mm a");
        }
        return fullDateFormat;
    }

    /**
     * Set by the department fetch; its links drive the three follow-up fetches, so it must be
     * non-null before any of them runs.
     */
    OSSDealerDepartment dealerDepartment;
    /**
     * Services the cached dealer data belongs to; onViewCreated compares it to the current request
     * to decide between reusing the data and fetching again.
     */
    OSSSelectedServicesSorted lastSelectedServices;

    // Selected data

    OSSAdvisor currentlySelectedAdvisor;
    OSSTransportation currentlySelectedTransportOption;
    /**
     * Segment whose time is shown; may be a temporary segment built in fillSpinners when the saved
     * date is not among the dealer's segments.
     */
    OSSTimeSegment currentlySelectedApptTime;

    // All dealer data

    OSSAdvisorCollection allDealerAdvisors;
    /**
     * Each acquired flag is cleared before a department fetch and set by its own callback;
     * finishAllDealerData proceeds only when all three are true.
     */
    boolean allDealerAdvisorsAcquired;
    OSSTransportationCollection allDealerTransportOptions;
    boolean allDealerTransportOptionsAcquired;
    OSSTimeSegmentCollection allDealerTimeSlots;
    boolean allDealerTimeSlotsAcquired;
    /**
     * Working list of segments offered to the user: all dealer segments at first, then an
     * advisor's segments, then those of one transportation code. Day and time lists are built from
     * it.
     */
    ArrayList<OSSTimeSegment> currentlySelectedTimeSlots;

    // Transportation Data

    HashMap<String, ArrayList<OSSTimeSegment>> segmentsByTransportationOption;
    /**
     * Options found in the current segments' slot names; each entry was added in the same branch
     * that added its code to segmentsByTransportationOption, so a lookup by its code finds a list.
     */
    ArrayList<OSSTransportation> currentDealerTransportOptions;
    /**
     * Slot names containing this text describe a transportation option; the code after the last
     * colon names which one.
     */
    public static final String TRANSPORTATION_OPTION_KEY = "transportation-options";

    // UI References

    String[] daysAvailable;

    @Override
    protected OSSFragment newInstance() {
        return new OSSFragmentDate();
    }

    PelvizoApp pelvizoApp;
    FCAOSSClient fcaossClient;
    private CustomFontTextView phoneNumber;
    private CustomFontEditText appointmentPreference;
    private CustomFontEditText scheduleSelector;
    private CustomFontEditText serviceAdvisor;
    private CustomFontEditText appointmentTimePreference;
    private CallToActionButton nextButton;
    private CustomFontTextView addressLineOne;
    private CustomFontTextView addressLineTwo;
    private CustomFontTextView addressLineThree;

    /**
     * Read once in onCreate; the address, phone and appointment filtering all use it.
     */
    private PelvizoDealer favDealer;

    /**
     * Time labels last shown in the time picker; the time dialog's listener indexes into it, so it
     * must match the list that dialog shows.
     */
    String[] timesFromDays;
    /**
     * Holds the most recent list dialog so cancelListener can dismiss it.
     */
    private AlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        fcaossClient = FCAOSSClient.getInstance();
        // OSSHost holds the booking state shared by the flow's steps; this fragment reads the
        // dealer and the saved choices from it and writes choices back to it.
        favDealer = OSSHost.getFavDealer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oss_date, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.OSS_Date_Header_Title), getString(R.string.OSS_Date_Header_Title_Heading), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });
        pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.App_Button_Next), nextListener);

        // Next stays disabled until a time is chosen; the toolbar's Next uses the same listener,
        // which checks this button's enabled state.
        nextButton = (CallToActionButton) view.findViewById(R.id.oss_date_next_button);
        nextButton.setOnClickListener(nextListener);
        nextButton.setEnabled(false);

        ImageView left = (ImageView) view.findViewById(R.id.account_details_icon_left_check);
        left.setVisibility(View.VISIBLE);

        ImageView center = (ImageView) view.findViewById(R.id.account_details_icon_center_check);
        center.setVisibility(View.VISIBLE);

        CustomFontTextView leftText = (CustomFontTextView) view.findViewById(R.id.account_details_icon_left_text);
        leftText.setVisibility(View.GONE);

        CustomFontTextView centerText = (CustomFontTextView) view.findViewById(R.id.account_details_icon_center_text);
        centerText.setVisibility(View.GONE);

        ImageView right = (ImageView) view.findViewById(R.id.account_details_icon_right);

        // Tints the step indicator's right icon, the current step, in the brand color; the left
        // and center icons show check marks for earlier steps.
        int foregroundColor = BrandUtil.getCurrentBrandColor(getActivity());
        right.setColorFilter(foregroundColor);
        right.setVisibility(View.VISIBLE);

        CustomFontTextView rightText = (CustomFontTextView) view.findViewById(R.id.account_details_icon_right_text);
        int textColor = ContextCompat.getColor(getContext(), BrandUtil.getBrandForegroundTextColor(pelvizoApp.getCurrentBrand()));
        rightText.setTextColor(textColor);

        addressLineOne = (CustomFontTextView) view.findViewById(R.id.oss_date_dealer_name_tv);
        addressLineTwo = (CustomFontTextView) view.findViewById(R.id.oss_date_dealer_address_tv);
        addressLineThree = (CustomFontTextView) view.findViewById(R.id.oss_date_dealer_city_tv);
        phoneNumber = (CustomFontTextView) view.findViewById(R.id.oss_date_dealer_phonenumber_tv);

        setDealerTVInfo();

        serviceAdvisor = (CustomFontEditText) view.findViewById(R.id.oss_date_advisor_selector);
        // State saving is off for the pickers so view-state restore does not bring back old text;
        // fillSpinners rebuilds their text from the fields and OSSHost.
        serviceAdvisor.setSaveEnabled(false);

        scheduleSelector = (CustomFontEditText) view.findViewById(R.id.oss_date_calandar);
        Drawable dropDown = ContextCompat.getDrawable(getContext(), R.drawable.arrow_down);

        scheduleSelector.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, dropDown, null);
        // The same arrow drawable instance is shared by both date and time selectors.
        scheduleSelector.setSaveEnabled(false);

        appointmentPreference = (CustomFontEditText) view.findViewById(R.id.oss_date_appointment_preference);
        appointmentPreference.setSaveEnabled(false);

        appointmentTimePreference = (CustomFontEditText) view.findViewById(R.id.oss_date_advisor_time_selector);
        appointmentTimePreference.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, dropDown, null);
        appointmentTimePreference.setSaveEnabled(false);

        // Reuse the fetched data only when all three fetches have reported and the services have
        // not changed since they were fetched, for example when coming back from the confirmation
        // step.
        if (allDealerAdvisorsAcquired && allDealerTimeSlotsAcquired && allDealerTransportOptionsAcquired && lastSelectedServices != null && lastSelectedServices.equals(OSSHost.getApptRequestObject().getServices())) {
            fillSpinners();
        } else {
            // A services change invalidates advisors, segments and options, so every saved choice
            // is cleared in both this fragment and OSSHost before fetching again.
            if (lastSelectedServices != null && !lastSelectedServices.equals(OSSHost.getApptRequestObject().getServices())) {
                currentlySelectedAdvisor = null;
                OSSHost.setApptAdvisor(null);
                currentlySelectedTimeSlots = null;
                currentlySelectedApptTime = null;
                OSSHost.setApptDate(null);
                currentlySelectedTransportOption = null;
                OSSHost.setApptTransportationOption(null);
            }
            getDealerDepartment();
        }
    }

    /**
     * Shared by the bottom button and the toolbar's right button; the isEnabled check lets the
     * toolbar obey the same rule as the disabled button.
     */
    private  View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (nextButton.isEnabled()){
                // save selected data to oss host
                saveToOSSHost();
                OSSHost.showConfirmationFragment();
            }
        }
    };

    @Override
    public void onStop() {
        // Cancels pending client requests tagged with this fragment's logging tag.
        fcaossClient.cancelAllRequests(getActivity(), getLoggingTag());
        super.onStop();
    }

    private void setDealerTVInfo() {
        addressLineOne.setText(favDealer.getName());
        addressLineTwo.setText(favDealer.getAddress());
        addressLineThree.setText(favDealer.getCity() + ", " + favDealer.getState() + "  " + Util.formatZipCode(favDealer.getZipCode()));
        // Shows the first non-empty number in this order: main, sales, service, parts, body shop;
        // null when all are empty.
        String phone = !TextUtils.isEmpty(favDealer.getPhone()) ? favDealer.getPhone() :
                !TextUtils.isEmpty(favDealer.getSalesPhone()) ? favDealer.getSalesPhone() :
                        !TextUtils.isEmpty(favDealer.getServicePhone()) ? favDealer.getServicePhone() :
                                !TextUtils.isEmpty(favDealer.getPartsPhone()) ? favDealer.getPartsPhone() :
                                        !TextUtils.isEmpty(favDealer.getBodyShopPhone()) ? favDealer.getBodyShopPhone() :
                                                null;

        // Phone text uses the brand text color, unlike the address lines.
        phoneNumber.setText(Util.formatPhoneNumber(phone));
        int color = ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand()));
        phoneNumber.setTextColor(color);

        phoneNumber.setOnClickListener(phoneListener);
    }

    /**
     * Dials the main phone number; the formatted PhoneCall_NotSupported message built with that
     * number is passed to Util alongside it.
     */
    private View.OnClickListener phoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Make a phone call to favorite dealer
            String phone = favDealer.getPhone();

            // String.format fills the resource's placeholder with the phone number.
            Util.makePhoneCallIntent(phone, getActivity(), String.format(
                    getString(R.string.PhoneCall_NotSupported_FindADealer_Body),
                    phone), null);
        }
    };

    /***** ALL DEALER DATA METHODS *****/

    /**
     * Gets the dealer department for the current selected services at the current favorite dealer
     */
    private void getDealerDepartment(){

        // Falls back to OSSHost's stored services when the request object has none; the result is
        // also what later comparisons use.
        lastSelectedServices =  OSSHost.getApptRequestObject().getServices();
        if (lastSelectedServices == null) {
            lastSelectedServices = OSSHost.getApptRequestServices();
        }

        // Flags are reset before the request so finishAllDealerData cannot fire on data from an
        // earlier services set.
        allDealerTimeSlotsAcquired = false;
        allDealerAdvisorsAcquired = false;
        allDealerTransportOptionsAcquired = false;

        // Services are merged into one request body; the progress overlay shown in start stays up
        // until finishAllDealerData or a failure hides it.
        fcaossClient.getDealerDepartmentForServices(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(),
                OSSHost.getFavDealer().getOSSDealerId(), OSSHost.getFavDealer().getOssPilotFlag(),
                new OSSSelectedServicesMerged(lastSelectedServices), new FCAAsyncCallback<OSSDealerDepartment, FCAClientException>() {
            @Override
            public void start() {
                pelvizoFragmentCallback.showFullPageProgress();
            }

            // The department must be stored before the three fetches below, because each of them
            // reads a link from it.
            @Override
            public void success(OSSDealerDepartment result) {
                dealerDepartment = result;
                OSSHost.setOssDealerDepartment(result);
                // These three requests run concurrently; each reports to finishAllDealerData,
                // which waits for all flags.
                getAllDealerTimeSlots();
                getAllDealerAdvisors();
                getAllDealerTransportOptions();
            }

            @Override
            public void failure(FCAClientException fcaException) {

                // The error dialog is shown only after the overlay has finished hiding.
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        OSSHost.showGenericErrorMessage(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retrying repeats the whole chain: department first, then all
                                // three dependent fetches.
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
     * Drops the segments that fall on a day on which the favorite dealer already holds
     * another appointment (the appointment being edited is not counted)
     */
    private OSSTimeSegmentCollection filterSegmentsByCurrentAppointments(OSSTimeSegmentCollection collection){

        // Builds a new collection rather than changing the one passed in.
        OSSTimeSegmentCollection resultCollection = new OSSTimeSegmentCollection();
        ArrayList<OSSTimeSegment> filteredSegmentList = new ArrayList<>();

        // Formatting to "MM-dd-yyyy" drops the time of day, so comparison is by calendar day: an
        // existing appointment at 10:00 removes every segment on that same day.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
        ArrayList<String> appts = new ArrayList<>();

        // Existing appointments at the favorite dealer; none means nothing is filtered out.
        ArrayList<OSSApptInfo> apptInfos = OSSHost.getFavDealer().getApptInfo();
        if (apptInfos != null) {
            for (OSSApptInfo info : apptInfos) {
                String url = info.getAppointmentLink().getHref();
                String[] split = url.split("/");
                // The schedule id is the last path part of the appointment link, the text after
                // the final slash.
                String sched_id = split[split.length - 1];
                // The appointment being edited is skipped so its own day stays bookable.
                if (!sched_id.equals(OSSHost.getAppointmentId())) {
                    appts.add(format.format(info.getScheduledTime()));
                }
            }
        }

        // A null collection or segment list yields an empty result collection.
        if (collection != null && collection.getAllAvailableSegments() != null) {
            for (OSSTimeSegment segment : collection.getAllAvailableSegments()) {
                 if (!appts.contains(format.format(segment.getTime()))) {
                     filteredSegmentList.add(segment);
                 }
            }
        }

        resultCollection.setSegments(filteredSegmentList);

        return resultCollection;
    }

    /**
     * Acquires all of the time slots between the current time and 30 days into the future
     */
    final static long thirtyDays = 1000L * 60L * 60L * 24L * 30L;
    /**
     * Fetches dealer segments from now to thirtyDays ahead; thirtyDays is 1000*60*60*24*30 =
     * 2,592,000,000 ms, which is built from long literals because it exceeds int's maximum of
     * 2,147,483,647.
     */
    private void getAllDealerTimeSlots() {
        fcaossClient.getDealerTimeSegmentsFromOSSLink(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(),
                OSSHost.getFavDealer().getOSSDealerId(), OSSHost.getFavDealer().getOssPilotFlag(),
                dealerDepartment.getTimeSegmentsLink(),new Date(), new Date(System.currentTimeMillis() + thirtyDays),
                new FCAAsyncCallback<OSSTimeSegmentCollection, FCAClientException>() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(OSSTimeSegmentCollection result) {
                        // Segments on days with another appointment are removed before anything
                        // else sees them.
                        allDealerTimeSlots = filterSegmentsByCurrentAppointments(result);
                        // Before an advisor or option is chosen, the offered list is the whole
                        // dealer list; fillSpinners tells the two apart by reference.
                        currentlySelectedTimeSlots = allDealerTimeSlots.getAllAvailableSegments();
                        // This flag is set only on success, so a failed segment fetch keeps the
                        // page waiting until the retry succeeds.
                        allDealerTimeSlotsAcquired = true;
                        generateAvailableDays();
                        finishAllDealerData();
                    }

                    @Override
                    public void failure(FCAClientException fcaException) {
                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                OSSHost.showGenericErrorMessage(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Retrying repeats only this fetch; the department and the
                                        // other two results are kept.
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
     * Puts the edited appointment's original time back into the offered list, but only while the
     * advisor and transportation fields still show the original ones.
     */
    private void insertEditDateIntoTimeSlots() {
        if (OSSHost.getOriginalAdvisor() != null && OSSHost.getOriginalTransportationOption() != null) {
            // Comparison is by displayed text: advisor name and option description against the
            // originals.
            if (!serviceAdvisor.getText().toString().equals(OSSHost.getOriginalAdvisor().getName()) || !appointmentPreference.getText().toString().equals(OSSHost.getOriginalTransportationOption().getDescription())) {
                return;
            } else if (OSSHost.getOriginalApptDate() != null) {
                Date date = OSSHost.getOriginalApptDate();
                int startIndex = 0;
                // An equal time means the slot is already offered, so nothing is inserted.
                for (int i = 0; i < currentlySelectedTimeSlots.size(); i++) {
                    Date currentTime = currentlySelectedTimeSlots.get(i).getTime();
                    if (date.compareTo(currentTime) == 0) {
                        // already there no need to add
                        return;
                    } else if (date.compareTo(currentTime) < 0) {
                        startIndex = i;
                        break;
                    }
                }
                // A new segment marked available carries only the time; it has no slots, so it has
                // no transportation codes.
                OSSTimeSegment seg = new OSSTimeSegment();
                seg.setTime(OSSHost.getOriginalApptDate());
                seg.setAvailable(true);
                currentlySelectedTimeSlots.add(startIndex, seg);
                int end = currentlySelectedTimeSlots.size() - 1;
            }
        }
    }

    /**
     * Rebuilds daysAvailable from currentlySelectedTimeSlots; the day picker shows it directly.
     */
    private void generateAvailableDays() {
        Date[] dates = new Date[0];
        if (currentlySelectedTimeSlots != null){
            dates = new Date[currentlySelectedTimeSlots.size()];
            for (int i = 0; i < dates.length; i++) {
                dates[i] = currentlySelectedTimeSlots.get(i).getTime();
            }
        }

        // An empty or null slot list leaves daysAvailable as it was.
        if (dates.length > 0) {
            daysAvailable = getUniqueDays(dates);
        }
    }

    /**
     * Retrieves an array list of advisors from OSS service
     */
    private void getAllDealerAdvisors(){
        // Fetches the advisors of the department through its advisors link.
        fcaossClient.getDealerAdvisorsFromOSSLink(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(),
                OSSHost.getFavDealer().getOSSDealerId(), OSSHost.getFavDealer().getOssPilotFlag(),
                dealerDepartment.getAdvisorsLink(), new FCAAsyncCallback<OSSAdvisorCollection, FCAClientException>() {
            @Override
            public void start() {

            }

            @Override
            public void success(OSSAdvisorCollection result) {
                // Stored only on success; otherwise allDealerAdvisors stays as it was.
                allDealerAdvisors = result;
            }

            @Override
            public void failure(FCAClientException fcaException) {
                // The dialog only informs; OK dismisses it and no retry is made.
                AlertDialogUtil.showDefaultDialog(getActivity(),
                        R.string.OSS_Date_No_Advisors,
                        R.string.OSS_DateTime_Advisors_Error, R.string.App_Button_Ok, R.string.App_Button_Cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null, PelvizoApp.getInstance().getCurrentBrand(), true);
            }

            @Override
            public void complete() {
                // The flag is set in complete() rather than success(), so if complete also runs
                // after a failure, the page can finish with allDealerAdvisors null; fillSpinners
                // and serviceAdvisorListener check for that.
                allDealerAdvisorsAcquired = true;
                finishAllDealerData();
            }
        });
    }

    /**
     * Fetches the department's transportation options; like the advisors fetch it marks itself
     * acquired in complete().
     */
    private void getAllDealerTransportOptions(){
        fcaossClient.getDealerTransportationOptionsFromOSSLink(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(),
                OSSHost.getFavDealer().getOSSDealerId(), OSSHost.getFavDealer().getOssPilotFlag(),
                dealerDepartment.getTransportationOptionsLink(), new FCAAsyncCallback<OSSTransportationCollection, FCAClientException>() {
            @Override
            public void start() {

            }

            @Override
            public void success(OSSTransportationCollection result) {
                // Full option list; transportationFromCode resolves slot codes against it.
                allDealerTransportOptions = result;
            }

            @Override
            public void failure(FCAClientException fcaException) {
                AlertDialogUtil.showDefaultDialog(getActivity(),
                        R.string.OSS_Date_No_Transportion_Available,
                        R.string.OSS_DateTime_Transportation_Error, R.string.App_Button_Ok, R.string.App_Button_Cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null, PelvizoApp.getInstance().getCurrentBrand(), true);
            }

            @Override
            public void complete() {
                // After this, finishAllDealerData proceeds only if the advisor and segment flags
                // are also set.
                allDealerTransportOptionsAcquired = true;
                finishAllDealerData();
            }
        });
    }

    /**
     * Linear search by code; returns null when the options list is missing or no option has that
     * code.
     */
    private OSSTransportation transportationFromCode(String code){
        if (allDealerTransportOptions == null) {
            return null;
        }
        for (OSSTransportation transportation : allDealerTransportOptions.getOptions()){
            if (transportation.getCode().equals(code)){
                return transportation;
            }
        }
        return null;
    }

    /**
     * Rebuilds both the option list and the code-to-segments map from the given segments, so
     * options without any remaining slot drop out.
     */
    private void populateCurrentTransportOptionsAndSegments(ArrayList<OSSTimeSegment> currentSegmentsToUse) {
        currentDealerTransportOptions = new ArrayList<>();
        segmentsByTransportationOption = new HashMap<>();
        for (OSSTimeSegment segment : currentSegmentsToUse){
            for (OSSTimeSlot slot : segment.getSlots()){
                // Only slots whose name contains TRANSPORTATION_OPTION_KEY are considered; other
                // slots on the segment are ignored.
                if (slot.getName().contains(TRANSPORTATION_OPTION_KEY)){
                    // A count of zero means the option is not open in that segment, so the segment
                    // is not listed under it.
                    if (slot.getCount() > 0) {
                        String[] name = slot.getName().split(":");
                        // For a name ending ":X" the code is "X"; a name without a colon yields
                        // the whole name.
                        String code = name[name.length - 1];
                        OSSTransportation transportation = transportationFromCode(code);
                        if (transportation != null){
                            // The list keeps each option once, in the order first seen; that order
                            // is the order in the transportation dialog.
                            if (!currentDealerTransportOptions.contains(transportation)){
                                currentDealerTransportOptions.add(transportation);
                            }
                            // A segment with several open options appears under each of their
                            // codes.
                            if (segmentsByTransportationOption.containsKey(code)){
                                segmentsByTransportationOption.get(code).add(segment);
                            } else {
                                ArrayList<OSSTimeSegment> segmentArray = new ArrayList<>();
                                segmentArray.add(segment);
                                segmentsByTransportationOption.put(code, segmentArray);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by each fetch as it reports; only the last of the three gets past the flag check,
     * hides the overlay and fills the pickers.
     */
    private void finishAllDealerData() {
        if (allDealerAdvisorsAcquired && allDealerTimeSlotsAcquired && allDealerTransportOptionsAcquired) {
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    // The option map is built from the full dealer list here; a later advisor
                    // choice rebuilds it from that advisor's segments.
                    populateCurrentTransportOptionsAndSegments(allDealerTimeSlots.getAllAvailableSegments());
                    fillSpinners();
                }
            });
        } else {
            return;
        }
    }

    /**
     * Wires the pickers and restores the choices stored in OSSHost, then sets which pickers are
     * enabled.
     */
    private void fillSpinners() {
        appointmentTimePreference.setOnClickListener(scheduleTimeListener);
        appointmentPreference.setOnClickListener(appointmentPrefListener);
        scheduleSelector.setOnClickListener(scheduleListener);
        serviceAdvisor.setOnClickListener(serviceAdvisorListener);

        // Day and time start disabled and are enabled only once an option or a restored time
        // allows them.
        scheduleSelector.setEnabled(false);
        appointmentTimePreference.setEnabled(false);

        // The advisor is matched by id against the fresh advisor list, so the selection refers to
        // a current object.
        if (OSSHost.getApptAdvisor() != null && allDealerAdvisors != null) {
            for (OSSAdvisor advisor : allDealerAdvisors.getServiceAdvisors()) {
                if (advisor.getId() == OSSHost.getApptAdvisor().getId()) {
                    currentlySelectedAdvisor = advisor;
                    break;
                }
            }
        }

        // Option is matched by code among those still present in the current segments; no match
        // leaves the option unselected.
        if (OSSHost.getApptTransportationoption() != null) {
            for (OSSTransportation option : currentDealerTransportOptions) {
                if (option.getCode().equals(OSSHost.getApptTransportationoption().getCode())) {
                    currentlySelectedTransportOption = option;
                    scheduleSelector.setEnabled(true);
                    break;
                }
            }
        }

        // A saved date is matched to a segment by exact millisecond time.
        Date apptDate = OSSHost.getApptDate();

        if (apptDate != null) {
            currentlySelectedApptTime = null;
            for (OSSTimeSegment segment : allDealerTimeSlots.getAllAvailableSegments()){
                if (segment.getTime().getTime() == apptDate.getTime()){
                    currentlySelectedApptTime = segment;
                    appointmentTimePreference.setEnabled(true);
                    break;
                }
            }

            // When the saved time is no longer offered, for instance the edited appointment's own
            // time, a temporary segment keeps it on screen.
            if (currentlySelectedApptTime == null) {
                OSSTimeSegment tempSegment = new OSSTimeSegment();
                tempSegment.setTime(apptDate);
                tempSegment.setAvailable(true);
                currentlySelectedApptTime = tempSegment;
            }
        }

        // With exactly one option it is chosen for the user, overriding any restored one.
        if (currentDealerTransportOptions.size() == 1) {
            currentlySelectedTransportOption = currentDealerTransportOptions.get(0);
        }

        if (currentlySelectedAdvisor != null) {
            serviceAdvisor.setText(currentlySelectedAdvisor.getName());
            // Identity comparison: a list other than the full dealer list means advisor segments
            // were already fetched, so they are reused instead of fetched again.
            if (currentlySelectedTimeSlots != null && currentlySelectedTimeSlots != allDealerTimeSlots.getAllAvailableSegments()) {
                setUpAdvisorTimeSlots(currentlySelectedTimeSlots);
            } else {
                getSelectedAdvisorTimeSlots();
            }
        } else {
            serviceAdvisor.setText(getString(R.string.OSS_Date_Select_Advisor_Default));
        }

        // The option narrows the offered segments to its code's list from
        // segmentsByTransportationOption.
        if (currentlySelectedTransportOption != null) {
            appointmentPreference.setText(currentlySelectedTransportOption.getDescription());
            // This replaces the advisor segments set above, so days later come from the option's
            // segments.
            currentlySelectedTimeSlots = segmentsByTransportationOption.get(currentlySelectedTransportOption.getCode());
            scheduleSelector.setEnabled(true);
        }

        // A restored time fills both fields and enables Next, so the user can continue without
        // picking again.
        if (currentlySelectedApptTime != null) {
            scheduleSelector.setText(getMainDateOfAppointment(currentlySelectedApptTime.getTime()));
            appointmentTimePreference.setText(getTimeFormat().format(currentlySelectedApptTime.getTime()));
            appointmentTimePreference.setEnabled(true);
            nextButton.setEnabled(true);
        }
    }

    /**
     * Fetches the chosen advisor's segments for the same thirty-day window; requires
     * currentlySelectedAdvisor to be set.
     */
    private void getSelectedAdvisorTimeSlots() {
        fcaossClient.getAdvisorTimeSegmentsFromOSSLink(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(),
                OSSHost.getFavDealer().getOSSDealerId(), OSSHost.getFavDealer().getOssPilotFlag(),
                currentlySelectedAdvisor.getTimeSegmentsLink(), new Date(), new Date(System.currentTimeMillis() + thirtyDays),
                new FCAAsyncCallback<OSSTimeSegmentCollection, FCAClientException>() {
                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(final OSSTimeSegmentCollection result) {
                        // All field updates wait until the overlay has hidden.
                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                if (result != null) {
                                    // The advisor's segments are filtered by existing appointments
                                    // like the dealer's.
                                    currentlySelectedTimeSlots = filterSegmentsByCurrentAppointments(result).getAllAvailableSegments();
                                    if (currentlySelectedTimeSlots != null && !currentlySelectedTimeSlots.isEmpty()) {
                                        // The first offered segment becomes the current time,
                                        // though the fields stay empty until the user picks.
                                        currentlySelectedApptTime = currentlySelectedTimeSlots.get(0);
                                    }
                                    // Options are rebuilt from the advisor's segments, so only
                                    // options this advisor offers appear.
                                    populateCurrentTransportOptionsAndSegments(currentlySelectedTimeSlots);
                                    setUpAdvisorTimeSlots(currentlySelectedTimeSlots);
                                    // The single-option auto-selection mirrors fillSpinners and
                                    // runs on the UI thread because it updates views.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (currentDealerTransportOptions.size() == 1) {
                                                currentlySelectedTransportOption = currentDealerTransportOptions.get(0);
                                                appointmentPreference.setText(currentlySelectedTransportOption.getDescription());
                                                currentlySelectedTimeSlots = segmentsByTransportationOption.get(currentlySelectedTransportOption.getCode());
                                                scheduleSelector.setEnabled(true);
                                            }
                                        }
                                    });
                                } else {
                                    // A null result is handled like an empty one: an error dialog
                                    // and the advisor field reset.
                                    showAdvisorTimeSlotsErrorMessage();
                                    serviceAdvisor.setText(getString(R.string.OSS_Date_Select_Advisor_Default));
                                }
                            }
                        });
                    }

                    @Override
                    public void failure(FCAClientException fcaException) {
                        // On failure the advisor choice is dropped in both this fragment and
                        // OSSHost, so no advisor without segments stays saved.
                        currentlySelectedTimeSlots = null;
                        currentlySelectedAdvisor = null;
                        OSSHost.setApptAdvisor(null);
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

    /**
     * Informational dialog with OK and Cancel; OK only dismisses it.
     */
    private void showAdvisorTimeSlotsErrorMessage() {
        AlertDialogUtil.showDefaultDialog(getActivity(),
                R.string.OSS_Error_No_Available_Times,
                R.string.OSS_DateTime_Advisors_Time_Error, R.string.App_Button_Ok, R.string.App_Button_Cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null, PelvizoApp.getInstance().getCurrentBrand(), true);
    }

    /**
     * An empty or null list shows the error and resets the advisor field; otherwise the day list
     * is rebuilt from currentlySelectedTimeSlots, not from the argument.
     */
    private void setUpAdvisorTimeSlots(ArrayList<OSSTimeSegment> segments) {
        if (segments == null || segments.isEmpty()) {
            showAdvisorTimeSlotsErrorMessage();
            serviceAdvisor.setText(getString(R.string.OSS_Date_Select_Advisor_Default));
        } else {
            generateAvailableDays();
        }
    }

    /***** CALLBACK METHODS *****/

    private View.OnClickListener serviceAdvisorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (allDealerAdvisors == null) {
                return;
            }
            // Entry 0 is the "no advisor" default, so advisor i sits at index i + 1 and the dialog
            // listener subtracts 1.
            String[] advisorsArray = new String[allDealerAdvisors.getServiceAdvisors().size() + 1];
            advisorsArray[0] = getString(R.string.OSS_Date_Select_Advisor_Default);
            for (int i = 0; i < allDealerAdvisors.getServiceAdvisors().size(); i++) {
                advisorsArray[i + 1] = allDealerAdvisors.getServiceAdvisors().get(i).getName();
            }
            // Stored so cancelListener can dismiss this dialog.
            alertDialog = AlertDialogUtil.showListDialog(getActivity(), R.string.OSS_Date_Advisors_List_Title,
                    advisorsArray, R.string.App_Button_Cancel, advisorDialogOnTouchListener, cancelListener);

        }
    };

    /**
     * Shows daysAvailable as built from the current slot list.
     */
    private View.OnClickListener scheduleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The chosen index is resolved against daysAvailable, which must not change while the
            // dialog is open.
            alertDialog = AlertDialogUtil.showListDialog(getActivity(),
                    R.string.OSS_Date_Day_List_Title,
                    daysAvailable, R.string.App_Button_Cancel, scheduleDayDialogOnTouchListener, cancelListener);
        }
    };

    /**
     * Builds the time list from the day text currently shown in the date field.
     */
    private View.OnClickListener scheduleTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stored in timesFromDays so the dialog listener can look up the chosen label by
            // index.
            timesFromDays = getTimesByDay(scheduleSelector.getText().toString());
            alertDialog = AlertDialogUtil.showListDialog(getActivity(),
                    R.string.OSS_Date_Time_List_Title,
                    timesFromDays, R.string.App_Button_Cancel, scheduleTimeDialogOnTouchListener, cancelListener);
        }
    };

    /**
     * The list follows currentDealerTransportOptions' order, so the chosen index maps straight
     * back to an option.
     */
    private View.OnClickListener appointmentPrefListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Array length equals the option count; with no options the dialog shows an empty
            // list.
            String[] descriptionOptions = new String[currentDealerTransportOptions.size()];
            for (int i = 0; i < descriptionOptions.length; i++) {
                descriptionOptions[i] = currentDealerTransportOptions.get(i).getDescription();
            }
            alertDialog = AlertDialogUtil.showListDialog(getActivity(),
                    R.string.OSS_Date_Transport_List_Title, descriptionOptions, R.string.App_Button_Cancel, preferenceDialogOnTouchListener, cancelListener);
        }
    };

    /**
     * Dismisses the dialog referenced by alertDialog, the one shown most recently.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            alertDialog.dismiss();
        }
    };

    /**
     * Changing the advisor invalidates every later choice, so day, time and, when there is a
     * choice, the option are cleared.
     */
    private DialogInterface.OnClickListener advisorDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Index 0 returns to the whole dealer segment list and rebuilds options from it
            // without a request.
            if (which == 0) {
                currentlySelectedAdvisor = null;
                currentlySelectedTimeSlots = allDealerTimeSlots.getAllAvailableSegments();
                serviceAdvisor.setText(getString(R.string.OSS_Date_Select_Advisor_Default));
                populateCurrentTransportOptionsAndSegments(currentlySelectedTimeSlots);
                setUpAdvisorTimeSlots(currentlySelectedTimeSlots);
            } else {
                // Any other index selects an advisor and fetches that advisor's segments
                // asynchronously.
                currentlySelectedAdvisor = allDealerAdvisors.getServiceAdvisors().get(which - 1);
                serviceAdvisor.setText(currentlySelectedAdvisor.getName());
                getSelectedAdvisorTimeSlots();
            }

            // With one option it stays selected and its text stays, since the option is chosen
            // automatically.
            if (currentDealerTransportOptions.size() > 1) {
                appointmentPreference.setText("");
                scheduleSelector.setEnabled(false);
            }
            // Clearing the fields makes saveToOSSHost store a null date, because empty text cannot
            // be parsed.
            appointmentTimePreference.setText("");
            scheduleSelector.setText("");
            appointmentTimePreference.setEnabled(false);
            nextButton.setEnabled(false);
            // Saves the cleared state right away so OSSHost never keeps a date chosen under a
            // different advisor.
            saveToOSSHost();
        }
    };

    /**
     * Picking a day sets the date text and enables the time picker, but leaves Next disabled until
     * a time is chosen.
     */
    private DialogInterface.OnClickListener scheduleDayDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Indexes outside daysAvailable, such as a cancel, are ignored.
            if (which < daysAvailable.length && which >= 0) {
                // The first segment on the chosen day becomes the current time, matched by
                // comparing formatted day labels.
                currentlySelectedApptTime = null;
                if (currentlySelectedTimeSlots != null) {
                    for (OSSTimeSegment segment : currentlySelectedTimeSlots) {
                        if (getMainDateOfAppointment(segment.getTime()).equals(daysAvailable[which])) {
                            currentlySelectedApptTime = segment;
                            break;
                        }
                    }
                }
                // With an empty time field, saveToOSSHost below saves a null date, because "day "
                // alone does not match the full pattern.
                scheduleSelector.setText(daysAvailable[which]);
                nextButton.setEnabled(false);
                appointmentTimePreference.setEnabled(true);
                appointmentTimePreference.setText("");
                // Saves the advisor, option and the null date until a time is picked.
                saveToOSSHost();
            }
        }
    };

    /**
     * A valid time index fills the time field and enables Next; the parsed date is saved at once.
     */
    private DialogInterface.OnClickListener scheduleTimeDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Guards against indexes outside the list last built for the dialog.
            if (which < timesFromDays.length && which >= 0) {
                appointmentTimePreference.setText(timesFromDays[which]);
                nextButton.setEnabled(true);
                saveToOSSHost();
            }
        }
    };

    /**
     * Choosing an option narrows segments to its code, rebuilds the day list and clears day and
     * time, which depend on the option.
     */
    private DialogInterface.OnClickListener preferenceDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Index is taken directly as a list position; it follows the list order shown in
            // appointmentPrefListener.
            currentlySelectedTransportOption = currentDealerTransportOptions.get(which);
            appointmentPreference.setText(currentlySelectedTransportOption.getDescription());
            nextButton.setEnabled(false);
            appointmentTimePreference.setEnabled(false);
            scheduleSelector.setEnabled(true);
            appointmentTimePreference.setText("");
            scheduleSelector.setText("");
            // Always finds a list, because each option in currentDealerTransportOptions was added
            // together with its code's segment list.
            currentlySelectedTimeSlots = segmentsByTransportationOption.get(currentlySelectedTransportOption.getCode());
            generateAvailableDays();
            saveToOSSHost();
        }
    };

    /**
     * Writes the current advisor, option and field-derived date to OSSHost; a null in any field
     * clears that part of the saved booking.
     */
    private void saveToOSSHost() {
        OSSHost.setApptAdvisor(currentlySelectedAdvisor);
        OSSHost.setApptTransportationOption(currentlySelectedTransportOption);
        // The date comes from the field text, not from currentlySelectedApptTime, so it is null
        // until both day and time fields are filled.
        Date date = getSelectedTime();
        OSSHost.setApptDate(date);
    }

    /**
     * Returns one label per calendar day; with times of Mon 9:00, Mon 9:30 and Tue 8:00 in order,
     * it returns two labels, one for Monday and one for Tuesday.
     */
    private String[] getUniqueDays(Date[] dates) {
        List<String> stringList = new ArrayList<>();
        Calendar toCompareTo = GregorianCalendar.getInstance();

        if (dates != null && dates.length > 0) {
            toCompareTo.setTime(dates[0]);
            stringList.add(getMainDateOfAppointment(dates[0]));

            // Each date is compared with the last date that added a label, so same-day dates only
            // collapse into one label when they are next to each other in the array.
            Date lastDateAdded = dates[0];

            Calendar previous = Calendar.getInstance();
            Calendar current = Calendar.getInstance();

            // Starts at 1 because the first date's label is already added.
            for (int i = 1; i < dates.length; i++) {
                previous.setTime(lastDateAdded);
                current.setTime(dates[i]);

                // A same day needs both year and day-of-year equal, so the same day-of-year in two
                // years counts as two days.
                boolean onSameDay = previous.get(Calendar.YEAR) == current.get(Calendar.YEAR)
                        && previous.get(Calendar.DAY_OF_YEAR) == current.get(Calendar.DAY_OF_YEAR);

                if (!onSameDay) {
                    stringList.add(getMainDateOfAppointment(dates[i]));
                    lastDateAdded = dates[i];
                }
            }
        }
        return stringList.toArray(new String[stringList.size()]);
    }

    /**
     * Same formatter as the day picker, so labels from here compare equal to daysAvailable
     * entries.
     */
    private String getMainDateOfAppointment(Date date) {
        return getDayFormat().format(date);
    }

    /**
     * Parses the day label back to a date and lists the times of segments that fall on it; returns
     * null if the label cannot be parsed, for example empty text.
     */
    private String[] getTimesByDay(String day) {

        List<String> timeStrings = new ArrayList<>();

        Date userDate;
        try {
            // Parsing works because the label was formatted with this same pattern.
            userDate = getDayFormat().parse(day);
        } catch (ParseException e) {
            return null;
        }

        Calendar userCalendar = GregorianCalendar.getInstance();
        userCalendar.setTime(userDate);

        Calendar segmentCalendar = GregorianCalendar.getInstance();

        // No offered segments yields an empty list.
        if (currentlySelectedTimeSlots == null) {
            return new String[0];
        }
        // Called before listing so the edited appointment's original time can appear among the
        // choices.
        insertEditDateIntoTimeSlots();
        ArrayList<OSSTimeSegment> segments = currentlySelectedTimeSlots;
        for (int i = 0; i < segments.size(); i++) {
            //Determine if the segment day is the same so we know whether to add the time to the list or not.
            segmentCalendar.setTime(segments.get(i).getTime());
            // Matches on month and day of month only.
            if (userCalendar.get(Calendar.MONTH) == segmentCalendar.get(Calendar.MONTH)
                    && userCalendar.get(Calendar.DAY_OF_MONTH) == segmentCalendar.get(Calendar.DAY_OF_MONTH)) {
                timeStrings.add(getTimeFormat().format(segments.get(i).getTime()));
            }
        }

        return timeStrings.toArray(new String[timeStrings.size()]);
    }

    /**
     * Joins the two field texts with a space and parses them with the full pattern; any text that
     * does not match returns null.
     */
    private Date getSelectedTime() {
        // For example a day label followed by " " and a time such as "9:30 AM" matches "EEE, MMM
        // dd, yyyy hh:mm a".
        String dayTime = scheduleSelector.getText() + " " + appointmentTimePreference.getText();
        try {
            return getFullDateFormat().parse(dayTime);
        } catch (ParseException e) {
            return null;
        }
    }
}
