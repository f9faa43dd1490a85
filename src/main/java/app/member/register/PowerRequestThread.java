/*
 * Worker thread that builds the power-dealer request JSON from the fragment's bundle and sends it
 * with that fragment's responseCallback.
 */
package app.member.register;

import android.os.Bundle;

import app.json.ViewUtils;
import app.image.ImageDownloader;

import org.json.JSONObject;

public class PowerRequestThread extends Thread {
    public final MemberPowerFragment owner;

    public PowerRequestThread(MemberPowerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Bundle bundle = owner.args;
        JSONObject postData = new JSONObject();

        // Appends MobileIdx and then JijumNo to an empty string to make the parameter text. That
        // text goes to putJsonFromBundle, together with the JehyuNo key and the name
        // isp_MobileMemberPowerRequest_A, to fill postData.
        ViewUtils.putJsonFromBundle(bundle, "JehyuNo",
                ImageDownloader.appendParam(
                        ImageDownloader.appendParam("", bundle.getString("MobileIdx")),
                        bundle.getString("JijumNo")),
                postData,
                "isp_MobileMemberPowerRequest_A");

        // Runs on this worker thread; the response is handled by the fragment's callback.
        owner.api.sendJsonBody(owner.activity, postData.toString(), owner.responseCallback);
    }
}
