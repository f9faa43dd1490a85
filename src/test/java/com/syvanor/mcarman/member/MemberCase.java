package com.syvanor.mcarman.member;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.ui.PrefsStore;

/** Shared steps of the member and settings tests: the screen in a container, the app's dialogs, typing. */
public abstract class MemberCase extends AppCase {

    public static PrefsStore prefs() {
        return new PrefsStore(RuntimeEnvironment.getApplication());
    }

    /** This phone's device id, as Settings.Secure gives it to the app. */
    public static void deviceId(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** The fragment shown in the activity's R.id.container once it is of the given type. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        waitFor(type.getSimpleName() + " on screen", () -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.container)));
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** Waits for the app's message dialog (AlertDialogView / TaggedConfirmDialog) and returns its message. */
    public static String dialogMessage() {
        waitFor("a message dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textview_CoDialog_Message)).getText().toString();
    }

    /** Taps the confirm button of the open message dialog. */
    public static void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_CoDialog_Confirm).performClick();
        waitFor("the dialog to close", () -> !dialog.isShowing());
    }

    /** Hands back to from the result the activity it started (and that has just finished) set. */
    public static void returnResult(Activity from, Activity started) {
        Intent request = started.getIntent();
        shadowOf(from).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }
}
