/*
 * Keeps a per-tab stack of PelvizoFragment pages in an ArrayDeque whose first element is the page
 * on screen, and mirrors each push or pop in a FragmentManager transaction. Forward moves detach
 * the current page and add the new one; back moves remove the top page and reattach the one below
 * it. When the page tagged by getHomeFragmentTag is on top, goBack and goBackToHome leave the
 * stack as it is. getFragmentDequeTags and rebuildFragmentDeque save and restore the stack as an
 * ordered list of tags.
 */
package com.pelvizo.companion.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public abstract class TabManager {


	protected ToolbarFragmentActivity activity;
	/**
	 * The hosting activity cast to Listener; it supplies the container id where forward and switch
	 * moves place new pages.
	 */
	protected Listener listener;
	protected FragmentManager fragmentManager;
	protected Fragment parentFragment;
	protected PelvizoApp pelvizoApp;
	protected String logTag;
	/**
	 * The first element is the top, visible page and the last is the bottom page; pushes use
	 * addFirst and pops use removeFirst.
	 */
	protected ArrayDeque<PelvizoFragment> fragments;



	/***** Lifecycle *****/

	public TabManager(ToolbarFragmentActivity activity) {
		this.activity = activity;
		
		fragmentManager = activity.getSupportFragmentManager();
		pelvizoApp = PelvizoApp.getInstance();

		// Initialize logging
		logTag = "PelvizoLog " + this.getClass().getSimpleName() + "@" + String.format(Locale.US, "%d", hashCode());

		fragments = new ArrayDeque<>();

		try {
			// If the activity does not implement Listener, construction fails at once with a
			// RuntimeException instead of failing later during navigation.
			listener = (Listener) activity;
		} catch (ClassCastException e) {
			throw new RuntimeException("Hosting activity must implement TabManagerListener", e);
		}
	}



	/***** Public Methods *****/

	// Utility
	public final ArrayList<String> getFragmentDequeTags() {
		// Returns null, not an empty list, when there are no pages.
		if (fragments == null || fragments.isEmpty()) {
			return null;
		}

		ArrayList<String> tagsList = new ArrayList<>();
		// Walks from bottom to top, so stack top C, then B, then bottom A gives the list [A, B,
		// C].
		Iterator<PelvizoFragment> iterator = fragments.descendingIterator();
		while (iterator.hasNext()) {
			tagsList.add(iterator.next().getTag());
		}

		return tagsList;
	}

	public final void rebuildFragmentDeque(ArrayList<String> savedTags) {

		// A null or empty list leaves the stack untouched.
		if (savedTags == null || !(savedTags.size() > 0)) {
			return;
		}


			FragmentManager fm = null;

			if (activity != null) {
				fm = activity.getSupportFragmentManager();
			} else if (parentFragment != null) {
				fm = parentFragment.getChildFragmentManager();
			}

			if (fm == null) {
				log("Unable to acquire fragment manager!");
				return;
			}

			for (String tag : savedTags) {
				PelvizoFragment fragment = (PelvizoFragment) fm.findFragmentByTag(tag);
				if (fragment != null) {
					// Each addFirst puts the newest tag on top, so [A, B, C] rebuilds to C on top
					// with A at the bottom, the order the list was saved from. Found pages are
					// added to whatever the deque already holds.
					fragments.addFirst(fragment);
				} else {
					// Tags whose fragment is no longer in the manager are skipped. log has an
					// empty body here, so nothing is written unless a subclass overrides it.
					log("Unable to find fragment for tag " + tag);
				}
			}


	}

	public final ArrayDeque<PelvizoFragment> getFragmentDeque() {
		return fragments;
	}

	/**
	 * Returns null when the stack is empty.
	 */
	public final PelvizoFragment getCurrentFragment() { return fragments.peekFirst(); }

	// Paging
	public boolean goBack(boolean allowStateLoss) {
		return goBack(allowStateLoss, R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
	}

	//this gets called during hardware button press
	public boolean goBackHardware(boolean allowStateLoss) {
		// The top page can veto a hardware back press through preventFragmentPop(1); true is then
		// returned as if handled and nothing is popped.
		if(fragments.peekFirst() != null && fragments.peekFirst().preventFragmentPop(1)) {
			return true;
		} else {
			return goBack(allowStateLoss, R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
		}

	}

	public boolean goBack(boolean allowStateLoss, int enterAnim, int exitAnim) {
		PelvizoFragment s = fragments.peekFirst();
		// Returns false, with nothing removed, when the stack is empty or the home page is on top.
		if (s != null && !s.getTag().equals(getHomeFragmentTag())) {
			return popTopFragment(allowStateLoss, enterAnim, exitAnim);
		}

		return false;
	}

	private boolean popTopFragment(boolean allowStateLoss, int enterAnim, int exitAnim) {
		SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);

		// Nothing changes while the activity is stopped or no page lies below the top one, and
		// false is returned.
		if (activity != null && !activity.isStopped() && fragments.size() > 1) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			//enter and exit args swapped for pop
			transaction.setCustomAnimations(enterAnim, exitAnim);
			//TODO May need to do a specific removal in the future, due to NPE concern
			transaction.remove(fragments.removeFirst());
			// The page below was detached by goForwardToPage, so it must be attached again for its
			// view to come back.
			transaction.attach(fragments.peekFirst());
			if (allowStateLoss) {
				transaction.commitAllowingStateLoss();
			} else {
				transaction.commit();
			}

			// Only the newly exposed page is flagged as current; the removed page is not updated.
			fragments.peekFirst().setIsCurrentFragment(true);
			return true;
		}

		return false;
	}

	public void goBackToHomeDoubleTap(boolean allowStateLoss) {
		// Here the top page can veto through preventFragmentPop(0); when it does, nothing happens.
		if(fragments.peekFirst() != null && fragments.peekFirst().preventFragmentPop(0)) {
			//dont do anything
		}else {
			goBackToHome(allowStateLoss);
		}
	}

	public final void goBackToHome(boolean allowStateLoss) {
		goBackToHome(allowStateLoss, R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
	}

	public final void goBackToHome(boolean allowStateLoss, int enterAnim, int exitAnim) {
		if (fragments.peekFirst() != null && !fragments.peekFirst().getTag().equals(getHomeFragmentTag())) {
			SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);

			if (activity != null && !activity.isStopped()) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				//enter and exit args swapped for pop
				transaction.setCustomAnimations(enterAnim, exitAnim);
				//TODO May need to do a specific removal in the future, due to NPE concern
				while (fragments.size() > 1) {
					// Removes every page but the bottom one in a single transaction, so there is
					// one animation however deep the stack is.
					transaction.remove(fragments.removeFirst());
				}

				transaction.attach(fragments.peekFirst());
				if (allowStateLoss) {
					transaction.commitAllowingStateLoss();
				} else {
					transaction.commit();
				}

				fragments.peekFirst().setIsCurrentFragment(true);
			}
		}
	}

	protected final void goForwardToPage(PelvizoFragment fragment, String tag, boolean allowStateLoss) {
		goForwardToPage(fragment, tag, allowStateLoss, R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
	}

	protected final void goForwardToPage(PelvizoFragment fragment, String tag, boolean allowStateLoss, int enterAnim, int exitAnim) {
		SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
		if (activity != null && !activity.isStopped()) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setCustomAnimations(enterAnim, exitAnim);
			// The current top is detached, not removed, so the instance stays in the
			// FragmentManager and popTopFragment can attach it again. The stack must already hold
			// a page here.
			transaction.detach(fragments.peekFirst());
			// The new page goes into the container given by the hosting activity's Listener.
			transaction.add(listener.getFragmentContainer(), fragment, tag);

			if (allowStateLoss) {
				transaction.commitAllowingStateLoss();
			} else {
				transaction.commit();
			}

			// Flags change only after commit, and the new page is pushed last, so
			// getCurrentFragment returns it afterwards.
			fragments.peekFirst().setIsCurrentFragment(false);
			fragment.setIsCurrentFragment(true);
			fragments.addFirst(fragment);
		}
	}

	protected final void switchToPage(PelvizoFragment fragment, String tag, boolean allowStateLoss) {
		switchToPage(fragment, tag, allowStateLoss, R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
	}

	protected final void switchToPage(PelvizoFragment fragment, String tag, boolean allowStateLoss, int enterAnim, int exitAnim) {
		SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
		if (activity != null && !activity.isStopped()) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setCustomAnimations(enterAnim, exitAnim);
			// Replace swaps the page in place without detaching, so the old top cannot be returned
			// to.
			transaction.replace(listener.getFragmentContainer(), fragment, tag);

			if (allowStateLoss) {
				transaction.commitAllowingStateLoss();
			} else {
				transaction.commit();
			}

			// The old top is dropped and the new page takes its place, so the stack depth stays
			// the same.
			fragments.removeFirst();
			fragment.setIsCurrentFragment(true);
			fragments.addFirst(fragment);
		}
	}
	/**
	 *
	 * @param tags : not used
	 * @param backPressedCount : number of pages to jump back
	 */
	public void removeFragmentToSpecificFragment(String [] tags, int backPressedCount) {
		if (fragments.peekFirst() != null && !fragments.peekFirst().getTag().equals(getHomeFragmentTag())) {
			SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);

			if (activity != null && !activity.isStopped()) {
				// Each pass is its own transaction. For example, with stack D, C, B, A and a count
				// of 2, D is removed and C attached, then C is removed and B attached, leaving B
				// on top. The count must be smaller than the stack size.
				for(int i =0;i<backPressedCount;i++){
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					// These removals use the forward animations, not the back ones that goBack
					// uses.
					transaction.setCustomAnimations(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
					//TODO May need to do a specific removal in the future, due to NPE concern
					transaction.remove(fragments.removeFirst());
					transaction.attach(fragments.peekFirst());
					transaction.commit();
					fragments.peekFirst().setIsCurrentFragment(true);
				}
			}
		}
	}
	/**
	 * Empty hooks; subclasses override them to open pages by name or to react to permission and
	 * activity results.
	 */
	public void goToPage(String goToPage) {}
	public void goToPage(String goToPage, Bundle arguments) {}


	// Other Events
	public void onRequestPermissionResult(int requestCode, String permissions[], int[] grantResults) {}

	public void gotResultFromActivity (int requestCode, int resultCode, Intent data) {}
	/***** Abstract Methods *****/

	public abstract String getFragmentDequeKey();
	/**
	 * Used by goBack, goBackToHome and removeFragmentToSpecificFragment to tell when the home page
	 * is already on top.
	 */
	public abstract String getHomeFragmentTag();
	public abstract PelvizoFragment createHomeFragment();
	public abstract Object getTab();


	/***** Logging *****/

	protected void log(String msg) {}



	/***** Interfaces *****/

	public interface Listener {
		int getFragmentContainer();
	}
}
