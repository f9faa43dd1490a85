/*
 * Worker thread that builds the request JSON from the password-search fragment's activity and
 * bundle, then sends it with that fragment's responseCallback, so the network call stays off the
 * UI thread.
 */
package app.member.register;

import app.image.ImageDownloader;

import org.json.JSONObject;

public class PassSearchThread extends Thread {
    public final MemberPassSearchFragment owner;

    public PassSearchThread(MemberPassSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        JSONObject postData = ImageDownloader.buildRequestJson(owner.activity, owner.args);

        owner.api.sendJsonBody(owner.activity, postData.toString(), owner.responseCallback);
    }
}
