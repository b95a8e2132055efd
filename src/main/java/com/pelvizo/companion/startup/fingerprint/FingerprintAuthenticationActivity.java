/*
 * Offers first-time fingerprint setup by starting a scan with an encrypting cipher as soon as the
 * activity is created, while the close and maybe-later buttons let the user skip it. A successful
 * scan hands the current user's email and password to SecurityUtil along with the cipher the scan
 * authorized, then shows a confirmation. The close, maybe-later, no-cipher and confirmation paths
 * all end in dismiss. dismiss turns off the setup prompt preference, stops the scan and passes
 * control to NavigationUtil.handleAppEntry. The cancellation signal is shared by onCreate,
 * dismiss, onDestroy and the callback.
 */
package com.pelvizo.companion.startup.fingerprint;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.SecurityUtil;
import com.pelvizo.companion.views.CustomFontTextView;

import javax.crypto.Cipher;

/**
 * An activity which informs a user about functionality to enable and setup fingerprint for the first
 * time.
 *
 */

public class FingerprintAuthenticationActivity extends DebugLoggingActivity {

    /**
     * The signal is created in onCreate before the cipher check, because the null-cipher path
     * calls dismiss, which reads this field.
     */
    CancellationSignal cancellationSignal;

    FingerprintManagerCompat fingerprintManager;

    SecurityUtil securityUtil;

    PelvizoApp pelvizoApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fingerprint_authentication);

        pelvizoApp = PelvizoApp.getInstance();

        securityUtil = new SecurityUtil(this);

        fingerprintManager = FingerprintManagerCompat.from(this);

        cancellationSignal = new CancellationSignal();

        // ENCRYPT_MODE is used because a successful scan saves credentials. A null cipher means no
        // scan can start, so the activity goes straight to dismiss and never wires up its buttons.
        Cipher cipher = securityUtil.getCipher(Cipher.ENCRYPT_MODE);

        if (cipher == null) {
            dismiss();
            return;
        }

        FingerprintManagerCompat.CryptoObject cryptoObject =
                new FingerprintManagerCompat.CryptoObject(cipher);

        // Flags are 0 and no handler is passed. Results arrive in FingerprintCallback, and the
        // scan keeps running until the signal is cancelled.
        fingerprintManager.authenticate(cryptoObject, 0 , cancellationSignal,
                new FingerprintCallback(), null);

        ImageView closeButton = (ImageView) findViewById(R.id.activity_fingerprint_authentication_close);

        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }

        CustomFontTextView maybeLaterButton = (CustomFontTextView) findViewById(R.id.activity_fingerprint_authentication_maybe_later);

        if (maybeLaterButton != null) {
            maybeLaterButton.setTextColor(ContextCompat.getColor(this, BrandUtil.getBrandTextColor(
                    pelvizoApp.getCurrentBrand())));
            maybeLaterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
    }

    private void dismiss() {
        // Writing false under this key in the app state preferences records that the setup prompt
        // is done, whichever way the user leaves. apply writes without blocking.
        SharedPreferences sharedPreferences = getSharedPreferences(
                "app_state_shared_preferences", MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("show_fingerprint_setupt_prompt_key",
                false).apply();

        if (!cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
        }

        NavigationUtil.handleAppEntry(FingerprintAuthenticationActivity.this);
    }

    @Override
    protected void onDestroy() {
        // This stops a scan that is still running when the activity goes away without passing
        // through dismiss.
        if (!cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
        }
        super.onDestroy();
    }

    /*
        Handles the callback from the fingerprint scanning in progress.
     */
    private class FingerprintCallback extends FingerprintManagerCompat.AuthenticationCallback {

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult
                                                      result) {
            // The signed-in user's credentials go to SecurityUtil together with the cipher the
            // successful scan unlocked, which is the ENCRYPT_MODE cipher obtained in onCreate.
            String username = pelvizoApp.getCurrentUser().getUserEmail();
            String password = pelvizoApp.getCurrentUser().getUserPassword();

            securityUtil.storeLoginCredentials(
                    username,
                    password,
                    result.getCryptoObject().getCipher());

            // Only the OK button of this dialog calls dismiss, so the setup flag is written and
            // the app moves on only after the user acknowledges.
            AlertDialogUtil.showDefaultDialog(FingerprintAuthenticationActivity.this,
                    0,
                    R.string.fingerprint_store_enabled_body,
                    R.string.App_Button_Ok,
                    0,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dismiss();
                        }
                    },
                    null,
                    false);
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {

        }
    }
}
