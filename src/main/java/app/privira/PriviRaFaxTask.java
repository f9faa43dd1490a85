/*
 * Thread that builds a fax request body from the view's extras and sends it to the fax service
 * path through the view's ApiClient, with faxCallback receiving the reply.
 */
package app.privira;

import com.syvanor.mcarman.privira.PriviRaView;

import app.image.ImageDownloader;

import okhttp3.RequestBody;

/**
 * 사고이력 팩스 전송 요청
 */

public class PriviRaFaxTask extends Thread {

    public final PriviRaView view;

    public PriviRaFaxTask(PriviRaView view) {
        this.view = view;
    }

    @Override
    public void run() {
        RequestBody fax = ImageDownloader.buildFaxBody(view.extras);
        view.apiClient.sendRequest(view, "/proc/toFax/faxService.aspx", fax, view.faxCallback);
    }
}
