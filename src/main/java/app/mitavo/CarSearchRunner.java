/*
 * Searches from the first page for a CareCarFragment on a background thread. It posts one message
 * to uiHandler whose arg1 is the loadCars result, or -1 with the exception text in obj when
 * loading throws.
 */
package app.mitavo;

import android.os.Message;

public class CarSearchRunner implements Runnable {

    public final CareCarFragment fragment;

    public CarSearchRunner(CareCarFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        int subresult;
        try {
            // pageNo is a static field, so resetting it to 1 affects every CareCarFragment, not
            // just this one.
            CareCarFragment.pageNo = 1;
            subresult = CareCarFragment.loadCars(this.fragment, true);
        } catch (Exception e) {
            Message failMessage = Message.obtain();
            failMessage.arg1 = -1;
            failMessage.obj = e.getMessage();
            this.fragment.uiHandler.sendMessage(failMessage);
            return;
        }

        Message message = Message.obtain();
        message.arg1 = subresult;
        this.fragment.uiHandler.sendMessage(message);
    }
}
