package com.pelvizo.companion.features.more.customercare;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;

import java.util.ArrayDeque;

/**
 * Base activity that keeps its own page stack in `fragments`. The head is the visible page. Lower
 * pages are detached, not removed, so they come back on pop. Only goForwardToPage pushes and only
 * popTopFragment pops, which keeps the deque in step with the FragmentManager.
 */
public abstract class CustomerCareManager extends ToolbarFragmentActivity
{
    public static final String TAG_FRAGMENT_HOME = "fragment_tag_home";
    public static final String TAG_FRAGMENT_CUSTOMERCARE_FORM = "tag_fragment_customercare_form";

    /**
     * These methods must be implemented by the Activity extending this class.
     */
    public interface Listener
    {
        /**
         * Return the tag of the home Fragment.
         *
         * @return The tag of the home Fragment.
         */
        String getHomeFragmentTag();

        /**
         * Return the Container ID for the Fragments managed by this class.
         *
         * @return The Container ID of the Fragments.
         */
        int getFragmentContainer();
    }

    protected ToolbarFragmentActivity activity;
    protected Listener                listener;
    protected FragmentManager         fragmentManager;
    protected ArrayDeque<PelvizoFragment> fragments;

    protected PelvizoApp                pelvizoApp;

    /**
     * Public constructor. Used in order to verify that the extending activity implements CustomerCareManager.Listener
     */
    public CustomerCareManager()
    {
        try
        {
            activity = this;
            // Throws ClassCastException when the subclass does not implement Listener, so a
            // misconfigured activity fails as soon as it is instantiated.
            listener = (Listener)activity;
        }
        catch (Exception e)
        {
            throw new ClassCastException(e.getMessage());
        }

        fragmentManager = activity.getSupportFragmentManager();
        fragments = new ArrayDeque<>();

        pelvizoApp = PelvizoApp.getInstance();
    }

    @Override
    protected ArrayDeque<PelvizoFragment> pageStack()
    {
        return fragments;
    }

    /**
     * Close the current fragment
     */
    public void goBack()
    {
        goBack(false);
    }

    /**
     * Close the current fragment
     *
     * @param   allowStateLoss                                  Boolean value which allows the execution of FragmentTransaction.commitAllowingStateLoss.
     */
    public boolean goBack(boolean allowStateLoss)
    {
        return goBack(allowStateLoss, R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
    }

    /**
     * Close the current fragment on a hardware back press, unless the top fragment prevents it
     *
     * @param   allowStateLoss                                  Boolean value which allows the execution of FragmentTransaction.commitAllowingStateLoss.
     */
    public boolean goBackHardware(boolean allowStateLoss)
    {
        PelvizoFragment pelvizoFragment = fragments.peekFirst();
        // The top page can veto a hardware back press. A veto returns true, meaning the press is
        // consumed and nothing is popped.
        boolean prevent = pelvizoFragment != null && pelvizoFragment.preventFragmentPop(1);

        if(prevent)
        {
            return true;
        }
        else
        {
            return goBack(allowStateLoss, R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
        }
    }

    /**
     * Close the current fragment with the given animations
     */
    public boolean goBack(boolean allowStateLoss, int enterAnimation, int exitAnimation)
    {
        PelvizoFragment topFragment = fragments.peekFirst();

        // An empty stack or the home page returns false so the caller can handle back itself. The
        // home page is never popped here.
        if (topFragment == null || topFragment.getTag().equals(listener.getHomeFragmentTag()))
        {
            return false;
        }
        else
        {
            return popTopFragment(allowStateLoss, enterAnimation, exitAnimation);
        }
    }

    /**
     * Removes the top fragment from the stack, removing it from view.
     */
    private boolean popTopFragment(boolean allowStateLoss, int enterAnimation, int exitAnimation)
    {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
        // Once the activity is stopped, no transaction is made and the stack stays unchanged.
        if (activity == null || activity.isStopped())
        {
            return false;
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(enterAnimation, exitAnimation);

        //Remove and destroy the top fragment in the stack
        fragmentTransaction.remove(fragments.removeFirst());

        //Attach the next Fragment to be shown in the stack if there is one
        if (fragments.peekFirst() != null)
        {
            // Re-attaching rebuilds the view of the page that goForwardToPage detached.
            fragmentTransaction.attach(fragments.peekFirst());
        }
        else
        {
            // Popping the last page finishes the activity, and the removal is still committed
            // below.
            activity.finish();
        }

        if (allowStateLoss)
        {
            // This lets a pop proceed after state has been saved, at the cost of losing this
            // change if the activity is restored.
            fragmentTransaction.commitAllowingStateLoss();
        }
        else
        {
            fragmentTransaction.commit();
        }

        // This runs after removeFirst, so it flags the newly exposed page.
        if(fragments.peekFirst() != null)
            fragments.peekFirst().setIsCurrentFragment(true);

        return true;
    }

    /**
     * Launch a page forward in the application.
     *
     * @param   fragmentToLaunch                                The Fragment to launch.
     * @param   tag                                             The tag of this Fragment.
     * @param   allowStateLoss                                  Boolean value which allows the execution of FragmentTransaction.commitAllowingStateLoss.
     */
    protected final void goForwardToPage(PelvizoFragment fragmentToLaunch, String tag, boolean allowStateLoss)
    {
        goForwardToPage(fragmentToLaunch, tag, allowStateLoss, R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
    }

    /**
     * Launch a page forward in the application.
     *
     * @param   fragmentToLaunch                                The Fragment to launch.
     * @param   tag                                             The tag of this Fragment.
     * @param   allowStateLoss                                  Boolean value which allows the execution of FragmentTransaction.commitAllowingStateLoss.
     */
    protected final void goForwardToPage(PelvizoFragment fragmentToLaunch,
                                         String tag, boolean allowStateLoss, int enterAnimation, int exitAnimation)
    {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
        if (activity == null || activity.isStopped())
            return;

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(enterAnimation, exitAnimation);

        //Detach the current fragment in the stack if there is one
        if (fragments.peekFirst() != null)
        {
            // Detach destroys the view but keeps the fragment in the manager so it can be
            // re-attached on pop.
            fragmentTransaction.detach(fragments.peekFirst());
        }

        // The tag must equal getHomeFragmentTag() for the home page to be protected from popping.
        fragmentTransaction.add(listener.getFragmentContainer(), fragmentToLaunch, tag);

        if (allowStateLoss)
        {
            fragmentTransaction.commitAllowingStateLoss();
        }
        else
        {
            fragmentTransaction.commit();
        }

        // The old top is flagged before addFirst, while peekFirst still returns it.
        if(fragments.peekFirst() != null)
            fragments.peekFirst().setIsCurrentFragment(false);

        fragmentToLaunch.setIsCurrentFragment(true);
        fragments.addFirst(fragmentToLaunch);
    }
}
