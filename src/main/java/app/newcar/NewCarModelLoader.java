/*
 * Runs fetchSectionRows on a worker thread and posts the outcome to the fragment's handler with
 * arg2 0. arg1 holds the row count, or -1 with the exception message in obj when the fetch throws.
 */
package app.newcar;

import android.os.Message;

public class NewCarModelLoader implements Runnable
{
    public final NewCarListFragment fragment;

    @Override
    public void run()
    {
        int result;

        try {
            result = NewCarListFragment.fetchSectionRows(fragment);
        } catch (Exception e) {
            Message msg = Message.obtain();
            msg.arg1 = -1;
            msg.arg2 = 0;
            msg.obj = e.getMessage();
            fragment.handler.sendMessage(msg);
            return;
        }

        Message msg = Message.obtain();
        msg.arg1 = result;
        msg.arg2 = 0;
        fragment.handler.sendMessage(msg);
    }

    public NewCarModelLoader(final NewCarListFragment fragment) {
        this.fragment = fragment;
    }
}
