package app.ui;

import com.syvanor.mcarman.common.SingleList;

import org.json.JSONObject;

/**
 * Serialises the list's extras to JSON text and passes it to apiConfig.h on this thread.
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
        final JSONObject data = d.c.a.c.a_2.E(this.list.extras);
        this.list.apiConfig.h(this.list, data.toString(), this.list.responseCallback);
    }
}
