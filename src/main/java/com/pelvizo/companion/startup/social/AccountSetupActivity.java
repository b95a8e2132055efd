package com.pelvizo.companion.startup.social;

import android.os.Bundle;

import com.fiat.companion.R;
import com.pelvizo.companion.base.ToolbarFragmentActivity;

/**
 * Hosts AccountSetupFragment for a social sign-on that has no account yet. The intent's extras
 * (social_provider, social_id, gigya_uid, gigya_timestamp and, when known, first_name, last_name,
 * email) become the fragment's arguments.
 */
public class AccountSetupActivity extends ToolbarFragmentActivity {

    public static final String TAG_FRAGMENT_HOME = "accountsetupactivity_fragment_tag_home";

    @Override
    public void goBack() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            AccountSetupFragment fragment = new AccountSetupFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_toolbar_fragment_fragment_container, fragment, TAG_FRAGMENT_HOME)
                    .commit();
        }
    }
}
