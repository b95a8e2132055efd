/*
 * Navigation manager for the knowledge tab. Callbacks from the home, manual and video pages push
 * the next page with a tag, the player opens as its own activity, and a vehicle change pops back
 * to home. The storage permission answer is forwarded to the home page. Manual pages are tagged by
 * depth, so several can sit on the stack at once with distinct tags: with only home on the stack
 * the first manual page gets the "_1" tag, the page it opens "_2", and so on.
 */
package com.pelvizo.companion.features.knowledgecenter;

import android.os.Bundle;

import com.obdaren.tweddleclient.data.Videos;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.features.knowledgecenter.dynamicmanual.DynamicManualFragment;
import com.pelvizo.companion.features.knowledgecenter.howtovideos.HowToVideoMSXIDetailFragment;
import com.pelvizo.companion.features.knowledgecenter.howtovideos.HowToVideoMSXIPlayerActivity;
import com.pelvizo.companion.features.knowledgecenter.howtovideos.HowToVideosMSXIFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Tab 5, the knowledge center: the owner's manual (chapters and pages, one page per depth), the
 * how-to videos and their details. The manual PDF is opened by the home page once storage is
 * granted, so that permission answer is handed to it.
 */
public class KnowledgeTab extends TabManager implements KnowledgeFragmentHome.KnowledgeHomeCallbacks,
        DynamicManualFragment.Callback, HowToVideosMSXIFragment.Callback, HowToVideoMSXIDetailFragment.Callback {

    public static final String TAG_FRAGMENT_HOME = "tag_fragment_knowledge_home";
    /** Followed by the page's depth in the manual, starting at 1 for the chapters. */
    public static final String TAG_FRAGMENT_MANUAL = "tag_fragment_knowledge_manual_";
    public static final String TAG_FRAGMENT_VIDEOS = "tag_fragment_knowledge_videos";
    public static final String TAG_FRAGMENT_VIDEO_DETAIL = "tag_fragment_knowledge_video_detail";
    public static final String KEY_FRAGMENT_DEQUE = "key_fragment_deque_knowledge";

    public KnowledgeTab(ToolbarFragmentActivity activity) {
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
        return new KnowledgeFragmentHome();
    }

    /**
     * The tab number, boxed to Integer because getTab returns Object.
     */
    @Override
    public Object getTab() {
        return 5;
    }

    /**
     * Only the home tag is handled; other pages are logged and ignored, and the Bundle overload
     * drops its arguments.
     */
    @Override
    public void goToPage(String page) {
        if (TAG_FRAGMENT_HOME.equals(page)) {
            goBackToHome(false);
        } else {
            log("no support for going to page " + page);
        }
    }

    @Override
    public void goToPage(String page, Bundle arguments) {
        goToPage(page);
    }

    /**
     * The storage answer for the manual PDF goes to the home page, which asked for it.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are dropped rather than passed on.
        if (requestCode == KnowledgeFragmentHome.STORAGE_PERMISSIONS_REQUEST) {
            // The last element of fragments is taken as the home page. The answer is passed on
            // only if that element really is a KnowledgeFragmentHome, whatever page is on screen.
            PelvizoFragment home = fragments.peekLast();
            if (home instanceof KnowledgeFragmentHome) {
                // Calls the page's own permission handler directly, as though the system had
                // delivered the answer there.
                home.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /* Owner's manual: each page opens the next depth, which gets its own tag. */

    @Override
    public void onClickExploreManual(DynamicManualFragment manualFragment) {
        // The home page is depth 0, so the page pushed now is as deep as the stack is high.
        goForwardToPage(manualFragment, TAG_FRAGMENT_MANUAL + String.format(Locale.US, "%d", fragments.size()), false);
    }

    /* How-to videos */

    @Override
    public void onClickHowToVideos(ArrayList<Videos> videos) {
        // The page is built through its own factory from the video list.
        goForwardToPage(HowToVideosMSXIFragment.newInstance(videos), TAG_FRAGMENT_VIDEOS, false);
    }

    @Override
    public void onClickHowToVideo(Videos video) {
        goForwardToPage(HowToVideoMSXIDetailFragment.newInstance(video), TAG_FRAGMENT_VIDEO_DETAIL, false);
    }

    /**
     * url is the video's YouTube id, which the player loads.
     */
    @Override
    public void onClickPlayHowToVideo(String url, String analyticsPageTitle) {
        // Playback leaves the tab's stack; a separate activity is started with the id and the
        // analytics title.
        HowToVideoMSXIPlayerActivity.startWithUrl(activity, url, analyticsPageTitle);
    }

    /**
     * The manual and videos shown belong to the previous vehicle, so the tab returns to its home,
     * which loads the new vehicle's.
     */
    @Override
    public void onVehicleChange() {
        // The 0, 0 overload is used, the same pop without animation that the other managers use
        // for vehicle changes.
        goBackToHome(false, 0, 0);
    }
}
