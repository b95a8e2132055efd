/*
 * An EditText that applies a chosen typeface, one of three line layouts with matching backgrounds,
 * a tappable clear icon at the right edge and state-based colors. Each constructor passes its
 * attributes to init, which reads XML values into fields and then applies, in order, lines,
 * typeface, clear icon, save flag, input type, cursor tint and the editor action listener. The
 * view registers itself with super as its own touch and focus listener. The public
 * setOnTouchListener and setOnFocusChangeListener overrides only store the caller's listener,
 * which runs after the clear-icon handling. The deactivation listener hears IME next/done actions
 * and the back key.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;

import java.lang.reflect.Field;

import org.apache.commons.lang3.ArrayUtils;

public class CustomFontEditText extends AppCompatEditText implements View.OnFocusChangeListener, View.OnTouchListener {
    public static final String TAG = CustomFontEditText.class.getCanonicalName();

    /**
     * Typeface code passed to Util.getTypefaceForDefFont; 1 when XML omits it, but 0 when the view
     * is built in code without attributes.
     */
    private int font;
    /**
     * Line style: 1 single line, 2 up to six lines at a fixed height, 3 single line with the
     * TextInputLayout background; any other value, including the default 0, gets only the length
     * filter and padding from handleLines.
     */
    private int lines;
    /**
     * Passed to setSaveEnabled; true from XML when unset, but false when no attributes are given.
     */
    private boolean shouldEnableSave;

    /**
     * Null turns off every clear-icon path: sizing, showing and the tap test.
     */
    private Drawable clearDrawable;

    /**
     * Caller listeners are held here because the public setters are overridden, and
     * onTouch/onFocusChange forward to them.
     */
    private View.OnTouchListener touchListener;
    private View.OnFocusChangeListener focusChangeListener;
    private DeactivationListener deactivationListener;
    private ClearTextListener clearListener;

    public interface DeactivationListener{
        void onDeactivate(int keyCode);
    }

    public interface ClearTextListener{
        void onClear();
    }

    /**
     * Masking with IME_MASK_ACTION strips flag bits so the action still matches. Returning false
     * lets default handling run afterwards, such as moving focus on NEXT. The keyboard is hidden
     * only when a deactivation listener is set.
     */
    private OnEditorActionListener editorActionListener = new OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            switch (actionId & EditorInfo.IME_MASK_ACTION) {
                case EditorInfo.IME_ACTION_NEXT:
                case EditorInfo.IME_ACTION_DONE:
                    handled = true;
                    break;
            }

            if(handled && deactivationListener != null){
                 InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                deactivationListener.onDeactivate(EditorInfo.IME_MASK_ACTION & actionId);
            }
            return false;
        }
    };


    public CustomFontEditText(Context context) {
        super(context);
        init(null, 0);
    }

    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CustomFontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * With null attrs the fields keep their Java defaults before the handle* calls use them.
     */
    private void init(AttributeSet attrs, int defStyle){
        if(attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.pelvizoFont, defStyle, 0);
            // Index 0 of the pelvizoFont styleable. It defaults to 1 when not set.
            font = a.getInt(0, 1);
            a.recycle();

            // From the edit_text styleable, index 1 is the line style (default 0), index 0 the
            // clear drawable and index 2 the save flag (default true).
            a = getContext().obtainStyledAttributes(attrs, R.styleable.edit_text, defStyle, 0);
            lines = a.getInt(1, 0);

            clearDrawable = a.getDrawable(0);
            shouldEnableSave = a.getBoolean(2, true);
            a.recycle();
        }

        handleLines();
        handleTypeface();
        handleClearIcon();

        // With saving off, the framework does not save and restore this field's text across
        // configuration changes.
        setSaveEnabled(shouldEnableSave);
        // This runs after handleLines, so it replaces any input type chosen there, except that
        // lines type 2 keeps its multi-line text type (the framework only stays multi-line with
        // both the text class and the multi-line flag). Otherwise the
        // visible-password variation plus the no-suggestions flag keeps the keyboard from offering
        // word suggestions.
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | (lines == 2 ?
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE :
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
        setCursorColor();

        // Registered last, so this listener replaces any editor action listener set during super
        // construction.
        setOnEditorActionListener(editorActionListener);

    }

    /**
     * Reads TextView's private cursor resource id by reflection and loads that drawable, then
     * tints it with the current brand's main color using SRC_IN. Any reflection or resource
     * failure is caught, so building the view goes on.
     */
    private void setCursorColor(){
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            int mCursorDrawableRes = f.getInt(this);
            Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            editorField.get(this);

            int cursorColor = ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(PelvizoApp.getInstance().getCurrentBrand()));
            Drawable cursorDrawable = ContextCompat.getDrawable(getContext(), mCursorDrawableRes);
            cursorDrawable.setColorFilter(cursorColor, PorterDuff.Mode.SRC_IN);

        }catch (NoSuchFieldException e){
            stacktrace(e);
        }catch (IllegalAccessException e){
            stacktrace(e);
        }catch (Exception e){
            stacktrace(e);
        }
    }

    /**
     * Only for line style 2, the measured height is replaced by a fixed dimension whatever the
     * content or height spec; the measured width is kept.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(lines == 2) {
            int width = getMeasuredWidth();
            int height = getContext().getResources().getDimensionPixelSize(com.fiat.companion.R.dimen.edit_text_lines_multiple_height);

            setMeasuredDimension(width, height);
        }
    }

    /**
     * ORs the flag in, so the caller keeps its class and variation; for example TYPE_CLASS_NUMBER
     * becomes a number field without suggestions. The whole input type is replaced, so flags set
     * earlier are lost.
     */
    public void addInputToNoSuggestions(int inputFlags){
        inputFlags = inputFlags | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        setInputType(inputFlags);
    }

    public void setCustomFont(int font){
        this.font = font;
        handleTypeface();
    }

    /**
     * Reapplies line settings at runtime; the fixed height in onMeasure and the touch handling
     * read the new value on their next call.
     */
    public void setLinesType(int lines){
        this.lines = lines;
        handleLines();
    }

    /**
     * Only sizes the icon; it appears on the next text change or focus gain.
     */
    public void setClearDrawable(@DrawableRes int res){
        clearDrawable = ContextCompat.getDrawable(getContext(), res);
        setupClearIcon();
    }

    /**
     * Also resets hint and highlight colors to fixed greys each time, so setCustomFont overwrites
     * a hint color set earlier on this view.
     */
    private void handleTypeface(){
        setHintTextColor(ContextCompat.getColor(getContext(), com.fiat.companion.R.color.grey_4));
        setHighlightColor(ContextCompat.getColor(getContext(), com.fiat.companion.R.color.grey_5));
        setTypeface(Util.getTypefaceForDefFont(font));
    }

    /**
     * Compares exact classes, so only a plain LengthFilter is replaced, in place, keeping filter
     * order; for example [AllCaps, LengthFilter(50)] becomes [AllCaps, LengthFilter(20)]. With
     * none found a new one is appended.
     */
    public void setMaxLength(int newMaxLength){
        InputFilter[] filters = getFilters();
        int index = -1;
        for(int i = 0; i < filters.length; i++){
            if(filters[i].getClass() == InputFilter.LengthFilter.class) {
                index = i;
                break;
            }
        }

        if(index >= 0){
            filters[index] = new InputFilter.LengthFilter(newMaxLength);
        }else{
            // there is nothing to add so this call should return with a new array. That array needs to
            // be reapplied to the edit text.
            filters = ArrayUtils.add(filters, new InputFilter.LengthFilter(newMaxLength));
        }

        setFilters(filters);
    }

    /**
     * The default max length is added only when no LengthFilter exists, so a limit from XML
     * maxLength or setMaxLength survives reapplying lines.
     */
    private void handleLines(){
        boolean hasLengthFilter = false;
        for(InputFilter filter : getFilters()){
            if(filter.getClass() == InputFilter.LengthFilter.class){
                hasLengthFilter = true;
                break;
            }
        }

        if(!hasLengthFilter){
            setFilters(ArrayUtils.add(getFilters(), new InputFilter.LengthFilter(getResources().getInteger(com.fiat.companion.R.integer.edit_text_max_length))));
        }

        int padding = getResources().getDimensionPixelSize(com.fiat.companion.R.dimen.element_spacing_s);
        int topBottomPadding   = getResources().getDimensionPixelSize(com.fiat.companion.R.dimen.element_spacing_xs);
        // The same element_spacing_s padding goes on all four sides for every line style.
        setPadding(padding, padding, padding, padding);
        switch (lines){
            case 1:{
                setSingleLine(true);
                setImeOptions(EditorInfo.IME_ACTION_DONE);
                setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
                setBackground(ContextCompat.getDrawable(getContext(), com.fiat.companion.R.drawable.edit_text_lines_single_background));
            }
            break;
            case 2:{
                setSingleLine(false);
                // Multi-line needs both the text class and the multi-line flag; init later sets
                // this same combination for style 2.
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                // Six matches the line count above which dispatchTouchEvent keeps touches from the
                // parent.
                setMaxLines(6);
                setHorizontallyScrolling(false);
                setGravity(Gravity.START|Gravity.TOP);
                setBackground(ContextCompat.getDrawable(getContext(), com.fiat.companion.R.drawable.edit_text_lines_multiple_background));
            }
            break;
            case 3:{
                setSingleLine(true);
                setImeOptions(EditorInfo.IME_ACTION_DONE);
                setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
                setBackground(ContextCompat.getDrawable(getContext(), com.fiat.companion.R.drawable.edit_text_lines_single_textinputlayout_background));
                setPadding(padding, padding, padding, padding);
            }
            break;
        }
    }


    /**
     * Once a multi-line field holds more than six lines it scrolls its own text. Asking the parent
     * not to intercept on down and up keeps a scrolling parent from taking the gesture.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(lines == 2 && getLineCount() > 6) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The watcher shows the icon only while focused and non-empty, so text set from code on an
     * unfocused field shows no icon. Registering with super bypasses the overridden setters, which
     * would only store this view as the caller listener.
     */
    private void handleClearIcon() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(hasFocus()){
                    setClearIconVisibility(!TextUtils.isEmpty(s.toString()));
                }
            }
        });

        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);

        setupClearIcon();
    }

    /**
     * Bounds must be set by hand because setClearIconVisibility uses setCompoundDrawables, which
     * draws with the drawable's existing bounds. Minimum height fits the icon plus vertical
     * padding, for example 48 + 12 + 12 = 72 px.
     */
    private void setupClearIcon(){
        if(clearDrawable != null) {
            clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
            int minHeight = clearDrawable.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom();

            if (getSuggestedMinimumHeight() < minHeight) {
                setMinimumHeight(minHeight);
            }
        }
    }

    /**
     * getCompoundDrawables returns left, top, right, bottom, so only the right slot changes and
     * the other three are kept.
     */
    private void setClearIconVisibility(boolean visible) {
        if(clearDrawable != null) {
            Drawable[] compounds = getCompoundDrawables();
            super.setCompoundDrawables(compounds[0], compounds[1], visible ? clearDrawable : null, compounds[3]);
        }
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        focusChangeListener = l;
    }

    /**
     * The hit area runs from the width minus right padding minus icon width to the full width,
     * over the full height. For example with width 400, paddingRight 16 and a 48 px icon, x from
     * 336 to 400 hits. The area is tested whenever a clear drawable exists, shown or not. Every
     * event inside it is consumed, so the caller's listener never sees it, but text is cleared
     * only on ACTION_UP.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(clearDrawable != null) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            boolean tappedX = x >= (getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth()) && x <= (getWidth()) && y >= 0 && y <= getBottom() - getTop();
            if (tappedX) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Clearing fires the text watcher, which hides the icon because the text is
                    // now empty.
                    this.setText("");
                    if (clearListener != null)
                        clearListener.onClear();
                }
                return true;
            }
        }
        if(touchListener != null)
            return touchListener.onTouch(v, event);

        return false;
    }


    /**
     * Gaining focus shows the icon only if text exists; losing focus always hides it, then the
     * caller's listener runs.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus)
            setClearIconVisibility(!TextUtils.isEmpty(getText()));
        else
            setClearIconVisibility(false);

        if(focusChangeListener != null)
            focusChangeListener.onFocusChange(v, hasFocus);
    }

    /**
     * A back key press while the keyboard is up deactivates the view and reports KEYCODE_BACK. The
     * listener can tell this from the IME action codes sent by the editor listener.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            setActivated(false);
            if(deactivationListener != null)
                deactivationListener.onDeactivate(keyCode);
        }

        return super.dispatchKeyEvent(event);
    }

    public void setOnDeactivatedListener(DeactivationListener listener){
        this.deactivationListener = listener;
    }

    public void setClearTextListener(ClearTextListener listener){
        this.clearListener = listener;
    }

    /**
     * State 2 picks the error background for the current line style; any other state picks the
     * normal one; line styles outside 1 to 3 keep their background.
     */
    private void updateBackground(int state){
        switch (lines){
            case 1:{
                switch(state){
                    case 2:{
                        setBackground(ContextCompat.getDrawable(getContext(), com.fiat.companion.R.drawable.edit_text_lines_single_background_error));
                    }
                    break;
                    default:{
                        setBackground(ContextCompat.getDrawable(getContext(), com.fiat.companion.R.drawable.edit_text_lines_single_background));
                    }
                    break;
                }
            }
            break;
            case 2:{
                switch (state){
                    case 2:{
                        setBackground(ContextCompat.getDrawable(getContext(), com.fiat.companion.R.drawable.edit_text_lines_multiple_background_error));
                    }
                    break;
                    default:{
                        setBackground(ContextCompat.getDrawable(getContext(), com.fiat.companion.R.drawable.edit_text_lines_multiple_background));
                    }
                    break;
                }
            }
            break;
            case 3:{
                switch (state){
                    case 2:{
                        setBackground(ContextCompat.getDrawable(getContext(), com.fiat.companion.R.drawable.edit_text_lines_single_textinputlayout_background_error));
                    }
                    break;
                    default:{
                        setBackground(ContextCompat.getDrawable(getContext(), com.fiat.companion.R.drawable.edit_text_lines_single_textinputlayout_background));
                    }
                }
            }
        }
    }

    /**
     * The background is replaced first so the color filter below lands on the new drawable. State
     * 2 tints with error colors and ignores the passed colors. State 3 tints grey, applies the
     * passed colors and then disables the field. Any other state clears the tint and enables the
     * field.
     */
    public void setState(int state, @ColorRes int textColor, @ColorRes int hintTextColor){
        updateBackground(state);
        switch (state){
            case 2:{
                setEnabled(true);

                getBackground().clearColorFilter();
                getBackground().setColorFilter(ContextCompat.getColor(getContext(), com.fiat.companion.R.color.selector_error_background),
                                               PorterDuff.Mode.SRC_ATOP);
                setEditTextColor(ContextCompat.getColor(getContext(), com.fiat.companion.R.color.selector_error_text),
                                 ContextCompat.getColor(getContext(), com.fiat.companion.R.color.selector_error_text));
            }
            break;
            case 3:{
                getBackground().clearColorFilter();
                getBackground().setColorFilter(ContextCompat.getColor(getContext(), com.fiat.companion.R.color.grey_5),
                        PorterDuff.Mode.SRC_ATOP);
                setEditTextColor(ContextCompat.getColor(getContext(), textColor),
                        ContextCompat.getColor(getContext(), hintTextColor));

                setEnabled(false);
            }
            break;

            default:{
                setEnabled(true);

                getBackground().clearColorFilter();
                setEditTextColor(ContextCompat.getColor(getContext(), textColor),
                                 ContextCompat.getColor(getContext(), hintTextColor));
            }
        }
    }

    /**
     * Works only when the parent is a TextInputLayout; any other parent throws ClassCastException,
     * which is caught. ColorStateList takes the first matching row, and every state set either has
     * or lacks state_empty, so the result is hintTextColor without state_empty and textColor with
     * it. The same list is written into two private TextInputLayout fields by reflection.
     */
    public void setEditTextColor( int textColor, int hintTextColor){
        try {
            TextInputLayout parent = (TextInputLayout)getParent();
            if(parent != null) {
                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_empty},
                        new int[]{android.R.attr.state_empty},
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled},

                };

                int[] colors = new int[]{
                        hintTextColor,
                        textColor,
                        textColor,
                        textColor
                };

                ColorStateList defaultStateList = new ColorStateList(states, colors);

                Field textColorField = TextInputLayout.class.getDeclaredField("mDefaultTextColor");
                textColorField.setAccessible(true);
                textColorField.set(parent, defaultStateList);

                textColorField = TextInputLayout.class.getDeclaredField("mFocusedTextColor");
                textColorField.setAccessible(true);
                textColorField.set(parent, defaultStateList);

                refreshDrawableState();
            }
        }catch(Exception ex){
            stacktrace(ex);
        }
    }

    private void stacktrace(Exception e){
    }
}
