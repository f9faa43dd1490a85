package com.syvanor.mcarman.history;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.R;

import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui.WebCommonFragment;

/** What the history, catalogue and estimate tests share: web screens, their JS bridge, dialogs. */
public abstract class HistoryCase extends AppCase {

    /**
     * The member's stored auto-login (and the points the last session showed), so the start logs
     * in for real through Intro's auto-login.
     */
    protected static void autoLogin(String mobileNo, String pass) {
        app.ui.PrefsStore prefs = new app.ui.PrefsStore(org.robolectric.RuntimeEnvironment.getApplication());
        prefs.editor.putString("autologin", "Y");
        prefs.editor.putString("mobileno", mobileNo);
        prefs.editor.putString("loginpass", pass);
        prefs.editor.putString("mpoint", "0");
        prefs.editor.putString("mmoney", "0");
        prefs.editor.commit();
    }

    /** The fragment in activity's container once it is there. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T content(FragmentActivity activity, Class<T> type) {
        waitFor(type.getSimpleName() + " in " + activity.getClass().getSimpleName(), () -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.container)));
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The address a web screen loaded. */
    protected static String url(WebCommonFragment web) {
        waitFor("the page to load", () -> shadowOf(web.webView).getLastLoadedUrl() != null);
        return shadowOf(web.webView).getLastLoadedUrl();
    }

    /** The page's script calling the app, as PBApp.setMessage("jscall|@|cmd|@|...") does. */
    protected static void js(WebView webView, String... parts) {
        Object bridge = shadowOf(webView).getJavascriptInterface("PBApp");
        ((WebCommonFragment.JsBridge) bridge).setMessage("jscall|@|" + String.join("|@|", parts));
    }

    /** The body the backend serves at url (what the web screen shows). */
    protected static String page(String url) {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError("cannot read " + url, e);
        }
    }

    /** The first number after label on the page at url. */
    protected static int number(String url, String label) {
        Matcher m = Pattern.compile(Pattern.quote(label) + "\\s*(\\d+)").matcher(page(url));
        if (!m.find()) throw new AssertionError(label + " not on " + url);
        return Integer.parseInt(m.group(1));
    }

    /** The texts of the dialog shown last, once one is showing. */
    protected static String dialogText() {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        Dialog d = ShadowDialog.getLatestDialog();
        return texts(d.getWindow().getDecorView());
    }

    /** Waits until from started something and returns what it started (not consumed). */
    protected static Intent started(Activity from) {
        waitFor(from.getClass().getSimpleName() + " to start a screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).peekNextStartedActivity();
    }

    /** Hands result back to from as the screen it started for a result does on finish. */
    protected static void giveResult(Activity from, Intent request, Activity finished) {
        shadowOf(from).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
