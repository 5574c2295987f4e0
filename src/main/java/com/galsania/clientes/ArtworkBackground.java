/*
 * Draws a bitmap as a zoomed, centred cover inside a rounded rectangle and darkens it with a
 * vertical gradient. onBoundsChange precomputes the clip path, crop matrix and gradient, and draw
 * reuses them, so bounds must be set before drawing.
 */
package com.galsania.clientes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class ArtworkBackground extends Drawable {
    private final Bitmap bitmap;
    private final float radius;
    private final boolean compact;
    private final Paint image = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF source = new RectF();
    private final RectF target = new RectF();
    private final Matrix matrix = new Matrix();
    private final Path clip = new Path();

    public ArtworkBackground(Bitmap bitmap, float radius, boolean compact) {
        this.bitmap = bitmap;
        this.radius = radius;
        this.compact = compact;
    }

    @Override protected void onBoundsChange(Rect bounds) {
        target.set(bounds); clip.reset(); clip.addRoundRect(target, radius, radius, Path.Direction.CW);
        if (bitmap != null) {
            // The cover scale is multiplied by 1.35 to crop further in. For 400x200 bounds and an
            // 800x800 bitmap, the scale is max(0.5, 0.25) x 1.35 = 0.675, so the source window is
            // about 593x296 bitmap pixels centred on the image.
            float scale = Math.max(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight()) * 1.35f;
            float width = bounds.width() / scale, height = bounds.height() / scale;
            source.set((bitmap.getWidth() - width)/2f, (bitmap.getHeight() - height)/2f,
                    (bitmap.getWidth() + width)/2f, (bitmap.getHeight() + height)/2f);
            matrix.setRectToRect(source, target, Matrix.ScaleToFit.FILL);
        }
        // The end point stays at least one pixel below the start, so a zero-height bounds still
        // gives the gradient two distinct points.
        shade.setShader(new LinearGradient(0, bounds.top, 0, Math.max(bounds.top + 1, bounds.bottom),
                compact ? new int[]{0xC4101412, 0xE0101412} : new int[]{0xB8101213, 0xE8101213}, null, Shader.TileMode.CLAMP));
    }

    @Override public void draw(Canvas canvas) {
        // The solid fill keeps the shape dark when there is no bitmap or it has been recycled;
        // restoring to the saved count removes the clip again.
        int save = canvas.save(); canvas.clipPath(clip); canvas.drawColor(0xFF141414);
        if (bitmap != null && !bitmap.isRecycled()) canvas.drawBitmap(bitmap, matrix, image);
        canvas.drawRect(target, shade); canvas.restoreToCount(save);
    }

    /**
     * Alpha and colour filter change only the bitmap paint, not the shade.
     */
    @Override public void setAlpha(int alpha) { image.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { image.setColorFilter(colorFilter); invalidateSelf(); }
    @Override public int getOpacity() { return radius > 0 ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE; }
}
