/*
 * Runnable that restarts the car list: it resets the shared static CarListFragment.pageNo to 1,
 * calls loadCars with true, and posts the outcome to owner.handler, with arg1 as the returned
 * value or -1 with the error message in obj.
 */
package app.cardetail;

import android.os.Message;

public class CarDetailFirstLoadTask implements Runnable {
    public final CarListFragment owner;
    public CarDetailFirstLoadTask(CarListFragment owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        Message msg;
        int value;
        try {
            CarListFragment.pageNo = 1;
            value = CarListFragment.loadCars(owner, true);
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
