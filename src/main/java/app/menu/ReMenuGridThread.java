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
        JSONObject requestJob = d.c.a.c.a_2.A(m.activity, m.params);
        m.requestSender.sendJsonBody(m.activity, requestJob.toString(), m.reMenuGridCallback);
    }

    public ReMenuGridThread(MenuGridFragment menuGridFragment) {
        m = menuGridFragment;
    }
}
