/*
 * Runs MessageBoxFragment.loadMessages off the main thread and sends its count in arg1 to the
 * owner's messageHandler, or -1 with the exception message in obj if loading throws.
 */
package app.mitavo;

import android.os.Message;

public class CustomerListLoader implements Runnable {
	public final MessageBoxFragment owner;

	public CustomerListLoader(MessageBoxFragment owner) {
		this.owner = owner;
	}

	@Override
		public void run() {
			int itemCount;
			Message resultMessage;

			try {
				itemCount = MessageBoxFragment.loadMessages(owner);
			} catch (Exception ex) {
				resultMessage = Message.obtain();
				resultMessage.arg1 = -1;
				resultMessage.obj = ex.getMessage();
				owner.messageHandler
					.sendMessage(resultMessage);
				return;
			}
			resultMessage = Message.obtain();
			resultMessage.arg1 = itemCount;
			owner.messageHandler
				.sendMessage(resultMessage);
		}
}
