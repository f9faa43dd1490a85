package com.syvanor.mcarman.gift;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.net2.ApiClient;
import app.ui.PrefsStore;

/** Helpers of the gift-shop and KB-tool tests: the app's dialogs, a backend lookup, the card company's switch. */
public abstract class ShopCase extends AppCase {

    /** Each test has new app folders, but FileProvider keeps the roots it first saw in a static cache. */
    @Before
    public void freshFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Starts the app with the member's stored auto-login (as after ticking it at login), returns Main. */
    public static Main startAs(String mobileNo, String password) {
        PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication());
        // a member who ticked auto-login has run the app before: the drawer kept their last balances
        prefs.editor.putString("autologin", "Y").putString("mobileno", mobileNo).putString("loginpass", password)
                .putString("mpoint", "0").putString("mmoney", "0").commit();
        Main main = startMain();
        waitFor("the login", () -> prefs.getLoginYn().equals("Y"));
        return main;
    }

    /** The fragment an activity shows in its container. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T shown(Activity activity, int id) {
        return (T) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(id);
    }

    /** The message of the app's dialog shown last (TaggedConfirmDialog / AlertDialogView), or "". */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return "";
        TextView message = d.findViewById(R.id.textview_CoDialog_Message);
        return message == null ? "" : message.getText().toString();
    }

    /** Presses OK on the app's dialog shown last. */
    public static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.button_CoDialog_Confirm).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A procedure's answer, asked the way the app asks it (for checking what the backend kept). */
    public static JSONObject api(String proc, String param) {
        return ApiClient.fetchJsonObject(ApiClient.buildMobileUri(RuntimeEnvironment.getApplication(), proc, param));
    }

    /** The test's own call to the card company's stand-in: the next approval of this card is granted. */
    public static void approveNextPayment(String cardNo) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiClient.host + "/admin/cardapproval").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("cardnum=" + cardNo).getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) throw new AssertionError("card approval switch refused");
    }
}
