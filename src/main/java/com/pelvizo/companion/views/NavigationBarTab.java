/*
 * One tab of the bottom bar: a frame holding an inflated layout with an icon and a title,
 * configured by a numeric tab id. init looks up the child views, then uses the id to set the title
 * string and load the selected and unselected drawables for the app's current brand.
 * setIconSelected and setTextSelected switch between those stored drawables and between the brand
 * text color and grey. setIconSelected also sets the accessibility description. NavigationBar
 * reaches the icon and title through the getters to set padding, scale and alpha.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.util.BrandUtil;

public class NavigationBarTab extends FrameLayout {

    /**
     * Tab id from the constructor. Ids 1 to 6 have their own text and icons; any other id falls
     * back to the More title and icons.
     */
    int tab;

    RelativeLayout tabView;
    ImageView icon;
    CustomFontTextView text;
    /**
     * Loaded by setDrawablesAndTextColor and read by setIconSelected, so they must be loaded
     * first, as init does.
     */
    Drawable selectedIcon;
    Drawable unselectedIcon;

    public NavigationBarTab(Context context, int tabId) {
        super(context);
        init(tabId);
    }

    private void init(int tabId) {

        // Inflates into this frame; the findViewById calls below depend on it having run.
        inflate(getContext(), R.layout.view_navigationbar_tab, this);

        tabView = (RelativeLayout) findViewById(R.id.rl_pelvizo_navbar_tab);
        icon = (ImageView) findViewById(R.id.pelvizo_navbar_tab_icon);
        text = (CustomFontTextView) findViewById(R.id.pelvizo_navbar_tab_title);

        tab = tabId;

        // Both helpers read tab, so it is assigned first. The brand color set here stays on the
        // title until setTextSelected is called.
        setText();
        setDrawablesAndTextColor();
    }

    /**
     * Looks up the app's current brand on each call, so a selected title follows a brand change
     * without reloading. Unselected titles use a fixed grey.
     */
    public void setTextSelected(boolean selected) {
        if (selected) {
            int brand = PelvizoApp.getInstance().getCurrentBrand();
            text.setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(brand)));
        } else {
            text.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_4));
        }
    }

    /**
     * The description follows the same id switch as the title. An id outside 1 to 6 leaves the
     * description unchanged while the icon still switches.
     */
    public void setIconSelected(boolean selected) {
        icon.setImageDrawable(selected ? selectedIcon : unselectedIcon);

        if(selected) {
            switch (tab) {
                case 1:
                    tabView.setContentDescription("Dashboard Tab Selected");
                    break;
                case 2:
                    tabView.setContentDescription("Maintenance Tab Selected");
                    break;
                case 3:
                    tabView.setContentDescription("Offers Tab Selected");
                    break;
                case 4:
                    tabView.setContentDescription("Shop Tab Selected");
                    break;
                case 5:
                    tabView.setContentDescription("Manual Tab Selected");
                    break;
                case 6:
                    tabView.setContentDescription("More Tab Selected");
                    break;
            }
        } else {
            switch (tab) {
                case 1:
                    tabView.setContentDescription("Dashboard Tab");
                    break;
                case 2:
                    tabView.setContentDescription("Maintenance Tab");
                    break;
                case 3:
                    tabView.setContentDescription("Offers Tab");
                    break;
                case 4:
                    tabView.setContentDescription("Shop Tab");
                    break;
                case 5:
                    tabView.setContentDescription("Manual Tab");
                    break;
                case 6:
                    tabView.setContentDescription("More Tab");
                    break;
            }
        }
    }

    /**
     * Id 6 and any unknown id both show the More title.
     */
    private void setText() {
        switch(tab) {
            case 1:
                text.setText(R.string.MainFeatureNavigation_Tab_Dashboard_Title);
                break;
            case 2:
                text.setText(R.string.MainFeatureNavigation_Tab_Maintenance_Title);
                break;
            case 3:
                text.setText(R.string.MainFeatureNavigation_Tab_Offer_Title);
                break;
            case 4:
                text.setText(R.string.MainFeatureNavigation_Tab_Shop_Title);
                break;
            case 5:
                text.setText(R.string.MainFeatureNavigation_Tab_Knowledge_Title);
                break;
            case 6:
                text.setText(R.string.MainFeatureNavigation_Tab_More_Title);
                break;
            default:
                text.setText(R.string.MainFeatureNavigation_Tab_More_Title);
                break;
        }
    }

    /**
     * Reads the current brand from the app rather than the bar's brand. For ids 2 to 6 only the
     * selected icon varies by brand and the unselected icon is a fixed drawable, while id 1 uses
     * brand drawables for both. The new drawables are only stored here; the ImageView shows them
     * after the next setIconSelected.
     */
    public void setDrawablesAndTextColor() {
        int brand = PelvizoApp.getInstance().getCurrentBrand();
        text.setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(brand)));
        switch(tab) {
            case 1:
                selectedIcon = ContextCompat.getDrawable(getContext(), BrandUtil.getBrandDashboardSelectedIcon(brand));
                unselectedIcon = ContextCompat.getDrawable(getContext(), BrandUtil.getBrandDashboardUnselectedIcon(brand));
                break;
            case 2:
                selectedIcon = ContextCompat.getDrawable(getContext(), BrandUtil.getBrandMaintenanceSelectedIcon(brand));
                unselectedIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_maintenance);
                break;
            case 3:
                selectedIcon = ContextCompat.getDrawable(getContext(), BrandUtil.getBrandOfferSelectedIcon(brand));
                unselectedIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_offers);
                break;
            case 4:
                selectedIcon = ContextCompat.getDrawable(getContext(), BrandUtil.getBrandShopSelectedIcon(brand));
                unselectedIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_shop);
                break;
            case 5:
                selectedIcon = ContextCompat.getDrawable(getContext(), BrandUtil.getBrandKnowledgeSelectedIcon(brand));
                unselectedIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_manual);
                break;
            default:
                selectedIcon = ContextCompat.getDrawable(getContext(), BrandUtil.getBrandMoreSelectedIcon(brand));
                unselectedIcon = ContextCompat.getDrawable(getContext(), R.drawable.menu_more);
                break;
        }
    }

    public int getTab() {
        return this.tab;
    }

    public ImageView getIcon() {
        return this.icon;
    }

    public CustomFontTextView getTitle() {
        return this.text;
    }

}
