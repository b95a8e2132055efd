/*
 * Shows the detail screen for one how-to video: a thumbnail and a description, where tapping the
 * thumbnail hands playback to a host. newInstance packs the video into the fragment arguments,
 * onCreate unpacks it, and onViewCreated gets the callback from the activity's tab list and fills
 * the toolbar and views. If no video was passed, the screen goes back at once instead of
 * rendering. Thumbnail taps and vehicle-change events both go through the same callback, so
 * onViewCreated must have run before either arrives.
 */
package com.pelvizo.companion.features.knowledgecenter.howtovideos;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.obdaren.tweddleclient.data.HowToVideo;
import com.fiat.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.views.CustomFontTextView;

public class HowToVideoDetailFragment extends MainActivityFragment
        implements View.OnClickListener {

    private static final String EXTRA_HOW_TO_VIDEO_DETAIL = "EXTRA_HOW_TO_VIDEO_DETAIL";

    private static final String HOW_TO_VIDEO_START_ANALYTICS_KEY = "videoStart";

    /**
     * Contract that the tab at index 5 of the activity must implement; the cast in onViewCreated
     * throws ClassCastException if it does not.
     */
    public interface Callback {
        void onClickPlayHowToVideo(String url, String analyticsPageTitle);
        void onVehicleChange();
    }

    /**
     * Assigned in onViewCreated and null until then, so onClick and the vehicle-change handler
     * depend on the view having been created.
     */
    private Callback callback;

    private HowToVideo howToVideo;


    /**
     * Fragment creator
     * @param myParam video to show
     */
    public static HowToVideoDetailFragment newInstance(HowToVideo myParam) {
        // The video travels in the arguments rather than a field, because arguments are restored
        // when the system recreates the fragment.
        HowToVideoDetailFragment fragment = new HowToVideoDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_HOW_TO_VIDEO_DETAIL, myParam);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Override Methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the video passed in the fragment arguments
        howToVideo = getArguments().getParcelable(EXTRA_HOW_TO_VIDEO_DETAIL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_how_to_video_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // knowledge center tab
        callback = (Callback) activity.getTabs().get(5);

        // A null video, for example from newInstance(null), skips all view setup and navigates
        // back.
        if (howToVideo != null) {
            // Passes the plain title and a second form with the heading string appended to it.
            pelvizoFragmentCallback.setToolbarTitle(howToVideo.getTitle(), howToVideo.getTitle() + getString(R.string.heading),
                    true);
            // Hides the right-hand toolbar button; all of its icon and listener arguments are
            // null.
            pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);

            // custom back button to go back instead of just popping the fragment
            pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.goBack();
                }
            });

            ImageView howToVideoThumbnail = (ImageView)view.findViewById(R.id.how_to_video_thumbnail);
            // The fragment itself handles the tap, and onClick matches it by view id.
            howToVideoThumbnail.setOnClickListener(this);
            // Glide parses the thumbnail string as a Uri, loads it asynchronously and crops it to
            // fill the ImageView.
            Glide.with(getContext())
                    .load(Uri.parse(howToVideo.getThumbnail()))
                    .centerCrop()
                    .into(howToVideoThumbnail);

            CustomFontTextView howToVideoDescription = (CustomFontTextView)view.findViewById(R.id.how_to_video_description);
            // A null or empty description shows the literal "N/A" instead of a blank area.
            howToVideoDescription.setText(TextUtils.isEmpty(howToVideo.getDescription()) ? "N/A" : howToVideo.getDescription());
        }
        else {
            activity.goBack();
        }
    }

    /**
     * View.OnClickListener
     */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.how_to_video_thumbnail:
                // Logs a start event labelled with the title plus " | Start", for example "Oil
                // change | Start", before playback is requested.
                AnalyticsUtil.adobeTrackAction(HOW_TO_VIDEO_START_ANALYTICS_KEY,  true,
                        HOW_TO_VIDEO_START_ANALYTICS_KEY, howToVideo.getTitle() + " | Start", null);

                // The host receives the video URL, with the title passed as the analytics page
                // title.
                callback.onClickPlayHowToVideo(howToVideo.getUrl(), howToVideo.getTitle());

                break;
        }
    }

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        super.onReceiveCurrentVehicleChangeEvent();
        // Forwards the switch to the host; the callback must already be set by onViewCreated.
        callback.onVehicleChange();
    }
}
