package app.payment;

import android.os.Environment;

import g.d0;
import g.e0;
import g.g0;
import g.j0;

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
        e0 client = new e0();
        d0.a_2 bodyBuilder = new d0.a_2();
        bodyBuilder.d(d0.c);
        bodyBuilder.b("file", fileName, j0.c(ApiClient.fileMediaType, sign));
        bodyBuilder.a("filename", fileName);
        d0 body = bodyBuilder.c();
        g0.a_2 requestBuilder = new g0.a_2();
        requestBuilder.f(ApiClient.host + "/V5/privira_Approval/PriviraApprovalimgSign.aspx");
        requestBuilder.d(body);
        // The result arrives in signCallback. The approval request starts only from there.
        client.a(requestBuilder.a()).f(fragment.signCallback);
    }
    
    public final PaymentSignFragment fragment;
}
