package app.menu;

import android.provider.Settings;

import com.syvanor.mcarman.Intro;
import com.syvanor.mcarman.R;

import app.ui.UiUtils;

import org.json.JSONObject;

/**
 * Sends one version-check request off the main thread; the reply goes to m.versionCallback.
 */
public class VersionCheckThread extends Thread {

    public final Intro m;

    @Override
    public void run() {
        JSONObject G5OB = new JSONObject();

        String r0101 = "";

        String deviceId = Settings.Secure.getString(m.getContentResolver(), Settings.Secure.ANDROID_ID);
        String model = UiUtils.getDeviceModel();
        String osVersion = android.os.Build.VERSION.RELEASE;

        // Fields are folded into r0101 in a fixed order: project name, "and", device ID, model, OS
        // release, app version.
        r0101 = app.image.ImageDownloader.appendParam(r0101, m.getString(R.string.proj_name));
        r0101 = app.image.ImageDownloader.appendParam(r0101, "and");
        r0101 = app.image.ImageDownloader.appendParam(r0101, deviceId);
        r0101 = app.image.ImageDownloader.appendParam(r0101, model);
        r0101 = app.image.ImageDownloader.appendParam(r0101, osVersion);
        r0101 = app.image.ImageDownloader.appendParam(r0101, m.getString(R.string.app_ver));

        app.image.ImageDownloader.putJsonValue(G5OB, "isp_MobileVersion_Q", r0101);

        m.helper.sendJsonBody(m, G5OB.toString(), m.versionCallback);
    }

    public VersionCheckThread(Intro introActivity) {
        m = introActivity;
    }
}
