package app.menu;

import android.provider.Settings;

import com.syvanor.mcarman.Intro;
import com.syvanor.mcarman.R;

import app.ui.UiUtils;

import org.json.JSONObject;

/**
 * Sends one version-check request off the main thread; the reply goes to intro.versionCallback.
 */
public class VersionCheckThread extends Thread {

    public final Intro intro;

    @Override
    public void run() {
        JSONObject request = new JSONObject();

        String params = "";

        String deviceId = Settings.Secure.getString(intro.getContentResolver(), Settings.Secure.ANDROID_ID);
        String model = UiUtils.getDeviceModel();
        String osVersion = android.os.Build.VERSION.RELEASE;

        // Fields are folded into params in a fixed order: project name, "and", device ID, model, OS
        // release, app version.
        params = app.image.ImageDownloader.appendParam(params, intro.getString(R.string.proj_name));
        params = app.image.ImageDownloader.appendParam(params, "and");
        params = app.image.ImageDownloader.appendParam(params, deviceId);
        params = app.image.ImageDownloader.appendParam(params, model);
        params = app.image.ImageDownloader.appendParam(params, osVersion);
        params = app.image.ImageDownloader.appendParam(params, intro.getString(R.string.app_ver));

        app.image.ImageDownloader.putJsonValue(request, "isp_MobileVersion_Q", params);

        intro.helper.sendJsonBody(intro, request.toString(), intro.versionCallback);
    }

    public VersionCheckThread(Intro introActivity) {
        intro = introActivity;
    }
}
