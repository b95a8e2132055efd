/*
 * Shows a rating prompt with three choices, titled with the branded app name, and forwards the
 * chosen answer to a callback taken from the fragment arguments. onCreate reads the callback under
 * CALLBACK_KEY. onCreateView then wires the yes, no and don't-ask-again buttons, each of which
 * dismisses the dialog and then calls the matching callback method when a callback is present.
 */
package com.pelvizo.companion.features.rating;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.R;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.util.BrandUtil;

public class RatingPromptDialog extends DialogFragment {
    public static final String CALLBACK_KEY = "callback";

    /**
     * The callback is Parcelable so it can travel in the arguments bundle. It works on the
     * activity that showed the prompt, so a recreated dialog closes instead of reading it back.
     */
    public interface RatingPromptCallback extends Parcelable {
        void onYes();

        void onNo();

        void onDontAskAgain();
    }

    /**
     * Stays null after a recreation, and also when the arguments lack CALLBACK_KEY. The click
     * handlers check for both cases.
     */
    private RatingPromptCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // R here is the imported AppCompat R, which is why the app's own resources below are
        // written with their full package name.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);

        // After a recreation the activity that the callback works on is gone; the prompt comes
        // again on a later visit, as nothing was answered.
        if (savedInstanceState != null) {
            dismiss();
            return;
        }
        Bundle bundle = getArguments();
        // The arguments bundle must be set before the dialog is shown, because a null bundle
        // throws here.
        callback = bundle.getParcelable(CALLBACK_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(com.fiat.companion.R.layout.rating_prompt_alert_dialog, container, false);
        // Touches outside the dialog do not close it, so the user has to close it another way,
        // normally with one of the three buttons.
        getDialog().setCanceledOnTouchOutside(false);
        try {
            // A transparent window lets the layout's own background show. If setting it throws,
            // the exception is logged and the rest of the view is still built.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            if(PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().stacktrace("caught_exception", RatingPromptDialog.class.getName(), e);
            }
        }
        TextView title = (TextView) dialogView.findViewById(com.fiat.companion.R.id.rating_prompt_dialog_title);
        title.setText(getString(com.fiat.companion.R.string.RatePrompt_Title, BrandUtil.getBrandedAppName()));

        dialogView.findViewById(com.fiat.companion.R.id.rating_prompt_yes_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every button dismisses first and then calls back. Without a callback, a tap only
                // closes the prompt.
                RatingPromptDialog.this.dismiss();
                if(callback != null) {
                    callback.onYes();
                }
            }
        });

        dialogView.findViewById(com.fiat.companion.R.id.rating_prompt_no_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingPromptDialog.this.dismiss();
                if(callback != null) {
                    callback.onNo();
                }
            }
        });

        dialogView.findViewById(com.fiat.companion.R.id.rating_prompt_dont_ask_again_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingPromptDialog.this.dismiss();
                if(callback != null) {
                    callback.onDontAskAgain();
                }
            }
        });

        return dialogView;
    }
}
