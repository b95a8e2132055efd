/*
 * Shows the image at the "arg_url" intent extra full screen in a zoomable TouchImageView, with a
 * loading layout visible while Glide fetches it. Zoom is capped at 2.5x, and both the close icon
 * and a fast downward fling finish the activity. Once the image loads, a CustomTarget sets the
 * drawable on the view directly and resets zoom to 1.
 */
package com.pelvizo.companion.components;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.fiat.companion.R;
import com.pelvizo.companion.base.DebugLoggingActivity;

public class URLPhotoFullScreenViewActivity extends DebugLoggingActivity {
    private TouchImageView photo;
    private ImageView close;
    private LinearLayout loadingLayout;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url_photo_fullscreen);

        if (getIntent() != null) {
            url = getIntent().getStringExtra("arg_url");
        }

        loadingLayout = (LinearLayout) findViewById(R.id.activity_photo_fullscreen_photo_loading_layout);

        photo = (TouchImageView) findViewById(R.id.activity_url_photo_fullscreen_photo);
        photo.setMaxZoom(2.5f);
        photo.setCallback(new TouchImageView.TouchImageViewGestureCallback() {
            @Override
            public void flingGesture(float velocityX, float velocityY) {
                // Only a fling faster than 5000 in Y that also exceeds the X velocity closes the
                // screen. For example, velocityY 6000 with velocityX 2000 closes it, while
                // velocityY 6000 with velocityX 7000 does not, nor does any upward fling, whose Y
                // velocity is negative.
                if (velocityY > 5000 && velocityY > velocityX) {
                    URLPhotoFullScreenViewActivity.this.finish();
                }
            }
        });

        close = (ImageView) findViewById(R.id.activity_url_photo_fullscreen_close);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                URLPhotoFullScreenViewActivity.this.finish();
            }
        });

        // With no URL the loading layout is never shown and the photo stays empty.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        loadingLayout.setVisibility(View.VISIBLE);

        Glide.with(this)
                .load(url)
                .fitCenter()
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide carry on its usual failure handling. The
                        // loading indicator is hidden on this path too.
                        loadingLayout.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        loadingLayout.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        // Setting the drawable by hand and resetting zoom to 1 makes each loaded
                        // image start unzoomed.
                        photo.setImageDrawable(resource);
                        photo.setZoom(1.0f);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }
                });
    }

}
