/*
 * Sends the join request off the UI thread, building the body from args with
 * ImageDownloader.buildRequestJson and routing the reply to responseCallback.
 */
package app.member.register;

import app.image.ImageDownloader;

import org.json.JSONObject;

public class MemberJoinThread extends Thread {
	public final MemberJoinFragment fragment;

	public MemberJoinThread(MemberJoinFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		JSONObject postData = ImageDownloader.buildRequestJson(fragment.activity, fragment.args);
		fragment.api.sendJsonBody(fragment.activity, postData.toString(), fragment.responseCallback);
	}
}
