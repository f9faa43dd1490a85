/*
 * Static helpers that move single values between Bundles, JSON objects, text fields and views, and
 * build strings for display or logging. Several bundle helpers read one key and hand it straight
 * to a widget, so a missing key reaches the widget as null, or as 0 for getInt. The append helpers
 * mutate the StringBuilder they are given and return its whole contents, so callers can run
 * several of them on one builder. Fragment work is split into two steps: create a transaction with
 * animations, then replace, back-stack and commit it.
 */
package app.json;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.melvovex.MelvoVexDetail;
import com.syvanor.mcarman.common.NavigationFragment;

import app.menu.DrawerMenuItem;
import app.ui.PrefsStore;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class ViewUtils {
    public ViewUtils() {}

    /**
     * Treats a missing key as the empty string, so a pattern such as ".*" still matches.
     * String.matches needs the whole value to match, not just a substring.
     */
    public static boolean bundleValueMatches(Bundle b, String key, String regex) {
        String v = b.getString(key);
        // Reading the menu table makes sure UiUtils is initialised.
        DrawerMenuItem[] menuItems = UiUtils.menus;
        if (v == null) v = "";
        return v.matches(regex);
    }

    /**
     * Returns the transaction uncommitted. The caller must add operations and commit it, for
     * example through replaceFragmentWithBackStack.
     */
    public static androidx.fragment.app.FragmentTransaction createAnimatedTransaction(
            FragmentManager fm,
            int enter, int exit, int popEnter, int popExit) {
        return fm.beginTransaction().setCustomAnimations(enter, exit, popEnter, popExit);
    }

    public static StringBuilder concatThree(String a, String b, String c) {
        StringBuilder sb = new StringBuilder();
        sb.append(a).append(b).append(c);
        return sb;
    }

    /**
     * The source is copied before it is wrapped, so later changes to source do not show through.
     * Any put or remove on the result throws UnsupportedOperationException.
     */
    public static Map copyUnmodifiableMap(HashMap source) {
        return Collections.unmodifiableMap(new HashMap(source));
    }

    /**
     * int addition wraps on overflow: Integer.MAX_VALUE plus 1 displays -2147483648.
     */
    public static void setSumText(int a, int b, TextView out) {
        out.setText(Integer.toString(a + b));
    }

    public static void startActivityWithExtras(Intent intent, Bundle fragArgs, int flags, NavigationFragment fragment, Intent srcIntent) {
        intent.putExtras(fragArgs);
        intent.addFlags(flags);
        fragment.startActivity(intent);
    }

    /**
     * The two string puts run after the menu arguments are copied, so they overwrite any copied
     * entries with the same keys.
     */
    public static void mergeBundlesAndPut(Bundle target, Bundle src, String k1, String v1, String k2, String v2) {
        UiUtils.copyMenuArgs(target, src);
        target.putString(k1, v1);
        target.putString(k2, v2);
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a named color. Any other
     * string throws IllegalArgumentException. The same holds for every color helper below.
     */
    public static void setViewBackgroundFromBundle(Bundle b, String key, View v) {
        v.setBackgroundColor(Color.parseColor(b.getString(key)));
    }

    public static void setStatusBarColorFromBundle(Bundle b, String key, Window w) {
        w.setStatusBarColor(Color.parseColor(b.getString(key)));
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so the button then shows "0".
     */
    public static void setButtonTextFromBundle(Bundle b, String key, Button btn) {
        btn.setText(String.valueOf(b.getInt(key)));
    }

    public static Bundle createFragmentArguments(NavigationFragment fragment, DrawerMenuItem mi) {
        Bundle b = new Bundle();
        fragment.putMenuExtras(mi, b);
        return b;
    }

    public static void setButtonBackgroundFromBundle(Bundle b, String key, Button btn) {
        btn.setBackgroundResource(UiUtils.getColorButtonRes(b.getString(key)));
    }

    public static void setImageButtonBackgroundFromBundle(Bundle b, String key, ImageButton ib) {
        ib.setBackgroundColor(Color.parseColor(b.getString(key)));
    }

    public static void setTextColorFromBundle(Bundle b, String key, TextView tv) {
        tv.setTextColor(Color.parseColor(b.getString(key)));
    }

    public static void setToolbarColorFromBundle(Bundle b, String key, Toolbar tb) {
        tb.setBackgroundColor(Color.parseColor(b.getString(key)));
    }

    /**
     * The JSON value is built by appendParam from the prefix and the bundle string, then stored
     * under jsonKey.
     */
    public static void putJsonFromBundle(Bundle b, String key, String prefix, JSONObject json, String jsonKey) {
        app.image.ImageDownloader.putJsonValue(json, jsonKey, app.image.ImageDownloader.appendParam(prefix, b.getString(key)));
    }

    /**
     * StringBuilder.append writes "null" when the key is missing.
     */
    public static void appendBundleString(Bundle b, String key, StringBuilder sb, String tail) {
        sb.append(b.getString(key));
        sb.append(tail);
    }

    public static void appendBundleInt(Bundle b, String key, StringBuilder sb, String tail) {
        sb.append(String.valueOf(b.getInt(key)));
        sb.append(tail);
    }

    /**
     * Stores a String snapshot, so later edits to the field do not change the bundle.
     */
    public static void storeEditTextValue(EditText et, Bundle out, String key) {
        out.putString(key, et.getText().toString());
    }

    public static void setImageFromResource(ImageView iv, int resId) {
        iv.setImageDrawable(iv.getContext().getResources().getDrawable(resId));
    }

    /**
     * addToBackStack must come before commit, because a committed transaction rejects further
     * changes with IllegalStateException. The back-stack entry is what lets Back undo the replace.
     */
    public static void replaceFragmentWithBackStack(androidx.fragment.app.FragmentTransaction ft, int containerId, Fragment fragment, String tag) {
        ft.replace(containerId, fragment);
        ft.addToBackStack(tag);
        ft.commit();
    }

    public static View findViewWithPrefs(AppCompatActivity activity, String prefsName, int mode, View root, int id) {
        activity.getApplicationContext().getSharedPreferences(prefsName, mode).edit();
        return root.findViewById(id);
    }

    public static void appendInfoAndSuffix(PrefsStore ps, StringBuilder sb, String suffix) {
        sb.append(ps.getInfo());
        sb.append(suffix);
    }

    public static void appendAltInfoAndSuffix(PrefsStore ps, StringBuilder sb, String suffix) {
        sb.append(ps.getAltInfo());
        sb.append(suffix);
    }

    public static void appendAndShowText(StringBuilder sb, String add, TextView tv) {
        sb.append(add);
        tv.setText(sb.toString());
    }

    public static void putTrimmedJsonString(JSONObject json, String jsonKey, Bundle b, String bundleKey) throws JSONException {
        b.putString(bundleKey, json.getString(jsonKey).trim());
    }

    public static void showTrimmedJsonToast(JSONObject json, String jsonKey, final AppCompatActivity activity, final int duration) throws JSONException {
        // Loaders call this on their own threads, so the toast itself is shown on the UI thread.
        final String message = json.getString(jsonKey).trim();
        // The message is read before posting, so a missing jsonKey throws JSONException on the
        // calling thread instead of inside the Runnable.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, duration).show();
            }
        });
    }

    /**
     * Example: a=5, b=2, scale=3, offset=1 gives (5-2)*3+1 = 10.
     */
    public static float scaleAndOffset(float a, float b, float scale, float offset) {
        return (a - b) * scale + offset;
    }

    public static boolean editTextMatches(EditText et, String regex) {
        return et.getText().toString().matches(regex);
    }

    /**
     * Float division does not throw on zero. (10-4)/0 gives Infinity, and (4-4)/0 gives NaN,
     * before the offset is added.
     */
    public static float divideAndOffset(float a, float b, float divisor, float offset) {
        return (a - b) / divisor + offset;
    }

    /**
     * Unlike editTextMatches, surrounding whitespace is trimmed before the full-string match.
     */
    public static boolean jsonValueMatches(JSONObject json, String key, String regex) throws JSONException {
        return json.getString(key).trim().matches(regex);
    }

    /**
     * Returns everything in sb so far, not just the appended value, and sb keeps its contents for
     * later calls.
     */
    public static String appendBundleValue(Bundle b, String key, StringBuilder sb) {
        sb.append(b.getString(key));
        return sb.toString();
    }

    public static String appendBundleValueWithSuffix(Bundle b, String key, StringBuilder sb, String suffix) {
        sb.append(b.getString(key));
        sb.append(suffix);
        return sb.toString();
    }

    public static FragmentManager copyBundleValueAndGetFragmentManager(Bundle src, String srcKey, Bundle dest, String destKey, MelvoVexDetail host) {
        dest.putString(destKey, src.getString(srcKey));
        return host.getSupportFragmentManager();
    }

    public static String appendEditTextValue(EditText et, StringBuilder sb, String suffix) {
        sb.append(et.getText().toString());
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * The extra string is put after the menu arguments are copied, so it overrides a copied entry
     * with the same key. menuArgs itself becomes the fragment's arguments.
     */
    public static WebCommonFragment createFragmentWithArguments(Bundle menuArgs, Bundle destBundle, String extraKey, String extraValue, Bundle outArgs) {
        UiUtils.copyMenuArgs(menuArgs, destBundle);
        menuArgs.putString(extraKey, extraValue);
        WebCommonFragment fragment = new WebCommonFragment();
        fragment.setArguments(menuArgs);
        return fragment;
    }

    public static String appendRecyclerInfo(RecyclerView rv, StringBuilder sb) {
        sb.append(rv.toString());
        return sb.toString();
    }

    /**
     * Trimming lets " 42 " parse as 42. A non-numeric value throws NumberFormatException, and so
     * does one outside the int range.
     */
    public static Integer parseJsonInteger(JSONObject json, String key) throws JSONException {
        return Integer.parseInt(json.getString(key).trim());
    }

    public static String appendInfoAndSuffixToString(PrefsStore ps, StringBuilder sb, String suffix) {
        sb.append(ps.getInfo());
        sb.append(suffix);
        return sb.toString();
    }

    public static String concatStringInt(String s, int i) {
        return s + i;
    }

    public static String concatStringIntString(String s, int i, String suffix) {
        return s + i + suffix;
    }

    /**
     * Concatenation runs left to right starting from a String, so the ints are never summed: "a",
     * 1, "b", 2 gives "a1b2".
     */
    public static String concatStringIntStringInt(String s, int i, String suffix1, int j) {
        return s + i + suffix1 + j;
    }

    public static String concatStringLong(String s, long l) {
        return s + l;
    }

    /**
     * A null uri is appended as "null".
     */
    public static String concatStringUri(String s, Uri uri) {
        return s + uri;
    }

    /**
     * Integer.valueOf does not trim, so " 42" or a missing key throws NumberFormatException. The
     * result is unboxed to int.
     */
    public static int parseBundleInt(Bundle b, String key) {
        return Integer.valueOf(b.getString(key));
    }

    public static String concatStringFragmentString(String s, Fragment f, String suffix) {
        return s + f + suffix;
    }

    public static String concatTwoStrings(String a, String b) {
        return a + b;
    }

    public static String concatThreeStrings(String a, String b, String c) {
        return a + b + c;
    }

    public static String appendTwoAndGet(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    /**
     * Output follows the NumberFormat's locale. For example, a US-locale instance turns 1234567
     * into "1,234,567".
     */
    public static String appendFormattedLong(NumberFormat nf, long value, StringBuilder sb, String suffix) {
        sb.append(nf.format(value));
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendFormattedInteger(NumberFormat nf, Integer value, StringBuilder sb, String suffix) {
        sb.append(nf.format(value));
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * Uses the clock at the moment of the call and the formatter's own time zone.
     */
    public static String formatCurrentDate(SimpleDateFormat sdf) {
        return sdf.format(new Date());
    }

    /**
     * Both keys must be present: the key1 read throws JSONException if it is missing, even though
     * only key2's trimmed value is returned.
     */
    public static String getTrimmedJsonValue(JSONObject json, String key1, String key2) throws JSONException {
        json.getString(key1).trim();
        return json.getString(key2).trim();
    }

    public static String appendParserPosition(XmlPullParser parser, StringBuilder sb, String suffix) {
        sb.append(parser.getPositionDescription());
        sb.append(suffix);
        return sb.toString();
    }

    public static StringBuilder newStringBuilder(String initial) {
        StringBuilder sb = new StringBuilder();
        sb.append(initial);
        return sb;
    }

    /**
     * The result is unboxed on return, so a null result throws NullPointerException after the
     * keyboard has been hidden.
     */
    public static int hideKeyboardAndReturn(EditText et, InputMethodManager imm, int flags, Integer result) {
        imm.hideSoftInputFromWindow(et.getWindowToken(), flags);
        return result;
    }

    public static StringBuilder buildStringWithInt(String prefix, int value, String suffix) {
        return new StringBuilder().append(prefix).append(value).append(suffix);
    }

    public static StringBuilder buildTwoStrings(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }
}
