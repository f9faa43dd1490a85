package app.photo;

/**
 * Holds the fragment for the camera builder and adds no behaviour of its own.
 */
public class CameraFragmentCallback implements a.a.p.a_2 {

    public final CameraFragment fragment;

    public CameraFragmentCallback(CameraFragment fragment) {
        this.fragment = fragment;
    }

}
