/*
 * Lets the user choose one of three backend environments by tapping rows. The choice is kept in
 * selectedFcaEnvironment, shown by a single check mark, and written to the app instance through
 * setEnvironment. Done writes the choice and signs out to the landing screen. Any other way of
 * leaving writes the choice in onPause without signing out. The saved flag keeps a visit from
 * writing twice.
 */
package com.pelvizo.companion.components;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.FullPageBrandedProgress;

public class EnvironmentSwitcher extends DebugLoggingActivity implements View.OnClickListener {

    /**
     * Int codes written to and read from the app's environment setting; setSelected shows any
     * other value as test.
     */
    private static final int ENVIRONMENT_PRODUCTION = 1;
    private static final int ENVIRONMENT_STAGING = 2;
    private static final int ENVIRONMENT_TEST = 3;

    private PelvizoApp pelvizoApp;

    Toolbar toolbar;
    ImageView backButton;
    TextView doneButton;

    FullPageBrandedProgress progress;

    RelativeLayout fca_prod;
    RelativeLayout fca_staging;
    RelativeLayout fca_test;

    ImageView fca_prod_check;
    ImageView fca_staging_check;
    ImageView fca_test_check;

    /**
     * Set to true once a visit has written the selection, so onPause skips a second write.
     * onResume clears it for each new visit.
     */
    boolean saved;

    /**
     * Holds the code exactly as passed to setSelected, even when it matches no known constant.
     */
    private int selectedFcaEnvironment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();

        setContentView(R.layout.activity_environment_switcher);

        toolbar = findViewById(R.id.environment_switcher_toolbar);
        TextView toolbarTitle = findViewById(R.id.pelvizo_toolbar_title);
        toolbarTitle.setText("Switch Environment");

        backButton = findViewById(R.id.pelvizo_toolbar_left_button_icon);
        backButton.setVisibility(View.VISIBLE);
        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_sub_back));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        doneButton = findViewById(R.id.pelvizo_toolbar_right_button_text);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setText(R.string.App_NavButton_Done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEnvironments(true);
            }
        });

        progress = findViewById(R.id.environment_switcher_progress);

        TextView buildText = findViewById(R.id.build_number);
        // The build label is optional: it is filled only when the layout has that view.
        if (buildText != null) {
            buildText.setText("CURRENT BUILD # " + getString(R.string.app_versioncode));
        }

        fca_prod = findViewById(R.id.endpoint_fca_prod);
        fca_staging = findViewById(R.id.endpoint_fca_staging);
        fca_test = findViewById(R.id.endpoint_fca_test);

        fca_prod_check = findViewById(R.id.endpoint_fca_prod_check);
        fca_staging_check = findViewById(R.id.endpoint_fca_staging_check);
        fca_test_check = findViewById(R.id.endpoint_fca_test_check);

        fca_prod.setOnClickListener(this);
        fca_staging.setOnClickListener(this);
        fca_test.setOnClickListener(this);

        // Starts from the app's current environment so the check mark shows what is active.
        setSelected(pelvizoApp.getEnvironment());
    }

    /**
     * Exactly one check mark is visible after each call. An unknown code shows the test check but
     * is stored unchanged: if getEnvironment returns 7, the test row is checked, yet 7 is written
     * back on pause unless the user taps a row.
     */
    private void setSelected(int environment) {
        selectedFcaEnvironment = environment;
        switch (environment) {
            case ENVIRONMENT_PRODUCTION:
                fca_prod_check.setVisibility(View.VISIBLE);
                fca_staging_check.setVisibility(View.INVISIBLE);
                fca_test_check.setVisibility(View.INVISIBLE);
                break;
            case ENVIRONMENT_STAGING:
                fca_prod_check.setVisibility(View.INVISIBLE);
                fca_staging_check.setVisibility(View.VISIBLE);
                fca_test_check.setVisibility(View.INVISIBLE);
                break;
            case ENVIRONMENT_TEST:
            default:
                fca_prod_check.setVisibility(View.INVISIBLE);
                fca_staging_check.setVisibility(View.INVISIBLE);
                fca_test_check.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        saved = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After Done has already saved, this pause skips a second setEnvironment call.
        if (!saved) {
            saveEnvironments(false);
            saved = true;
        }
    }

    private void saveEnvironments(boolean finish) {
        pelvizoApp.setEnvironment(selectedFcaEnvironment);

        saved = true;
        if (finish) {
            // Signing out forces the rest of the app to start again with the new environment;
            // plain navigation away only stores it.
            NavigationUtil.signOutToLanding(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Any view id other than the production and staging rows selects test.
        switch (v.getId()) {
            case R.id.endpoint_fca_prod:
                setSelected(ENVIRONMENT_PRODUCTION);
                break;
            case R.id.endpoint_fca_staging:
                setSelected(ENVIRONMENT_STAGING);
                break;
            case R.id.endpoint_fca_test:
            default:
                setSelected(ENVIRONMENT_TEST);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back only finishes the screen; the selection is still written because onPause runs while
        // leaving.
        finish();
    }
}
