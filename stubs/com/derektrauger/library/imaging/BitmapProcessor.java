// Stands in for derektrauger's imaging library BitmapProcessor (not served by any registry).
// Working replacement: draws a bitmap with rounded corners (used for the avatar).
package com.derektrauger.library.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

public class BitmapProcessor {

    private final Context context;

    public BitmapProcessor(Context context) {
        this.context = context;
    }

    /** A copy of the drawable's bitmap with corners rounded by radius dp. */
    public BitmapDrawable getRoundedCorners(BitmapDrawable drawable, int radius) {
        Bitmap src = drawable.getBitmap();
        if (src == null) return drawable;
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = radius * context.getResources().getDisplayMetrics().density;
        new Canvas(out).drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), r, r, paint);
        return new BitmapDrawable(context.getResources(), out);
    }
}
