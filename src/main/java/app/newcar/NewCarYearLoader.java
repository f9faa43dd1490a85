/*
 * Runs fetchYearRows on a worker thread and posts the outcome to the fragment's handler with arg2
 * 1. arg1 holds the row count, or -1 with the exception message in obj when the fetch throws.
 */
package app.newcar;

import android.os.Message;

public class NewCarYearLoader implements Runnable
{
    public final NewCarListFragment fragment;
    @Override
    public void run()
    {
        int result;
        try {
            result = NewCarListFragment.fetchYearRows(fragment);
        } catch (Exception e) {
            Message msg = Message.obtain();
            msg.arg1 = -1;
            msg.arg2 = 1;
            msg.obj = e.getMessage();
            fragment.handler.sendMessage(msg);
            return;
        }

        Message msg = Message.obtain();
        msg.arg1 = result;
        msg.arg2 = 1;
        fragment.handler.sendMessage(msg);
    }

    public NewCarYearLoader(final NewCarListFragment fragment) {
        this.fragment = fragment;
    }
}
