/*
 * Hosts each subclass's screen inside an action sheet. onCreate inflates one fixed base layout,
 * places the subclass's getContentLayout() in the sheet and shows it, and any later setContentView
 * call is refused. Closing always goes through the sheet: back presses and some root-view touches
 * call dismiss, and the sheet's dismissed callback finishes the activity. actionSheetVisible, set
 * by the shown callback, is saved so that a recreated activity knows whether the sheet had already
 * appeared.
 */
package com.pelvizo.companion.base;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.fiat.companion.R;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.views.ActionSheetDialog;
import com.pelvizo.companion.views.FullPageBrandedProgress;

public abstract class ActionSheetDialogActivity extends AppStateListenerActivity {

    private static final String KEY_ACTION_SHEET_SHOULD_ANIMATE = "key_action_sheet_visible";

    ActionSheetDialog actionSheet;
    FullPageBrandedProgress progress;
    /**
     * Set only by onActionSheetShown, and saved inverted in onSaveInstanceState.
     */
    boolean actionSheetVisible;
    /**
     * Guards setContentView. The first call, made by onCreate with the base layout, sets this
     * flag, and every later call only logs.
     */
    boolean contentViewSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_action_sheet);

        this.actionSheet = (ActionSheetDialog) findViewById(R.id.activity_action_sheet);
        this.actionSheet.setActionSheetListener(new ActionSheetDialog.ActionSheetListener() {
            @Override
            public void onActionSheetDismissed() {
                // Finishing with a zero transition means no window animation plays after the sheet
                // has been dismissed.
                ActionSheetDialogActivity.this.finish();
                ActionSheetDialogActivity.this.overridePendingTransition(0, 0);
            }

            @Override
            public void onActionSheetShown() {
                ActionSheetDialogActivity.this.actionSheetVisible = true;
            }
        });

        this.actionSheet.getRootView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                log("root view touch");
                // With gesture detection on, a touch on the root view dismisses the sheet and is
                // consumed. Otherwise focus and the keyboard are cleared and the touch is passed
                // on.
                if (ActionSheetDialogActivity.this.actionSheet.hasGestureDetection()) {
                    ActionSheetDialogActivity.this.actionSheet.dismiss();
                    return true;
                } else {
                    if (getCurrentFocus() != null) {
                        getCurrentFocus().clearFocus();
                    }
                    SoftwareKeyboardUtil.hideSoftwareKeyboard(ActionSheetDialogActivity.this);
                    return false; // allow touch to continue
                }
            }
        });

        this.actionSheet.setContent(getContentLayout());
        if (savedInstanceState != null) {
            // A fresh start passes true as the second argument. After recreation the saved flag is
            // passed instead, which is false when the sheet had already been shown.
            this.actionSheet.show(true, savedInstanceState.getBoolean(KEY_ACTION_SHEET_SHOULD_ANIMATE));
        } else {
            this.actionSheet.show(true, true);
        }

        this.progress = (FullPageBrandedProgress) findViewById(R.id.activity_action_sheet_progress);
    }

    public ActionSheetDialog getActionSheet() {
        return this.actionSheet;
    }

    protected FullPageBrandedProgress getFullPageProgress() {
        return this.progress;
    }

    @Override
    public void setContentView(int layoutResID) {
        if (!this.contentViewSet) {
            super.setContentView(layoutResID);
            this.contentViewSet = true;
        } else {
            log("Cannot call setContentView() in ActionSheetActivity subclass!");
        }
    }

    public abstract int getContentLayout();

    @Override
    public void onBackPressed() {
        // Back does not finish the activity directly. Finishing waits for the sheet's dismissed
        // callback.
        actionSheet.dismiss();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored inverted: a sheet that was already visible saves false, and one not yet shown
        // saves true.
        outState.putBoolean(KEY_ACTION_SHEET_SHOULD_ANIMATE, !this.actionSheetVisible);
    }
}
