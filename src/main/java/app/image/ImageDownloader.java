package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The request and image helper: downloads pictures, folds values into the "|:|" Param string and
 * builds the {MobileIdx, MobileNo, Id, Param} bodies that ApiClient.sendJsonBody posts.
 */
public class ImageDownloader {

    /** The picture at url, or null when it cannot be fetched or decoded. */
    public static Bitmap downloadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** The pictures of a ";"-separated list of addresses, in order, skipping empty entries. */
    public static ArrayList<Bitmap> downloadBitmaps(String urls) {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        for (String url : (urls == null ? "" : urls).split(";")) {
            if (!url.trim().equals("")) bitmaps.add(downloadBitmap(url.trim()));
        }
        return bitmaps;
    }

    /** acc with value and the "|:|" separator appended; a null value counts as "". */
    public static String appendParam(String acc, String value) {
        return (acc == null ? "" : acc) + (value == null ? "" : value) + "|:|";
    }

    public static void putJsonValue(JSONObject json, String procedure, String params) {
        try {
            json.put("MobileIdx", "");
            json.put("MobileNo", "");
            json.put("Id", procedure);
            json.put("Param", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static JSONObject request(String procedure, String... values) {
        String params = "";
        for (String value : values) params = appendParam(params, value);
        JSONObject json = new JSONObject();
        putJsonValue(json, procedure, params);
        return json;
    }

    private static String deviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Login with LoginID (the member's phone number) and LoginPass. */
    public static JSONObject requestLogin(Context context, Bundle args) {
        return request("isp_MobileLogin_Q", args.getString("LoginID"), args.getString("LoginPass"), deviceId(context), "and");
    }

    /** The drawer menu for MobileIdx and LoginYN. */
    public static JSONObject buildMenuListRequest(Context context, Bundle args) {
        return request("isp_MtNaviMenuList_Q", "and", args.getString("MobileIdx"), args.getString("LoginYN"));
    }

    /** The grid menu of the first main tab (MenuGbn). */
    public static JSONObject buildMenuGridRequest(Context context, Bundle args) {
        return request("isp_MtMenuGridInfo_Q", "and", args.getString("MobileIdx"), deviceId(context), args.getString("LoginYN"), args.getString("MenuGbn"));
    }

    /**
     * With SearchGbn (join, device, change) the member search by name and phone number; without
     * it the drawer badges and points of MobileIdx.
     */
    public static JSONObject buildRequestJson(Context context, Bundle args) {
        if (args.containsKey("SearchGbn")) {
            return request("isp_MobileMemberSearch_Q", args.getString("SearchGbn"), args.getString("RegiName"), args.getString("MobileNo"), deviceId(context));
        }
        return request("isp_MtMemberInfo_Q", args.getString("MobileIdx"), deviceId(context));
    }

    /** Saves this device's push token for the logged-in member. */
    public static JSONObject buildPushTokenRequest(Context context, String token) {
        return request("isp_MobilePushTokenSave_A", new app.ui.PrefsStore(context).getMobileIdx(), deviceId(context), token, "and");
    }

    /** A code list of isp_CarModel_Q: Param1 names the list, Param2..Param4 (and Param5.. when given) narrow it. */
    public static JSONObject buildCodeListRequest(Bundle args) {
        String params = "";
        for (int i = 1; i <= 4 || args.containsKey("Param" + i); i++) params = appendParam(params, args.getString("Param" + i));
        JSONObject json = new JSONObject();
        putJsonValue(json, "isp_CarModel_Q", params);
        return json;
    }

    /** The history-point (DB point) balance of MobileIdx on this device (UUID). */
    public static JSONObject buildMemberInfoRequest(Context context, Bundle args) {
        return request("isp_DBPriviRaPoint_Q", args.getString("MobileIdx"), args.getString("UUID"));
    }

    /** The summary of the gift draft ProcID of MobileIdx: points held, points to send, dealer phone. */
    public static JSONObject buildTempSumRequest(Bundle args) {
        return request("isp_DBPriviRaTempSum_Q", args.getString("MobileIdx"), args.getString("ProcID"));
    }

    /** The same gift summary, read again on the screen shown after the gift ProcID was sent. */
    public static JSONObject loadJsonObject(Bundle args) {
        return buildTempSumRequest(args);
    }

    /** The form asking the fax service to send history report RefIdx ("" = the list) to FaxNo. */
    public static RequestBody buildFaxBody(Bundle args) {
        String refIdx = args.getString("RefIdx");
        return new FormBody.Builder()
                .add("MobileIdx", args.getString("MobileIdx"))
                .add("ExportDoc", "ExportPriviRa")
                .add("RefIdx", refIdx == null ? "" : refIdx)
                .add("FaxNo", args.getString("FaxNo"))
                .build();
    }
}
