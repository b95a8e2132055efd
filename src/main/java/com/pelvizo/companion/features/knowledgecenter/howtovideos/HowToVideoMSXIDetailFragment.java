/*
 * Shows the detail screen for a video identified by a YouTube id: a thumbnail built from that id,
 * which starts playback through the host callback when tapped. The video travels through fragment
 * arguments from newInstance to onCreate. onViewCreated then gets the callback from the activity's
 * tab list and sets up the toolbar and thumbnail. Without a video it navigates back immediately.
 * Unlike HowToVideoDetailFragment it sets no description text, and the value it hands to the
 * player is the YouTube id instead of a URL.
 */
package com.pelvizo.companion.features.knowledgecenter.howtovideos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.obdaren.tweddleclient.data.Videos;
import com.fiat.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;

public class HowToVideoMSXIDetailFragment extends MainActivityFragment
        implements View.OnClickListener {

    private static final String EXTRA_HOW_TO_VIDEO_DETAIL = "EXTRA_HOW_TO_VIDEO_DETAIL";

    private static final String HOW_TO_VIDEO_START_ANALYTICS_KEY = "videoStart";

    /**
     * Contract that the tab at index 5 of the activity must implement; the cast in onViewCreated
     * fails with ClassCastException otherwise.
     */
    public interface Callback {
        void onClickPlayHowToVideo(String url, String analyticsPageTitle);
        void onVehicleChange();
    }

    /**
     * Null until onViewCreated runs, which both onClick and the vehicle-change handler rely on.
     */
    private Callback callback;

    private Videos howToVideo;


    /**
     * Fragment creator
     * @param myParam video to show
     */
    public static HowToVideoMSXIDetailFragment newInstance(Videos myParam) {
        // Storing the video in arguments lets it be restored when the fragment is recreated.
        HowToVideoMSXIDetailFragment fragment = new HowToVideoMSXIDetailFragment();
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

        // A null video skips the toolbar and thumbnail setup and navigates back instead.
        if (howToVideo != null) {
            pelvizoFragmentCallback.setToolbarTitle(howToVideo.getTitle(), howToVideo.getTitle() + getString(R.string.heading),
                    true);
            pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);

            // custom back button to go back instead of just popping the fragment
            pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.goBack();
                }
            });

            ImageView howToVideoThumbnail = (ImageView)view.findViewById(R.id.how_to_video_thumbnail);
            // Taps arrive in this fragment's onClick, which matches on the thumbnail's view id.
            howToVideoThumbnail.setOnClickListener(this);
            // Builds the thumbnail address by inserting the YouTube id into a fixed image path;
            // for example, the id abc123 gives a path ending in abc123/hqdefault.jpg.
            Glide.with(getContext())
                    .load("http://img.youtube.com/vi/" + howToVideo.getYoutubeId() + "/hqdefault.jpg")
                    .centerCrop()
                    .into(howToVideoThumbnail);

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
                AnalyticsUtil.adobeTrackAction(HOW_TO_VIDEO_START_ANALYTICS_KEY,  true,
                        HOW_TO_VIDEO_START_ANALYTICS_KEY, howToVideo.getTitle() + " | Start", null);

                // The YouTube id is passed in the url parameter; a player such as
                // HowToVideoMSXIPlayerActivity loads its URL extra as a video id.
                callback.onClickPlayHowToVideo(howToVideo.getYoutubeId(), howToVideo.getTitle());

                break;
        }
    }

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        super.onReceiveCurrentVehicleChangeEvent();
        // Forwards the vehicle switch to the host; the callback must already be set.
        callback.onVehicleChange();
    }
}
