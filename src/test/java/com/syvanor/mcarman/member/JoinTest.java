/*
 * Drives the member join screens end to end under Robolectric, starting at the login activity
 * opened from the main drawer and going through the phone-number member check, the terms, the
 * choice of member kind and the registration form. Results are checked in the app's stored
 * preferences and through backend procedures called with api. The static helpers share the setup:
 * joinUpToKind fakes the phone line and permissions and walks to the kind screen, logIn finishes
 * with a password, and waitStarted with pick drive the child list activities whose results go back
 * through returnResult. Each step expects the named fragment or activity to be showing, so the
 * steps must run in screen order.
 */
package com.syvanor.mcarman.member;

import static com.syvanor.mcarman.message.Screens.api;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.KBSearchList;
import com.syvanor.mcarman.common.ShopSearchList;
import com.syvanor.mcarman.common.SingleList;
import com.syvanor.mcarman.photo.PhotoMain;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import app.member.register.LoginFragment;
import app.member.register.MemberBenefitFragment;
import app.member.register.MemberConfirmFragment;
import app.member.register.MemberJoinFragment;
import app.member.register.MemberPowerFragment;
import app.member.register.MemberRegisterFragment;
import app.member.register.MemberSelectFragment;
import app.member.register.MemberTermsFragment;
import app.mitavo.StatePageFragment;
import app.ui.WebCommonFragment;

/** Jobs 10, 11, 14: join as individual or dealer (with ID photo and shop), benefits, power-dealer request. */
public class JoinTest extends MemberCase {

    /** Login (drawer 1036) -> join -> member check by name and this phone's number -> terms agreed -> member kind. */
    static Login joinUpToKind(String phoneNo, String name) {
        // Permissions must be granted before the join screen opens. READ_PHONE_NUMBERS lets the
        // form prefill the phone number, and CAMERA is needed for the dealer's ID photo.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CAMERA);
        // The line number is stored in international form, so "01077778888" becomes
        // "+821077778888". The assertion below expects the local form back in the field, so the
        // prefill must turn the +82 prefix back into 0.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number(phoneNo.replaceFirst("^0", "+82"));
        Login login = openMenu(startMain(), "1036", Login.class);
        click(shown(login, LoginFragment.class).getView(), R.id.button_MemberMainFragment_Join);
        View join = shown(login, MemberJoinFragment.class).getView();
        assertEquals(phoneNo, ((EditText) join.findViewById(R.id.edittext_MemberJoinFragment_Tel)).getText().toString());
        type(join, R.id.edittext_MemberJoinFragment_Name, name);
        click(join, R.id.button_MemberJoinFragment_Search);
        View terms = shown(login, MemberTermsFragment.class).getView();
        // Without the All checkbox the confirm is refused with a dialog, as the last test shows.
        click(terms, R.id.checkbox_MemberTermsFragment_All);
        click(terms, R.id.button_MemberTermsFragment_Confirm);
        // The method returns only once the kind screen is up, so callers can click a kind button
        // at once.
        shown(login, MemberSelectFragment.class);
        return login;
    }

    /**
     * Only the password is typed: the phone number faked by joinUpToKind already belongs to the
     * new member. The started Main intent is consumed here, so a later waitStarted sees the
     * activity started after it.
     */
    static void logIn(Login login, String password) {
        View form = shown(login, LoginFragment.class).getView();
        type(form, R.id.edittext_MemberMainFragment_Password, password);
        click(form, R.id.button_MemberMainFragment_Login);
        // peekNextStartedActivity leaves the intent queued, and the get on the next line removes
        // it.
        waitFor("Main after the login", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Polls until the from activity has started some activity, then returns what next yields for
     * the requested type.
     */
    static <T extends Activity> T waitStarted(Activity from, Class<T> type) {
        waitFor(type.getSimpleName() + " to start", () -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, type);
    }

    static void pick(ListView list, int position) {
        // Waits until the adapter holds more than position rows, so picking row 1 needs at least
        // two rows. The row view is built fresh, and position also serves as the item id.
        waitFor("the list rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The power-dealer requests on KB branch member 10004's drawer badge. */
    static int powerRequests() throws Exception {
        // Arguments are joined with "|:|" and end with a trailing separator. The regex keeps only
        // the digits after "powerreqcnt": in the response, so ..."powerreqcnt":3,... gives 3. If
        // the key is absent, the string stays unchanged and parseInt throws NumberFormatException.
        return Integer.parseInt(api("isp_MtMemberInfo_Q", "10004|:|").replaceAll(".*\"powerreqcnt\":(\\d+).*", "$1"));
    }

    @Test
    public void individualJoinsAndThenLogsIn() {
        deviceId("phone-individual");
        Login login = joinUpToKind("01077778888", "한가입");
        click(shown(login, MemberSelectFragment.class).getView(), R.id.imagebutton_MemberSelectFragment_Person);
        View form = shown(login, MemberRegisterFragment.class).getView();
        // The photo block stays hidden for an individual; the dealer test below shows it.
        assertEquals(View.GONE, form.findViewById(R.id.linearlayout_MemberInputFragment_Photo).getVisibility());
        type(form, R.id.edittext_MemberInputFragment_EMail, "han@mcarman.example");
        type(form, R.id.edittext_MemberInputFragment_JuminNo, "19920315");
        type(form, R.id.edittext_MemberInputFragment_Password, "7777");
        type(form, R.id.edittext_MemberInputFragment_RePassword, "7777");
        click(form, R.id.button_MemberInputFragment_Confirm);

        View done = shown(login, MemberConfirmFragment.class).getView();
        assertEquals("일반회원 가입이 완료되었습니다.", ((TextView) done.findViewById(R.id.textview_MemberConfirmFragment_Message)).getText().toString());
        click(done, R.id.button_MemberConfirmFragment_Confirm);
        // this phone is the new member's: the password alone logs in
        logIn(login, "7777");
        assertEquals("한가입", prefs().getUsername());
        // The dealer test expects a different kind code for the same preference.
        assertEquals("00003000", prefs().getAppKind());
        assertEquals("01077778888", prefs().getMobileNo());
    }

    @Test
    public void dealerJoinsWithShopAndIdPhotoThenAppliesForPowerDealer() throws Exception {
        deviceId("phone-dealer");
        Login login = joinUpToKind("01066667777", "오딜러");
        click(shown(login, MemberSelectFragment.class).getView(), R.id.imagebutton_MemberSelectFragment_Dealer);
        MemberRegisterFragment register = shown(login, MemberRegisterFragment.class);
        View form = register.getView();

        type(form, R.id.edittext_MemberInputFragment_ShopName, "한빛");
        // The typed text is only a partial shop name. The first search row comes back through
        // returnResult and replaces it with that row's full name.
        click(form, R.id.imagebutton_MemberInputFragment_ShopSearch);
        ShopSearchList shops = waitStarted(login, ShopSearchList.class);
        pick(shops.listView, 0);
        returnResult(login, shops);
        assertEquals("한빛모터스", ((EditText) form.findViewById(R.id.edittext_MemberInputFragment_ShopName)).getText().toString());

        // the ID photo comes back from PhotoMain as its cropped file
        click(form, R.id.button_MemberInputFragment_Camera);
        waitFor("PhotoMain", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent photoRequest = shadowOf(login).getNextStartedActivity();
        assertEquals(PhotoMain.class.getName(), photoRequest.getComponent().getClassName());
        // A real 400x300 JPEG is written so the form can read an actual file from the returned
        // URI.
        File photo = new File(login.getCacheDir(), "idcard.jpg");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(login).receiveResult(photoRequest, Activity.RESULT_OK, new Intent().putExtra("ResultUri", "file://" + photo.getPath()));
        waitFor("the photo in slot 1", () -> form.findViewById(R.id.imagebutton_MemberInputFragment_Photo01).getVisibility() == View.VISIBLE);

        type(form, R.id.edittext_MemberInputFragment_EMail, "oh@mcarman.example");
        type(form, R.id.edittext_MemberInputFragment_JuminNo, "19880720");
        type(form, R.id.edittext_MemberInputFragment_Password, "5678");
        type(form, R.id.edittext_MemberInputFragment_RePassword, "5678");
        click(form, R.id.button_MemberInputFragment_Confirm);
        View done = shown(login, MemberConfirmFragment.class).getView();
        // MobileIdx is read from the form data after submission. It names the uploaded file and is
        // later passed to the state procedure.
        String mobileIdx = register.formData.getString("MobileIdx");
        try (InputStream stored = new URL(System.getProperty("backend.url", "https://localhost") + "/uploads/dealerauth_" + mobileIdx + "_1.jpg").openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), stored.readAllBytes());
        }

        // job 14: the power-dealer application the dealer's confirm leads to
        click(done, R.id.button_MemberConfirmFragment_Confirm);
        View power = shown(login, MemberPowerFragment.class).getView();
        // Confirming before any branch is chosen is refused with a dialog.
        click(power, R.id.button_MemberPowerFragment_Confirm);
        assertEquals(login.getString(R.string.DIALOG_MESSAGE_434), dialogMessage());
        confirmDialog();
        click(power, R.id.button_MemberPowerFragment_Jijum);
        SingleList branches = waitStarted(login, SingleList.class);
        pick(branches.listView, 0);
        returnResult(login, branches);
        assertEquals("강남지점", ((TextView) power.findViewById(R.id.button_MemberPowerFragment_Jijum)).getText().toString());
        click(power, R.id.button_MemberPowerFragment_Jehyu);
        SingleList partners = waitStarted(login, SingleList.class);
        // Row 1 is picked here, so the partner list must return at least two rows.
        pick(partners.listView, 1);
        returnResult(login, partners);
        assertEquals("강남제휴모터스", ((TextView) power.findViewById(R.id.button_MemberPowerFragment_Jehyu)).getText().toString());
        click(power, R.id.button_MemberPowerFragment_KB);
        KBSearchList contacts = waitStarted(login, KBSearchList.class);
        contacts.searchButton.performClick();
        // The wait ends only when exactly five rows are listed.
        waitFor("the partner contacts", () -> contacts.listView.getAdapter() != null && contacts.listView.getAdapter().getCount() == 5);
        assertTrue(texts(contacts.listView.getAdapter().getView(1, null, contacts.listView)).contains("0234560102"));
        // a second search lists them once
        contacts.listView.setAdapter(null);
        contacts.searchButton.performClick();
        waitFor("the partner contacts again", () -> contacts.listView.getAdapter() != null);
        assertEquals(5, contacts.listView.getAdapter().getCount());
        // The badge is read before the request is sent, so the +1 below counts this request alone.
        int badge = powerRequests();
        click(power, R.id.button_MemberPowerFragment_Confirm);
        shown(login, StatePageFragment.class);
        // the request waits (신청) in the branch's KB member's MY딜러 and drawer badge; a refusal changes both
        assertTrue(api("isp_MyFinanceDealerList", "10004|:|오딜러|:|").contains("\"powerreqstate\":\"신청\""));
        assertEquals(badge + 1, powerRequests());
        // Sets this member's request, found by MobileIdx, to the refused state for member 10004.
        // The badge count then drops back to its earlier value.
        api("isp_MobileMemberPowerState_A", "10004|:|" + mobileIdx + "|:|거절|:|");
        assertTrue(api("isp_MyFinanceDealerList", "10004|:|오딜러|:|").contains("\"powerreqstate\":\"거절\""));
        assertEquals(badge, powerRequests());

        // The back stack is emptied so that logIn finds the login form again.
        login.clearBackStack();
        logIn(login, "5678");
        assertEquals("00001000", prefs().getAppKind());
        assertEquals("한빛모터스", prefs().getShopName());
    }

    @Test
    public void benefitsPageOpensWithItsUrl() {
        Login login = joinUpToKind("01055550000", "나혜택");
        // Unlike the image button used in the other tests, this dealer button opens the benefits
        // activity instead of the form.
        click(shown(login, MemberSelectFragment.class).getView(), R.id.button_MemberSelectFragment_Dealer);
        MemberBenefit benefit = waitStarted(login, MemberBenefit.class);
        MemberBenefitFragment pages = shown(benefit, MemberBenefitFragment.class);
        // The pager opens on tab 1, and item 1 of the same adapter is taken as the web page
        // checked below.
        assertEquals(1, pages.viewPager.getCurrentItem());
        WebCommonFragment page = (WebCommonFragment) ((app.ui.FragmentTabAdapter) pages.viewPager.getAdapter()).getItem(1);
        waitFor("the dealer benefits page", () -> shadowOf(page.webView).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().contains("/V5/member/dealer.asp"));
    }

    @Test
    public void joinRefusesKnownPhoneUncheckedTermsAndMissingFields() {
        // Only the phone-number permission is granted, and the line is set to a number the backend
        // already knows as a member.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("+821012345678");
        Login login = openMenu(startMain(), "1036", Login.class);
        click(shown(login, LoginFragment.class).getView(), R.id.button_MemberMainFragment_Join);
        View join = shown(login, MemberJoinFragment.class).getView();
        // A search with an empty name is refused before any member check.
        click(join, R.id.button_MemberJoinFragment_Search);
        assertEquals(login.getString(R.string.DIALOG_MESSAGE_420), dialogMessage());
        confirmDialog();
        type(join, R.id.edittext_MemberJoinFragment_Name, "김딜러");
        click(join, R.id.button_MemberJoinFragment_Search);
        // Only the start of the message is compared, so any text after it is allowed.
        assertTrue(dialogMessage().startsWith("이미 가입된 휴대폰번호입니다."));
        confirmDialog();

        // Typing over the prefilled number gives an unknown phone, so the check passes on to the
        // terms.
        type(join, R.id.edittext_MemberJoinFragment_Tel, "01099990000");
        click(join, R.id.button_MemberJoinFragment_Search);
        View terms = shown(login, MemberTermsFragment.class).getView();
        click(terms, R.id.button_MemberTermsFragment_Confirm);
        assertEquals(login.getString(R.string.DIALOG_MESSAGE_422), dialogMessage());
        confirmDialog();
        click(terms, R.id.checkbox_MemberTermsFragment_All);
        click(terms, R.id.button_MemberTermsFragment_Confirm);
        click(shown(login, MemberSelectFragment.class).getView(), R.id.imagebutton_MemberSelectFragment_Person);
        View form = shown(login, MemberRegisterFragment.class).getView();
        // Submitting the empty form gives the first refusal.
        click(form, R.id.button_MemberInputFragment_Confirm);
        assertEquals(login.getString(R.string.DIALOG_MESSAGE_430), dialogMessage());
        confirmDialog();
        type(form, R.id.edittext_MemberInputFragment_EMail, "new@mcarman.example");
        // Email and passwords are valid here, and only the four-digit JuminNo differs from the
        // eight-digit value used on the retry.
        type(form, R.id.edittext_MemberInputFragment_JuminNo, "1990");
        type(form, R.id.edittext_MemberInputFragment_Password, "1234");
        type(form, R.id.edittext_MemberInputFragment_RePassword, "1234");
        click(form, R.id.button_MemberInputFragment_Confirm);
        assertEquals(login.getString(R.string.DIALOG_MESSAGE_437), dialogMessage());
        confirmDialog();
        // the retry's passwords no longer match: refused, not sent with the earlier password
        type(form, R.id.edittext_MemberInputFragment_JuminNo, "19900101");
        type(form, R.id.edittext_MemberInputFragment_RePassword, "4321");
        click(form, R.id.button_MemberInputFragment_Confirm);
        assertEquals(login.getString(R.string.DIALOG_MESSAGE_432), dialogMessage());
    }
}
