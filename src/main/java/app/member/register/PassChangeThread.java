/*
 * Sends the new password on a worker thread. The JSON body puts LoginPass from args under the key
 * "isp_MobileMemberPassSave_A", along with a parameter string built from MobileIdx and the
 * device's Settings.Secure android_id. The reply goes to passSaveCallback.
 */
package app.member.register;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import app.json.ViewUtils;
import app.image.ImageDownloader;

import org.json.JSONObject;

public class PassChangeThread extends Thread {
	public final PassChangeFragment fragment;

	public PassChangeThread(PassChangeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		Context context = fragment.activity;
		Bundle args = fragment.args;
		JSONObject postData = new JSONObject();
		/* 회원번호와 기기 ID 를 파라미터로 붙여 요청 작성 */
		ViewUtils.putJsonFromBundle(args, "LoginPass",
				ImageDownloader.appendParam(ImageDownloader.appendParam("", args.getString("MobileIdx")),
						Settings.Secure.getString(context.getContentResolver(), "android_id")),
				postData, "isp_MobileMemberPassSave_A");
		fragment.api.sendJsonBody(fragment.activity, postData.toString(), fragment.passSaveCallback);
	}
}
