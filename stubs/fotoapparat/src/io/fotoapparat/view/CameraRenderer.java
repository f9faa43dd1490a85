/*
 * Stand-in for Fotoapparat's CameraRenderer (see io.fotoapparat.Fotoapparat). showPreview is the
 * stand-in's own hook: the synthetic camera hands the renderer its preview frame (null = stopped).
 */
package io.fotoapparat.view;

import android.graphics.Bitmap;

import io.fotoapparat.parameter.ScaleType;

public interface CameraRenderer {
    void setScaleType(ScaleType scaleType);

    void showPreview(Bitmap frame);
}
