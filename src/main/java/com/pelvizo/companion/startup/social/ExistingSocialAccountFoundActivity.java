package com.pelvizo.companion.startup.social;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obdaren.fcaclient.data.vadb.social.GigyaSocialProvider;
import com.fiat.companion.R;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.startup.SignInActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Tells a social sign-on user that the account (for "given_email") is already linked to other
 * social networks ("found_social_providers"), and offers the sign-in screen, where those can be
 * used.
 */
public class ExistingSocialAccountFoundActivity extends DebugLoggingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_existing_social_account_found);

        List<String> providers = new ArrayList<>();
        Serializable found = getIntent().getSerializableExtra("found_social_providers");
        if (found instanceof Object[]) {
            for (Object provider : (Object[]) found) {
                if (provider instanceof GigyaSocialProvider) {
                    providers.add(((GigyaSocialProvider) provider).getProvider());
                }
            }
        }
        TextView body = findViewById(R.id.existing_social_account_found_body);
        String text = getString(R.string.existing_social_account_found_body,
                String.valueOf(getIntent().getStringExtra("given_email")), TextUtils.join(", ", providers));
        body.setText(text);

        findViewById(R.id.existing_social_account_found_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ExistingSocialAccountFoundActivity.this, SignInActivity.class));
                finish();
            }
        });
        findViewById(R.id.existing_social_account_found_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
