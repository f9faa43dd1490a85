package app.member.register;

import app.net2.ApiClient;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.File;

public class PhotoUploadThread extends Thread {
	public final MemberRegisterFragment mf;
	public final int num;

	public PhotoUploadThread(MemberRegisterFragment f, int n) {
		mf = f;
		num = n;
	}

	@Override
	public void run() {
		// 저장된 파일 전송.
		File file;
		String name;

		file = new File(mf.photoItems.get(num).title.replace("file://", ""));
		name = new StringBuilder()
				.append("dealerauth_")
				.append(mf.formData.getString("MobileIdx"))
				.append("_")
				.append((num + 1))
				.append(".jpg").toString();

		/* multipart 폼으로 파일 업로드 */
		OkHttpClient client = new OkHttpClient();
		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
		bodyBuilder.setType(MultipartBody.FORM);
		bodyBuilder.addFormDataPart("file", name, RequestBody.create(ApiClient.JPG_MEDIA_TYPE, file));
		bodyBuilder.addFormDataPart("filename", name);
		bodyBuilder.addFormDataPart("path", "test");
		MultipartBody body = bodyBuilder.build();
		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(ApiClient.host + "/V5/PhotoManage/insert_file2.aspx");
		requestBuilder.post(body);
		client.newCall(requestBuilder.build()).enqueue(mf.photoSendCallback);
	}
}
