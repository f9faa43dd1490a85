/*
 * Downloads a bitmap off the main thread from the URL passed to execute() and shows it in an
 * ImageView, also setting a companion background view. Both views are held weakly, so a task that
 * outlives its screen does nothing if the image view was collected. Member URLs get a blurred copy
 * of the image as background; every other outcome uses a fixed drawable.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.syvanor.mcarman.R;

import java.lang.ref.WeakReference;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    public final WeakReference<ImageView> imageView;
    public final WeakReference<ImageView> backgroundView;
    public Context context;
    public String userType = "";

    public ImageLoadTask(ImageView imageView, ImageView backgroundView, Context context) {
        this.context = context;
        this.imageView = new WeakReference<>(imageView);
        this.backgroundView = new WeakReference<>(backgroundView);
    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        // Only the first argument is used; any URL containing "Member_" marks the result for the
        // blurred background.
        if(strings[0].contains("Member_"))
            this.userType = "member";
        return app.image.ImageDownloader.downloadBitmap(strings[0]);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // A cancelled task discards its bitmap, so the view is cleared rather than updated.
        if (isCancelled()) {
            result = null;
        }
        if (this.imageView != null) {
            ImageView imageView = this.imageView.get();
            ImageView background = this.backgroundView.get();
            if (imageView != null) {
                if (result != null) {
                    imageView.setImageBitmap(result);
                    imageView.setVisibility(View.VISIBLE);
                    if(!this.userType.matches("")){
                        background.setImageBitmap(UiUtils.blurBitmap(this.context, result,10));
                        return;
                    }
                } else {
                    imageView.setImageResource(0);
                }

                background.setImageResource(R.drawable.co_userdesc_bg);
            }
        }
    }
}
