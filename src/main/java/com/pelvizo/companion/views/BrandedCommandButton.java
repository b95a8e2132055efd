package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.BrandUtil;

/**
 * A vertical button with an icon above a label. Background 1 draws a filled circle behind the icon
 * and 2 an outlined one, in the brand's colours.
 */
public class BrandedCommandButton extends LinearLayout {
	String buttonText;
	int background;
	Drawable icon;
	int brand;

	ImageView imageView;
	TextView textView;
	
	public BrandedCommandButton(Context context) {
		super(context);
		init(null, 0);
	}
	
	/**
	 * @param context - Used to inflate widget
	 * @param attrs - The attribute set defining the view
	 */
	public BrandedCommandButton(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init(attrs, 0);
	}
	
	/**
	 * @param context - Used to inflate widget
	 * @param attrs - The attribute set defining the view
	 * @param defStyle - A reference to the style resources to apply to this widget
	 */	
	public BrandedCommandButton(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init(attrs, defStyle);
	}

	public void setText(String aText) {
		this.buttonText = aText;
		textView.setText(this.buttonText);
		// Apply the brand text colours, including the disabled state colour.
		textView.setTextColor(createTextColors());
		textView.setVisibility(VISIBLE);
	}
	
	public void setIcon(Drawable aIcon) {
		this.icon = aIcon;
		imageView.setImageDrawable(this.icon);
		style();
	}
	
	/**
	 * set the Icon background style
	 * @param aBackground - valid values:
	 * 		1 - filled circle
	 *		2 - outlined circle
	 */
	public void setIconBackground(int aBackground) {
		//Need to save this variable and use it when the enabled state changes
		this.background = aBackground;
	}
	
	/**
	 * setIconBackground only stores its value. The value reaches the drawables on the next
	 * style(), which this method and setIcon both run.
	 */
	public void setBrand(int aBrand) {
		this.brand = aBrand;
		//style the button
		style();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void init(AttributeSet attrs, int defStyle){
		
		this.setOrientation(VERTICAL); //draw the icon on top with the text below
		
		//Load defaults from resource
        if(attrs != null){
            final TypedArray a = getContext().obtainStyledAttributes( attrs, R.styleable.icon_button, defStyle, 0);
            
            this.buttonText = a.getString(2);
            this.icon = a.getDrawable(1);
            // The background defaults to 1, the filled circle.
            this.background = a.getInt(0, 1);

            a.recycle();
            
            final TypedArray b = getContext().obtainStyledAttributes( attrs, R.styleable.brand, defStyle, 0);
            
            this.brand = FCABrandTools.getDefBrandFromInt(
            							b.getInt( 0,
            	                                PelvizoApp.getInstance().getCurrentBrand()));
            b.recycle();
        }
        else{
        	this.brand = PelvizoApp.getInstance().getCurrentBrand();
        }
        
        //load the inflated view for this button
        inflate(getContext(), com.fiat.companion.R.layout.view_button_command, this);
        this.imageView = (ImageView)this.findViewById(com.fiat.companion.R.id.button_command_image);
        this.textView = (TextView)this.findViewById(com.fiat.companion.R.id.button_command_text);
        
        this.setClickable(true);	//allow touch events
        // The setEnabled override runs setImageEnabled, which needs imageView to be assigned
        // already.
        this.setEnabled(true);		//set enabled to true
        
        //hide the text view if it has not text
        if(TextUtils.isEmpty(this.buttonText)){
        	this.textView.setVisibility(GONE);
        }
        
        style();
	}

	private void style() {
		if(this.icon != null) {
			//add Image
			imageView.setImageDrawable(this.icon);
			//Add Background
			imageView.setBackground(createBackgroundSelector());
			//add color to foreground
			imageView.setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandForegroundTextColor(this.brand)));
			//set the enabled/pressed color of image icon
			this.setImageEnabled();
		}
		
		//check if there is text for button label
		if(!TextUtils.isEmpty(this.buttonText)) {
			//add textView
			this.textView.setText(this.buttonText);
			this.textView.setTextColor(createTextColors());
		}
	}
	
	/**
	 * create state list for background drawable
	 * @return StateListDrawable
	 */
	private StateListDrawable createBackgroundSelector() {
		//StateListDrawable is the code equivalent of an xml selector
		StateListDrawable stateListDrawable = new StateListDrawable();
		//create disabled background
		stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, createBackgroundDrawable(BrandUtil.getBrandColorMainDisabled(this.brand)));
		//create pressed background
		stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, createBackgroundDrawable(BrandUtil.getBrandColorMainPressed(this.brand)));
		//create enabled background
		stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, createBackgroundDrawable(BrandUtil.getBrandColorMain(this.brand)));
		
		// States match in insertion order and the first match wins. Disabled comes first, so a
		// disabled button never shows the pressed colour. Pressed comes before enabled, because a
		// pressed button is also enabled.
		return stateListDrawable;
	}
	
	/**
	 * 
	 * @param aColor - color resource for the circle
	 * @return GradientDrawable
	 */
	private GradientDrawable createBackgroundDrawable(int aColor){
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setShape(GradientDrawable.OVAL);
		
		// Any background value other than 1 or 2 leaves the oval with neither fill nor stroke.
		switch(this.background) {
			case 2:
				gradientDrawable.setStroke(
						getContext().getResources().getDimensionPixelSize(
								com.fiat.companion.R.dimen.element_outline_width_heavy),
						ContextCompat.getColor(getContext(),	aColor));
				break;
			case 1:
				gradientDrawable.setColor(ContextCompat.getColor(getContext(),	aColor));
				break;				
		}
		
		return gradientDrawable;
	}
	
	private ColorStateList createTextColors() {
		Context context = getContext();

		// The first matching row wins, in the same order as the background selector.
		int[][] states = new int[][]{
			new int[]{-android.R.attr.state_enabled},//state disabled
			new int[]{android.R.attr.state_pressed},//state pressed
			new int[]{android.R.attr.state_enabled},//state enabled
		};
		
		int[] colors = new int[]{
				ContextCompat.getColor(context, BrandUtil.getBrandColorMainDisabled(this.brand)),					//Grey for disabled buttons
				ContextCompat.getColor(context, BrandUtil.getBrandTextColor(this.brand)),			//Brand text for press
				ContextCompat.getColor(context, BrandUtil.getBrandTextColor(this.brand)),			//Brand text for enabled and not pressed
		};
		
		return new ColorStateList(states, colors);
	}

	private void setImageEnabled() {
		//nothing to tint without an icon or on a filled background
		if ((this.icon == null) || 
				this.background == 1) {
			return;
		}
		
		// Only icons that have a non-filled background get the enabled or disabled tint. A filled
		// background keeps the foreground filter set in style().
		if (this.isEnabled()) {
			// add color to foreground
			imageView.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(this.brand)), PorterDuff.Mode.SRC_ATOP);
		} else {
			//gray out image icon
			imageView.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandDisabledTextColor(this.brand)), PorterDuff.Mode.SRC_ATOP);
		}
	}
	
	//override onTouchEvent to enable/disable the image properly
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_MASK removes the pointer index bits, so multi-touch events still match these
		// cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				//check if we have an icon before running colorfilter
				if (this.icon != null) {
					//check that button is enabled and not activated
					if (!this.isEnabled() ||
							this.isActivated()) {break;}
					// The pressed tint applies only to the outlined background and is reapplied on
					// every move. ACTION_UP and every other action, including cancel, restore the
					// enabled tint.
					if (this.background == 2) {
						imageView.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMainPressed(this.brand)), PorterDuff.Mode.SRC_ATOP);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				//check if we have an icon before running colorfilter
				if (this.icon != null) {
					//check that button is enabled and not activated
					if (!this.isEnabled() ||
							this.isActivated()) {break;}
					if (this.background == 2) {
						imageView.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMainPressed(this.brand)), PorterDuff.Mode.SRC_ATOP);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				//reset the icon image color
				setImageEnabled();
				break;
			default:
				setImageEnabled();
				break;
		}
		
		// The superclass still handles the pressed state and clicks.
		return super.onTouchEvent(event);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		//set the enabled/pressed color of image icon
		setImageEnabled();
	}
	
}
