/*
 * Off the main thread, builds the member-info request from the fragment's activity and arguments
 * and sends it; memberInfoCallback receives the response.
 */
package app.albevo;

import org.json.JSONObject;

public class FetchMemberInfoThread extends Thread {
    public final DbPriviRaGiftFragment fragment;

    public FetchMemberInfoThread(DbPriviRaGiftFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        JSONObject jsonObject = app.image.ImageDownloader.buildMemberInfoRequest(this.fragment.activity, this.fragment.arguments);
        this.fragment.apiClient.sendJsonBody(this.fragment.activity, jsonObject.toString(), this.fragment.memberInfoCallback);
    }
}
