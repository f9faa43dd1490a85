/*
 * Sends the same fax request as the single-view task, but takes the extras, ApiClient and
 * faxCallback from a PriviRaList and builds the body on this thread.
 */
package app.privira;

import com.syvanor.mcarman.privira.PriviRaList;

import app.image.ImageDownloader;

import okhttp3.RequestBody;

public class PriviRaListFaxTask extends Thread {
    public final PriviRaList list;

    public PriviRaListFaxTask(PriviRaList list) {
        this.list = list;
    }

    @Override
    public void run() {
        RequestBody fax = ImageDownloader.buildFaxBody(list.extras);
        list.apiClient.sendRequest(list, "/proc/toFax/faxService.aspx", fax, list.faxCallback);
    }
}
