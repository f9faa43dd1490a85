package app.menu;

import org.json.JSONObject;

/**
 * Sends the grid request; menuGridCallback only updates cells that already exist.
 */
public class MenuGridThread extends Thread {

    public final MenuGridFragment m;

    @Override
    public void run() {
        JSONObject requestJob = d.c.a.c.a_2.A(m.activity, m.params);
        m.requestSender.sendJsonBody(m.activity, requestJob.toString(), m.menuGridCallback);
    }

    public MenuGridThread(MenuGridFragment menuGridFragment) {
        m = menuGridFragment;
    }
}
