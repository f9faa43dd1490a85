package app.menu;

import org.json.JSONObject;

/**
 * Sends the grid request; menuGridCallback only updates cells that already exist.
 */
public class MenuGridThread extends Thread {

    public final MenuGridFragment m;

    @Override
    public void run() {
        JSONObject requestJob = app.image.ImageDownloader.buildMenuGridRequest(m.activity, m.params);
        m.requestSender.sendJsonBody(m.activity, requestJob.toString(), m.menuGridCallback);
    }

    public MenuGridThread(MenuGridFragment menuGridFragment) {
        m = menuGridFragment;
    }
}
