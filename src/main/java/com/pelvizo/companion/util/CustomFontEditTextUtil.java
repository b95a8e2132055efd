/*
 * Validates form fields held in CustomFontEditText views and switches each view between state 1
 * and state 2, using the same two colors. Every method takes the running result from earlier
 * checks and returns true when this field fails or any earlier one did. Callers can therefore
 * chain the calls and test a single flag at the end.
 */
package com.pelvizo.companion.util;

import android.app.Activity;
import android.text.TextUtils;

import com.fiat.companion.R;
import com.pelvizo.companion.views.CustomFontEditText;

/**
 * Utility class to add more info to the CustomFontEditText
 */
public class CustomFontEditTextUtil {

    //Sets state to "Error" if field is empty and returns true if field is empty or if last field was empty
    public static boolean setErrorStateOnEmpty(CustomFontEditText vwEditText, boolean previousEmptyFieldResult) {
        String text = vwEditText.getText().toString();
        // An empty field returns true whatever previousEmptyFieldResult was; a non-empty field
        // keeps the earlier result, so one failure carries through the chain.
        if (TextUtils.isEmpty(text)) {
            //  State 2 is the error state
            vwEditText.setState(2, R.color.black, R.color.grey_4);
            return true;
        } else {
            //  State 1 is the default state
            vwEditText.setState(1, R.color.black, R.color.grey_4);
            return previousEmptyFieldResult;
        }
    }

    public static boolean setErrorStateOnBadEmail(Activity activity, CustomFontEditText vwEditText, boolean previousEmptyFieldResult) {
        String text = vwEditText.getText().toString();
        //  Only allow alphanumeric characters
        String alphaNumericString = activity.getString(R.string.contact_customer_care_alphanumeric_characters);

        //  Validate email
        boolean isEmailValid = false;
        String[] mainPieces = text.split("@");
        if (mainPieces.length == 2) {
            char[] localChars = mainPieces[0].toCharArray();
            for (char item : localChars) {
                if (alphaNumericString.indexOf(item) >= 0) {
                    String[] endPieces = mainPieces[1].split("\\.");
                    if (endPieces.length == 2) {
                        char[] hostChars = endPieces[0].toCharArray();
                        for (char hostItem : hostChars) {
                            if (alphaNumericString.indexOf(hostItem) >= 0) {
                                char[] extensionChars = endPieces[1].toCharArray();
                                for (char extItem : extensionChars) {
                                    if (alphaNumericString.indexOf(extItem) >= 0) {
                                        isEmailValid = true;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // Each break ends its scan at the first allowed character, because the deeper
                    // checks run once, when that character is found.
                    break;
                }
            }
        }

        vwEditText.setState(isEmailValid ? 1 : 2, R.color.black, R.color.grey_4);
        return (!isEmailValid || previousEmptyFieldResult);
    }

    public static boolean setErrorStateOnBadPhoneNumber(CustomFontEditText vwEditText, boolean previousEmptyFieldResult) {
        boolean isPhoneValid;
        // Hyphens are removed and every remaining character is counted, so "555-123-4567" has
        // length 10 and passes.
        int numbers = vwEditText.getText().toString().replace("-", "").length();

        isPhoneValid = numbers == 10;
        vwEditText.setState(isPhoneValid ? 1 : 2, R.color.black, R.color.grey_4);
        return (!isPhoneValid || previousEmptyFieldResult);
    }

    public static boolean setErrorOnBadVIN(CustomFontEditText vwEditText, boolean previousEmptyFieldResult) {
        boolean isVINValid;
        String vin = vwEditText.getText().toString();
        // An empty VIN is accepted, so this field is optional. Otherwise exactly 17 characters are
        // required, whatever those characters are.
        isVINValid = vin.isEmpty() || vin.length() == 17;
        vwEditText.setState(isVINValid ? 1 : 2, R.color.black, R.color.grey_4);
        return (!isVINValid || previousEmptyFieldResult);
    }

}
