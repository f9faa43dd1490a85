package app.menu;

import org.json.JSONObject;

/**
 * Sends the same request as MenuGridThread, but reMenuGridCallback builds new cells from the
 * reply.
 */
public class ReMenuGridThread extends Thread {

    public final MenuGridFragment m;

    @Override
    public void run() {
        JSONObject requestJob = app.image.ImageDownloader.buildMenuGridRequest(m.activity, m.params);
        m.requestSender.sendJsonBody(m.activity, requestJob.toString(), m.reMenuGridCallback);
    }

    public ReMenuGridThread(MenuGridFragment menuGridFragment) {
        m = menuGridFragment;
    }
}
