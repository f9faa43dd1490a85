/*
 * Robolectric tests for the gift shop under menu 1044. They list and filter the catalogue, send a
 * gift to customers for M-points, resend and refund from the sent-gift box, reject bad recipients,
 * and send a KB partner's gift request. The helpers chain together: loaded waits for the list,
 * requestScreen opens a gift's request form, typeRecipient fills a row, and send goes through the
 * confirm screen. Each test logs in as its own member; points and api then read that member's
 * balance and records from the backend to check what each action cost or stored.
 */
package com.syvanor.mcarman.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.syvanor.mcarman.common.WebOnlyCommon;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.zalnotra.ZalnoTra;
import com.syvanor.mcarman.zalnotra.ZalnoTraConfirm;
import com.syvanor.mcarman.zalnotra.ZalnoTraDetail;
import com.syvanor.mcarman.zalnotra.ZalnoTraList;
import com.syvanor.mcarman.payment.PaymentMain;

import org.json.JSONArray;
import org.junit.Test;

import app.ui.WebCommonFragment;
import app.zalnotra.ZalnoTraConfirmFragment;
import app.zalnotra.ZalnoTraListDetailFragment;
import app.zalnotra.ZalnoTraUseListFragment;
import app.zalnotra.ZalnoTraFragment;
import app.zalnotra.ZalnoTraItem;
import app.zalnotra.ZalnoTraRequestFragment;

/** Jobs 82-85: the gift shop (menu 1044), sending a gift, the KB gift request and the sent-gift box. */
public class GiftShopTest extends ShopCase {

    /**
     * Idles the main looper so posted work runs, then waits until the list has items and its
     * adapter reports more than one. A category with no gifts would never pass this wait, which is
     * why the empty case below uses shown directly.
     */
    static ZalnoTraFragment loaded(ZalnoTra shop) {
        shadowOf(Looper.getMainLooper()).idle();
        ZalnoTraFragment list = shown(shop, R.id.container);
        waitFor("the gift list", () -> list.items != null && list.items.size() > 0 && list.adapter.getItemCount() > 1);
        return list;
    }

    @Test
    public void giftShopListsTheCatalogueByCategoryAndOpensAGift() {
        ZalnoTra shop = openMenu(startAs("01022223333", "2222"), "1044", ZalnoTra.class);
        ZalnoTraFragment all = loaded(shop);
        // The full catalogue for this member has 12 gifts.
        assertEquals(12, all.items.size());
        // The member's balance is shown with a trailing " p" once it has loaded.
        waitFor("the points", () -> all.pointText.getText().toString().endsWith(" p"));

        shadowOf(shop).clickMenuItem(0);                 // sort / category popup
        shop.categoryAAAAAAButton.performClick();        // 커피/음료
        ZalnoTraFragment coffee = loaded(shop);
        assertEquals(3, coffee.items.size());
        for (ZalnoTraItem item : coffee.items) assertEquals("커피/음료", item.catName);

        // The RecyclerView is measured and laid out by hand so view holders exist;
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out.
        coffee.recyclerView.measure(0, 0);
        coffee.recyclerView.layout(0, 0, 720, 4000);
        coffee.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        ZalnoTraDetail detail = next(shop, ZalnoTraDetail.class);
        // The tapped gift's code travels to the detail screen in its extras as ItemCode.
        assertEquals(coffee.items.get(0).itemCode, detail.extras.getString("ItemCode"));
        WebCommonFragment page = shown(detail, R.id.container);
        waitFor("the gift's page", () -> shadowOf(page.webView).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().contains("V5/zalnotra/detail_gift.asp"));
        assertEquals("선물하기", detail.giftItem.getTitle().toString());

        shadowOf(shop).clickMenuItem(0);
        shop.categoryAAACACButton.performClick();        // 베이커리, with no gift
        // No gifts ever arrive here, so only the looper is idled and the fragment is read
        // directly, without loaded's wait for items.
        shadowOf(Looper.getMainLooper()).idle();
        ZalnoTraFragment none = shown(shop, R.id.container);
        waitFor("the empty message", () -> none.emptyLayout.getVisibility() == View.VISIBLE);
        assertEquals(0, none.items.size());
    }

    /** Opens the gift with this code from the shop's list and its request screen from the toolbar. */
    static ZalnoTraRequestFragment requestScreen(ZalnoTra shop, String itemCode) {
        ZalnoTraFragment list = loaded(shop);
        int position = 0;
        while (!list.items.get(position).itemCode.equals(itemCode)) position++;
        list.recyclerView.measure(0, 0);
        // A taller layout than in the catalogue test, so that a gift far down the list still gets
        // a bound view holder.
        list.recyclerView.layout(0, 0, 720, 20000);
        list.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        ZalnoTraDetail detail = next(shop, ZalnoTraDetail.class);
        // Toolbar item 0 on the detail screen is the 선물하기 action, which swaps the request form
        // into the container.
        shadowOf(detail).clickMenuItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        return shown(detail, R.id.container);
    }

    /** Types a recipient into row i of the request list. */
    static void typeRecipient(ZalnoTraRequestFragment request, int i, String name, String hand) {
        // getChildAt counts only the ListView's laid-out children, so row i is reachable only
        // while every row fits in the 4000-pixel layout and the list is unscrolled.
        request.listView.measure(0, 0);
        request.listView.layout(0, 0, 720, 4000);
        View row = request.listView.getChildAt(i);
        ((EditText) row.findViewById(R.id.edittext_customrow_name)).setText(name);
        ((EditText) row.findViewById(R.id.edittext_customrow_hand)).setText(hand);
    }

    static int points(String mobileIdx) throws Exception {
        // Asks the member-info query for the point field and reads mpoint from the first row.
        return api("isp_MobileMemberInfo_Q", mobileIdx + "|:||:|point|:|").getJSONArray("Rss").getJSONObject(0).getInt("mpoint");
    }

    /** Goes on from the request screen to its confirm screen and, once it shows the total, sends the gift. */
    static ZalnoTraConfirm send(ZalnoTraRequestFragment request, String total) {
        request.confirmLayout.performClick();
        waitFor("the confirm screen", () -> shadowOf(request.getActivity()).peekNextStartedActivity() != null);
        ZalnoTraConfirm confirm = next(request.getActivity(), ZalnoTraConfirm.class);
        ZalnoTraConfirmFragment gift = shown(confirm, R.id.container);
        // The total only shows once the confirm screen has all recipients, and it is formatted
        // with thousands separators and " P", such as "9,000 P".
        waitFor("the recipients", () -> gift.totalText.getText().toString().equals(total));
        gift.confirmLayout.performClick();
        // A successful send starts the end page; the caller takes it with next.
        waitFor("the gift's end page", () -> shadowOf(confirm).peekNextStartedActivity() != null);
        return confirm;
    }

    @Test
    public void sendingAGiftToTwoCustomersIssuesTheirCouponsAndTakesThePoints() throws Exception {
        ZalnoTra shop = openMenu(startAs("01012345678", "1234"), "1044", ZalnoTra.class);
        int before = points("10001");
        ZalnoTraRequestFragment request = requestScreen(shop, "G1001");      // 아메리카노 Tall, 4,500P
        // A regular member's request form labels its button 다음; a KB partner's reads KB선물신청.
        assertEquals("다음", request.confirmButton.getText().toString());
        typeRecipient(request, 0, "이고객", "01087654321");
        request.addButton.performClick();
        typeRecipient(request, 1, "최고객", "010-7777-8888");
        // Two recipients at 4,500 each makes the 9,000 total, which is also what comes off the
        // balance.
        ZalnoTraConfirm confirm = send(request, "9,000 P");
        WebOnlyCommon end = next(confirm, WebOnlyCommon.class);
        assertEquals("선물하기", end.params.getString("Title"));
        assertEquals(before - 9000, points("10001"));
        JSONArray sent = api("isp_ZalnoTraUseList", "10001|:|").getJSONArray("Rss");
        // The box lists the later recipient first. The number typed as 010-7777-8888 is stored
        // without hyphens, followed by the count in brackets.
        assertEquals("최고객 01077778888 (1개)", sent.getJSONObject(0).getString("line2"));
        assertEquals("이고객 01087654321 (1개)", sent.getJSONObject(1).getString("line2"));

        // a second gift the same day gets its own order number
        ZalnoTraRequestFragment again = requestScreen(shop, "G1001");
        typeRecipient(again, 0, "이고객", "01087654321");
        // One recipient costs 4,500, so the two sends together take 9,000 + 4,500 = 13,500.
        send(again, "4,500 P");
        assertEquals(before - 13500, points("10001"));
    }

    @Test
    public void sentGiftBoxListsTheGiftsResendsOneAndRefundsIt() throws Exception {
        ZalnoTra shop = openMenu(startAs("01033334444", "3333"), "1044", ZalnoTra.class);
        int before = points("10003");
        // Toolbar item 1 opens the sent-gift box.
        shadowOf(shop).clickMenuItem(1);                                     // 선물함
        ZalnoTraList box = next(shop, ZalnoTraList.class);
        ZalnoTraUseListFragment list = shown(box, R.id.container);
        waitFor("the sent gifts", () -> list.useList.getAdapter() != null);
        assertEquals("편의점 모바일상품권 5천원", list.adapter.coupons.get(1).name);
        list.useList.performItemClick(null, 0, 0);                           // 카페라떼, refunded before
        // Tapping a gift that was already refunded only shows DIALOG_MESSAGE_832 and opens no
        // detail.
        assertEquals(box.getString(R.string.DIALOG_MESSAGE_832), dialogText());

        list.useList.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ZalnoTraListDetailFragment gift = shown(box, R.id.container);
        waitFor("the gift", () -> gift.priceView.getText().toString().equals("5,000P"));
        assertEquals("생일 축하해", gift.messageView.getText().toString());
        gift.sendButton.performClick();                                      // resend: 100P
        confirmDialog();
        // After a resend the detail is popped and the list reloads. The wait needs the back stack
        // empty, the adapter set and the status changed to 재발송.
        waitFor("the box after the resend", () -> box.getSupportFragmentManager().getBackStackEntryCount() == 0
                && list.useList.getAdapter() != null && list.adapter.coupons.get(1).status.equals("재발송"));
        // A resend costs 100 points.
        assertEquals(before - 100, points("10003"));

        list.useList.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ZalnoTraListDetailFragment again = shown(box, R.id.container);
        // The again != gift check makes sure this is the freshly opened detail, not the one popped
        // after the resend.
        waitFor("the gift again", () -> again != gift && again.priceView.getText().toString().equals("5,000P"));
        again.cancelButton.performClick();
        confirmDialog();
        waitFor("the box again", () -> box.getSupportFragmentManager().getBackStackEntryCount() == 0
                && list.useList.getAdapter() != null && list.adapter.coupons.get(1).status.equals("환불"));
        // Cancelling refunds the gift's full 5,000 on top of the earlier 100 charge, so the
        // balance ends 4,900 up on the start.
        assertEquals(before - 100 + 5000, points("10003"));
    }

    @Test
    public void giftNeedsARecipientAValidNumberAndEnoughPoints() {
        ZalnoTra shop = openMenu(startAs("01044445555", "4444"), "1044", ZalnoTra.class);
        ZalnoTraRequestFragment request = requestScreen(shop, "G1001");
        request.confirmLayout.performClick();                                // the one row is still empty
        // DIALOG_MESSAGE_831 is shown when a recipient row is left empty.
        waitFor("the empty-recipient message", () -> dialogText().equals(shop.getString(R.string.DIALOG_MESSAGE_831)));
        typeRecipient(request, 0, "김고객", "0101234");
        request.confirmLayout.performClick();
        // A number that is too short is refused, and the message repeats the number as typed.
        waitFor("the number refused", () -> dialogText().equals("휴대폰번호를 확인하세요. (0101234)"));

        typeRecipient(request, 0, "김고객", "01012340000");
        request.confirmLayout.performClick();
        waitFor("the confirm screen", () -> shadowOf(request.getActivity()).peekNextStartedActivity() != null);
        ZalnoTraConfirm confirm = next(request.getActivity(), ZalnoTraConfirm.class);
        ZalnoTraConfirmFragment gift = shown(confirm, R.id.container);
        waitFor("the total", () -> gift.totalText.getText().toString().equals("4,500 P"));
        gift.confirmLayout.performClick();                                   // 0 points
        // With too few points, confirming asks whether to top up; the yes below leads to
        // PaymentMain.
        assertEquals("M-포인트가 부족합니다.\nM-포인트를 충전하시겠습니까?", dialogText());
        confirmDialog();
        next(confirm, PaymentMain.class);
    }

    @Test
    public void kbPartnerShopAsksItsBranchToSendAGift() throws Exception {
        ZalnoTra shop = openMenu(startAs("01055556666", "5555"), "1044", ZalnoTra.class);
        // loaded runs again on each poll, idling the looper, until the list's arguments mark this
        // member as a KB gift member.
        waitFor("the member's gift kind", () -> "Y".equals(loaded(shop).arguments.getString("KBGiftYN")));
        ZalnoTraRequestFragment request = requestScreen(shop, "G4001");      // 편의점 모바일상품권 5천원
        // For a KB member the request form's button becomes the KB request itself.
        assertEquals("KB선물신청", request.confirmButton.getText().toString());
        typeRecipient(request, 0, "오고객", "01099990001");
        // The KB request goes straight to its end page, with no confirm screen and no points
        // total.
        request.confirmLayout.performClick();
        waitFor("the request's end page", () -> shadowOf(request.getActivity()).peekNextStartedActivity() != null);
        WebOnlyCommon end = next(request.getActivity(), WebOnlyCommon.class);
        assertEquals("KB선물신청", end.params.getString("Title"));
        // The partner request list is filtered by member 10004 and by kind, state and partner
        // fields. Its line1 shows the gift, the count and the recipient.
        JSONArray asked = api("isp_PartnerReqList", "10004|:|선물|:|신청|:|정제휴|:|").getJSONArray("Rss");
        assertEquals("편의점 모바일상품권 5천원 x1 → 오고객 01099990001", asked.getJSONObject(0).getString("line1"));
    }
}
