/*
 * Immutable holder that pairs a ClickableSpan with the range of text it covers. All three values
 * are fixed by the constructor and only read back through the getters. Nothing here checks the
 * range, so an inverted or out-of-range pair reaches the consumer unchanged.
 */
package com.pelvizo.companion.data;

import android.text.style.ClickableSpan;

/**
 * A tappable range of a text, from the start index (inclusive) to the finish index (exclusive),
 * for Util.createSpannableString.
 */
public class ClickableSpanData {

    private final int startIndex;
    private final int finishIndex;
    private final ClickableSpan clickableSpan;

    public ClickableSpanData(int startIndex, int finishIndex, ClickableSpan clickableSpan) {
        this.startIndex = startIndex;
        this.finishIndex = finishIndex;
        this.clickableSpan = clickableSpan;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getFinishIndex() {
        return finishIndex;
    }

    public ClickableSpan getClickableSpan() {
        return clickableSpan;
    }
}
