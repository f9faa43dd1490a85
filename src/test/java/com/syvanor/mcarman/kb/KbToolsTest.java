/*
 * Drives the KB screens end to end under Robolectric: partner gift and fund requests, the
 * credit-inquiry consent (signature, photo and fax, then its history), walk-down photos for a car
 * that is searched for, and the ledger app's download or deep link. Each test logs in, mostly
 * through startAsBranch, and opens a menu by its code with the inherited openMenu. It then taps
 * views directly and polls with waitFor until the screen or the backend shows the expected state.
 * Activities started for a result are not launched by the app under test: startedForResult checks
 * the pending intent, and answer or receiveResult hands a reply back, after which the main looper
 * is idled. Several checks query the backend again through api, with parameters joined by "|:|",
 * instead of trusting the screen.
 */
package com.syvanor.mcarman.kb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.gift.ShopCase;
import com.syvanor.mcarman.kbonly.AreaWalkdown;
import com.syvanor.mcarman.kbonly.AreaWalkdownList;
import com.syvanor.mcarman.kbonly.CreditList;
import com.syvanor.mcarman.kbonly.CreditMain;
import com.syvanor.mcarman.kbonly.CreditSign;
import com.syvanor.mcarman.kbonly.PartnerConfirm;
import com.syvanor.mcarman.kbonly.PartnerFund;
import com.syvanor.mcarman.kbonly.PartnerMain;
import com.syvanor.mcarman.kbonly.PartnerRequest;
import com.syvanor.mcarman.common.WebOnlyCommon;
import com.syvanor.mcarman.kbonly.WonbuMain;
import com.syvanor.mcarman.photo.CameraMain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.credit.fragment.AreaWalkdownFragment;
import app.credit.fragment.CreditFaxFragment;
import app.credit.fragment.CreditInfoFragment;
import app.credit.fragment.CreditListFragment;
import app.credit.fragment.CreditMainFragment;
import app.credit.fragment.CreditPhotoFragment;
import app.credit.fragment.PartnerConfirmFragment;
import app.credit.fragment.PartnerFundFragment;
import app.credit.fragment.PartnerListFragment;
import app.credit.fragment.PartnerListSelectFragment;
import app.credit.fragment.PartnerMainFragment;
import app.credit.fragment.PartnerRequestFragment;
import app.credit.fragment.WalkdownFragment;
import app.ui.UiUtils;

/** Jobs 91-95: partner requests (1042), the credit-inquiry consent and its history (1029), walk-down photos (1028), the ledger app (1011). */
public class KbToolsTest extends ShopCase {

    /**
     * Logs in with the branch's phone and password. The member index 10004 that this login gets
     * reappears in the api parameters and in the ledger deep link below.
     */
    static Main startAsBranch() {
        return startAs("01044445555", "4444");
    }

    /** A picture as the camera screen returns it (its "ResultUri"). */
    static Intent photo(String name) throws Exception {
        // The file goes in the app's external Pictures directory, so its path looks like a camera
        // capture, and writing the same name twice replaces the earlier picture.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 64x48 bitmap compressed as JPEG at quality 90 gives a small image that can still
            // be decoded, enough for thumbnails and uploads.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return new Intent().putExtra("ResultUri", "file://" + file.getPath());
    }

    /** The latest activity the screen started for a result, which must be of this class. */
    static Intent startedForResult(Activity from, Class<?> started) {
        // getNextStartedActivityForResult consumes the pending request, so successive calls see
        // successive starts. When nothing was started it returns null, and reading request.intent
        // then throws.
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        // Comparing class names fails at once when the screen started some other activity instead,
        // for example a different picker.
        assertEquals(started.getName(), request.intent.getComponent().getClassName());
        return request.intent;
    }

    /** Answers the activity the screen started for a result, as that activity would. */
    static void answer(Activity from, Class<?> started, Intent data) {
        // Replying with RESULT_OK to the very intent that was started lets the shadow match it to
        // its request code. Idling the main looper then runs onActivityResult, and whatever it
        // posts, before the caller goes on.
        shadowOf(from).receiveResult(startedForResult(from, started), Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends one down-move-up gesture 10 ms apart, from (20,20) to (90,70), a diagonal stroke of 70
     * by 50 pixels, so that the pad has a stroke to record.
     */
    static void swipe(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 90, 70, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 70, 0));
    }

    static View row(ListView list, int position) {
        // Measuring with 0,0 (unspecified) and laying the list out at 720x8000 makes the ListView
        // create child views for its rows; the tall height keeps many rows laid out at once.
        list.measure(0, 0);
        list.layout(0, 0, 720, 8000);
        // getChildAt takes an index among the laid-out children, so the adapter position is
        // shifted by the first visible position. With the list at its top, position 3 is child 3;
        // a position with no laid-out child returns null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Opens menu 1042 as the given login, presses the summary's gift button and returns the
     * PartnerConfirm screen that button starts.
     */
    static PartnerConfirm giftRequests(Main main) {
        PartnerMain home = openMenu(main, "1042", PartnerMain.class);
        PartnerMainFragment summary = shown(home, R.id.container);
        summary.giftButton.performClick();
        return next(home, PartnerConfirm.class);
    }

    /** The 신청 tab, asked again with its search button, once it lists the request for custHand. */
    static PartnerListSelectFragment requestTab(PartnerConfirm screen, String custHand) {
        // Page 0 of the pager adapter is the 신청 tab, the first tab checked in the first test.
        PartnerConfirmFragment tabs = shown(screen, R.id.container);
        PartnerListSelectFragment list = (PartnerListSelectFragment) tabs.pagerAdapter.getItem(0);
        // the tabs load together behind one progress dialog, so the list is asked for with its search button
        waitFor("the tabs", () -> list.isResumed() && UiUtils.isProgressNull());
        // Pressing search runs the query again, which is why requestTab can be called a second
        // time after an approval and still see the list as the server now holds it.
        list.searchButton.performClick();
        // The wait needs all three at once: an adapter, no progress dialog, and a row for
        // custHand. A list that loads without that request keeps the wait going.
        waitFor("the requests", () -> list.listView.getAdapter() != null && UiUtils.isProgressNull() && listed(list, custHand));
        return list;
    }

    /**
     * Scans every adapter row for an exact custHand match; an empty adapter gives false.
     */
    static boolean listed(PartnerListSelectFragment list, String custHand) {
        for (int i = 0; i < list.listAdapter.getCount(); i++) if (custHand.equals(list.listAdapter.getPartnerItem(i).custHand)) return true;
        return false;
    }

    /**
     * Returns the first adapter position whose custHand matches. When none does it throws an
     * AssertionError rather than returning -1, so the test stops here instead of clicking a wrong
     * row.
     */
    static int rowOf(PartnerListSelectFragment list, String custHand) {
        for (int i = 0; i < list.listAdapter.getCount(); i++) if (custHand.equals(list.listAdapter.getPartnerItem(i).custHand)) return i;
        throw new AssertionError("no request for " + custHand);
    }

    /**
     * Calls isp_PartnerReqList with info and returns its Rss array, or null when the reply has no
     * such array, since optJSONArray is used.
     */
    static JSONArray requests(String info) {
        return api("isp_PartnerReqList", info).optJSONArray("Rss");
    }

    @Test
    public void partnerRequestsShowTheSummaryAndTheListPerTab() throws Exception {
        PartnerMain home = openMenu(startAsBranch(), "1042", PartnerMain.class);
        PartnerMainFragment summary = shown(home, R.id.container);
        // The expected counts come from the same summary procedure, read straight from the
        // backend, so the test holds for whatever counts the data contains.
        JSONObject counts = api("isp_PartnerReqSummary", "10004|:|").getJSONArray("Rss").getJSONObject(0);
        // A third value ending in " P" is taken as the sign that the summary has loaded before the
        // counts are compared.
        waitFor("the summary", () -> summary.gsValue3.getText().toString().endsWith(" P"));
        // %,d groups thousands in the default locale, so a count of 1234 must appear as "1,234 건".
        assertEquals(String.format("%,d 건", counts.getInt("gsreqcnt")), summary.gsValue1.getText().toString());
        assertEquals(String.format("%,d 건", counts.getInt("chreqcnt")), summary.chValue1.getText().toString());
        assertEquals(String.format("%,d 건", counts.getInt("kbfreqcnt")), summary.kbfValue1.getText().toString());

        summary.giftButton.performClick();
        PartnerConfirm screen = next(home, PartnerConfirm.class);
        PartnerConfirmFragment tabs = shown(screen, R.id.container);
        assertEquals("신청", tabs.tabLayout.getTabAt(0).getText().toString());
        assertEquals("승인", tabs.tabLayout.getTabAt(1).getText().toString());
        assertEquals("거절", tabs.tabLayout.getTabAt(2).getText().toString());
        assertSelectedTabStandsOut(tabs.tabLayout);
        PartnerListSelectFragment asked = requestTab(screen, "01066660004");
        // Read from the backend rather than the screen: line1 of the first refused gift request
        // names the item, its quantity and the recipient.
        assertEquals("파인트 아이스크림 x1 → 문고객 01066660003", requests("10004|:|선물|:|거절|:||:|").getJSONObject(0).getString("line1"));
        assertEquals("정제휴 (제휴모터스)", asked.listAdapter.getPartnerItem(rowOf(asked, "01066660004")).title);
        // Position getCount() is one past the last request; clicking it must start no activity, as
        // the next line checks.
        asked.listView.performItemClick(null, asked.listAdapter.getCount(), 0);          // the blank footer row
        assertEquals(null, shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void partnerShopSeesItsOwnRequestsAndItsFundRequestPage() {
        // Logged in as a partner shop rather than the branch, the same menu 1042 shows a summary
        // whose third value ends in " 건". The gift button then opens PartnerRequest instead of
        // PartnerConfirm.
        PartnerMain home = openMenu(startAs("01055556666", "5555"), "1042", PartnerMain.class);
        PartnerMainFragment summary = shown(home, R.id.container);
        waitFor("the summary", () -> summary.gsValue3.getText().toString().endsWith(" 건"));
        assertEquals("한도초과", summary.gsTitle3.getText().toString());
        summary.giftButton.performClick();
        PartnerRequest mine = next(home, PartnerRequest.class);
        // The first pager page of PartnerRequest lists this shop's own requests.
        PartnerListFragment asked = (PartnerListFragment) ((PartnerRequestFragment) shown(mine, R.id.container)).pagerAdapter.getItem(0);
        waitFor("the partner's requests", () -> asked.listView.getAdapter() != null && asked.adapter.items.size() > 0);
        assertEquals("정제휴 (제휴모터스)", asked.adapter.items.get(0).title);

        summary.buyMoneyButton.performClick();
        PartnerFund funds = next(home, PartnerFund.class);
        PartnerListFragment fund = (PartnerListFragment) ((PartnerFundFragment) shown(funds, R.id.container)).pagerAdapter.getItem(0);
        // The backend data holds exactly one fund request for this shop, so the click at position
        // 0 opens that one.
        waitFor("the fund requests", () -> fund.listView.getAdapter() != null && fund.adapter.items.size() == 1);
        fund.listView.performItemClick(null, 0, 0);
        WebOnlyCommon page = next(funds, WebOnlyCommon.class);
        // The web page started for the row receives its title and FundSeq through params; "7" is
        // the FundSeq of that single fund request.
        assertEquals("대출신청상세보기", page.params.getString("Title"));
        assertEquals("7", page.params.getString("FundSeq"));
    }

    @Test
    public void branchApprovesOneGiftRequestWithACouponAndRejectsAnother() throws Exception {
        PartnerConfirm screen = giftRequests(startAsBranch());
        PartnerListSelectFragment list = requestTab(screen, "01066660001");
        ((CheckBox) row(list.listView, rowOf(list, "01066660001")).findViewById(R.id.checkbox_singrow_check)).performClick();
        // confirmButton acts on the rows whose checkbox was ticked in the laid-out row above, and
        // first asks in a dialog whether to approve the selection.
        list.confirmButton.performClick();
        assertEquals("선택한 내역을 승인합니다.\n진행하시겠습니까?", dialogText());
        confirmDialog();
        // Approval is checked by polling the backend's approved list until the request shows up,
        // not by reading the screen.
        waitFor("the approval", () -> has(requests("10004|:|선물|:|승인|:||:|"), "01066660001"));
        JSONObject approved = find(requests("10004|:|선물|:|승인|:||:|"), "01066660001");
        // An approved gift gets a coupon id of 12 digits that starts with 9.
        assertTrue(approved.getString("couponid").matches("9[0-9]{11}"));

        // The tab is searched again so the second request is looked up among rows fetched after
        // the approval.
        list = requestTab(screen, "01066660002");
        ((CheckBox) row(list.listView, rowOf(list, "01066660002")).findViewById(R.id.checkbox_singrow_check)).performClick();
        list.cancelButton.performClick();
        assertEquals("선택한 내역을 거절처리합니다.\n진행하시겠습니까?", dialogText());
        confirmDialog();
        waitFor("the refusal", () -> has(requests("10004|:|선물|:|거절|:||:|"), "01066660002"));
        // A refused request keeps an empty coupon id.
        assertEquals("", find(requests("10004|:|선물|:|거절|:||:|"), "01066660002").getString("couponid"));
    }

    /**
     * Wraps find so it can be polled. A JSON error, a null rows array (from optJSONArray, failing
     * on length) or a missing request all count as absent.
     */
    static boolean has(JSONArray rows, String custHand) {
        try {
            find(rows, custHand);
            return true;
        } catch (Exception | AssertionError e) {
            return false;
        }
    }

    static JSONObject find(JSONArray rows, String custHand) throws Exception {
        // Matches the lowercase custhand key of the backend rows and returns the first match;
        // getString throws on a row that lacks the key.
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getString("custhand").equals(custHand)) return rows.getJSONObject(i);
        throw new AssertionError("no request for " + custHand);
    }

    /** Agrees, fills the name and ID number, signs and photographs, and returns the fax form then shown. */
    static CreditFaxFragment faxForm(CreditMain credit) throws Exception {
        // Both consent boxes are ticked, because next stops with a dialog when they are not, as
        // the consent test shows.
        CreditMainFragment consent = shown(credit, R.id.container);
        consent.agreeCheck.setChecked(true);
        consent.agreeCheck2.setChecked(true);
        consent.nextButton.performClick();
        // Idling runs the fragment transaction to the info form before shown reads the container.
        shadowOf(Looper.getMainLooper()).idle();
        CreditInfoFragment info = shown(credit, R.id.container);
        info.nameEdit.setText("김동의");
        info.juminFrontEdit.setText("850505");
        // A 6-digit front and a 7-digit back make the 13-digit ID number; a 12-digit one is
        // refused in the consent test.
        info.juminBackEdit.setText("1234567");
        info.nextButton.performClick();

        // The signature pad is started for a result. The test builds it itself from the same
        // intent, so the pad gets the extras the consent flow put there.
        Intent signRequest = startedForResult(credit, CreditSign.class);
        CreditSign pad = org.robolectric.Robolectric.buildActivity(CreditSign.class, signRequest).setup().get();
        View decor = pad.getWindow().getDecorView();
        // Exact 1280x720 measure specs give the window's views real dimensions, which an activity
        // built this way lacks until it is laid out.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1280, 720);
        pad.onWindowFocusChanged(true);                                                  // the pad is sized once laid out
        swipe(pad.signView);
        pad.onWindowFocusChanged(false);                                                 // a system dialog comes and goes
        pad.onWindowFocusChanged(true);
        shadowOf(pad).clickMenuItem(0);                                                  // 저장
        // Saving finishes the pad; its result intent is then delivered to the consent screen as
        // the reply to signRequest.
        assertTrue(pad.isFinishing());
        shadowOf(credit).receiveResult(signRequest, Activity.RESULT_OK, shadowOf(pad).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        CreditPhotoFragment photo = shown(credit, R.id.container);
        // The photo button starts CameraMain for a result, which is answered with a generated
        // license picture. Send then moves the container on to the fax form that this method
        // returns.
        photo.photoButton.performClick();
        answer(credit, CameraMain.class, photo("license.jpg"));
        photo.sendButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown(credit, R.id.container);
    }

    @Test
    public void creditConsentIsSignedPhotographedFaxedAndListed() throws Exception {
        CreditMain credit = openMenu(startAsBranch(), "1029", CreditMain.class);
        CreditFaxFragment fax = faxForm(credit);
        // The fax number is filled in once the form has loaded, so the test waits for it before
        // sending.
        waitFor("the fax form", () -> fax.faxNoField.getText().toString().equals("0212345678"));
        fax.sendButton.performClick();
        confirmDialog();
        // Success is read from the app's dialog after the send has been confirmed.
        waitFor("the fax", () -> dialogText().equals("정상적으로 전송되었습니다."));
        confirmDialog();

        shadowOf(credit).clickMenuItem(0);                                               // 조회내역
        CreditList history = next(credit, CreditList.class);
        CreditListFragment sent = shown(history, R.id.container);
        // The history is read once it has a row; the consent just sent is expected at index 0 with
        // the result 전송완료.
        waitFor("the history", () -> sent.listView.getAdapter() != null && sent.adapter.items.size() > 0);
        assertEquals("김동의", sent.adapter.items.get(0).regiName);
        assertEquals("전송완료", sent.adapter.items.get(0).resultName);
    }

    @Test
    public void aLicensePhotoThatFailsToUploadIsNotPostedAsUploaded() throws Exception {
        CreditMain credit = openMenu(startAsBranch(), "1029", CreditMain.class);
        CreditFaxFragment fax = faxForm(credit);
        waitFor("the fax form", () -> fax.faxNoField.getText().toString().equals("0212345678"));
        new File(fax.arguments.getString("PhotoFilePath").replace("file://", "")).delete();   // the photo is gone from the phone
        fax.sendButton.performClick();
        confirmDialog();
        // With the file gone, sending stops with this dialog and ImgSSNPath is never put into the
        // arguments.
        waitFor("the refusal", () -> dialogText().equals("신분증 사진이 전송되지 않았습니다."));
        assertEquals(null, fax.arguments.getString("ImgSSNPath"));
    }

    @Test
    public void faxFormWithoutItsOptionsSaysSoOnSend() throws Exception {
        CreditMain credit = openMenu(startAs("01046460006", "6666"), "1029", CreditMain.class);   // KB staff outside a branch
        CreditFaxFragment fax = faxForm(credit);
        // For this login the form's fax options are refused with the DIALOG_MESSAGE_300 toast.
        // Sending, even with a typed number, then gives DIALOG_MESSAGE_301.
        waitFor("the fax info refusal", () -> credit.getString(R.string.DIALOG_MESSAGE_300).equals(ShadowToast.getTextOfLatestToast()));
        fax.faxNoField.setText("0212345678");
        fax.sendButton.performClick();
        assertEquals(credit.getString(R.string.DIALOG_MESSAGE_301), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consentNeedsAgreementNameAndThirteenDigitIdNumber() {
        CreditMain credit = openMenu(startAsBranch(), "1029", CreditMain.class);
        CreditMainFragment consent = shown(credit, R.id.container);
        // With neither box ticked, next shows the agreement dialog and stays on the consent form.
        consent.nextButton.performClick();
        assertEquals("개인(신용)정보 조회에 동의하여 주시기 바랍니다.", dialogText());
        consent.agreeCheck.setChecked(true);
        consent.agreeCheck2.setChecked(true);
        consent.nextButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CreditInfoFragment info = shown(credit, R.id.container);
        // With every info field empty, next gives the DIALOG_MESSAGE_138 toast.
        info.nextButton.performClick();
        assertEquals(credit.getString(R.string.DIALOG_MESSAGE_138), ShadowToast.getTextOfLatestToast());
        info.nameEdit.setText("김동의");
        info.juminFrontEdit.setText("850505");
        info.juminBackEdit.setText("123456");                                            // 12 digits
        info.nextButton.performClick();
        assertEquals(credit.getString(R.string.DIALOG_MESSAGE_148), ShadowToast.getTextOfLatestToast());
        // Neither refusal starts the signature pad.
        assertEquals(null, shadowOf(credit).peekNextStartedActivity());
    }

    @Test
    public void creditHistoryResendsAConsentByFax() {
        CreditMain credit = openMenu(startAsBranch(), "1029", CreditMain.class);
        shadowOf(credit).clickMenuItem(0);
        CreditList history = next(credit, CreditList.class);
        CreditListFragment sent = shown(history, R.id.container);
        // An adapter together with no progress dialog means the whole history has loaded, so its
        // last row is the oldest entry.
        waitFor("the history", () -> sent.listView.getAdapter() != null && UiUtils.isProgressNull());
        int last = sent.adapter.items.size() - 1;                                        // 홍길동, the oldest
        assertEquals("홍길동", sent.adapter.items.get(last).regiName);
        // The row is laid out through row so that its fax-resend button exists and can be clicked.
        row(sent.listView, last).findViewById(R.id.button_CreditListRow_FaxSend).performClick();
        assertEquals("팩스 재전송 하시겠습니까?", dialogText());
        confirmDialog();
        waitFor("the resend", () -> dialogText().equals("전송완료 되었습니다."));
    }

    /** Opens the walk-down form as a branch and picks the one car found for the number typed. */
    private AreaWalkdownFragment walkDownFormFor(String carNo) throws Exception {
        AreaWalkdown screen = openMenu(startAsBranch(), "1028", AreaWalkdown.class);
        // Permissions are set on the application shadow before the form is used, so the check made
        // when the camera button is pressed sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // from API 33 the storage write permission is never granted; the camera still opens
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AreaWalkdownFragment form = shown(screen, R.id.container);
        form.carNoEdit.setText(carNo);
        // Car search is started for a result. The test builds AreaWalkdownList from that intent,
        // taps the only car found and returns the list's result to the form.
        form.carSearchButton.performClick();
        Intent search = startedForResult(screen, AreaWalkdownList.class);
        AreaWalkdownList list = org.robolectric.Robolectric.buildActivity(AreaWalkdownList.class, search).setup().get();
        WalkdownFragment cars = shown(list, R.id.container);
        // The typed number is partial, and the wait requires exactly one matching car, so the
        // click at position 0 is unambiguous.
        waitFor("the cars", () -> cars.listView.getAdapter() != null && cars.adapter.rows.size() == 1);
        cars.listView.performItemClick(null, 0, 0);
        shadowOf(screen).receiveResult(search, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    @Test
    public void walkDownPhotosAreSavedForTheChosenCar() throws Exception {
        AreaWalkdownFragment form = walkDownFormFor("34나");
        AreaWalkdown screen = (AreaWalkdown) form.getActivity();
        // The partial number typed has been replaced by the full plate of the car picked from the
        // list.
        assertEquals("34나5678", form.carNoEdit.getText().toString());

        form.cameraButton.performClick();
        answer(screen, CameraMain.class, photo("front.jpg"));
        // The thumbnail is set after the camera result arrives, so the first photo slot is polled
        // until it has an image.
        waitFor("the thumbnail", () -> form.photos.get(0).image != null);
        form.descEdit.setText("전면");
        form.sendButton.performClick();
        waitFor("the save", () -> dialogText().equals(screen.getString(R.string.DIALOG_MESSAGE_215)));
        // The backend's photo search for this car then reports walkdownyn as Y.
        JSONObject car = api("isp_RealPhotoSearch_Q", "10004|:|34나5678|:||:|").getJSONArray("Rss").getJSONObject(0);
        assertEquals("Y", car.getString("walkdownyn"));
    }

    @Test
    public void walkDownSendsTheSecondPhotoWhenTheFirstWasDeleted() throws Exception {
        AreaWalkdownFragment form = walkDownFormFor("78라");
        AreaWalkdown screen = (AreaWalkdown) form.getActivity();

        form.cameraButton.performClick();
        answer(screen, CameraMain.class, photo("first.jpg"));
        waitFor("the first thumbnail", () -> form.photos.get(0).image != null);
        form.cameraButton.performClick();
        answer(screen, CameraMain.class, photo("second.jpg"));
        waitFor("the second thumbnail", () -> form.photos.get(1).image != null);
        form.photoButton1.performClick();                                                // deletes the first
        // With slot one emptied, sending must still upload the remaining photo; the backend check
        // below confirms it through walkdownyn Y.
        form.sendButton.performClick();
        waitFor("the save", () -> dialogText().equals(screen.getString(R.string.DIALOG_MESSAGE_215)));
        JSONObject car = api("isp_RealPhotoSearch_Q", "10004|:|78라9012|:||:|").getJSONArray("Rss").getJSONObject(0);
        assertEquals("Y", car.getString("walkdownyn"));
    }

    @Test
    public void ledgerAppIsOfferedForDownloadOrOpenedByItsDeepLink() throws Exception {
        Main main = startAsBranch();
        WonbuMain offer = openMenu(main, "1011", WonbuMain.class);
        // Without the ledger package installed, the menu offers the download in a dialog.
        waitFor("the install offer", () -> dialogText().equals(offer.getString(R.string.DIALOG_MESSAGE_192)));
        confirmDialog();
        waitFor("the install", () -> shadowOf(offer).peekNextStartedActivity() != null);
        // The started intent has the APK MIME type, which the package installer handles.
        Intent install = shadowOf(offer).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());

        // a download that breaks off opens no install of a broken file
        WonbuMain failed = openMenu(main, "1011", WonbuMain.class);
        waitFor("the install offer", () -> dialogText().equals(failed.getString(R.string.DIALOG_MESSAGE_192)));
        failed.extras.putString("TSDownload", "https://127.0.0.1:1/download/CarLedger.apk"); // the file host is out of reach
        confirmDialog();
        // isFinishing is polled as the end of the download attempt. After it, no install has been
        // started and the DIALOG_MESSAGE_901 toast is shown.
        waitFor("the download to end", failed::isFinishing);
        assertEquals(null, shadowOf(failed).peekNextStartedActivity());
        assertEquals(failed.getString(R.string.DIALOG_MESSAGE_901), ShadowToast.getTextOfLatestToast());

        // Adding a PackageInfo with this package name to the shadow package manager makes the menu
        // treat the ledger app as present, so it opens a deep link instead.
        PackageInfo ledger = new PackageInfo();
        ledger.packageName = "clmns.mobile.ledger2";
        ledger.versionName = "2.1.0";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(ledger);
        WonbuMain open = openMenu(main, "1011", WonbuMain.class);
        waitFor("the deep link", () -> shadowOf(open).peekNextStartedActivity() != null);
        String link = shadowOf(open).getNextStartedActivity().getData().toString();
        // The deep link's query carries the member index, phone number, a UUID and a user id of
        // the branch login. Only the start is compared, so anything appended after uid passes.
        assertTrue(link, link.startsWith("tslmobile://?mobileidx=10004&mobileno=01044445555&uuid=TSUUID-10004&uid=ts10004"));
    }
}
