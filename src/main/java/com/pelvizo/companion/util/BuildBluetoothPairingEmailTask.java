/*
 * Builds the HTML body of a Bluetooth pairing instructions email off the main thread and hands it
 * to a callback. The constructor copies the section arrays. onPreExecute signals start.
 * doInBackground joins a greeting, an Instructions block from the quick-guide sections, a Features
 * checklist from the feature sections and a Help block from string resources. onPostExecute then
 * passes the string to success or failure, followed by complete. Inline-styled div, h2 and p tags
 * carry all formatting, and text taken from the user and the section data is passed through
 * Html.escapeHtml before it is appended.
 */
package com.pelvizo.companion.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;

import com.obdaren.nextgenclient.data.NextGenFeatureSection;
import com.obdaren.nextgenclient.data.NextGenQuickGuideSection;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.statemanagement.UserManagerInterface;

import java.util.Arrays;
import java.util.Locale;

/**
 * AsyncTask for composing an Bluetooth pairing instructions email.
 */
public class BuildBluetoothPairingEmailTask extends AsyncTask<Void, Void, String> {
    /**
     * The tag pairs below must be appended in matching order: each block is SECTION_DIV, an
     * optional HEADER_DIV heading and a CONTENT_DIV paragraph, then the closing tags in reverse.
     */
    private static final String HEADER_DIV = "<h2 style='font-family: Helvetica, Arial, sans-serif; font-size: 24px; font-weight: bold'>";
    private static final String HEADER_DIV_END = "</h2>\n";
    private static final String SECTION_DIV = "<div style='width: 80%'>\n";
    private static final String SECTION_DIV_END = "</div>\n";
    private static final String CONTENT_DIV = "<p style='font-family: Helvetica, Arial, sans-serif; font-size:15px; color: rgb(31,40,51); line-height:25px'>";
    private static final String CONTENT_DIV_END = "</p>\n";
    private static final String SECTION_DIVIDER = "<div style='width: 80%; height: 2px; background-color: rgb(218,223,230); margin-bottom: 30px;'></div>\n";
    private static final String WELCOME_STYLE = "<p style='font-family: Helvetica, Arial, sans-serif; font-size: 20px; color: rgb(31, 41, 51)'>\n";
    private static final String WELCOME_STYLE_END = "</p>\n";
    Context context;
    PelvizoAsyncCallback<String, Exception> callback;
    NextGenQuickGuideSection instructionSections[];
    NextGenFeatureSection featureSections[];

    /**
     * Arrays.copyOf makes a shallow copy, so later reassignment of slots in the caller's arrays
     * does not change the email, though the section objects themselves are shared. A null array
     * stays null, and its block is rendered with a heading and no entries.
     */
    public BuildBluetoothPairingEmailTask(Context context, NextGenQuickGuideSection instructionSections[], NextGenFeatureSection featureSection[], PelvizoAsyncCallback<String, Exception> callback) {
        this.context = context;
        this.instructionSections = instructionSections != null ?
                Arrays.copyOf(instructionSections, instructionSections.length) : null;
        this.featureSections = featureSection != null ?
                Arrays.copyOf(featureSection, featureSection.length) : null;
        this.callback = callback;
    }

    /**
     * Runs on the main thread before doInBackground, so callback.start() fires before any building
     * work begins.
     */
    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.start();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        // A null user or a guest user leaves userName null, which falls through to the plain
        // "Hello" greeting. An empty first name does the same, because TextUtils.isEmpty treats
        // null and "" alike.
        UserManagerInterface currentUser = PelvizoApp.getInstance().getCurrentUser();

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(SECTION_DIV);
        stringBuilder.append(WELCOME_STYLE);
        String userName = null;
        if (currentUser != null && !currentUser.isGuestUser()) {
            userName = currentUser.getUserFirstName();
        }
        if (!TextUtils.isEmpty(userName)) {
            stringBuilder.append("Hi ");
            stringBuilder.append(Html.escapeHtml(userName));
        } else {
            stringBuilder.append("Hello");
        }
        stringBuilder.append(",<br/>\n");
        stringBuilder.append("Here are your bluetooth pairing instructions.<br/>\n");
        stringBuilder.append(WELCOME_STYLE_END);
        stringBuilder.append(SECTION_DIV_END);
        stringBuilder.append(SECTION_DIVIDER);
        stringBuilder.append(SECTION_DIV);
        stringBuilder.append(HEADER_DIV).append("Instructions").append(HEADER_DIV_END);
        stringBuilder.append(CONTENT_DIV);
        if (instructionSections != null) {
            for (NextGenQuickGuideSection section : instructionSections) {
                // Guide numbers restart at 1 in each section because i indexes
                // section.getGuides(). For example, a section whose guides are phone then system
                // gives the phone header formatted with 1, then the system header formatted with
                // 2.
                for (int i = 0; i < section.getGuides().size(); ++i) {
                    NextGenQuickGuideSection.NextGenQuickGuide guide = section.getGuides().get(i);
                    // Any type other than "system", including null, selects the phone header,
                    // because equalsIgnoreCase called on the literal returns false for null.
                    if ("system".equalsIgnoreCase(guide.getType())) {
                        stringBuilder.append(Html.escapeHtml(String.format(Locale.US, context.getString(R.string.Uconnect_Pair_Instructions_System_Header), i + 1)));
                    } else {
                        stringBuilder.append(Html.escapeHtml(String.format(Locale.US, context.getString(R.string.Uconnect_Pair_Instructions_Phone_Header), i + 1)));
                    }
                    stringBuilder.append("<br/>\n");
                    for (int j = 0; j < guide.getSteps().size(); ++j) {
                        NextGenQuickGuideSection.NextGenQuickGuideStep step = guide.getSteps().get(j);
                        // Steps are numbered from 1 within each guide, so three steps produce "1.
                        // ", "2. " and "3. ", each followed by the escaped step text and a line
                        // break.
                        stringBuilder.append(Html.escapeHtml(String.format(Locale.US, "%d. ", j + 1)));
                        stringBuilder.append(Html.escapeHtml(step.getText()));
                        stringBuilder.append("<br/>\n");
                    }
                    // This extra break leaves a blank line between consecutive guides.
                    stringBuilder.append("<br/>\n");
                }
            }
        }
        stringBuilder.append(CONTENT_DIV_END);
        stringBuilder.append(SECTION_DIV_END);
        stringBuilder.append(SECTION_DIVIDER);
        stringBuilder.append(SECTION_DIV);
        stringBuilder.append(HEADER_DIV).append("Features").append(HEADER_DIV_END);
        stringBuilder.append(CONTENT_DIV);
        if (featureSections != null) {
            for (NextGenFeatureSection section : featureSections) {
                stringBuilder.append(Html.escapeHtml(section.getSection()));
                stringBuilder.append("<br/>\n");
                for (NextGenFeatureSection.NextGenFeature feature : section.getFeatures()) {
                    // Only a result equal to "yes", ignoring case, gets the checked box; "no", any
                    // other value or null gets "[ ]".
                    if ("yes".equalsIgnoreCase(feature.getResult())) {
                        stringBuilder.append(Html.escapeHtml("[X] "));
                    } else {
                        stringBuilder.append(Html.escapeHtml("[ ] "));
                    }
                    stringBuilder.append(Html.escapeHtml(feature.getTopFeature()));
                    stringBuilder.append("<br/>\n");
                }
                stringBuilder.append("<br/>\n");
            }
        }
        stringBuilder.append(CONTENT_DIV_END);
        stringBuilder.append(SECTION_DIV_END);

        stringBuilder.append(SECTION_DIV);
        stringBuilder.append(HEADER_DIV).append("Help").append(HEADER_DIV_END);
        stringBuilder.append(CONTENT_DIV);
        // These resource strings are appended without escaping, so any markup they contain is
        // rendered as HTML in the email.
        stringBuilder.append(context.getString(R.string.Uconnect_Pair_Help_UconnectCareResources_Title));
        stringBuilder.append("<br/>");
        stringBuilder.append(context.getString(R.string.Uconnect_Pair_Help_UconnectCareResources_Phone));
        stringBuilder.append("<br/>");
        stringBuilder.append(context.getString(R.string.Uconnect_Pair_Help_UconnectCareResources_Time));
        stringBuilder.append("<br/>");
        stringBuilder.append(CONTENT_DIV_END);
        stringBuilder.append(SECTION_DIV_END);

        return stringBuilder.toString();
    }

    /**
     * Runs on the main thread with the string from doInBackground. A non-empty result goes to
     * success, otherwise failure receives an exception, and complete is called after either
     * branch.
     */
    @Override
    protected void onPostExecute(String result) {
        if (callback != null) {
            if (!TextUtils.isEmpty(result)) {

                callback.success(result);
            } else {
                callback.failure(new Exception("Failed to create email"));
            }
            callback.complete();
        }
    }
}
