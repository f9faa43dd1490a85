/*
 * Uploads one stored photo from MemberRegisterFragment as a multipart form on a worker thread. The
 * upload is named from MobileIdx and the photo's position, and the reply is handed to the
 * fragment's photoSendCallback.
 */
package app.member.register;

import app.net2.ApiClient;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.File;

public class PhotoUploadThread extends Thread {
	public final MemberRegisterFragment fragment;
	public final int photoIndex;

	public PhotoUploadThread(MemberRegisterFragment fragment, int photoIndex) {
		this.fragment = fragment;
		this.photoIndex = photoIndex;
	}

	@Override
	public void run() {
		// 저장된 파일 전송.
		File file;
		String name;

		file = new File(fragment.photoItems.get(photoIndex).title.replace("file://", ""));
		// photoIndex counts from zero but the name counts from one: index 0 with MobileIdx "57"
		// gives "dealerauth_57_1.jpg".
		name = new StringBuilder()
				.append("dealerauth_")
				.append(fragment.formData.getString("MobileIdx"))
				.append("_")
				.append((photoIndex + 1))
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
		// enqueue returns at once, so this thread ends before the upload does, and
		// photoSendCallback receives the result on an OkHttp thread.
		client.newCall(requestBuilder.build()).enqueue(fragment.photoSendCallback);
	}
}
