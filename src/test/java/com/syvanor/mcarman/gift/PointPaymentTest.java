/*
 * Drives the M-point screens, the charge flow from the payment choice to card or virtual-account
 * payment, the card-payment history and the coupon box, logging in through a stored auto-login.
 * The static helpers chain the charge flow: paymentChoice opens the payment choice from the
 * M-point home, cardForm picks card payment there, and sign draws a stroke on the signature pad.
 * Each step clicks a button, runs the main looper so the fragment transaction lands, then reads
 * the fragment now in R.id.container. points and api read values straight from the backend, so a
 * test can compare them before and after a payment.
 */
package com.syvanor.mcarman.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.WebCommon;
import com.syvanor.mcarman.mpoint.MPointList;
import com.syvanor.mcarman.mpoint.MPointMain;
import com.syvanor.mcarman.payment.PaymentMain;
import com.syvanor.mcarman.systemmore.BuyListMain;
import com.syvanor.mcarman.systemmore.SystemCoupon;

import org.json.JSONObject;
import org.junit.Test;

import app.mitavo.BuyListFragment;
import app.mitavo.SystemCouponFragment;
import app.mpoint.MPointMainFragment;
import app.mpoint.PointListFragment;
import app.payment.CardPaymentFragment;
import app.payment.PaymentMainFragment;
import app.payment.PaymentSelectFragment;
import app.payment.PaymentSignFragment;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;

/** Jobs 86-90: M-points (menu 1000), card and virtual-account payment, the payment history (1027), coupons (1019). */
public class PointPaymentTest extends ShopCase {

    /**
     * Waits for the web view to exist as well as for a load, since the fragment can be found
     * before its view is created; the result is the address the shadow recorded last.
     */
    static String loadedUrl(WebCommonFragment page) {
        waitFor("the page", () -> page.webView != null && shadowOf(page.webView).getLastLoadedUrl() != null);
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    /**
     * Asks the member-info procedure for the point field and reads mpoint from the first row of
     * Rss; the parameter joins the member index and the word point with the procedure's "|:|"
     * separators.
     */
    static int points(String mobileIdx) throws Exception {
        return api("isp_MobileMemberInfo_Q", mobileIdx + "|:||:|point|:|").getJSONArray("Rss").getJSONObject(0).getInt("mpoint");
    }

    /** M-points -> charge -> the first M-point item -> the payment choice. */
    static PaymentSelectFragment paymentChoice(MPointMain home) {
        MPointMainFragment points = shown(home, R.id.container);
        points.paymentLayout.performClick();
        PaymentMain pay = next(home, PaymentMain.class);
        PaymentMainFragment items = shown(pay, R.id.container);
        // Next is pressed only once the item list is bound and Amount in the arguments is
        // positive, so the choice screen gets the amount the later tests check (10000 for the
        // first item).
        waitFor("the items", () -> items.itemSpinner.getAdapter() != null && items.arguments.getInt("Amount") > 0);
        items.nextButton.performClick();
        // Runs the queued fragment transaction so the choice screen is in the container before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shown(pay, R.id.container);
    }

    static CardPaymentFragment cardForm(PaymentSelectFragment choice) {
        choice.cardRadio.performClick();
        choice.nextButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CardPaymentFragment card = shown(choice.getActivity(), R.id.container);
        // The expiry month list and the CardMonth argument arrive after the form itself;
        // cardFormAsksForTheExpiryWhenNextIsTappedBeforeItsListsArrive depends on tapping next
        // before this condition holds.
        waitFor("the expiry lists", () -> card.monthSpinner.getAdapter() != null && card.arguments.getString("CardMonth") != null);
        return card;
    }

    /**
     * Draws one stroke from (20,20) to (80,60) as down, move and up events 10 ms apart, all
     * sharing down time t, so the pad holds a signature; confirm is refused without one, as
     * cardFormNeedsSixteenDigitsAndTheSignature shows.
     */
    static void sign(PaymentSignFragment sign) {
        long t = SystemClock.uptimeMillis();
        sign.signatureView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        sign.signatureView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        sign.signatureView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, 60, 0));
    }

    @Test
    public void mPointsShowTheBalanceAndTheHistoryBetweenDates() throws Exception {
        // Member 01022223333 opens menu 1000; the balance shown must match the backend's mpoint
        // for index 10002.
        MPointMain home = openMenu(startAs("01022223333", "2222"), "1000", MPointMain.class);
        MPointMainFragment balance = shown(home, R.id.container);
        // Formats with grouping commas and a p suffix the way pointView shows it, e.g. 12345
        // becomes "12,345 p".
        String expected = String.format("%,d p", points("10002"));
        waitFor("the balance", () -> balance.pointView.getText().toString().equals(expected));
        assertTrue(loadedUrl(shown(home, R.id.webcontainer)).contains("V5/mpoint/mpoint.asp"));

        balance.listButton.performClick();
        MPointList history = next(home, MPointList.class);
        PointListFragment list = shown(history, R.id.container);
        // Waits for the default period's search to finish before typing new dates, so the adapter
        // checked next belongs to the November search.
        waitFor("this month's history", () -> PointListFragment.fromDayEdit.getText().length() > 0 && UiUtils.isProgressNull());
        PointListFragment.fromDayEdit.setText("2026-11-01");
        PointListFragment.toDayEdit.setText("2026-11-30");
        list.searchButton.performClick();
        // The November history of this member holds two entries, newest first; the totals below
        // are the period's bought and used points with grouping commas.
        waitFor("November's history", () -> list.pointList.getAdapter() != null && list.adapter.items.size() == 2);
        assertEquals("2026-11-18", list.adapter.items.get(0).itemDay);
        assertEquals("2,000", list.buyPointText.getText().toString());
        assertEquals("4,500", list.usePointText.getText().toString());

        // Menu item 0 of the history screen opens a web screen whose Title extra names it.
        shadowOf(history).clickMenuItem(0);                                          // 현금전환신청
        assertEquals("현금전환신청", next(history, WebCommon.class).getIntent().getStringExtra("Title"));
    }

    @Test
    public void cardPaymentIsDeclinedUnlessTheCardCompanyApprovesThenCreditsThePoints() throws Exception {
        // Member 01033334444 is index 10003 in the backend, the index the balance, the order query
        // and the virtual-account address below all use.
        MPointMain home = openMenu(startAs("01033334444", "3333"), "1000", MPointMain.class);
        int before = points("10003");
        CardPaymentFragment card = cardForm(paymentChoice(home));
        // The four card-number fields together make 4518123456789012, the number later given to
        // the approval switch.
        card.carNo1Edit.setText("4518");
        card.carNo2Edit.setText("1234");
        card.carNo3Edit.setText("5678");
        card.carNo4Edit.setText("9012");
        card.birthDayEdit.setText("900101");
        card.passwordEdit.setText("12");
        card.nextButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PaymentSignFragment sign = shown(card.getActivity(), R.id.container);
        sign(sign);
        // Confirm opens a dialog whose OK sends the payment; the card company declines this card
        // until the switch is set, so the balance must stay unchanged.
        sign.confirmButton.performClick();
        confirmDialog();
        waitFor("the card company's answer", () -> dialogText().equals("카드사에서 승인이 거절되었습니다. (승인불가 카드)"));
        assertEquals(before, points("10003"));

        // Grants only the next approval of this card number at the card company's side, then the
        // same signed form is sent again.
        approveNextPayment("4518123456789012");
        sign.confirmButton.performClick();
        confirmDialog();
        waitFor("the approval", () -> dialogText().equals("결제가 정상적으로 승인되었습니다."));
        // OK on the approval dialog finishes the payment screen; the first item's 10000 points are
        // credited and kept as a card order with its reason and amount.
        confirmDialog();
        assertTrue(sign.getActivity().isFinishing());
        assertEquals(before + 10000, points("10003"));
        JSONObject order = api("isp_CardOrderList_Q", "10003|:||:||:|").getJSONArray("Rss").getJSONObject(0);
        assertEquals("M-포인트 10,000P", order.getString("itemreason"));
        assertEquals("10000", order.getString("cardamt"));
    }

    @Test
    public void cardFormNeedsSixteenDigitsAndTheSignature() {
        MPointMain home = openMenu(startAs("01033334444", "3333"), "1000", MPointMain.class);
        CardPaymentFragment card = cardForm(paymentChoice(home));
        card.carNo1Edit.setText("4518");
        card.carNo2Edit.setText("1234");
        card.carNo3Edit.setText("5678");
        // Three digits in the last field make 15 in all, refused with DIALOG_MESSAGE_460 while the
        // birthday and password are still empty.
        card.carNo4Edit.setText("901");
        card.nextButton.performClick();
        assertEquals(home.getString(R.string.DIALOG_MESSAGE_460), dialogText());
        card.carNo4Edit.setText("9012");
        card.birthDayEdit.setText("900101");
        card.passwordEdit.setText("12");
        card.nextButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PaymentSignFragment sign = shown(card.getActivity(), R.id.container);
        // Confirm without drawing on the pad is refused; sign() is not called in this test.
        sign.confirmButton.performClick();
        assertEquals("서명을 입력하셔야 결제할수 있습니다.", dialogText());
    }

    @Test
    public void cardFormAsksForTheExpiryWhenNextIsTappedBeforeItsListsArrive() {
        MPointMain home = openMenu(startAs("01033334444", "3333"), "1000", MPointMain.class);
        PaymentSelectFragment choice = paymentChoice(home);
        choice.cardRadio.performClick();
        choice.nextButton.performClick();
        // the form is shown, and its expiry lists are still on their way
        choice.getActivity().getSupportFragmentManager().executePendingTransactions();
        CardPaymentFragment card = shown(choice.getActivity(), R.id.container);
        card.carNo1Edit.setText("4518");
        card.carNo2Edit.setText("1234");
        card.carNo3Edit.setText("5678");
        card.carNo4Edit.setText("9012");
        // With all sixteen card digits given but no expiry loaded, next answers
        // DIALOG_MESSAGE_461.
        card.nextButton.performClick();
        assertEquals(home.getString(R.string.DIALOG_MESSAGE_461), dialogText());
    }

    @Test
    public void virtualAccountOpensTheBankTransferPage() {
        MPointMain home = openMenu(startAs("01033334444", "3333"), "1000", MPointMain.class);
        PaymentSelectFragment choice = paymentChoice(home);
        choice.bankRadio.performClick();
        choice.nextButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String url = loadedUrl(shown(choice.getActivity(), R.id.container));
        // The bank-transfer page is addressed with the member index and the first item's amount;
        // the URL serves as the failure message.
        assertTrue(url, url.contains("V5/MPoint_Approval/vacct.asp") && url.contains("MobileIdx=10003") && url.contains("Amount=10000"));
    }

    @Test
    public void paymentHistoryListsTheCardPaymentsOfThePeriod() {
        // Menu 1027 for member 01022223333; after the default period, the search narrows to
        // November, where one card payment of 2200 is kept.
        BuyListMain orders = openMenu(startAs("01022223333", "2222"), "1027", BuyListMain.class);
        BuyListFragment list = shown(orders, R.id.container);
        waitFor("this month's payments", () -> BuyListFragment.fromDayInput.getText().length() > 0 && UiUtils.isProgressNull());
        BuyListFragment.fromDayInput.setText("2026-11-01");
        BuyListFragment.toDayInput.setText("2026-11-30");
        list.searchButton.performClick();
        waitFor("November's payments", () -> list.orderListView.getAdapter() != null && list.listAdapter.items.size() == 1);
        assertEquals("사고이력 조회 1회", list.listAdapter.items.get(0).itemReason);
        assertEquals("2200", list.listAdapter.items.get(0).amount);
    }

    @Test
    public void couponBoxHasTheUsableAndUsedTabs() {
        SystemCoupon coupons = openMenu(startAs("01022223333", "2222"), "1019", SystemCoupon.class);
        SystemCouponFragment tabs = shown(coupons, R.id.container);
        assertEquals(2, tabs.tabLayout.getTabCount());
        assertEquals("사용가능쿠폰", tabs.tabLayout.getTabAt(0).getText().toString());
        assertEquals("사용쿠폰", tabs.tabLayout.getTabAt(1).getText().toString());
        // Each tab page is a WebCommonFragment made by the pager's adapter; instantiateItem
        // returns the page for a position, 0 the usable coupons and 1 the used ones.
        assertTrue(loadedUrl((WebCommonFragment) tabs.viewPager.getAdapter().instantiateItem(tabs.viewPager, 0)).contains("V5/coupon/coupon_get.asp"));
        assertTrue(loadedUrl((WebCommonFragment) tabs.viewPager.getAdapter().instantiateItem(tabs.viewPager, 1)).contains("V5/coupon/coupon_use.asp"));
    }
}
