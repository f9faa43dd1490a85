/*
 * Sizes titleLayout to the current width and height of titleLinearLayout, then fills the photo
 * area. When the ImgURL argument is absent or empty it shows a fixed background drawable;
 * otherwise an ImageLoadTask loads that URL into photoView and photoBackground.
 */
package app.setting.fragment;

import android.view.ViewGroup;

import com.syvanor.mcarman.R;

import app.ui.ImageLoadTask;

public class ImageLayoutRunnable implements Runnable {
    public final SettingMainFragment owner;

    public ImageLayoutRunnable(SettingMainFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void run() {
        ViewGroup.LayoutParams titleParams = owner.titleLayout.getLayoutParams();
        // getWidth and getHeight are 0 until titleLinearLayout has been laid out, so this only
        // gives real sizes after a layout pass.
        titleParams.width = owner.titleLinearLayout.getWidth();
        titleParams.height = owner.titleLinearLayout.getHeight();
        owner.titleLayout.requestLayout();
        String imgUrl = owner.args.getString("ImgURL");
        // A missing ImgURL is treated as empty, so the matches check cannot be reached with null.
        if (imgUrl == null) {
            imgUrl = "";
        }
        if (imgUrl.matches("")) {
            owner.photoBackground.setImageResource(R.drawable.co_userdesc_bg);
        } else {
            new ImageLoadTask(owner.photoView, owner.photoBackground, owner.activity)
                    .execute(owner.args.getString("ImgURL"));
        }
    }
}
