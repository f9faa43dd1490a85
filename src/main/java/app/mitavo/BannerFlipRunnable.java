package app.mitavo;

import android.view.animation.Animation;
import android.widget.ViewFlipper;

import com.syvanor.mcarman.R;

/**
 * Moves the banner flipper of a SystemMoreFragment one step in the given direction. At the end of
 * its range it plays a fallback animation in place instead.
 */
public class BannerFlipRunnable implements Runnable {
    public final SystemMoreFragment bannerSwitcher;
    public final String direction;
    public final Animation enterAnim;
    public final Animation exitAnim;

    public void run() {
        int i = bannerSwitcher.bannerFlipper.getDisplayedChild();
        // "left", in any case, advances only from child 0; from any later child it plays
        // enterAnim. Any other direction goes back from any child above 0, and otherwise plays
        // exitAnim.
        if (direction.equalsIgnoreCase("left")) {
            if (i < 1) {
                // The in and out animations must be set before showNext, because the flipper
                // applies them at the moment the child changes.
                bannerSwitcher.bannerFlipper.setInAnimation(
                    bannerSwitcher.activity.getApplicationContext(),
                    R.anim.banner_enter);
                bannerSwitcher.bannerFlipper.setOutAnimation(
                    bannerSwitcher.activity.getApplicationContext(),
                    R.anim.banner_exit);
                bannerSwitcher.bannerFlipper.showNext();
            }
            else
                bannerSwitcher.bannerFlipper.startAnimation(enterAnim);
        }
        else if (i > 0) {
            bannerSwitcher.bannerFlipper.setInAnimation(
                bannerSwitcher.activity.getApplicationContext(),
                R.anim.banner_popenter);
            bannerSwitcher.bannerFlipper.setOutAnimation(
                bannerSwitcher.activity.getApplicationContext(),
                R.anim.banner_popexit);
            bannerSwitcher.bannerFlipper.showPrevious();
        } else {
            bannerSwitcher.bannerFlipper.startAnimation(exitAnim);
        }
    }

    public BannerFlipRunnable(SystemMoreFragment switchFragment, String string, Animation animation, Animation exitAnimation) {
        bannerSwitcher = switchFragment;
        direction = string;
        enterAnim = animation;
        exitAnim = exitAnimation;
    }
}
