/*
 * Holds one FAQ answer read from the FAQ data. getAnswerText turns text answers into a
 * SpannableString, where each FAQSelectable adds a click action and a brand-coloured span over its
 * range.
 */
package com.pelvizo.companion.features.more.faqs.data;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.util.BrandUtil;

import java.util.List;

/**
 * The answer to a FAQ. Type "text": the value is the answer text, whose selectables are tappable
 * ranges. Type "layout": the value names a layout resource that shows the answer.
 */
public class FAQAnswer {

    private String type;
    private String value;
    private List<FAQSelectable> selectables;

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * The text with each selectable range tappable and in the brand's text colour.
     */
    public SpannableString getAnswerText(Activity activity) {
        // A null value gives empty text. With empty text, any selectable range would fall outside
        // it, and setSpan throws when that happens.
        SpannableString text = new SpannableString(value == null ? "" : value);
        if (selectables != null) {
            // The colour is looked up once and reused for every range.
            int color = ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand()));
            for (FAQSelectable selectable : selectables) {
                // Each range gets two spans, the tap action and the colour. Example: with value
                // "Call us", a range from 5 to 7 covers "us". With EXCLUSIVE_EXCLUSIVE, text
                // inserted at either edge of a range stays outside it.
                text.setSpan(selectable.getAction(activity), selectable.getStart(), selectable.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new ForegroundColorSpan(color), selectable.getStart(), selectable.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }
}
