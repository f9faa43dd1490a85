/*
 * When the fade-in/fade-out sequence ends, sets CameraFragment's shutter overlay to GONE, so it
 * stays hidden until the next capture shows it again.
 */
package app.photo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class ShutterAnimationListener extends AnimatorListenerAdapter {

    public final CameraFragment fragment;

    public ShutterAnimationListener(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        fragment.shutterView.setVisibility(View.GONE);
    }

}
