package com.pelvizo.companion.features.more.legal;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;

import java.util.ArrayDeque;

/**
 * Base activity that keeps its own stack of pages, with the newest first. It moves between pages
 * by detaching and attaching fragments rather than through the back stack.
 */
@SuppressWarnings({"WeakerAccess", "SameReturnValue"})
public abstract class LegalInfoManager extends ToolbarFragmentActivity {
    public static final String TAG_FRAGMENT_HOME = "fragment_tag_home";
    public static final String TAG_FRAGMENT_LEGALINFO_ABOUT = "tag_fragment_about";
    public static final String TAG_FRAGMENT_LEGALINFO_PRIVACY = "tag_fragment_legalinfo_terms";
    public static final String TAG_FRAGMENT_LEGALINFO_TERMS = "tag_fragment_term_of_use";

    protected ToolbarFragmentActivity activity;
    protected FragmentManager fragmentManager;
    protected ArrayDeque<PelvizoFragment> fragments;
    protected PelvizoApp pelvizoApp;

    protected Listener listener;

    // The subclass itself must implement Listener. If it does not, the cast fails and construction
    // throws ClassCastException.
    public LegalInfoManager() {
        try {
            this.activity = this;
            this.listener = (Listener)activity;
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

    /**
     * Default the setting up the animation for pop fragment.
     * @param allowStateLoss
     * @return true for can goBack, otherwise return false
     */
    public boolean goBack(boolean allowStateLoss) {
        return goBack(allowStateLoss, R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
    }

    public boolean goBackHardware(boolean allowStateLoss) {
        // Allow the current fragment to override the default logic.
        if (fragments.peekFirst() != null && fragments.peekFirst().preventFragmentPop(1)) {
            return true;
        }
        return goBack(allowStateLoss, R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
    }
    /**
     * Setting up the animation for pop fragment.
     * @param allowStateLoss
     * @param enterAnimId
     * @param showAnimId
     * @return true for can goback, otherwise return false
     */
    public boolean goBack(boolean allowStateLoss, int enterAnimId, int showAnimId) {
        // The page whose tag equals the Listener's home tag is never popped. False tells the
        // caller that nothing was popped.
        PelvizoFragment currentFragment = fragments.peekFirst();
        // Make it so we cannot go back when we are on the home fragments
        if (currentFragment != null && !currentFragment.getTag().equals(
                listener.getHomeFragmentTag())) {
            return popTopFragment(allowStateLoss, enterAnimId, showAnimId);
        } else {
            return false;
        }
    }

    private boolean popTopFragment(boolean allowStateLoss, int enterAnimId, int showAnimId) {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
        // While the activity is stopped no transaction is made, the stack is left unchanged and
        // false is returned.
        if (activity != null && !activity.isStopped()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(enterAnimId, showAnimId);

            // Removes top fragment in our stack
            transaction.remove(fragments.removeFirst());

            // If there is a fragment on the older views, bring it back, otherwise just finish
            if (fragments.peekFirst() != null) {
                transaction.attach(fragments.peekFirst());
            } else {
                // Popping the last page finishes the activity, and the removal transaction is
                // still committed.
                activity.finish();
            }

            if (allowStateLoss) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }

            if (fragments.peekFirst() != null) {
                // Set the current fragment that we are seeing
                fragments.peekFirst().setIsCurrentFragment(true);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Default the setting up the animation for goForwardToPage method.
     * @param fragment
     * @param tag
     * @param allowStateLoss
     */
    protected final void goForwardToPage(PelvizoFragment fragment, String tag, boolean allowStateLoss) {
        goForwardToPage(fragment, tag, allowStateLoss, R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
    }
    /**
     * Setting up the animation for goForwardToPage method.
     * @param fragment
     * @param tag
     * @param allowStateLoss
     * @param enterAniId
     * @param showAnimId
     */
    protected final void goForwardToPage(PelvizoFragment fragment, String tag, boolean allowStateLoss, int enterAniId, int showAnimId) {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
        // When the activity is stopped the new fragment is neither added nor pushed.
        if (activity != null && !activity.isStopped()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.setCustomAnimations(enterAniId, showAnimId);

            // Detach current fragment if there is one
            if (fragments.peekFirst() != null) {
                transaction.detach(fragments.peekFirst());
            }

            // Add current fragment to transaction
            transaction.add(listener.getFragmentContainer(), fragment, tag);

            if (allowStateLoss) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }

            // Make sure to send "no longer in view"
            if (fragments.peekFirst() != null) {
                fragments.peekFirst().setIsCurrentFragment(false);
            }
            // And make sure to set our new current fragment in "in view"
            fragment.setIsCurrentFragment(true);

            // The new page becomes the head only at the end, so earlier peekFirst calls in this
            // method refer to the previous page.
            fragments.addFirst(fragment);
        }
    }

    public interface Listener {
        int getFragmentContainer();

        String getHomeFragmentTag();
    }
}
