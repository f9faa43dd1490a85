/*
 * Camera error listener for CameraFragment's controller; onError is empty, so camera failures show
 * nothing to the user.
 */
package app.photo;

import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;

public class CameraFragmentCallback implements CameraErrorListener {

    public final CameraFragment fragment;

    public CameraFragmentCallback(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(CameraException e) {
    }

}
