/*
 * Builds the shop tab of the main screen: three store rows, each opening a fixed web address, plus
 * the handling of navigation drawer taps. onCreate caches the app singleton and user, onCreateView
 * logs a section event and inflates the layout, onViewCreated sets up the toolbar and binds views,
 * and onResume calls refreshData, which fills in the brand-dependent banner, texts and icons and
 * makes this fragment the rows' click listener. Two helpers style the texts by lowering a
 * registered-trademark sign as a subscript. Drawer taps arrive by position, and each one defers
 * its action by 300 ms on a Handler.
 */
package com.pelvizo.companion.features.shop;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.components.EnvironmentSwitcher;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.navigation_drawer.CustomerCareActivity;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
import com.pelvizo.companion.navigation_drawer.FAQActivity;
import com.pelvizo.companion.navigation_drawer.FingerprintAuthenticationActivity;
import com.pelvizo.companion.navigation_drawer.LegalInfoActivity;
import com.pelvizo.companion.navigation_drawer.UConnectActivity;
import com.pelvizo.companion.navigation_drawer.YourAccountActivity;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

public class ShopFragmentHome extends MainActivityFragment
        implements View.OnClickListener, MainActivityFragment.MainActivityTabHomeFragmentInterface, MainActivity.NavigationDrawerListener {


    //<editor-fold desc="Fields">
    private static final String PARTS_STORE = "http://store.example/parts/";
    private static final String ACCESSORIES_STORE = "http://store.example/accessories/";
    private static final String AMAZON_STORE = "https://www.amazon.com/stores/node/2596817011?_encoding=UTF8&field-lbr_brands_browse-bin=Pelvizo&ref_=bl_dp_s_web_2596817011";

    /**
     * These view references stay null until onViewCreated binds them, so refreshData can only run
     * once the view exists. The lifecycle guarantees this, because onResume follows onViewCreated.
     */
    private ImageView imgBanner;
    private CustomFontTextView txvPartsHeading;
    private CustomFontTextView txvAccessoriesHeading;
    private CustomFontTextView txvAmazonHeading;
    private CustomFontTextView txvPartsDescription;
    private CustomFontTextView txvAccessoriesDescription;
    private CustomFontTextView txvAmazonDescription;
    private LinearLayout llPelvizoPartsStore;
    private LinearLayout llPelvizoAccessoriesStore;
    private LinearLayout llPelvizoAmazonStore;
    private ImageView imgPartsStore;
    private ImageView imgAccessoriesStore;
    private ImageView imgAmazonStore;

    /**
     * Read once in onCreate. The sign-out drawer action fetches the user from pelvizoApp again
     * instead of using this field.
     */
    UserManagerInterface currentUser;
    /**
     * This is the shared app instance. The sign-out drawer action reads the current user through
     * it at the moment of the tap.
     */
    PelvizoApp pelvizoApp;
    //</editor-fold>

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set before any view or drawer callback can run, so pelvizoApp is non-null by the
        // time the sign-out runnable uses it.
        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // This runs on every view creation, so each recreated view sends another
        // section/subsection event.
        ArrayMap<String, String> attributes = new ArrayMap<String, String>();
        attributes.put("section", "sectionShop");
        attributes.put("subsection", "subSectionShop");
        AnalyticsUtil.adobeTrackAction("subsection", attributes);
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_shop_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar is set up for a top-level tab: no back button, a title with a heading line,
        // and a hamburger icon.
        pelvizoFragmentCallback.showToolbarBackButton(false, null, null);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.about_pelvizo_shop), getString(R.string.about_pelvizo_shop_heading), true);

        pelvizoFragmentCallback.showToolbarHamburgerIcon(true, getString(R.string.hamburger_icon), null);

        // Only lookups happen here. Images, texts and listeners are filled in by refreshData on
        // each resume.
        imgBanner = (ImageView) view.findViewById(R.id.img_frg_shop_home_banner);
        txvPartsHeading = (CustomFontTextView) view.findViewById(R.id.txv_frg_shop_home_parts_store_heading);
        txvPartsDescription = (CustomFontTextView) view.findViewById(R.id.txv_frg_shop_home_parts_store_description);
        txvAccessoriesHeading = (CustomFontTextView) view.findViewById(R.id.txv_frg_shop_home_accessories_store_heading);
        txvAccessoriesDescription = (CustomFontTextView) view.findViewById(R.id.txv_frg_shop_home_accessories_store_description);
        txvAmazonHeading = (CustomFontTextView) view.findViewById(R.id.txv_frg_shop_home_amazon_store_heading);
        txvAmazonDescription = (CustomFontTextView) view.findViewById(R.id.txv_frg_shop_home_amazon_store_description);

        llPelvizoPartsStore = (LinearLayout) view.findViewById(R.id.ll_frg_shop_home_parts_store);
        imgPartsStore = (ImageView) view.findViewById(R.id.img_frg_shop_home_parts_store_shop_now);
        llPelvizoAccessoriesStore = (LinearLayout) view.findViewById(R.id.ll_frg_shop_home_accessories_store);
        imgAccessoriesStore = (ImageView) view.findViewById(R.id.img_frg_shop_home_accessories_store_shop_now);
        llPelvizoAmazonStore = (LinearLayout) view.findViewById(R.id.ll_frg_shop_home_amazon_store);
        imgAmazonStore = (ImageView) view.findViewById(R.id.img_frg_shop_home_amazon_store_shop_now);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The current brand is read again on every resume, so the banner, icons and accessories
        // text follow whatever brand is current at that moment.
        refreshData();
    }

    private void refreshData() {
        int currentBrand = PelvizoApp.getInstance().getCurrentBrand();
        imgBanner.setImageDrawable(BrandUtil.getShopBannerImage(getContext(), currentBrand));
        setSubScript(txvPartsHeading, getResources().getString(R.string.pelvizo_parts_store));
        SpannableString word = new SpannableString(getResources().getString(R.string.pelvizo_parts_store_description));
        // Bolds the first 17 characters of the description, with flags 0. The string resource must
        // be at least 17 characters long, or setSpan throws IndexOutOfBoundsException.
        word.setSpan(new StyleSpan(Typeface.BOLD), 0, 17, 0);
        txvPartsDescription.setText(word);
        setSubScript(txvAccessoriesHeading, getResources().getString(R.string.pelvizo_accesories_store));
        // Brand value 4 gets its own accessories description string, and every other brand shares
        // one. Both go through setSubScriptWithBold, so they follow that method's rule for the
        // 17-character bold prefix.
        if (currentBrand == 4) // Jeep
            setSubScriptWithBold(txvAccessoriesDescription, getResources().getString(R.string.pelvizo_accessories_store_jeep_description));
        else
            setSubScriptWithBold(txvAccessoriesDescription, getResources().getString(R.string.pelvizo_accessories_store_chrysler_dodge_ram_fiat_description));
        setSubScript(txvAmazonHeading, getResources().getString(R.string.pelvizo_amazon_store));
        setSubScript(txvAmazonDescription, getResources().getString(R.string.pelvizo_amazon_store_description));

        // All three rows use the same brand share icon as their shop-now image, looked up from the
        // brand on each refresh.
        imgPartsStore.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandShareIcon(currentBrand)));
        imgAccessoriesStore.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandShareIcon(currentBrand)));
        imgAmazonStore.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandShareIcon(currentBrand)));

        // Setting the listener again on each refresh just replaces the previous one. All three row
        // containers are handled by onClick below, not by their inner images.
        llPelvizoPartsStore.setOnClickListener(this);
        llPelvizoAccessoriesStore.setOnClickListener(this);
        llPelvizoAmazonStore.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // The handler dispatches on the view id, matching the three row containers registered in
        // refreshData, and a click on any other view does nothing. Each branch logs a CTA event,
        // with the shop title as context, before it opens the store page. The analytics call
        // therefore happens even if the web screen then fails to open.
        int viewId = v.getId();
        if (viewId == R.id.ll_frg_shop_home_parts_store) {
            AnalyticsUtil.adobeTrackAction("ctaClick", true , "ctaClick",
                    "Shop Now Parts", getString(R.string.about_pelvizo_shop));
            Util.startWebActivity(activity, PARTS_STORE);
        } else if (viewId == R.id.ll_frg_shop_home_accessories_store) {
            AnalyticsUtil.adobeTrackAction("ctaClick", true , "ctaClick" ,
                    "Shop Now Accessories", getString(R.string.about_pelvizo_shop));
            Util.startWebActivity(activity, ACCESSORIES_STORE);
        } else if (viewId == R.id.ll_frg_shop_home_amazon_store) {
            AnalyticsUtil.adobeTrackAction("ctaClick", true , "ctaClick",
                    "Shop Now Amazon", getString(R.string.about_pelvizo_shop));
            Util.startWebActivity(activity, AMAZON_STORE);
        }
    }


    /**
     * Only the first '®' is subscripted. For "Parts® Store", pos is 5 and the span covers index 5
     * to 6. The test pos > 0 also sends a sign at index 0, and the -1 for no match, to the
     * plain-text branch, so those strings show no styling.
     */
    private void setSubScript(CustomFontTextView title, String text1) {
        SpannableString textS = new SpannableString(text1);
        int pos = text1.indexOf('®');
        if (pos > 0) {
            textS.setSpan(new SubscriptSpan(), pos, pos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            title.setText(textS);

        } else {
            title.setText(text1);
        }
    }


    /**
     * This works like setSubScript but also bolds characters 0 to 17. The bold depends on the '®'
     * test: text without the sign, or with it at index 0, is set plain and gets no bold at all.
     * When the sign is found, the text must be at least 17 characters long, or setSpan throws.
     */
    private void setSubScriptWithBold(CustomFontTextView title, String text1) {
        SpannableString textS = new SpannableString(text1);
        int pos = text1.indexOf('®');
        if (pos > 0) {
            textS.setSpan(new StyleSpan(Typeface.BOLD), 0, 17, 0);
            textS.setSpan(new SubscriptSpan(), pos, pos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            title.setText(textS);
        } else {
            title.setText(text1);
        }
    }


    //<editor-fold desc="Navigation Drawer">

    @Override
    public void getClickedNavigationDrawerItem(int position) {
        // Positions 0 to 13 each post their action 300 ms later on a new Handler bound to the
        // calling thread's looper, and any other position does nothing. Case 11 posts an empty
        // runnable, so nothing visible happens for that position.
        switch (position) {
            case 0:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent myIntent = new Intent(activity, YourGarageActivity.class);
                        startActivity(myIntent);
                        // The new screen slides up while this one stays in place. The launches in
                        // cases 0, 2 to 10 all use this same animation pair, and cases 1, 11, 12
                        // and 13 set none.
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);

                    }
                }, 300);
                break;
            case 1:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This opens no screen itself. It hands the host activity a
                        // location-permission request, passing 0.
                        activity.askForLocationPermission(0);
                    }
                }, 300);
                break;
            case 2:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent myIntent = new Intent(activity, YourAccountActivity.class);
                        startActivity(myIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 3:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent myIntent = new Intent(activity, CompanyCarActivity.class);
                        startActivity(myIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 4:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent myIntent = new Intent(activity, FingerprintAuthenticationActivity.class);
                        startActivity(myIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);

                    }
                }, 300);
                break;
            case 5:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent myIntent = new Intent(activity, FAQActivity.class);
                        startActivity(myIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 6:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent myIntent = new Intent(activity, CustomerCareActivity.class);
                        // The launch type tells CustomerCareActivity which screen to open.
                        myIntent.putExtra(CustomerCareActivity.ARG_LAUNCH_TYPE, CustomerCareActivity.LAUNCH_TYPE_HOME);
                        startActivity(myIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 7:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent myIntent = new Intent(activity, DocumentAccidentActivity.class);
                        startActivity(myIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 8:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent myIntent = new Intent(activity, UConnectActivity.class);
                        startActivity(myIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 9:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent myIntent = new Intent(activity, LegalInfoActivity.class);
                        // Cases 9 and 10 open the same activity. They differ only in which boolean
                        // extra key they set to true, one for the legal-info screen and one for
                        // the privacy screen.
                        myIntent.putExtra("fragment_type_legal_info", true);
                        startActivity(myIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 10:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent myIntent = new Intent(activity, LegalInfoActivity.class);
                        myIntent.putExtra("fragment_type_privacy", true);
                        startActivity(myIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 11:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 300);
                break;
            case 12:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The user is read fresh from pelvizoApp, not from the currentUser field
                        // cached in onCreate. A non-guest must confirm in a dialog, while a guest
                        // is sent to the landing screen at once with no prompt.
                        if (!pelvizoApp.getCurrentUser().isGuestUser()) {
                            AlertDialogUtil.showDefaultDialog(getActivity(), R.string.SignOut_Title, R.string.SignOut_Body, R.string.SignOut_Title, R.string.App_Button_Cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface signOutDialog, int which) {
                                    // Confirming closes the dialog, records the sign-out analytics
                                    // event, and then returns to the landing screen. The event is
                                    // sent before navigation leaves this fragment.
                                    signOutDialog.dismiss();

                                    ArrayMap<String, String> attributes = new ArrayMap<String, String>();
                                    attributes.put("section", "sectionOptions");
                                    attributes.put("subsection", "subSectionSignOut");
                                    AnalyticsUtil.adobeTrackAction("subsection", attributes);

                                    NavigationUtil.signOutToLanding(getActivity());
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface cancelDialog, int which) {
                                    // Cancel only closes the dialog. No analytics event is sent
                                    // and the user stays signed in.
                                    cancelDialog.dismiss();
                                }
                            });
                        } else {
                            NavigationUtil.signOutToLanding(getActivity());
                        }
                    }
                }, 300);
                break;
            case 13:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the other launches, this one uses getActivity() instead of the
                        // inherited activity field and sets no transition animation.
                        Intent myIntent = new Intent(getActivity(), EnvironmentSwitcher.class);
                        startActivity(myIntent);
                    }
                }, 300);
                break;
        }
    }
    //</editor-fold>
}
