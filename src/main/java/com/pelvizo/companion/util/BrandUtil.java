/*
 * Maps a brand int to that brand's resources and strings, so that screens never branch on brand
 * themselves. Resource ids come from pick, a switch that takes one argument per brand. Names,
 * numbers and link parts come from seven-entry arrays indexed by the brand. Both routes normalise
 * the brand through knownBrand first. Methods that take no brand parameter read the current brand
 * or the app-flavour brand from the PelvizoApp singleton on every call, so nothing is cached. Most
 * methods return resource ids that the caller must still resolve; only
 * getCurrentBrandColor(Context) and getShopBannerImage resolve them here.
 */
package com.pelvizo.companion.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;

/**
 * Everything that differs by brand: colours, icons and images, names, phone numbers and links.
 * Brands are FCABrandTools' ints (0 Pelvizo, 1 Chrysler, 2 Alfa Romeo, 3 FIAT, 4 Jeep, 5 Ram,
 * 6 Dodge); an unknown brand is treated as 0.
 */
public final class BrandUtil {

    /**
     * All of these arrays are indexed by knownBrand's result, so each must hold exactly seven
     * entries in brand-int order, from Pelvizo at 0 to Dodge at 6. Adding a brand means adding an
     * entry to every array at that int's position; otherwise lookups for it go out of range or
     * return another brand's value.
     */
    private static final String[] DEALER_BRAND_CODES = {"", "C", "Y", "X", "J", "R", "D"};
    private static final String[] CUSTOMER_CARE_NUMBERS = {"1-800-555-0100", "1-800-555-0101", "1-800-555-0102",
            "1-800-555-0103", "1-800-555-0104", "1-800-555-0105", "1-800-555-0106"};
    private static final String[] ROADSIDE_NUMBERS = {"1-800-555-0110", "1-800-555-0111", "1-800-555-0112",
            "1-800-555-0113", "1-800-555-0114", "1-800-555-0115", "1-800-555-0116"};
    private static final String[] VIN_NUMBERS = {"1-800-555-0120", "1-800-555-0121", "1-800-555-0122",
            "1-800-555-0123", "1-800-555-0124", "1-800-555-0125", "1-800-555-0126"};
    /**
     * Each web name is reused as the social-link path, as part of the MVP host and as the suffix
     * of the push registration strings. Changing one entry changes all of those for that brand.
     */
    private static final String[] WEB_NAMES = {"pelvizo", "chrysler", "alfaromeo", "fiat", "jeep", "ramtrucks", "dodge"};
    private static final String[] FACEBOOK_PROFILE_IDS = {"100000000000000", "100000000000001", "100000000000002",
            "100000000000003", "100000000000004", "100000000000005", "100000000000006"};
    private static final String[] TWITTER_IDS = {"200000000", "200000001", "200000002", "200000003", "200000004",
            "200000005", "200000006"};

    /**
     * Private, so the class is never instantiated and holds only static helpers.
     */
    private BrandUtil() {
    }

    /**
     * Every lookup goes through this call. Indexing the arrays depends on it returning a value
     * from 0 to 6.
     */
    private static int knownBrand(int brand) {
        return FCABrandTools.getDefBrandFromInt(brand);
    }

    /**
     * Arguments come in the fixed order pelvizo, chrysler, alfa, fiat, jeep, ram, dodge. Since all
     * of them are ints, swapping two at a call site still compiles and silently gives one brand
     * the other's resource. The switch runs on the normalised brand, and any value that matches
     * none of the six cases falls to default and gets the pelvizo argument. Example:
     * getBrandMapPin(BRAND_RAM) matches case BRAND_RAM and returns R.drawable.map_pin_ram.
     */
    private static int pick(int brand, int pelvizo, int chrysler, int alfa, int fiat, int jeep, int ram, int dodge) {
        switch (knownBrand(brand)) {
            case FCABrandTools.BRAND_CHRYSLER:
                return chrysler;
            case FCABrandTools.BRAND_ALFA_ROMEO:
                return alfa;
            case FCABrandTools.BRAND_FIAT:
                return fiat;
            case FCABrandTools.BRAND_JEEP:
                return jeep;
            case FCABrandTools.BRAND_RAM:
                return ram;
            case FCABrandTools.BRAND_DODGE:
                return dodge;
            default:
                return pelvizo;
        }
    }

    /**
     * Read fresh from the application singleton on every call, so results built from it can differ
     * between two calls if PelvizoApp's current brand changes in between.
     */
    private static int currentBrand() {
        return PelvizoApp.getInstance().getCurrentBrand();
    }

    /**
     * This is a separate PelvizoApp value from currentBrand. Methods built on it ignore the
     * current brand entirely.
     */
    private static int flavorBrand() {
        return PelvizoApp.getInstance().getAppFlavorBrand();
    }

    //region Colours (resource ids)
    public static int getBrandColorMain(int brand) {
        // Returns a colour resource id, not a colour. Resolve it with ContextCompat.getColor
        // before setting it on a view.
        return pick(brand, R.color.pelvizo_main, R.color.chrysler_main, R.color.alfa_main, R.color.fiat_main,
                R.color.jeep_main, R.color.ram_main, R.color.dodge_main);
    }

    public static int getBrandColorMainPressed(int brand) {
        // Pressed and disabled shades are separate resources per brand, listed in pick's argument
        // order. They are not derived from the main colour at run time.
        return pick(brand, R.color.pelvizo_main_pressed, R.color.chrysler_main_pressed, R.color.alfa_main_pressed,
                R.color.fiat_main_pressed, R.color.jeep_main_pressed, R.color.ram_main_pressed, R.color.dodge_main_pressed);
    }

    public static int getBrandColorMainDisabled(int brand) {
        return pick(brand, R.color.pelvizo_main_disabled, R.color.chrysler_main_disabled, R.color.alfa_main_disabled,
                R.color.fiat_main_disabled, R.color.jeep_main_disabled, R.color.ram_main_disabled, R.color.dodge_main_disabled);
    }

    /** Text in the brand's colour (links, highlighted values). */
    public static int getBrandTextColor(int brand) {
        // Returns the same id as getBrandColorMain, so changing a brand's main colour changes its
        // text colour too.
        return getBrandColorMain(brand);
    }

    public static int getBrandDisabledTextColor(int brand) {
        // The brand parameter is unused and every brand gets the same resource. The same holds for
        // both foreground text colours below.
        return R.color.brand_text_disabled;
    }

    /** Text drawn on the brand's colour (buttons, banners). */
    public static int getBrandForegroundTextColor(int brand) {
        return R.color.brand_foreground_text;
    }

    public static int getBrandForegroundDisabledTextColor(int brand) {
        return R.color.brand_foreground_text_disabled;
    }

    /** The current brand's main colour, as a resource id. */
    public static int getCurrentBrandColor() {
        // Returns the resource id, which the Context overload below resolves. Both overloads
        // return int, so mixing them up compiles but yields a wrong colour or a failed resource
        // lookup.
        return getBrandColorMain(currentBrand());
    }

    /** The current brand's main colour, resolved. */
    public static int getCurrentBrandColor(Context context) {
        // Resolves the id through ContextCompat.getColor with the given context and returns a
        // packed ARGB value.
        return ContextCompat.getColor(context, getCurrentBrandColor());
    }
    //endregion

    /** The brand's theme of date pickers and alert dialogs (style resource id). */
    public static int getBrandAlertDialogStyle(int brand) {
        // Returns a style id, to be used where a theme is expected rather than as a colour or
        // drawable.
        return pick(brand, R.style.AlertDialogTheme_Pelvizo, R.style.AlertDialogTheme_Chrysler,
                R.style.AlertDialogTheme_Alfa, R.style.AlertDialogTheme_Fiat, R.style.AlertDialogTheme_Jeep,
                R.style.AlertDialogTheme_Ram, R.style.AlertDialogTheme_Dodge);
    }

    //region Icons and images (drawable resource ids)
    public static int getBrandIconDrawable(int brand) {
        return pick(brand, R.drawable.brand_icon_pelvizo, R.drawable.brand_icon_chrysler, R.drawable.brand_icon_alfa,
                R.drawable.brand_icon_fiat, R.drawable.brand_icon_jeep, R.drawable.brand_icon_ram, R.drawable.brand_icon_dodge);
    }

    /** The picture shown for a vehicle that has no picture of its own. */
    public static int getDefaultBrandImage(int brand) {
        // Like everything routed through pick, a brand that matches no case gets the pelvizo
        // image.
        return pick(brand, R.drawable.default_vehicle_pelvizo, R.drawable.default_vehicle_chrysler,
                R.drawable.default_vehicle_alfa, R.drawable.default_vehicle_fiat, R.drawable.default_vehicle_jeep,
                R.drawable.default_vehicle_ram, R.drawable.default_vehicle_dodge);
    }

    public static int getBrandEStoreImage(int brand) {
        // Returns an id, whereas getShopBannerImage just below loads the Drawable itself.
        return pick(brand, R.drawable.estore_banner_pelvizo, R.drawable.estore_banner_chrysler,
                R.drawable.estore_banner_alfa, R.drawable.estore_banner_fiat, R.drawable.estore_banner_jeep,
                R.drawable.estore_banner_ram, R.drawable.estore_banner_dodge);
    }

    public static Drawable getShopBannerImage(Context context, int brand) {
        // Unlike its neighbours, this loads a Drawable through ContextCompat.getDrawable at call
        // time, so it needs a Context.
        return ContextCompat.getDrawable(context, pick(brand, R.drawable.shop_banner_pelvizo,
                R.drawable.shop_banner_chrysler, R.drawable.shop_banner_alfa, R.drawable.shop_banner_fiat,
                R.drawable.shop_banner_jeep, R.drawable.shop_banner_ram, R.drawable.shop_banner_dodge));
    }

    public static int getBrandMapPin(int brand) {
        return pick(brand, R.drawable.map_pin_pelvizo, R.drawable.map_pin_chrysler, R.drawable.map_pin_alfa,
                R.drawable.map_pin_fiat, R.drawable.map_pin_jeep, R.drawable.map_pin_ram, R.drawable.map_pin_dodge);
    }

    /** The map pin of the preferred dealer. */
    public static int getBrandStarMapPin(int brand) {
        return pick(brand, R.drawable.map_pin_star_pelvizo, R.drawable.map_pin_star_chrysler,
                R.drawable.map_pin_star_alfa, R.drawable.map_pin_star_fiat, R.drawable.map_pin_star_jeep,
                R.drawable.map_pin_star_ram, R.drawable.map_pin_star_dodge);
    }

    public static int getBrandStarSmall(int brand) {
        return pick(brand, R.drawable.star_small_pelvizo, R.drawable.star_small_chrysler, R.drawable.star_small_alfa,
                R.drawable.star_small_fiat, R.drawable.star_small_jeep, R.drawable.star_small_ram, R.drawable.star_small_dodge);
    }

    public static int getBrandStarLargeFilled(int brand) {
        return pick(brand, R.drawable.star_large_filled_pelvizo, R.drawable.star_large_filled_chrysler,
                R.drawable.star_large_filled_alfa, R.drawable.star_large_filled_fiat, R.drawable.star_large_filled_jeep,
                R.drawable.star_large_filled_ram, R.drawable.star_large_filled_dodge);
    }

    /** The outlined star in the brand's colour. */
    public static int getBrandStarLargeUnFilled(int brand) {
        return pick(brand, R.drawable.star_large_unfilled_pelvizo, R.drawable.star_large_unfilled_chrysler,
                R.drawable.star_large_unfilled_alfa, R.drawable.star_large_unfilled_fiat,
                R.drawable.star_large_unfilled_jeep, R.drawable.star_large_unfilled_ram,
                R.drawable.star_large_unfilled_dodge);
    }

    /** The plain outlined star, the same for every brand. */
    public static int getBrandStarLargeEmpty(int brand) {
        return R.drawable.star_large_empty;
    }

    public static int getBrandRightArrowDrawable(int brand) {
        return pick(brand, R.drawable.arrow_right_pelvizo, R.drawable.arrow_right_chrysler, R.drawable.arrow_right_alfa,
                R.drawable.arrow_right_fiat, R.drawable.arrow_right_jeep, R.drawable.arrow_right_ram, R.drawable.arrow_right_dodge);
    }

    public static int getBrandUpArrowDrawable(int brand) {
        return pick(brand, R.drawable.arrow_up_pelvizo, R.drawable.arrow_up_chrysler, R.drawable.arrow_up_alfa,
                R.drawable.arrow_up_fiat, R.drawable.arrow_up_jeep, R.drawable.arrow_up_ram, R.drawable.arrow_up_dodge);
    }

    public static int getBrandShareIcon(int brand) {
        return pick(brand, R.drawable.icon_share_pelvizo, R.drawable.icon_share_chrysler, R.drawable.icon_share_alfa,
                R.drawable.icon_share_fiat, R.drawable.icon_share_jeep, R.drawable.icon_share_ram, R.drawable.icon_share_dodge);
    }

    public static int getBrandCameraIcon(int brand) {
        return pick(brand, R.drawable.icon_camera_pelvizo, R.drawable.icon_camera_chrysler, R.drawable.icon_camera_alfa,
                R.drawable.icon_camera_fiat, R.drawable.icon_camera_jeep, R.drawable.icon_camera_ram, R.drawable.icon_camera_dodge);
    }

    public static int getBrandPdfIcon(int brand) {
        return pick(brand, R.drawable.icon_pdf_pelvizo, R.drawable.icon_pdf_chrysler, R.drawable.icon_pdf_alfa,
                R.drawable.icon_pdf_fiat, R.drawable.icon_pdf_jeep, R.drawable.icon_pdf_ram, R.drawable.icon_pdf_dodge);
    }

    public static int getBrandInfoIcon(int brand) {
        return pick(brand, R.drawable.icon_info_pelvizo, R.drawable.icon_info_chrysler, R.drawable.icon_info_alfa,
                R.drawable.icon_info_fiat, R.drawable.icon_info_jeep, R.drawable.icon_info_ram, R.drawable.icon_info_dodge);
    }

    public static int getBrandHowToVideosIcon(int brand) {
        return pick(brand, R.drawable.icon_videos_pelvizo, R.drawable.icon_videos_chrysler, R.drawable.icon_videos_alfa,
                R.drawable.icon_videos_fiat, R.drawable.icon_videos_jeep, R.drawable.icon_videos_ram, R.drawable.icon_videos_dodge);
    }

    public static int getBrandOwnersManual(int brand) {
        return pick(brand, R.drawable.icon_manual_pelvizo, R.drawable.icon_manual_chrysler, R.drawable.icon_manual_alfa,
                R.drawable.icon_manual_fiat, R.drawable.icon_manual_jeep, R.drawable.icon_manual_ram, R.drawable.icon_manual_dodge);
    }

    public static int getBrandGetEstimationIcon(int brand) {
        return pick(brand, R.drawable.icon_estimate_pelvizo, R.drawable.icon_estimate_chrysler,
                R.drawable.icon_estimate_alfa, R.drawable.icon_estimate_fiat, R.drawable.icon_estimate_jeep,
                R.drawable.icon_estimate_ram, R.drawable.icon_estimate_dodge);
    }

    //region Tab bar icons
    public static int getBrandDashboardSelectedIcon(int brand) {
        // Only the dashboard tab has an unselected variant in this class. The other tabs below
        // provide selected icons only.
        return pick(brand, R.drawable.tab_dashboard_selected_pelvizo, R.drawable.tab_dashboard_selected_chrysler,
                R.drawable.tab_dashboard_selected_alfa, R.drawable.tab_dashboard_selected_fiat,
                R.drawable.tab_dashboard_selected_jeep, R.drawable.tab_dashboard_selected_ram,
                R.drawable.tab_dashboard_selected_dodge);
    }

    /** The dashboard tab shows the brand's logo, grey when not selected. */
    public static int getBrandDashboardUnselectedIcon(int brand) {
        return pick(brand, R.drawable.tab_dashboard_unselected_pelvizo, R.drawable.tab_dashboard_unselected_chrysler,
                R.drawable.tab_dashboard_unselected_alfa, R.drawable.tab_dashboard_unselected_fiat,
                R.drawable.tab_dashboard_unselected_jeep, R.drawable.tab_dashboard_unselected_ram,
                R.drawable.tab_dashboard_unselected_dodge);
    }

    public static int getBrandMaintenanceSelectedIcon(int brand) {
        return pick(brand, R.drawable.tab_maintenance_selected_pelvizo, R.drawable.tab_maintenance_selected_chrysler,
                R.drawable.tab_maintenance_selected_alfa, R.drawable.tab_maintenance_selected_fiat,
                R.drawable.tab_maintenance_selected_jeep, R.drawable.tab_maintenance_selected_ram,
                R.drawable.tab_maintenance_selected_dodge);
    }

    public static int getBrandOfferSelectedIcon(int brand) {
        return pick(brand, R.drawable.tab_offers_selected_pelvizo, R.drawable.tab_offers_selected_chrysler,
                R.drawable.tab_offers_selected_alfa, R.drawable.tab_offers_selected_fiat,
                R.drawable.tab_offers_selected_jeep, R.drawable.tab_offers_selected_ram,
                R.drawable.tab_offers_selected_dodge);
    }

    public static int getBrandShopSelectedIcon(int brand) {
        return pick(brand, R.drawable.tab_shop_selected_pelvizo, R.drawable.tab_shop_selected_chrysler,
                R.drawable.tab_shop_selected_alfa, R.drawable.tab_shop_selected_fiat,
                R.drawable.tab_shop_selected_jeep, R.drawable.tab_shop_selected_ram,
                R.drawable.tab_shop_selected_dodge);
    }

    public static int getBrandKnowledgeSelectedIcon(int brand) {
        return pick(brand, R.drawable.tab_knowledge_selected_pelvizo, R.drawable.tab_knowledge_selected_chrysler,
                R.drawable.tab_knowledge_selected_alfa, R.drawable.tab_knowledge_selected_fiat,
                R.drawable.tab_knowledge_selected_jeep, R.drawable.tab_knowledge_selected_ram,
                R.drawable.tab_knowledge_selected_dodge);
    }

    public static int getBrandMoreSelectedIcon(int brand) {
        return pick(brand, R.drawable.tab_more_selected_pelvizo, R.drawable.tab_more_selected_chrysler,
                R.drawable.tab_more_selected_alfa, R.drawable.tab_more_selected_fiat,
                R.drawable.tab_more_selected_jeep, R.drawable.tab_more_selected_ram,
                R.drawable.tab_more_selected_dodge);
    }
    //endregion
    //endregion

    //region Names, numbers and links
    /** The brand's name ("Jeep", "Alfa Romeo"). */
    public static String getBrandName(int brand) {
        // The brand goes to FCABrandTools as given, without knownBrand, so an unknown value is
        // handled however that library handles it rather than by this class's fallback.
        return FCABrandTools.getBrandDisplayName(PelvizoApp.getInstance(), brand);
    }

    /** The app's name as the store lists it. */
    public static String getBrandedAppName() {
        // Reads the app_name string resource, so the result depends on the build and not on the
        // current brand.
        return PelvizoApp.getInstance().getString(R.string.app_name);
    }

    /** The dealer network's code for the current brand ("J" Jeep, ...), "" for the maker's own. */
    public static String getDealerBrandCode() {
        // Indexes by the current brand. Example: with Jeep (4) current, knownBrand gives 4 and the
        // result is "J".
        return DEALER_BRAND_CODES[knownBrand(currentBrand())];
    }

    /** Customer care of the current brand. */
    public static String getCustomerCareBrandNumber() {
        // Uses the same table as getCustomerCareBrandNumberUsingBrandCode. The two differ only in
        // which brand indexes it; here it is the current brand.
        return CUSTOMER_CARE_NUMBERS[knownBrand(currentBrand())];
    }

    /** Customer care of the app's own brand (the one signing in), whatever vehicle is selected. */
    public static String getCustomerCareBrandNumberUsingBrandCode() {
        return CUSTOMER_CARE_NUMBERS[knownBrand(flavorBrand())];
    }

    public static String getBrandRoadsideAssistancePhoneNumber(int brand) {
        // Takes the brand explicitly, unlike the customer care lookups, so a caller can ask about
        // a brand other than the current one.
        return ROADSIDE_NUMBERS[knownBrand(brand)];
    }

    /** The number to call about a VIN (vehicle lookup and recalls). */
    public static String getBrandVINPhoneNumber(int brand) {
        return VIN_NUMBERS[knownBrand(brand)];
    }

    /** The service contract (MVP) page of the current brand. */
    public static String getMVPURL() {
        // The host is built from the current brand's WEB_NAMES entry, so for Ram the host label is
        // ramtrucks, not ram.
        return "https://www." + WEB_NAMES[knownBrand(currentBrand())] + ".example/service-contracts";
    }

    /** The app's store page: the store app's link, or with web the page on the web. */
    public static String getGooglePlayStoreBrandURL(boolean web) {
        // Uses the running package name, so each build links to its own listing without needing a
        // brand table.
        String packageName = PelvizoApp.getInstance().getPackageName();
        // The market form is the store app's link scheme, and the https form opens the listing in
        // a browser.
        return web ? "https://play.google.com/store/apps/details?id=" + packageName
                : "market://details?id=" + packageName;
    }

    public static String getFacebookProfileIdByCurrentBrand() {
        // Follows the current brand, since this method takes no parameter.
        return FACEBOOK_PROFILE_IDS[knownBrand(currentBrand())];
    }

    public static String getFacebookUrlByBrand() {
        // Despite the ByBrand name, there is no parameter: this reads the current brand, and the
        // page path is that brand's web name.
        return "https://www.facebook.com/" + WEB_NAMES[knownBrand(currentBrand())];
    }

    public static String getTwitterIdByBrand() {
        // Also reads the current brand, not a passed one.
        return TWITTER_IDS[knownBrand(currentBrand())];
    }

    public static String getTwitterUrlByBrand() {
        // The handle is the web name, so Ram's is ramtrucks.
        return "https://twitter.com/" + WEB_NAMES[knownBrand(currentBrand())];
    }
    //endregion

    //region Push notifications (the brand app's marketing cloud registration)
    public static String getPushNotificationApplicationId(int brand) {
        // The application id and the access token below are both the brand's web name behind a
        // fixed prefix, so each brand gets its own pair.
        return "pelvizo-companion-" + WEB_NAMES[knownBrand(brand)];
    }

    public static String getPushNotificationAccessToken(int brand) {
        return "token-" + WEB_NAMES[knownBrand(brand)];
    }

    public static String getPushNotificationSenderId(int brand) {
        // The sender id is a fixed base plus the normalised brand, written in decimal. Example:
        // brand 4 gives 300000000 + 4 = 300000004, and a brand that knownBrand maps to another
        // brand gets that brand's id.
        return String.valueOf(300000000 + knownBrand(brand));
    }
    //endregion
}
