/*
 * Shows a two-column, searchable grid of how-to videos that arrive through the fragment arguments,
 * and reports searches and video clicks to analytics. Every edit in the search field filters the
 * adapter. Pressing the editor action or touching the grid moves focus to the grid and hides the
 * keyboard. Focus changes on the search field drive search tracking: gaining focus records the
 * term, and losing focus tracks it only when it changed. Video clicks and vehicle changes go to a
 * Callback taken from the host activity's tab list in onViewCreated, so both depend on the view
 * having been created.
 */
package com.pelvizo.companion.features.knowledgecenter.howtovideos;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdaren.tweddleclient.data.Videos;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.viewmanagement.HowToVideoMSXIAdapter;
import com.pelvizo.companion.views.CustomFontEditText;

import java.util.ArrayList;

public class HowToVideosMSXIFragment extends MainActivityFragment implements HowToVideoMSXIAdapter.VideoItem.OnHowToVideoClickListener {
    private static final String EXTRA_HOW_TO_VIDEOS = "EXTRA_HOW_TO_VIDEOS";
    private final static String VIDEO_SEARCH_ANALYTICS_KEY = "videoSearch";
    private final static String VIDEO_ENGAGEMENT_ANALYTICS_KEY = "videoEngagement";

    private Callback callback;
    private HowToVideoMSXIAdapter adapter;
    private VehicleManagerInterface currentVehicle;
    private RecyclerView recyclerView;
    private CustomFontEditText searchEditText;
    /**
     * Holds the term the field had when it last gained focus, or the last term given to
     * analyticsSearch. It starts empty in onCreate, so any first non-empty search counts as a
     * change.
     */
    private String currentSearchTerm;

    /**
     * Puts the list in the arguments bundle so it survives fragment recreation. onViewCreated
     * reads it back under the same key.
     */
    public static HowToVideosMSXIFragment newInstance(ArrayList<Videos> videos) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(EXTRA_HOW_TO_VIDEOS, videos);
        HowToVideosMSXIFragment fragment = new HowToVideosMSXIFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The vehicle is read once, at creation, and the toolbar title below is built from it.
        currentVehicle = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle();
        currentSearchTerm = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_how_to_videos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The knowledge center tab handles video clicks and vehicle changes
        callback = (Callback) activity.getTabs().get(5);

        // Both title strings start with the vehicle's display name, and the second one appends the
        // heading string.
        pelvizoFragmentCallback.setToolbarTitle(currentVehicle.getYMMDisplayName(),
                currentVehicle.getYMMDisplayName() + getString(R.string.heading),
                true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.goBack();
                    }
                });

        searchEditText = (CustomFontEditText) view.findViewById(R.id.how_to_videos_search_edittext);
        searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.places_ic_search, 0, 0, 0);
        searchEditText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.element_spacing_xs));
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Passes the whole current text on each edit, not just the changed range.
                adapter.filterData(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.how_to_videos_recyclerview);
        // Lays the videos out two per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        ArrayList<Videos> videos = getArguments().getParcelableArrayList(EXTRA_HOW_TO_VIDEOS);
        // The adapter is built only when the arguments hold a list. Otherwise setAdapter receives
        // null and the grid shows nothing.
        if (videos != null) {
            adapter = new HowToVideoMSXIAdapter(getContext(), this, videos);
        }
        recyclerView.setAdapter(adapter);

        // Moves focus away from the search field and hides the keyboard when the done button is pressed
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                giveBackgroundFocus();
                // Returning true consumes the editor action, so the field's default handling for
                // it does not run.
                return true;
            }
        });

        // Removes the software keyboard
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                giveBackgroundFocus();
                // Returning false lets the touch carry on to the grid, so scrolling and item taps
                // still work.
                return false;
            }
        });

        // Updates analytics with the search the user made
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Example: the field gains focus holding "brakes", so currentSearchTerm becomes
                // "brakes". The user types "tires" and presses done, the field loses focus, and
                // "tires" is tracked. If the user refocuses and leaves without editing, nothing is
                // tracked.
                if (hasFocus) {
                    // Remember the current search term, only update analytics when the search term changes
                    currentSearchTerm = searchEditText.getText().toString();
                } else {
                    // Now lost focus, perform analytics track
                    analyticsSearch(searchEditText.getText().toString());
                }
            }
        });
    }

    private void giveBackgroundFocus() {
        // When the grid takes focus, the search field loses it, which runs the tracking branch of
        // the focus listener.
        recyclerView.requestFocus();
        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
    }

    private void analyticsSearch(String searchTerm) {
        // Only track Adobe when the search term has changed
        if (!TextUtils.isEmpty(searchTerm) && !searchTerm.equals(currentSearchTerm)) {
            AnalyticsUtil.adobeTrackAction(VIDEO_SEARCH_ANALYTICS_KEY, true, VIDEO_SEARCH_ANALYTICS_KEY, searchTerm, null);
        }
        // The term is stored even when nothing was tracked. Example: after "oil" is tracked, the
        // field is cleared and left, storing "". Typing "oil" again then counts as a change and is
        // tracked again.
        currentSearchTerm = searchTerm;
    }

    @Override
    public void onHowToVideoClick(int position) {
        // The video is looked up by adapter position, so the position must index the list the
        // adapter currently holds.
        Videos video = adapter.getItem(position);
        String searchTerm = searchEditText.getText().toString();
        if (!TextUtils.isEmpty(searchTerm)) {
            // The value joins the search term and the video title with a pipe, for example
            // "wipers|Replacing Wipers". It is sent only while the search field holds text.
            String adobeVal = searchTerm + "|" + video.getTitle();
            AnalyticsUtil.adobeTrackAction(VIDEO_ENGAGEMENT_ANALYTICS_KEY, true, VIDEO_ENGAGEMENT_ANALYTICS_KEY, adobeVal, null);
        }
        // The host is told about every click, whether or not analytics was sent.
        callback.onClickHowToVideo(video);
    }


    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        super.onReceiveCurrentVehicleChangeEvent();
        // Runs after the base class handling, so the host tab reacts once the fragment has
        // processed the change.
        callback.onVehicleChange();
    }

    /**
     * The host tab object implements this. onViewCreated casts the tab at its fixed index without
     * a check, so that tab must implement the interface.
     */
    public interface Callback {
        void onVehicleChange();
        void onClickHowToVideo(Videos video);
    }
}
