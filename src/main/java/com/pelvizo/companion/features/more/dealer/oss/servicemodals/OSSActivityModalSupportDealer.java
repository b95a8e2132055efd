/*
 * Shows a dealer's details and lets the user either make that dealer preferred or leave with a
 * navigation choice, returning the outcome to the caller. startForResultWithDealer is the expected
 * entry point: it packs display strings and the dealer as JSON into extras. onCreate fills the
 * views through OSSModalUtil and parses the JSON back into a PelvizoDealer. With a current user
 * and a parsed dealer, one button returns FIND_ANOTHER_DEALER or VIEW_PREFERRED_DEALER, and the
 * other saves the preferred dealer behind a progress overlay, returning MAKE_PREFERRED_DEALER on
 * success. Otherwise an error dialog appears at once.
 */
package com.pelvizo.companion.features.more.dealer.oss.servicemodals;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.google.gson.Gson;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.AppStateListenerActivity;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.OSSModalUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

public class OSSActivityModalSupportDealer extends AppStateListenerActivity {

    /**
     * Every result uses this key. FIND_ANOTHER_DEALER and VIEW_PREFERRED_DEALER hold the same
     * strings as the unsupported-dealer modal's constants, though that modal uses a different
     * result key.
     */
    public static final String SUPPORTED_DEALER_RESULT_KEY = "supported_result_key";
    public static final String MAKE_PREFERRED_DEALER = "make_preferred_dealer";
    public static final String FIND_ANOTHER_DEALER = "find_another_dealer";
    public static final String VIEW_PREFERRED_DEALER = "view_preferred_dealer";
    /**
     * Extra key for the Gson JSON of the whole dealer, which onCreate needs for the dealer code
     * comparison and for the save call.
     */
    private static final String DEALER_JSON = "display_dealer_code";
    private static Gson gson;

    /**
     * Both dealer and currentCtaIsPreferred must be non-null: the dealer getters are called
     * directly, and the ternary unboxes the Boolean, so a null throws NullPointerException. The
     * flag only picks which header string is sent.
     */
    public static void startForResultWithDealer(Activity activity, PelvizoDealer dealer, Boolean currentCtaIsPreferred, int requestCode) {
        Intent newActivity = new Intent(activity, OSSActivityModalSupportDealer.class);
        newActivity.putExtra("dealer_header_text_key", currentCtaIsPreferred ? activity.getString(R.string.oss_unsupported_dealer_dealer_title_preferred) : activity.getString(R.string.oss_unsupported_dealer_dealer_title));
        newActivity.putExtra("dealer_name_key", dealer.getName());
        newActivity.putExtra("dealer_address_key", dealer.getAddress());
        newActivity.putExtra("dealer_city_key", dealer.getDealershipCityLine());
        newActivity.putExtra("dealer_phone_key", Util.formatPhoneNumber(dealer.getDisplayPhone()));
        // gson is static and assigned only here. onCreate parses the dealer with its own
        // instance, so it does not depend on this field.
        gson = new Gson();
        newActivity.putExtra(DEALER_JSON, gson.toJson(dealer));
        activity.startActivityForResult(newActivity, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oss_modal_supported_dealer);
        ((CustomFontTextView) findViewById(R.id.pelvizo_toolbar_title)).setText(R.string.oss_modal_title);
        ImageView closeButton = findViewById(R.id.pelvizo_toolbar_right_button_icon);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_close_white));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bundle extras = getIntent().getExtras();
        PelvizoDealer dealer = null;
        if (extras != null) {
            OSSModalUtil.populateModalDealershipInformation(this, getWindow().getDecorView(), extras);
            // A missing or unparseable extra leaves dealer null. A parse exception is only logged,
            // and the null dealer sends onCreate to the error-dialog branch.
            String dealerString = extras.getString(DEALER_JSON, "");
            try {
                dealer = new Gson().fromJson(dealerString, PelvizoDealer.class);
            } catch (Exception e) {
                log(e.getMessage());
            }
        }
        final FullPageBrandedProgress progress = findViewById(R.id.supported_dealer_progress);

        CallToActionButton findAnotherDealer = findViewById(R.id.oss_modal_supported_dealer_find_another_dealer_button);
        final UserManagerInterface currentUser = PelvizoApp.getInstance().getCurrentUser();
        if (currentUser != null && dealer != null) {
            // True only when the user has a preferred dealer whose code differs from this one.
            // Example: preferred code A1 and shown dealer B2 give true, so the button is
            // relabelled and returns VIEW_PREFERRED_DEALER. With no preferred dealer, or with the
            // same code, the button keeps its default label and returns FIND_ANOTHER_DEALER.
            boolean viewPreferred = currentUser.getPreferredDealer() != null && !currentUser.getPreferredDealer().getDealerCode().equals(dealer.getDealerCode());
            if (viewPreferred) {
                findAnotherDealer.setButtonText(getString(R.string.oss_supported_dealer_view_preferred_dealer_button_text));
            }
            findAnotherDealer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    if (!viewPreferred) {
                        intent.putExtra(SUPPORTED_DEALER_RESULT_KEY, FIND_ANOTHER_DEALER);
                    } else {
                        intent.putExtra(SUPPORTED_DEALER_RESULT_KEY, VIEW_PREFERRED_DEALER);
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            // dealer is reassigned above, so it is not effectively final; this copy lets the
            // anonymous listener capture it.
            final PelvizoDealer finalDealer = dealer;
            CallToActionButton makePreferredDealer = findViewById(R.id.oss_modal_supported_dealer_make_preferred_button);
            makePreferredDealer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // start shows the overlay. Each outcome hides the overlay first and acts only
                    // in the hide listener, so the result is set and the activity finished only
                    // after the overlay is gone. On failure the activity stays open behind an
                    // error dialog, so the user can tap again. complete does nothing.
                    currentUser.setPreferredDealer(getLoggingTag(), finalDealer, new PelvizoAsyncCallback<Void, Exception>() {

                        @Override
                        public void start() {
                            progress.show();
                        }

                        @Override
                        public void success(Void result) {
                            progress.hide(new FullPageBrandedProgress.HideListener() {
                                @Override
                                public void onTryHideSuccessful() {
                                    Intent intent = new Intent();
                                    intent.putExtra(SUPPORTED_DEALER_RESULT_KEY, MAKE_PREFERRED_DEALER);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void failure(Exception ex) {
                            progress.hide(new FullPageBrandedProgress.HideListener() {
                                @Override
                                public void onTryHideSuccessful() {
                                    showErrorMessage();
                                }
                            });
                        }

                        @Override
                        public void complete() {

                        }
                    });
                }
            });
        } else {
            // No click listener is set on either action button in this branch; only the close icon
            // still finishes the modal.
            showErrorMessage();
        }
    }

    private void showErrorMessage() {
        // Used both for missing data and for a failed save. The OK button only dismisses the
        // dialog and leaves the modal open.
        AlertDialogUtil.showDefaultDialog(OSSActivityModalSupportDealer.this, "", getString(R.string.App_Error_TryingToSaveData_Body), getString(R.string.App_Button_Ok), "",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null);
    }
}
