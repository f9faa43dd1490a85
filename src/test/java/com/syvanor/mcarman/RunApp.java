/*
 * Runs a full app launch in one Robolectric test and dumps what appears. It finds the launcher
 * activity through the package manager instead of naming it, waits for the start screen to hand
 * over to Main, then waits until Main has both its home notice and its drawer entries. show prints
 * the visible view tree with ids, texts and bounds, and saves the decor view as a PNG. The
 * optional tap follows any activity it starts, or dumps Main again if none started. Native
 * graphics and the fixed 360x640 dp xhdpi screen give real layout sizes and pixels.
 */
package com.syvanor.mcarman;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): launches the app's launcher activity against the backend
 * replacement, goes on to Main, prints the view tree and writes target/screenshots/Main.png.
 * With -Dapp.click=<view id name> it taps that view and prints the tree again.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp extends AppCase {

    @Test
    public void run() throws Exception {
        // Granting these up front lets the start screen skip its permission prompt and go straight
        // on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Class.forName plus asSubclass turns the manifest's launcher into an Activity type;
        // getLaunchIntentForPackage returns null when there is no launcher, and then this line
        // throws a NullPointerException.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches the window, so views are measured and laid out; the printed
        // coordinates and the screenshot depend on this.
        Activity intro = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        waitFor("the start to open Main", () -> shadowOf(intro).peekNextStartedActivity() != null);
        Main main = next(intro, Main.class);
        // Polled until the notice request has filled in a title.
        waitFor("the home notice", () -> main.noticeInfo.getString("BoardTitle") != null);
        waitFor("the drawer menu", () -> main.navigationFragment.menuEntries.size() > 0);
        show(main, "Main");
        String click = System.getProperty("app.click");
        if (click != null && !click.isEmpty()) {
            // A name that is not among the app's id resources resolves to 0.
            int id = main.getResources().getIdentifier(click, "id", main.getPackageName());
            main.findViewById(id).performClick();
            // An always-true condition still reaches the final idle in waitFor, which runs
            // whatever the click posted to the main looper.
            waitFor("the tap", () -> true);
            // getNextStartedActivity also consumes the intent, unlike the peek used in the waits.
            Intent started = shadowOf(main).getNextStartedActivity();
            if (started != null) {
                Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                Activity opened = Robolectric.buildActivity(type, started).setup().visible().get();
                waitFor("the opened screen", () -> true);
                show(opened, type.getSimpleName());
            } else {
                show(main, "Main-after-click");
            }
        }
    }

    static void show(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + name);
        print(decor, "");
        // Math.max(1, ...) keeps createBitmap, which rejects a zero width or height, working when
        // the decor has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("user.dir"), "target/screenshots");
        // The result of mkdirs is ignored: an existing directory is fine, and any other failure
        // surfaces when the stream opens.
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    static void print(View view, String indent) {
        // GONE views take no space, so each one is skipped with its whole subtree; INVISIBLE views
        // are still printed.
        if (view.getVisibility() == View.GONE) return;
        String id = "";
        try {
            // Views with ids that have no resource entry make the lookup throw; such views are
            // printed without an id.
            if (view.getId() != View.NO_ID) id = " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (Exception ignored) {
        }
        // Only non-empty TextView text is printed, in quotes.
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0 ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + " [" + view.getLeft() + "," + view.getTop() + " "
                + view.getWidth() + "x" + view.getHeight() + "]");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
