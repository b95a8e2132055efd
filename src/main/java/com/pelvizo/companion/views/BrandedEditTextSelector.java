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

import com.obdaren.fcaclient.util.FCABrandTools;
import com.fiat.companion.R;
import com.google.android.material.textfield.TextInputLayout;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.util.BrandUtil;

import java.lang.reflect.Field;

/**
 * Edit text with a Material Design hint and a branded icon button.
 * All touch events are intercepted, so the whole view acts as a selector.
 */
public class BrandedEditTextSelector extends RelativeLayout {
	
    String hintText;
    int brand;
    
	CustomFontEditText editText;
	CustomFontTextInputLayout textInputLayout;
	ImageView iconButton;
	Drawable iconButtonDrawable;

	public BrandedEditTextSelector(Context context) {
		super(context);
		init(null, 0);
	}
	
	/**
	 * @param context - Used to inflate widget
	 * @param attrs - The attribute set defining the view
	 */
	public BrandedEditTextSelector(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init(attrs, 0);
	}
	
	/**
	 * @param context - Used to inflate widget
	 * @param attrs - The attribute set defining the view
	 * @param defStyle - A reference to the style resources to apply to this widget
	 */	
	public BrandedEditTextSelector(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init(attrs, defStyle);
	}

	public void setBrand(int aBrand){
    	this.brand = aBrand;
    	style();
    }
	
    public void setHintText(int aResourceID){
    	// A resource id of 0 clears the hint.
    	if (aResourceID == 0) {
    		this.hintText = "";
    	} else {
    		this.hintText = this.getContext().getString(aResourceID);
    	}	
    	style();
    }
    
    public void setHintText(String aHint) {
    	this.hintText = aHint;
    	style();
    }
    
    public void setIconButtonDrawable(int aResourceID){
    	// A resource id of 0 removes the icon.
    	if (aResourceID == 0) {
    		this.iconButtonDrawable = null;
    	} else {
    		this.iconButtonDrawable = ContextCompat.getDrawable(this.getContext(), aResourceID);
    	}
    	style();
    }
    
    public CustomFontEditText getEditText(){
    	return this.editText;
    }

	public CustomFontTextInputLayout getTextInputLayout() {
		return this.textInputLayout;
	}

	public ImageView getIconButton(){
    	return this.iconButton;
    }

	private void init(AttributeSet attrs, int defStyle){

		//load the inflated view for this button
        inflate(getContext(), R.layout.view_edit_text_selector, this);
        // Together with onInterceptTouchEvent, this makes the whole view a click target.
        // FOCUS_BEFORE_DESCENDANTS lets this layout take focus ahead of the edit text.
        this.setClickable(true);
        this.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        
        //load views into class references
        this.editText = (CustomFontEditText)findViewById(R.id.view_edit_text_selector_edittext);
        this.textInputLayout = (CustomFontTextInputLayout) findViewById(R.id.view_edit_text_selector_textinputlayout);
        this.iconButton = (ImageView)findViewById(R.id.view_edit_text_selector_icon_button);
        
        //Load defaults from resource
        if(attrs != null){
            final TypedArray a = getContext().obtainStyledAttributes( attrs, com.pelvizo.companion.R.styleable.edit_text_selector, defStyle, 0);
            
            this.hintText = a.getString(1);
            this.iconButtonDrawable = a.getDrawable(0);
            
            a.recycle();
            
            final TypedArray b = getContext().obtainStyledAttributes( attrs, com.pelvizo.companion.R.styleable.brand, defStyle, 0);
            
            this.brand = FCABrandTools.getDefBrandFromInt(
            							b.getInt( 0,
            	                                PelvizoApp.getInstance().getCurrentBrand()));
            b.recycle();
        }
        else{
        	this.brand = PelvizoApp.getInstance().getCurrentBrand();
        }
        
        style();
		
	}
	
	private void style(){
		
		// The drawable must be set on iconButton before it is tinted below.
		this.iconButton.setImageDrawable(this.iconButtonDrawable);
		
		this.editText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
		this.editText.setHintTextColor(ContextCompat.getColor(getContext(), R.color.grey_4));

		//Hint Text
		if (!TextUtils.isEmpty(this.hintText)) {
			this.textInputLayout.setHint(this.hintText);
		} else {
			// The hint is set explicitly to empty so that a previous hint is cleared when the new
			// one is null or empty.
			this.textInputLayout.setHint("");
		}
		
		//style icon Button drawable and background
		if(this.iconButtonDrawable != null) {
			iconButton.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(this.brand)), PorterDuff.Mode.SRC_ATOP);
		}
	}

	public void setEditTextColor(int aColor){
		// These are private fields of TextInputLayout and must exist under these exact names. If
		// the second lookup fails, the default colour has already been changed. The single state
		// entry 0 matches every state, so one colour applies throughout.
		try {
			//change mDefaultTextColor
			Field mDefaultTextColor = TextInputLayout.class.getDeclaredField("mDefaultTextColor");
			mDefaultTextColor.setAccessible(true);
			mDefaultTextColor.set(textInputLayout, new ColorStateList(new int[][] { new int[] { 0 } },new int[] { aColor }));
			//change mFocusedTextColor
			Field mFocusedTextColor = TextInputLayout.class.getDeclaredField("mFocusedTextColor");
			mFocusedTextColor.setAccessible(true);
			mFocusedTextColor.set(textInputLayout, new ColorStateList(new int[][] { new int[] { 0 } },new int[] { aColor }));
			//refresh the edit text so the new colors apply
			editText.refreshDrawableState();

		} catch (Exception ex) {
			// The failure is only logged when the app instance exists.
			if (PelvizoApp.getInstance() != null) {
				PelvizoApp.getInstance().stacktrace("caught_exception", BrandedEditTextSelector.class.getName(), ex);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every touch goes to this view's own onTouchEvent, so the edit text and icon never
		// receive one.
		return true;//steal all touch events
	}
	
}
