/*
 * Drives login, auto-login and logout through Robolectric. Each test first puts the stored phone
 * number, auto-login flag and password into the shared preferences that PrefsStore reads, then
 * starts Main. The login form or the drawer is worked next, and the test checks the login state
 * written back to the same preferences. Values have to be put before startMain because the
 * auto-login test shows that the start itself reads them.
 */
package com.syvanor.mcarman.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;

import org.junit.Test;

import app.member.register.LoginFragment;

/** Jobs 2, 6, 9: log in (a wrong password refused), auto-login on start, log out. */
public class LoginTest extends MemberCase {

    @Test
    public void logInFromTheDrawerAndWrongPasswordIsRefused() {
        // the phone number of the last session on this phone stays stored after a logout
        prefs().put("mobileno", "01012345678");
        Main main = startMain();
        // The form is read only once LoginFragment sits in the Login screen's container, so clicks
        // reach a laid-out view.
        Login login = openMenu(main, "1036", Login.class);
        View form = shown(login, LoginFragment.class).getView();

        // A wrong password must raise the mismatch dialog. The dialog is confirmed before retyping
        // so that the next click lands on the form.
        type(form, R.id.edittext_MemberMainFragment_Password, "9999");
        click(form, R.id.button_MemberMainFragment_Login);
        assertEquals("비밀번호가 일치하지 않습니다.", dialogMessage());
        confirmDialog();
        // Comparing against Y rather than N also passes when the flag was never written.
        assertNotEquals("Y", prefs().getLoginYn());

        type(form, R.id.edittext_MemberMainFragment_Password, "1234");
        click(form, R.id.button_MemberMainFragment_Login);
        // A successful login starts Main anew. The peek waits without taking the intent, so the
        // get below still finds it.
        waitFor("Main to open again", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        // Login writes the member's index, name, the auto-login flag and the typed password. That
        // stored set is what the auto-login path depends on.
        assertEquals("Y", prefs().getLoginYn());
        assertEquals("10001", prefs().getMobileIdx());
        assertEquals("김딜러", prefs().getUsername());
        assertEquals("Y", prefs().get("autologin"));
        assertEquals("1234", prefs().getLoginPass());
    }

    @Test
    public void autoLoginOnStart() {
        // A stored phone number, auto-login Y and a stored password make Main log in on start with
        // no form shown.
        prefs().put("mobileno", "01022223333");
        prefs().put("autologin", "Y");
        prefs().setLoginPass("2222");
        Main main = startMain();
        // The flag and name are checked straight after startMain, but the drawer header fills in
        // later, hence the wait.
        assertEquals("Y", prefs().getLoginYn());
        assertEquals("박파워", prefs().getUsername());
        waitFor("the drawer header", () -> main.navigationFragment.nameText.getText().toString().equals("박파워"));
        assertEquals("파워카", main.navigationFragment.subNameText.getText().toString());
    }

    @Test
    public void logOutFromTheDrawer() {
        prefs().put("mobileno", "01012345678");
        prefs().put("autologin", "Y");
        prefs().setLoginPass("1234");
        Main main = startMain();
        assertEquals("Y", prefs().getLoginYn());
        // The array of the logged-in menu is kept so the wait below can tell when the reload has
        // replaced UiUtils.menus.
        app.menu.DrawerMenuItem[] loggedIn = app.ui.UiUtils.menus;
        main.navigationFragment.logoutButton.performClick();
        assertEquals("로그아웃 되었습니다.", dialogMessage());
        // The flags and the header reset while the logout dialog is still open. The login button
        // is checked only after confirming.
        assertEquals("N", prefs().getLoginYn());
        assertEquals("N", prefs().get("autologin"));
        assertEquals("로그인을 해주세요.", main.navigationFragment.nameText.getText().toString());
        confirmDialog();
        assertTrue(main.navigationFragment.loginButton.getVisibility() == View.VISIBLE);
        // the menu reloaded for the logged-out member lists each entry once
        waitFor("the logged-out menu", () -> app.ui.UiUtils.menus != loggedIn);
        // Any duplicate menuSeq makes the set smaller than the list. The list itself is the
        // failure message.
        java.util.List<String> codes = main.navigationFragment.menuEntries.stream().map(e -> e.menuSeq).collect(java.util.stream.Collectors.toList());
        assertEquals(codes.toString(), codes.size(), new java.util.HashSet<>(codes).size());
    }
}
