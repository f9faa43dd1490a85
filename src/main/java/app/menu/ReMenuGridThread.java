/*
 * Sends the first-load request for an empty grid, built the same way from activity and params,
 * with the reply going to reMenuGridCallback, which creates the cells.
 */
package app.menu;

import org.json.JSONObject;

public class ReMenuGridThread extends Thread {

    public final MenuGridFragment fragment;

    @Override
    public void run() {
        JSONObject requestJob = app.image.ImageDownloader.buildMenuGridRequest(fragment.activity, fragment.params);
        fragment.requestSender.sendJsonBody(fragment.activity, requestJob.toString(), fragment.reMenuGridCallback);
    }

    public ReMenuGridThread(MenuGridFragment menuGridFragment) {
        fragment = menuGridFragment;
    }
}
