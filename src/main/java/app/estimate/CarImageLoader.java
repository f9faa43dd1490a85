package app.estimate;

import android.os.Message;

import app.image.ImageDownloader;

/**
 * Downloads the estimate's car picture (CarImg) into EstimateWriteFragment.carImageBitmap and
 * tells uiHandler with arg2 == 1, which shows it.
 */
public class CarImageLoader implements Runnable {
    public final EstimateWriteFragment owner;

    public CarImageLoader(EstimateWriteFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        EstimateWriteFragment.carImageBitmap = ImageDownloader.downloadBitmap(owner.estimateArgs.getString("CarImg"));

        Message message = Message.obtain();
        message.arg2 = 1;
        owner.uiHandler.sendMessage(message);
    }
}
