/*
 * Ties a character range in an FAQ answer, from start to end, to an action, and builds a clickable
 * span that runs that action when tapped.
 */
package com.pelvizo.companion.features.more.faqs.data;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.fiat.companion.R;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.util.Util;

public class FAQSelectable {

    // properties

    private int start;
    private int end;
    private FAQSelectableAction action;

    // getters and setters

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    // behavior

    public NoUnderlineClickableSpan getAction(final Activity activity) {
        return new NoUnderlineClickableSpan() {
            @Override
            public void onClick(View widget) {

                // The action type picks the handler: "web" passes the value to
                // Util.startWebActivity, "phone" to Util.makePhoneCallIntent, and "intent" starts
                // an activity for an intent built from the value; any other type does nothing.
                switch (action.getType()) {
                    case "web":
                        Util.startWebActivity(activity, action.getValue());
                        break;
                    case "phone":
                        // The value serves both as the number and inside the formatted
                        // not-supported message.
                        Util.makePhoneCallIntent(action.getValue(), activity, String.format(activity.getString(R.string.PhoneCall_NotSupported_CustomerCare_Body), action.getValue()), null);
                        break;
                    case "intent":
                        activity.startActivity(new Intent(action.getValue()));
                        break;
                }
            }
        };
    }
}
