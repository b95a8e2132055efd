/*
 * Fetches Bluetooth pairing guide sections and feature sections from NextGenClient, then shows
 * them behind a three-tab bar (instructions, features, help). onCreate reads the ids from the
 * intent extras, shows a full-page progress and starts two request chains. One chain asks for the
 * guide of the test system and then, if rseId parses to a positive int, the guide of the RSE
 * system. The other asks for the instance's features and then the RSE features. Each chain clears
 * its own in-progress flag and calls setup, which does nothing until all three flags are false,
 * then builds the tabs and shows the instructions page.
 */
package com.pelvizo.companion.features.knowledgecenter.bluetoothpairing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obdaren.nextgenclient.NextGenAsyncCallback;
import com.obdaren.nextgenclient.NextGenClient;
import com.obdaren.nextgenclient.data.NextGenFeatureSection;
import com.obdaren.nextgenclient.data.NextGenQuickGuideSection;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.ArrayList;
import java.util.Arrays;

public class BluetoothPairingInstructionsActivity extends ToolbarFragmentActivity {

    /**
     * Found by id in onCreate; every use is guarded, so a layout without that view just skips
     * showing and hiding the progress.
     */
    private FullPageBrandedProgress progress;
    PelvizoApp pelvizoApp;
    private String deviceId;
    private String testInstanceId;
    private String testSystemId;
    private String rseId;
    /**
     * Set to true in onCreate and cleared in the complete callback of the last request of its
     * chain; this one covers both guide requests.
     */
    private boolean instructionsCallInProgress;
    private boolean rseFeaturesCallInProgress;
    /**
     * setup checks all three flags, so the tab UI is built only once the features request and the
     * RSE features request have both completed, whatever their outcome.
     */
    private boolean featuresCallInProgress;
    private int brandColor;
    /**
     * Holds the view id of the selected tab, compared in each tab's click listener; setup sets it
     * to the instructions tab id when it shows the first page.
     */
    private int currentTabId;
    /**
     * Brand read from the app in onCreate; setup turns it into the color resource for the selected
     * tab's underline.
     */
    protected int filteredBrand;
    private LinearLayout instructionsTab,
            featuresTab,
            helpTab;
    private View instructionsTabLine,
            featuresTabLine,
            helpTabLine;
    private CustomFontTextView instructionsText,
            helpText,
            featuresText;
    private Fragment instructionsFragment,
            featuresFragment,
            helpFragment;
    /**
     * Stays null until a guide request returns a non-empty array; then holds at most two sections,
     * the pairing guide first and the mirroring guide second, because the RSE request starts only
     * after the first request completes.
     */
    private ArrayList<NextGenQuickGuideSection> instructions;
    /**
     * Null until the features request succeeds with a non-null array; a failed request leaves an
     * empty list instead.
     */
    private ArrayList<NextGenFeatureSection> features;
    /**
     * Tags passed with each fragment replace, one per tab.
     */
    private final String TAG_INSTRUCTIONS_FRAGMENT = "tag_instructions_fragment";
    private final String TAG_FEATURES_FRAGMENT = "tag_features_fragment";
    private final String TAG_HELP_FRAGMENT = "tag_help_fragment";

    /**
     * Returns a new array holding the list's sections, or null while no guide was loaded; writing
     * into the array leaves the list unchanged, though the section objects are shared.
     */
    public NextGenQuickGuideSection[] getInstructions() {
        return instructions != null ? Arrays.copyOf(instructions.toArray(new NextGenQuickGuideSection[]{}), instructions.size()) : null;
    }
    /**
     * Same as getInstructions for the feature sections: a new array, or null when the list is
     * null.
     */
    public NextGenFeatureSection[] getFeatures() {
        return features != null ? Arrays.copyOf(features.toArray(new NextGenFeatureSection[]{}), features.size()) : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = null;
        if (intent != null) {
            extras = intent.getExtras();
        }
        // Each extra is read only when its key is present; a missing key leaves the field null,
        // and these values are passed straight into the requests below.
        if (extras != null) {
            if (extras.containsKey("key_arg_bt_pair_device_id")) {
                deviceId = intent.getStringExtra("key_arg_bt_pair_device_id");
            }
            if (extras.containsKey("key_arg_bt_pair_instance_id")) {
                testInstanceId = intent.getStringExtra("key_arg_bt_pair_instance_id");
            }
            if (extras.containsKey("key_arg_bt_pair_instance_system_id")) {
                testSystemId = intent.getStringExtra("key_arg_bt_pair_instance_system_id");
            }
            if (extras.containsKey("key_arg_bt_pair_rse_system_id")) {
                rseId = intent.getStringExtra("key_arg_bt_pair_rse_system_id");
            }
        }

        pelvizoApp = PelvizoApp.getInstance();
        filteredBrand = pelvizoApp.getCurrentBrand();
        setToolbarTitle(getString(R.string.dashboard_bluetooth_toolbar_title),
                getString(R.string.dashboard_bluetooth_toolbar_title_heading),
                true);
        // Close icon on the right of the toolbar; tapping it finishes the activity, as goBack
        // does.
        showToolbarRightButtonIcon(true,
                true,
                getString(R.string.accessibility_close),
                ContextCompat.getDrawable(BluetoothPairingInstructionsActivity.this, R.drawable.icon_close_white),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        progress = (FullPageBrandedProgress) findViewById(R.id.activity_toolbar_fragment_progress_full_page);
        // All three flags are raised before any request starts, so whichever chain finishes first
        // cannot pass the check in setup early.
        instructionsCallInProgress = true;
        featuresCallInProgress = true;
        rseFeaturesCallInProgress = true;
        if (progress != null) {
            progress.show();
        }

        // Get the instructions.
        NextGenClient.getQuickPairingGuide(pelvizoApp.getNextGenEnvironment(), this, getLoggingTag(), testSystemId, deviceId, new NextGenAsyncCallback<NextGenQuickGuideSection[], Exception>() {
            @Override
            public void start() {

            }

            // First guide request, for testSystemId; only element 0 of the returned array is kept,
            // and its name and error text are replaced with this screen's pairing strings.
            @Override
            public void success(NextGenQuickGuideSection[] nextGenQuickGuideSections) {
                if (nextGenQuickGuideSections != null && nextGenQuickGuideSections.length > 0) {
                    instructions = new ArrayList<>();
                    NextGenQuickGuideSection instruction = nextGenQuickGuideSections[0];
                    instruction.setName(getString(R.string.bluetooth_pairing_title));
                    instruction.setError(getString(R.string.bluetooth_pairing_error));
                    instructions.add(instruction);
                }
            }

            @Override
            public void failure(Exception error) {
                // A failed first request resets the list to null, so the instructions page has
                // either nothing or only the mirroring section.
                instructions = null;
            }

            @Override
            public void complete() {
                // rseId is checked with isPositiveId: "7" starts the second guide request, while
                // null, "0", "-2" or "abc" skip it and finish the instructions chain at once.
                if (isPositiveId(rseId)) {
                    NextGenClient.getQuickPairingGuide(pelvizoApp.getNextGenEnvironment(), BluetoothPairingInstructionsActivity.this, getLoggingTag(), rseId, deviceId, new NextGenAsyncCallback<NextGenQuickGuideSection[], Exception>() {
                        @Override
                        public void start() {

                        }

                        @Override
                        public void success(NextGenQuickGuideSection[] nextGenQuickGuideSections) {
                            if (nextGenQuickGuideSections != null && nextGenQuickGuideSections.length > 0) {
                                // The list is created here when the first request failed or
                                // returned nothing, so the mirroring section can stand alone at
                                // index 0.
                                if (instructions == null) {
                                    instructions = new ArrayList<>();
                                }
                                NextGenQuickGuideSection instruction = nextGenQuickGuideSections[0];
                                instruction.setName(getString(R.string.bluetooth_mirroring_title));
                                instruction.setError(getString(R.string.bluetooth_morroring_error));
                                // Appended after the pairing section, so with both requests
                                // successful index 0 is pairing and index 1 is mirroring.
                                instructions.add(instruction);
                            }
                        }

                        // A failed RSE guide request changes nothing; the pairing section, if any,
                        // is still shown.
                        @Override
                        public void failure(Exception error) {

                        }

                        @Override
                        public void complete() {
                            // Cleared in complete, which runs after success or failure, so a
                            // failed RSE request still lets setup go ahead.
                            instructionsCallInProgress = false;
                            setup();
                        }
                    });
                } else {
                    // No RSE system: the chain ends here with just the pairing section, or null.
                    instructionsCallInProgress = false;
                    setup();
                }
            }
        });

        // Get the features.
        NextGenClient.getFeatures(pelvizoApp.getNextGenEnvironment(), this, getLoggingTag(), testInstanceId, new NextGenAsyncCallback<NextGenFeatureSection[], Exception>() {
            @Override
            public void start() {

            }

            @Override
            public void success(NextGenFeatureSection[] nextGenFeatureSections) {
                // A null array leaves features as it was; an empty array yields an empty list.
                if (nextGenFeatureSections != null) {
                    features = new ArrayList<>();
                    features.addAll(Arrays.asList(nextGenFeatureSections));
                }

            }

            @Override
            public void failure(Exception error) {
                features = new ArrayList<>();
            }

            @Override
            public void complete() {
                // Cleared without calling setup; setup still waits for rseFeaturesCallInProgress,
                // which stays true until the RSE features request below completes. That request is
                // sent with deviceId and rseId whether or not rseId is a positive number.
                featuresCallInProgress = false;

                // Also get the features of the RSE head unit.
                NextGenClient.getRSEFeatures(pelvizoApp.getNextGenEnvironment(), BluetoothPairingInstructionsActivity.this,  getLoggingTag(), deviceId, rseId, new NextGenAsyncCallback<NextGenFeatureSection[], Exception>() {
                    @Override
                    public void start() {

                    }
                    @Override
                    public void success(NextGenFeatureSection[] nextGenRSEFeatureSections) {
                        // RSE feature sections are appended after the instance's own sections,
                        // keeping the instance's features first.
                        features.addAll(Arrays.asList(nextGenRSEFeatureSections));
                    }

                    @Override
                    public void failure(Exception error) {

                    }

                    @Override
                    public void complete() {
                        // This is the last flag of the features chain; setup builds the UI here if
                        // the instructions chain has already finished.
                        rseFeaturesCallInProgress = false;
                        setup();
                    }
                });
            }
        });
    }
    @Override
    public void goBack() {
        // Back leaves the activity directly, like the close icon.
        finish();
    }

    /**
     * Integer.parseInt throws NumberFormatException for null-free text that is not an int,
     * including values past the int range such as "3000000000"; the catch turns all of these into
     * false.
     */
    private static boolean isPositiveId(String id) {
        try {
            return id != null && Integer.parseInt(id) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels requests through NextGenClient using this activity and its logging tag, the same
        // pair passed to every request in onCreate.
        NextGenClient.cancelAllRequests(this, getLoggingTag());
        super.onDestroy();
    }


    /**
     * Called from the end of both request chains; the early return makes the body run only in the
     * call that clears the last of the three flags.
     */
    private void setup() {
        if (instructionsCallInProgress || featuresCallInProgress || rseFeaturesCallInProgress) {
            return;
        }

        // Hide the progress.
        if (progress != null) {
            progress.hide();
        }

        // Inflate the custom tabs.
        LinearLayout container = (LinearLayout) findViewById(R.id.activity_toolbar_fragment_content_container);
        // Inflated without a parent and inserted at index 1 of the content container; when the
        // container is missing the tab bar is not added.
        View tabLayout = getLayoutInflater().inflate(R.layout.activity_bt_pairing_instructions_tab_layout, null);
        if (container != null) {
            container.addView(tabLayout, 1);
        }

        // Tabs.
        instructionsTab = (LinearLayout) findViewById(R.id.activity_bt_pairing_instructions_instructions_tab);
        featuresTab = (LinearLayout) findViewById(R.id.activity_bt_pairing_instructions_features_tab);
        helpTab = (LinearLayout) findViewById(R.id.activity_bt_pairing_instructions_help_tab);
        instructionsTabLine = (View) findViewById(R.id.activity_bt_pairing_instructions_instructions_tab_stroke);
        featuresTabLine = (View) findViewById(R.id.activity_bt_pairing_instructions_features_tab_stroke);
        helpTabLine = (View) findViewById(R.id.activity_bt_pairing_instructions_help_tab_stroke);
        instructionsText = (CustomFontTextView) findViewById(R.id.activity_bt_pairing_instructions_instructions_text);
        featuresText = (CustomFontTextView) findViewById(R.id.activity_bt_pairing_instructions_features_text);
        helpText = (CustomFontTextView) findViewById(R.id.activity_bt_pairing_instructions_help_text);

        // Set the initial tab indication colors.
        brandColor = BrandUtil.getBrandColorMain(filteredBrand);
        instructionsTabLine.setBackgroundColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, brandColor));
        featuresTabLine.setBackgroundColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.grey_1));
        helpTabLine.setBackgroundColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.grey_1));
        instructionsText.setTextColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.white));
        featuresText.setTextColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.grey_4));
        helpText.setTextColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.grey_4));

        // Fragments.
        instructionsFragment = new BluetoothPairingFragmentInstructions();
        featuresFragment = new BluetoothPairingFragmentFeatures();
        helpFragment = new BluetoothPairingFragmentHelp();

        // Tab click events.
        instructionsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only act if a different tab was clicked.
                if (currentTabId != instructionsTab.getId()) {
                    // Replace with the clicked tab fragment.
                    getSupportFragmentManager().beginTransaction().replace(R.id.activity_toolbar_fragment_fragment_container, instructionsFragment, TAG_INSTRUCTIONS_FRAGMENT).commit();
                    currentTabId = instructionsTab.getId();

                    // Set the tab indication states.
                    instructionsTabLine.setBackgroundColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, brandColor));
                    featuresTabLine.setBackgroundColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.grey_1));
                    helpTabLine.setBackgroundColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.grey_1));
                    instructionsText.setTextColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.white));
                    featuresText.setTextColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.grey_4));
                    helpText.setTextColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.grey_4));
                }
            }
        });
        featuresTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only act if a different tab was clicked.
                if (currentTabId != featuresTab.getId()) {
                    // Replace with the clicked tab fragment.
                    getSupportFragmentManager().beginTransaction().replace(R.id.activity_toolbar_fragment_fragment_container, featuresFragment, TAG_FEATURES_FRAGMENT).commit();
                    currentTabId = featuresTab.getId();

                    // Set the tab indication states.
                    instructionsTabLine.setBackgroundColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.grey_1));
                    featuresTabLine.setBackgroundColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, brandColor));
                    helpTabLine.setBackgroundColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.grey_1));
                    instructionsText.setTextColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.grey_4));
                    featuresText.setTextColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.white));
                    helpText.setTextColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.grey_4));
                }
            }
        });
        helpTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only act if a different tab was clicked.
                if (currentTabId != helpTab.getId()) {
                    // Replace with the clicked tab fragment.
                    getSupportFragmentManager().beginTransaction().replace(R.id.activity_toolbar_fragment_fragment_container, helpFragment, TAG_HELP_FRAGMENT).commit();
                    currentTabId = helpTab.getId();

                    // Set the tab indication states.
                    instructionsTabLine.setBackgroundColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.grey_1));
                    featuresTabLine.setBackgroundColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.grey_1));
                    helpTabLine.setBackgroundColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, brandColor));
                    instructionsText.setTextColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.grey_4));
                    featuresText.setTextColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.grey_4));
                    helpText.setTextColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.white));
                }
            }
        });

        // Set initial tab view. Replace drops a tab page restored after recreation, which was
        // built before the lists were fetched again, so only the instructions page is shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_toolbar_fragment_fragment_container, instructionsFragment, TAG_INSTRUCTIONS_FRAGMENT).commitAllowingStateLoss();
        // Marks instructions as selected, matching the initial colors, so a click on the
        // instructions tab right away is ignored.
        currentTabId = instructionsTab.getId();

    }
}
