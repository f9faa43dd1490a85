/* Stand-in for Glide's CenterCrop (see Glide.java): crops the middle square-ratio part to fill. */
package com.bumptech.glide.load.resource.bitmap;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;

public class CenterCrop implements Transformation<Bitmap> {
    @Override
    public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap source = resource.get();
        float scale = Math.max((float) outWidth / source.getWidth(), (float) outHeight / source.getHeight());
        int width = Math.min(source.getWidth(), Math.round(outWidth / scale));
        int height = Math.min(source.getHeight(), Math.round(outHeight / scale));
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
        return BitmapResource.obtain(Bitmap.createScaledBitmap(cropped, outWidth, outHeight, true), null);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Feeds only the short name, whereas Glide's CenterCrop feeds its fully qualified class
        // name, so the key bytes differ.
        messageDigest.update("CenterCrop".getBytes(CHARSET));
    }
}
