package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The member session and local options, kept in the "MCarManPref" preferences. Callers write
 * through editor and commit themselves; the setters below commit at once.
 */
public class PrefsStore {
    public SharedPreferences preferences;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public PrefsStore(Context context) {
        preferences = context.getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
        prefs = preferences;
        editor = preferences.edit();
    }

    public SharedPreferences.Editor edit() { return editor; }

    public String get(String key) { return preferences.getString(key, ""); }

    public void put(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    /** Every stored value, read by the menu screens for mobileidx and loginyn. */
    public Map<String, ?> getAuthInfo() { return preferences.getAll(); }

    /** The member id that starts most request parameters. */
    public String getInfo() { return get("mobileidx"); }

    /** The device id that follows the member id in some request parameters. */
    public String getAltInfo() { return get("uuid"); }

    public String getMobileIdx() { return get("mobileidx"); }
    public String getUuid() { return get("uuid"); }
    public String getMemberKind() { return get("memberkind"); }
    public String getAppKind() { return get("appkind"); }
    public String getLoginYn() { return get("loginyn"); }
    public String getUsername() { return get("username"); }
    public String getMobileNo() { return get("mobileno"); }
    public String getMpoint() { return preferences.getString("mpoint", "0"); }
    public String getShopName() { return get("shopname"); }
    public String getFaxNo() { return get("faxno"); }
    public String getGpsAddress1() { return get("gpsaddress1"); }
    public String getGpsAddress2() { return get("gpsaddress2"); }
    public String getLoginPass() { return get("loginpass"); }
    public String getPushYn() { return get("pushyn"); }
    public String getMenuLine1() { return get("menuline1"); }
    public String getMenuLine2() { return get("menuline2"); }
    /** The customer number the coupon service knows a member by: the member id, as the gift confirm sends it. */
    public String getCustNo() { return get("mobileidx"); }

    public void setMpoint(String value) { put("mpoint", value); }
    public void setMmoney(String value) { put("mmoney", value); }
    public void setCertMobileNo(String value) { put("certmobileno", value); }
    public void setCalvovioName(String value) { put("danjiname", value); }
    public void setShopName(String value) { put("shopname", value); }
    public void setMncLoginId(String value) { put("mncloginid", value); }
    public void setLoginPass(String value) { put("loginpass", value); }
    public void setCity(String value) { put("city", value); }
    public void setCitycode(String value) { put("citycode", value); }
    public void setArea(String value) { put("area", value); }
    public void setAreacode(String value) { put("areacode", value); }
    public void setDanjino(String value) { put("danjino", value); }
    public void setShopno(String value) { put("shopno", value); }
}
