package app.member.register;

import app.image.ImageDownloader;

import org.json.JSONObject;

public class MemberJoinThread extends Thread {
	public final MemberJoinFragment f;

	public MemberJoinThread(MemberJoinFragment ff) {
		f = ff;
	}

	@Override
	public void run() {
		JSONObject jobj = ImageDownloader.buildRequestJson(f.activity, f.args);
		f.api.sendJsonBody(f.activity, jobj.toString(), f.responseCallback);
	}
}
