/*
 * Runs SettingMainFragment.loadMemberDetail on whatever thread executes it and reports the outcome
 * to the fragment's handler. The Message's arg1 carries the load result, or -1 with the exception
 * message in obj when loading throws.
 */
package app.setting.fragment;

import android.os.Message;

public class BackgroundTaskRunnable implements Runnable {
    public final SettingMainFragment owner;

    @Override
    public void run() {
        int loadResult;
        Message resultMessage;
        try {
            loadResult = SettingMainFragment.loadMemberDetail(owner);
        } catch (Exception loadException) {
            resultMessage = Message.obtain();
            resultMessage.arg1 = -1;
            resultMessage.obj = loadException.getMessage();
            // Returns right after posting, so each run sends exactly one message.
            owner.handler.sendMessage(resultMessage);
            return;
        }
        resultMessage = Message.obtain();
        resultMessage.arg1 = loadResult;
        owner.handler.sendMessage(resultMessage);
    }

    public BackgroundTaskRunnable(SettingMainFragment fragment) {
        this.owner = fragment;
    }
}
