/* Stand-in for Fotoapparat's CameraView (see io.fotoapparat.Fotoapparat): shows the preview frame. */
package io.fotoapparat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import io.fotoapparat.parameter.ScaleType;

public class CameraView extends FrameLayout implements CameraRenderer {
    private final ImageView previewView;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
        // Shows the still bitmap handed over by showPreview in an ImageView, whereas the library's
        // CameraView shows the live camera stream on a TextureView.
        previewView = new ImageView(context);
        previewView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(previewView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setScaleType(final ScaleType scaleType) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                previewView.setScaleType(scaleType == ScaleType.CenterInside ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
            }
        });
    }

    @Override
    public void showPreview(final Bitmap frame) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                previewView.setImageBitmap(frame);
            }
        });
    }

    private void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else post(action);
    }
}
