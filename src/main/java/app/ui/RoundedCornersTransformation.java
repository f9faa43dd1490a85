/*
 * Redraws a source bitmap onto a same-sized ARGB_8888 bitmap with chosen corners rounded, as a
 * Glide transformation. transform() paints through a BitmapShader, so each shape drawn shows the
 * source pixels at the same coordinates. Each cornerType draws rounded rectangles at the chosen
 * corners plus plain rectangles that square off the rest. updateDiskCacheKey, equals and hashCode
 * all depend on radius, margin and cornerType, so Glide can match cached results made with
 * identical settings.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class RoundedCornersTransformation implements com.bumptech.glide.load.Transformation<Bitmap> {
    private static final String ID = "com.syvanor.mcarman.common.CustomRoundedCornersTransformation";
    /**
     * Identifies this transformation in the digest written by updateDiskCacheKey(); changing ID
     * changes every key it produces.
     */
    public static final byte[] KEY_BYTES = ID.getBytes(com.bumptech.glide.load.Key.CHARSET);
    /**
     * Taken from Glide in the constructor; it supplies the output bitmap and takes it back through
     * the returned resource.
     */
    public com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool;
    /**
     * Inset in pixels on every side; the band between the edge and margin is never painted, so on
     * a freshly created bitmap it stays transparent.
     */
    public int margin;
    public int radius;
    /**
     * Set to radius * 2 only in the constructor; assigning radius later leaves it unchanged, so
     * the two must be updated together.
     */
    public int diameter;
    /**
     * Selects the shape in transform(): 1 rounds all corners, 2 to 15 pick the combinations noted
     * on each case, and any other value behaves like 1.
     */
    public int cornerType;

    public RoundedCornersTransformation(Context context, int radius, int margin, int cornerType){
        this.bitmapPool = com.bumptech.glide.Glide.get(context).getBitmapPool();
        this.radius = radius;
        this.diameter = radius * 2;
        this.margin = margin;
        this.cornerType = cornerType;
    }

    @Override
    public com.bumptech.glide.load.engine.Resource<Bitmap> transform(Context context, com.bumptech.glide.load.engine.Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap source = resource.get();

        // The output keeps the source's size; outWidth and outHeight are not used.
        int width = source.getWidth();
        int height = source.getHeight();

        // A bitmap of the same size is taken from the pool, with createBitmap as the fallback when
        // the pool gives null.
        Bitmap bitmap = this.bitmapPool.get(width, height, Bitmap.Config.ARGB_8888);

        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // CLAMP tiling with no matrix maps canvas coordinates straight onto source pixels, so
        // every shape below paints the matching part of the source rather than a solid colour.
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));

        // cornerType counts from 1 (1 = all corners); anything outside 1 to 15 falls to
        // default and rounds all four corners.
        switch (this.cornerType - 1){
            // With width 100, height 80, margin 5 and radius 10, this one rectangle spans (5,5) to
            // (95,75) with all four corners curved.
            case 0:
                // all corners
                canvas.drawRoundRect(new RectF(margin, margin, width - margin, height - margin), radius, radius, paint);
                break;
            // Same numbers: a 20-pixel rounded square at (5,5)-(25,25) gives the curved corner,
            // the strip (5,15)-(15,75) fills below it, and (15,5)-(95,75) covers the rest with
            // square corners, hiding the square's other three rounded corners.
            case 1:
                // top left
                canvas.drawRoundRect(new RectF(margin, margin, margin + diameter, margin + diameter), radius, radius, paint);
                canvas.drawRect(new RectF(margin, margin + radius, margin + radius, height - margin), paint);
                canvas.drawRect(new RectF(margin + radius, margin, width - margin, height - margin), paint);
                break;
            case 2:
                // top right
                canvas.drawRoundRect(new RectF(width - margin - diameter, margin, width - margin, margin + diameter), radius, radius, paint);
                canvas.drawRect(new RectF(margin, margin, width - margin - radius, height - margin), paint);
                canvas.drawRect(new RectF(width - margin - radius, margin + radius, width - margin, height - margin), paint);
                break;
            case 3:
                // bottom left
                canvas.drawRoundRect(new RectF(margin, height - margin - diameter, margin + diameter, height - margin), radius, radius, paint);
                canvas.drawRect(new RectF(margin, margin, margin + diameter, height - margin - radius), paint);
                canvas.drawRect(new RectF(margin + radius, margin, width - margin, height - margin), paint);
                break;
            case 4:
                // bottom right
                canvas.drawRoundRect(new RectF(width - margin - diameter, height - margin - diameter, width - margin, height - margin), radius, radius, paint);
                canvas.drawRect(new RectF(margin, margin, width - margin - radius, height - margin), paint);
                canvas.drawRect(new RectF(width - margin - radius, margin, width - margin, height - margin - radius), paint);
                break;
            // A rounded strip of height diameter, (5,5)-(95,25) in the example, has its lower
            // corners covered by the rectangle starting radius below the top, (5,15)-(95,75), so
            // only the top two stay curved.
            case 5:
                // top
                canvas.drawRoundRect(new RectF(margin, margin, (width - margin), margin + diameter), radius, radius, paint);
                canvas.drawRect(new RectF(margin, margin + radius, (width - margin), height - margin), paint);
                break;
            case 6:
                // bottom
                canvas.drawRoundRect(new RectF(margin, height - margin - diameter, (width - margin), height - margin), radius, radius, paint);
                canvas.drawRect(new RectF(margin, margin, (width - margin), height - margin - radius), paint);
                break;
            // Same pattern turned sideways: a rounded strip diameter wide down the left edge, with
            // the rectangle from margin + radius hiding its right-hand corners.
            case 7:
                // left
                canvas.drawRoundRect(new RectF(margin, margin, (margin + diameter), height - margin), radius, radius, paint);
                canvas.drawRect(new RectF(margin + radius, margin, (width - margin), height - margin), paint);
                break;
            case 8:
                // right
                canvas.drawRoundRect(new RectF(width - margin - diameter, margin, (width - margin), height - margin), radius, radius, paint);
                canvas.drawRect(new RectF(margin, margin, (width - margin - radius), height - margin), paint);
                break;
            // Bottom and right rounded strips give three curved corners; the third rectangle,
            // (5,5)-(85,65) in the example, stops radius short of the right and bottom edges and
            // supplies the square top-left corner.
            case 9:
                // all but top left
                canvas.drawRoundRect(new RectF(margin, height - margin - diameter, (width - margin), height - margin), radius, radius, paint);
                canvas.drawRoundRect(new RectF(width - margin - diameter, margin, (width - margin), height - margin), radius, radius, paint);
                canvas.drawRect(new RectF(margin, margin, (width - margin - radius), height - margin - radius), paint);
                break;
            case 10:
                // all but top right
                canvas.drawRoundRect(new RectF(margin, margin, (margin + diameter), height - margin), radius, radius, paint);
                canvas.drawRoundRect(new RectF(margin, height - margin - diameter, (width - margin), height - margin), radius, radius, paint);
                canvas.drawRect(new RectF(margin + radius, margin, (width - margin), height - margin - radius), paint);
                break;
            case 11:
                // all but bottom left
                canvas.drawRoundRect(new RectF(margin, margin, (width - margin), margin + diameter), radius, radius, paint);
                canvas.drawRoundRect(new RectF(width - margin - diameter, margin, (width - margin), height - margin), radius, radius, paint);
                canvas.drawRect(new RectF(margin, margin + radius, (width - margin - radius), height - margin), paint);
                break;
            // The rectangle starting at margin + radius on both axes squares off the bottom-right
            // corner that both rounded strips leave curved.
            case 12:
                // all but bottom right
                canvas.drawRoundRect(new RectF(margin, margin, (width - margin), margin + diameter), radius, radius, paint);
                canvas.drawRoundRect(new RectF(margin, margin, (margin + diameter), height - margin), radius, radius, paint);
                canvas.drawRect(new RectF(margin + radius, margin + radius, (width - margin), height - margin), paint);
                break;
            case 13:
                // top left and bottom right
                canvas.drawRoundRect(new RectF(margin, margin, (margin + diameter), margin + diameter), radius, radius, paint);
                canvas.drawRoundRect(new RectF(width - margin - diameter, height - margin - diameter, (width - margin), height - margin), radius, radius, paint);
                canvas.drawRect(new RectF(margin, margin + radius, (width - margin - diameter), height - margin), paint);
                canvas.drawRect(new RectF(margin + diameter, margin, (width - margin), height - margin - radius), paint);
                break;
            // Rounded squares sit at the top right and bottom left; in the example the rectangles
            // (5,5)-(85,65) and (15,15)-(95,75) square off the other two corners and cover the
            // inner corners of both squares.
            case 14:
                // top right and bottom left
                canvas.drawRoundRect(new RectF(width - margin - diameter, margin, (width - margin), margin + diameter), radius, radius, paint);
                canvas.drawRoundRect(new RectF(margin, height - margin - diameter, (margin + diameter), height - margin), radius, radius, paint);
                canvas.drawRect(new RectF(margin, margin, (width - margin - radius), height - margin - radius), paint);
                canvas.drawRect(new RectF(margin + radius, margin + radius, (width - margin), height - margin), paint);
                break;
            // Any cornerType outside 1 to 15, including 0 or negative values, lands here and draws
            // the same shape as case 0.
            default:
                canvas.drawRoundRect(new RectF(margin, margin, width - margin, height - margin), radius, radius, paint);
                break;
        }

        // Wrapping with the pool lets Glide return the output bitmap to that pool when the
        // resource is released.
        return com.bumptech.glide.load.resource.bitmap.BitmapResource.obtain(bitmap, this.bitmapPool);
    }

    /**
     * The key covers ID, radius, margin and cornerType, each as 4 big-endian bytes (radius 8 adds
     * 00 00 00 08).
     */
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(KEY_BYTES);
        // Twelve bytes hold exactly the three ints; adding another field to the key needs a larger
        // buffer and a matching change in equals and hashCode.
        messageDigest.update(ByteBuffer.allocate(12).putInt(this.radius).putInt(this.margin).putInt(this.cornerType).array());
    }

    /**
     * Equality, hashCode and the digest all depend on radius, margin and cornerType and must stay in step.
     */
    @Override
    public boolean equals(Object o) {
        // bitmapPool is not compared and diameter follows from radius, so instances built from
        // different contexts with the same three values are equal.
        return o instanceof RoundedCornersTransformation && ((RoundedCornersTransformation) o).radius == this.radius
                && ((RoundedCornersTransformation) o).margin == this.margin
                && ((RoundedCornersTransformation) o).cornerType == this.cornerType;
    }

    /**
     * The constant is a fixed starting value and int arithmetic wraps on overflow: radius 8,
     * margin 0 and cornerType 1 give ((-2011202364 + 8) * 31 + 0) * 31 + 1 = -30180915.
     */
    @Override
    public int hashCode() {
        // Equal radius, margin and cornerType give equal hashes.
        return ((-2011202364 + this.radius) * 31 + this.margin) * 31 + this.cornerType;
    }
}
