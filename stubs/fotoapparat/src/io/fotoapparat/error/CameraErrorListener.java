/* Stand-in for Fotoapparat's CameraErrorListener (see io.fotoapparat.Fotoapparat). */
package io.fotoapparat.error;

import io.fotoapparat.exception.camera.CameraException;

public interface CameraErrorListener {
    void onError(CameraException e);
}
