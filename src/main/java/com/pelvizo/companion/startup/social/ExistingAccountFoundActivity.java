package com.pelvizo.companion.startup.social;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fiat.companion.R;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.startup.SignInActivity;

/**
 * Tells a social sign-on user that an account already exists (for the email in
 * "found_email_key", when given) and offers to sign in to it with its password instead.
 */
public class ExistingAccountFoundActivity extends DebugLoggingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_existing_account_found);

        String email = getIntent().getStringExtra("found_email_key");
        TextView body = findViewById(R.id.existing_account_found_body);
        String text = email == null ? getString(R.string.existing_account_found_body)
                : getString(R.string.existing_account_found_body_email, email);
        body.setText(text);

        findViewById(R.id.existing_account_found_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ExistingAccountFoundActivity.this, SignInActivity.class));
                finish();
            }
        });
        findViewById(R.id.existing_account_found_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
