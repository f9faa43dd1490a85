/*
 * Requests an SMS code on a worker thread. The parameter string chains appendParam over "SMS", the
 * CertMobileNo copied just before the start, and an empty value, and certCallback handles the
 * reply.
 */
package app.member.register;

import android.os.Bundle;

import app.image.ImageDownloader;

import org.json.JSONObject;

public class SmsCertThread extends Thread {
	public final PassChangeFragment fragment;

	public SmsCertThread(PassChangeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		Bundle args = fragment.args;
		JSONObject postData = new JSONObject();
		ImageDownloader.putJsonValue(postData, "isp_SMSCert_Q",
				ImageDownloader.appendParam(ImageDownloader.appendParam(
						ImageDownloader.appendParam("", "SMS"), args.getString("CertMobileNo")), ""));
		fragment.api.sendJsonBody(fragment.activity, postData.toString(), fragment.certCallback);
	}
}
