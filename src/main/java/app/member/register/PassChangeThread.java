package app.member.register;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import app.json.ViewUtils;
import app.image.ImageDownloader;

import org.json.JSONObject;

public class PassChangeThread extends Thread {
	public final PassChangeFragment f;

	public PassChangeThread(PassChangeFragment ff) {
		f = ff;
	}

	@Override
	public void run() {
		Context context = f.activity;
		Bundle args = f.args;
		JSONObject jobj = new JSONObject();
		/* 회원번호와 기기 ID 를 파라미터로 붙여 요청 작성 */
		ViewUtils.putJsonFromBundle(args, "LoginPass",
				ImageDownloader.appendParam(ImageDownloader.appendParam("", args.getString("MobileIdx")),
						Settings.Secure.getString(context.getContentResolver(), "android_id")),
				jobj, "isp_MobileMemberPassSave_A");
		f.api.sendJsonBody(f.activity, jobj.toString(), f.passSaveCallback);
	}
}
