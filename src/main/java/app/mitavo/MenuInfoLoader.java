package app.mitavo;

import android.os.Message;

/**
 * This loads menu state off the main thread. It then posts exactly one message to the fragment's
 * handler, whether the load succeeds or fails.
 */
public class MenuInfoLoader implements Runnable
{
    public final SystemMoreFragment fragment;

    @Override
    public void run()
    {
        int rows = 0;

        try
        {
            rows = SystemMoreFragment.loadMenuItems(this.fragment);
        }
        catch (Exception exc)
        {
            Message msg = Message.obtain();
            // -1 marks a failure and obj carries the exception text. arg2 is still 2, so the
            // handler applies whatever was loaded before the failure.
            msg.arg1 = -1;
            msg.arg2 = 2;
            msg.obj = exc.getMessage();
            this.fragment._mainThreadHandler.sendMessage(msg);
            return;
        }

        // Update our main thread with our load result
        Message msg = Message.obtain();
        msg.arg1 = rows;
        msg.arg2 = 2;

        // Get back to the main thread with a message
        this.fragment._mainThreadHandler.sendMessage(msg);
    }

    public MenuInfoLoader(SystemMoreFragment owner)
    {
        this.fragment = owner;
    }
}
