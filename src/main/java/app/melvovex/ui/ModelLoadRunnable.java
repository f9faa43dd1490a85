package app.melvovex.ui;

import android.os.Message;

/**
 * Runs MelvoVexRegiFragment.loadYearMonthOptions off the main thread and posts the count to the
 * owner's handler. On an exception it posts -1 with the exception message.
 */
public class ModelLoadRunnable implements Runnable {
        public final MelvoVexRegiFragment owner;
        public ModelLoadRunnable(MelvoVexRegiFragment owner) { this.owner = owner; }
        @Override
        public void run() {
            Message msg;
            try {
                int count = MelvoVexRegiFragment.loadYearMonthOptions(owner);
                msg = Message.obtain();
                msg.arg1 = count;
            } catch (Exception e) {
                msg = Message.obtain();
                msg.arg1 = -1;
                msg.obj = e.getMessage();
            }
            owner.handler.sendMessage(msg);
        }
    }
