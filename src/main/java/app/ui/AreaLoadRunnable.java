/*
 * Runs AreaListFragment.loadAreas on the calling thread and sends its return code to the
 * fragment's handler as arg1. Any exception becomes -1, with the exception message in obj.
 */
package app.ui;

import android.os.Message;

public class AreaLoadRunnable
implements Runnable
{
	public final AreaListFragment fragment;

	public void run()
	{
		int resultCode;
        Message resultMessage;
		try
		{
			resultCode = AreaListFragment.loadAreas(
				fragment);
		}
		catch(Exception e)
		{
			resultCode = -1;
            resultMessage = Message.obtain();
            resultMessage.arg1 = resultCode;
            resultMessage.obj = e.getMessage();
            fragment.handler.sendMessage(resultMessage);
            return;
		}
        resultMessage = Message.obtain();
        resultMessage.arg1 = resultCode;
        fragment.handler.sendMessage(resultMessage);
	}

	public AreaLoadRunnable(AreaListFragment f)
	{
		fragment = f;
	}
}
