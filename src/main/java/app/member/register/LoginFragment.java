/*
 * Shows the login form and runs sign-in in two steps: a login request, then a menu-list request,
 * then a switch to Main. Every step shares the fragment's args Bundle. Clicks write LoginID and
 * LoginPass into it, LoginThread and MenuListThread build their requests from it, and both
 * callbacks write the server's fields and error codes back into it before posting UI work to the
 * main-thread handler. A successful login copies the returned profile into PrefsStore before the
 * menu request starts. The join, password-search and device buttons swap in other fragments
 * through the Login activity and hand them the same args.
 */
package app.member.register;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.menu.DrawerMenuItem;
import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.member.Login;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment
{
    /**
     * Host activity, set in onCreateView. Click handlers and callbacks cast it to Login or pass it
     * to dialogs, so they depend on the view having been created.
     */
    public AppCompatActivity activity;
    /**
     * Replaced in onCreate by the fragment's arguments. This one Bundle carries request input,
     * server results and error codes between clicks, worker threads, callbacks and the next
     * fragments.
     */
    public Bundle args = new Bundle();
    /**
     * Toolbar of the host activity, not of this layout, so its title has to be set again in
     * onResume.
     */
    public Toolbar toolbar;
    public PrefsStore prefs = null;

    public EditText passwordField;
    public CheckBox autoLoginCheck;
    public Button loginButton, joinButton, pwSearchButton, deviceButton;

    /**
     * Bound to the main looper, so the network callbacks, which may run on another thread, post
     * their view and dialog work back onto the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The shared ApiClient.instance, which LoginThread and MenuListThread reach through the owner
     * to send their requests.
     */
    public ApiClient requester = ApiClient.instance;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        args = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.mn_loginfragment, parent, false);

        activity = (AppCompatActivity) getActivity();
        toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Created here rather than in onCreate because it needs the activity's application
        // context; the login callback writes the profile into it.
        prefs = new PrefsStore(activity.getApplicationContext());

        passwordField = (EditText) view.findViewById(R.id.edittext_MemberMainFragment_Password);
        autoLoginCheck = (CheckBox) view.findViewById(R.id.checkbox_MemberMainFragment_AutoLogin);
        // Auto-login starts checked. The login callback reads this box to decide whether the typed
        // password is kept.
        autoLoginCheck.setChecked(true);
        loginButton = (Button) view.findViewById(R.id.button_MemberMainFragment_Login);
        // The button background is taken from the MenuColorText entry of args.
        ViewUtils.setButtonBackgroundFromBundle(args, "MenuColorText", loginButton);

        // One listener serves all four buttons and tells them apart by comparing view ids.
        loginButton.setOnClickListener(clickListener);

        joinButton = (Button) view.findViewById(R.id.button_MemberMainFragment_Join);
        pwSearchButton = (Button) view.findViewById(R.id.button_MemberMainFragment_PWSearch);
        deviceButton = (Button) view.findViewById(R.id.button_MemberMainFragment_Device);

        joinButton.setOnClickListener(clickListener);
        pwSearchButton.setOnClickListener(clickListener);
        deviceButton.setOnClickListener(clickListener);

        return view;
    }

    public View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The login ID is the stored mobile number, not typed text, and the password field's
            // value goes into args as LoginPass. LoginThread then reads both from args.
            if (view.getId() == loginButton.getId()) {
                args.putString("LoginID", prefs.getMobileNo());
                ViewUtils.storeEditTextValue(passwordField, args, "LoginPass");
                new LoginThread(LoginFragment.this).start();
            } else if (view.getId() == joinButton.getId()) {
                // Join needs phone-number access: READ_PHONE_NUMBERS on API level R and later,
                // READ_PHONE_STATE before that. If access is denied, it is requested with code
                // 200, the code onRequestPermissionsResult matches, and the method returns without
                // navigating. If access is already granted, the join screen opens at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_NUMBERS}, 200);
                        return;
                    } else {
                        goToDevice();
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 200);
                        return;
                    } else {
                        goToDevice();
                    }
                }
            } else {
                // The remaining buttons each map to a fragment. An unknown id returns before
                // setArguments, so frag is never null when it is used.
                Fragment frag = null;
                if (view.getId() == pwSearchButton.getId()){
                    frag = new MemberPassSearchFragment();
                } else if (view.getId() == deviceButton.getId()) {
                    frag = new MemberDeviceFragment();
                } else {
                    return;
                }

                // The next fragment receives this fragment's args, so LoginID and the MenuTitle
                // and MenuColor entries travel along with it.
                frag.setArguments(args);
                ((Login)activity).replaceFragment(frag);
            }
        }
    };

    /**
     * Opens MemberJoinFragment with the shared args. It is reached from the join click when
     * permission is already held and from the permission result.
     */
    public final void goToDevice() {
        Fragment frag = null;
        frag = new MemberJoinFragment();
        frag.setArguments(args);
        ((Login)activity).replaceFragment(frag);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 200, the one the join button uses, is handled; other codes are
        // ignored.
        switch (requestCode)
        {
            case 200:
                Boolean allow = true;
                // Walks permissions and grantResults in parallel. It checks only the permission
                // that matches the running SDK level, which is the same one the click handler
                // asked for.
                for (int i = 0; i < permissions.length; i++) {
                    String per = permissions[i];
                    int grant = grantResults[i];

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (per.equals(Manifest.permission.READ_PHONE_NUMBERS)) {
                            if (grant != PackageManager.PERMISSION_GRANTED) {
                                allow = false;
                            }
                        }
                    } else {
                        if (per.equals(Manifest.permission.READ_PHONE_STATE)) {
                            if (grant != PackageManager.PERMISSION_GRANTED) {
                                allow = false;
                            }
                        }
                    }
                }

                if (allow) {
                } else {
                }
                // The join screen opens after any result for code 200, whatever the grant outcome.
                goToDevice();

                break;
        }
    }

    @Override
    public void onResume()
    {
        // Sets the shared activity toolbar's title from MenuTitle on each resume, because other
        // fragments set their own titles on the same toolbar.
        toolbar.setTitle(args.getString("MenuTitle"));

        super.onResume();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * Handles the login reply in two stages. First it parses the reply into args on the calling
     * thread, then on the UI thread it either saves the session or shows an error.
     */
    public final Callback loginCallback = new Callback()
    {
        @Override
        public void onFailure(Call call, IOException error)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    UiUtils.showAlert(ApiClient.networkErrorMessage("Login"), activity);
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException
        {
            String rcv = response.body().string();

            try {
                JSONObject json = new JSONObject(rcv);

                // errcode and errmsg are stored first, so the UI stage can branch on ErrCode even
                // when no record follows.
                String errcode = json.getString("errcode");
                args.putString("ErrCode", (errcode != null) ? errcode : "");

                String errmsg = json.getString("errmsg");
                args.putString("ErrMsg", (errmsg != null) ? errmsg : "");

                // Only the first rss record is used, and each of its fields is copied into args
                // under its own key, with mobileno and email trimmed. A missing or empty array, or
                // any JSONException, instead hands args to ApiClient.putNetworkError.
                JSONArray rss = ApiClient.extractRssArray(json);
                if (rss != null && rss.length() != 0) {
                    JSONObject rec = rss.getJSONObject(0);

                    String mobileidx = rec.getString("mobileidx");
                    args.putString("MobileIdx", (mobileidx != null) ? mobileidx : "");
                    String username = rec.getString("username");
                    args.putString("UserName", (username != null) ? username : "");
                    String appkind = rec.getString("appkind");
                    args.putString("AppKind", (appkind != null) ? appkind : "");
                    String memberkind = rec.getString("memberkind");
                    args.putString("MemberKind", (memberkind != null) ? memberkind : "");
                    String danjiname = rec.getString("danjiname");
                    // danjiname is stored under the key CalvovioName, which setCalvovioName reads
                    // back later.
                    args.putString("CalvovioName", (danjiname != null) ? danjiname : "");
                    String shopname = rec.getString("shopname");
                    args.putString("ShopName", (shopname != null) ? shopname : "");
                    String jijumname = rec.getString("jijumname");
                    args.putString("JijumName", (jijumname != null) ? jijumname : "");
                    String jehyuname = rec.getString("jehyuname");
                    args.putString("JehyuName", (jehyuname != null) ? jehyuname : "");
                    String certmobileno = rec.getString("certmobileno");
                    args.putString("CertMobileNo", (certmobileno != null) ? certmobileno : "");
                    String mobileno = rec.getString("mobileno").trim();
                    args.putString("MobileNo", (mobileno != null) ? mobileno : "");
                    String userphoto = rec.getString("userphoto");
                    args.putString("UserPhoto", (userphoto != null) ? userphoto : "");
                    String email = rec.getString("email").trim();
                    args.putString("EMail", (email != null) ? email : "");
                    String mncdemoyn = rec.getString("mncdemoyn");
                    args.putString("MNCDemoYN", (mncdemoyn != null) ? mncdemoyn : "");
                    String mncloginid = rec.getString("mncloginid");
                    args.putString("MNCLoginID", (mncloginid != null) ? mncloginid : "");
                    String modifycheckyn = rec.getString("modifycheckyn");
                    args.putString("ModifyCheckYN", (modifycheckyn != null) ? modifycheckyn : "");
                } else {
                    ApiClient.putNetworkError(args);
                }
            } catch (JSONException e) {
                ApiClient.putNetworkError(args);
            }

            // Every field is already in args by now, so the posted runnable only reads from args
            // and writes to prefs and the UI.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String errcode = args.getString("ErrCode");
                    errcode = (errcode != null) ? errcode : "";

                    // An ErrCode of "0" means success; any other value goes to the error dialogs
                    // below.
                    if (errcode.equals("0")) {
                        //로그인 저장
                        prefs.editor.putString("loginyn", "Y");
                        prefs.editor.commit();
                        // With auto-login checked, the typed password is kept through
                        // setLoginPass. When it is unchecked, autologin is set to N and loginpass
                        // is blanked, so no earlier password remains.
                        if (autoLoginCheck.isChecked()) {
                            prefs.editor.putString("autologin", "Y");
                            prefs.editor.commit();
                            prefs.setLoginPass(args.getString("LoginPass"));
                        } else {
                            prefs.editor.putString("autologin", "N");
                            prefs.editor.commit();
                            prefs.editor.putString("loginpass", "");
                            prefs.editor.commit();
                        }

                        // Each profile field in args is written to prefs and committed
                        // immediately. Some fields go through PrefsStore setters instead of the
                        // editor.
                        prefs.editor.putString("mobileidx", args.getString("MobileIdx"));
                        prefs.editor.commit();
                        prefs.editor.putString("username", args.getString("UserName"));
                        prefs.editor.commit();
                        prefs.editor.putString("appkind", args.getString("AppKind"));
                        prefs.editor.commit();
                        prefs.editor.putString("memberkind", args.getString("MemberKind"));
                        prefs.editor.commit();
                        prefs.setCalvovioName(args.getString("CalvovioName"));
                        prefs.setShopName(args.getString("ShopName"));
                        prefs.editor.putString("jijumname", args.getString("JijumName"));
                        prefs.editor.commit();
                        prefs.editor.putString("jehyuname", args.getString("JehyuName"));
                        prefs.editor.commit();
                        prefs.setCertMobileNo(args.getString("CertMobileNo"));
                        prefs.editor.putString("mobileno", args.getString("MobileNo"));
                        prefs.editor.commit();
                        prefs.editor.putString("userphoto", args.getString("UserPhoto"));
                        prefs.editor.commit();
                        prefs.editor.putString("email", args.getString("EMail"));
                        prefs.editor.commit();
                        prefs.editor.putString("mncdemoyn", args.getString("MNCDemoYN"));
                        prefs.editor.commit();
                        prefs.setMncLoginId(args.getString("MNCLoginID"));
                        prefs.editor.putString("modifycheckyn", args.getString("ModifyCheckYN"));
                        prefs.editor.commit();
                        // MobileIdx and LoginYN are read back from prefs into args before
                        // MenuListThread starts, because that thread builds its request from args.
                        args.putString("MobileIdx", prefs.getMobileIdx());
                        args.putString("LoginYN", prefs.getLoginYn());

                        // Second step: fetch the menu list. menuCallback then opens Main.
                        new MenuListThread(LoginFragment.this).start();
                    } else {
                        // A positive code such as "3" shows the server's ErrMsg. A code of zero or
                        // below, such as "-1", shows the fixed DIALOG_MESSAGE_901 text. In both
                        // cases the dialog takes its title and color from MenuTitle and MenuColor.
                        if (Integer.valueOf((errcode != null) ? errcode : "") > 0) {
                            UiUtils.showAlertDialog(args.getString("ErrMsg"),
                                    args.getString("MenuTitle"), activity, args.getString("MenuColor"));
                        } else {
                            UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901,
                                    args.getString("MenuTitle"), activity, args.getString("MenuColor"));
                        }
                    }
                }
            });
        }
    };

    /**
     * Handles the menu-list reply. It rebuilds UiUtils.menus from the rss rows on the calling
     * thread, then on the UI thread opens Main if ErrCode is "0".
     */
    public final Callback menuCallback = new Callback()
    {
        @Override
        public void onFailure(Call call, IOException error)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    UiUtils.showAlert(ApiClient.networkErrorMessage("GetMenuList"), activity);
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException
        {
            String rcv = response.body().string();

            try {
                JSONObject json = new JSONObject(rcv);

                String errcode = json.getString("errcode");
                args.putString("ErrCode", (errcode != null) ? errcode : "");
                String errmsg = json.getString("errmsg");
                args.putString("ErrMsg", (errmsg != null) ? errmsg : "");

                JSONArray rss = ApiClient.extractRssArray(json);
                // A missing or empty list goes to putNetworkError, and UiUtils.menus is left as it
                // was.
                if (rss == null || rss.length() == 0) {
                    ApiClient.putNetworkError(args);
                } else {
                    JSONObject rec;
                    String groupname = "";
                    int index = 0;
                    int i,l;
                    // The first pass sizes the array: one slot per row, plus one header slot each
                    // time groupname differs from the previous row. Rows in groups A, A, B need 5
                    // slots: header A, two A items, header B and one B item.
                    for (i=0, l=rss.length(); i<l; i++) {
                        rec = rss.getJSONObject(i);
                        if (!rec.getString("groupname").equals(groupname)) {
                            groupname = rec.getString("groupname");
                            index++;
                        }
                        index++;
                    }

                    // The static array is replaced by a new one of exactly the counted size. The
                    // second pass must start a header under the same condition as the first pass,
                    // or the slot count will not match.
                    UiUtils.menus = new DrawerMenuItem[index];
                    // Reset so the second pass detects group changes exactly as the first pass
                    // did.
                    groupname = ""; index = 0;
                    // position of the header entry of the current group
                    int groupIndex = 1;
                    for(i=0, l=rss.length(); i<l; i++) {
                        rec= rss.getJSONObject(i);

                        // The icon id stays 0 when menuicon is empty, when getIdentifier finds no
                        // drawable, or when the lookup throws. For example, a menuicon of "home"
                        // looks up the drawable "home_n".
                        int resid = 0;
                        try {
                            if (!rec.getString("menuicon").matches(""))
                                resid = getResources().getIdentifier(
                                        rec.getString("menuicon") + "_n",
                                        "drawable", activity.getPackageName());
                        } catch (Exception e) {
                        }

                        // A new group emits a header item first, with resource 0, an empty menuseq
                        // and menutitle, and R.drawable.ic_action_collapse as its last argument;
                        // groupIndex then points at that header's slot. Groups are split only when
                        // groupname changes from the previous row, so a group's rows must arrive
                        // together or the group gets a second header.
                        if (!rec.getString("groupname").equals(groupname)) {
                            UiUtils.menus[index++] = new DrawerMenuItem(0,
                                    rec.getString("groupname"),
                                    "",
                                    "",
                                    rec.getString("menusubtitle"),
                                    rec.getString("menucolor"),
                                    rec.getString("menucolortext"),
                                    rec.getString("menusubcolor"),
                                    rec.getString("etcurl"),
                                    rec.getString("outurl"),
                                    rec.getString("lockyn"),
                                    rec.getString("lockurl"),
                                    rec.getString("naviyn"),
                                    R.drawable.ic_action_collapse);
                            groupname = rec.getString("groupname");
                            groupIndex = index - 1;
                        }

                        // Every row becomes an item whose last argument is groupIndex. For A, A,
                        // B: header A sits at 0, the A items sit at 1 and 2 with 0, header B sits
                        // at 3, and the B item sits at 4 with 3.
                        UiUtils.menus[index++] = new DrawerMenuItem(resid,
                                rec.getString("groupname"),
                                rec.getString("menuseq"),
                                rec.getString("menutitle"),
                                rec.getString("menusubtitle"),
                                rec.getString("menucolor"),
                                rec.getString("menucolortext"),
                                rec.getString("menusubcolor"),
                                rec.getString("etcurl"),
                                rec.getString("outurl"),
                                rec.getString("lockyn"),
                                rec.getString("lockurl"),
                                rec.getString("naviyn"),
                                groupIndex);
                    }
                }
            } catch (JSONException e) {
                ApiClient.putNetworkError(args);
            }

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String errcode = args.getString("ErrCode");
                    errcode = (errcode != null) ? errcode : "";

                    // On success the app switches to Main. Otherwise the server's ErrMsg is shown
                    // with the MenuTitle and MenuColor styling.
                    if (errcode.equals("0")) {
                        goMainFragment();
                    } else {
                        UiUtils.showAlertDialog(args.getString("ErrMsg"),
                                args.getString("MenuTitle"), activity, args.getString("MenuColor"));
                    }
                }
            });
        }
    };

    /**
     * Starts Main with an empty extras Bundle. NEW_TASK combined with CLEAR_TASK clears the
     * current task, so pressing Back in Main does not return to this login screen.
     */
    private void goMainFragment() {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(activity, Main.class);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
