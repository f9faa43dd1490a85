/*
 * Runs WebCommonFragment.buildUrl for the controller and posts the result to controller.uiHandler:
 * arg1 is 1 on success, or -1 with the exception message in obj on failure. arg2 is 1 in both
 * cases.
 */
package app.ui;

import android.os.Message;

public class WebTask implements Runnable {
	public final WebCommonFragment controller;

	public WebTask(WebCommonFragment aController) {
		controller = aController;
	}

	@Override
	public void run() {
		Message msgHandle = null;

		try {
			WebCommonFragment.buildUrl(controller);
		} catch (Exception e) {
			msgHandle = Message.obtain();
			msgHandle.arg1 = -1;
			msgHandle.arg2 = 1;
			msgHandle.obj = e.getMessage();
			controller.uiHandler.sendMessage(msgHandle);
			return;
		}

		msgHandle = Message.obtain();
		msgHandle.arg1 = 1;
		msgHandle.arg2 = 1;
		controller.uiHandler.sendMessage(msgHandle);
	}
}
