/*
 * Runnable that loads car detail data off the calling thread via CarDetail.loadCarDetail and
 * reports the outcome to detail.handler as a Message: arg1 carries the returned value, or -1 with
 * the exception message in obj.
 */
package app.cardetail;

import android.os.Message;

import com.syvanor.mcarman.carsearch.CarDetail;

public class CarDetailCheckTask implements Runnable {
    public final CarDetail detail;
    public CarDetailCheckTask(CarDetail detail) {
        this.detail = detail;
    }
    @Override
    public void run() {
        Message msg;
        int value;
        try {
            value = CarDetail.loadCarDetail(detail);
        } catch (Exception e) {
            msg = Message.obtain();
            msg.arg1 = -1;
            msg.obj = e.getMessage();
            detail.handler.sendMessage(msg);
            return;
        }

        msg = Message.obtain();
        msg.arg1 = value;
        detail.handler.sendMessage(msg);
    }
}
