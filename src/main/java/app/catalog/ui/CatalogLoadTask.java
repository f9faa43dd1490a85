/*
 * Runs CatalogFragment.fetchCatalogs off the UI thread and posts the row count, or -1 on any
 * exception, to the fragment's handler in msg.arg1.
 */
package app.catalog.ui;

import android.os.Message;

public class CatalogLoadTask implements Runnable {
    public final CatalogFragment f;

    public CatalogLoadTask(CatalogFragment f) {
        this.f = f;
    }

    @Override
    public void run() {
        Message msg;
        final int numCatalogs;
        try {
            numCatalogs = CatalogFragment.fetchCatalogs(f);
        }
        catch (Exception e) {
            msg = Message.obtain();
            msg.arg1 = -1;
            // The handler reads only arg1; the message text rides along in obj.
            msg.obj = e.getMessage();
            f.handler.sendMessage(msg);
            return;
        }
        msg = Message.obtain();
        msg.arg1 = numCatalogs;
        f.handler.sendMessage(msg);
    }
}
