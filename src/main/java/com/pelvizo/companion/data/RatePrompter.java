/*
 * Decides whether to show a rating prompt dialog each time showPromptIfNecessary is called with an
 * activity. The decision reads three values from a private SharedPreferences file: a never-again
 * flag, a "uses" count that this class only reads, and a stored timeout timestamp. Inside the
 * dialog's callback, Yes leads to a confirmation that either sets the never-again flag and opens
 * the store page, or defers the prompt for 30 days. No defers the prompt and offers a feedback
 * form, and Don't Ask Again sets the flag. The shared prefs field is assigned only in
 * showPromptIfNecessary, so the private setters depend on that method having run first.
 */
package com.pelvizo.companion.data;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.features.rating.RatingPromptDialog;
import com.pelvizo.companion.navigation_drawer.CustomerCareActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Class that handles prompting the user to rate the app.
 */
public class RatePrompter {

    /**
     * The timeout is stored as a formatted date string, not a number, and is parsed back with
     * dateFormat.
     */
    private static final String RATINGS_PROMPT_TIMEOUT_KEY = "ratings_prompt_timeout";
    /**
     * Once this flag is true, showPromptIfNecessary never shows the dialog again.
     */
    private static final String NEVER_AGAIN_KEY = "never_show_ratings_prompt_again";

    /**
     * The prompt needs a "uses" count of at least this value, since the check uses >=, so 3 uses
     * is enough.
     */
    private static final int USES_BEFORE_PROMPT = 3;
    private static final int DEBUG_TIMER_DELAY_MINUTES = 5;
    /**
     * The number of days added to the current time when the prompt is deferred.
     */
    private static final int DEFAULT_TIMER_DELAY_DAYS = 30;

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static RatePrompter instance;
    /**
     * Null until showPromptIfNecessary has run, and reassigned from the passed activity on every
     * call.
     */
    private SharedPreferences prefs;
    /**
     * The same pattern both writes and parses the timeout, so the two must match or parsing fails.
     * It is to the second, in the device's default time zone.
     */
    private SimpleDateFormat dateFormat;

    protected RatePrompter() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public static RatePrompter getInstance() {
        if (instance == null) {
            instance = new RatePrompter();
        }

        return instance;
    }

    /**
     * Stores "now plus 30 days" as the next time the prompt may appear. It is called when the user
     * declines or dismisses.
     */
    private void setRatingsPromptTimeout() {
        Calendar futureDate = Calendar.getInstance();
        futureDate.setTime(new Date());

        // Adding to DAY_OF_MONTH rolls over into later months and years as needed, so the stored
        // time is exactly 30 calendar days ahead.
        futureDate.add(Calendar.DAY_OF_MONTH, DEFAULT_TIMER_DELAY_DAYS);

        // apply() writes in the background, and the in-memory prefs see the new value at once.
        prefs.edit().putString(RATINGS_PROMPT_TIMEOUT_KEY, dateFormat.format(futureDate.getTime())).apply();
    }

    /**
     * A permanent opt-out that is checked first in showPromptIfNecessary.
     */
    private void neverAskToRateAgain() {
        prefs.edit().putBoolean(NEVER_AGAIN_KEY, true).apply();
    }

    /**
     * Shows the rating dialog only when the flag is unset, the timeout has passed or was never
     * set, and uses is at least 3. Otherwise it does nothing.
     */
    public void showPromptIfNecessary(final Activity activity) {
        prefs = activity.getSharedPreferences("app_state_shared_preferences", Context.MODE_PRIVATE);
        boolean neverAskAgain = prefs.getBoolean(NEVER_AGAIN_KEY, false);
        // It defaults to 0, so with no stored count the prompt never shows.
        int uses = prefs.getInt("uses", 0);
        // The empty-string default means no deferral has been recorded yet.
        String timeoutString = prefs.getString(RATINGS_PROMPT_TIMEOUT_KEY, "");
        boolean isAfterCountdown;

        try {
            Calendar currentCalendar = Calendar.getInstance();
            currentCalendar.setTime(new Date());
            Calendar futureCalendar = Calendar.getInstance();

            if (!TextUtils.isEmpty(timeoutString)) {
                // A stored string that does not match the pattern throws ParseException here,
                // which the catch below treats as the countdown being over.
                futureCalendar.setTime(dateFormat.parse(timeoutString));
            }

            // With no timeout stored yet the countdown counts as over. after() is strict, so a
            // timeout equal to the current instant does not count as passed.
            isAfterCountdown = TextUtils.isEmpty(timeoutString) || currentCalendar.after(futureCalendar);
        } catch (Exception e) {
            // Fail safe in case something goes wrong on initializing the prompt.
            // Show it to the user.
            isAfterCountdown = true;

            // The app instance is checked for null before it is used to log.
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().stacktrace("caught_exception",
                        RatePrompter.class.getName(), e);
            }
        }

        // For example, with uses = 3, no flag and a past timeout the dialog shows, while uses = 2
        // suppresses it whatever the timeout.
        if (!neverAskAgain && isAfterCountdown && uses >= USES_BEFORE_PROMPT) {
            FragmentManager fm = activity.getFragmentManager();

            RatingPromptDialog dialog = new RatingPromptDialog();
            Bundle args = new Bundle();

            // The callback captures the activity and reaches the dialog through its arguments
            // bundle under the key "callback".
            args.putParcelable("callback", new RatingPromptDialog.RatingPromptCallback() {
                @Override
                public void onYes() {
                    // Yes does not open the store directly; it first asks for confirmation in a
                    // branded dialog.
                    String appName = BrandUtil.getBrandedAppName();
                    String title = activity.getString(R.string.RatePrompt_Rating_Title, appName);
                    AlertDialogUtil.showDefaultDialog(
                            activity,
                            title,
                            activity.getString(R.string.RatePrompt_Rating_Message),
                            activity.getString(R.string.App_Button_Ok),
                            activity.getString(R.string.App_Button_Dismiss),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The flag is set before the store is launched, so the user is
                                    // not asked again even if launching fails.
                                    neverAskToRateAgain();

                                    try {
                                        Intent rateIntent = new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(BrandUtil.getGooglePlayStoreBrandURL(false)));
                                        // NO_HISTORY keeps the store activity out of the back
                                        // stack once the user leaves it.
                                        rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                        activity.startActivity(rateIntent);
                                    } catch (Exception e) {
                                        // If startActivity throws, for example because no app
                                        // handles the store URI, the web version (true) is opened
                                        // in the app's web activity instead.
                                        Util.startWebActivity(activity, BrandUtil.getGooglePlayStoreBrandURL(true));
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Dismissing the confirmation only defers the prompt for 30
                                    // days rather than opting out.
                                    setRatingsPromptTimeout();
                                }
                            },
                            PelvizoApp.getInstance().getCurrentBrand(),
                            false);
                }

                @Override
                public void onNo() {
                    // The timeout is set before the feedback dialog, so either button there leaves
                    // the prompt deferred.
                    setRatingsPromptTimeout();
                    AlertDialogUtil.showDefaultDialog(activity,
                            R.string.RatePrompt_Feedback_Title,
                            R.string.RatePrompt_Feedback_Message,
                            R.string.App_Button_Ok,
                            R.string.App_Button_Cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface i, int which) {
                                    i.dismiss();

                                    // The customer-care start is tracked before the feedback
                                    // screen is launched.
                                    AnalyticsUtil.adobeTrackAction("customerCareStart",
                                            true,
                                            "customerCareStart",
                                            "default",
                                            null);

                                    Intent intent = new Intent(activity, CustomerCareActivity.class);
                                    // The launch type makes CustomerCareActivity open its feedback
                                    // form.
                                    intent.putExtra(CustomerCareActivity.ARG_LAUNCH_TYPE, CustomerCareActivity.LAUNCH_TYPE_FEEDBACK_FORM);
                                    activity.startActivity(intent);
                                    // The transition override must follow startActivity to apply
                                    // to that launch.
                                    activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                                }
                            },
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface i, int which) {
                                    i.dismiss();
                                }
                            });
                }

                @Override
                public void onDontAskAgain() {
                    neverAskToRateAgain();
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {

                }
            });
            dialog.setArguments(args);
            // The dialog is attached to the activity's framework FragmentManager under the tag
            // "rating_prompt".
            dialog.show(fm, "rating_prompt");
        }
    }
}
