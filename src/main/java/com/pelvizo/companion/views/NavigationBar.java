/*
 * Builds a horizontal bottom bar of tabs for one brand, keeps one tab highlighted and wider than
 * the rest, and can recolor the tabs after a brand change. The constructor fixes the brand and
 * computes pixel widths from the screen width. startWithSelected must run first, because it
 * creates one NavigationBarTab per id from getDefTabs, adds it as a child and records it in the
 * tabs map. animateToSelected and rebrand then work only on the tabs in that map. All three
 * methods share currentlySelectedTab as the id of the highlighted tab.
 */
package com.pelvizo.companion.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.widget.LinearLayout;

import androidx.collection.ArrayMap;

import com.fiat.companion.R;
import com.obdaren.fcaclient.util.FCABrandTools;

public class NavigationBar extends LinearLayout {

    /**
     * Maps each tab id to its view and is filled only by inflateTab. Tabs are added in getDefTabs
     * order, so the same ids key both this map and the left-to-right order of the child views.
     */
    ArrayMap<Integer, NavigationBarTab> tabs = new ArrayMap<Integer, NavigationBarTab> ();

    /**
     * Set once the tabs are inflated, so later startWithSelected calls restyle the tabs instead of
     * adding duplicates. animateToSelected and rebrand return early while it is false.
     */
    boolean tabsAdded;
    boolean suppressUconnect;

    /**
     * Holds the id of the highlighted tab, not an index. It is 0 until startWithSelected runs, and
     * 0 is no tab id, so getCurrentTab returns null until then.
     */
    int currentlySelectedTab;
    int selectedIconBottomMargin;
    int unselectedIconBottomMargin;
    int navbarHeight;
    /**
     * These pixel widths are set once by calculateItemWidths at construction; a later change of
     * screen width does not update them.
     */
    int selectedItemWidth;
    int unselectedItemWidth;
    int itemWidthDifference;

    int mBrand;

    /**
     * Returns a fresh copy of the brand's id list, so a caller that changes the array cannot alter
     * the static defaults used by later calls. The list order is the order in which
     * startWithSelected adds the tabs.
     */
    public static int[] getDefTabs(int brand) {
        int[] arr;
        switch (brand) {
            case FCABrandTools.BRAND_ALFA_ROMEO:
                arr = new int[alfaDefaultTabs.length];
                System.arraycopy(alfaDefaultTabs, 0, arr, 0, alfaDefaultTabs.length);
                break;
            default:
                arr = new int[defTabs.length];
                System.arraycopy(defTabs, 0, arr, 0, defTabs.length);
                break;
        }
        return arr;
    }
    private static int[] defTabs = new int[] {
            1, 2, 3, 4, 5,
            6
    };

    private static int[] alfaDefaultTabs = new int[] {
            1, 2, 5, 6
    };

    public NavigationBar(Context context, int brandNumber) {
        super(context);
        init(brandNumber);
    }

    /**
     * suppressUconnect and mBrand must be set before calculateItemWidths runs, because it reads
     * both to choose the tab count.
     */
    private void init(int brand) {
        this.suppressUconnect = true;
        this.mBrand = brand;
        this.setOrientation(LinearLayout.HORIZONTAL);
        calculateItemWidths();
        this.selectedIconBottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.navbar_selected_icon_bottom_margin);
        this.unselectedIconBottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.navbar_unselected_icon_bottom_margin);
        this.navbarHeight = getContext().getResources().getDimensionPixelSize(R.dimen.element_height_l);
    }


    public ArrayMap<Integer, NavigationBarTab> getTabs() {
        return tabs;
    }

    // lets you get the current default tab from this class
    public int getCurrentDefTab() {
        return currentlySelectedTab;
    }

    // If a menu tab is selected, this will be returned.
    // Otherwise it will return null.
    public NavigationBarTab getCurrentTab() {
        return tabs.get(currentlySelectedTab);
    }

    /**
     * On the first call, inflates each default tab and marks the one whose id equals selectedTab.
     * Later calls with a different id rebuild the layout params and colors of every tab. If
     * selectedTab is not in the brand's list, for example 3 with the shorter list, no tab is
     * highlighted, yet currentlySelectedTab still becomes 3.
     */
    public void startWithSelected(int selectedTab) {
        int[] defTabs = getDefTabs(mBrand);
        if (!tabsAdded) {
            for (int a = 0; a < defTabs.length; a++) {
                if (suppressUconnect) {
                    // tab 8 is the Uconnect tab
                    if (defTabs[a] == 8) {
                        continue;
                    }
                }
                inflateTab(defTabs[a], (defTabs[a] == selectedTab));
            }
            tabsAdded = true;
        } else {
            if (currentlySelectedTab == selectedTab) {
                // do nothing
            } else {
                for (int a = 0; a < defTabs.length; a++) {
                    if (suppressUconnect) {
                        if (defTabs[a] == 8) {
                            continue;
                        }
                    }
                    // Assumes every listed id was inflated on the first call; the list comes from
                    // the same mBrand, so these lookups match.
                    NavigationBarTab tab = tabs.get(defTabs[a]);
                    setTabSelected(tab, (defTabs[a] == selectedTab));
                }
            }
        }
        currentlySelectedTab = selectedTab;
    }

    /**
     * Swaps icon and text colors between the old and new tab only. Unlike startWithSelected, it
     * leaves the layout params alone, so both tabs keep their widths. Both ids must be inflated
     * tabs, because the map lookups are used without a null check.
     */
    public void animateToSelected(int selectedTab) {
        if (!tabsAdded) {
            return;
        } else {
            if (currentlySelectedTab == selectedTab) {
                // do nothing
            } else {

                final NavigationBarTab oldTab = tabs.get(currentlySelectedTab);
                final NavigationBarTab newTab = tabs.get(selectedTab);

                oldTab.setIconSelected(false);
                oldTab.setTextSelected(false);

                newTab.setIconSelected(true);
                newTab.setTextSelected(true);

                // Runs a 150 ms animator from 0 to 1. currentlySelectedTab is updated right after
                // start, not when the animation ends.
                ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                    }
                });
                animator.setDuration(150);
                animator.start();
                currentlySelectedTab = selectedTab;
            }
        }
    }

    /**
     * Adds the tab as the next child, so the order of calls sets its left-to-right position, and
     * registers it under its id.
     */
    private NavigationBarTab inflateTab(int tab, boolean selected) {
        NavigationBarTab currentTab = new NavigationBarTab(getContext(), tab);
        currentTab.setClickable(true);
        setTabSelected(currentTab, selected);
        this.addView(currentTab);
        tabs.put(tab, currentTab);
        return currentTab;
    }

    /**
     * Gives the tab the wide or narrow width from calculateItemWidths at the bar's full height. It
     * also resets the title's scale and alpha to 1 and sets the icon's bottom padding.
     */
    private void setTabSelected(NavigationBarTab tab, boolean selected) {
        tab.setIconSelected(selected);
        tab.setTextSelected(selected);
        LayoutParams params = new LayoutParams((selected ? selectedItemWidth : unselectedItemWidth), navbarHeight);
        tab.setLayoutParams(params);
        tab.getTitle().setScaleX(1.0f);
        tab.getTitle().setScaleY(1.0f);
        tab.getTitle().setAlpha(1.0f);
        tab.getIcon().setPadding(0, 0, 0, selectedIconBottomMargin);
    }

    /**
     * setDrawablesAndTextColor reloads the icons and sets every title to the brand color. The two
     * selection calls must follow it to put the new drawable into the icon and to restore grey
     * text on unselected tabs. The tab list still comes from mBrand, so no tabs are added or
     * removed.
     */
    public void rebrand() {
        if (!tabsAdded) {
            return;
        }
        int[] defTabs = getDefTabs(mBrand);
        for (int a = 0; a < defTabs.length; a++) {
            if (suppressUconnect) {
                if (defTabs[a] == 8) {
                    continue;
                }
            }
            tabs.get(defTabs[a]).setDrawablesAndTextColor();
            tabs.get(defTabs[a]).setIconSelected(defTabs[a] == currentlySelectedTab);
            tabs.get(defTabs[a]).setTextSelected(defTabs[a] == currentlySelectedTab);
        }
    }

    /**
     * Splits the screen as if the selected tab were 1.25 units and each other tab 1 unit. The
     * count is the number of tabs getDefTabs adds: 6 (4 for brand 2) while suppressUconnect is set,
     * which init always does. For 6 on a 1080 px screen: 5 + 1.25 = 6.25, unselected round(172.8)
     * = 173, selected round(216.25) = 216. Brand 2 gives 3 + 1.25 = 4.25.
     */
    private void calculateItemWidths() {
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int tabCount = 6;
        if(mBrand == FCABrandTools.BRAND_ALFA_ROMEO){
            if(suppressUconnect){
                tabCount = 4;
            }
        } else {
            if (suppressUconnect) {
                tabCount = 6;
            }
        }
        tabCount -= 1;  // subtracting one to take into account the larger selected item width.
        double multiplyingFactor = tabCount * 1.0d + 1.25d;
        this.unselectedItemWidth = (int) Math.round(screenWidth / multiplyingFactor);
        this.selectedItemWidth = (int) Math.round(unselectedItemWidth * 1.25d);
        this.itemWidthDifference = (selectedItemWidth - unselectedItemWidth);
    }

    /**
     * Maps 0 and 1 to 1, and 2 through 8 to themselves. Any other value, such as -1 or 9, falls
     * through to 1.
     */
    public static int getDefTabForInt(int inInt) {
        switch(inInt) {
            case 0:
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 8;
        }

        // this is never supposed to happen.  If it does, return the dashboard tab as default
        return 1;

    }

}
