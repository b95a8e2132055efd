/*
 * A compound input view that inflates a layout holding a text input layout, an edit text and an
 * icon, then fills in the hint and icon from XML attributes or setters. Each setter stores its
 * value and calls style(), which reapplies the hint, the icon, its grey tint and fixed text
 * colors. So the fields are the single source for what is shown. Error colors go through
 * setErrorState. All touches are taken by the container itself, so its children never receive taps
 * directly.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.google.android.material.textfield.TextInputLayout;
import com.pelvizo.companion.PelvizoApp;

import java.lang.reflect.Field;

public class UnbrandedEditTextSelector extends RelativeLayout {

    CustomFontEditText editText;
    CustomFontTextInputLayout textInputLayout;
    ImageView iconButton;
    String hintText;
    Drawable iconButtonDrawable;

    public UnbrandedEditTextSelector(Context context) {
        super(context);
        init(null, 0);
    }

    public UnbrandedEditTextSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public UnbrandedEditTextSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Resource id 0 clears the hint to an empty string instead of calling getString with an
     * invalid id.
     */
    public void setHintText(int hintText) {
        if (hintText == 0) {
            this.hintText = "";
        } else {
            this.hintText = getContext().getString(hintText);
        }
        style();
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
        style();
    }

    /**
     * Id 0 stores null, so style() clears the image and skips tinting it.
     */
    public void setIconButtonDrawable(int iconButtonDrawable) {
        if (iconButtonDrawable == 0) {
            this.iconButtonDrawable = null;
        } else {
            this.iconButtonDrawable = ContextCompat.getDrawable(getContext(), iconButtonDrawable);
        }
        style();
    }

    public CustomFontEditText getEditText() {
        return editText;
    }

    public CustomFontTextInputLayout getTextInputLayout() {
        return textInputLayout;
    }

    public ImageView getIconButton() {
        return iconButton;
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Inflating must come before the findViewById calls below, which look up views from this
        // layout.
        inflate(getContext(), R.layout.view_edit_text_selector, this);
        setClickable(true);
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

        editText = findViewById(R.id.view_edit_text_selector_edittext);
        textInputLayout = findViewById(R.id.view_edit_text_selector_textinputlayout);
        iconButton = findViewById(R.id.view_edit_text_selector_icon_button);

        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(
                    attrs, com.pelvizo.companion.R.styleable.edit_text_selector, defStyle, 0);

            // Indices 1 and 0 are positions in the edit_text_selector styleable array, so they
            // depend on the order its attributes are declared in.
            hintText = a.getString(1);
            iconButtonDrawable = a.getDrawable(0);
        }

        // Runs even without attributes; then the hint is null, which TextUtils.isEmpty treats as
        // empty, and the icon is cleared.
        style();
    }

    private void style() {

        iconButton.setImageDrawable(iconButtonDrawable);

        editText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        editText.setHintTextColor(ContextCompat.getColor(getContext(), R.color.grey_4));

        if (!TextUtils.isEmpty(hintText)) {
            textInputLayout.setHint(hintText);
        } else {
            textInputLayout.setHint("");
        }

        if (iconButtonDrawable != null) {
            // Tints the drawable the icon now holds, which is the one set just above.
            iconButton.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.grey_4), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * textColor is a color resource id, not a color value, because it is resolved through
     * ContextCompat.getColor; leaving the error state clears the background tint and restores that
     * color.
     */
    public void setErrorState(boolean isError, int textColor) {
        if (isError) {
            editText.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.selector_error_background), PorterDuff.Mode.SRC_ATOP);
            setEditTextColor(ContextCompat.getColor(getContext(), R.color.selector_error_text));
        } else {
            editText.getBackground().clearColorFilter();
            setEditTextColor(ContextCompat.getColor(getContext(), textColor));
        }
    }

    // TextInputLayout has no public setter for these hint colors, so they are set via reflection
    public void setEditTextColor(int color) {
        // A single-state ColorStateList with state spec {0} matches every state, so one color is
        // used whether focused or not. If a field is missing the exception is only reported, and
        // if the second lookup fails the first color has already been changed.
        try {
            Field defaultTextColorField = TextInputLayout.class.getDeclaredField("mDefaultTextColor");
            defaultTextColorField.setAccessible(true);
            defaultTextColorField.set(textInputLayout, new ColorStateList(new int[][]{new int[]{0}}, new int[]{color}));

            Field focusedTextColorField = TextInputLayout.class.getDeclaredField("mFocusedTextColor");
            focusedTextColorField.setAccessible(true);
            focusedTextColorField.set(textInputLayout, new ColorStateList(new int[][]{new int[]{0}}, new int[]{color}));

            editText.refreshDrawableState();
        } catch (Exception e) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().stacktrace("caught_exception", UnbrandedEditTextSelector.class.getName(), e);
            }
        }
    }

    /**
     * Returning true for every event keeps touches from the children; since init made this layout
     * clickable, taps count as clicks on the container.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
