/*
 * Base activity that keeps a stack of PelvizoFragment pages in a deque whose front is the visible
 * page, and moves between them with animated fragment transactions. goForwardToPage detaches the
 * current top, adds the new page to the subclass's container and pushes it. popTopFragment removes
 * the top and attaches the page beneath, or finishes the activity when none is left. goBack never
 * pops the page carrying the home tag, and goBackHardware first lets the top page veto a pop.
 * Subclasses must implement Listener to supply the container id and home tag.
 */
package com.pelvizo.companion.features.more.garage;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;

import java.util.ArrayDeque;

public abstract class YourGarageManager extends ToolbarFragmentActivity {
    /**
     * Tag values for subclasses. This class itself compares against listener.getHomeFragmentTag().
     */
    public static final String TAG_FRAGMENT_HOME = "fragment_tag_home";
    public static final String TAG_FRAGMENT_EDIT_GARAGE_VEHICLE = "fragment_edit_garage_vehicle";

    protected ToolbarFragmentActivity activity;
    protected Listener listener;

    protected FragmentManager fragmentManager;
    /**
     * Front is the visible page. pageStack returns this same deque object.
     */
    protected ArrayDeque<PelvizoFragment> fragments;

    protected PelvizoApp pelvizoApp;

    public YourGarageManager() {
        try {
            this.activity = this;
            // The subclass must implement Listener. Otherwise the cast fails and a
            // ClassCastException carrying the original message is thrown.
            this.listener = (Listener) activity;
        } catch (Exception e) {
            throw new ClassCastException(e.getMessage());
        }

        this.fragmentManager = activity.getSupportFragmentManager();
        this.fragments = new ArrayDeque<>();

        this.pelvizoApp = PelvizoApp.getInstance();
    }

    @Override
    protected ArrayDeque<PelvizoFragment> pageStack() {
        return fragments;
    }

    @Override
    public void goBack() {
        goBack(false);
    }

    public boolean goBack(boolean allowStateLoss) {
        // Back uses enter-from-left and exit-to-right animations, the mirror of the forward
        // defaults.
        return goBack(allowStateLoss, R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
    }

    public boolean goBackHardware(boolean allowStateLoss) {
        //let the current fragment handle the back press itself if it needs to
        if (fragments.peekFirst().preventFragmentPop(1)) {
            // Returning true marks the back press as handled even though nothing was popped.
            return true;
        } else {
            return goBack(allowStateLoss, R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
        }
    }

    public boolean goBack(boolean allowStateLoss, int enterAnimationResource, int exitAnimationResource) {
        PelvizoFragment fragment = fragments.peekFirst();

        // Returns false and leaves the stack unchanged when it is empty or the top page has the
        // home tag.
        if (fragment != null && !fragment.getTag().equals(listener.getHomeFragmentTag())) {
            return popTopFragment(allowStateLoss, enterAnimationResource, exitAnimationResource);
        } else {
            return false;
        }
    }

    private boolean popTopFragment(boolean allowStateLoss, int enterAnimationResource, int exitAnimationResource) {
        // The keyboard is hidden even when the activity is stopped and nothing is popped.
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);

        if (activity != null && !activity.isStopped()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(enterAnimationResource, exitAnimationResource);

            // The top is removed from the deque before commit. The page beneath was detached when
            // the top was pushed, so it is attached again. Example: [edit] alone becomes empty and
            // the activity finishes.
            transaction.remove(fragments.removeFirst());
            if (fragments.peekFirst() != null) {
                transaction.attach(fragments.peekFirst());
            } else {
                activity.finish();
            }
            if (allowStateLoss) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }

            // The current-page flag moves only after the transaction has been committed.
            if (fragments.peekFirst() != null) {
                fragments.peekFirst().setIsCurrentFragment(true);
            }

            return true;
        } else {
            return false;
        }
    }

    protected final void goForwardToPage(PelvizoFragment fragment, String tag, boolean allowStateLoss) {
        // Forward navigation defaults to enter-from-right and exit-to-left animations.
        goForwardToPage(fragment, tag, allowStateLoss, R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
    }

    protected final void goForwardToPage(PelvizoFragment fragment, String tag, boolean allowStateLoss, int enterAnimationResource, int exitAnimationResource) {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);

        // On a stopped activity nothing is added or pushed, and the caller gets no signal.
        if (activity != null && !activity.isStopped()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(enterAnimationResource, exitAnimationResource);

            if (fragments.peekFirst() != null) {
                transaction.detach(fragments.peekFirst());
            }

            // The tag set here is what goBack compares with the home tag.
            transaction.add(listener.getFragmentContainer(), fragment, tag);
            if (allowStateLoss) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }

            if (fragments.peekFirst() != null) {
                fragments.peekFirst().setIsCurrentFragment(false);
            }
            fragment.setIsCurrentFragment(true);
            // Pushed only after commit. A plain commit after the state has been saved throws
            // IllegalStateException, which leaves the deque unchanged.
            fragments.addFirst(fragment);
        }
    }

    /**
     * Supplies the container view id for added pages and the tag of the page goBack will not pop.
     */
    public interface Listener {
        String getHomeFragmentTag();

        int getFragmentContainer();
    }
}
