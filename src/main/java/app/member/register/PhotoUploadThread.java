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

		file = new File(mf.photoItems.get(num).path.replace("file://", ""));
		name = new StringBuilder()
				.append("dealerauth_")
				.append(mf.formData.getString("MobileIdx"))
				.append("_")
				.append((num + 1))
				.append(".jpg").toString();

		/* multipart 폼으로 파일 업로드 */
		OkHttpClient client = new OkHttpClient();
		MultipartBody.a_2 bodyBuilder = new MultipartBody.a_2();
		bodyBuilder.d(MultipartBody.c);
		bodyBuilder.b("file", name, RequestBody.c(ApiClient.fileMediaType, file));
		bodyBuilder.a("filename", name);
		bodyBuilder.a("path", "test");
		MultipartBody body = bodyBuilder.c();
		Request.a_2 requestBuilder = new Request.a_2();
		requestBuilder.f(ApiClient.serverUrl + "/V5/PhotoManage/insert_file2.aspx");
		requestBuilder.d(body);
		((g.p0.g.e_2) client.a(requestBuilder.a())).f(mf.photoSendCallback);
	}
}
