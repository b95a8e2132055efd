package com.pelvizo.companion.features.more.companycar;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;

import java.util.ArrayDeque;

/**
 * This class is responsible for maintaining both the Back Stack and forward flow logic
 * <p>
 * goBack()
 * Removes the top fragment and attaches the next fragment in the internal BackStack,
 * finishing the activity when no fragment is left
 * <p>
 * goForwardToPage(PelvizoFragment fragmentPage, String fragTag, boolean allowLoss)
 * Detaches the top fragment and pushes a new fragment onto the internal BackStack
 * <p>
 * Both commit with commitAllowingStateLoss() or commit() depending on allowLoss
 */

public abstract class CompanyCarManager extends ToolbarFragmentActivity {

    /*************************************************************************
     * Company_car
     ************************************************************************/
    public static final String TAG_FRAGMENT_COMPANY_CAR_TIRE_REPAIR = "tag_fragment_company_car_tire_repair";
    public static final String TAG_FRAGMENT_COMPANY_CAR_TIRE_REPAIR_DETAILS = "tag_fragment_company_car_tire_repair_details";

    public static final String TAG_FRAGMENT_COMPANY_CAR_GLASS_REPAIR = "tag_fragment_company_car_glass_repair";

    public static final String TAG_FRAGMENT_COMPANY_CAR_SCHEDULE_SERVICE = "tag_fragment_company_car_schedule_service";

    public static final String TAG_FRAGMENT_COMPANY_CAR_CONTACT = "tag_fragment_company_car_contact";

    public static final String TAG_FRAGMENT_COMPANY_CAR_ACCIDENT_REPORTING = "tag_fragment_company_car_accident_reporting";

    public static final String TAG_FRAGMENT_OSS_SELECT_DEALER = "tag_fragment_oss_select_dealer";

    public static final String TAG_FRAGMENT_HOME = "fragment_tag_home";


    protected ToolbarFragmentActivity activity;
    protected FragmentManager fragmentManager;
    protected Listener listener;
    /**
     * The head of the deque is the fragment in view. goForwardToPage pushes at the head and
     * popTopFragment removes from the head.
     */
    protected ArrayDeque<PelvizoFragment> fragments;

    protected PelvizoApp pelvizoApp;

    /**
     * The activity must itself implement Listener. If it does not, construction fails with a
     * ClassCastException carrying the cast error's message.
     */
    public CompanyCarManager(){
        try
        {
            this.activity = this ;
            this.listener = (Listener) activity;
        }
        catch (final Exception e)
        {
            throw new ClassCastException(e.getMessage());
        }
        this.fragmentManager = activity.getSupportFragmentManager();
        this.fragments = new ArrayDeque<>();
        pelvizoApp = PelvizoApp.getInstance();
    }

    @Override
    protected ArrayDeque<PelvizoFragment> pageStack() {
        return fragments;
    }


    @Override
    public void goBack()
    {
        this.goBack(false);
    }

    public boolean goBack(final boolean allowLoss)
    {
        return goBack(allowLoss, R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
    }

    /**
     * The top fragment can veto the pop through preventFragmentPop(1). Returning true then reports
     * the back press as handled, with the stack left unchanged.
     */
    public boolean goBackHardware(final boolean allowLoss)
    {
        PelvizoFragment topFrag = this.fragments.peekFirst();
        if (topFrag != null && topFrag.preventFragmentPop(1))
        {
            return true;
        }

        return this.goBack(allowLoss, R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
    }

    /**
     * Returns false without popping when the stack is empty or the top fragment carries the home
     * tag, so the home page is never removed here and the caller handles the press.
     */
    public boolean goBack(final boolean allowLoss, int enterAnimationResid, int exitAnimationResid)
    {

        PelvizoFragment topFrag = this.fragments.peekFirst();
        if(topFrag != null && !topFrag.getTag().equals(listener.getHomeFragmentTag()))
        {
            return CompanyCarManager.this.popTopFragment(allowLoss, enterAnimationResid, exitAnimationResid);
        }
        else{
            return false;
        }
    }

    /**
     * Returns false and leaves the stack untouched when the activity is stopped. Otherwise it
     * removes the top fragment and reattaches the one below it. When nothing is left, it finishes
     * the activity.
     */
    private boolean popTopFragment(final boolean allowLoss, int enterAnimationResid, int exitAnimationResid)
    {
        // Hide any software keyboards that might be loaded
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
        // Error check the hosting activity for stopping or any other issues that may destroy an attempted transaction.
        if (this.activity != null && !this.activity.isStopped())
        {
            final FragmentTransaction transaction = this.fragmentManager.beginTransaction();

            // Remove the top fragment from the stack
            transaction.setCustomAnimations(enterAnimationResid, exitAnimationResid);
            // The fragment is taken off the deque first, so the next peekFirst sees the fragment
            // underneath.
            transaction.remove(this.fragments.removeFirst());

            // Find and restore the first fragment
            if(this.fragments.peekFirst() != null)
            {
                transaction.attach(this.fragments.peekFirst());
            }
            else
            {
                // Close the activity
                activity.finish();
            }

            // Perform the transaction
            if (allowLoss)
                transaction.commitAllowingStateLoss();
            else transaction.commit();

            // The fragment is now in view
            if(this.fragments.peekFirst() != null){
                // The current-page flag is updated only after the commit, matching the order in
                // goForwardToPage.
                this.fragments.peekFirst().setIsCurrentFragment(true);
            }

            return true;
        }

        return false;
    }

    /**
     * Detaches the current fragment and adds the new fragment at the top of the stack
     *
     * @param fragmentPage the fragment to push onto the stack
     * @param allowLoss     an indication whether state loss is acceptable
     */
    protected final void goForwardToPage(PelvizoFragment fragmentPage, String fragTag, final boolean allowLoss)
    {
        goForwardToPage(fragmentPage, fragTag, allowLoss, R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
    }

    /**
     * Does nothing, and leaves the stack unchanged, while the activity is stopped. The new
     * fragment is added under fragTag, and goBack compares that tag with the home tag.
     */
    protected final void goForwardToPage(PelvizoFragment fragmentPage, String fragTag, final boolean allowLoss, int enterAnimationResid, int exitAnimationResid)
    {
        // Hide any software keyboards that might be loaded
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);

        // Error check and start the fragment transaction
        if (this.activity != null && !this.activity.isStopped())
        {
            final FragmentTransaction transaction = this.fragmentManager.beginTransaction();

            // Set the transition animations
            transaction.setCustomAnimations(enterAnimationResid, exitAnimationResid);

            // Detach top Fragment
            if(this.fragments.peekFirst() != null)
            {
                // The previous page is detached rather than removed. It stays in the fragment
                // manager, so popTopFragment can attach it again.
                transaction.detach(this.fragments.peekFirst());
            }

            // Since its a new Fragment
            transaction.add(listener.getFragmentContainer(), fragmentPage, fragTag);

            // Commit the transaction
            if (allowLoss)
                transaction.commitAllowingStateLoss();
            else
                transaction.commit();

            // Set state of previous fragment to not in view
            if(this.fragments.peekFirst() != null){
                this.fragments.peekFirst().setIsCurrentFragment(false);
            }
            // Set the new fragment top of stack and its in view
            fragmentPage.setIsCurrentFragment(true);

            // Add the top of the stack
            this.fragments.addFirst(fragmentPage);
        }
    }


    public interface Listener {
        /**
         * @return The resid of the fragment container.
         */
        int getFragmentContainer();

        /**
         * @return  The TAG of the home fragment.
         */
        String getHomeFragmentTag();
    }
}
