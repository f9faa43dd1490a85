/*
 * Moves the fragment's banner flipper one child in the swiped direction, or plays a supplied
 * animation when it cannot move that way. A left swipe advances only from the first child and a
 * right swipe goes back only from a later child; each move first installs the matching enter and
 * exit animations, and these stay on the flipper for later automatic flips.
 */
package app.dealer.detail;

import android.view.animation.Animation;
import android.widget.ViewFlipper;

import com.syvanor.mcarman.R;

public class BannerFlipRunnable implements Runnable {
    public final Animation inAnimation, outAnimation;
    public final DealerSearchFragment fragment;
    public final String direction;

    public BannerFlipRunnable(DealerSearchFragment fragment, String direction, Animation inAnimation, Animation outAnimation) {
        this.fragment = fragment;
        this.direction = direction;
        this.inAnimation = inAnimation;
        this.outAnimation = outAnimation;
    }

    @Override
    public void run() {
        // Read when the runnable runs, not when the swipe happened, so an automatic flip in
        // between changes which branch is taken.
        int index = fragment.bannerFlipper.getDisplayedChild();
        if (direction.equalsIgnoreCase("left")) {
            if (index < 1) {
                fragment.bannerFlipper.setInAnimation(fragment.activity.getApplicationContext(), R.anim.banner_enter);   //좌
                fragment.bannerFlipper.setOutAnimation(fragment.activity.getApplicationContext(), R.anim.banner_exit);
                fragment.bannerFlipper.showNext();
            }
            else {
                fragment.bannerFlipper.startAnimation(inAnimation);
            }
        }
        else {
            if (index > 0) {
                fragment.bannerFlipper.setInAnimation(fragment.activity.getApplicationContext(), R.anim.banner_popenter);  //우
                fragment.bannerFlipper.setOutAnimation(fragment.activity.getApplicationContext(), R.anim.banner_popexit);
                fragment.bannerFlipper.showPrevious();
            }
            else {
                fragment.bannerFlipper.startAnimation(outAnimation);
            }
        }
    }
}
