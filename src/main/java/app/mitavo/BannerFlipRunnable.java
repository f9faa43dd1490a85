/*
 * Steps the banner ViewFlipper of a SystemMoreFragment by one child when run: forward for the
 * direction "left" (matched in any case) and back for any other direction, each with its own slide
 * animations. When the flipper cannot move that way, it plays the supplied animation on the
 * flipper instead of flipping.
 */
package app.mitavo;

import android.view.animation.Animation;
import android.widget.ViewFlipper;

import com.syvanor.mcarman.R;

public class BannerFlipRunnable implements Runnable {
    public final SystemMoreFragment fragment;
    public final String direction;
    public final Animation enterAnim;
    public final Animation exitAnim;

    public void run() {
        int i = fragment.bannerFlipper.getDisplayedChild();
        if (direction.equalsIgnoreCase("left")) {
            // Forward flipping happens only from child 0: with index 0 showing, showNext moves to
            // 1, but at index 1 or higher enterAnim plays instead, so this path never goes past
            // the second child.
            if (i < 1) {
                fragment.bannerFlipper.setInAnimation(
                    fragment.activity.getApplicationContext(),
                    R.anim.banner_enter);
                fragment.bannerFlipper.setOutAnimation(
                    fragment.activity.getApplicationContext(),
                    R.anim.banner_exit);
                fragment.bannerFlipper.showNext();
            }
            else
                fragment.bannerFlipper.startAnimation(enterAnim);
        }
        else if (i > 0) {
            // Backward flipping works from any index above 0; at index 0 the else branch plays
            // exitAnim and the displayed child stays the same.
            fragment.bannerFlipper.setInAnimation(
                fragment.activity.getApplicationContext(),
                R.anim.banner_popenter);
            fragment.bannerFlipper.setOutAnimation(
                fragment.activity.getApplicationContext(),
                R.anim.banner_popexit);
            fragment.bannerFlipper.showPrevious();
        } else {
            fragment.bannerFlipper.startAnimation(exitAnim);
        }
    }

    /**
     * The two animations are played only at the edges; run reads fragment.bannerFlipper and
     * fragment.activity on each call, so both must be set before it runs.
     */
    public BannerFlipRunnable(SystemMoreFragment switchFragment, String flowDirection, Animation enterAnimation, Animation exitAnimation) {
        fragment = switchFragment;
        direction = flowDirection;
        enterAnim = enterAnimation;
        exitAnim = exitAnimation;
    }
}
