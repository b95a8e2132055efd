/*
 * A full-screen overlay that covers its area with translucent white, centers a 100 dp branded
 * spinner, consumes clicks and starts hidden. show makes it visible and starts a one-second
 * minimum display time. hide asks to hide, and it hides only once both hideCommanded and
 * minimumShowTimePassed are set, whichever comes last calling tryHide. A listener passed to hide
 * is called right away if hiding happens at once, or stored and called when the deferred hide
 * finishes.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.Util;

public class FullPageBrandedProgress extends RelativeLayout {
    public static final String TAG = FullPageBrandedProgress.class.getCanonicalName();
    BrandedCircularProgressSpinner progressGif;
    int brand;
    HideListener hideListener;

    /**
     * Set by hide; cleared on each new show.
     */
    boolean hideCommanded;
    /**
     * Set by the one-second timer posted in show.
     */
    boolean minimumShowTimePassed;

    public interface HideListener{
        void onTryHideSuccessful();
    }

    public FullPageBrandedProgress(Context context) {
        super(context);
        init(null, 0);
    }

    public FullPageBrandedProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FullPageBrandedProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public void setBrand(int newBrand){
        brand = newBrand;
        progressGif.setBrand(brand);
    }

    private void init(AttributeSet attrs, int defStyle){
        if(attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.brand, defStyle, 0);
            // The brand attribute defaults to the app's current brand, and the raw int is mapped
            // through getDefBrandFromInt.
            brand = FCABrandTools.getDefBrandFromInt(a.getInt(0, PelvizoApp.getInstance().getCurrentBrand()));
            a.recycle();
        }else{
            brand = PelvizoApp.getInstance().getCurrentBrand();
        }

        setBackgroundColor(ContextCompat.getColor(getContext(), com.fiat.companion.R.color.translucent_white));

        progressGif = new BrandedCircularProgressSpinner(new ContextThemeWrapper(getContext(), com.fiat.companion.R.style.Full_Page_Progress), null, 0);

        int size = Util.dpToPx(getContext(), 100);
        RelativeLayout.LayoutParams progressLp = new RelativeLayout.LayoutParams(size, size);
        progressLp.addRule(RelativeLayout.CENTER_IN_PARENT);

        progressGif.setLayoutParams(progressLp);

        // set clickable to consume all click events on this view.
        setClickable(true);

        addView(progressGif);
        setVisibility(GONE);

        minimumShowTimePassed = false;
        hideCommanded = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reapplies the centering rule on the spinner's layout params each time the view is
        // attached.
        RelativeLayout.LayoutParams progressLp = (LayoutParams) progressGif.getLayoutParams();
        progressLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressGif.setLayoutParams(progressLp);
    }

    /**
     * Returning while already visible keeps repeated show calls from restarting the minimum-time
     * timer.
     */
    public void show(){
        if(getVisibility() == VISIBLE)
            return;

        minimumShowTimePassed = false;
        hideCommanded = false;
        setVisibility(VISIBLE);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                minimumShowTimePassed = true;
                tryHide();
            }
        }, 1000);
    }

    public void hide(){
        hideCommanded = true;
        tryHide();
    }

    public void hide(HideListener listener){
        hideCommanded = true;
        tryHide(listener);
    }

    private void tryHide(){
        tryHide(null);
    }

    /**
     * Already gone: the listener is called at once. Ready: the passed listener wins over a stored
     * one, and the stored one is then dropped. Not ready: a non-null listener replaces any stored
     * one. Example: show at 0 ms, hide(l) at 200 ms stores l; at 1000 ms the timer calls
     * tryHide(null), which hides and calls l.
     */
    private void tryHide(HideListener listener){
        if(getVisibility() == GONE) {
            if(listener != null){
                listener.onTryHideSuccessful();
            }
            return;
        }

        if(hideCommanded && minimumShowTimePassed) {
            setVisibility(GONE);
            if (listener != null){
                listener.onTryHideSuccessful();
            } else if(hideListener != null){
                hideListener.onTryHideSuccessful();
            }
            hideListener = null;
        }else if(listener != null){
            this.hideListener = listener;
        }
    }
}
