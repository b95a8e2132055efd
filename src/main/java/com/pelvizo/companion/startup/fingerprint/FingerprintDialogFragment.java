/*
 * Dialog that runs one fingerprint scan and reports the outcome to a caller-supplied Callback. The
 * caller must call init before the view is created, because onViewCreated reads the manager,
 * launch reason, SecurityUtil and title it sets. The launch reason chooses an encrypting or
 * decrypting cipher. Success passes the authorized cipher to callback.success, while closing the
 * dialog any other way ends in callback.failure through onDismiss. Whether the cancellation signal
 * is already cancelled is what tells these two outcomes apart.
 */
package com.pelvizo.companion.startup.fingerprint;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.SecurityUtil;
import com.pelvizo.companion.views.CustomFontTextView;

import javax.crypto.Cipher;

public class FingerprintDialogFragment extends DialogFragment {

    /**
     * success receives the cipher the scan authorized, in the mode chosen by the launch reason;
     * failure carries no detail.
     */
    public interface Callback {
        void failure();
        void success(Cipher cipher);
    }

    /**
     * These are launch reasons for init: this one selects ENCRYPT_MODE, and SCAN_FOR_LOGIN selects
     * DECRYPT_MODE.
     */
    public static final String SCAN_FOR_FUTURE_SAVE = "scan_fingerprint_to_auth_saving_data";
    public static final String SCAN_FOR_LOGIN = "scan_fingerprint_to_auth_login";
    public static final String FINGERPRINT_DIALOG_TAG = "fingerprint_dialog_tag";

    private FingerprintManagerCompat fingerprintManager;
    private String launchReason;
    private String title;
    private Callback callback;
    private SecurityUtil securityUtil;
    private CancellationSignal cancellationSignal;

    // region Fragment Lifecycle Methods
    /* ************************************
     *
     * Fragment Lifecycle Methods
     *
     * ************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // set the instance to be retained across configuration changes
        setRetainInstance(true);
        // Retaining the instance keeps the fields set by init, which are never written to the
        // Bundle, across a configuration change. setStyle runs before super.onCreate so the theme
        // applies when the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppCompatAlertDialogTheme);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_fingerprint_scan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CustomFontTextView cancelButton = (CustomFontTextView) view.findViewById(R.id.fingerprint_dialog_cancel);
        cancelButton.setTextColor(ContextCompat.getColor(getActivity(),
                BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        // Cancel only dismisses the dialog; onDismiss then reports failure because no success has
        // cancelled the signal.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        CustomFontTextView titleTextView =
                (CustomFontTextView) view.findViewById(R.id.fingerprint_dialog_title);
        titleTextView.setText(title);
        Cipher cipher = null;
        // A fresh signal is made each time the view is built, since a signal cancelled in
        // onDestroyView stays cancelled and cannot serve the new scan.
        cancellationSignal = new CancellationSignal();

        // For example, init with SCAN_FOR_LOGIN yields a DECRYPT_MODE cipher. A reason matching
        // neither constant leaves cipher null, and a null launchReason throws here.
        if (launchReason.equals(SCAN_FOR_FUTURE_SAVE)) {
            cipher = securityUtil.getCipher(Cipher.ENCRYPT_MODE);
        } else if (launchReason.equals(SCAN_FOR_LOGIN)) {
            cipher = securityUtil.getCipher(Cipher.DECRYPT_MODE);
        }

        // With no cipher no scan starts; the dialog stays up and can only end through its cancel
        // button, which reports failure.
        if (cipher != null) {
            FingerprintManagerCompat.CryptoObject cryptoObject =
                    new FingerprintManagerCompat.CryptoObject(cipher);
            fingerprintManager.authenticate(cryptoObject, 0 , cancellationSignal,
                    new FingerprintCallback(), null);
        }
    }

    @Override
    public void onDestroyView() {
        // Destroying the view dismisses the dialog, and its dismiss message would arrive in
        // onDismiss after a new view exists. Clearing it keeps a rebuilt view from being taken as
        // the user closing the dialog. The scan of this view stops; onViewCreated starts a new one.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
        }
        super.onDestroyView();
    }
    // endregion

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        // The signal is cancelled after a success, so an uncancelled signal here means the
        // dialog was closed without one. The scan is stopped and failure reported.
        if (!cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
            callback.failure();
        }
    }

    /**
     * This must run before the fragment's view is created; the references are kept as given and
     * used by onViewCreated and the scan callback.
     */
    public void init(FingerprintManagerCompat fingerprintManager, String launchReason,
                     Callback callback, SecurityUtil securityUtil, String title) {
        this.fingerprintManager = fingerprintManager;
        this.launchReason = launchReason;
        this.callback = callback;
        this.securityUtil = securityUtil;
        this.title = title;
    }


    /*
        Handles the callback from the fingerprint scanning in progress.
     */
    private class FingerprintCallback extends FingerprintManagerCompat.AuthenticationCallback {

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult
                                                      result) {
            // callback.success runs first, while the dialog is still showing. The signal is then
            // cancelled before dismiss, so onDismiss sees it cancelled and does not also call
            // failure.
            callback.success(result.getCryptoObject().getCipher());

            if (!cancellationSignal.isCanceled()) {
                cancellationSignal.cancel();
            }

            dismiss();
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {

        }
    }

}
