/*
 * Shows the current user's saved accident reports in a RecyclerView with an add button above them
 * and one or two groups of help rows (title, body, button) below them. The view is built in
 * onCreateView, and onViewCreated then loads the reports from the user manager and binds the
 * adapter. An Edit/Done toolbar toggle flips inEditMode and refreshes the adapter so each report
 * row shows or hides its delete button. Adding or opening a report goes to the EditReportCallback,
 * while deleting goes through the user manager with a full-page progress and then updates the
 * local list. Company-car vehicles get a single help group whose body carries a tappable phone
 * number.
 */
package com.pelvizo.companion.features.more.accident;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.data.AccidentReport;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;
import com.pelvizo.companion.views.BrandedIconButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.SectionHeaderV2;

import java.util.ArrayList;

public class MoreFragmentAccidentListReports extends MainActivityFragment {
    /**
     * Receiver for add and open actions from the list; the fragment does not create or edit
     * reports itself, it only forwards these events.
     */
    public interface EditReportCallback {

        void editReportOnAddReport();

        void editReportOnClickReport(AccidentReport report);
    }

    /**
     * Marker searched for in the company-car body text to locate where the phone number starts.
     */
    private static final String PHONE_PREFIX = "(800)";

    /**
     * Cached in onCreate; also used to pick the brand for the row arrow icon.
     */
    PelvizoApp pelvizoApp;

    /**
     * Current user fetched once in onCreate; it supplies the report list and performs deletions.
     */
    UserManagerInterface userManager;
    EditReportCallback callback;
    /**
     * Survives view recreation as a field, but onStop always resets it to false.
     */
    boolean inEditMode;
    /**
     * Shared with the adapter, which indexes it directly and removes entries from it after a
     * delete succeeds.
     */
    ArrayList<AccidentReport> accidents;
    AccidentListAdapter accidentAdapter;

    RecyclerView accidentList;
    /**
     * Number of rows before the first report; a report at list index i sits at adapter position i
     * + HEADER_ITEMS.
     */
    final int HEADER_ITEMS = 1;
    /**
     * Footer row count: 3 for one title/body/button group, 6 for two; reassigned in onCreateView.
     */
    int footerItems = 6;

    View progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        userManager = pelvizoApp.getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_more_accident_list, container, false);

        // Decided once per view creation, while the bind code checks isCompanyCar on every bind,
        // so both must agree for the footer rows to line up with their content.
        footerItems = isCompanyCar() ? 3: 6;

        accidentList = (RecyclerView) v.findViewById(R.id.accident_list_recycler);
        LinearLayoutManager rvLayoutManager = new LinearLayoutManager(getActivity());
        rvLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        accidentList.setLayoutManager(rvLayoutManager);
        accidentList.addItemDecoration(new SimpleListDecoration(
            1, getActivity().getResources()
            .getDimensionPixelSize(R.dimen.element_spacing_s)));
        progress = v.findViewById(R.id.accident_list_progress);
        progress.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // the tab fragment at index 6 receives the report callbacks
        callback = (EditReportCallback) activity.getTabs().get(6);

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.AccidentPicker_Header_Title),
                getString(R.string.AccidentPicker_Header_Title_Heading), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), null);

        // Applies the toolbar button for the current mode before the list exists; on first
        // creation the adapter is still null, so only the toolbar changes.
        setToEditingMode(inEditMode);
        // A null list is replaced with an empty one because getItemViewType and onBindViewHolder
        // call accidents.size() and accidents.get() without checking.
        accidents = userManager.getAccidentReports();
        if (accidents == null) {
            accidents = new ArrayList<>();
        }
        populateAccidents();
    }

    @Override
    public void onStop() {
        // Leaving the screen drops edit mode so the next onViewCreated starts with the Edit button
        // and no delete icons.
        setToEditingMode(false);
        super.onStop();
    }

    /**
     * Each call replaces the toolbar right button's text and listener; the listener flips the flag
     * and calls back in here, so Edit and Done alternate. Entering edit mode hides the back button
     * and leaving restores it.
     */
    private void setToEditingMode(boolean in) {
        if (in) {
            inEditMode = true;
            pelvizoFragmentCallback.showToolbarRightButtonText(
                true,
                getString(R.string.App_Button_Done),
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        inEditMode = false;
                        setToEditingMode(inEditMode);
                        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), null);
                    }
                }
            );
        } else {
            inEditMode = false;
            pelvizoFragmentCallback.showToolbarRightButtonText(
                true,
                getString(R.string.App_NavButton_Edit),
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        inEditMode = true;
                        setToEditingMode(inEditMode);
                        pelvizoFragmentCallback.showToolbarBackButton(false, null, null);
                    }
                });
        }

        // Rebinds every row so each report's delete button matches the new mode; skipped while no
        // adapter exists yet.
        if (accidentAdapter != null) {
            accidentAdapter.notifyDataSetChanged();
        }
    }

    private void populateAccidents() {
        // The adapter is kept across view recreation and reads the fragment's fields, so it picks
        // up a reloaded accidents list without being rebuilt.
        if (accidentAdapter == null) {
            accidentAdapter = new AccidentListAdapter();
        }

        accidentList.setAdapter(accidentAdapter);
        accidentAdapter.notifyDataSetChanged();
    }

    /**
     * Lays out rows as header at position 0, reports at 1..n, then footer rows; view type codes
     * come from getItemViewType and choose the layout in onCreateViewHolder.
     */
    public class AccidentListAdapter extends RecyclerView.Adapter<AccidentListAdapter.ViewHolder> {
        private static final int HEADER = 1;
        private static final int FOOTER_TITLE = 2;
        private static final int FOOTER_BODY = 3;
        private static final int FOOTER_BUTTON = 4;

        public class ViewHolder extends RecyclerView.ViewHolder {

            //header
            CallToActionButton add;
            //main LVI
            BrandedIconButton delete;
            TextView date;
            ImageView arrow;
            //footer
            SectionHeaderV2 footerTitle;
            TextView footerText;
            CallToActionButton footerBtn;

            /**
             * Looks up every possible child for every layout; ids missing from the inflated layout
             * come back null, so bind must only touch fields that match the row's view type.
             */
            public ViewHolder(View v) {
                super(v);
                add = (CallToActionButton) v.findViewById(R.id.list_header_accident_new);
                delete = (BrandedIconButton) v.findViewById(R.id.list_item_accident_delete);
                date = (TextView) v.findViewById(R.id.list_item_accident_date);
                arrow = (ImageView) v.findViewById(R.id.list_item_accident_arrow);
                footerTitle = (SectionHeaderV2) v.findViewById(R.id.list_trailer_title);
                footerText = (TextView) v.findViewById(R.id.list_trailer_text);
                footerBtn = (CallToActionButton) v.findViewById(R.id.list_trailer_btn);

            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            if (viewType == HEADER ) {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.list_accident_list_type_header, parent, false);
            } else if (viewType == FOOTER_TITLE ) {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.list_accident_list_trailer_title, parent, false);
            } else if (viewType == FOOTER_BODY ) {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.list_accident_list_trailer_body, parent, false);
            } else if (viewType == FOOTER_BUTTON ) {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.list_accident_list_trailer_button, parent, false);
            } else {
                // Report rows arrive with type 0, the RecyclerView default from getItemViewType,
                // which matches none of the constants and falls through to here.
                v = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_accident_list, parent, false);
            }
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            if (getItemViewType(position) == HEADER) {
                holder.add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.editReportOnAddReport();
                    }
                });
            } else if (getItemViewType(position) == FOOTER_TITLE) {
                if (isCompanyCar()) {
                    holder.footerTitle.setText(getActivity().getString(R.string.AccidentPicker_FooterCompanyCar_Title));
                } else {
                    // Splits the two non-company footer groups; with 2 reports, positions 3 to 5
                    // are past 2 + 1 + 2 = 5 only at 6 to 8, so 3 to 5 show the prepared texts and
                    // 6 to 8 show the value texts.
                    if (position > accidents.size() + HEADER_ITEMS + 2) {
                        holder.footerTitle.setText(getActivity().getString(R.string.AccidentPicker_FooterValue_Title));
                    } else {
                        holder.footerTitle.setText(getActivity().getString(R.string.AccidentPicker_FooterPrepared_Title));
                    }
                }
            } else if (getItemViewType(position) == FOOTER_BODY) {
                if (isCompanyCar()) {
                    setupClaimsSpannable(holder.footerText);
                } else {
                    if (position > accidents.size() + HEADER_ITEMS + 2) {
                        holder.footerText.setText(getActivity().getString(R.string.AccidentPicker_FooterValue_Body));
                    } else {
                        holder.footerText.setText(getActivity().getString(R.string.AccidentPicker_FooterPrepared_Body));
                    }
                }
            } else if (getItemViewType(position) == FOOTER_BUTTON) {
                if (isCompanyCar()) {
                    holder.footerBtn.setButtonText(getActivity().getString(R.string.AccidentPicker_FooterCompanyCar_Button));
                    holder.footerBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // switch to the company car fragment
                            NavigationUtil.goToNavigationTab(6, "tag_fragment_company_car", activity, false);
                        }
                    });
                } else {
                    if (position > accidents.size() + HEADER_ITEMS + 2) {
                        holder.footerBtn.setButtonText(getActivity().getString(R.string.AccidentPicker_FooterValue_Button));
                        // Only this button gets an icon; holders are recycled, so another footer
                        // button holder could keep it if reused here.
                        holder.footerBtn.setButtonIcon(ContextCompat.getDrawable(getActivity(), R.drawable.icon_watch_video_small));
                        holder.footerBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // open youtube link
                                Util.startWebActivity(getActivity(), "https://www.youtube.com/watch?v=aHnTX2eIcgE&feature=youtu.be");
                            }
                        });
                    } else {
                        holder.footerBtn.setButtonText(getActivity().getString(R.string.AccidentPicker_FooterPrepared_Button));
                        holder.footerBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // open support link
                                Util.startWebActivity(getActivity(), "https://www.automaker.example/en-us/services/collision-assistance.html?banner=false");
                            }
                        });
                    }
                }
            } else {
                // "main" items, accident reports
                final AccidentReport report = accidents.get(position - HEADER_ITEMS);
                if (inEditMode) {
                    holder.delete.setVisibility(View.VISIBLE);
                    holder.delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deleteReport(report);
                        }
                    });
                } else {
                    // Must be hidden explicitly because a recycled holder may still show the
                    // delete button from an edit-mode bind.
                    holder.delete.setVisibility(View.GONE);
                }

                holder.date.setText(Util.getAccidentReportDateFormat().format(report.getDate()));
                holder.arrow.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // open the selected report
                        AnalyticsUtil.adobeTrackAction("AccAssistSaved", "AccAssistSaved", "default", null);
                        callback.editReportOnClickReport(report);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // With no list the count is header plus footers only, for example 1 + 6 = 7.
            if (accidents == null) {
                return HEADER_ITEMS + footerItems;
            } else {
                return HEADER_ITEMS + accidents.size() + footerItems;
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                //header
                return HEADER;
            } else if (position > accidents.size()) {
                // Cycles title, body, button every three rows; with 2 reports, position 3 gives (3
                // - 2 - 1) % 3 = 0 title, 7 gives 4 % 3 = 1 body, 8 gives 5 % 3 = 2 button.
                int pos = (position - accidents.size() - 1) % 3;
                if (pos == 0) {
                    return FOOTER_TITLE;
                } else if (pos == 1) {
                    return FOOTER_BODY;
                } else {
                    return FOOTER_BUTTON;
                }
            }
            //else regular item
            return super.getItemViewType(position);
        }

        private void deleteReport(final AccidentReport report) {
            // The removal goes through addAccidentReport with true as its second argument; the
            // local list changes only after success reports back.
            userManager.addAccidentReport(report, true, new PelvizoAsyncCallback<Boolean, Exception>() {
                @Override
                public void start() {
                    // The callbacks can arrive after the screen has gone, so each one stops if the
                    // activity is finishing or the fragment is detached before touching UI.
                    if (activity.isFinishing() || !isAdded()) return;
                    pelvizoFragmentCallback.showFullPageProgress();
                }

                @Override
                public void success(Boolean result) {
                    if (activity.isFinishing() || !isAdded()) return;
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            // The report is dropped only once the progress is hidden, then the
                            // whole list is rebound, which also moves the footer rows up by one.
                            accidents.remove(report);
                            notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void failure(Exception e) {
                    if (activity.isFinishing() || !isAdded()) return;
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            // The report stays in the list on failure; the dialog offers a single
                            // OK button that just dismisses it.
                            AlertDialogUtil.showDefaultDialog(
                                    activity,
                                    R.string.AccidentReport_Error_Title,
                                    R.string.App_Error_CantDeleteFile_Body,
                                    R.string.App_Button_Ok,
                                    0,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    },
                                    null
                            );
                        }
                    });
                }

                @Override
                public void complete() {

                }
            });
        }
    }

    /**
     * Builds the company-car footer body; when the device can place calls and the text contains
     * the number, that number is bolded, colored and made tappable, and otherwise the plain text
     * is shown.
     */
    private void setupClaimsSpannable(TextView tv) {
        int color = ContextCompat.getColor(getActivity(), R.color.chrysler_main);
        String fullString = getString(R.string.AccidentPicker_FooterCompanyCar_Body);
        Spannable spannable = new SpannableString(fullString);

        // only add clickable phone if allowed to
        if (DeviceFeatureUtil.hasCallCapacity(getActivity())) {
            NoUnderlineClickableSpan under = new NoUnderlineClickableSpan(){
                @Override
                public void onClick(View view){
                    // Dials the number and passes a not-supported message with the same number
                    // filled in through String.format.
                    Util.makePhoneCallIntent(
                            "1-800-555-0100",
                            getActivity(),
                            String.format(getString(R.string.PhoneCall_NotSupported_RoadsideAssistance_Body), "1-800-555-0100"),
                            null);
                }
            };

            // indexOf returns -1 when the marker is absent, which leaves the text without any
            // spans.
            int start = fullString.indexOf(PHONE_PREFIX);
            if (start >= 0) {
                // span covers the "(800) xxx-xxxx" number in the text
                int end = start + 14;
                spannable.setSpan(under, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // A ClickableSpan receives taps only when the TextView uses a link movement
                // method.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        // Set in every case, with or without the spans added above.
        tv.setText(spannable);
    }

    private boolean isCompanyCar() {
        // Looks up the current user and vehicle fresh on each call rather than using the cached
        // userManager.
        return PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().isCompanyCar();
    }
}
