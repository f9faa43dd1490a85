package com.syvanor.mcarman.message;

import static com.syvanor.mcarman.AppCase.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;

import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** What the message and KB tests read off a screen, and the backend's own view of what it stored. */
public final class Screens {
    private Screens() {
    }

    /** The fragment a screen shows in its container. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T shown(AppCompatActivity activity) {
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Whether list shows adapter (a list with a footer wraps it), as the screens attach it once loaded. */
    public static boolean shows(ListView list, Adapter adapter) {
        Adapter a = list.getAdapter();
        return (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a) == adapter && adapter != null;
    }

    /** The shown row of list that holds text. */
    public static View row(ListView list, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the next frame lays the list out
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError("no row with " + text + " in:\n" + texts(list));
    }

    /** Taps the shown row of list that holds text. */
    public static void tap(ListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, position);
    }

    /** The message of the app's newest dialog, or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.textview_CoDialog_Message);
        return message == null ? null : message.getText().toString();
    }

    /** Presses OK on the app's newest dialog. */
    public static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.button_CoDialog_Confirm).performClick();
    }

    /** A procedure's reply as the backend gives it (to check what it stored). */
    public static String api(String procedure, String param) throws Exception {
        return get("/" + System.getProperty("backend.path", "V5/app/api.aspx") + "?Id=" + procedure + "&Param="
                + URLEncoder.encode(param, StandardCharsets.UTF_8));
    }

    public static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("backend.url", "https://localhost") + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }
}
