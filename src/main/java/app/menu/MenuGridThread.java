/*
 * Sends the refresh request for an already populated grid, built from the fragment's activity and
 * params, and routes the reply to menuGridCallback.
 */
package app.menu;

import org.json.JSONObject;

public class MenuGridThread extends Thread {

    public final MenuGridFragment fragment;

    @Override
    public void run() {
        JSONObject requestJob = app.image.ImageDownloader.buildMenuGridRequest(fragment.activity, fragment.params);
        fragment.requestSender.sendJsonBody(fragment.activity, requestJob.toString(), fragment.menuGridCallback);
    }

    public MenuGridThread(MenuGridFragment menuGridFragment) {
        fragment = menuGridFragment;
    }
}
