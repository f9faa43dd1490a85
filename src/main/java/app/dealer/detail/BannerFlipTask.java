/*
 * Runs on the UI handler after a horizontal swipe on the banner flipper. From the first child a
 * left swipe advances, and from any later child a right swipe goes back. Every other case plays a
 * bounce animation without changing the shown child.
 */
package app.dealer.detail;

import android.view.animation.Animation;

import com.syvanor.mcarman.R;

public class BannerFlipTask implements Runnable {

  public final DealerDetailFragment fragment;
  public final String direction;
  public final Animation enterAnimation;
  public final Animation exitAnimation;

  public BannerFlipTask(DealerDetailFragment fragment, String direction, Animation enterAnimation, Animation exitAnimation) {
    this.fragment = fragment;
    this.direction = direction;
    this.enterAnimation = enterAnimation;
    this.exitAnimation = exitAnimation;
  }

  @Override public void run() {
    int index = fragment.bannerFlipper.getDisplayedChild();
    if (direction.equalsIgnoreCase("left")) {
      // Only index 0 advances on a left swipe. With three banners, a left swipe on index 1 plays
      // enterAnimation and stays on index 1.
      if (index < 1) {
        // The animations are set again here because a right swipe leaves the pop variants on the
        // flipper, and startFlipping's automatic advances would keep using them.
        fragment.bannerFlipper.setInAnimation(fragment.activity.getApplicationContext(), R.anim.banner_enter);
        fragment.bannerFlipper.setOutAnimation(fragment.activity.getApplicationContext(), R.anim.banner_exit);
        fragment.bannerFlipper.showNext();
      } else {
        fragment.bannerFlipper.startAnimation(enterAnimation);
      }
    } else {
      if (index > 0) {
        fragment.bannerFlipper.setInAnimation(fragment.activity.getApplicationContext(), R.anim.banner_popenter);
        fragment.bannerFlipper.setOutAnimation(fragment.activity.getApplicationContext(), R.anim.banner_popexit);
        fragment.bannerFlipper.showPrevious();
      } else {
        fragment.bannerFlipper.startAnimation(exitAnimation);
      }
    }
  }
}
