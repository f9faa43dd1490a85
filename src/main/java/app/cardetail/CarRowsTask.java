/*
 * Resets the shared EmpCarListFragment.pageNo to 1 before loading, then runs loadCarList for the
 * owner on the current thread and posts the result to the owner's handler with arg2 1. Any
 * exception is posted as arg1 -1 with its message in obj.
 */
package app.cardetail;

import android.os.Message;

public class CarRowsTask implements Runnable{

    public final EmpCarListFragment owner;

    public CarRowsTask(EmpCarListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int result;

        try {
            EmpCarListFragment.pageNo = 1;

            result = EmpCarListFragment.loadCarList(owner, true);
        } catch (Exception e) {
            Message msg = Message.obtain();
            msg.arg1 = -1;
            msg.arg2 = 1;
            msg.obj = e.getMessage();
            owner.handler.sendMessage(msg);
            return;
        }

        Message msg = Message.obtain();
        msg.arg1 = result;
        msg.arg2 = 1;
        owner.handler.sendMessage(msg);
    }
}
