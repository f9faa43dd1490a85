/* Stand-in for Glide's RequestBuilder (see Glide.java): loads its source into an ImageView. */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.request.BaseRequestOptions;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public class RequestBuilder<T> extends BaseRequestOptions<RequestBuilder<T>> {
    /** The last request per view, so a recycled row shows only its newest picture. */
    private static final Map<ImageView, RequestBuilder<?>> latest = new WeakHashMap<>();
    private final Context context;
    private Object source;

    RequestBuilder(Context context) {
        this.context = context;
    }

    public RequestBuilder<T> load(String url) {
        source = url;
        return this;
    }

    public RequestBuilder<T> load(Integer resourceId) {
        source = resourceId;
        return this;
    }

    public RequestBuilder<T> load(Uri uri) {
        source = uri;
        return this;
    }

    public RequestBuilder<T> apply(BaseRequestOptions<?> options) {
        copyFrom(options);
        return this;
    }

    public void into(final ImageView view) {
        synchronized (latest) {
            latest.put(view, this);
        }
        // A resource id is set at once on the calling thread, with no placeholder, error image or
        // transformations, whereas Glide loads it like any other source and transforms it.
        if (source instanceof Integer) {
            view.setImageResource((Integer) source);
            return;
        }
        if (placeholderId != 0) view.setImageResource(placeholderId);
        final Handler main = new Handler(Looper.getMainLooper());
        // Each request gets its own new thread, not tied to any lifecycle, unlike Glide's shared
        // executors bound to the owning Activity or Fragment.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = transformed(decode());
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (latest) {
                            if (latest.get(view) != RequestBuilder.this) return;
                        }
                        if (bitmap != null) view.setImageBitmap(bitmap);
                        else if (errorId != 0) view.setImageResource(errorId);
                    }
                });
            }
        }, "glide-stand-in").start();
    }

    static void forget(ImageView view) {
        synchronized (latest) {
            latest.remove(view);
        }
    }

    private Bitmap decode() {
        try {
            if (source instanceof Uri) {
                try (InputStream in = context.getContentResolver().openInputStream((Uri) source)) {
                    return BitmapFactory.decodeStream(in);
                }
            }
            String path = source == null ? "" : source.toString();
            if (path.startsWith("http://") || path.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    connection.disconnect();
                }
            }
            if (path.startsWith("file://")) path = path.substring(7);
            return path.equals("") ? null : BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            return null;
        }
    }

    private Bitmap transformed(Bitmap bitmap) {
        if (bitmap == null) return null;
        for (Transformation<Bitmap> transformation : transformations) {
            // Passes the bitmap's own size as the output size, whereas Glide passes the target
            // view's size.
            bitmap = transformation.transform(context, BitmapResource.obtain(bitmap, Glide.get(context).getBitmapPool()),
                    bitmap.getWidth(), bitmap.getHeight()).get();
        }
        return bitmap;
    }
}
