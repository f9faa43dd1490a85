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
        JSONObject request = new JSONObject();

        String params = "";

        String deviceId = Settings.Secure.getString(m.getContentResolver(), Settings.Secure.ANDROID_ID);
        String model = UiUtils.getDeviceModel();
        String osVersion = android.os.Build.VERSION.RELEASE;

        // Fields are folded into params in a fixed order: project name, "and", device ID, model, OS
        // release, app version.
        params = app.image.ImageDownloader.appendParam(params, m.getString(R.string.proj_name));
        params = app.image.ImageDownloader.appendParam(params, "and");
        params = app.image.ImageDownloader.appendParam(params, deviceId);
        params = app.image.ImageDownloader.appendParam(params, model);
        params = app.image.ImageDownloader.appendParam(params, osVersion);
        params = app.image.ImageDownloader.appendParam(params, m.getString(R.string.app_ver));

        app.image.ImageDownloader.putJsonValue(request, "isp_MobileVersion_Q", params);

        m.helper.sendJsonBody(m, request.toString(), m.versionCallback);
    }

    public VersionCheckThread(Intro introActivity) {
        m = introActivity;
    }
}
