/*
 * Builds and shows themed Android dialogs: a calendar date picker, message dialogs with two or
 * three buttons, and a list dialog. Every entry point except the list overloads first refuses a
 * null or finishing activity, logs through the application singleton when it exists, and returns
 * null. The int-resource overloads resolve ids to strings and pass them to the String-based
 * showDefaultDialog, filling in the current brand and cancelable=true when the caller gives
 * neither. The builder-based dialogs upper-case the title and button labels and tint their buttons
 * with the brand text color once shown.
 */
package com.pelvizo.companion.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.SubscriptSpan;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;

import java.util.Calendar;
import java.util.Date;

public class AlertDialogUtil {
    private static final String TAG = AlertDialogUtil.class.getCanonicalName();

    /**
     * Opens a date picker preset to defaultDate and returns it, or returns null when the activity
     * is missing or finishing; defaultDate must be non-null because Calendar.setTime reads it. The
     * dialog cannot be dismissed with the back key. Its Cancel button reports the original default
     * date to dateSetListener, so the listener fires on both confirm and cancel.
     */
    public static DatePickerDialog showCalenderDatePicker(final Activity activity, Date defaultDate,
            final DatePickerDialog.OnDateSetListener dateSetListener) {
        if (activity == null || activity.isFinishing()) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log(TAG, "Cannot show AlertDialog with null activity");
            }
            return null;
        }

        // Kept final so the Cancel handler can read the default date back; picking a date never
        // writes to this Calendar, so Cancel always reports defaultDate. Calendar.MONTH is
        // zero-based, which is the form DatePickerDialog takes.
        final Calendar calender = Calendar.getInstance();
        calender.setTime(defaultDate);

        // The dialog theme comes from the current brand, so the application singleton must exist
        // here even though the log calls above check it for null.
        final DatePickerDialog dateDialog = new DatePickerDialog(activity, BrandUtil
                .getBrandAlertDialogStyle(PelvizoApp.getInstance().getCurrentBrand()), dateSetListener,
                calender.get(Calendar.YEAR), calender.get(Calendar.MONTH),
                calender.get(Calendar.DAY_OF_MONTH));
        // Show the calendar grid and hide the spinner wheels.
        dateDialog.getDatePicker().setCalendarViewShown(true);
        dateDialog.getDatePicker().setSpinnersShown(false);

        // Replaces the dialog's own negative button, so cancelling goes through this handler and
        // not only through a plain dismiss.
        dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                activity.getString(R.string.App_Button_Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        dateSetListener.onDateSet(dateDialog.getDatePicker(), calender.get(Calendar.YEAR),
                                calender.get(Calendar.MONTH), calender.get(Calendar.DAY_OF_MONTH));
                    }
                });
        // With back-key cancel disabled, the two buttons are the only ways to close the picker.
        dateDialog.setCancelable(false);

        if (activity != null && !activity.isFinishing() && !dateDialog.isShowing()) {
            dateDialog.show();
        }

        return dateDialog;
    }

    /**
     * Shows one OK button that only dismisses the dialog; the negative id 0 and null listener
     * leave out a second button.
     */
    public static void showDefaultNetworkConnectionError(Activity activity) {
        showDefaultDialog(activity, R.string.App_Error_Network_Title, R.string.App_Error_Network_Body,
                R.string.App_Button_Ok, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null);
    }

    /**
     * Resolves the resource ids to strings and passes them on, treating id 0 as absent. A button
     * label is also dropped when its listener is null, so a button appears only when it has both a
     * non-zero id and a listener.
     */
    public static AlertDialog showDefaultDialog(final Activity activity, int title, int message,
            int positiveButton, int negativeButton,
            DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener,
            int brand, boolean cancelable) {
        if (activity == null || activity.isFinishing()) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log(TAG, "Cannot show AlertDialog with null activity.");
            }
            return null;
        }

        String dialogTitle = title == 0 ? null : activity.getString(title);
        String dialogMessage = message == 0 ? null : activity.getString(message);
        // Example: positiveButton set to App_Button_Ok with a null listener gives a null label,
        // and the String overload then adds no positive button.
        String positiveButtonText = positiveButton == 0 || positiveButtonListener == null ? null : activity
                .getString(positiveButton);
        String negativeButtonText = negativeButton == 0 || negativeButtonListener == null ? null : activity
                .getString(negativeButton);
        return showDefaultDialog(activity, dialogTitle, dialogMessage, positiveButtonText, negativeButtonText,
                positiveButtonListener, negativeButtonListener, brand, cancelable);
    }

    /**
     * Uses the current brand and leaves the dialog cancelable.
     */
    public static AlertDialog showDefaultDialog(final Activity activity, int title, int message, int positiveButton, int negativeButton,
            DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener) {

        return showDefaultDialog(activity, title, message, positiveButton, negativeButton,
                positiveButtonListener, negativeButtonListener, PelvizoApp.getInstance().getCurrentBrand(), true);
    }

    /**
     * Same as the overload above, except the caller chooses cancelable.
     */
    public static AlertDialog showDefaultDialog(final Activity activity, int title, int message, int positiveButton, int negativeButton,
                                                DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener, boolean cancelable) {

        return showDefaultDialog(activity, title, message, positiveButton, negativeButton,
                positiveButtonListener, negativeButtonListener, PelvizoApp.getInstance().getCurrentBrand(), cancelable);
    }

    /**
     * Every message-dialog overload ends here. A null or empty title, message or label leaves that
     * part out, and a button also needs a non-null listener. The dialog is returned even when it
     * was not shown.
     */
    public static AlertDialog showDefaultDialog(final Activity activity, String title, String message,
                                                String positiveButton, String negativeButton, DialogInterface.OnClickListener positiveButtonListener,
                                                DialogInterface.OnClickListener negativeButtonListener, int brand, boolean cancelable) {

        if (activity == null || activity.isFinishing()) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log(TAG, "Cannot show AlertDialog with null activity");
            }
            return null;
        }
        // The wrapper applies AppCompatAlertDialogTheme on top of the activity's theme for this
        // dialog only.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,
                R.style.AppCompatAlertDialogTheme));

        if (!TextUtils.isEmpty(title)) {
            // toUpperCase() uses the default locale, so casing follows the device language.
            builder.setTitle(title.toUpperCase());
        }
        if (!TextUtils.isEmpty(message)) {
            SpannableString spannableMessage = new SpannableString(message);  // Subscript the registered sign, if it exists
            // indexOf finds only the first match, so only one sign is subscripted: in "A® B®" the
            // span covers index 1 only, the half-open range [1, 2).
            int pos = message.indexOf('®');
            if (pos >= 0) {
                spannableMessage.setSpan(new SubscriptSpan(), pos, pos+1,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            builder.setMessage(spannableMessage);
        }
        if (!TextUtils.isEmpty(positiveButton) && positiveButtonListener != null) {
            builder.setPositiveButton(positiveButton.toUpperCase(), positiveButtonListener);
        }
        if (!TextUtils.isEmpty(negativeButton) && negativeButtonListener != null) {
            builder.setNegativeButton(negativeButton.toUpperCase(), negativeButtonListener);
        }

        final AlertDialog alertDialog = builder.create();

        // The color is resolved now, but it is applied in onShow because AlertDialog creates its
        // button views only when the dialog is shown.
        final int color = ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(brand));
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button btnNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnNegative.setTextColor(color);
                Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setTextColor(color);
            }
        });
        // Blocks both the back key and taps outside; when cancelable is true the builder's
        // defaults stay in effect.
        if (!cancelable) {
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
        }
        // Skips show() if the dialog is already visible, and checks the activity once more before
        // showing.
        if (activity != null && !activity.isFinishing() && !alertDialog.isShowing()) {
            alertDialog.show();
        }
        return alertDialog;
    }

    /**
     * Uses the current brand and leaves the dialog cancelable.
     */
    public static AlertDialog showDefaultDialog(final Activity activity, String title, String message,
                                                String positiveButton, String negativeButton, DialogInterface.OnClickListener positiveButtonListener,
                                                DialogInterface.OnClickListener negativeButtonListener) {
        return showDefaultDialog(activity, title, message, positiveButton, negativeButton,
                positiveButtonListener, negativeButtonListener, PelvizoApp.getInstance().getCurrentBrand(), true);
    }

    /**
     * Both title and negativeButton go through getString, so they must be valid non-zero ids;
     * getString(0) throws Resources.NotFoundException.
     */
    public static AlertDialog showListDialog(final Activity activity, int title, String[] items, int negativeButton,
            DialogInterface.OnClickListener itemTapListener, DialogInterface.OnClickListener negativeListener) {

        return showListDialog(activity, activity.getString(title), items, activity.getString(negativeButton),
                itemTapListener, negativeListener);
    }

    /**
     * Shows items as tappable rows; a tap calls itemTapListener with the row index and closes the
     * dialog. The only button is the optional negative one, colored with the current brand, and
     * the dialog stays cancelable. It returns null when the activity is finishing.
     */
    public static AlertDialog showListDialog(final Activity activity, String title, String[] items,
            String negativeButton, DialogInterface.OnClickListener itemTapListener,
            DialogInterface.OnClickListener negativeListener) {

        if (activity.isFinishing()) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log(TAG, "Cannot show AlertDialog with null activity");
            }
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,
                R.style.AppCompatAlertDialogTheme));

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title.toUpperCase());
        }
        if (!TextUtils.isEmpty(negativeButton) && negativeListener != null) {
            builder.setNegativeButton(negativeButton.toUpperCase(), negativeListener);
        }
        // items is shown in array order, and the index passed to itemTapListener is the position
        // in this array.
        builder.setItems(items, itemTapListener);

        final AlertDialog alertDialog = builder.create();

        final int color = ContextCompat.getColor(activity,
                BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand()));
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // The negative button is the only one tinted, since this dialog never sets a
                // positive button.
                Button btnNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnNegative.setTextColor(color);
            }
        });
        if (!activity.isFinishing() && !alertDialog.isShowing()) {
            alertDialog.show();
        }
        return alertDialog;
    }

    /**
     * Uses the current brand and leaves the dialog cancelable.
     */
    public static AlertDialog show3BtnDialog(final Activity activity,
                                                String title, String message,
                                                String positiveButton, String negativeButton, String neutralButton,
                                                DialogInterface.OnClickListener positiveButtonListener,
                                                DialogInterface.OnClickListener negativeButtonListener,
                                                DialogInterface.OnClickListener neutralButtonListener) {
        return show3BtnDefaultDialog(activity, title, message, positiveButton, negativeButton, neutralButton,
                positiveButtonListener, negativeButtonListener, neutralButtonListener, PelvizoApp.getInstance().getCurrentBrand(), true);
    }

    /**
     * Works like the String showDefaultDialog with a third, neutral button, which gets the same
     * rules: its label must be non-empty and its listener non-null.
     */
    public static AlertDialog show3BtnDefaultDialog(final Activity activity,
                                                    String title, String message,
                                                   String positiveButton, String negativeButton, String neutralButton,
                                                   DialogInterface.OnClickListener positiveButtonListener,
                                                   DialogInterface.OnClickListener negativeButtonListener,
                                                   DialogInterface.OnClickListener neutralButtonListener,
                                                   int brand, boolean cancelable) {

        if (activity == null || activity.isFinishing()) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log(TAG, "Cannot show AlertDialog with null activity");
            }
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,
        	R.style.AppCompatAlertDialogTheme));
        
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title.toUpperCase());
        }
        if (!TextUtils.isEmpty(message)) {
            SpannableString spannableMessage = new SpannableString(message); // Subscript the registered sign, if it exists
            int pos = message.indexOf('®');
            if (pos >= 0) {
                spannableMessage.setSpan(new SubscriptSpan(), pos, pos + 1,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            builder.setMessage(spannableMessage);
        }
        
        if (!TextUtils.isEmpty(positiveButton) && positiveButtonListener != null) {
            builder.setPositiveButton(positiveButton.toUpperCase(), positiveButtonListener);
        }
        if (!TextUtils.isEmpty(negativeButton) && negativeButtonListener != null) {
            builder.setNegativeButton(negativeButton.toUpperCase(), negativeButtonListener);
        }
       	// Android lays out the neutral button apart from the positive and negative pair.
       	if (!TextUtils.isEmpty(neutralButton) && neutralButtonListener != null) {
           	builder.setNeutralButton(neutralButton.toUpperCase(), neutralButtonListener);
        }

        final AlertDialog alertDialog = builder.create();

        final int color = ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(brand));
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // All three buttons get the brand text color.
                Button btnNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnNegative.setTextColor(color);
                Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setTextColor(color);
                Button btnNeutral = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                btnNeutral.setTextColor(color);
            }
        });
        // Blocks both the back key and taps outside.
        if (!cancelable) {
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
        }
        // Skips show() if the dialog is already visible; the dialog is returned either way.
        if (activity != null && !activity.isFinishing() && !alertDialog.isShowing()) {
            alertDialog.show();
        }
        return alertDialog;
    }

}
