/*
 * A Glide bitmap transformation that clips an image to a rectangle with rounded corners, using a
 * radius from a dimension resource. It draws an opaque rounded rectangle into a bitmap of the
 * output size, then draws the source with SRC_IN so only the pixels inside that shape are kept.
 * Every instance compares equal and hashes alike, so Glide treats any two of them as the same
 * transformation.
 */
package com.pelvizo.companion.viewmanagement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.fiat.companion.R;

import java.security.MessageDigest;

public class RoundedCornersTransformation extends BitmapTransformation {

    Context context;

    /**
     * Constructor.
     */
    public RoundedCornersTransformation(Context context) {
        super();

        this.context = context;
    }

    @Override
    protected Bitmap transform(BitmapPool bitmapPool, Bitmap bitmap, int outWidth, int outHeight) {

        // Tries to reuse a bitmap from Glide's pool and allocates a new one only when the pool has
        // none of this size.
        Bitmap output = bitmapPool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);

        if (output == null) {
            output = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        }

        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, outWidth, outHeight);
        final RectF rectF = new RectF(rect);
        final float roundSize = context.getResources().getDimensionPixelSize(R.dimen.element_radius_xs);

        paint.setAntiAlias(true);
        // Clears the bitmap to fully transparent, since a pooled bitmap can still hold pixels from
        // an earlier use, and the corners must stay transparent.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, roundSize, roundSize, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Source and destination use the same output-sized rectangle, so the input is drawn
        // unscaled. Its top-left area of outWidth by outHeight is what appears.
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }

    @Override
    public boolean equals(Object obj) {
        // Any two instances are equal whatever context they hold, which matches the constant
        // hashCode below.
        return obj instanceof RoundedCornersTransformation;
    }

    @Override
    public int hashCode() {
        return RoundedCornersTransformation.class.getName().hashCode();
    }
}
