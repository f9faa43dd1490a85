/*
 * Sends the device lookup off the main thread, building the JSON request from the owner fragment's
 * activity and args and passing its searchCallback to memberApi.
 */
package app.member.register;

import org.json.JSONObject;

import app.image.ImageDownloader;

// 기기 조회 요청을 백그라운드에서 보낸다.
public class DeviceSearchThread extends Thread {
	public final MemberDeviceFragment owner;
	public DeviceSearchThread(MemberDeviceFragment owner) { this.owner = owner; }

	@Override
	public void run() {
		JSONObject params = ImageDownloader.buildRequestJson(owner.activity, owner.args);
		owner.memberApi.sendJsonBody(owner.activity, params.toString(), owner.searchCallback);
	}
}
