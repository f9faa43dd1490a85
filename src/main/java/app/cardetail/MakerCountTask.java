/*
 * Picks how many makers fit on one page, using the large-screen resource when UiUtils.largeScreen
 * is set, and runs CarSearchFragment.loadMakerPageCount on the current thread. The result, or -1
 * with the exception message on failure, is posted to the fragment's resultHandler with arg2 0.
 */
package app.cardetail;

import android.os.Message;

import com.syvanor.mcarman.R;

import app.ui.UiUtils;

public class MakerCountTask implements Runnable {
    public final CarSearchFragment me;

    public MakerCountTask(final CarSearchFragment fragment) {
        me = fragment;
    }

    @Override
    public void run() {
        int result;
        try {
            int groupMakerCount = UiUtils.largeScreen ? me.getResources().getInteger(R.integer.maker_count_large) : me.getResources().getInteger(R.integer.maker_count);
            result = CarSearchFragment.loadMakerPageCount(me, groupMakerCount);
        } catch (Exception e) {
            Message msg = Message.obtain();
            msg.arg1 = CarSearchFragment.RESULT_OK - 1;
            msg.arg2 = 0;
            msg.obj = e.getMessage();
            me.resultHandler.sendMessage(msg);
            return;
        }
        Message msg = Message.obtain();
        msg.arg1 = result;
        msg.arg2 = 0;
        me.resultHandler.sendMessage(msg);
    }
}
