/*
 * Stand-in for Glide (com.bumptech.glide), which the registry does not serve: only the members
 * the app calls. It really loads a web address, file, content Uri or drawable into an ImageView,
 * off the main thread, with the requested transformations; it keeps no cache.
 */
package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public class Glide {
    private static Glide glide;
    private final Context context;
    private final BitmapPool bitmapPool = new BitmapPool() {
        @Override
        public Bitmap get(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }
    };

    private Glide(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized Glide get(Context context) {
        if (glide == null) glide = new Glide(context);
        return glide;
    }

    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }

    public static RequestManager with(Activity activity) {
        return new RequestManager(activity);
    }

    public static RequestManager with(Fragment fragment) {
        return new RequestManager(fragment.requireContext());
    }

    public BitmapPool getBitmapPool() {
        return bitmapPool;
    }

    /** Nothing is cached, so there is nothing to clear or trim. */
    public void clearMemory() {
    }

    public void clearDiskCache() {
    }

    public void trimMemory(int level) {
    }
}
