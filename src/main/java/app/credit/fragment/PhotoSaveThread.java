/*
 * Uploads one photo slot off the main thread. It turns the slot's URI title into a file path,
 * builds a unique upload name, adds that name to the fragment's ImagePaths list and passes the
 * file to ApiClient with uploadCallback, which continues the chain.
 */
package app.credit.fragment;

import app.json.ViewUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoSaveThread extends Thread {

    public final int index;
    public final AreaWalkdownFragment fragment;

    public PhotoSaveThread(AreaWalkdownFragment fragment, int idx) {
        this.fragment = fragment;
        this.index = idx;
    }

    @Override
    public void run() {
        File file = new File(fragment.photos.get(this.index).title.replace("file://", ""));

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        StringBuilder sb = new StringBuilder();
        ViewUtils.appendInfoAndSuffix(fragment.deviceInfo, sb, "_");
        // Names are device prefix, then 1-based slot number, then a second-level timestamp, then
        // .jpg; index 2 gives _3_.
        sb.append(String.valueOf(this.index + 1));
        sb.append("_").append(format.format(new Date(System.currentTimeMillis())).toString())
                .append(".jpg");
        String fileName = sb.toString();
        String imagePaths = fragment.args.getString("ImagePaths");
        if (imagePaths == null) {
            imagePaths = "";
        }
        StringBuilder builder = new StringBuilder();
        // Added before the upload finishes. Example: two uploads leave ImagePaths as
        // first.jpg;second.jpg; (each name ends with a semicolon).
        builder.append(imagePaths).append(fileName).append(";");
        fragment.args.putString("ImagePaths", builder.toString());
        fragment.api.uploadPhoto(file, fileName, fragment.uploadCallback);
    }
}
