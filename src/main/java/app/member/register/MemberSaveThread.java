/*
 * Sends the member save request on a separate thread. It reads the fragment's formData, builds a
 * parameter string and a JSON body from it, and passes them to the fragment's ApiClient with
 * saveCallback, which handles the reply.
 */
package app.member.register;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import app.image.ImageDownloader;
import app.json.ViewUtils;

import org.json.JSONObject;

public class MemberSaveThread extends Thread {
    /**
     * Values are read from the fragment's formData when run executes, not when the thread is
     * created.
     */
    public final MemberRegisterFragment fragment;

    @Override
    public void run() {
        // The request type is passed along with the parameters when the JSON body is built.
        String requestType="isp_MobileMemberSave_A";
        Context context=fragment.activity;
        Bundle formData=fragment.formData;
        JSONObject postData=new JSONObject();
        // member fields appended in the order the save procedure expects
        String params=ImageDownloader.appendParam(ImageDownloader.appendParam(ImageDownloader.appendParam(ImageDownloader.appendParam(
                ImageDownloader.appendParam(ImageDownloader.appendParam(ImageDownloader.appendParam(ImageDownloader.appendParam("",
                formData.getString("MobileIdx")), Settings.Secure.getString(context.getContentResolver(), "android_id")),
                formData.getString("AppKind")), formData.getString("RegiName")), formData.getString("MobileNo")),
                formData.getString("EMail")), formData.getString("JuminNo")), formData.getString("LoginPass"));
        ViewUtils.putJsonFromBundle(formData, "ShopNo", params, postData, requestType);
        fragment.api.sendJsonBody(fragment.activity, postData.toString(), fragment.saveCallback);
    }

    public MemberSaveThread(MemberRegisterFragment fragment) {
        this.fragment=fragment;
    }

}
