/*
 * Builds and sends HTTP requests to a server whose host, port and base path live in static fields,
 * filled by initCredentials from encrypted string resources whenever any of them is empty. The
 * static URI builders feed fetchJsonObject and fetchRssArray, which perform blocking GETs through
 * the Apache client and parse the reply as JSON. The instance methods instead post form or
 * multipart bodies through OkHttp and hand the reply to a Callback asynchronously. charset is
 * shared with ByteArrayResponseHandler, which sets it during each GET before fetchJsonObject
 * decodes the bytes.
 */
package app.net2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.system.app.AppCommon;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okio.Buffer;
import okhttp3.Request;
import okhttp3.Callback;
import okhttp3.RequestBody;
import okhttp3.FormBody;


import app.json.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    public static String host = "";
    public static String port = "";
    public static String basePath = "";

    /**
     * Shared by every sendRequest and sendJsonBody call on this instance.
     */
    public OkHttpClient httpClient = new OkHttpClient();
    public static ApiClient instance = new ApiClient();
    public final static MediaType JPG_MEDIA_TYPE = MediaType.parse("image/jpg");
    /**
     * Overwritten by ByteArrayResponseHandler for each response; fetchJsonObject treats null or
     * empty as utf-8.
     */
    public static String charset = "";

    /*
     * Network
     */
    public static JSONObject fetchJsonObject(URI uri) {

        String requestURL = uri.toString();
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet getMethod = new HttpGet(uri);

        BasicHttpParams httpParameters = new BasicHttpParams();
        // Allows 20 seconds to connect and 5 seconds of silence while reading; a timeout surfaces
        // as IOException, leaves result null and makes the method return null.
        int timeoutConnection = 20000;
        int timeoutSocket = 5000;

        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeoutSocket);

        ByteArrayResponseHandler responseHandler = new ByteArrayResponseHandler();

        byte[] result = null;
        try {
            result = httpClient.execute(getMethod, responseHandler);
        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        String sResult = null;
        if (result != null) {
            try {
                if (charset == null) charset = "";
                // matches("") is true only for the empty string, so a reply without a declared
                // charset is decoded as UTF-8.
                if (charset.matches("")) charset = "utf-8";
                sResult = EncodingUtils.getString(result, 0, result.length, charset);
            }
            catch (Exception e) {
                e.printStackTrace();
                sResult = null;
            }

            // Replies of ten characters or fewer count as no data and yield null; an 11-character
            // body such as {"Rss":[1]} is still parsed.
            if (sResult == null || sResult.equals("") || sResult.length() <= 10) {
                sResult = null;
            }
        }

        JSONObject jsonObject = null;
        if (sResult == null) return null;

        try {
            // Text that is not a JSON object leaves jsonObject null after the exception is
            // printed.
            jsonObject = new JSONObject(sResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public void sendRequest(Context context, String  requestURL, RequestBody paramsBody, Callback responseCallback) {
        // Any empty connection field triggers decryption again, including after an earlier attempt
        // that left a field empty.
        if (ApiClient.host.equals("") || ApiClient.port.equals("")
                || ApiClient.basePath.equals("")) {
            initCredentials(context);
        }

        try {
            // The body is written to a throwaway buffer and read back as UTF-8; an exception here
            // is printed and the request is still built.
            Buffer output = new Buffer();
            paramsBody.writeTo(output);
            output.readUtf8();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // requestURL is appended after a slash to host as stored, scheme included, and sent as a
        // POST.
        Request request = new Request.Builder()
                .url(ApiClient.host + "/" + requestURL)
                .post(paramsBody)
                .build();

        // Without a callback nothing is enqueued, so the request is never sent.
        if (responseCallback != null)
            httpClient.newCall(request).enqueue(responseCallback);
    }

    static public void putNetworkError(Bundle params) {
        params.putString("ErrCode", "-1");
        params.putString("ErrMsg", "서버와 연결중 오류가 발생하였습니다.\n잠시 후 다시 실행하여 주시기 바랍니다.");
    }

    static public String networkErrorMessage(String sName) {
        // The fixed text ends with an opening parenthesis, so sName appears in parentheses on the
        // last line.
        return ViewUtils.concatThreeStrings("네트워크에 접속할 수 없습니다.\n네트워크 연결 상태를 확인해 주세요.\n(", sName, ")");
    }

    /**
     * Same extraction as fetchRssArray but for an object already fetched; a missing key and an
     * empty array both yield null.
     */
    static public JSONArray extractRssArray(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        JSONArray jsonArray = null;
        try {
            jsonArray = (JSONArray) jsonObject.get("Rss");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }

        return jsonArray;
    }

    static public URI buildHttpsUri(String sHost, String path, List<NameValuePair> queryParams) {
        URI theURI = null;
        try {
            // Port -1 leaves the port out so the https default applies; queryParams are
            // form-encoded as UTF-8, so a space becomes "+".
            theURI = URIUtils.createURI("https", sHost.replace("https://",""), -1,
                    path, URLEncodedUtils.format(queryParams, "UTF-8"), null);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return theURI;
    }

    static public URI buildUri(Context context, String path, List<NameValuePair> queryParams) {

        if (ApiClient.host.equals("") || ApiClient.port.equals("")
                || ApiClient.basePath.equals("")) {
            initCredentials(context);
        }

        URI theURI = null;
        try {
            // Unlike buildMobileUri, this uses the default https port and the caller's path rather
            // than port and basePath.
            theURI = URIUtils.createURI("https", ApiClient.host.replace("https://",""), -1,
                    path, URLEncodedUtils.format(queryParams, "UTF-8"), null);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return theURI;
    }

    public static JSONArray fetchRssArray(URI uri) {
        JSONObject jsonObject = ApiClient.fetchJsonObject(uri);
        if (jsonObject == null) return null;

        JSONArray jsonArray = null;
        try {
            jsonArray = (JSONArray) jsonObject.get("Rss");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }

        return jsonArray;
    }

    static public URI buildMobileUri(Context context, String procedure, String theParams) {

        if (ApiClient.host.equals("") || ApiClient.port.equals("")
                || ApiClient.basePath.equals("")) {
            initCredentials(context);
        }

        List<NameValuePair> queryParams = new ArrayList<>();
        // MobileIdx and MobileNo are sent empty; with procedure "P" and theParams "a b" the query
        // becomes MobileIdx=&MobileNo=&Id=P&Param=a+b.
        queryParams.add(new BasicNameValuePair("MobileIdx", ""));
        queryParams.add(new BasicNameValuePair("MobileNo", ""));
        queryParams.add(new BasicNameValuePair("Id", procedure));
        queryParams.add(new BasicNameValuePair("Param", theParams));

        URI theURI = null;
        try {
            // Integer.valueOf needs port to hold a decimal number; otherwise it throws
            // NumberFormatException, which is not caught here.
            theURI = URIUtils.createURI("https", ApiClient.host.replace("https://",""), Integer.valueOf(ApiClient.port),
                    ApiClient.basePath, URLEncodedUtils.format(queryParams, "UTF-8"), null);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return theURI;
    }

    /*
     * Keys
     */
    public static void initCredentials(Context context) {
        try {
            // One key set decrypts all three resources in order; if a step throws, the exception
            // is logged, fields assigned before it keep their new values and later ones keep their
            // old ones.
            AppCommon.SecretKeys keys = AppCommon.generateKeyFromPassword(context.getResources().getString(R.string.app_right), "0000-0000");
            ApiClient.host = AppCommon.decryptString(new AppCommon.CipherTextIvMac(context.getResources().getString(R.string.base_d)), keys);
            ApiClient.port = AppCommon.decryptString(new AppCommon.CipherTextIvMac(context.getResources().getString(R.string.base_p)), keys);
            ApiClient.basePath = AppCommon.decryptString(new AppCommon.CipherTextIvMac(context.getResources().getString(R.string.base_s)), keys);

        } catch (GeneralSecurityException e) {
            Log.e("Manager", "GeneralSecurityException", e);
        } catch (UnsupportedEncodingException e) {
            Log.e("Manager", "UnsupportedEncodingException", e);
        }
    }

    public void sendJsonBody(Context context, String json, Callback cb) {
        if (ApiClient.host.equals("") || ApiClient.port.equals("")
                || ApiClient.basePath.equals("")) {
            initCredentials(context);
        }

        try {
            // All four keys must be present; a missing key or malformed JSON throws JSONException,
            // which is caught, so nothing is sent and cb is never called.
            JSONObject jsonObj = new JSONObject(json);

            // Each value is trimmed and sent as a form field named like its JSON key.
            FormBody params = new FormBody.Builder()
                    .add("MobileIdx", jsonObj.getString("MobileIdx").trim())
                    .add("MobileNo", jsonObj.getString("MobileNo").trim())
                    .add("Id", jsonObj.getString("Id").trim())
                    .add("Param", jsonObj.getString("Param").trim())
                    .build();

            Request request = new Request.Builder()
                    .url(host + "/" + basePath)
                    .post(params)
                    .build();

            if (cb != null)
                httpClient.newCall(request).enqueue(cb);
        } catch (JSONException e) {
        }
    }

    public void uploadPhoto(File file, String fileName, Callback cb) {
        // Uses a fresh client for each upload instead of httpClient, and reads host as it
        // currently is without calling initCredentials.
        OkHttpClient client = new OkHttpClient();

        // The image goes in the "file" part with fileName and type image/jpg, and the name is
        // repeated as a plain "filename" field.
        MultipartBody.Builder requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, RequestBody.create(JPG_MEDIA_TYPE, file))
                .addFormDataPart("filename", fileName);

        Request.Builder request = new Request.Builder()
                .url(host + "/V5/PhotoManage/ImgUp.aspx")
                .post(requestBody.build());

        client.newCall(request.build()).enqueue(cb);
    }
}
