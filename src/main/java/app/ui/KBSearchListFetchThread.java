package app.ui;

import com.syvanor.mcarman.common.KBSearchList;

import org.json.JSONObject;

public class KBSearchListFetchThread extends Thread {
    public final KBSearchList list;

    public KBSearchListFetchThread(KBSearchList list)
    {
        this.list = list;
    }

    @Override
    public void run()
    {
        // Serialises the list's extras to JSON text and passes it to apiClient.sendJsonBody on this thread.
        final JSONObject data = app.image.ImageDownloader.buildCodeListRequest(this.list.extras);
        this.list.apiClient.sendJsonBody(this.list, data.toString(), this.list.responseCallback);
    }
}
