/*
 * Runs the car-list load for a CustomerDetailFragment on a worker thread and reports the result to
 * the fragment's handler as a Message whose arg1 is the row count, or -1 with the exception text
 * in obj.
 */
package app.melvovex.ui;

import android.os.Message;

public class CarListLoader implements Runnable {
    public final CustomerDetailFragment fragment;

    public CarListLoader(CustomerDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        int loadResult;
        try {
            loadResult = CustomerDetailFragment.loadCarList(this.fragment);
        } catch (Exception e) {
            Message message = Message.obtain();
            // -1 reaches the handler's negative branch, the same one that loadCarList's own -1 for
            // a server error reaches.
            message.arg1 = -1;
            message.obj = e.getMessage();
            this.fragment.handler.sendMessage(message);
            return;
        }
        Message message = Message.obtain();
        message.arg1 = loadResult;
        this.fragment.handler.sendMessage(message);
    }
}
