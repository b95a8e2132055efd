/*
 * Common base for the app's fragments. onAttach takes the activity's ToolbarProgressCallback if
 * the activity has one, and onDetach drops it. onCreate records the time of the last event on each
 * of PelvizoApp's four state buses. onResume subscribes to all four buses and calls the matching
 * onReceive hook only for events whose time differs from the recorded one; onPause unsubscribes.
 * onCreateAnimation attaches the transition hooks to the loaded animation, and the logging helpers
 * tag log lines with the instance.
 */
package com.pelvizo.companion.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.data.AppStateChangeEvent;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import rx.Observer;
import rx.Subscription;

/**
 * Base of the app's pages. The hosting activity lends them its toolbar and full-page progress
 * through ToolbarProgressCallback; a page managed by a TabManager knows whether it is the page on
 * top and may hold back a back press. While resumed, a page follows the app's state like
 * AppStateListenerActivity: it hears brand, user data, current vehicle and garage changes once
 * each (an event replayed with the same time is skipped). It hears the start and end of its
 * transition animation, and is retained across configuration changes unless it says otherwise.
 */
public abstract class PelvizoFragment extends Fragment {

    /** The host's toolbar, progress and back navigation. ToolbarFragmentActivity implements it. */
    public interface ToolbarProgressCallback {
        void setToolbarTitle(String title, String contentDesc, boolean subScript);

        void showToolbarBackButton(boolean isBackButtonVisible, String buttonDesc, View.OnClickListener backButtonClickListener);

        void showToolbarHamburgerIcon(boolean showHamburgerIcon, String buttonDesc, View.OnClickListener hamburgerIconClickListener);

        void showToolbarRightButtonText(boolean isTextVisible, String buttonText, View.OnClickListener rightTextClickListener);

        void showToolbarRightButtonIcon(boolean showRightSideIcon, boolean showButtonDesc, String buttonDesc, Drawable icon,
                                        View.OnClickListener iconClickListener);

        void showFullPageProgress();

        void hideFullPageProgress();

        void hideFullPageProgress(FullPageBrandedProgress.HideListener hiddenListener);

        FullPageBrandedProgress getProgressView();

        void goBack();
    }

    /**
     * Null when the host context does not implement ToolbarProgressCallback, and again after
     * onDetach, so subclasses must check before use.
     */
    protected ToolbarProgressCallback pelvizoFragmentCallback;

    /**
     * False until the TabManager sets it.
     */
    private boolean isCurrentFragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ToolbarProgressCallback) {
            pelvizoFragmentCallback = (ToolbarProgressCallback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With retain on, the page survives a configuration change and onCreate is not called
        // again, so the recorded event times and other fields carry over.
        setRetainInstance(shouldRetainInstance());
        // The buses replay their last event to each subscriber: a page takes the events made
        // before it was created as seen, and hears only the changes that come after.
        PelvizoApp app = PelvizoApp.getInstance();
        app.subscribeToBrandChangeEvents(new EventObserver() {
            @Override
            void onEvent(AppStateChangeEvent event) {
                lastBrandEventTime = event.getTime();
            }
        }).unsubscribe();
        app.subscribeToUserDataChangeEvents(new EventObserver() {
            @Override
            void onEvent(AppStateChangeEvent event) {
                lastUserEventTime = event.getTime();
            }
        }).unsubscribe();
        app.subscribeToCurrentVehicleChangeEvents(new EventObserver() {
            @Override
            void onEvent(AppStateChangeEvent event) {
                lastCurrentVehicleEventTime = event.getTime();
            }
        }).unsubscribe();
        app.subscribeToGarageChangeEvents(new EventObserver() {
            @Override
            void onEvent(AppStateChangeEvent event) {
                lastGarageEventTime = event.getTime();
            }
        }).unsubscribe();
    }

    /** Pages nested in another page must answer false: nested fragments can't be retained. */
    protected boolean shouldRetainInstance() {
        return true;
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        // A value of 0 means no animation resource was given, so super decides and the transition
        // hooks are never called.
        if (nextAnim == 0) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
        Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // enter is true for the page coming in and false for the one leaving, so one pair
                // of hooks serves both directions.
                onFragmentTransactionStart(animation, enter);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onFragmentTransactionEnd(animation, enter);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    protected void onFragmentTransactionStart(Animation animation, boolean enter) {
    }

    protected void onFragmentTransactionEnd(Animation animation, boolean enter) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A retained page outlives its activity. Dropping the reference keeps the old activity
        // from being held until onAttach sets the new one.
        pelvizoFragmentCallback = null;
    }

    /** Set by the TabManager: whether this is the page on top of its tab. */
    public void setIsCurrentFragment(boolean isCurrentFragment) {
        this.isCurrentFragment = isCurrentFragment;
    }

    public boolean isCurrentFragment() {
        return isCurrentFragment;
    }

    /**
     * Asked before a back press pops this page; true keeps the page (it handles the press
     * itself). backType counts the back presses so far.
     */
    public boolean preventFragmentPop(int backType) {
        // By default the page never holds back a press, so the press pops it.
        return false;
    }

    //region Logging
    /** Tag of this page's log lines and of its pending backend requests (one per page instance). */
    protected String getLoggingTag() {
        return buildLoggingTag(this);
    }

    /** A tag naming the object's class and the instance ("MoreFragmentDealer@1b2c3d"). */
    protected static String buildLoggingTag(Object object) {
        // Uses the object's identity hash, so two instances of one class normally get different
        // tags.
        return object.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(object));
    }

    protected void log(String message) {
        PelvizoApp.getInstance().log(message, getLoggingTag());
    }

    protected void stacktrace(Exception e) {
        PelvizoApp.getInstance().stacktrace("caught_exception", getLoggingTag(), e);
    }
    //endregion

    //region App state
    private Subscription brandSubscription;
    private Subscription userSubscription;
    private Subscription currentVehicleSubscription;
    private Subscription garageSubscription;
    /**
     * Time of the last event each bus delivered or replayed to this page. Times are compared for
     * equality only, so a new event with the same time as the previous one is skipped.
     */
    private long lastBrandEventTime;
    private long lastUserEventTime;
    private long lastCurrentVehicleEventTime;
    private long lastGarageEventTime;

    @Override
    public void onResume() {
        super.onResume();
        PelvizoApp app = PelvizoApp.getInstance();
        // The bus replays its latest event as soon as the page subscribes. Example: if a brand
        // event at time T1 was seen in onCreate and nothing has happened since, the replay carries
        // T1 and is skipped. If the brand changed at T2 while the page was paused, the replay
        // carries T2 and the hook runs once on resume. Several changes made while paused reach the
        // page only as the latest one.
        brandSubscription = app.subscribeToBrandChangeEvents(new EventObserver() {
            @Override
            void onEvent(AppStateChangeEvent event) {
                if (event.getTime() != lastBrandEventTime) {
                    lastBrandEventTime = event.getTime();
                    // Brand events must carry an Integer, which is unboxed to int for the hook.
                    onReceiveBrandChangeEvent((Integer) event.getData());
                }
            }
        });
        userSubscription = app.subscribeToUserDataChangeEvents(new EventObserver() {
            @Override
            void onEvent(AppStateChangeEvent event) {
                if (event.getTime() != lastUserEventTime) {
                    lastUserEventTime = event.getTime();
                    onReceiveUserDataChangeEvent();
                }
            }
        });
        currentVehicleSubscription = app.subscribeToCurrentVehicleChangeEvents(new EventObserver() {
            @Override
            void onEvent(AppStateChangeEvent event) {
                if (event.getTime() != lastCurrentVehicleEventTime) {
                    lastCurrentVehicleEventTime = event.getTime();
                    onReceiveCurrentVehicleChangeEvent();
                }
            }
        });
        garageSubscription = app.subscribeToGarageChangeEvents(new EventObserver() {
            @Override
            void onEvent(AppStateChangeEvent event) {
                if (event.getTime() != lastGarageEventTime) {
                    lastGarageEventTime = event.getTime();
                    // Garage events carry a Boolean that says whether the vehicle count changed.
                    onReceiveGarageChangeEvent((Boolean) event.getData());
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Unsubscribing here ends delivery while the page is paused. The next onResume subscribes
        // afresh and receives the replayed latest event.
        for (Subscription subscription : new Subscription[]{brandSubscription, userSubscription,
                currentVehicleSubscription, garageSubscription}) {
            if (subscription != null) {
                subscription.unsubscribe();
            }
        }
        super.onPause();
    }

    protected void onReceiveBrandChangeEvent(int brandId) {
    }

    protected void onReceiveUserDataChangeEvent() {
    }

    protected void onReceiveCurrentVehicleChangeEvent() {
    }

    protected void onReceiveGarageChangeEvent(boolean vehicleCountChanged) {
    }

    /**
     * Turns each bus item into an AppStateChangeEvent for onEvent. Completion is ignored and
     * errors are logged with this page's tag. It is an inner class, so onEvent can read and write
     * the page's last-event times.
     */
    private abstract class EventObserver implements Observer<Object> {
        abstract void onEvent(AppStateChangeEvent event);

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            // Wrapped because stacktrace takes an Exception, while the bus reports a Throwable.
            stacktrace(new Exception(e));
        }

        @Override
        public void onNext(Object o) {
            // Every item on the buses must be an AppStateChangeEvent; anything else throws
            // ClassCastException.
            onEvent((AppStateChangeEvent) o);
        }
    }
    //endregion
}
