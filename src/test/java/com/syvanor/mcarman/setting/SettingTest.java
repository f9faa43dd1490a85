/*
 * Drives the settings screens of a logged-in member through Robolectric and checks what each
 * change leaves in the profile, in the phone's preferences and at the backend. Each test logs a
 * member in, opens the profile through openSettings and then goes into an editor screen. The
 * editors take the profile's place, so each step that returns to it fetches a fresh
 * SettingMainFragment through shown and waits for its asynchronous load before reading fields.
 * startAs keeps the member's real password in the preferences, which the password test relies on
 * to get past the old-password check.
 */
package com.syvanor.mcarman.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.WebCommon;
import com.syvanor.mcarman.member.Login;
import com.syvanor.mcarman.member.MemberCase;
import com.syvanor.mcarman.photo.PhotoMain;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import app.member.register.LoginFragment;
import app.setting.fragment.EmailRegiFragment;
import app.setting.fragment.EmpDescRegiFragment;
import app.setting.fragment.CacaoIdRegiFragment;
import app.setting.fragment.FaxNoRegiFragment;
import app.setting.fragment.MoveAmtRegiFragment;
import app.setting.fragment.NicknameRegiFragment;
import app.setting.fragment.PasswordChangeFragment;
import app.setting.fragment.SettingMainFragment;
import app.setting.fragment.ShopRegiFragment;

/** Jobs 15-21: profile, photo, profile fields, shop, transfer-cost defaults, password, local options. */
public class SettingTest extends MemberCase {

    /** Starts the app with the member's session kept for auto-login (password included). */
    static Main startAs(String mobileIdx, String mobileNo, String appKind, String password) {
        // setLoginPass runs after loginAs and before startMain, so the login password kept in the
        // preferences is this method's argument by the time the app starts.
        loginAs(mobileIdx, mobileNo, appKind, "00000000");
        prefs().setLoginPass(password);
        return startMain();
    }

    /** Drawer 1039 for a logged-in member; returns the profile once it has loaded. */
    static SettingMainFragment openSettings(Main main) {
        SettingMain settings = openMenu(main, "1039", SettingMain.class);
        SettingMainFragment profile = shown(settings, SettingMainFragment.class);
        // The profile fills in only after its backend reply, and an empty name field means the
        // reply has not arrived; callers that read sooner would see blank texts.
        waitFor("the profile", () -> !profile.regiNameText.getText().toString().isEmpty());
        return profile;
    }

    /** Saves text through the editor a profile button opens and returns the profile shown again. */
    static SettingMainFragment edit(SettingMainFragment profile, View button, Class<? extends androidx.fragment.app.Fragment> editor,
                                    int field, int confirm, String text) {
        // The click puts the editor in the profile's place, so the old fragment must not be read
        // after this; callers use the fragment this method returns.
        button.performClick();
        View form = shown(profile.activity, editor).getView();
        type(form, field, text);
        click(form, confirm);
        SettingMainFragment again = shown(profile.activity, SettingMainFragment.class);
        // The new profile fragment may not have bound its views yet, hence the null check before
        // the text check.
        waitFor("the profile again", () -> again.regiNameText != null && !again.regiNameText.getText().toString().isEmpty());
        return again;
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void profileShowsTheStoredMember() {
        // The tests that edit profile fields, the photo, the shop or the password use members
        // 10011 or 10013, so member 10001's profile still shows its seeded values here.
        loginAs("10001", "01012345678", "00001000", "00000000");
        SettingMainFragment profile = openSettings(startMain());
        assertEquals("김딜러", text(profile.regiNameText));
        assertEquals("딜러회원", text(profile.memberKindText));
        assertEquals("01012345678", text(profile.mobileNoText));
        // The shop row holds two lines; the shop test shows that the shop's own name is the second
        // one.
        assertEquals("서울오토갤러리\n한빛모터스", text(profile.shopNameText));
        assertEquals("dealer@mcarman.example", text(profile.emailText));
        assertEquals("한빛김딜러", text(profile.nickNameText));
        assertEquals("kimdealer", text(profile.cacaoIdText));
        assertEquals("정직한 거래를 약속드립니다.", text(profile.empDescText));
        assertEquals("현재 최신버전이 설치되어 있습니다.", text(profile.newVersionText));
    }

    @Test
    public void profileFieldsAreSavedAndShownAgain() {
        // Member 10011 with password 1111 is also used by the photo, shop and transfer-cost tests.
        SettingMainFragment profile = openSettings(startAs("10011", "01070001111", "00001000", "1111"));
        // Each edit returns a new profile fragment, so profile is reassigned before the next field
        // is read.
        profile = edit(profile, profile.nickNameButton, NicknameRegiFragment.class, R.id.edittext_NicknameRegiFragment_Name,
                R.id.button_NicknameRegiFragment_Confirm, "설정왕윤");
        assertEquals("설정왕윤", text(profile.nickNameText));
        profile = edit(profile, profile.cacaoIdButton, CacaoIdRegiFragment.class, R.id.edittext_CacaoRegiFragment_ID,
                R.id.button_CacaoRegiFragment_Confirm, "yoon_kakao");
        assertEquals("yoon_kakao", text(profile.cacaoIdText));
        // The description has no button of its own; the text view itself opens its editor.
        profile = edit(profile, profile.empDescText, EmpDescRegiFragment.class, R.id.edittext_EmpDescFragment_Desc,
                R.id.button_EmpDescFragment_Confirm, "서울카플라자 윤설정입니다.");
        assertEquals("서울카플라자 윤설정입니다.", text(profile.empDescText));

        // an e-mail the code's check refuses, then a valid one
        profile.emailButton.performClick();
        View email = shown(profile.activity, EmailRegiFragment.class).getView();
        type(email, R.id.edittext_EMailRegiFragment_ID, "yoon-at-mcarman");
        click(email, R.id.button_EMailRegiFragment_Confirm);
        assertEquals(profile.activity.getString(R.string.DIALOG_MESSAGE_441), dialogMessage());
        confirmDialog();
        // The editor stays open behind the refusal dialog, so the same form view is typed into
        // again after confirmDialog.
        type(email, R.id.edittext_EMailRegiFragment_ID, "yoon2@mcarman.example");
        click(email, R.id.button_EMailRegiFragment_Confirm);
        SettingMainFragment again = shown(profile.activity, SettingMainFragment.class);
        // Saving is asynchronous, so the test waits for the text instead of asserting it at once.
        waitFor("the new e-mail", () -> text(again.emailText).equals("yoon2@mcarman.example"));

        // a nickname another member uses is refused by the backend
        again.nickNameButton.performClick();
        View nick = shown(again.activity, NicknameRegiFragment.class).getView();
        // This is the nickname member 10001 shows in profileShowsTheStoredMember, so the backend
        // reports it as taken.
        type(nick, R.id.edittext_NicknameRegiFragment_Name, "한빛김딜러");
        click(nick, R.id.button_NicknameRegiFragment_Confirm);
        assertEquals("이미 사용중인 닉네임입니다.", dialogMessage());
    }

    @Test
    public void profilePhotoIsUploadedAndServedBack() throws Exception {
        // The camera permission is granted before the click, which is then expected to start
        // PhotoMain.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Main main = startAs("10011", "01070001111", "00001000", "1111");
        SettingMainFragment profile = openSettings(main);
        profile.cameraButton.performClick();
        // peekNextStartedActivity waits without consuming the intent; getNextStartedActivity then
        // takes it so that receiveResult answers that same request.
        waitFor("PhotoMain", () -> shadowOf(profile.activity).peekNextStartedActivity() != null);
        Intent request = shadowOf(profile.activity).getNextStartedActivity();
        assertEquals(PhotoMain.class.getName(), request.getComponent().getClassName());
        // PhotoMain hands back its cropped picture, kept where it keeps its camera pictures
        File dir = profile.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/mcarman/camera");
        File photo = new File(dir, "20240101120000.jpg");
        // A blank 300 by 300 JPEG is enough for the upload; its pixels are never checked.
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(profile.activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("ResultUri", "file://" + photo.getPath()));
        // once the backend has registered the upload, the screen clears its camera pictures
        waitFor("the photo to be registered", () -> !photo.exists());

        SettingMainFragment reopened = openSettings(main);
        // The reopened profile's image URL must be the backend's uploads path plus the file name
        // the first profile kept in its arguments after the upload.
        assertEquals("https://localhost/uploads/" + profile.args.getString("PhotoFileName"), reopened.args.getString("ImgURL"));
    }

    @Test
    public void shopIsChangedFromTheShopSearch() {
        SettingMainFragment profile = openSettings(startAs("10011", "01070001111", "00001000", "1111"));
        profile.shopNameButton.performClick();
        ShopRegiFragment shops = shown(profile.activity, ShopRegiFragment.class);
        // the screen first searches the current shop's name; a new search is typed once that one is back
        waitFor("the current shop's search", () -> shops.shopListView.getAdapter() != null);
        type(shops.getView(), R.id.edittext_ShopRegiFragment_Name, "성동");
        click(shops.getView(), R.id.imagebutton_ShopRegiFragment_Search);
        // The adapter check alone would already pass on the first search's list; the size and name
        // checks wait for the new results.
        waitFor("the shops found", () -> shops.shopListView.getAdapter() != null && shops.shopList.size() == 1 && shops.shopList.get(0).shopName.equals("성동상사"));
        // Tapping row 0 picks that shop and sends the screen back to the profile.
        shops.shopListView.performItemClick(null, 0, 0);
        SettingMainFragment again = shown(profile.activity, SettingMainFragment.class);
        waitFor("the new shop", () -> text(again.shopNameText).equals("장안평중고차시장\n성동상사"));
        // Picking a shop also stores the shop's name and its region in the preferences, read back
        // here by key.
        assertEquals("성동상사", prefs().getShopName());
        assertEquals("서울", prefs().get("city"));
        assertEquals("11", prefs().get("citycode"));
        assertEquals("성동구", prefs().get("area"));
    }

    @Test
    public void transferCostDefaultsAreSavedAndReadBack() {
        SettingMainFragment profile = openSettings(startAs("10011", "01070001111", "00001000", "1111"));
        profile.moveAmtButton.performClick();
        MoveAmtRegiFragment costs = shown(profile.activity, MoveAmtRegiFragment.class);
        // The defaults come from the backend: bond rate 6 and fee 100000 are the member's starting
        // values.
        waitFor("the defaults", () -> costs.bondRateEdit.getText().toString().equals("6"));
        assertEquals("100000", costs.feeAmtEdit.getText().toString());
        // An empty bond rate must be refused with a prompt for a number, and the form stays open
        // for the retry.
        costs.bondRateEdit.setText("");
        costs.confirmButton.performClick();
        assertEquals("채권할인율을 숫자로 입력해 주세요.", dialogMessage());
        confirmDialog();
        // A decimal rate such as 4.2 must be accepted and later come back as the same text.
        costs.bondRateEdit.setText("4.2");
        costs.feeAmtEdit.setText("20000");
        costs.saleFeeAmtEdit.setText("50000");
        costs.confirmButton.performClick();

        SettingMainFragment again = shown(profile.activity, SettingMainFragment.class);
        // The returned profile binds its buttons after it is shown, so the test waits for the
        // button before clicking it.
        waitFor("the profile again", () -> again.moveAmtButton != null);
        again.moveAmtButton.performClick();
        MoveAmtRegiFragment reopened = shown(profile.activity, MoveAmtRegiFragment.class);
        waitFor("the saved values", () -> reopened.bondRateEdit.getText().toString().equals("4.2"));
        assertEquals("20000", reopened.feeAmtEdit.getText().toString());
        assertEquals("50000", reopened.saleFeeAmtEdit.getText().toString());
    }

    @Test
    public void passwordIsChangedAfterTheOldOneIsChecked() {
        // Member 10013 is used only here, so changing its password leaves the other tests' logins
        // untouched.
        SettingMainFragment profile = openSettings(startAs("10013", "01070003333", "00003000", "3333"));
        profile.passwordButton.performClick();
        View form = shown(profile.activity, PasswordChangeFragment.class).getView();
        // The old password 0000 does not match the 3333 that startAs stored, so this first try is
        // refused.
        type(form, R.id.edittext_PasswordChangeFragment_OldPassword, "0000");
        type(form, R.id.edittext_PasswordChangeFragment_Password, "2468");
        type(form, R.id.edittext_PasswordChangeFragment_RePassword, "2468");
        click(form, R.id.button_PasswordChangeFragment_Confirm);
        assertEquals(profile.activity.getString(R.string.DIALOG_MESSAGE_440), dialogMessage());
        confirmDialog();
        // Only the old password is corrected; the new password and its repeat keep the text typed
        // on the first try.
        type(form, R.id.edittext_PasswordChangeFragment_OldPassword, "3333");
        click(form, R.id.button_PasswordChangeFragment_Confirm);
        shown(profile.activity, SettingMainFragment.class);
        assertEquals("2468", prefs().getLoginPass());

        // the backend now takes the new password at the login screen
        SettingMain settings = (SettingMain) profile.activity;
        // The drawer of the settings screen is used to reach the login screen, where the new
        // password is typed by hand.
        settings.navigationFragment.openMenu("1036");
        waitFor("the login screen", () -> shadowOf(settings).peekNextStartedActivity() != null);
        Login login = next(settings, Login.class);
        View loginForm = shown(login, LoginFragment.class).getView();
        type(loginForm, R.id.edittext_MemberMainFragment_Password, "2468");
        click(loginForm, R.id.button_MemberMainFragment_Login);
        waitFor("Main after the login", () -> shadowOf(login).peekNextStartedActivity() != null);
        // Login starting Main shows that the backend accepted 2468.
        assertEquals(Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void localOptionsAreKeptOnThePhone() {
        // Member 10001 is safe to reuse here because only phone-side options and the fax number
        // change.
        loginAs("10001", "01012345678", "00001000", "00000000");
        SettingMainFragment profile = openSettings(startMain());
        profile.faxNoButton.performClick();
        View fax = shown(profile.activity, FaxNoRegiFragment.class).getView();
        // Confirming with an empty fax number is refused with a dialog and leaves the editor open.
        click(fax, R.id.button_FaxNoRegiFragment_Confirm);
        assertEquals(profile.activity.getString(R.string.DIALOG_MESSAGE_144), dialogMessage());
        confirmDialog();
        type(fax, R.id.edittext_FaxNoRegiFragment_No, "0212345678");
        click(fax, R.id.button_FaxNoRegiFragment_Confirm);
        SettingMainFragment again = shown(profile.activity, SettingMainFragment.class);
        assertEquals("0212345678", prefs().getFaxNo());
        assertEquals("0212345678", text(again.faxNoText));

        again.pushCheckBox.performClick();
        // The expected value is read from the box after the click, so the check holds whichever
        // state the box started in.
        assertEquals(again.pushCheckBox.isChecked() ? "Y" : "N", prefs().getPushYn());
        again.autoLoginCheckBox.performClick();
        assertEquals(again.autoLoginCheckBox.isChecked() ? "Y" : "N", prefs().get("autologin"));

        again.mainMenuButton.performClick();
        // The reset is asked first; the flag is stored only after confirmDialog.
        assertEquals("메인메뉴의 순서를 초기화합니다.", dialogMessage());
        confirmDialog();
        assertEquals("Y", prefs().get("clearmenuorder"));

        again.agreementButton.performClick();
        // Each getNextStartedActivity consumes its intent, so the one read after the version
        // button is that button's own.
        Intent policy = shadowOf(again.activity).getNextStartedActivity();
        assertEquals(WebCommon.class.getName(), policy.getComponent().getClassName());
        assertEquals("개인정보처리방침", policy.getStringExtra("Title"));
        again.newVersionButton.performClick();
        // The new-version button opens the store page through a market URI.
        assertTrue(shadowOf(again.activity).getNextStartedActivity().getData().toString().startsWith("market://details"));
    }
}
