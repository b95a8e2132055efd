/*
 * Drives a single switch that enables or disables fingerprint login, and records an analytics
 * action each time its view is created. The switch starts checked when SecurityUtil already has
 * stored credentials. Checking it requires an enrolled fingerprint and a current user with a
 * password, and then opens a FingerprintDialogFragment whose callback saves the email and password
 * with the Cipher it gets back. Any uncheck, by the user or by code undoing a failed attempt,
 * wipes stored credentials, and the showConfirmation flag chooses whether a dialog reports it.
 * Reverts call setChecked(false), which re-enters the same listener, so the order of flag changes
 * and setChecked calls matters.
 */
package com.pelvizo.companion.features.more.fingerprint;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.startup.fingerprint.ActionSheetFingerprintActivity;
import com.pelvizo.companion.startup.fingerprint.FingerprintDialogFragment;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.SecurityUtil;

import javax.crypto.Cipher;

public class MoreFragmentFingerprintAuthNew extends PelvizoFragment {

    // properties
    private boolean showConfirmation;

    // android components and life cycle
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sends a "subsection" action with section and subsection keys every time the view is
        // created, before inflating.
        ArrayMap<String, String> contextData = new ArrayMap<>();
        contextData.put("section", "sectionOptions");
        contextData.put("subsection", "subSectionFingerprint");
        AnalyticsUtil.adobeTrackAction("subsection", contextData);
        // Inflated without attaching; the container only provides layout parameters.
        return inflater.inflate(R.layout.fragment_fingerprint_auth, container, Boolean.FALSE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // init
        showConfirmation = true;

        // toolbar and navigation bar
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.MoreMenu_Item_FingerprintAuthentication_Title), getString(R.string.MoreMenu_Item_FingerprintAuthentication_Title_Heading), true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);

        // back button
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // navigate back
                pelvizoFragmentCallback.goBack();
            }
        });

        // 1. init
        final SecurityUtil securityUtil = new SecurityUtil(getContext());
        final PelvizoApp pelvizoApp = PelvizoApp.getInstance();

        // The checked colour comes from the current brand, while the unchecked colour is a fixed
        // grey.
        final int enabledColor = ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(pelvizoApp.getCurrentBrand()));
        final int disabledColor = ContextCompat.getColor(getContext(), R.color.grey_6);

        // Index 0 matches the unchecked state and index 1 the checked state; the colour arrays
        // below follow the same order.
        final int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}
        };

        // Both entries are grey, so the thumb looks the same on and off; only the track takes the
        // brand colour when checked.
        final int[] thumbColors = new int[]{
                disabledColor,
                disabledColor
        };

        final int[] trackColors = new int[]{
                disabledColor,
                enabledColor,
        };

        // 2. switch config
        final SwitchCompat toggle = (SwitchCompat) view.findViewById(R.id.fragment_fingerprint_authentication_switch);
        DrawableCompat.setTintList(toggle.getThumbDrawable(), new ColorStateList(states, thumbColors));
        // DrawableCompat applies the state lists to the switch's own thumb and track drawables.
        DrawableCompat.setTintList(toggle.getTrackDrawable(), new ColorStateList(states, trackColors));

        // 3. init value
        toggle.setChecked(securityUtil.hasStoredLoginCredentials());

        // 4. listener
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Attached after the initial setChecked, so loading the stored state does not trigger
            // this handler or its dialogs.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // 1. get the fingerprint manager
                    FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(getActivity());

                    // With no enrolled fingerprint the switch is turned back off, which re-runs
                    // this listener with false and executes the turn-off branch below, and then
                    // the setup sheet is started.
                    if (!fingerprintManager.hasEnrolledFingerprints()) {
                        // 2. cancel switch
                        toggle.setChecked(false);

                        // 3. show action sheet to setupt fingerprint
                        Intent intent = new Intent(getActivity(), ActionSheetFingerprintActivity.class);
                        // SINGLE_TOP stops a second copy of the sheet from opening when one is
                        // already on top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } else {
                        // 2. is user credentials saved?
                        if (pelvizoApp.getCurrentUser() == null || pelvizoApp.getCurrentUser().getUserPassword() == null) {
                            // 2.1 this is only accessible if you are logged in. However, none password saved means the user is logged out.
                            getActivity().getSharedPreferences("app_state_shared_preferences", Context.MODE_PRIVATE).edit().putBoolean("show_fingerprint_setupt_prompt_key", Boolean.TRUE).apply();
                            // 2.2 display information message
                            AlertDialogUtil.showDefaultDialog(getActivity(), null,
                                    getString(R.string.fingerprint_log_out_body), getString(R.string.App_Button_Ok), null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }, null);
                            // 2.3 cancel switch
                            toggle.setChecked(false);
                        } else {
                            // 3.1 dismiss a dialog we may have opened in the past
                            Fragment fragmentDialog = getActivity().getSupportFragmentManager().findFragmentByTag("fingerprint_dialog_tag");
                            // Dismisses any dialog found under the tag the new dialog is shown
                            // with.
                            if (fragmentDialog != null) {
                                ((DialogFragment) fragmentDialog).dismiss();
                            }

                            // 3.2 show dialog with fingerprint overlay
                            FingerprintDialogFragment.Callback callback = new FingerprintDialogFragment.Callback() {
                                // Called after a successful scan; the received Cipher is passed to
                                // storeLoginCredentials together with the email and password.
                                @Override
                                public void success(Cipher cipher) {
                                    // The current user is looked up again at this point, when the
                                    // scan succeeds, not when the dialog was opened.
                                    securityUtil.storeLoginCredentials(pelvizoApp.getCurrentUser().getUserEmail(), pelvizoApp.getCurrentUser().getUserPassword(), cipher);

                                    // display confirmation message
                                    AlertDialogUtil.showDefaultDialog(getActivity(), 0,
                                            R.string.fingerprint_store_enabled_body, R.string.App_Button_Ok, 0,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }, null);
                                }

                                // A failed scan undoes the switch quietly. The flag is cleared,
                                // setChecked(false) runs the turn-off branch at once and deletes
                                // credentials without a dialog, and then the flag is restored so
                                // later manual unchecks still confirm.
                                @Override
                                public void failure() {
                                    // user has failed, switch is rolled back, display no message
                                    showConfirmation = false;
                                    toggle.setChecked(false);
                                    showConfirmation = true;
                                }
                            };

                            FingerprintDialogFragment fingerprintDialogFragment = new FingerprintDialogFragment();
                            // Hands the dialog its manager, a key name, the callback, the
                            // SecurityUtil and an upper-cased title before showing it.
                            fingerprintDialogFragment.init(fingerprintManager, "scan_fingerprint_to_auth_saving_data", callback, securityUtil, getString(R.string.MoreMenu_Item_FingerprintAuthentication_Title).toUpperCase());
                            fingerprintDialogFragment.show(getActivity().getFragmentManager(), "fingerprint_dialog_tag");
                        }
                    }
                } else {
                    // Runs on every uncheck, including the code-driven reverts above, so whenever
                    // the switch ends up off no credentials remain stored.
                    securityUtil.destroyStoredCredentials();
                    // False only during the failure revert; any other uncheck shows this message.
                    if(showConfirmation) {
                        AlertDialogUtil.showDefaultDialog(getActivity(), 0,
                                R.string.fingerprint_store_disabled_body, R.string.App_Button_Ok, 0,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, null);
                    }
                }
            }
        });
    }
}
