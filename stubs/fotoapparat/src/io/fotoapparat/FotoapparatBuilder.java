/* Stand-in for Fotoapparat's FotoapparatBuilder (see Fotoapparat.java). */
package io.fotoapparat;

import android.content.Context;

import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.selector.LensPositionSelector;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.view.CameraRenderer;

public class FotoapparatBuilder {
    /**
     * The context is kept but never used in this stub, whereas the library opens the device camera
     * through it.
     */
    private final Context context;
    private CameraRenderer renderer;
    private ScaleType scaleType = ScaleType.CenterCrop;
    private LensPositionSelector lensPositionSelector = LensPositionSelectorsKt.back();
    private CameraErrorListener cameraErrorListener = new CameraErrorListener() {
        @Override
        public void onError(io.fotoapparat.exception.camera.CameraException e) {
        }
    };

    FotoapparatBuilder(Context context) {
        this.context = context;
    }

    public FotoapparatBuilder into(CameraRenderer renderer) {
        this.renderer = renderer;
        return this;
    }

    public FotoapparatBuilder previewScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    public FotoapparatBuilder lensPosition(LensPositionSelector selector) {
        this.lensPositionSelector = selector;
        return this;
    }

    public FotoapparatBuilder cameraErrorCallback(CameraErrorListener listener) {
        this.cameraErrorListener = listener;
        return this;
    }

    public Fotoapparat build() {
        if (renderer == null) {
            throw new IllegalStateException("CameraRenderer is mandatory.");
        }
        return new Fotoapparat(renderer, scaleType, lensPositionSelector, cameraErrorListener);
    }
}
