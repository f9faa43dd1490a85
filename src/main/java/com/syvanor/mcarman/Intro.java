/*
 * Runs the launch screen. It saves device and default settings in prefs, checks the app version
 * against the server, asks for storage and notification permissions, optionally logs in
 * automatically, and then opens Main. The steps pass state through the shared extras Bundle and
 * the menuGroups list: the two Callback fields fill them from JSON responses, and goToMain reads
 * them later. Each callback posts its dialogs and prefs changes to the main thread through
 * handler. A forced update or a non-zero errcode ends the flow at a dialog, and an optional update
 * goes on to checkPermissions only if the user cancels it.
 */
package com.syvanor.mcarman;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.menu.IntroInfoThread;
import app.menu.VersionCheckThread;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Intro extends AppCompatActivity {
    public PrefsStore prefs;
    /**
     * Shared result store for this activity. onCreate makes sure it is non-null, both callbacks
     * write server fields into it, and goToMain reads From from it.
     */
    public Bundle extras = null;
    /**
     * Filled with one menugbn per version-response item, in response order. goToMain joins the
     * entries into the mainmenugbn preference.
     */
    public ArrayList<String> menuGroups = new ArrayList<>();
    public ApiClient helper = ApiClient.instance;
    /**
     * Bound to the main looper, so Runnables posted from the network callbacks can safely show
     * dialogs and start activities.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.mn_intro);
        ApiClient.initCredentials(this);

        // SharedPreferences 설정
        prefs = new PrefsStore(this);
        // The ANDROID_ID value is stored as uuid on every launch, overwriting the previous value.
        @SuppressLint("HardwareIds")
        String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        prefs.editor.putString("uuid", uuid);
        // Reset on every launch, so loginyn becomes "Y" only when loginCallback later receives
        // errcode "0".
        prefs.editor.putString("loginyn", "N");
        // The defaults are written only when the stored value is empty, so a choice the user
        // already made survives relaunches.
        if (prefs.getPushYn().length() == 0) {
            prefs.editor.putString("pushyn", "Y");
        }
        if (prefs.preferences.getString("moryn", "").length() == 0) {
            prefs.editor.putString("moryn", "N");
        }
        // One commit writes uuid, loginyn and any defaults together, before the version check
        // starts.
        prefs.editor.commit();

        // 인텐트로 전달된 정보 Get
        extras = getIntent().getExtras();
        // An empty Bundle is created so that the callbacks and goToMain can put and get values
        // without null checks.
        if (extras == null) {
            extras = new Bundle();
        } else {
            // From is left in extras and later forwarded to Main by goToMain.
            String fromStr = extras.getString("From");
            Log.e("Intro", "From:" + (fromStr != null ? fromStr : ""));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.black));
        }

        new VersionCheckThread(this).start();
    }

    public final Callback versionCallback = new Callback() {
        @Override
        public void onResponse(Call call, Response response) throws IOException
        {
            // The whole body is read as a string up front, because an OkHttp response body can be
            // consumed only once.
            String body = response.body().string();
            String host = ApiClient.host;
            try
            {
                JSONObject root = new JSONObject(body);
                // org.json getString throws when a key is absent, so a response without errcode or
                // errmsg goes to the catch block and takes the network-error path.
                extras.putString("ErrCode", root.getString("errcode") != null ? root.getString("errcode") : "");
                extras.putString("ErrMsg", root.getString("errmsg") != null ? root.getString("errmsg") : "");

                JSONArray rssArray = ApiClient.extractRssArray(root);
                if (rssArray == null || rssArray.length() == 0)
                {
                    ApiClient.putNetworkError(extras);
                }
                else
                {
                    menuGroups.clear();
                    // Every item adds its menugbn, but only item 0 supplies the version fields.
                    // With three items, menuGroups gets three entries and AppVer comes from the
                    // first item.
                    for (int i = 0; i < rssArray.length(); i++)
                    {
                        JSONObject item = rssArray.getJSONObject(i);
                        menuGroups.add(item.getString("menugbn"));
                        if (i == 0)
                        {
                            extras.putString("AppVer", item.getString("appver"));
                            extras.putString("DownLoadURL", item.getString("downloadurl"));
                            extras.putString("ForceUpdateYN", item.getString("forceupdateyn"));
                            extras.putString("Notice", item.getString("notice"));
                            extras.putString("UpgradeInfo", item.getString("upgradeinfo"));
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                // A parse failure partway through can leave some keys already written, and
                // putNetworkError then adds its values on top in the same extras.
                ApiClient.putNetworkError(extras);
            }

            // onResponse can run off the main thread, so all decisions that show UI are posted to
            // handler.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    UiUtils.getAndroidId(Intro.this);
                    String url = ApiClient.host;
                    String ver = getString(R.string.app_ver);
                    String appVerStr = extras.getString("AppVer");
                    String os = Build.VERSION.RELEASE;
                    String phone = UiUtils.getDeviceModel();
                    String info = extras.getString("UpgradeInfo");
                    String errcode = extras.getString("ErrCode");

                    // Only errcode "0" counts as success; a missing errcode is treated as failure.
                    // AppVer and app_ver are compared part by part as dot-separated numbers
                    // ("2.0.10" > "2.0.9"), so both must use the same format for the ordering to hold.
                    if ((errcode != null ? errcode : "").equals("0")) {
                        // 정상
                        if (compareVersions(extras.getString("AppVer"), getString(R.string.app_ver)) <= 0) {
                            // 최신 버전(업그레이드 할 필요 없음)
                            checkPermissions(Intro.this);
                        } else {
                            // 업그레이드
                            if (!extras.getString("ForceUpdateYN").matches("Y")) { // 업그레이드 물어보기
                                AlertDialog.Builder builder = new AlertDialog.Builder(Intro.this, R.style.MaterialDialogTheme);
                                builder.setTitle(R.string.app_name);
                                builder.setMessage(getString(R.string.app_name) + "앱이 업그레이드 되었습니다.\n\n확인하시기 바랍니다.");
                                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After the download or store page opens, the flow stops
                                        // here: checkPermissions and auto-login are not reached on
                                        // this path.
                                        dialog.cancel();
                                        String url = extras.getString("DownLoadURL");
                                        url = (url != null ? url : "");
                                        // matches with an empty pattern is true only for the empty
                                        // string, so a missing or empty DownLoadURL falls back to
                                        // the Play Store page for this package.
                                        if (url.matches("")) {
                                            Uri uri = Uri.parse("market://details?id=com.syvanor.mcarman");
                                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(it);
                                        } else {
                                            Intent it = new Intent(Intent.ACTION_VIEW);
                                            it.setData(Uri.parse(extras.getString("DownLoadURL")));
                                            startActivity(it);
                                        }
                                    }
                                });
                                // Declining an optional update goes on with the normal launch
                                // flow, the same as when no update is needed.
                                builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        checkPermissions(Intro.this);
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } else { // 강제적으로 업그레이드
                                // A forced update has only this confirm path, and nothing on it
                                // calls checkPermissions, so the user cannot continue past the
                                // intro.
                                UiUtils.showConfirmDialog(getString(R.string.app_name) + "앱이 업그레이드 되었습니다.\n\n업그레이드를 진행합니다.",
                                        Intro.this, new Handler() {
                                            public void handleMessage(Message msg) {
                                                // arg1 == 1 is the value this code treats as
                                                // confirmation. Any other value does nothing.
                                                if (msg.arg1 == 1) {
                                                    String url = extras.getString("DownLoadURL");
                                                    url = (url != null ? url : "");
                                                    if (url.matches("")) {
                                                        Uri uri = Uri.parse("market://details?id=com.syvanor.mcarman");
                                                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                                        startActivity(it);
                                                    } else {
                                                        Intent it = new Intent(Intent.ACTION_VIEW);
                                                        it.setData(Uri.parse(extras.getString("DownLoadURL")));
                                                        startActivity(it);
                                                    }
                                                }
                                            }
                                        });
                            }
                        }
                    } else {
                        // 오류 메시지 표시 후 종료
                        UiUtils.showConfirmDialog(extras.getString("ErrMsg"), Intro.this, new Handler() {
                            // When the server reports an error, confirming the dialog closes the
                            // activity instead of continuing.
                            public void handleMessage(Message msg) {
                                if (msg.arg1 == 1) {
                                    finish();
                                }
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void onFailure(Call call, IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A transport failure only shows an alert; nothing here retries or moves on to
                    // permissions or Main.
                    UiUtils.showAlert(ApiClient.networkErrorMessage("AppVersion"), Intro.this);
                }
            });
        }
    };

    /**
     * Waits delay milliseconds on the main thread, then chooses between auto-login and going
     * straight to Main. It is called with 3000 when the permissions were already granted and with
     * 200 after the permission dialog.
     */
    public final void checkAutoLogin(int delay) {
        new android.os.Handler(Looper.getMainLooper()).postDelayed(
                () -> {
                    String autoLogin = prefs.preferences.getString("autologin", "N");
                    // matches("Y") needs the whole value to be exactly "Y", and a stored password
                    // must be non-empty. For example, autologin "Y" with an empty password goes to
                    // Main without logging in.
                    if (autoLogin.matches("Y") && !prefs.getLoginPass().matches("")) {
                        // Autologin으로 로그인
                        extras.putString("LoginID", prefs.getMobileNo());
                        extras.putString("LoginPass", prefs.getLoginPass());

                        new IntroInfoThread(Intro.this).start();
                    } else {
                        // Autologin 사용안함이면 메인으로!!!
                        goToMain(Intro.this);
                    }
                },
                delay
        );
    }

    /**
     * An empty override ignores the back key while the intro flow is running.
     */
    @Override
    public void onBackPressed() {}
    public final Callback loginCallback = new Callback() {

        @Override
        public void onResponse(Call call, Response response) throws IOException
        {
            String body = response.body().string();
            String host = ApiClient.host;
            try
            {
                JSONObject root = new JSONObject(body);
                extras.putString("ErrCode", root.getString("errcode") != null ? root.getString("errcode") : "");
                extras.putString("ErrMsg", root.getString("errmsg") != null ? root.getString("errmsg") : "");

                JSONArray rssArray = ApiClient.extractRssArray(root);
                if (rssArray == null || rssArray.length() == 0)
                {
                    ApiClient.putNetworkError(extras);
                }
                else
                {
                    // Only the first item is used, and each field is copied into extras under its
                    // own key before the main-thread step saves it to prefs.
                    JSONObject item = rssArray.getJSONObject(0);
                    extras.putString("MobileIdx", item.getString("mobileidx") != null ? item.getString("mobileidx") : "");
                    extras.putString("UserName", item.getString("username") != null ? item.getString("username") : "");
                    extras.putString("AppKind", item.getString("appkind") != null ? item.getString("appkind") : "");
                    extras.putString("MemberKind", item.getString("memberkind") != null ? item.getString("memberkind") : "");

                    extras.putString("CalvovioName", item.getString("danjiname") != null ? item.getString("danjiname") : "");
                    extras.putString("ShopName", item.getString("shopname") != null ? item.getString("shopname") : "");
                    extras.putString("JijumName", item.getString("jijumname") != null ? item.getString("jijumname") : "");
                    extras.putString("JehyuName", item.getString("jehyuname") != null ? item.getString("jehyuname") : "");
                    extras.putString("CertMobileNo", item.getString("certmobileno") != null ? item.getString("certmobileno") : "");
                    // mobileno and email are trimmed of surrounding whitespace before they are
                    // stored.
                    extras.putString("MobileNo", item.getString("mobileno").trim() != null ? item.getString("mobileno").trim() : "");
                    extras.putString("UserPhoto", item.getString("userphoto") != null ? item.getString("userphoto") : "");
                    extras.putString("EMail", item.getString("email").trim() != null ? item.getString("email").trim() : "");
                    extras.putString("MNCDemoYN", item.getString("mncdemoyn") != null ? item.getString("mncdemoyn") : "");
                    extras.putString("MNCLoginID", item.getString("mncloginid") != null ? item.getString("mncloginid") : "");
                    extras.putString("ModifyCheckYN", item.getString("modifycheckyn") != null ? item.getString("modifycheckyn") : "");
                }
            }
            catch (JSONException e)
            {
                ApiClient.putNetworkError(extras);
            }

            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    String errcode = extras.getString("ErrCode");
                    errcode = (errcode != null ? errcode : "");
                    // Success is exactly errcode "0". A missing code becomes "" and is treated as
                    // failure.
                    if (errcode.equals("0")) {
                        prefs.editor.putString("loginyn", "Y");
                        prefs.editor.commit();
                        // Each put is followed by its own commit, so each value is written to
                        // storage as soon as it is set.
                        prefs.editor.putString("mobileidx", extras.getString("MobileIdx"));
                        prefs.editor.commit();
                        prefs.editor.putString("username", extras.getString("UserName"));
                        prefs.editor.commit();
                        prefs.editor.putString("appkind", extras.getString("AppKind"));
                        prefs.editor.commit();
                        prefs.editor.putString("memberkind", extras.getString("MemberKind"));
                        prefs.editor.commit();

                        prefs.setCalvovioName(extras.getString("CalvovioName"));
                        prefs.setShopName(extras.getString("ShopName"));
                        prefs.editor.putString("jijumname", extras.getString("JijumName"));
                        prefs.editor.commit();
                        prefs.editor.putString("jehyuname", extras.getString("JehyuName"));
                        prefs.editor.commit();
                        prefs.setCertMobileNo(extras.getString("CertMobileNo"));
                        prefs.editor.putString("mobileno", extras.getString("MobileNo"));
                        prefs.editor.commit();
                        prefs.editor.putString("userphoto", extras.getString("UserPhoto"));
                        prefs.editor.commit();
                        prefs.editor.putString("email", extras.getString("EMail"));
                        prefs.editor.commit();
                        prefs.editor.putString("mncdemoyn", extras.getString("MNCDemoYN"));
                        prefs.editor.commit();
                        prefs.setMncLoginId(extras.getString("MNCLoginID"));
                        prefs.editor.putString("modifycheckyn", extras.getString("ModifyCheckYN"));
                        prefs.editor.commit();
                    } else {
                        // A failed login marks the user as logged out, but the flow still reaches
                        // Main below.
                        prefs.editor.putString("loginyn", "N");
                        prefs.editor.commit();
                    }
                    // Runs on both success and failure, so an auto-login attempt always ends in
                    // Main.
                    goToMain(Intro.this);
                }
            });
        }

        @Override
        public void onFailure(Call call, IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    UiUtils.showAlert(ApiClient.networkErrorMessage("Login"), Intro.this);
                }
            });
        }
    };

    /**
     * Joins the collected menu groups with ";" and stores them before Main opens. For example,
     * ["A", "B", "C"] gives "A;B;C", and an empty list gives "".
     */
    public static void goToMain(Intro activity) {
        String menuGroups = "";
        for (int idx=0; idx<activity.menuGroups.size(); idx++) {
            // The first group starts the string and each later group is appended after a ";"
            // separator.
            if (menuGroups.matches(""))
                menuGroups = activity.menuGroups.get(idx);
            else
                menuGroups += ";" + activity.menuGroups.get(idx);
        }

        activity.prefs.editor.putString("mainmenugbn", menuGroups);
        activity.prefs.editor.commit();

        Bundle bundle = new Bundle();
        // Only From goes into the Intent. The login fields are kept only in the prefs written by
        // loginCallback.
        bundle.putString("From", activity.extras.getString("From") != null ? activity.extras.getString("From") : "");

        Intent intent = new Intent(activity, Main.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        // Calling finish takes Intro off the back stack, so pressing back in Main does not return
        // to the splash screen.
        activity.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // 100 is the request code that checkPermissions uses for both of its permission sets.
            case 100: //권한반환 판별 코드
                if (grantResults.length > 0) {
                    int result = grantResults[0];
                }
                // Auto-login goes ahead whether the permissions were granted or denied, with a
                // short delay because the user already waited on the permission dialog.
                checkAutoLogin(200);
                break;
        }
    }

    public static void checkPermissions(Intro activity) {
        // Android 13 이상: 알림 권한 포함
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // If any one of the three permissions is denied, all three are requested together.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.POST_NOTIFICATIONS
                }, 100);
                // Returning here leaves the next step to onRequestPermissionsResult, so
                // checkAutoLogin is not scheduled twice.
                return;
            }
        } else {
            // Before API 33 only the two external-storage permissions are checked, and
            // notifications are not requested.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 100);
                return;
            }
        }
        // When everything is already granted, the 3000 ms delay keeps the intro screen visible
        // before moving on.
        activity.checkAutoLogin(3000);
    }

    /**
     * Returns a negative value, zero or a positive value as a orders before, equal to or after b,
     * comparing dot-separated parts from left to right. Both arguments must be non-null because
     * split is called on each.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A missing part counts as "0", so "2.1" and "2.1.0" compare as equal.
            String x = i < pa.length ? pa[i].trim() : "0";
            String y = i < pb.length ? pb[i].trim() : "0";
            int c;
            try {
                // Numeric parts compare by value, so "2.0.10" against "2.0.9" compares 10 with 9
                // and returns a positive result.
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                // If either part is not a number, the two parts are compared as strings. For
                // example, "10" against "9a" compares "1" with "9" and returns a negative result.
                c = x.compareTo(y);
            }
            // The first part that differs decides the result, and later parts are never examined.
            if (c != 0) return c;
        }
        return 0;
    }
}
