/*
 * Runs MyCarListFragment.loadCars off the main thread and posts exactly one message to the
 * fragment's handler. arg1 holds the loaded row count, or -1 with the exception text in obj when
 * loading throws.
 */
package app.mitavo;

import android.os.Message;

public class CarListLoader implements Runnable {

    public final MyCarListFragment fragment;

    public CarListLoader(MyCarListFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        int result;
        try {
            result = MyCarListFragment.loadCars(this.fragment);
        } catch (Exception e) {
            Message failMessage = Message.obtain();
            failMessage.arg1 = -1;
            failMessage.obj = e.getMessage();
            this.fragment.handler.sendMessage(failMessage);
            return;
        }

        // Reached only when loadCars did not throw, but result can still be -1 when the server's
        // errcode was not "0".
        Message resultMessage = Message.obtain();
        resultMessage.arg1 = result;

        this.fragment.handler.sendMessage(resultMessage);
    }
}
