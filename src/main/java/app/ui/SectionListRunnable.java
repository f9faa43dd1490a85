/*
 * Runs SectionList.loadSections on the calling thread and sends its return code to list.handler as
 * arg1. A thrown exception is sent as -1 instead, with the exception message in obj.
 */
package app.ui;

import android.os.Message;

import com.syvanor.mcarman.common.SectionList;

public class SectionListRunnable
implements Runnable
{
	public final SectionList list;

	public SectionListRunnable(SectionList sectionList)
	{
		list = sectionList;
	}

	public void run()
	{
		int resultCode;
        Message resultMessage;
		try
		{
			resultCode = SectionList.loadSections(list);
		}
		catch(Exception e)
		{
			resultCode = -1;
            resultMessage = Message.obtain();
            resultMessage.arg1 = resultCode;
            resultMessage.obj = e.getMessage();
            list.handler.sendMessage(resultMessage);
            return;
		}
        resultMessage = Message.obtain();
        resultMessage.arg1 = resultCode;
        list.handler.sendMessage(resultMessage);
	}

}
