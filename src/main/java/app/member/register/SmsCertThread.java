package app.member.register;

import android.os.Bundle;

import app.image.ImageDownloader;

import org.json.JSONObject;

public class SmsCertThread extends Thread {
	public final PassChangeFragment f;

	public SmsCertThread(PassChangeFragment ff) {
		f = ff;
	}

	@Override
	public void run() {
		Bundle args = f.args;
		JSONObject jobj = new JSONObject();
		ImageDownloader.putJsonValue(jobj, "isp_SMSCert_Q",
				ImageDownloader.appendParam(ImageDownloader.appendParam(
						ImageDownloader.appendParam("", "SMS"), args.getString("CertMobileNo")), ""));
		f.api.sendJsonBody(f.activity, jobj.toString(), f.certCallback);
	}
}
