package app.menu;

import android.os.Message;

import com.syvanor.mcarman.Main;

public class MainTaskRunnable implements Runnable {

    public final Main m;

    @Override
    public void run() {
        int noticeCheckCount;
        try {
            noticeCheckCount = Main.loadNoticeInfo(m);
        } catch (Exception e) {
            Message serverError = Message.obtain();
            serverError.arg1 = -1;
            serverError.arg2 = 0;
            serverError.obj = e.getMessage();
            m.handler.sendMessage(serverError);
            return;
        }
        Message ok = Message.obtain();
        ok.arg1 = noticeCheckCount;
        ok.arg2 = 0;
        m.handler.sendMessage(ok);
    }

    public MainTaskRunnable(Main activity) {
        m = activity;
    }
}
