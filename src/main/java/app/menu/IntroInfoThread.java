package app.menu;

import com.syvanor.mcarman.Intro;

import org.json.JSONObject;

/**
 * Sends a request built from m.extras off the main thread; m.loginCallback gets the reply.
 */
public class IntroInfoThread extends Thread {

    public final Intro m;

    @Override
    public void run() {
        JSONObject requestJob = app.image.ImageDownloader.requestLogin(m, m.extras);
        m.helper.sendJsonBody(m, requestJob.toString(), m.loginCallback);
    }

    public IntroInfoThread(Intro introActivity) {
        m = introActivity;
    }
}
