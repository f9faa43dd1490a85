/*
 * Drives the history-credit screens: a member gives credits to dealers picked from a list or typed
 * by number, is refused when no recipient or a bad number is given, opens the phone book once
 * contacts are allowed, asks for credits by SMS or a share page, and gives one customer a chosen
 * quantity from the KB dealer screen. Each test logs in through a stored auto-login. Where credits
 * move, the recipient's count is read from the backend's dealer history page before and after, so
 * the result is checked on the backend and not on screen alone.
 */
package com.syvanor.mcarman.history;

import static com.syvanor.mcarman.message.Screens.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.MemberList;
import com.syvanor.mcarman.dbcarhistory.DBPriviRaGift;
import com.syvanor.mcarman.dbcarhistory.DBPriviRaList;
import com.syvanor.mcarman.dbcarhistory.DBPriviRaReq;
import com.syvanor.mcarman.dbcarhistory.DBPriviRaSend;
import com.syvanor.mcarman.systemmore.MyKBMain;
import com.syvanor.mcarman.systemmore.MyKBPriviRa;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import app.albevo.DbPriviRaGiftFragment;
import app.albevo.PriviRaGiftFragment;
import app.albevo.PriviRaListFragment;
import app.albevo.PriviRaRequestFragment;
import app.mitavo.MyKBMainFragment;
import app.mitavo.PriviRaFragment;

/** Jobs 46–48: KB history credits given to dealers, asked for, and given to one customer. */
public class HistoryGiftTest extends HistoryCase {

    /**
     * Dealer history page per member index; number() reads the figure after the credits label from
     * it.
     */
    static final String ACCOUNT = "https://localhost/V5/history/history_dealer.asp?MobileIdx=";

    /**
     * Waits for the ticker to show text, then parses it without grouping commas, e.g. "1,250"
     * gives 1250.
     */
    static int held(com.robinhood.ticker.TickerView points) {
        waitFor("the credits held", () -> !points.getText().toString().isEmpty());
        return Integer.parseInt(points.getText().toString().replace(",", ""));
    }

    @Test
    public void creditsAreGivenToTwoDealersAndSummed() throws Exception {
        autoLogin("01044445555", "4444");
        // Counts before the gift for the two recipients, index 10001 (01012345678, picked from the
        // list) and 10003 (01033334444, typed).
        int dealer = number(ACCOUNT + "10001", "조회권");
        int person = number(ACCOUNT + "10003", "조회권");
        Main main = startMain();
        DBPriviRaGift gift = openMenu(main, "1048", DBPriviRaGift.class);
        DbPriviRaGiftFragment form = content(gift, DbPriviRaGiftFragment.class);
        // Waits until the text is neither empty nor "0", so held is read from the loaded balance.
        waitFor("the credits held", () -> !"0".equals(form.pointsView.getText()) && !form.pointsView.getText().isEmpty());
        int held = Integer.parseInt(form.pointsView.getText().replace(",", ""));
        // one dealer from MY딜러, one typed by number
        form.dealerListButton.performClick();
        // started peeks the request without consuming it, so it can be handed back with the dealer
        // list's result.
        Intent request = started(gift);
        MemberList dealers = next(gift, MemberList.class);
        waitFor("my dealers", () -> dealers.listView.getAdapter() != null && dealers.listView.getAdapter().getCount() > 0);
        shadowOf(dealers.listView).performItemClick(0);
        // Picking row 0 sets the list's result; the test delivers the finished screen's result to
        // the gift screen itself, since Robolectric does not pass it on.
        giveResult(gift, request, dealers);
        form.addButton.performClick();
        // getView(1) builds the view of the row addButton just added, whose phone field is typed
        // in as a user would.
        View row = form.dealerAdapter.getView(1, null, form.dealerListView);
        ((EditText) row.findViewById(R.id.edittext_dealerrow_hand)).setText("01033334444");
        form.nextButton.performClick();
        started(gift);
        DBPriviRaList list = next(gift, DBPriviRaList.class);
        PriviRaListFragment summary = content(list, PriviRaListFragment.class);
        // One credit per recipient makes a total of 2, and the phone numbers appear comma-joined
        // in the order the rows were added.
        waitFor("the summary", () -> summary.totalPointView.getText().toString().equals("2"));
        assertEquals("01012345678,01033334444", summary.dealerHandView.getText().toString());
        summary.confirmButton.performClick();
        started(list);
        DBPriviRaSend sent = next(list, DBPriviRaSend.class);
        PriviRaGiftFragment done = content(sent, PriviRaGiftFragment.class);
        // After sending, the giver holds two fewer credits and each recipient's page shows one
        // more; the usage history of 10003 records the free accident-history voucher.
        waitFor("the credits left", () -> done.dbPointText.getText().toString().equals(String.valueOf(held - 2)));
        assertEquals(dealer + 1, number(ACCOUNT + "10001", "조회권"));
        assertEquals(person + 1, number(ACCOUNT + "10003", "조회권"));
        assertTrue(api("isp_GoodUseHistory_Q", "10003|:||:||:|").contains("사고이력 무료조회권"));
    }

    @Test
    public void aGiftWithoutRecipientsIsNotSent() {
        autoLogin("01055556666", "5555");
        Main main = startMain();
        DBPriviRaGift gift = openMenu(main, "1048", DBPriviRaGift.class);
        DbPriviRaGiftFragment form = content(gift, DbPriviRaGiftFragment.class);
        // held() only waits until the balance has loaded; its value is not used here.
        held(form.pointsView);
        form.nextButton.performClick();
        String shown = dialogText();
        assertTrue(shown, shown.contains("받는사람의 정보를 입력하세요."));
        // Dismissed so the next dialogText call waits for the new dialog and does not return this
        // one's text.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        // a number that is no phone number is refused by the draft
        View row = form.dealerAdapter.getView(0, null, form.dealerListView);
        ((EditText) row.findViewById(R.id.edittext_dealerrow_hand)).setText("12345");
        // Row 0 exists without pressing add, and 12345 is rejected as a phone number.
        form.nextButton.performClick();
        assertTrue(dialogText().contains("받는사람의 휴대폰번호를 확인하세요."));
    }

    @Test
    public void thePhoneBookOpensOnceContactsAreAllowed() {
        autoLogin("01055556666", "5555");
        DBPriviRaGift gift = openMenu(startMain(), "1048", DBPriviRaGift.class);
        DbPriviRaGiftFragment form = content(gift, DbPriviRaGiftFragment.class);
        form.phoneBookButton.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(gift).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        // No prompt is answered under Robolectric, so the test grants the permission and calls the
        // result callback itself; the activity then starts a contact pick.
        shadowOf(gift.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        gift.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_PICK, started(gift).getAction());
    }

    @Test
    public void creditsAreAskedForBySmsOrKakaoTalk() {
        autoLogin("01012345678", "1234");
        Main main = startMain();
        DBPriviRaReq req = openMenu(main, "1049", DBPriviRaReq.class);
        PriviRaRequestFragment ask = content(req, PriviRaRequestFragment.class);
        held(ask.pointsView);
        ask.smsButton.performClick();
        // getNextStartedActivity consumes the SMS compose intent, which carries the request text
        // in sms_body.
        Intent sms = shadowOf(req).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertTrue(sms.getStringExtra("sms_body").contains("사고이력조회 포인트를 요청합니다"));
        ask.talkButton.performClick();
        // The talk button loads the share page inside the request screen's own web view and starts
        // no other screen.
        waitFor("the share page", () -> shadowOf(ask.webView).getLastLoadedUrl() != null);
        assertTrue(shadowOf(ask.webView).getLastLoadedUrl().contains("v5/share/dbcarhistory.asp?Gbn=request&SendGbn=kakaotalk"));
    }

    @Test
    public void aKbMemberGivesOneCustomerCredits() throws Exception {
        autoLogin("01044445555", "4444");
        int before = number(ACCOUNT + "10002", "조회권");
        Main main = startMain();
        MyKBMain kb = openMenu(main, "1022", MyKBMain.class);
        MyKBMainFragment dealers = content(kb, MyKBMainFragment.class);
        // The KB dealer list must have at least three rows; selectedIndex 1 picks the second,
        // index 10002, before the gift button is pressed.
        waitFor("my dealers", () -> dealers.adapter.getCount() >= 3);
        dealers.selectedIndex = 1;
        dealers.priviRaButton.performClick();
        MyKBPriviRa give = next(kb, MyKBPriviRa.class);
        PriviRaFragment form = content(give, PriviRaFragment.class);
        // Five quantities are offered; position 2 is quantity 3, as the count rising by 3 and
        // newqty 3 below confirm.
        waitFor("the quantities", () -> form.qtySpinner.getAdapter() != null && form.qtySpinner.getAdapter().getCount() == 5);
        form.qtySpinner.setSelection(2);
        form.remarkEdit.setText("재구매 감사");
        form.saveButton.performClick();
        // Polls the backend page until the count has risen by 3, since the save's effect is not
        // there at once.
        waitFor("the gift", () -> number(ACCOUNT + "10002", "조회권") == before + 3);
        assertTrue(api("isp_GoodUseHistory_Q", "10002|:||:||:|").contains("\"newqty\":\"3\",\"remark\":\"재구매 감사\""));
    }
}
