/*
 * Uploads the saved signature JPEG as a multipart form to the approval image endpoint on
 * ApiClient.host and passes the reply to the fragment's signCallback. The thread only builds and
 * enqueues the request, so it ends at once and the reply arrives later on an OkHttp thread.
 */
package app.payment;

import android.os.Environment;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import app.net2.ApiClient;

import java.io.File;

public class SignImageUploadThread extends Thread {

    public SignImageUploadThread(PaymentSignFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        File sign = new File(fragment.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/mcarman/image"), "Sign.jpg");
        String fileName = fragment.args.getString("SignFileName");
        // A fresh client is made for each upload instead of going through ApiClient.sendRequest.
        OkHttpClient client = new OkHttpClient();
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);
        // The file part takes SignFileName as its name, not "Sign.jpg", and the same name is also
        // sent as a plain "filename" field.
        bodyBuilder.addFormDataPart("file", fileName, RequestBody.create(ApiClient.JPG_MEDIA_TYPE, sign));
        bodyBuilder.addFormDataPart("filename", fileName);
        MultipartBody body = bodyBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(ApiClient.host + "/V5/privira_Approval/PriviraApprovalimgSign.aspx");
        requestBuilder.post(body);
        client.newCall(requestBuilder.build()).enqueue(fragment.signCallback);
    }
    
    public final PaymentSignFragment fragment;
}
