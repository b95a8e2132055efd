/*
 * Shows an action sheet, built by the base class from the layout named in getContentLayout, with
 * two buttons: one opens the system security settings so the user can set up a fingerprint, and
 * the other closes the sheet.
 */
package com.pelvizo.companion.startup.fingerprint;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fiat.companion.R;
import com.pelvizo.companion.base.ActionSheetDialogActivity;
import com.pelvizo.companion.views.CallToActionButton;

/**
 * An activity that shows an ActionSheet that informs a user about how to enable fingerprint on their
 * device.
 *
 */

public class ActionSheetFingerprintActivity extends ActionSheetDialogActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs first because this class never sets a content view itself, so the two buttons
        // looked up below exist only once the base class has set up its layout.
        super.onCreate(savedInstanceState);

        ((CallToActionButton) findViewById(
                R.id.fingerprint_action_sheet_settings_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Intent to open the security settings menu.
                startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS));
            }
        });

        ((CallToActionButton) findViewById(
                R.id.fingerprint_action_sheet_cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActionSheet().dismiss();
            }
        });
    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_fingerprint_action_sheet;
    }
}
