/*
 * Shows the how-to videos for the current vehicle as a two-column grid below a search field, with
 * the vehicle's year-make-model name as the title. onCreate captures the signed-in user's current
 * vehicle and resets the search term. onViewCreated gets the host callback from the activity's tab
 * list, sets up the toolbar, and connects the search field to the adapter's filter as the text
 * changes. It also routes the keyboard action and grid touches to a helper that moves focus off
 * the field and hides the keyboard. Focus changes on the field drive search analytics, and vehicle
 * changes are forwarded to the host.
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

import com.obdaren.tweddleclient.data.HowToVideo;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.viewmanagement.HowToVideoMSXIAdapter;
import com.pelvizo.companion.views.CustomFontEditText;

import java.util.ArrayList;

public class HowToVideosFragment extends MainActivityFragment
        implements HowToVideoMSXIAdapter.VideoItem.OnHowToVideoClickListener {

    /**
     * Contract that the tab at index 5 of the activity must implement; the cast in onViewCreated
     * fails with ClassCastException otherwise.
     */
    public interface Callback {
        void onClickHowToVideo(HowToVideo howToVideo);
        void onVehicleChange();
    }

    private Callback callback;

    /** Press tracking **/

    private static final String VIDEO_SEARCH_ANALYTICS_KEY = "videoSearch";
    private static final String VIDEO_ENGAGEMENT_ANALYTICS_KEY = "videoEngagement";

    /** Intent Keys **/

    private static final String EXTRA_HOW_TO_VIDEOS = "EXTRA_HOW_TO_VIDEOS";

    /** Fields **/

    private RecyclerView recyclerView;
    private HowToVideoMSXIAdapter adapter;
    private CustomFontEditText searchEditText;

    /**
     * Captured once in onCreate and used for the toolbar title; a later vehicle switch does not
     * update it and is forwarded to the host instead.
     */
    private VehicleManagerInterface currentVehicle;

    /**
     * Text the search field held when it last gained focus or was last reported; it acts as the
     * baseline that analyticsSearch compares against.
     */
    private String currentSearchTerm;


    /**
     * Fragment creator
     * @param videos All How To Videos in the MyPelvizo Knowledge Center
     */
    public static HowToVideosFragment newInstance(ArrayList<HowToVideo> videos) {
        // The list is stored as a parcelable ArrayList argument, so it is restored along with the
        // fragment.
        HowToVideosFragment fragment = new HowToVideosFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(EXTRA_HOW_TO_VIDEOS, videos);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Override Methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the current vehicle of the signed-in user
        currentVehicle = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle();

        // Starting from an empty string means any non-empty first search differs from the
        // baseline.
        currentSearchTerm = "";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_how_to_videos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // knowledge center tab
        callback = (Callback) activity.getTabs().get(5);

        /**
         * Set the toolbar title to the local year make model
         */
        pelvizoFragmentCallback.setToolbarTitle(currentVehicle.getYMMDisplayName(),
                currentVehicle.getYMMDisplayName() + getString(R.string.heading),
                true);

        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null,
                null);

        // custom back button to go back instead of just popping the fragment
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.goBack();
            }
        });

        searchEditText = (CustomFontEditText)view.findViewById(R.id.how_to_videos_search_edittext);
        // Puts the search icon on the left side, with no top, right or bottom drawables.
        searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.places_ic_search, 0, 0, 0);
        // Adds spacing between the icon and the text.
        searchEditText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.element_spacing_xs));
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs on every keystroke with the full current text; if no adapter is
                // set, typing does not change the grid.
                if (adapter != null) {
                    adapter.filterData(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        recyclerView = (RecyclerView)view.findViewById(R.id.how_to_videos_recyclerview);
        // Lays the videos out two per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        ArrayList<HowToVideo> howToVideoList = getArguments().getParcelableArrayList(EXTRA_HOW_TO_VIDEOS);

        recyclerView.setAdapter(adapter);

        // give the background focus when the keyboard dones button is pressed
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
               // Every editor action, not only done, moves focus away and hides the keyboard.
               giveBackgroundFocus();

                // Returning true marks the action as handled, so the keyboard's default action is
                // not also performed.
                return true;
            }
        });

        // tap out of search field
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the grid takes focus from the search field, which triggers the
                // focus-loss analytics.
                giveBackgroundFocus();

                // Returning false leaves the touch unconsumed, so the grid still scrolls and
                // handles taps normally.
                return false;
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Gaining focus records the current text as the baseline, so an unchanged term is
                // not logged again when focus leaves.
                if(hasFocus) {
                    currentSearchTerm = searchEditText.getText().toString();
                }
                else {
                    // Losing focus, for example through giveBackgroundFocus, is the point where a
                    // search is reported.
                    analyticsSearch(searchEditText.getText().toString());
                }
            }
        });
    }

    /**
     * Give the background focus and hide the keyboard
     */
    private void giveBackgroundFocus() {
        // Moving focus to the grid clears it from the search field, which fires the field's
        // focus-loss branch.
        recyclerView.requestFocus();
        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
    }

    /**
     * Example: focus gained with empty text, the user types "wipers", then focus is lost; the term
     * is non-empty and differs from the empty baseline, so it is logged and becomes the new
     * baseline. Clearing the field and leaving logs nothing but resets the baseline to empty.
     */
    private void analyticsSearch(String searchTerm) {
        if (!TextUtils.isEmpty(searchTerm)) {
            if (!searchTerm.equals(currentSearchTerm)) {
                AnalyticsUtil.adobeTrackAction(VIDEO_SEARCH_ANALYTICS_KEY, true, VIDEO_SEARCH_ANALYTICS_KEY, searchTerm, null);
            }
        }

        currentSearchTerm = searchTerm;
    }

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        super.onReceiveCurrentVehicleChangeEvent();
        // Forwards the switch to the host; the callback must already be set by onViewCreated.
        callback.onVehicleChange();
    }

    /**
     * HowToVideoMSXIAdapter.VideoItem.OnHowToVideoClickListener
     */

    @Override
    public void onHowToVideoClick(int position) {
        // no action on video click
    }

}
