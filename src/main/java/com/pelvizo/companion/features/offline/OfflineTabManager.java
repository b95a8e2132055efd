/*
 * Drives the page stack of the offline screens. It supplies the home page and, as
 * OfflineActivity's MainOfflineCallback, turns the pages' clicks into forward navigation. Each
 * drill-down builds a new fragment, puts the data it needs into the arguments Bundle under string
 * keys, and pushes it under its own tag. The receiving fragment must read those same keys.
 * Selecting a video does not push a page: it opens the video player activity on the file instead.
 */
package com.pelvizo.companion.features.offline;

import android.os.Bundle;

import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.features.knowledgecenter.howtovideos.HowToVideoPlayerActivity;
import com.pelvizo.companion.features.offline.data.model.OfflineData;
import com.pelvizo.companion.features.offline.data.model.OfflineManual;

import java.util.ArrayList;

/**
 * The pages of OfflineActivity: the home (roadside call, manuals, videos), the vehicles with saved
 * manuals, one vehicle's manuals, and the saved videos, which play from their files.
 */
public class OfflineTabManager extends TabManager implements OfflineActivity.MainOfflineCallback {

    public static final String TAG_FRAGMENT_HOME = "tag_fragment_offline_home";
    public static final String TAG_FRAGMENT_VEHICLES_WITH_MANUALS = "tag_fragment_offline_vehicles_with_manuals";
    public static final String TAG_FRAGMENT_MANUALS_FOR_VEHICLE = "tag_fragment_offline_manuals_for_vehicle";
    public static final String TAG_FRAGMENT_VIDEOS = "tag_fragment_offline_videos";
    public static final String KEY_FRAGMENT_DEQUE = "key_fragment_deque_offline";

    public OfflineTabManager(ToolbarFragmentActivity activity) {
        super(activity);
    }

    @Override
    public String getFragmentDequeKey() {
        return KEY_FRAGMENT_DEQUE;
    }

    @Override
    public String getHomeFragmentTag() {
        return TAG_FRAGMENT_HOME;
    }

    @Override
    public PelvizoFragment createHomeFragment() {
        return new OfflineHomeFragment();
    }

    /** The offline screens are not a tab of the main screen. */
    @Override
    public Object getTab() {
        return 0;
    }

    @Override
    public void clickedManuals(OfflineData offlineData) {
        PelvizoFragment fragment = new OfflineVehiclesWithManuals();
        Bundle args = new Bundle();
        // OfflineData is Serializable, so the whole model, with every vehicle's manuals and
        // videos, travels in the Bundle.
        args.putSerializable("offline_data_key", offlineData);
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_VEHICLES_WITH_MANUALS, false);
    }

    @Override
    public void drillDownToMultipleManuals(ArrayList<OfflineManual> manuals, String ymm) {
        PelvizoFragment fragment = new OfflineManualsForVehicle();
        Bundle args = new Bundle();
        // The manuals list and the vehicle's label go in under separate keys. ArrayList and
        // OfflineManual are both Serializable, which is what lets putSerializable carry the list.
        args.putSerializable("offline_manuals_key", manuals);
        args.putString("offline_vehicle_name_key", ymm);
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_MANUALS_FOR_VEHICLE, false);
    }

    @Override
    public void clickedVideos(OfflineData offlineData) {
        PelvizoFragment fragment = new OfflineVideosFragment();
        Bundle args = new Bundle();
        // The same model under the same key as the manuals page, so one OfflineData feeds both
        // branches of the home page.
        args.putSerializable("offline_data_key", offlineData);
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_VIDEOS, false);
    }

    /**
     * The videos page passes the video's file path and its name.
     */
    @Override
    public void selectedVideo(String videoPath, String videoName) {
        // Leaves the tab's stack entirely. The player activity is started from the hosting
        // activity with a local file path rather than a stream.
        HowToVideoPlayerActivity.startWithFilePath(activity, videoPath, videoName);
    }
}
