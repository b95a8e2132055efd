/*
 * Gathers static helpers used across the app's screens: date formatting and parsing, distance and
 * coordinate conversion, phone, zip code and currency text, styled spans and input filters, and
 * launching outside activities such as the dialer, a maps page, a browser, a PDF viewer screen or
 * another installed app. The shared state is the three static date formats, read through
 * synchronized getters. The Gson date serializer and deserializer both use the pelvizo format, so
 * a Date written by one can be read back by the other. Several launch helpers record an analytics
 * action through AnalyticsUtil before starting an Intent, and some show a dialog or toast when
 * nothing can handle it. normalizePhoneNumber builds on formatPhoneNumber, and downloadAndOpenPDF
 * routes through private helpers to one activity start.
 */
package com.pelvizo.companion.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.telephony.PhoneNumberUtils;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.ArrayRes;
import androidx.annotation.IntDef;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.data.ClickableSpanData;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.pdfviewer.PdfDownloadActivity;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Every member is static, so the helpers are called on the class and keep no per-instance state.
 */
public class Util {

    /**
     * Multiplying meters by this factor gives miles; for example 1609.344 meters times
     * 0.00062137119 is about 1.0 mile.
     */
    public static final double MILES_PER_METER = 0.00062137119;

    /**
     * getPelvizoDateFormat and getAccidentReportDateFormat return a copy of their instance.
     * getHistoryItemDateFormat returns its shared instance, so every caller of it formats with the
     * same object.
     */
    private static SimpleDateFormat pelvizoDateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.US);
    private static SimpleDateFormat accidentReportDateFormat = new SimpleDateFormat("MMMM d, yyyy, h:mm aaa", Locale.US);
    private static SimpleDateFormat historyItemDateFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.US);

    /**
     * Cloning under the class lock gives each caller its own formatter, so one caller's format or
     * parse calls never change the state another caller is using.
     */
    public static synchronized SimpleDateFormat getPelvizoDateFormat() {
        return (SimpleDateFormat) pelvizoDateFormat.clone();
    }

    public static synchronized SimpleDateFormat getAccidentReportDateFormat() {
        return (SimpleDateFormat) accidentReportDateFormat.clone();
    }

    public static synchronized SimpleDateFormat getHistoryItemDateFormat() {
        return historyItemDateFormat;
    }

    public static String getCurrentDate(){
        // A fresh formatter is made on every call, so nothing is shared between threads; the
        // pattern puts the two-digit day first, then the two-digit month, then the four-digit
        // year, separated by slashes.
        SimpleDateFormat formatDate=new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        Calendar c = Calendar.getInstance();
        return formatDate.format(c.getTime());
    }

    /**
     * Both formats are built without a Locale, so month and day names follow the device's default
     * locale. An empty or null input, or one that does not match inputFormat, yields an empty
     * string rather than an exception.
     */
    public static String getReadableDateString(String inputFormat, String outputFormat, String input) {
        SimpleDateFormat inputDateFormat = new SimpleDateFormat(inputFormat);
        SimpleDateFormat outputDateFormat = new SimpleDateFormat(outputFormat);
        if (TextUtils.isEmpty(input))
        {
            return "";
        }
        Date d;
        try {
            d = inputDateFormat.parse(input);
        } catch (ParseException e) {
            return "";
        }
        return outputDateFormat.format(d);
    }

    /**
     * Formats with the device's default locale. The caller must pass a non-null date and a valid
     * pattern, because format and the constructor throw otherwise.
     */
    public static String getReadableDateString(String formatter, Date date){
        SimpleDateFormat dateFormat = new SimpleDateFormat(formatter);
        return dateFormat.format(date);
    }

    /**
     * SOURCE retention means the annotation is only checked by lint at compile time, so any int
     * can still reach getTypefaceForDefFont at runtime. That is why its switch needs a default
     * branch.
     */
    @IntDef({FONT_STANDARD, FONT_LIGHTNARROW, FONT_MEDIUMNARROW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Font {}

    public static final int FONT_STANDARD = 1;
    public static final int FONT_LIGHTNARROW = 2;
    public static final int FONT_MEDIUMNARROW = 3;

    /**
     * Values outside the three constants fall through to the default branch and get the same
     * typeface as FONT_STANDARD.
     */
    public static Typeface getTypefaceForDefFont(@Font int font) {
        switch (font) {
            case FONT_STANDARD:
                return PelvizoApp.getTitlingGothicStandardComp();
            case FONT_LIGHTNARROW:
                return PelvizoApp.getTitlingGothicLightNarrow();
            case FONT_MEDIUMNARROW:
                return PelvizoApp.getTitlingGothicMediumNarrow();
            default:
                return PelvizoApp.getTitlingGothicStandardComp();
        }
    }

    public static float getDistanceFrom(double latitude1, double longitude1, double latitude2, double longitude2) {
        // Location.distanceBetween writes the distance in meters into results[0]; the one-element
        // array is enough because only the distance is read, not the bearings.
        float[] results = new float[]{0};
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        return (float) (results[0] * MILES_PER_METER);
    }

    /**
     * Returns 0 for null, empty or unparsable text, after logging the problem, so callers cannot
     * tell a bad string from a real coordinate of 0.
     */
    public static double getDoubleCoordinateFromString(String coordinate) {
        double output = 0;
        if (TextUtils.isEmpty(coordinate)) {
            Log.e(Util.class.getName(), "Passed null or empty string to getDoubleCoordinate");
            return output;
        }

        try {
            output = Double.parseDouble(coordinate);
        } catch(NumberFormatException e) {
            Log.e(Util.class.getName(), "Improperly formatted string for coordinate");
        }

        return output;
    }

    /**
     * Strings shorter than 10 characters are returned unchanged, and null becomes an empty string,
     * so callers always get a non-null result.
     */
    public static String formatPhoneNumber(String phoneNumber) {
        //show empty text views instead of crashing
        if (phoneNumber == null) {
            phoneNumber = "";
        }
        if(!TextUtils.isEmpty(phoneNumber) && phoneNumber.length() >= 10) {
            //if there is no phone number then don't do anything
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // The device's country code steers PhoneNumberUtils toward that region's layout.
                String countryCode = Locale.getDefault().getCountry();
                String formattedPhone = PhoneNumberUtils.formatNumber(phoneNumber, countryCode);
                //PhoneNumberUtils sometimes returns a number unformatted, or null
                if (formattedPhone == null || !formattedPhone.contains("(")) {
                    if (formattedPhone == null){
                        // Hyphens are removed only in the null branch. After removal the string
                        // may be shorter than 6 characters, and substring would then throw.
                        phoneNumber = phoneNumber.replace("-", "");
                        formattedPhone = "(" + phoneNumber.substring(0, 3) + ") " + phoneNumber.substring(3, 6) + "-" + phoneNumber.substring(6, phoneNumber.length());

                    } else {
                        formattedPhone = "(" + phoneNumber.substring(0, 3) + ") " + phoneNumber.substring(3, 6) + "-" + phoneNumber.substring(6, phoneNumber.length());
                    }
                    
                }
                return formattedPhone;
            } else {
                // Older releases use the single-argument overload, which picks the layout from the
                // default locale.
                return PhoneNumberUtils.formatNumber(phoneNumber);
            }
        }

        return phoneNumber;
    }

    public static String normalizePhoneNumber(String phoneNumber) {
        if (null != phoneNumber && TextUtils.isEmpty(phoneNumber) && phoneNumber.length() >= 10) {
            return phoneNumber;
        }

        // The number goes through formatPhoneNumber first, so null input is normalized as an empty
        // string.
        phoneNumber = formatPhoneNumber(phoneNumber);

        String normalizedPhoneNumber;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // normalizeNumber keeps digits and a leading plus sign and drops other characters, so
            // "(555) 123-4567" becomes "5551234567".
            normalizedPhoneNumber = PhoneNumberUtils.normalizeNumber(phoneNumber);
        } else {
            // This path removes only parentheses, hyphens and plus signs, so spaces stay: "(555)
            // 123-4567" becomes "555 1234567".
            normalizedPhoneNumber = phoneNumber.replaceAll("[\\(\\)\\-\\+]", "");
        }
        return normalizedPhoneNumber;
    }

    public static String formatZipCode(String zipCode) {
        if (zipCode == null) {
            return "";
        }
        // A hyphen goes after the fifth character when more follow; for example "123456789"
        // becomes "12345-6789", and "12345" is returned as is.
        if (zipCode.length() > 5) {
            zipCode = zipCode.substring(0, 5) + "-" + zipCode.substring(5);
        }

        return zipCode;

    }

    public static String getWeekDay() {
        // Gives the full day name in the device's language, for example "Monday" under an English
        // locale.
        return Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }

    public static void makePhoneCallIntent(String mobileNum, Activity activity, String message, String screenName) {
        String note = "default";
        // The checks are case-sensitive and run in order, and the first match sets the analytics
        // note. "Call your dealer for recall" gives "Recall Detail", while any message containing
        // "dealership" gives "callDealer" even if a later phrase also appears.
        if (message.contains("dealership")){
            note = "callDealer";
        } else if (message.contains("collision shop")) {
            note = "callCollisionShop";
        } else if (message.contains("Customer Care")) {
            note = "callCustomerService";
        } else if (message.contains("Roadside Assistance")) {
            note = "callRoadsideAssistance";
        } else if (message.contains("dealer for recall")) {
            note = "Recall Detail";
        } else if (message.contains("dealer for service")) {
            note = "Service and Repair";
        }
        AnalyticsUtil.adobeTrackAction("phoneCall", "phoneCall", note, screenName);
        if (DeviceFeatureUtil.hasCallCapacity(activity)) {
            // ACTION_DIAL opens the dialer with the number filled in and waits for the user to
            // place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + mobileNum));
            activity.startActivity(intent);

        } else {
            // On devices without calling, the same message text becomes the body of a dialog.
            AlertDialogUtil.showDefaultDialog(activity,
                    activity.getResources().getString(R.string.PhoneCall_NotSupported_Title), message,
                    activity.getResources().getString(R.string.App_Button_Ok), activity.getResources().getString(R.string.App_Button_Cancel),
                    null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, PelvizoApp.getInstance().getCurrentBrand(), true);
        }
    }

    public static int pxToDp(Context context, int pixel) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // xdpi is a float, so the ratio is a float division; at 320 xdpi the ratio is 2, and 40
        // pixels round to 20.
        return Math.round(pixel / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Uses the same ratio as pxToDp but multiplies: at 320 xdpi, 10 dp gives 20 pixels.
        return Math.round(dp * (displayMetrics.xdpi /  DisplayMetrics.DENSITY_DEFAULT));
    }

    public static String getVersionName() {
        String versionName;
        PelvizoApp application = PelvizoApp.getInstance();
        try{
            // Flag 0 asks for the basic package info only, which already holds versionName.
            versionName = application.getPackageManager().getPackageInfo
                    (application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(Util.class.getName(), "Version name exception: " + e.getLocalizedMessage());
            versionName = "Unknown";
        }
        return versionName;
    }

    /**
     * The string is lowercased before splitting, so "HELLO a WORLD" becomes "Hello a World", and
     * "a b" becomes "A b". Repeated spaces create empty pieces, which keep the extra spaces inside
     * the result; trim removes the trailing one.
     */
    public static String toCamelCase(String str){
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        StringBuilder retStr = new StringBuilder();
        int i = 0;
        for (String s : str.toLowerCase().split(" ")){
            // Capitalize the first word and every word longer than one letter.
            retStr.append(s.length() > 1 || (s.length() == 1 && i == 0) ? s.substring(0, 1).toUpperCase() + s.substring(1) : s).append(' ');
            i++;
        }
        return retStr.toString().trim();
    }

    /**
     * Each array item is expected as key|value. Splitting with a limit of 2 keeps any further bars
     * in the value, so "k|v|w" maps k to "v|w". Items without a bar are skipped, and a later
     * duplicate key overwrites an earlier one. If reading the array throws, the method returns
     * null.
     */
    public static Map<String, String> stringMapFromResource(Context context, @ArrayRes int resourceId) {
        ArrayMap<String, String> map = null;
        try {
            String[] stringPairs = context.getResources().getStringArray(resourceId);

            map = new ArrayMap<>();
            for (String stringPair : stringPairs) {
                String[] splitPair = stringPair.split("\\|", 2);
                if (splitPair.length == 2) {
                    map.put(splitPair[0], splitPair[1]);
                }
            }
        } catch (Exception e) {
            Log.e("caught_exception", Util.class.getName(), e);
        }
        return map;
    }

    /**
     * Each range from the list gets three spans: bold, the item's clickable span and the brand
     * text color. The list must not be null, and each start and finish index must lie within
     * stringToSpan, or setSpan throws.
     */
    public static Spanned createSpannableString(Context context, String stringToSpan, ArrayList<ClickableSpanData> clickableSpanDataList,int brand) {

        int color = BrandUtil.getBrandTextColor(brand);

        SpannableString spannableString = new SpannableString(stringToSpan);
        StyleSpan bold;
        ForegroundColorSpan colorSpan;
        for (ClickableSpanData clickableSpanData: clickableSpanDataList) {
            int startIndex = clickableSpanData.getStartIndex();
            int finishIndex = clickableSpanData.getFinishIndex();
            colorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, color));
            bold = new StyleSpan(Typeface.BOLD);
            spannableString.setSpan(bold, startIndex, finishIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(clickableSpanData.getClickableSpan(), startIndex, finishIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(colorSpan, startIndex, finishIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }

    public static void launchGoogleMaps(PelvizoDealer dealer, Activity activity) {

        AnalyticsUtil.adobeTrackAction("directions", "directions", "default", null);

        // The destination is given as "latitude,longitude" in the daddr parameter, with driving
        // mode requested.
        String uri = "https://maps.google.com/maps?daddr=" +
                dealer.getLatitude() +  ","  + dealer.getLongitude() +
                "&mode=driving";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        // resolveActivity returns null when no installed app can open the link; starting the
        // Intent anyway would throw, so a dialog is shown instead.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            AlertDialogUtil.showDefaultDialog(activity, R.string.Directions_NotSupported_FindADealer_Title,
                    R.string.Directions_NotSupported_FindADealer_Body, R.string.App_Button_Ok, 0,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null);
        }
    }

        /**
         * Writes a Date as a JSON string in the pelvizo pattern; a null Date yields null, which
         * leaves the field out of the JSON.
         */
        public static class PelvizoDateSerializer implements JsonSerializer<Date> {

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            if (src == null) {
                return null;
            }

            // A fresh clone per call keeps concurrent serializations from sharing formatter state.
            SimpleDateFormat pelvizoDateFormat = Util.getPelvizoDateFormat();
            String formattedString = pelvizoDateFormat.format(src);
            return new Gson().toJsonTree(formattedString);
        }
    }

    /**
     * Reads a JSON string back into a Date with the same pattern the serializer writes. Text that
     * fails to parse is logged and gives null instead of an exception.
     */
    public static class PelvizoDateDeserializer implements JsonDeserializer<Date> {

        @Override
        public Date deserialize(JsonElement json, Type typeOfT,
                                JsonDeserializationContext context) throws JsonParseException {

            SimpleDateFormat pelvizoDateFormat = Util.getPelvizoDateFormat();
            // getAsString expects a JSON primitive; an object or array element makes it throw.
            String dateStr = json.getAsString();
            Date date = null;
            try {
                date = pelvizoDateFormat.parse(dateStr);
            } catch (ParseException e) {
                Log.e("caught_exception", Util.class.getName(), e);
            }
            return date;
        }
    }

    /**
     * The new filter is appended after the field's existing filters, so limits such as a max
     * length keep working.
     */
    public static void addFilterInputBasedOnCharacters(EditText edt, final String filter) {
        InputFilter[] editFilters = edt.getFilters();
        InputFilter[] newFilters = new InputFilter[editFilters.length + 1];
        System.arraycopy(editFilters, 0, newFilters, 0, editFilters.length);
        newFilters[editFilters.length] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder filtered = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char character = source.charAt(i);

                    // Only characters found in the filter string are kept; with "0123456789",
                    // typing "a1b2" inserts "12".
                    if (filter.indexOf(character) >= 0) {
                        filtered.append(source.charAt(i));
                    }

                }
                return filtered.toString();
            }
        };
        edt.setFilters(newFilters);
    }

    public static void downloadAndOpenPDF(Activity activity, String pdfName, String pdfDownloadURL){
        if (pdfName != null){
            // Existing files are looked up in a PELVIZO folder under the shared Pictures
            // directory.
            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + "PELVIZO" + "/" + pdfName;
            File file=new File(filePath);
            // Both branches end in the same viewer screen. The missing-file branch first checks
            // the URL and shows a toast, and shows only a message when the URL is empty.
            if(!file.exists()){
                downloadAndOpenPdf(activity, pdfName, pdfDownloadURL);
            } else {
                startPdfActivity(activity, pdfName, pdfDownloadURL);
            }

        }
    }
    private static void downloadAndOpenPdf(Activity activity, String pdfName, String pdfDownloadUrl) {
        if(!TextUtils.isEmpty(pdfDownloadUrl)) {
            Toast.makeText(activity, "Fetching PDF File...", Toast.LENGTH_SHORT).show();
            startPdfActivity(activity, pdfName, pdfDownloadUrl);
        }else{
            Toast.makeText(activity, "No warranty for this vehicle.", Toast.LENGTH_SHORT).show();
        }

    }

    private static void startPdfActivity(Activity activity, String pdfName, String pdfDownloadUrl){
        Intent intent = new Intent(activity, PdfDownloadActivity.class);
        intent.putExtra("url", pdfDownloadUrl);
        // The folder and the file name go as separate extras, and the viewer screen receives the
        // download URL too.
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + "PELVIZO" + "/";
        intent.putExtra("file_path", filePath);
        intent.putExtra("asset_name", pdfName);
        activity.startActivity(intent);
    }

    public static void startWebActivity(Activity activity, String url) {
        PropsAndEvars propsAndEvars = new PropsAndEvars();
        // The analytics event is recorded before the link is checked, so it is logged even when
        // nothing can open it.
        propsAndEvars.addBothEvarAndProp("linkType", url);
        AnalyticsUtil.adobeTrackAction("linkType", propsAndEvars);
        try{
            // Any exception, for example from a null url, is caught and logged, so a bad link does
            // nothing instead of crashing.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("caught_exception", e.getMessage(), e);
        }
    }

    public static String formatNumber(float amount) {
        return NumberFormat.getCurrencyInstance().format(amount);
    }

    public static boolean validateEmailAddress(String email){
       return !TextUtils.isEmpty(email) && email.matches("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]+");
    }

    public static void openUconnectApp(Context context, String packageName){

        // A null launch intent means the package is not installed or has no launcher activity, so
        // its store page is opened instead.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            PropsAndEvars propsAndEvars = new PropsAndEvars();
            propsAndEvars.addBothEvarAndProp("linkType", packageName);
            AnalyticsUtil.adobeTrackAction("linkType", propsAndEvars);
            // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity, and
            // starting an activity from a plain Context requires a new task.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        } else {
            PropsAndEvars propsAndEvars = new PropsAndEvars();
            propsAndEvars.addBothEvarAndProp("linkType", "https://play.google.com/store/apps/details?id=" + packageName);
            AnalyticsUtil.adobeTrackAction("linkType", propsAndEvars);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    /**
     * The flag picks which package name string resource is checked; installed means that package
     * has a launch intent.
     */
    public static boolean isUconnectAppInstalled(Activity activity, boolean isAlfaRomeo) {
        boolean isAppInstalled = false;

        if (isAlfaRomeo)
        {
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getString(R.string.alfa_uconnect_app));
            if (launchIntent != null) {
                isAppInstalled = true;
            }
        }
        else
        {
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getString(R.string.uconnect_app));
            if (launchIntent != null) {
                isAppInstalled = true;
            }
        }

        return isAppInstalled;
    }

    public static String removeCharacterAndSpecialCharacter(String string){
        // Every non-digit is removed; a null argument throws.
        return string.replaceAll("[^0-9]", "");
    }
    public static String removeNewLineCharacter(String string){
        if (!TextUtils.isEmpty(string)) {
            return string.replaceAll("\n", " ");
        }else{
            return string;
        }
    }
    public static int removeDotsFromString(String string){
        // "1.2.3" gives 123. A result that is not a plain integer, such as "1.a", throws
        // NumberFormatException.
        return Integer.parseInt(string.replace(".",""));
    }

    public static boolean calculateTime(Context context){

        boolean isTimeElapsed = false;
        long duration = 0;
        // A stored time of 0 is treated as never closed, so the banner counts as due.
        long lastClosedBannerTime = SharedPreferenceManager.getEstoreBannerCloseTime(context);

        if (lastClosedBannerTime != 0) {
            Date currentDate = new Date();
            long diff = currentDate.getTime() - lastClosedBannerTime;
            // Integer division by the milliseconds in a day counts whole days only. 2.9 days gives
            // 2, which is not yet greater than 2, so at least three full days must pass.
            duration = diff / (24 * 60 * 60 * 1000);
            if (duration > 2)
                isTimeElapsed = true;

        } else {
            isTimeElapsed = true;
        }
        return isTimeElapsed;
    }

    public static String removeZeroAddDollar(String currentValue){
        String newValue;
        if (currentValue != null && currentValue.length() >= 5){
            // Leading zeros are stripped, keeping at least two digits, and the last two digits
            // become cents. For example, "0012345" gives "$123.45" and "00005" gives "$.05".
            newValue = currentValue.replaceFirst("^0+(?=.{2})", "");
            newValue = "$" + newValue.substring(0, newValue.length() - 2) + "." + newValue.substring(newValue.length() - 2, newValue.length());
        }else{
            // Values shorter than five characters are returned as is, with null turned into an
            // empty string.
            newValue =  TextUtils.isEmpty(currentValue) ? "" : currentValue;
        }
        return  newValue;
    }


}
