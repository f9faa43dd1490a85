/*
 * Drives menu 1022 for three kinds of member: member 10004 gets the dealers list, member 10006
 * gets the branch partner shops and member 10002 gets a status page. The helpers myDealers and
 * request log in, open the menu and wait until the list or request screen is showing. Most tests
 * start from myDealers, then move through the memo, history, group and request screens by clicking
 * the widgets those fragments expose. Server state is read and changed directly through api calls
 * whose arguments are joined by "|:|", so the assertions check both the screen and what the server
 * now holds.
 */
package com.syvanor.mcarman.mykb;

import static com.syvanor.mcarman.message.Screens.api;
import static com.syvanor.mcarman.message.Screens.confirm;
import static com.syvanor.mcarman.message.Screens.dialogMessage;
import static com.syvanor.mcarman.message.Screens.row;
import static com.syvanor.mcarman.message.Screens.shown;
import static com.syvanor.mcarman.message.Screens.shows;
import static com.syvanor.mcarman.message.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.systemmore.MyKBGroup;
import com.syvanor.mcarman.systemmore.MyKBHistory;
import com.syvanor.mcarman.systemmore.MyKBMain;
import com.syvanor.mcarman.systemmore.MyKBMemo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.mitavo.CustomerListFragment;
import app.mitavo.GroupMessageFragment;
import app.mitavo.HistoryFragment;
import app.mitavo.MemoFragment;
import app.mitavo.MemoWriteFragment;
import app.mitavo.MyKBGroupFragment;
import app.mitavo.MyKBMainFragment;
import app.mitavo.MyKbInfoFragment;
import app.mitavo.PriviRaFragment;
import app.mitavo.StatePageFragment;

/** Jobs 74-78: MY딜러 / MY제휴점 (menu 1022), memos, a dealer's gift history, group actions, power requests. */
public class MyKBTest extends AppCase {

    /** KB branch member 10004 opens menu 1022, MY딜러, and waits for the dealers. */
    static MyKBMainFragment myDealers() {
        // Member 10004 is also the owner queried through isp_MyFinanceDealerList later on, so the
        // dealers listed here are that member's.
        loginAs("10004", "01044445555", "00004000", "00001000");
        MyKBMain kb = openMenu(startMain(), "1022", MyKBMain.class);
        // shown(kb) is read again on every poll because the visible fragment can change after the
        // menu opens. The wait passes only once a MyKBMainFragment is on screen and its list view
        // shows its adapter, so callers can use listView and adapter right away.
        waitFor("my dealers", () -> shown(kb) instanceof MyKBMainFragment && shows(((MyKBMainFragment) shown(kb)).listView, ((MyKBMainFragment) shown(kb)).adapter));
        return shown(kb);
    }

    /** Opens a dealer's power request from my dealers. */
    static MyKbInfoFragment request(MyKBMainFragment f, String dealer) {
        // Clicks the info image button inside the dealer's row, not the row itself; tapping the
        // row opens the popup instead, as the first test shows.
        row(f.listView, dealer).findViewById(R.id.imagebutton_singrow_info).performClick();
        waitFor("the request", () -> shown(f.activity) instanceof MyKbInfoFragment);
        return shown(f.activity);
    }

    /** The unused history coupons of a member. */
    static int credits(String mobileIdx) throws Exception {
        // Calls isp_PriviRaPoint with the member index and a trailing separator, then cuts the
        // digits out of the raw reply with a regex instead of parsing it. Because the leading .*
        // is greedy, the last couponcount field wins; a reply holding "couponcount":"3" gives 3.
        // If no field matches, the text is left unchanged and parseInt throws
        // NumberFormatException.
        return Integer.parseInt(api("isp_PriviRaPoint", mobileIdx + "|:|").replaceAll(".*\"couponcount\":\"(\\d+)\".*", "$1"));
    }

    @Test
    public void myDealersAreListedAndSearched() {
        MyKBMainFragment f = myDealers();
        assertEquals("MY딜러", f.activity.getSupportActionBar().getTitle());
        assertTrue(f.adapter.getCount() >= 3);                   // and the dealers whose power requests came since
        // The member count label is a word, a newline and the adapter's count, so it must equal
        // the number of listed rows.
        assertEquals("소속\n" + f.adapter.getCount(), f.memberCountText.getText().toString());
        tap(f.listView, "박파워");
        // Waiting for the popup's name proves the popup is open before the search runs.
        waitFor("the dealer's popup", () -> f.regiNameText.getText().toString().equals("박파워"));
        f.searchEdit.setText("박");
        f.searchButton.performClick();
        waitFor("the search", () -> shows(f.listView, f.adapter));
        assertEquals(View.GONE, f.popupLayout.getVisibility());  // the popup of a row from before the search is closed
        // Only one listed dealer has a name that matches the one-character search term.
        assertEquals(1, f.adapter.getCount());
        assertEquals("박파워", f.adapter.getMessage(0).regiName);
    }

    @Test
    public void memoIsWrittenShownAndDeletedButNotWhenEmpty() {
        MyKBMainFragment f = myDealers();
        tap(f.listView, "박파워");
        f.memoButton.performClick();
        MyKBMemo screen = next(f.activity, MyKBMemo.class);
        MemoFragment memos = shown(screen);
        waitFor("the memos", () -> shows(memos.memoList, memos.memoAdapter));
        // Looks up the row of the memo already on the server before anything is written; the
        // returned view is not used.
        row(memos.memoList, "파워딜러 신청 서류 원본 확인 필요");

        // Fires the memo screen's menu item through onOptionsItemSelected instead of clicking a
        // toolbar view.
        screen.onOptionsItemSelected(screen.memoMenuItem);
        waitFor("the memo form", () -> shown(screen) instanceof MemoWriteFragment);
        MemoWriteFragment write = shown(screen);
        // Saving with an empty memo must show the DIALOG_MESSAGE_420 dialog rather than save.
        write.saveButton.performClick();
        assertEquals(screen.getString(R.string.DIALOG_MESSAGE_420), dialogMessage());

        write.memoEdit.setText("12월 셋째 주 방문 상담");
        write.saveButton.performClick();
        // Three conditions must hold together: the same memo list fragment instance is back on
        // screen, it shows its adapter, and it holds two items, the old memo plus the new one.
        waitFor("the new memo in the list", () -> shown(screen) == memos && shows(memos.memoList, memos.memoAdapter)
                && memos.memoAdapter.items.size() == 2);
        row(memos.memoList, "12월 셋째 주 방문 상담").findViewById(R.id.button_singrow_delete).performClick();
        // Accepts the delete confirmation.
        confirm();
        waitFor("the memo to go", () -> memos.memoAdapter.items.size() == 1);
        // The one memo left must be the original, so the delete removed the new row and not the
        // first.
        assertEquals("파워딜러 신청 서류 원본 확인 필요", memos.memoAdapter.items.get(0).memo);
    }

    @Test
    public void giftHistoryOfADealerBetweenTwoDays() {
        MyKBMainFragment f = myDealers();
        tap(f.listView, "박파워");
        f.historyButton.performClick();
        MyKBHistory screen = next(f.activity, MyKBHistory.class);
        HistoryFragment history = shown(screen);
        // fromDayField and toDayField are static fields reached through the class, not through
        // history. The opening search fills the to-day field, and the test waits for that before
        // typing its own range.
        waitFor("the first search", () -> HistoryFragment.toDayField.getText().length() > 0);
        HistoryFragment.fromDayField.setText("2026-11-01");
        HistoryFragment.toDayField.setText("2026-11-30");
        history.searchButton.performClick();
        waitFor("November's gifts", () -> shows(history.listView, history.adapter));
        // Only one gift of this dealer falls inside the typed range.
        assertEquals(1, history.adapter.items.size());
        assertEquals("아메리카노 Tall", history.adapter.items.get(0).itemName);
        // The to-day the user typed must stay unchanged after the search.
        assertEquals("2026-11-30", HistoryFragment.toDayField.getText().toString());
    }

    @Test
    public void twoCheckedDealersEachGetTheGroupNote() throws Exception {
        MyKBMainFragment f = myDealers();
        // The dealers fragment's activity is the MyKBMain screen, so its group menu item can be
        // fired directly.
        MyKBMain kb = (MyKBMain) f.activity;
        kb.onOptionsItemSelected(kb.groupMenuItem);
        MyKBGroup screen = next(kb, MyKBGroup.class);
        MyKBGroupFragment group = shown(screen);
        waitFor("the dealers", () -> shows(group.listView, group.adapter));
        ((CheckBox) row(group.listView, "박파워").findViewById(R.id.checkbox_singrow_check)).performClick();
        ((CheckBox) row(group.listView, "정제휴").findViewById(R.id.checkbox_singrow_check)).performClick();
        // history credits for the group first: each gets them, and they show in each one's gift/credit history
        int park = credits("10002"), jung = credits("10005");
        // The baselines are read before giving, and each one is expected to rise by one.
        group.priviRaButton.performClick();
        waitFor("the group credit form", () -> shown(screen) instanceof PriviRaFragment);
        PriviRaFragment credit = shown(screen);
        // Waits until the quantity spinner has an adapter with five entries; saving with the
        // default selection then gives the one credit that the counts below expect.
        waitFor("the quantities", () -> credit.qtySpinner.getAdapter() != null && credit.qtySpinner.getAdapter().getCount() == 5);
        credit.saveButton.performClick();
        waitFor("the credits given", () -> screen.getString(R.string.DIALOG_MESSAGE_492).equals(dialogMessage()));
        confirm();
        // The same group fragment instance comes back with both rows still checked, so the note
        // goes to the same two dealers.
        waitFor("the dealers again", () -> shown(screen) == group);
        assertEquals(park + 1, credits("10002"));
        assertEquals(jung + 1, credits("10005"));
        // Member 10005's goods-use history must now name the credited item.
        assertTrue(api("isp_GoodUseHistory_Q", "10005|:||:||:|").contains("사고이력 무료조회권"));
        group.groupTagButton.performClick();
        waitFor("the group note form", () -> shown(screen) instanceof GroupMessageFragment);
        GroupMessageFragment note = shown(screen);
        // With two dealers checked, the count label ends with the suffix for one more person
        // besides the first name shown.
        assertTrue(note.countView.getText().toString().endsWith("외 1명"));
        note.messageInput.setText("연말 감사 행사에 초대합니다.");
        note.sendButton.performClick();
        waitFor("the sent notice", () -> screen.getString(R.string.DIALOG_MESSAGE_494).equals(dialogMessage()));
        assertTrue(api("isp_MessageList", "10002|:|NOTE|:|").contains("연말 감사 행사에 초대합니다."));
        assertTrue(api("isp_MessageList", "10005|:|NOTE|:|").contains("연말 감사 행사에 초대합니다."));
        // Member 10001 was not checked, so its NOTE list must lack the message; the send reached
        // only the checked rows.
        assertFalse(api("isp_MessageList", "10001|:|NOTE|:|").contains("연말 감사 행사에 초대합니다."));
    }

    @Test
    public void kbMemberAcceptsAPowerDealerRequest() {
        MyKBMainFragment f = myDealers();
        MyKbInfoFragment info = request(f, "박파워");
        // Accepting must be possible before the click.
        assertTrue(info.requestButton.isEnabled());
        info.requestButton.performClick();
        waitFor("the accepted notice", () -> f.getString(R.string.DIALOG_MESSAGE_490).equals(dialogMessage()));
        confirm();
        waitFor("my dealers again", () -> shown(f.activity) == f && shows(f.listView, f.adapter));
        // Turns the dealer's row view into its position to read that row's state, which must now
        // be the accepted one.
        assertEquals("접수", f.adapter.getMessage(f.listView.getPositionForView(row(f.listView, "박파워"))).state);
        // The waiting-count label is a state word, a newline and a count; exactly one request is
        // in that state.
        assertEquals("접수\n1", f.waitCountText.getText().toString());
    }

    @Test
    public void aCancelTheUserTakesBackLeavesTheRequestAsItWas() {
        MyKBMainFragment f = myDealers();
        MyKbInfoFragment info = request(f, "박파워");
        // Records whether accepting was possible, because backing out of the cancel must leave it
        // exactly as it was.
        boolean open = info.requestButton.isEnabled();
        info.cancelButton.performClick();
        // Cancel first asks for confirmation with DIALOG_MESSAGE_491.
        assertEquals(f.getString(R.string.DIALOG_MESSAGE_491), dialogMessage());
        // Presses the dialog's own cancel button, which backs out of the cancel.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_CoDialog_Cancel).performClick();
        // the screen is built again (as on coming back to it): the server still has the request as it was
        f.activity.getSupportFragmentManager().beginTransaction().detach(info).commitNow();
        // Detaching and then attaching with commitNow rebuilds the fragment's view at once, so the
        // button states are set again from the server's data.
        f.activity.getSupportFragmentManager().beginTransaction().attach(info).commitNow();
        assertEquals(open, info.requestButton.isEnabled());
        assertTrue(info.cancelButton.isEnabled());
    }

    @Test
    public void anAcceptStillEndsWellWhenTheUserWentBackBeforeTheReply() throws Exception {
        api("isp_MobileMemberPowerRequest_A", "10001|:|10|:|101|:|");   // 김딜러 applies through 강남지점
        MyKBMainFragment f = myDealers();
        MyKbInfoFragment info = request(f, "김딜러");
        info.requestButton.performClick();
        f.activity.onBackPressed(); // the user steps back before the reply comes
        // The notice must still appear after the info screen is gone, because the reply comes in
        // afterward.
        waitFor("the accepted notice", () -> f.getString(R.string.DIALOG_MESSAGE_490).equals(dialogMessage()));
        confirm();
        waitFor("my dealers again", () -> shown(f.activity) == f);
        // The server's dealer list for 10004, filtered by that dealer's name, confirms that the
        // accept was stored.
        assertTrue(api("isp_MyFinanceDealerList", "10004|:|김딜러|:|").contains("\"powerreqstate\":\"접수\""));
        api("isp_MobileMemberPowerState_A", "10004|:|10001|:|거절|:|");  // the other cases count one 접수
    }

    @Test
    public void kbStaffSeesTheBranchPartnerShops() {
        // Member 10006 opens the same menu 1022, but it is titled and filled differently.
        loginAs("10006", "01046460006", "00004000", "00000000");
        MyKBMain kb = openMenu(startMain(), "1022", MyKBMain.class);
        assertEquals("MY제휴점", kb.getSupportActionBar().getTitle());
        waitFor("the partner shops", () -> shown(kb) instanceof CustomerListFragment && shows(((CustomerListFragment) shown(kb)).listView, ((CustomerListFragment) shown(kb)).adapter));
        CustomerListFragment partners = shown(kb);
        assertEquals("정제휴", partners.adapter.getMessage(0).regiName);
        // The bottom line names the branch and counts its partner shops, here one.
        assertEquals("수원지점 제휴점 1곳", partners.bottomLine1View.getText().toString());
    }

    @Test
    public void otherMembersSeeTheStatusPage() {
        // Member 10002 is one of 10004's listed dealers; opening the menu as itself, it gets only
        // the status page.
        loginAs("10002", "01022223333", "00002000", "00000000");
        MyKBMain kb = openMenu(startMain(), "1022", MyKBMain.class);
        waitFor("the status page", () -> shown(kb) instanceof StatePageFragment);
        assertEquals("MY제휴점", kb.getSupportActionBar().getTitle());
    }
}
