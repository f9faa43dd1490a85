/*
 * Loads notice info for Main on whatever thread runs this and reports back through main.handler
 * with a single Message: arg1 holds the notice count, or -1 with the exception text in obj.
 */
package app.menu;

import android.os.Message;

import com.syvanor.mcarman.Main;

public class MainTaskRunnable implements Runnable {

    public final Main main;

    @Override
    public void run() {
        int noticeCheckCount;
        try {
            noticeCheckCount = Main.loadNoticeInfo(main);
        } catch (Exception e) {
            Message serverError = Message.obtain();
            serverError.arg1 = -1;
            serverError.arg2 = 0;
            serverError.obj = e.getMessage();
            main.handler.sendMessage(serverError);
            return;
        }
        Message ok = Message.obtain();
        ok.arg1 = noticeCheckCount;
        ok.arg2 = 0;
        main.handler.sendMessage(ok);
    }

    public MainTaskRunnable(Main activity) {
        main = activity;
    }
}
