package com.pelvizo.companion.features.more.accident;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;

import java.util.ArrayDeque;

/**
 * Base activity for the document-accident flow. It keeps its own stack of pages in `fragments`
 * next to the FragmentManager. The head of the deque is the visible page and the entries below it
 * are detached.
 */
public abstract class DocumentAccidentManager extends ToolbarFragmentActivity {

    protected FragmentManager fragmentManager;
    protected ArrayDeque<PelvizoFragment> fragments;
    protected ToolbarFragmentActivity activity;
    protected Listener listener;
    protected PelvizoApp pelvizoApp;

    public static final String TAG_FRAGMENT_HOME = "fragment_tag_home";

    public interface Listener {
        String getHomeFragmentTag();

        int getFragmentContainer();
    }

    public DocumentAccidentManager() {
        try {
            // The cast runs on `this`. A subclass that does not implement Listener fails here
            // with a ClassCastException when it is constructed.
            activity = this;
            listener = (Listener) activity;
        } catch (final Exception e) {
            throw new ClassCastException(e.getMessage());
        }
        fragmentManager = activity.getSupportFragmentManager();
        fragments = new ArrayDeque<PelvizoFragment>();
        pelvizoApp = PelvizoApp.getInstance();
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
     * Tries to go back one fragment from the document accident flow.  In an optimal
     * situation, this will pop the top of the fragment back stack of this flow.
     * However, in situations where there is only one fragment left in the stack,
     * this will pop the activity itself from the stack and return the user to
     * previous section of the app.
     *
     * @param allowStateLoss a boolean indicating whether or not the fragment
     *                       manager should be pushed into a potential state
     *                       loss frame
     * @return a boolean indicating whether or not the fragment clicked back
     * will be completely removed from the fragments stack.
     */
    public boolean goBack(final boolean allowStateLoss) {
        return goBack(allowStateLoss, R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
    }

    public boolean goBackHardware(final boolean allowStateLoss) {
        // The current page may consume a hardware back press, which is reported as handled (true).
        // An empty deque has no page to ask, so the press falls through to goBack.
        if (fragments.peekFirst() != null && fragments.peekFirst().preventFragmentPop(1)) {
            return true;
        }
        return goBack(allowStateLoss, R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
    }

    public boolean goBack(final boolean allowStateLoss, int enterAnimation, int exitAnimation) {
        final PelvizoFragment fragment = fragments.peekFirst();
        // The page whose tag matches the home tag is never popped, so back on it returns false and
        // leaves the activity to decide. An empty deque also returns false.
        if (fragment != null && !fragment.getTag().equals(listener.getHomeFragmentTag())) {
            return popTopFragment(allowStateLoss,enterAnimation,exitAnimation);
        }
        return false;
    }

    /**
     * Pops the top fragment from the back stack of the document accident flow.
     * When the user has to go back, the top fragment is pulled from the back
     * stack and the fragment underneath is attached.
     *
     * @param allowStateLoss a boolean indicating whether or not the fragment
     *                       manager should be pushed into a potential state
     *                       loss frame
     */
    private boolean popTopFragment(final boolean allowStateLoss, int enterAnimation, int exitAnimation) {
        final PelvizoFragment oldFragment;

        // This runs before the stopped check, so the keyboard is hidden even when the pop is
        // skipped.
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity); // A fragment trying to move back might have had their keyboard open.

        // Transactions are only committed while the activity is not stopped. When it is stopped,
        // nothing changes and false is returned, so the deque and the FragmentManager stay in
        // step.
        if (activity != null && !activity.isStopped()) {
            // verify that the fragment manager is in a valid state.
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(enterAnimation, exitAnimation);
            // The page is taken off the deque before the commit, so the head read below is already
            // the page being revealed.
            oldFragment = fragments.removeFirst();

            transaction.remove(oldFragment);

            if (fragments.peekFirst() != null) {
                // The page underneath was only detached by goForwardToPage, so attaching it
                // restores it. When the popped page was the last one, the whole activity is
                // finished instead.
                transaction.attach(fragments.peekFirst());
            } else {
                activity.finish();
            }
            if (!allowStateLoss) {
                transaction.commit();
            } else {
                transaction.commitAllowingStateLoss();
            }
            if (fragments.peekFirst() != null) {
                fragments.peekFirst().setIsCurrentFragment(true); // TODO: do we need this?
            }
            return true;
        }
        return false;
    }
    /**
     * Handles the transition between two fragments as the user navigates forward
     * through the document accident flow.  The destination is added on top of
     * the current fragment, which is detached.
     *
     * @param destination   the fragment to navigate forward
     * @param tag           the tag of the fragment to navigate forward
     * @param allowStateLoss a boolean indicating whether or not the fragment
     *                       manager should be pushed into a potential state
     */
    protected final void goForwardToPage(
            final PelvizoFragment destination, final String tag,
            final boolean allowStateLoss){
        goForwardToPage(destination,tag,allowStateLoss,R.anim.page_transition_enter_from_right,R.anim.page_transition_exit_to_left);
    }
    protected final void goForwardToPage(
            final PelvizoFragment destination, final String tag,
            final boolean allowStateLoss, int enterAnimation, int exitAnimation){
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity); // A fragment trying to move forward might have had their keyboard open.

        // When the activity is stopped, the destination is neither shown nor pushed, and the call
        // has no effect.
        if (activity != null && !activity.isStopped()) { // verify that the fragment manager is in a valid state.
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(enterAnimation, exitAnimation);

            if (fragments.peekFirst() != null) {
                // Detach keeps the previous page in the FragmentManager, which lets popTopFragment
                // reattach it later instead of recreating it.
                transaction.detach(fragments.peekFirst());
            }
            transaction.add(listener.getFragmentContainer(),destination,tag);
            if ( !allowStateLoss ) {
                transaction.commit();
            } else {
                transaction.commitAllowingStateLoss();
            }
            // The old head must be read before addFirst below, otherwise the flag would be cleared
            // on the destination.
            if (fragments.peekFirst() != null) {
                fragments.peekFirst().setIsCurrentFragment(false); // TODO: do we need this?
            }
            destination.setIsCurrentFragment(true); // TODO: do we need this?
            fragments.addFirst(destination);
        }
    }

    /**
     * Handles the transition between two fragments as the user navigates forward
     * through the document accident flow, replacing the current fragment.
     *
     * @param destination   the fragment to navigate forward
     * @param tag           the tag of the fragment to navigate forward
     * @param allowStateLoss a boolean indicating whether or not the fragment
     *                       manager should be pushed into a potential state
     */
    protected final void switchToPage(
            final PelvizoFragment destination, final String tag,
            final boolean allowStateLoss) {
        switchToPage(destination,tag,allowStateLoss,R.anim.page_transition_enter_from_right,R.anim.page_transition_exit_to_left);
    }

    /**
     * This is different because it replaces the current visible fragment with
     * the destination fragment instead of just adding to the backstack.  This
     * means this should only be used to switch modules in the flow.
     */
    protected final void switchToPage(
            final PelvizoFragment destination, final String tag,
            final boolean allowStateLoss, int enterAnimation, int exitAnimation) {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity); // A fragment trying to move forward might have had their keyboard open.

        if (activity != null && !activity.isStopped()) { // verify that the fragment manager is in a valid state.
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(enterAnimation, exitAnimation);

            // Replace swaps out the visible page. Unlike goForwardToPage, the previous page is not
            // detached and kept for a later reattach.
            transaction.replace(listener.getFragmentContainer(),destination,tag);
            if ( !allowStateLoss ) {
                transaction.commit();
            } else {
                transaction.commitAllowingStateLoss();
            }
            // Only the head is dropped from the deque. Back from the destination therefore returns
            // to the entry that was below the replaced page. The deque must not be empty, because
            // removeFirst throws on an empty deque.
            fragments.removeFirst();
            destination.setIsCurrentFragment(true);
            fragments.addFirst(destination);
        }
    }
}
