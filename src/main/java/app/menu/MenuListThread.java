/*
 * Builds a menu-list request for a MenuFragment from its arguments and the device's ANDROID_ID,
 * then sends it with the fragment's requestSender and activity.
 */
package app.menu;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import org.json.JSONObject;

/**
 * Runs one menu-list request off the main thread; fragment.responseCallback gets the reply.
 */
public class MenuListThread extends Thread {

    public final MenuFragment fragment;

    @Override
    public void run() {
        Context context = fragment.activity;
        Bundle arguments = fragment.arguments;
        JSONObject requestJob = new JSONObject();
        // The nested appendParam calls run innermost first, folding "and", MobileIdx, ANDROID_ID
        // and LoginYN onto an empty string in that order. The folded string, the MenuGbn key and
        // the isp_MtMenuListInfo_Q name all go to putJsonFromBundle, which fills requestJob.
        app.json.ViewUtils.putJsonFromBundle(arguments, "MenuGbn",
                app.image.ImageDownloader.appendParam(app.image.ImageDownloader.appendParam(app.image.ImageDownloader.appendParam(app.image.ImageDownloader.appendParam("", "and"), arguments.getString("MobileIdx")),
                        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)),
                        arguments.getString("LoginYN")), requestJob, "isp_MtMenuListInfo_Q");
        fragment.requestSender.sendJsonBody(fragment.activity, requestJob.toString(), fragment.responseCallback);
    }

    public MenuListThread(MenuFragment menuFragment) {
        fragment = menuFragment;
    }
}
