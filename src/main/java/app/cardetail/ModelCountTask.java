/*
 * Runs EmpCarListFragment.loadEmpInfo for the owner on the current thread and posts its result to
 * the owner's handler with arg2 0. Any exception is posted as arg1 -1 with its message in obj.
 */
package app.cardetail;

import android.os.Message;

public class ModelCountTask implements Runnable{
    public final EmpCarListFragment owner;

    public ModelCountTask(EmpCarListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int result;
        try {
            result = EmpCarListFragment.loadEmpInfo(owner);
        } catch (Exception e) {
            Message msg = Message.obtain();
            msg.arg1 = -1;
            msg.arg2 = 0;
            msg.obj = e.getMessage();
            owner.handler.sendMessage(msg);
            return;
        }

        Message msg = Message.obtain();

        msg.arg1 = result;
        msg.arg2 = 0;
        owner.handler.sendMessage(msg);
    }
}
