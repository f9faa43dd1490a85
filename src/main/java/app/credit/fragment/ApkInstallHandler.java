/*
 * Handles the finished APK transfer for WonbuMain. It closes the activity's shared progress dialog
 * and, unless the result is null, asks the system package installer to open an APK stored under
 * the app's external downloads directory. In both cases it then leaves the current screen.
 */
package app.credit.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.kbonly.WonbuMain;

import app.net.ResultCallback;
import app.net.UploadResult;

import java.io.File;

public class ApkInstallHandler implements ResultCallback {
    public final WonbuMain activity;

    @Override
    public void onResult(UploadResult result) {
        activity.progressDialog.cancel();
        // Only nullness is checked here. A null result shows an error toast and closes the screen;
        // any other result goes on to the install step without reading its contents.
        if (result == null) {
            Toast.makeText(activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
            activity.onBackPressed();
            return;
        }

        String filePath = String.valueOf(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/mcarman/memo/CarLedger.apk"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(activity, "com.syvanor.mcarman.fileprovider", new File(filePath));
            activity.startActivity(new Intent("android.intent.action.VIEW")
                    .setDataAndType(contentUri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } else {
            activity.startActivity(new Intent("android.intent.action.VIEW")
                    .setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive"));
        }

        activity.onBackPressed();
    }

    public ApkInstallHandler(WonbuMain wonbuMain) {
        this.activity = wonbuMain;
    }

}
