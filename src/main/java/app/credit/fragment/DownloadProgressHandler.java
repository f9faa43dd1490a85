/*
 * Mirrors transfer progress onto WonbuMain's progress dialog in KiB, resetting the maximum when
 * the total changes: 2,097,152 of 4,194,304 bytes shows 2048 of 4096.
 */
package app.credit.fragment;

import com.syvanor.mcarman.kbonly.WonbuMain;

import app.net.ProgressListener;

public class DownloadProgressHandler implements ProgressListener {
    public final WonbuMain activity;

    @Override
    public void onProgress(long totalDataNow, long totalDataLen) {

        long Max = activity.progressDialog.getMax();

        if (Max != totalDataLen / 1024) {
            activity.progressDialog.setMax((int) (totalDataLen / 1024));
        }

        activity.progressDialog.setProgress((int) (totalDataNow / 1024));

    }

    public DownloadProgressHandler(WonbuMain wonbuMain) {
        this.activity = wonbuMain;
    }

}
