/*
 * Receives the half-scale bitmap made after each capture. A null result shows an alert and
 * re-enables the shutter button; otherwise it posts to resultHandler.
 */
package app.photo;

import android.os.Message;

import app.ui.UiUtils;

import io.fotoapparat.result.BitmapPhoto;
import io.fotoapparat.result.WhenDoneListener;

public class PhotoResultCallback implements WhenDoneListener<BitmapPhoto> {

    public final CameraFragment fragment;

    public PhotoResultCallback(CameraFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void whenDone(BitmapPhoto result) {
        if (result == null) {
            UiUtils.showAlert("촬영된 사진을 확인할 수 없습니다.\n다시 촬영하시기 바랍니다.", fragment.activity);
            fragment.takePictureButton.setEnabled(true);
        } else {
            // The message is empty, because the handler reads the saved takephoto.jpg rather than
            // this bitmap.
            Message message = fragment.resultHandler.obtainMessage();
            fragment.resultHandler.sendMessage(message);
        }

    }
}
