/*
 * Base activity for fragment screens: it inflates one layout holding a custom toolbar, a
 * navigation drawer and a full-page progress view, and lets fragments drive them through the
 * PelvizoFragment.ToolbarProgressCallback methods. onCreate must keep its order: the view lookups
 * need the layout set first, and page restoration runs last, once every view field is set. Most
 * show methods hide the other view sharing their toolbar slot, so the left side holds either an
 * icon or text, and the right side either an icon or text. Back presses are ignored while the
 * progress view is visible. A subclass that returns a deque from pageStack gets it saved as
 * fragment tags and rebuilt after recreation.
 */
package com.pelvizo.companion.base;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.SubscriptSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.fiat.companion.R;
import com.google.android.material.navigation.NavigationView;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.NavigationDrawerItemView;

import java.util.ArrayDeque;
import java.util.ArrayList;

public abstract class ToolbarFragmentActivity extends AppStateListenerActivity implements PelvizoFragment.ToolbarProgressCallback {

    /**
     * Found by setupToolbar. The left icon and left text share one slot, as do the right icon and
     * right text; the secondary right icon is shown on its own, and no other method hides it.
     */
    ImageView toolbarLeftButtonIcon;
    CustomFontTextView toolbarLeftButtonText;
    CustomFontTextView toolbarTitle;
    ImageView toolbarRightButtonIcon;
    ImageView toolbarRightButtonIconSecondary;
    CustomFontTextView toolbarRightButtonText;

    /**
     * Set by setupNavigationDrawer. The drawer starts locked closed, so it opens only through code
     * such as the default hamburger listener.
     */
    protected DrawerLayout mDrawerLayout;
    protected ActionBarDrawerToggle mActionBarDrawerToggle;
    protected NavigationView mNavigationView;

    /**
     * Entries found inside the navigation view's header; this class only looks them up and sets no
     * listeners or content on them.
     */
    protected ImageView mImgBanner;
    protected NavigationDrawerItemView mVwYourGarage;
    protected NavigationDrawerItemView mVwYourDealer;
    protected NavigationDrawerItemView mVwYourAccount;
    protected NavigationDrawerItemView mVwCompanyCar;
    protected NavigationDrawerItemView mVwFingerPrintAuthentication;
    protected NavigationDrawerItemView mVwFAQ;
    protected NavigationDrawerItemView mVwCustomerCare;
    protected NavigationDrawerItemView mVwDocumentAnAccident;
    protected NavigationDrawerItemView mVwUConnect;
    protected CustomFontTextView mVwLegalInfo;
    protected CustomFontTextView mVwPrivacy;
    protected CustomFontTextView mVwAppVersion;
    protected NavigationDrawerItemView mVwSignOut;
    protected CustomFontTextView mVwSwitchEnvironment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every findViewById in setupToolbar and setupNavigationDrawer searches this layout, so it
        // must be set before them.
        setContentView(R.layout.activity_base_toolbar_fragment);
        setupToolbar();
        setupNavigationDrawer();
        fullPageProgress = (FullPageBrandedProgress) findViewById(R.id.activity_toolbar_fragment_progress_full_page);
        // Runs after every view field is assigned, including fullPageProgress.
        restorePages(savedInstanceState);
    }

    private void setupToolbar() {
        toolbarLeftButtonIcon = (ImageView) findViewById(R.id.pelvizo_toolbar_left_button_icon);
        toolbarLeftButtonText = (CustomFontTextView) findViewById(R.id.pelvizo_toolbar_left_button_text);
        toolbarTitle = (CustomFontTextView) findViewById(R.id.pelvizo_toolbar_title);
        toolbarRightButtonIcon = (ImageView) findViewById(R.id.pelvizo_toolbar_right_button_icon);
        toolbarRightButtonIconSecondary = (ImageView) findViewById(R.id.pelvizo_toolbar_right_button_icon_secondary);
        toolbarRightButtonText = (CustomFontTextView) findViewById(R.id.pelvizo_toolbar_right_button_text);
    }

    private void setupNavigationDrawer(){
        mDrawerLayout = (DrawerLayout)findViewById(R.id.act_toolbar_frg_drawer);

        mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close);
        // LOCK_MODE_LOCKED_CLOSED stops swipe gestures from opening the drawer, while openDrawer
        // and closeDrawer calls still work.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // The toggle listens to the drawer, and syncState aligns its state with the drawer's
        // current open or closed position.
        mDrawerLayout.addDrawerListener(mActionBarDrawerToggle);
        mActionBarDrawerToggle.syncState();

        mNavigationView = (NavigationView)findViewById(R.id.act_toolbar_frg_navigation_view);

        // All drawer entries are searched inside header view 0, not the activity layout; that
        // header must be a ScrollView or this cast throws ClassCastException.
        ScrollView navScrollView = (ScrollView) mNavigationView.getHeaderView(0);
        mImgBanner = (ImageView) navScrollView.
                findViewById(R.id.img_vw_nav_drawer_banner);
        mVwYourGarage = (NavigationDrawerItemView) navScrollView.
                findViewById(R.id.vw_nav_drawer_your_garage);
        mVwYourDealer = (NavigationDrawerItemView) navScrollView.
                findViewById(R.id.vw_nav_drawer_your_dealer);
        mVwYourAccount = (NavigationDrawerItemView) navScrollView.
                findViewById(R.id.vw_nav_drawer_your_account);
        mVwCompanyCar = (NavigationDrawerItemView) navScrollView.
                findViewById(R.id.vw_nav_drawer_company_car_resources);
        
        mVwFingerPrintAuthentication = (NavigationDrawerItemView) navScrollView.
                findViewById(R.id.vw_nav_drawer_fingerprint_authentication);
        
        mVwFAQ = (NavigationDrawerItemView) navScrollView.
                findViewById(R.id.vw_nav_drawer_faq);
        mVwCustomerCare = (NavigationDrawerItemView) navScrollView.
                findViewById(R.id.vw_nav_drawer_customer_care);
        mVwDocumentAnAccident = (NavigationDrawerItemView) navScrollView.
                findViewById(R.id.vw_nav_drawer_document_an_accident);
        
        mVwUConnect = (NavigationDrawerItemView) navScrollView.
                findViewById(R.id.vw_nav_drawer_uconnect);
        
        mVwLegalInfo = (CustomFontTextView) navScrollView.
                findViewById(R.id.vw_nav_drawer_legal_info);
        mVwPrivacy = (CustomFontTextView) navScrollView.
                findViewById(R.id.vw_nav_drawer_privacy);
        mVwAppVersion = (CustomFontTextView) navScrollView.
                findViewById(R.id.vw_nav_drawer_app_version);
        mVwSignOut = (NavigationDrawerItemView) navScrollView.
                findViewById(R.id.vw_nav_drawer_sign_out);
        mVwSwitchEnvironment = (CustomFontTextView) navScrollView
                .findViewById(R.id.vw_nav_drawer_switch_environment);

    }

    @Override
    public void setToolbarTitle(String title, String contentDesc, boolean subScript) {
        // With subScript true the title is trimmed before setSubScript, so it must not be null;
        // otherwise it is set untrimmed. A null contentDesc keeps the description the title
        // already had.
        if (subScript) {
            setSubScript(toolbarTitle, title.trim());
        } else {
            toolbarTitle.setText(title);
        }

        if (contentDesc != null) {
            toolbarTitle.setContentDescription(contentDesc);
        }
    }

    private void setSubScript(CustomFontTextView toolbarTitleView, String title) {
        SpannableString subscriptTitle = new SpannableString(title);
        // Only the first character with code 174 gets a one-character SubscriptSpan. A match at
        // index 0, like no match (-1), fails the > 0 test and the plain title is set. Example: a
        // match at index 5 gives a span from 5 to 6, exclusive at both edges, so it does not grow
        // over text inserted beside it.
        int positionOfChar = title.indexOf(174);

        if (positionOfChar > 0) {
            subscriptTitle.setSpan(new SubscriptSpan(), positionOfChar, positionOfChar + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            toolbarTitleView.setText(subscriptTitle);
        } else {
            toolbarTitleView.setText(title);
        }
    }

    /**
     * alignment takes Gravity flags, as TextView.setGravity expects.
     */
    public void setToolbarTitleGravity(int alignment) {toolbarTitle.setGravity(alignment);}

    // Sets a left common back button if isBackButtonVisible is true, else hides it.
    @Override
    public void showToolbarBackButton(boolean isBackButtonVisible, String buttonDesc, View.OnClickListener backButtonClickListener) {
        // Showing hides the left text so the icon owns the slot. With no listener the icon calls
        // onBackPressed, which does nothing while the full-page progress is visible. A null
        // buttonDesc keeps the previous content description, and hiding hides only the icon,
        // leaving the left text as it was.
        if (isBackButtonVisible) {
            toolbarLeftButtonText.setVisibility(View.GONE);
            toolbarLeftButtonIcon.setVisibility(View.VISIBLE);

            if (buttonDesc != null) {
                toolbarLeftButtonIcon.setContentDescription(buttonDesc);
            }

            toolbarLeftButtonIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.arrow_left));

            if (backButtonClickListener != null) {
                toolbarLeftButtonIcon.setOnClickListener(backButtonClickListener);
            } else {
                toolbarLeftButtonIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
            }
        } else {
            toolbarLeftButtonIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void showToolbarHamburgerIcon(boolean showHamburgerIcon, String buttonDesc, View.OnClickListener hamburgerIconClickListener) {
        // Same slot rules as the back button.
        if (showHamburgerIcon) {
            toolbarLeftButtonText.setVisibility(View.GONE);
            toolbarLeftButtonIcon.setVisibility(View.VISIBLE);

            toolbarLeftButtonIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_hamburger));

            if (buttonDesc != null) {
                toolbarLeftButtonIcon.setContentDescription(buttonDesc);
            }

            if (hamburgerIconClickListener != null) {
                toolbarLeftButtonIcon.setOnClickListener(hamburgerIconClickListener);
            } else {
                // Default: toggle the navigation drawer
                toolbarLeftButtonIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The default listener checks the drawer at the start edge, then opens or
                        // closes mNavigationView; these calls work despite the closed lock, which
                        // only blocks gestures.
                        if (!mDrawerLayout.isDrawerOpen(Gravity.START)) {
                            mDrawerLayout.openDrawer(mNavigationView);
                        } else {
                            mDrawerLayout.closeDrawer(mNavigationView);
                        }
                    }
                });
            }
        } else {
            toolbarLeftButtonIcon.setVisibility(View.GONE);
        }
    }

    public void showToolbarRightButtonSecondaryIcon(boolean showIcon, Drawable iconImage, View.OnClickListener iconClickListener) {
        // Showing changes no other view. A null listener keeps any listener set earlier, and a
        // null iconImage clears the image.
        if (showIcon) {
            toolbarRightButtonIconSecondary.setVisibility(View.VISIBLE);
            toolbarRightButtonIconSecondary.setImageDrawable(iconImage);

            if (iconClickListener != null) {
                toolbarRightButtonIconSecondary.setOnClickListener(iconClickListener);
            }
        } else {
            toolbarRightButtonIconSecondary.setVisibility(View.GONE);
        }
    }

    public void showToolbarLeftButtonText(boolean showLeftSideButton, String buttonText, View.OnClickListener buttonClickListener) {
        // Text counterpart of the left icon: showing hides the icon, a null listener keeps the
        // earlier one, and hiding hides only the text.
        if (showLeftSideButton) {
            toolbarLeftButtonIcon.setVisibility(View.GONE);
            toolbarLeftButtonText.setVisibility(View.VISIBLE);
            toolbarLeftButtonText.setText(buttonText);

            if (buttonClickListener != null) {
                toolbarLeftButtonText.setOnClickListener(buttonClickListener);
            }
        } else {
            toolbarLeftButtonText.setVisibility(View.GONE);
        }
    }

    public void showToolbarCloseButton(boolean isCloseButtonVisible) {
        // Shows a close icon in the right icon slot and hides the left icon, left text and right
        // text, leaving the title and secondary icon as they were; hiding hides only the right
        // icon.
        if (isCloseButtonVisible) {
            toolbarLeftButtonText.setVisibility(View.GONE);

            toolbarRightButtonIcon.setVisibility(View.VISIBLE);
            toolbarRightButtonIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_close_white));
            toolbarRightButtonIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            // Explicitly set heading to none as we are going to show close button
            this.toolbarLeftButtonIcon.setVisibility(View.GONE);
            this.toolbarLeftButtonText.setVisibility(View.GONE);
            this.toolbarRightButtonText.setVisibility(View.GONE);

        } else {
            toolbarRightButtonIcon.setVisibility(View.GONE);
        }
    }

    // Sets a right text if isTextVisible is true, else hides it.
    @Override
    public void showToolbarRightButtonText(boolean isTextVisible, String buttonText, View.OnClickListener rightTextClickListener) {
        // Showing hides the primary right icon but not the secondary one. A null listener keeps
        // the earlier one, and hiding hides only the text.
        if (isTextVisible) {
            toolbarRightButtonIcon.setVisibility(View.GONE);
            toolbarRightButtonText.setVisibility(View.VISIBLE);

            // Explicitly set text value here
            toolbarRightButtonText.setText(buttonText);

            if (rightTextClickListener != null) {
                toolbarRightButtonText.setOnClickListener(rightTextClickListener);
            }
        } else {
            toolbarRightButtonText.setVisibility(View.GONE);
        }
    }

    @Override
    public void showToolbarRightButtonIcon(boolean showRightSideIcon, boolean showButtonDesc, String buttonDesc,
                                           Drawable icon, View.OnClickListener iconClickListener) {

        // The content description changes only when showButtonDesc is true, so passing false keeps
        // the old one even if buttonDesc is given. A null listener keeps the earlier click
        // listener.
        if (showRightSideIcon) {
            toolbarRightButtonText.setVisibility(View.GONE);
            toolbarRightButtonIcon.setVisibility(View.VISIBLE);
            toolbarRightButtonIcon.setImageDrawable(icon);

            if (iconClickListener != null) {
                toolbarRightButtonIcon.setOnClickListener(iconClickListener);
            }

            if (showButtonDesc) {
                toolbarRightButtonIcon.setContentDescription(buttonDesc);
            }
        } else {
            toolbarRightButtonIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Assigned in onCreate; every progress method below dereferences it, so none may run before
     * onCreate.
     */
    FullPageBrandedProgress fullPageProgress;

    @Override
    public void showFullPageProgress() {
        fullPageProgress.show();
    }

    @Override
    public void hideFullPageProgress(FullPageBrandedProgress.HideListener hiddenListener) {
        // With a null listener nothing is hidden and the progress stays up; the overload below
        // hides without a listener.
        if(hiddenListener!=null) {
            fullPageProgress.hide(hiddenListener);
        }
    }

    @Override
    public void hideFullPageProgress() {
        fullPageProgress.hide();
    }

    public boolean fullPageProgressVisible() {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return fullPageProgress.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the progress is shown; this also covers the back icon's default
        // listener.
        if (fullPageProgressVisible()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public FullPageBrandedProgress getProgressView() {
        return fullPageProgress;
    }

    /**
     * Bundle key for the tag list written by onSaveInstanceState and read by restorePages.
     */
    private static final String STATE_PAGE_TAGS = "state_page_tags";

    /**
     * The activity's own stack of pages, top first, for an activity that keeps one; null for the
     * others. It is kept across a recreation.
     */
    protected ArrayDeque<PelvizoFragment> pageStack() {
        // An override must return the same deque on every call and have it created by the time
        // onCreate runs, since restorePages fills the instance it receives and onSaveInstanceState
        // reads the one it receives.
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Tags are stored head to tail, so index 0 is the top page. An empty stack saves an empty
        // list, while a null stack writes no key.
        ArrayDeque<PelvizoFragment> pages = pageStack();
        if (pages != null) {
            ArrayList<String> tags = new ArrayList<>();
            for (PelvizoFragment page : pages) {
                tags.add(page.getTag());
            }
            outState.putStringArrayList(STATE_PAGE_TAGS, tags);
        }
    }

    /**
     * After a recreation (a rotation, or the system's restart of the activity) the fragment
     * manager has the pages back; they go back on the page stack in the saved order, the top one
     * current.
     */
    private void restorePages(Bundle savedInstanceState) {
        ArrayDeque<PelvizoFragment> pages = pageStack();
        if (savedInstanceState == null || pages == null) {
            return;
        }
        // The list must be in the bundle: onSaveInstanceState writes it whenever pageStack is
        // non-null, and a missing list makes this loop throw. Each tag must also match a restored
        // fragment, since ArrayDeque rejects null elements. addLast keeps the saved order, so a
        // saved list [A, B] restores with A on top.
        for (String tag : savedInstanceState.getStringArrayList(STATE_PAGE_TAGS)) {
            pages.addLast((PelvizoFragment) getSupportFragmentManager().findFragmentByTag(tag));
        }
        // Only the top page is marked current, and an empty restored stack skips this step.
        if (pages.peekFirst() != null) {
            pages.peekFirst().setIsCurrentFragment(true);
        }
    }
}
