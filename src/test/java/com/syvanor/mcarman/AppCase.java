package com.syvanor.mcarman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

/**
 * Base of the job tests: points the app at the backend replacement (the settings backend.url and
 * backend.path, set by the build) and drives the main looper while the app's threads talk to it.
 */
@RunWith(AppTestRunner.class)
public abstract class AppCase {

    @Before
    public void useBackend() {
        // Android starts the providers the manifest declares; Robolectric does not, so Firebase's is started here.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.syvanor.mcarman.firebaseinitprovider");
        // Each test is a fresh start of the app process: its static caches begin empty, and its
        // AsyncTasks run in order on their own thread, not behind tasks a previous test left running.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        UiUtils.menus = null;
        UiUtils.progressDialog = null;
        ApiClient.host = System.getProperty("backend.url", "https://localhost");
        ApiClient.port = "443";
        ApiClient.basePath = System.getProperty("backend.path", "V5/app/api.aspx");
    }

    /** Runs the main looper (and its clock) until done holds, failing after thirty seconds. */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Passwords of the members seeded in stubs/backend/data/members.tsv, by phone number. */
    static final java.util.Map<String, String> SEEDED = java.util.Map.of("01012345678", "1234", "01022223333", "2222",
            "01033334444", "3333", "01044445555", "4444", "01055556666", "5555", "01046460006", "6666");

    /**
     * The member's session as the login stores it, with auto-login on: the start (Intro resets
     * loginyn) logs the seeded member in again against the backend, as the app does.
     */
    public static void loginAs(String mobileIdx, String mobileNo, String appKind, String memberKind) {
        PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication());
        prefs.editor.putString("loginyn", "Y");
        prefs.editor.putString("mobileidx", mobileIdx);
        prefs.editor.putString("mobileno", mobileNo);
        prefs.editor.putString("appkind", appKind);
        prefs.editor.putString("memberkind", memberKind);
        prefs.editor.putString("autologin", "Y");
        prefs.editor.putString("loginpass", SEEDED.getOrDefault(mobileNo, ""));
        prefs.editor.commit();
    }

    /** Starts the activity that from asked for with its last startActivity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("nothing was started from " + from.getClass().getSimpleName());
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /**
     * Starts the app as the launcher does (permissions already granted, so no prompt), waits for
     * Main and its drawer menu from the backend, and returns Main.
     */
    public static Main startMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.POST_NOTIFICATIONS);
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        waitFor("the start to open Main", () -> shadowOf(intro).peekNextStartedActivity() != null);
        Main main = next(intro, Main.class);
        waitFor("the drawer menu", () -> main.navigationFragment.menuEntries.size() > 0);
        return main;
    }

    /** Opens menu code from Main's drawer (NavigationFragment.openMenu) and starts the screen it opens. */
    public static <T extends Activity> T openMenu(Main main, String code, Class<T> type) {
        main.navigationFragment.openMenu(code);
        waitFor("menu " + code + " to open a screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return next(main, type);
    }

    /** Every text shown under view, one per line (for assertions on what a screen shows). */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    /** The selected tab's label differs from the other labels and from the bar it is on. */
    public static void assertSelectedTabStandsOut(com.google.android.material.tabs.TabLayout tabs) {
        android.content.res.ColorStateList labels = tabs.getTabTextColors();
        int selected = labels.getColorForState(new int[]{android.R.attr.state_selected}, 0);
        org.junit.Assert.assertTrue(selected != labels.getDefaultColor() && selected != ((android.graphics.drawable.ColorDrawable) tabs.getBackground()).getColor());
    }

    private static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }
}
