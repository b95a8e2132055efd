/*
 * Shows the app's opening screen: a bottom action sheet with register, sign-in and guest entries,
 * and above it a swipeable walkthrough whose pages come from parallel drawable and string arrays
 * chosen per brand. onCreate wires the sheet's buttons and picks the page set. It then chains fade
 * animations: the overlay fades in as the sheet starts showing, the pager and indicator fade in
 * once the sheet has finished, and swiping is enabled only after the pager is fully visible. A
 * successful sign-in returns through onActivityResult, and both that path and the guest path
 * (after terms are accepted) go through signIn, which chooses fingerprint setup or normal app
 * entry.
 */
package com.pelvizo.companion.startup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.fiat.companion.R;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.components.EnvironmentSwitcher;
import com.pelvizo.companion.startup.fingerprint.FingerprintAuthenticationActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.ActionSheetDialog;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.EnablingViewPager;
import com.pelvizo.companion.views.PageIndicatorView;

/**
 * The landing page shown when the app is opened
 */

public class LandingActivity extends DebugLoggingActivity {

    /**
     * Intent extra key paired with the STARTED_BY_ values below.
     */
    public static final String ARG_STARTED_BY_ACTIVITY = "started_by_activity";

    /**
     * Request code for the sign-in screen; onActivityResult needs both this code and RESULT_OK
     * before it continues into signIn.
     */
    public static final int REQUEST_CODE_SIGN_IN = 3;

    /**
     * Values for startedBy: the splash value selects the animated walkthrough entry in onCreate,
     * and the other selects the sheet-only entry without the walkthrough.
     */
    public static final int STARTED_BY_NONSPLASHACTIVITY = 1;
    public static final int STARTED_BY_SPLASHACTIVITY = 2;

    PelvizoApp pelvizoApp;

    View overlay;
    ImageView logo;
    EnablingViewPager pager;
    PageIndicatorView indicator;
    ActionSheetDialog actionSheet;
    CallToActionButton register;
    CallToActionButton signin;
    RelativeLayout guestWrapper;
    TextView guest;

    /**
     * Parallel per-page arrays filled by setupPager or setupPagerForAlfa. The adapter indexes all
     * three by page position and takes its page count from images, so they must stay the same
     * length.
     */
    Drawable[] images;
    String[] titles;
    String[] bodies;
    int startedBy;

    //region Lifecycle Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);

        // Application singleton that supplies the flavor brand for the buttons and the current
        // user for signIn.
        pelvizoApp = PelvizoApp.getInstance();

        // Views
        overlay = findViewById(R.id.activity_landing_overlay);
        logo = (ImageView) findViewById(R.id.activity_landing_logo);
        pager = (EnablingViewPager) findViewById(R.id.activity_landing_walkthrough_viewpager);
        indicator = (PageIndicatorView) findViewById(R.id.activity_landing_walkthrough_page_indicator);
        actionSheet = (ActionSheetDialog) findViewById(R.id.activity_landing_action_sheet);
        if (actionSheet != null) {
            actionSheet.showCloseButton(false);
            actionSheet.showDimple(false);
            actionSheet.setScrollingEnabled(false);

            // Inflates the sheet body; the register, sign-in and guest views below are looked up
            // inside it, so this must come before those lookups.
            actionSheet.setContent(R.layout.action_sheet_landing);

            // Extract buttons
            register = (CallToActionButton) actionSheet.findViewById(R.id.action_sheet_landing_register);
            // Only the register button receives the flavor brand; the guest label is instead
            // tinted with the brand's text color further down.
            register.setBrand(pelvizoApp.getAppFlavorBrand());
            register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LandingActivity.this, RegisterActivity.class);
                    startActivity(intent);

                    // The new screen slides in from the right while this one leaves to the left;
                    // this call must come right after startActivity to apply to that launch.
                    overridePendingTransition(R.anim.page_transition_enter_from_right,
                            R.anim.page_transition_exit_to_left);
                }
            });

            signin = (CallToActionButton) actionSheet.findViewById(R.id.action_sheet_landing_sign_in);
            signin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LandingActivity.this, SignInActivity.class);
                    // Launched for a result so that a successful sign-in comes back to
                    // onActivityResult and continues through signIn.
                    startActivityForResult(intent, REQUEST_CODE_SIGN_IN);

                    overridePendingTransition(R.anim.page_transition_enter_from_right,
                            R.anim.page_transition_exit_to_left);
                }
            });

            guestWrapper = (RelativeLayout) actionSheet.findViewById(R.id.action_sheet_landing_guest_wrapper);
            guest = (TextView) actionSheet.findViewById(R.id.action_sheet_landing_guest);
            guest.setTextColor(ContextCompat.getColor(this, BrandUtil.getBrandTextColor(
                    pelvizoApp.getAppFlavorBrand())));
            // The whole wrapper is the tap target, not just the text. Guests must first accept the
            // terms, and only acceptance continues into signIn.
            guestWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    TermsAndConditionsActivity.createActivity(LandingActivity.this,
                            true, new TermsAndConditionsActivity.TermsAndConditionsCallback() {
                        @Override
                        public void termsAccepted() {
                            signIn();
                        }

                        @Override
                        public void termsDeclined() {
                            // Do nothing here as the activity has been cancelled by the user
                        }
                    });
                }
            });
        }

        // startedBy is assigned the splash value here, so onCreate takes the animated branch
        // below.
        startedBy = STARTED_BY_SPLASHACTIVITY;

        if (startedBy == STARTED_BY_SPLASHACTIVITY) {
            // Opened by Splash activity, animate in the walkthrough
            overlay.setAlpha(0);
            pager.setVisibility(View.VISIBLE);
            pager.setAlpha(0);
            indicator.setVisibility(View.VISIBLE);
            indicator.setAlpha(0);

            // Brand 2 (Alfa Romeo) uses a shorter walkthrough
            if (pelvizoApp.getAppFlavorBrand() != FCABrandTools.BRAND_ALFA_ROMEO) {
                setupPager();
            } else {
                setupPagerForAlfa();
            }

            // Temporarily disable pager so that it doesn't respond to inputs
            pager.setEnabled(false);

            // Animate in the walkthrough
            ObjectAnimator overlayAnimator = ObjectAnimator.ofFloat(overlay, "alpha",
                    new float[]{0f, 1f});
            // Declared final so the sheet's listener below can start them once the sheet animation
            // ends.
            final ObjectAnimator pagerAnimator = ObjectAnimator.ofFloat(pager, "alpha",
                    new float[]{0f, 1f});
            final ObjectAnimator indicatorAnimator = ObjectAnimator.ofFloat(indicator, "alpha",
                    new float[]{0f, 1f});

            // All three fades read the same duration resource, so the pager and indicator fade in
            // step.
            pagerAnimator.setDuration(getResources().getInteger(R.integer.animation_duration));
            indicatorAnimator.setDuration(getResources().getInteger(R.integer.animation_duration));
            overlayAnimator.setDuration(getResources().getInteger(R.integer.animation_duration));
            // When the pager's fade finishes, the launch logo is removed from layout and swiping
            // is allowed again; until then, input to the pager is ignored.
            pagerAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    logo.setVisibility(View.GONE);
                    pager.setEnabled(true); //Re-enable pager for user interaction
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            // Drives the sequence: the overlay starts fading as the sheet animation begins, and
            // the pager and indicator fade in only once the sheet animation ends, so the
            // walkthrough appears last.
            actionSheet.show(true, true, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    overlayAnimator.start();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    pagerAnimator.start();
                    indicatorAnimator.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            // Opened by another activity, don't animate in the walkthrough
            pager.setVisibility(View.GONE);
            pager.setEnabled(false);
            indicator.setVisibility(View.GONE);
            actionSheet.show(true, false);
        }
    }

    // endregion

    // region Activity Callback Overrides

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful sign-in result continues; a cancelled or failed sign-in leaves the
        // user on this screen. super still runs for every result.
        if(resultCode == RESULT_OK
                && requestCode == REQUEST_CODE_SIGN_IN) {
            signIn();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // endregion

    private void signIn() {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "app_state_shared_preferences",
                Context.MODE_PRIVATE);
        // Defaults to true when the key has never been written, so the prompt is offered until
        // something stores false.
        boolean showFingerprintPrompt = sharedPreferences.getBoolean(
                "show_fingerprint_setupt_prompt_key", true);

        // All four checks must hold to open fingerprint setup: the user is not a guest, the stored
        // prompt flag is on, the user has no social sign-on state, and the device has at least one
        // enrolled fingerprint. Otherwise the app entry route is taken.
        if (!pelvizoApp.getCurrentUser().isGuestUser()
                && showFingerprintPrompt
                && !pelvizoApp.getCurrentUser().hasSocialState()
                && FingerprintManagerCompat.from(this).hasEnrolledFingerprints()) {
            Intent fingerprintAuthenticationIntent
                    = new Intent(LandingActivity.this, FingerprintAuthenticationActivity.class);
            startActivity(fingerprintAuthenticationIntent);
        } else {
            NavigationUtil.handleAppEntry(LandingActivity.this);
        }
    }

    /**
     * Setup pager content and behaviour
     */
    private void setupPager() {
        // Builds six pages. Page 0 is the logo with only a body, and pages 1 to 5 each pair an
        // icon, title and body. titles[0] is an empty placeholder that keeps indices aligned,
        // since the adapter never sets a title on page 0.
        Resources resources = getResources();

        images = new Drawable[]{ContextCompat.getDrawable(this, R.drawable.logo),
                ContextCompat.getDrawable(this, R.drawable.walkthrough_icon_knowledge),
                ContextCompat.getDrawable(this, R.drawable.walkthrough_icon_wrench),
                ContextCompat.getDrawable(this, R.drawable.walkthrough_icon_calendar),
                ContextCompat.getDrawable(this, R.drawable.walkthrough_icon_roadside),
                ContextCompat.getDrawable(this, R.drawable.walkthrough_icon_recalls)};

        titles = new String[]{"",
                resources.getString(R.string.Landing_Walkthrough_Page2_Title),
                resources.getString(R.string.Landing_Walkthrough_Page3_Title),
                resources.getString(R.string.Landing_Walkthrough_Page4_Title),
                resources.getString(R.string.Landing_Walkthrough_Page5_Title),
                resources.getString(R.string.Landing_Walkthrough_Page6_Title)};

        bodies = new String[]{
                resources.getString(R.string.Landing_Walkthrough_Page1_Body),
                resources.getString(R.string.Landing_Walkthrough_Page2_Body),
                resources.getString(R.string.Landing_Walkthrough_Page3_Body),
                resources.getString(R.string.Landing_Walkthrough_Page4_Body),
                resources.getString(R.string.Landing_Walkthrough_Page5_Body),
                resources.getString(R.string.Landing_Walkthrough_Page6_Body)};

        // The indicator follows page changes and is given the page count, taken from images so it
        // matches the adapter's getCount.
        pager.setAdapter(new WalkthroughPagerAdapter());
        pager.addOnPageChangeListener(indicator);

        indicator.setPagesCount(images.length);
    }

    /**
     * Setup pager content and behaviour for Alfa Romeo, without page 4
     */
    private void setupPagerForAlfa() {
        // Same structure as setupPager but with five pages: the calendar icon with page 4's title
        // and body is left out. Later pages shift down by one; for example, page 5's strings sit
        // at index 3.
        Resources resources = getResources();

        images = new Drawable[]{ContextCompat.getDrawable(this, R.drawable.logo),
                ContextCompat.getDrawable(this, R.drawable.walkthrough_icon_knowledge),
                ContextCompat.getDrawable(this, R.drawable.walkthrough_icon_wrench),
                ContextCompat.getDrawable(this, R.drawable.walkthrough_icon_roadside),
                ContextCompat.getDrawable(this, R.drawable.walkthrough_icon_recalls)};

        titles = new String[]{""
                , resources.getString(R.string.Landing_Walkthrough_Page2_Title),
                resources.getString(R.string.Landing_Walkthrough_Page3_Title),
                resources.getString(R.string.Landing_Walkthrough_Page5_Title),
                resources.getString(R.string.Landing_Walkthrough_Page6_Title)};

        bodies = new String[]{resources.getString(R.string.Landing_Walkthrough_Page1_Body),
                resources.getString(R.string.Landing_Walkthrough_Page2_Body),
                resources.getString(R.string.Landing_Walkthrough_Page3_Body),
                resources.getString(R.string.Landing_Walkthrough_Page5_Body),
                resources.getString(R.string.Landing_Walkthrough_Page6_Body)};

        pager.setAdapter(new WalkthroughPagerAdapter());
        pager.addOnPageChangeListener(indicator);

        indicator.setPagesCount(images.length);
    }

    /**
     * Add a button overlay to allow quick access to the environment switcher
     */
    private void addDebugInfo() {
        // Builds a small red ENV text button pinned to the bottom-right corner of the action
        // sheet, with a small margin, that opens the environment switcher screen when tapped.
        TextView switchEnvironment = new TextView(this);

        // Build layout parameters
        RelativeLayout.LayoutParams params
                = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(0, 0,
                getResources().getDimensionPixelSize(R.dimen.element_spacing_s),
                getResources().getDimensionPixelSize(R.dimen.element_spacing_s));

        // Show button
        switchEnvironment.setLayoutParams(params);
        switchEnvironment.setBackground(
                ContextCompat.getDrawable(this, R.drawable.debug_shape_circle_outline));
        switchEnvironment.setText("ENV");
        switchEnvironment.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light));
        // Padding is given in raw pixels, not density-scaled values.
        switchEnvironment.setPadding(8, 5, 8, 5);
        actionSheet.addView(switchEnvironment);

        switchEnvironment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LandingActivity.this, EnvironmentSwitcher.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Walkthrough pager adapter
     */
    private class WalkthroughPagerAdapter extends PagerAdapter {
        /**
         * Creates one page on demand. Page 0 uses its own layout for the logo and the others share
         * the item layout; the image and body are set on every page, the title only from index 1
         * on. The page is added to the container and returned as the key object, which
         * isViewFromObject compares by identity and destroyItem removes.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(LandingActivity.this);

            // Special layout used for first page to display logo correctly
            ViewGroup page = position == 0
                    ? (ViewGroup) inflater.inflate(
                    R.layout.list_item_walkthrough_page_1, container, false)
                    : (ViewGroup) inflater.inflate(
                            R.layout.list_item_walkthrough, container, false);

            ImageView image = page.findViewById(R.id.walkthrough_item_image);
            image.setImageDrawable(images[position]);

            if (position != 0) {
                // First page (logo) has no Title
                CustomFontTextView title = page.findViewById(R.id.walkthrough_item_title);
                title.setText(titles[position]);
            }

            CustomFontTextView body = page.findViewById(R.id.walkthrough_item_body);
            body.setText(bodies[position]);

            container.addView(page);
            return page;
        }

        @Override
        public int getCount() {
            // The page count follows the images array, so titles and bodies must be at least as
            // long.
            return images.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
