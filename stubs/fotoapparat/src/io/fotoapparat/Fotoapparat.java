/*
 * Stand-in for Fotoapparat 2.x (io.fotoapparat), which the registry does not serve: only the
 * members the app calls. There is no camera hardware here, so this "camera" is plain: while started
 * it shows a synthetic scene on its CameraView, and takePicture() captures that scene as a JPEG
 * frame (1280x960, the 4:3 frame of a back camera). Camera work runs on one background thread in
 * call order, as in the library; results are delivered on the main thread.
 */
package io.fotoapparat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import io.fotoapparat.characteristic.LensPosition;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.selector.LensPositionSelector;
import io.fotoapparat.view.CameraRenderer;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Fotoapparat {
    /** The lenses this device offers. */
    static final List<LensPosition> AVAILABLE_LENSES = Collections.singletonList(LensPosition.Back);
    static final Resolution FRAME_RESOLUTION = new Resolution(1280, 960);

    private final CameraRenderer renderer;
    private final ScaleType scaleType;
    private final LensPosition lensPosition;
    private final CameraErrorListener errorListener;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "fotoapparat");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Future<?>> pending = new ArrayList<>();
    private volatile boolean started;

    Fotoapparat(CameraRenderer renderer, ScaleType scaleType, LensPositionSelector selector, CameraErrorListener errorListener) {
        this.renderer = renderer;
        this.scaleType = scaleType;
        this.lensPosition = selector.select(AVAILABLE_LENSES);
        this.errorListener = errorListener;
    }

    public static FotoapparatBuilder with(Context context) {
        return new FotoapparatBuilder(context);
    }

    /** Opens the selected lens and starts the preview on the renderer. */
    public void start() {
        if (lensPosition == null) {
            errorListener.onError(new CameraException("No camera matches the selected lens position."));
            return;
        }
        started = true;
        renderer.setScaleType(scaleType);
        renderer.showPreview(scene(FRAME_RESOLUTION));
    }

    /** Cancels the camera work still queued, then stops the preview. */
    public void stop() {
        synchronized (pending) {
            for (Future<?> future : pending) {
                future.cancel(true);
            }
            pending.clear();
        }
        started = false;
        renderer.showPreview(null);
    }

    /** Captures the current frame. Fails (the results deliver null) when the camera is not started. */
    public PhotoResult takePicture() {
        final boolean running = started;
        Future<Photo> photo = submit(new Callable<Photo>() {
            @Override
            public Photo call() {
                if (!running) {
                    throw new IllegalStateException("Camera is not started.");
                }
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                scene(FRAME_RESOLUTION).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                return new Photo(jpeg.toByteArray(), 0);
            }
        });
        return new PhotoResult(photo);
    }

    /** Queues camera work on the camera thread. */
    public <T> Future<T> submit(Callable<T> work) {
        Future<T> future = executor.submit(work);
        synchronized (pending) {
            pending.removeIf(Future::isDone);
            pending.add(future);
        }
        return future;
    }

    /** The synthetic scene in front of the lens: a sky-to-ground gradient with the time on it. */
    static Bitmap scene(Resolution size) {
        Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0, 0, 0, size.height, Color.rgb(120, 170, 230), Color.rgb(90, 110, 80), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, size.width, size.height, paint);
        paint.setShader(null);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size.height / 12f);
        canvas.drawText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), size.width / 20f, size.height * 0.9f, paint);
        return bitmap;
    }

    /** A captured frame: JPEG bytes and the rotation to apply to them. */
    public static class Photo {
        public final byte[] encodedImage;
        public final int rotationDegrees;

        public Photo(byte[] encodedImage, int rotationDegrees) {
            this.encodedImage = encodedImage;
            this.rotationDegrees = rotationDegrees;
        }
    }
}
