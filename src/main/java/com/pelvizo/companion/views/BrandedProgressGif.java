/*
 * Draws an indeterminate progress spinner as a single round-capped arc stroked over whatever the
 * image view itself draws, in the brand's main colour. Two endlessly repeating animators push
 * values through the two Property objects into the angle and sweep fields, and each setter
 * invalidates so that draw() rebuilds the arc from those shared fields on every frame. Each time
 * the sweep animation repeats, the view flips between a phase where the arc grows and one where
 * its tail catches up. Attaching or becoming visible starts both animators, and detaching or
 * hiding cancels them, with mRunning keeping start and stop from running twice.
 */
package com.pelvizo.companion.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.BrandUtil;

public class BrandedProgressGif extends AppCompatImageView {
    protected static final Interpolator ANGLE_INTERPOLATOR = new LinearInterpolator();
    protected static final Interpolator SWEEP_INTERPOLATOR = new AccelerateDecelerateInterpolator();
    protected int brand;

    /**
     * The increment value for the current rotation angle.
     */
    protected float mCurrentGlobalAngleOffset;

    /**
     * The current rotation angle of the progress arc.
     */
    protected float mCurrentGlobalAngle;

    /**
     * The current sweep angle of the progress arc.
     */
    protected float mCurrentSweepAngle;

    /**
     * The Paint object to interact with the canvas.
     */
    protected Paint mPaint;

    /**
     * Arc rectangle, inset by half the stroke width in onSizeChanged; it stays empty until the
     * first size change.
     */
    protected final RectF fBounds = new RectF();

    protected ObjectAnimator mObjectAnimatorSweep;

    protected ObjectAnimator mObjectAnimatorAngle;

    /**
     * True while the arc is growing and false while it shrinks; toggleAppearingMode flips it on
     * every sweep repeat.
     */
    protected boolean mModeAppearing = false;

    /**
     * Holds colour resource ids, not packed colours, since they are resolved through
     * ContextCompat.getColor; all four entries are the same brand colour.
     */
    protected int[] mColors;

    protected int mCurrentColorIndex;

    protected int mNextColorIndex;

    /**
     * Guards innerStart and innerStop, so attach, visibility and detach callbacks can arrive in
     * any order without restarting or double-cancelling the animators.
     */
    protected boolean mRunning;

    public BrandedProgressGif(Context context) {
        this(context, null);
    }

    public BrandedProgressGif(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrandedProgressGif(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by position in the styleable, and any missing one falls back to a
        // dimension or integer resource.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressView, defStyle, 0);
        mBorderWidth = a.getDimension(1, getResources().getDimension(com.fiat.companion.R.dimen.circular_default_border_width));
        angleAnimatorDuration = a.getInt(0, getResources().getInteger(com.fiat.companion.R.integer.circular_default_angleAnimationDurationMillis));
        sweepAnimatorDuration = a.getInt(4, getResources().getInteger(com.fiat.companion.R.integer.circular_default_sweepAnimationDuration));
        minSweepAngle = a.getInt(3, getResources().getInteger(com.fiat.companion.R.integer.circular_default_miniSweepAngle));

        // Without attributes the brand comes straight from the app; with them, the brand attribute
        // (defaulting to the app brand) is mapped through FCABrandTools.
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.brand, defStyle, 0);
            brand = FCABrandTools.getDefBrandFromInt(ta.getInt(0, PelvizoApp.getInstance().getCurrentBrand()));
            ta.recycle();
        }
        else {
            brand = PelvizoApp.getInstance().getCurrentBrand();
        }


        a.recycle();

        // The paint needs mBorderWidth and brand, and the animators need the durations and
        // minSweepAngle, so both calls must follow the attribute reads; the Property fields are
        // already built by field initialisation.
        setUpPaintColors();

        setupAnimations();
    }

    /**
     * Init the colors for the paint.
     */
    protected final void setUpPaintColors() {
        mColors = new int[4];
        mColors[0] = BrandUtil.getBrandColorMain(brand);
        mColors[1] = mColors[0];
        mColors[2] = mColors[0];
        mColors[3] = mColors[0];

        mCurrentColorIndex = 0;
        mNextColorIndex = 1;

        // init paint
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mBorderWidth);
        // The paint colour is set only here, from the current index, so the index changes in
        // toggleAppearingMode do not reach the paint until this method runs again.
        mPaint.setColor(ContextCompat.getColor(getContext(), mColors[mCurrentColorIndex]));
    }

    //uses inner logic only
    protected void innerStart() {
        if (isRunning()) {
            return;
        }

        mRunning = true;
        mObjectAnimatorAngle.start();
        mObjectAnimatorSweep.start();
        invalidate();
    }

    /**
     * Rebuilds the paint with the new brand colour and the current border width; the running
     * animators are kept.
     */
    public void setBrand(int brand) {
        this.brand = brand;
        setUpPaintColors();
    }

    /**
     * Only stores the value; the paint picks it up the next time setUpPaintColors runs, and the
     * bounds at the next size change.
     */
    public void setBorderWidth(float borderWidth) {
        mBorderWidth = borderWidth;
    }

    /**
     * Stops the animation.
     */
    protected void innerStop() {
        if (!isRunning()) {
            return;
        }

        mRunning = false;
        mObjectAnimatorAngle.cancel();
        mObjectAnimatorSweep.cancel();
        invalidate();
    }

    /**
     * @return true if the animation is currently running, false otherwise.
     */
    protected boolean isRunning() {
        return mRunning;
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Any state other than VISIBLE, whether INVISIBLE or GONE, stops the animators.
        if (visibility == VISIBLE) {
            innerStart();
        } else {
            innerStop();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        innerStart();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        innerStop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The stroke is centred on the arc path, so insetting by half the border width plus half a
        // pixel keeps it inside the view; for example w = 100 and a border of 8 give left 4.5 and
        // right 95.5.
        super.onSizeChanged(w, h, oldw, oldh);

        // set the bounds for our arc
        fBounds.left = mBorderWidth /2 + .5f;
        fBounds.right = w - mBorderWidth /2 - .5f;
        fBounds.top = mBorderWidth /2 + .5f;
        fBounds.bottom = h - mBorderWidth /2 - .5f;
    }

    protected int minSweepAngle;

    protected int angleAnimatorDuration;

    protected int sweepAnimatorDuration;

    protected float mBorderWidth;

    /**
     * <p>
     * Calls {@link #onDraw(android.graphics.Canvas)} and then draws the progress arc.
     * </p>
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
        // draw the progress background
        super.draw(canvas);

        float startAngle;
        float sweepAngle;

        // With minSweepAngle 20 the sweep runs from 0 to 320: while appearing, the arc grows from
        // 20 to 340 degrees with a fixed head, and while disappearing, its start moves forward by
        // the sweep as its length falls from 340 back to 20.
        if (mModeAppearing) {
            startAngle = mCurrentGlobalAngle - mCurrentGlobalAngleOffset;
            sweepAngle = mCurrentSweepAngle + minSweepAngle;
        } else {
            startAngle = mCurrentGlobalAngle - mCurrentGlobalAngleOffset + mCurrentSweepAngle;
            sweepAngle = 360 - mCurrentSweepAngle - minSweepAngle;
        }

        canvas.drawArc(fBounds, startAngle, sweepAngle, false, mPaint);
    }

    /**
     * Lets the angle animator drive the field through the getter and setter, so each frame
     * triggers a redraw.
     */
    protected Property<BrandedProgressGif, Float> mAngleProperty = new Property<BrandedProgressGif, Float>(Float.class, "angle") {
        @Override
        public Float get(BrandedProgressGif object) {
            return object.getCurrentGlobalAngle();
        }

        @Override
        public void set(BrandedProgressGif object, Float value) {
            object.setCurrentGlobalAngle(value);
        }
    };

    protected Property<BrandedProgressGif, Float> mSweepProperty = new Property<BrandedProgressGif, Float>(Float.class, "arc") {
        @Override
        public Float get(BrandedProgressGif object) {
            return object.getCurrentSweepAngle();
        }

        @Override
        public void set(BrandedProgressGif object, Float value) {
            object.setCurrentSweepAngle(value);
        }
    };

    /**
     * Runs on every sweep repeat. On entering the appearing phase, the offset moves by twice
     * minSweepAngle so the short arc does not jump. With min 20, the last disappearing start is
     * angle - offset + 320, and the first appearing start is angle - (offset + 40), the same
     * direction modulo 360. The colour indexes also step forward and wrap at four.
     */
    protected void toggleAppearingMode() {
        mModeAppearing = !mModeAppearing;
        if (mModeAppearing) {
            mCurrentColorIndex = ++mCurrentColorIndex % mColors.length;
            mNextColorIndex = ++mNextColorIndex % mColors.length;
            mCurrentGlobalAngleOffset = (mCurrentGlobalAngleOffset + minSweepAngle * 2) % 360;
        }
    }

    protected final void setupAnimations() {
        // With only an end value given, the animator reads the start value from the property when
        // it starts; the angle then turns linearly to 360 and restarts forever.
        mObjectAnimatorAngle = ObjectAnimator.ofFloat(this, mAngleProperty, 360f);
        mObjectAnimatorAngle.setInterpolator(ANGLE_INTERPOLATOR);
        mObjectAnimatorAngle.setDuration(angleAnimatorDuration);
        mObjectAnimatorAngle.setRepeatMode(ObjectAnimator.RESTART);
        mObjectAnimatorAngle.setRepeatCount(ValueAnimator.INFINITE);

        // Ends at 360 minus twice the minimum, so the arc, padded by minSweepAngle in draw(),
        // never reaches a full circle or shrinks below minSweepAngle.
        mObjectAnimatorSweep = ObjectAnimator.ofFloat(this, mSweepProperty, 360 - minSweepAngle * 2);
        mObjectAnimatorSweep.setInterpolator(SWEEP_INTERPOLATOR);
        mObjectAnimatorSweep.setDuration(sweepAnimatorDuration);
        mObjectAnimatorSweep.setRepeatMode(ObjectAnimator.RESTART);
        mObjectAnimatorSweep.setRepeatCount(ValueAnimator.INFINITE);

        mObjectAnimatorSweep.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {
            }

            // Each repeat of the sweep animator marks a phase change between growing and
            // shrinking.
            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {
                BrandedProgressGif.this.toggleAppearingMode();
            }
        });
    }
    public void setCurrentGlobalAngle(float currentGlobalAngle) {
        mCurrentGlobalAngle = currentGlobalAngle;
        invalidate();
    }

    public float getCurrentGlobalAngle() {
        return mCurrentGlobalAngle;
    }

    /**
     * Set the current sweep angle of the arc.
     *
     * @param currentSweepAngle The new angle of the arc
     */
    public void setCurrentSweepAngle(float currentSweepAngle) {
        mCurrentSweepAngle = currentSweepAngle;
        invalidate();
    }

    /**
     * Get the current sweep angle of the progress arc.
     *
     * @return sweep angle of the arc
     */
    public float getCurrentSweepAngle() {
        return mCurrentSweepAngle;
    }
}
