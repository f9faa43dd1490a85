/*
 * Runnable that calls CarListFragment.loadCars with false, leaving the static pageNo as it is. It
 * posts arg1 with the returned value to owner.handler, or -1 with the exception message in obj on
 * failure.
 */
package app.cardetail;

import android.os.Message;

public class CarDetailReloadTask implements Runnable {
    public final CarListFragment owner;
    public CarDetailReloadTask(CarListFragment owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        Message msg;
        int value;
        try {
            value = CarListFragment.loadCars(owner, false);
        } catch (Exception e) {
            msg = Message.obtain();
            msg.arg1 = -1;
            msg.obj = e.getMessage();
            owner.handler.sendMessage(msg);
            return;
        }

        msg = Message.obtain();
        msg.arg1 = value;
        owner.handler.sendMessage(msg);
    }
}
