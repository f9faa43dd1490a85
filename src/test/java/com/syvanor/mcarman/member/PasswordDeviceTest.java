/*
 * Covers two ways back in from the login screen. One finds a member by name and phone and resets
 * the password with a certification number. The other ties a new device id to an existing member.
 * Each test sets ANDROID_ID through deviceId before the app starts, then walks the fragments Login
 * swaps into its container and checks each dialog. It ends with JoinTest.logIn to show that the
 * new password or device really works.
 */
package com.syvanor.mcarman.member;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.syvanor.mcarman.R;

import org.junit.Test;

import app.member.register.LoginFragment;
import app.member.register.MemberDeviceFragment;
import app.member.register.MemberPassSearchFragment;
import app.member.register.PassChangeFragment;

/** Jobs 12, 13: reset a forgotten password by SMS certification; register a new phone. */
public class PasswordDeviceTest extends MemberCase {

    @Test
    public void passwordResetBySmsCertificationThenLogIn() throws Exception {
        // Set before startMain so the app reads this device id from its first use.
        deviceId("phone-of-cho");
        Login login = openMenu(startMain(), "1036", Login.class);
        click(shown(login, LoginFragment.class).getView(), R.id.button_MemberMainFragment_PWSearch);
        View search = shown(login, MemberPassSearchFragment.class).getView();
        type(search, R.id.edittext_MemberPassChangeFragment_Name, "조비번");
        type(search, R.id.edittext_MemberPassChangeFragment_Tel, "01070002222");
        click(search, R.id.button_MemberPassChangeFragment_Change);
        // The lookup fills the member's kind into the form before its dialog is dismissed.
        assertEquals(login.getString(R.string.DIALOG_MESSAGE_424), dialogMessage());
        assertEquals("일반회원", ((EditText) search.findViewById(R.id.edittext_MemberPassChangeFragment_AppKind)).getText().toString());
        confirmDialog();

        // Confirming the lookup dialog moves Login to the change form. The form's fragment is kept
        // because its args receive the issued number.
        PassChangeFragment change = shown(login, PassChangeFragment.class);
        View form = change.getView();
        click(form, R.id.button_MemberPassChangeFragment_Request);
        // The sleep and the main-looper idle let pending work settle, so the empty field below is
        // its final state and not a moment before filling.
        waitFor("the certification number", () -> change.args.getString("CertNo") != null);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // the number goes to the phone by SMS; the user types it in
        assertEquals("", ((EditText) form.findViewById(R.id.edittext_MemberPassChangeFragment_CertNumber)).getText().toString());
        String certNo = change.args.getString("CertNo");
        // Appending a digit makes the entry wrong whatever was issued, so the mismatch dialog
        // DIALOG_MESSAGE_503 must appear.
        type(form, R.id.edittext_MemberPassChangeFragment_CertNumber, certNo + "0");
        type(form, R.id.edittext_MemberPassChangeFragment_Password, "4321");
        type(form, R.id.edittext_MemberPassChangeFragment_RePassword, "4321");
        click(form, R.id.button_MemberPassChangeFragment_Confirm);
        assertEquals(login.getString(R.string.DIALOG_MESSAGE_503), dialogMessage());
        confirmDialog();
        // With the issued number the new password is saved. Logging in with it is the proof that
        // the backend stored the change.
        type(form, R.id.edittext_MemberPassChangeFragment_CertNumber, certNo);
        click(form, R.id.button_MemberPassChangeFragment_Confirm);

        JoinTest.logIn(login, "4321");
        assertEquals("조비번", prefs().getUsername());
    }

    @Test
    public void newPhoneIsRegisteredThenLogsIn() {
        // An id not yet tied to any member, so only the registration below can link it.
        deviceId("new-phone-of-kim");
        Login login = openMenu(startMain(), "1036", Login.class);
        click(shown(login, LoginFragment.class).getView(), R.id.button_MemberMainFragment_Device);
        View form = shown(login, MemberDeviceFragment.class).getView();
        type(form, R.id.edittext_MemberDeviceFragment_Name, "김딜러");
        type(form, R.id.edittext_MemberDeviceFragment_Tel, "01099998888");
        click(form, R.id.button_MemberDeviceFragment_Confirm);
        // A phone number that does not match the name is refused, and the form stays filled for
        // another try.
        assertEquals("일치하는 회원정보가 없습니다.", dialogMessage());
        confirmDialog();

        type(form, R.id.edittext_MemberDeviceFragment_Tel, "01012345678");
        click(form, R.id.button_MemberDeviceFragment_Confirm);
        // The matching number links the device, and the member's kind is filled into the form.
        assertEquals(login.getString(R.string.DIALOG_MESSAGE_428), dialogMessage());
        assertEquals("딜러회원", ((EditText) form.findViewById(R.id.edittext_MemberDeviceFragment_AppKind)).getText().toString());
        confirmDialog();
        JoinTest.logIn(login, "1234");
        // The new device reaches the same member index that the first login test stores, using the
        // member's existing password.
        assertEquals("10001", prefs().getMobileIdx());
    }
}
