/* Stand-in for Fotoapparat's CameraException (see io.fotoapparat.Fotoapparat). */
package io.fotoapparat.exception.camera;

public class CameraException extends RuntimeException {
    public CameraException(String message) {
        super(message);
    }
}
