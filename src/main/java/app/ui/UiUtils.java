/*
 * Static helpers shared by the screens: a progress dialog held in a static field, alert and
 * confirm dialogs, menu bundle copying, list sizing, screen measurements, device identity and
 * small bitmap operations. The progress helpers work as a pair. showProgress creates at most one
 * visible dialog, and dismissProgressDelayed hands it off and clears the field so the next
 * showProgress starts fresh.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syvanor.mcarman.R;

import app.menu.DrawerMenuItem;

import java.io.File;

/**
 * Screen-wide helpers: the one progress dialog, message dialogs, menu arguments, sizes and small
 * bitmap work. menus holds the drawer menu the server sent last.
 */
public class UiUtils {
    /**
     * The dialog showProgress created. It is set back to null as soon as dismissProgressDelayed is
     * called, before the dialog actually closes.
     */
    public static ProgressDialog progressDialog = null;
    /** Set by the main menu when the screen is large (tablet layout counts). */
    public static Boolean largeScreen = false;
    public static DrawerMenuItem[] menus = null;

    /**
     * A single Animation instance shared by every view it is started on. It fades from 30% to full
     * opacity over 300 ms.
     */
    public static Animation fadeAnimation = newFadeAnimation();

    public static View.OnTouchListener pressFeedbackListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setAlpha(0.6f);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setAlpha(1.0f);
            }
            // Returning false leaves the event to the view's own handling, so clicks still fire
            // while the alpha shows the press.
            return false;
        }
    };

    private static Animation newFadeAnimation() {
        Animation animation = new AlphaAnimation(0.3f, 1.0f);
        animation.setDuration(300);
        return animation;
    }

    public static void showProgress(Context context) {
        // A second call while a dialog is showing does nothing, so nested loads do not stack
        // dialogs.
        if (progressDialog != null && progressDialog.isShowing()) return;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("잠시만 기다려 주세요.");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void dismissProgressDelayed() {
        final ProgressDialog dialog = progressDialog;
        // Clearing the field first lets showProgress open a new dialog during the 200 ms wait,
        // while this call still closes the old one.
        progressDialog = null;
        if (dialog == null) return;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The dialog may have been closed by other means in the meantime, hence the check.
                if (dialog.isShowing()) dialog.dismiss();
            }
        }, 200);
    }

    public static boolean isProgressNull() {
        return progressDialog == null;
    }

    public static void showAlert(String message, Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton("확인", null)
                .show();
    }

    public static void showAlertDialog(String message, String title, Activity activity, String htmlColor) {
        AlertDialogView dialog = new AlertDialogView(activity, message, title, htmlColor, 0);
        // Both callbacks do nothing.
        dialog.listener = new AlertDialogView.AlertListener() {
            @Override
            public void onClose() {
            }

            @Override
            public void onConfirm(int resId) {
            }
        };
    }

    public static void showAlertDialogRes(int resId, String title, Activity activity, String htmlColor) {
        showAlertDialog(activity.getString(resId), title, activity, htmlColor);
    }

    /** The handler gets arg1 1 for OK and 0 for cancel. */
    public static void showConfirmDialog(String message, Activity activity, final Handler handler) {
        // The dialog is not cancelable, so a back press cannot close it without a message reaching
        // the handler.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    // obtainMessage ties the message to handler, so sendMessage delivers it on
                    // that handler's thread.
                    public void onClick(DialogInterface dialog, int which) {
                        Message msg = handler.obtainMessage();
                        msg.arg1 = 1;
                        handler.sendMessage(msg);
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Message msg = handler.obtainMessage();
                        msg.arg1 = 0;
                        handler.sendMessage(msg);
                    }
                })
                .show();
    }

    /** Copies the menu's look (code, title, colours) that every screen passes on. */
    public static void copyMenuArgs(Bundle dst, Bundle src) {
        // A key missing from src is written as null in dst.
        for (String key : new String[]{"MenuSeq", "MenuTitle", "MenuColor", "MenuColorText", "MenuSubColor"}) {
            dst.putString(key, src.getString(key));
        }
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /** The button background for a menu colour name as the server sends it ("Light Blue"). */
    public static int getColorButtonRes(String colorText) {
        // matches tests the whole string as a case-sensitive regular expression, so "red" or "Red
        // " fall to the default. A null name becomes "" first and also gets the white button.
        String cc = nullToEmpty(colorText);
        if (cc.matches("Red")) return R.drawable.btn_mainred;
        if (cc.matches("Pink")) return R.drawable.btn_mainpink;
        if (cc.matches("Purple")) return R.drawable.btn_mainpurple;
        if (cc.matches("Deep Purple")) return R.drawable.btn_maindeeppurple;
        if (cc.matches("Indigo")) return R.drawable.btn_mainindigo;
        if (cc.matches("Blue")) return R.drawable.btn_mainblue;
        if (cc.matches("Light Blue")) return R.drawable.btn_mainlightblue;
        if (cc.matches("Cyan")) return R.drawable.btn_maincyan;
        if (cc.matches("Teal")) return R.drawable.btn_mainteal;
        if (cc.matches("Green")) return R.drawable.btn_maingreen;
        if (cc.matches("Light Green")) return R.drawable.btn_mainlightgreen;
        if (cc.matches("Lime")) return R.drawable.btn_mainlime;
        if (cc.matches("Yellow")) return R.drawable.btn_mainyellow;
        if (cc.matches("Amber")) return R.drawable.btn_mainamber;
        if (cc.matches("Orange")) return R.drawable.btn_mainorange;
        // The optional space accepts both "Deep Orange" and "DeepOrange".
        if (cc.matches("Deep ?Orange")) return R.drawable.btn_maindeeporange;
        if (cc.matches("Brown")) return R.drawable.btn_mainbrown;
        if (cc.matches("Gray")) return R.drawable.btn_maingray;
        if (cc.matches("Blue Gray")) return R.drawable.btn_mainbluegray;
        if (cc.matches("Light Gray")) return R.drawable.btn_mainlightgray;
        return R.drawable.btn_mainwhite;
    }

    /** The row view of adapter position pos, or null when it is scrolled out of sight. */
    public static View getListItemView(int pos, ListView listView) {
        // Children cover only the visible rows, so a position is offset by the first visible
        // position minus the header count. With first visible 5 and one header, first is 4, and
        // pos 6 maps to child 2.
        int first = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
        int index = pos - first;
        if (index < 0 || index >= listView.getChildCount()) return null;
        return listView.getChildAt(index);
    }

    /** Makes a list inside a scroll view as tall as all its rows. */
    public static void setListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        // AT_MOST with the current width lets each row wrap to the list width. Before layout, that
        // width is 0.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int total = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so the cost grows
            // with the row count.
            View item = adapter.getView(i, null, listView);
            ViewGroup.LayoutParams rowParams = item.getLayoutParams();
            // A row with a fixed positive height is measured at exactly that height. A row that is
            // match_parent, wrap_content or has no params is measured unconstrained.
            item.measure(width, rowParams != null && rowParams.height > 0
                    ? View.MeasureSpec.makeMeasureSpec(rowParams.height, View.MeasureSpec.EXACTLY) : View.MeasureSpec.UNSPECIFIED);
            total += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows. Three 100 px rows with 2 px dividers give 300 + 2 × 2 =
        // 304, and an empty adapter gives 0. listView must already have layout params.
        params.height = total + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static boolean isTabletOrDesktop(Context context) {
        // Compares the shortest side against 600 dp, so the result does not change with rotation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getStatusBarHeight(Activity activity) {
        // Looks up the platform's own dimen by name; 0 is returned when the resource is absent.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getActionBarHeight(Activity activity) {
        TypedValue value = new TypedValue();
        // The theme attribute is resolved to pixels; 0 is returned if the theme defines no action
        // bar size.
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static Bitmap roundCorners(Bitmap bitmap, int radius) {
        // The output is a new ARGB_8888 bitmap, so the corners outside the rounded rectangle stay
        // transparent and the source is not drawn on.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return output;
    }

    /** A soft background from a photo: scaled down by radius and back up. */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, int radius) {
        // The factor is at least 1, so a radius of 0 or below cannot divide by zero. A 400×300
        // bitmap with radius 4 goes down to 100×75 and back up to 400×300 with filtering, which
        // smooths detail.
        int factor = Math.max(1, radius);
        // Each side stays at least 1 px, since createScaledBitmap rejects zero sizes.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / factor), Math.max(1, bitmap.getHeight() / factor), true);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    /** Deletes the files below path, and path itself when deleteRoot is true. */
    public static void clearDirectory(String path, Boolean deleteRoot) {
        File dir = new File(path);
        // listFiles returns null when path is not a directory or cannot be read; then only the
        // root delete is tried.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Subdirectories are emptied first, since File.delete cannot remove a non-empty
                // directory.
                if (file.isDirectory()) clearDirectory(file.getPath(), true);
                else file.delete();
            }
        }
        // File.delete returns false rather than throwing, so any leftover entry leaves the
        // directory in place.
        if (deleteRoot) dir.delete();
    }
}
