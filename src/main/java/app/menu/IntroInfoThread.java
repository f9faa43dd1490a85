package app.menu;

import com.syvanor.mcarman.Intro;

import org.json.JSONObject;

/**
 * Sends a request built from intro.extras off the main thread; intro.loginCallback gets the reply.
 */
public class IntroInfoThread extends Thread {

    public final Intro intro;

    @Override
    public void run() {
        JSONObject requestJob = app.image.ImageDownloader.requestLogin(intro, intro.extras);
        intro.helper.sendJsonBody(intro, requestJob.toString(), intro.loginCallback);
    }

    public IntroInfoThread(Intro introActivity) {
        intro = introActivity;
    }
}
