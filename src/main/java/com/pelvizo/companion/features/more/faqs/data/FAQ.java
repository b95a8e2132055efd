/*
 * Holds one FAQ entry, made of a question, an open flag and an answer, and turns them into things
 * a screen can show. getDisplayableQuestion styles the question text, and getAnswerUI builds a
 * view from the answer by its type string. getAnswerText reads plain text back; for "layout"
 * answers it inflates the same view through getAnswerUI and walks its children with
 * stringFromChildren. An answer type other than "text" or "layout" yields null from both answer
 * methods.
 */
package com.pelvizo.companion.features.more.faqs.data;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fiat.companion.R;
import com.pelvizo.companion.views.CustomFontTextView;

public class FAQ {

    // properties

    private String question;
    /**
     * Only read and written through isOpened and setOpened; no other method here touches it.
     */
    private boolean opened;
    /**
     * Its type string picks the branch in both getAnswerUI and getAnswerText.
     */
    private FAQAnswer answer;

    // getters and setters

    public String getQuestion() {
        return question;
    }


    /**
     * Styles each "®" that follows a brand name: superscript after FIAT or HEMI, subscript after
     * Pelvizo or Jeep. Splitting removes the "®" characters, so lastIndex adds one per part to stay
     * aligned with the unsplit text. Example: "FIAT® parts?" splits into "FIAT" and " parts?".
     * After the first part, lastIndex is 4, which is where "®" sits, so the span covers 4 to 5.
     */
    public SpannableString getDisplayableQuestion() {
        SpannableString displayableQuestion = new SpannableString(question);
        String[] fiatSplit = question.split("®");
        if(fiatSplit.length > 1) {
            int lastIndex = 0;
            for(String questionPart : fiatSplit) {
                lastIndex += questionPart.length();
                // Takes the last four characters of the part, or the whole part when it is
                // shorter; Math.max keeps the start index from going negative.
                String possibleBrand = questionPart.substring(Math.max(0, questionPart.length() - 4), questionPart.length());
                // No "®" follows the last part, so lastIndex reaches the text length there;
                // stopping avoids setting a span past the end.
                if(lastIndex >= displayableQuestion.length()) break;
                if(possibleBrand.equals("FIAT") || possibleBrand.equals("HEMI")) {
                    displayableQuestion.setSpan(new SuperscriptSpan(), lastIndex, lastIndex + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } else if(questionPart.endsWith("Pelvizo") || possibleBrand.equals("Jeep")) {
                    displayableQuestion.setSpan(new SubscriptSpan(), lastIndex, lastIndex + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                lastIndex++; // add one extra point because we removed the R symbol
            }
        }
        return displayableQuestion;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    // behavior

    private String stringFromChildren(ViewGroup viewGroup) {
        // Collects text depth-first, with a space after each TextView's text; each nested group
        // also adds a trailing space, so the result is empty only when the group has neither a
        // TextView nor a nested group.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof TextView) {
                text.append(((TextView) child).getText().toString());
                text.append(' ');
            }
            if (child instanceof ViewGroup) {
                text.append(stringFromChildren((ViewGroup) child));
                text.append(' ');
            }
        }
        return text.toString();
    }

    public String getAnswerText(Activity activity) {
        //noinspection SwitchStatementWithoutDefaultBranch
        switch (answer.getType()) {
            case "text":
                return answer.getAnswerText(activity).toString();
            case "layout":
                // The view is inflated only to read its text and is never attached.
                ViewGroup layout = (ViewGroup) getAnswerUI(activity, LayoutInflater.from(activity));
                String text = stringFromChildren(layout);
                return (text.isEmpty()) ? null: text;
        }
        return null;
    }

    public View getAnswerUI(Activity activity, LayoutInflater layoutInflater) {
        //noinspection SwitchStatementWithoutDefaultBranch
        switch (answer.getType()) {
            case "text":
                // Inflated with no parent, so the caller decides where the returned layout goes.
                RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.list_item_faq_answer_text, null, Boolean.FALSE);
                CustomFontTextView answerTextView = (CustomFontTextView) layout.findViewById(R.id.faq_answer_text);
                answerTextView.setText(answer.getAnswerText(activity));
                // Lets clickable spans inside the answer text react to taps.
                answerTextView.setMovementMethod(LinkMovementMethod.getInstance());
                return layout;
            case "layout":
                // Looks up the layout by the name stored in the answer value; getIdentifier
                // returns 0 when no layout has that name.
                int layoutId = activity.getResources().getIdentifier(answer.getValue(), "layout", activity.getPackageName());
                return layoutInflater.inflate(layoutId, null, Boolean.FALSE);
        }
        return null;
    }
}
