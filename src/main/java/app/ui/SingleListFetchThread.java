package app.ui;

import com.syvanor.mcarman.common.SingleList;

import org.json.JSONObject;

/**
 * Serialises the list's extras to JSON text and passes it to apiClient.sendJsonBody on this thread.
 */
public class SingleListFetchThread extends Thread {
    public final SingleList list;

    public SingleListFetchThread(SingleList list)
    {
        this.list = list;
    }

    @Override
    public void run()
    {
        final JSONObject data = app.image.ImageDownloader.buildCodeListRequest(this.list.extras);
        this.list.apiClient.sendJsonBody(this.list, data.toString(), this.list.responseCallback);
    }
}
