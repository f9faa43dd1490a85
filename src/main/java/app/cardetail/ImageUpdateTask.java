/*
 * Sizes titleFrame to the current width and height of titleLayout, then fills the photo area. An
 * empty ImgURL argument shows the default background drawable. Any other value starts an
 * ImageLoadTask with the photo view, the background and the fragment's static activity.
 */
package app.cardetail;

import android.view.ViewGroup;

import com.syvanor.mcarman.R;

import app.ui.ImageLoadTask;

public class ImageUpdateTask implements Runnable 
{
	public final EmpCarListFragment owner;

	public ImageUpdateTask(EmpCarListFragment fragment) {
		owner = fragment;
	}

	public void run() {
		ViewGroup.LayoutParams params = owner.titleFrame.getLayoutParams();
		params.width  = owner.titleLayout.getWidth();
		params.height = owner.titleLayout.getHeight();
		owner.titleFrame.requestLayout();

		String imgUrl = owner.args.getString("ImgURL");

		if (imgUrl.matches("")) {
			owner.photoBackground.setImageResource(R.drawable.co_userdesc_bg);
		} else {
			new ImageLoadTask(owner.photoView, owner.photoBackground, EmpCarListFragment.activity).execute(imgUrl);
		}
	}
}
