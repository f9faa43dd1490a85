package app.menu;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import org.json.JSONObject;

/**
 * Runs one menu-list request off the main thread; m.responseCallback gets the reply.
 */
public class MenuListThread extends Thread {

    public final MenuFragment m;

    @Override
    public void run() {
        Context context = m.activity;
        Bundle arguments = m.arguments;
        JSONObject requestJob = new JSONObject();
        // The innermost call runs first, so values are folded in this order: "and", MobileIdx,
        // device ID, LoginYN.
        app.json.ViewUtils.putJsonFromBundle(arguments, "MenuGbn",
                app.image.ImageDownloader.appendParam(app.image.ImageDownloader.appendParam(app.image.ImageDownloader.appendParam(app.image.ImageDownloader.appendParam("", "and"), arguments.getString("MobileIdx")),
                        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)),
                        arguments.getString("LoginYN")), requestJob, "isp_MtMenuListInfo_Q");
        m.menuMode.sendJsonBody(m.activity, requestJob.toString(), m.responseCallback);
    }

    public MenuListThread(MenuFragment menuFragment) {
        m = menuFragment;
    }
}
