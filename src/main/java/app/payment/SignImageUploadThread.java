package app.payment;

import android.os.Environment;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import app.net2.ApiClient;

import java.io.File;

/**
 * Sends Sign.jpg under the name in SignFileName to the approval image endpoint. The confirm
 * listener must write both the file and the name first.
 */
public class SignImageUploadThread extends Thread {

    public SignImageUploadThread(PaymentSignFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        File sign = new File(fragment.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/mcarman/image"), "Sign.jpg");
        String fileName = fragment.args.getString("SignFileName");
        OkHttpClient client = new OkHttpClient();
        MultipartBody.a_2 bodyBuilder = new MultipartBody.a_2();
        bodyBuilder.d(MultipartBody.c);
        bodyBuilder.b("file", fileName, RequestBody.c(ApiClient.fileMediaType, sign));
        bodyBuilder.a("filename", fileName);
        MultipartBody body = bodyBuilder.c();
        Request.a_2 requestBuilder = new Request.a_2();
        requestBuilder.f(ApiClient.host + "/V5/privira_Approval/PriviraApprovalimgSign.aspx");
        requestBuilder.d(body);
        // The result arrives in signCallback. The approval request starts only from there.
        client.a(requestBuilder.a()).f(fragment.signCallback);
    }
    
    public final PaymentSignFragment fragment;
}
