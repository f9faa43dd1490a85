/*
 * Runs DealerDetailFragment.loadDealerInfo off the main thread and sends messageHandler a message
 * with arg2 0. arg1 holds the returned 1, 0 or -1, or -1 with the exception message in obj if the
 * load throws.
 */
package app.dealer.detail;

import android.os.Message;

public class SupporterInfoTask implements Runnable {

  public final DealerDetailFragment fragment;

  public SupporterInfoTask(DealerDetailFragment fragment) {
    this.fragment = fragment;
  }

  @Override public void run() {
    int ret;
    try {
      ret = DealerDetailFragment.loadDealerInfo(fragment);
    } catch (Exception e) {
      Message msg = Message.obtain();
      msg.arg1 = -1;
      msg.arg2 = 0;
      msg.obj = e.getMessage();
      fragment.messageHandler.sendMessage(msg);
      return;
    }
    Message msg = Message.obtain();
    msg.arg1 = ret;
    msg.arg2 = 0;
    fragment.messageHandler.sendMessage(msg);
  }
}
