/*
 * Turns off the underline after the default link styling is applied, so the linked text is drawn
 * in the link colour only.
 */
package com.pelvizo.companion.components;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A ClickableSpan drawn without the underline. It keeps the link colour, which the callers
 * usually cover with a brand colour span over the same range.
 */
public abstract class NoUnderlineClickableSpan extends ClickableSpan {

    @Override
    public void updateDrawState(TextPaint ds) {
        // super must run first: it sets the link colour and the underline, and calling it after
        // the next line would turn the underline back on.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
