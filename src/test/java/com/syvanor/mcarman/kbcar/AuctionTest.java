/*
 * Covers the sell-my-car request form of menu 1043 and a dealer's quote on a request opened from
 * the evaluation page of menu 1026. Fragments are driven directly, and results are read from
 * alerts and started intents. The helpers chain: openSell logs in and checks the intro page URL,
 * openForm presses its button and returns the form, search looks up a number, and answer taps a
 * view and returns the alert that follows. openQuote reaches the quote screen by feeding the
 * page's bridge the message its script would send.
 */
package com.syvanor.mcarman.kbcar;

import static com.syvanor.mcarman.board.BoardWriteTest.message;
import static com.syvanor.mcarman.board.DealerBoardTest.loadedUrl;
import static com.syvanor.mcarman.ledger.LedgerTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.SectionList;
import com.syvanor.mcarman.common.SingleList;
import com.syvanor.mcarman.common.WebCommon;
import com.syvanor.mcarman.common.WebOnlyCommon;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import app.auction.AuctionMainFragment;
import app.auction.AuctionPriceFragment;
import app.auction.AuctionRegiFragment;
import app.ui.WebCommonFragment;

/** Jobs 101 and 102: sell my car (a request for dealer quotes) and a dealer's quote on a request. */
public class AuctionTest extends AppCase {

    /** Taps view and returns the message of the alert that answers. */
    static String answer(View view) {
        // The count of dialogs shown before the tap is passed to message, so it reads only an
        // alert that appears after the tap and not an older one.
        int shown = ShadowDialog.getShownDialogs().size();
        view.performClick();
        waitFor("the answer", () -> message(shown) != null);
        return message(shown).getText().toString();
    }

    /** Sell my car (1043) of member 10003: its page. */
    static AuctionMain openSell() {
        // Member 10003 is logged in before startMain, so the intro page URL below carries
        // MobileIdx=10003.
        loginAs("10003", "01033334444", "00003000", "00000000");
        AuctionMain sell = openMenu(startMain(), "1043", AuctionMain.class);
        // The intro page is a WebCommonFragment nested in the webcontainer of the container
        // fragment.
        WebCommonFragment intro = (WebCommonFragment) sell.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentById(R.id.webcontainer);
        assertEquals("https://localhost/V5/mycar/mycar.asp?MobileIdx=10003", loadedUrl(intro));
        return sell;
    }

    /** The request form the page's button opens. */
    static AuctionRegiFragment openForm(AuctionMain sell) {
        ((AuctionMainFragment) sell.getSupportFragmentManager().findFragmentById(R.id.container)).confirmLayout.performClick();
        AuctionRegi regi = next(sell, AuctionRegi.class);
        return (AuctionRegiFragment) regi.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void search(AuctionRegiFragment form, String carNo) {
        form.carNoInput.setText(carNo);
        form.carSearchButton.performClick();
        // The number field is disabled once the lookup finishes, and that is the signal waited
        // for.
        waitFor("the car", () -> !form.carNoInput.isEnabled());
    }

    @Test
    public void sellMyCarFindsTheCarAndSavesTheRequest() {
        AuctionRegiFragment form = openForm(openSell());
        // For a recorded car, the maker, car and model buttons are filled from the record, with ＞
        // separating the levels.
        search(form, "12가 3456");
        assertEquals("현대", form.makerNameButton.getText().toString());
        assertEquals("쏘나타＞쏘나타 DN8", form.carNameButton.getText().toString());
        assertEquals("2.0 가솔린＞프리미엄", form.modelNameButton.getText().toString());
        // a phone whose language groups digits with dots: the km still takes one more digit
        Locale locale = Locale.getDefault();
        // Typing 5200 and then appending 0 must give 52,000 even when the default locale groups
        // thousands with dots. The finally block restores the locale so later tests see the
        // original.
        Locale.setDefault(Locale.GERMANY);
        try {
            form.kmInput.setText("5200");
            form.kmInput.append("0");
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("52,000", form.kmInput.getText().toString());
        // Setting the whole value at once gives the same grouped text.
        form.kmInput.setText("52000");
        assertEquals("52,000", form.kmInput.getText().toString());
        form.option1Toggle.setChecked(true);
        form.option3Toggle.setChecked(true);
        form.confirmLayout.performClick();

        // Saving starts WebOnlyCommon with the title and the new request's numeric ConsSeq, and
        // finishes the form.
        waitFor("the finish page", () -> shadowOf(form.activity).peekNextStartedActivity() != null);
        Intent finish = shadowOf(form.activity).getNextStartedActivity();
        assertEquals(WebOnlyCommon.class.getName(), finish.getComponent().getClassName());
        assertEquals("내차평가신청", finish.getStringExtra("Title"));
        assertTrue(finish.getStringExtra("ConsSeq").matches("\\d+"));
        assertTrue(form.activity.isFinishing());
    }

    @Test
    public void sellRequestNeedsACheckedCarAndRefusesASecondOpenRequest() {
        AuctionMain sell = openSell();
        AuctionRegiFragment form = openForm(sell);
        // Each answer call reads the alert for one missing or wrong field, and their order shows
        // the checks run: car number, its format, km, then maker.
        assertEquals("차량번호를 입력하세요.", answer(form.confirmLayout));
        // 12가34 is refused by the search button with the format message, before any lookup result
        // comes back.
        form.carNoInput.setText("12가34");
        assertEquals("차량번호를 정확히 입력하세요.", answer(form.carSearchButton));
        // a number with no record: maker and model are picked by hand, and the server wants a maker
        search(form, "56다7890");
        // A number with no record leaves the maker button enabled so it can be picked by hand.
        assertTrue(form.makerNameButton.isEnabled());
        assertEquals("주행거리를 입력하세요.", answer(form.confirmLayout));
        form.kmInput.setText("1000");
        assertEquals("제조사를 선택하세요.", answer(form.confirmLayout));
        form.makerNameButton.performClick();
        // pick, from LedgerTest, answers the picker started for a result by tapping the row with
        // this text.
        pick(form.activity, SingleList.class, R.id.singlelist, "현대");
        form.carNameButton.performClick();
        pick(form.activity, SectionList.class, R.id.sectionlist, "쏘나타 DN8");
        form.modelNameButton.performClick();
        pick(form.activity, SectionList.class, R.id.sectionlist, "프리미엄");
        // The model button shows the car name ahead of the picked trim.
        assertEquals("쏘나타 DN8 2.0 가솔린＞프리미엄", form.modelNameButton.getText().toString());

        // the member's car that already waits for quotes
        AuctionRegiFragment again = openForm(sell);
        // A second form opened from the same screen looks up a car that already has an open
        // request, and saving it is refused.
        search(again, "34나5678");
        again.kmInput.setText("43000");
        assertEquals("이미 견적 신청중인 차량입니다.", answer(again.confirmLayout));
    }

    /** The quote screen the evaluation page (1026) opens for request consSeq, loaded. */
    static AuctionPriceFragment openQuote(WebCommon consult, String consSeq) {
        // The evaluation page is the container's WebCommonFragment, and its JsBridge takes the
        // message a page script would send.
        WebCommonFragment page = (WebCommonFragment) consult.getSupportFragmentManager().findFragmentById(R.id.container);
        // The message fields are joined with |@|: a command name, the request's consSeq and a
        // trailing 0.
        page.new JsBridge(consult).setMessage("jscall|@|MycarEstimateDealer|@|" + consSeq + "|@|0");
        AuctionPrice price = next(consult, AuctionPrice.class);
        AuctionPriceFragment quote = (AuctionPriceFragment) price.getSupportFragmentManager().findFragmentById(R.id.container);
        // AuctionState appears in the fragment's args once the request's state has loaded; idling
        // afterwards lets the views that depend on it settle.
        waitFor("the request's state", () -> quote.args.getString("AuctionState") != null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return quote;
    }

    @Test
    public void dealerQuotesAPriceOnASellRequest() {
        loginAs("10002", "01022223333", "00002000", "00000000");
        WebCommon consult = openMenu(startMain(), "1026", WebCommon.class);
        AuctionPriceFragment quote = openQuote(consult, "1");
        WebCommonFragment request = (WebCommonFragment) quote.getChildFragmentManager().findFragmentById(R.id.webcontainer);
        // The request page loads with the dealer's MobileIdx, the request's ConsSeq and
        // ParentConsSeq 0.
        assertEquals("https://localhost/V5/mycar/form_requisition.asp?MobileIdx=10002&ConsSeq=1&ParentConsSeq=0", loadedUrl(request));
        // no quote yet: the quote panel folds away and opens with its button
        waitFor("the panel to fold", () -> quote.hiddenLayout.getVisibility() == View.GONE);
        // upDownButton toggles the folded panel open.
        quote.upDownButton.performClick();
        waitFor("the panel to open", () -> quote.hiddenLayout.getVisibility() == View.VISIBLE);
        quote.priceEdit.setText("18500000");
        quote.contentsEdit.setText("무사고 기준, 방문 평가 후 확정");
        // With both price and contents filled in, confirming gives the success alert.
        assertEquals("견적이 등록되었습니다.", answer(quote.confirmLayout));

        // the quote is kept: the request no longer takes one from this dealer
        AuctionPriceFragment again = openQuote(consult, "1");
        // The saved price comes back in args as typed, without grouping.
        assertEquals("18500000", again.args.getString("Price"));
        assertEquals(View.GONE, again.slideView.getVisibility());
    }

    @Test
    public void quoteNeedsPriceAndContentsAndAnOpenRequest() {
        loginAs("10001", "01012345678", "00001000", "00000000");
        WebCommon consult = openMenu(startMain(), "1026", WebCommon.class);
        // For this dealer, request 2 shows no slide view, so no quote can be entered on it.
        AuctionPriceFragment closed = openQuote(consult, "2");
        assertEquals(View.GONE, closed.slideView.getVisibility());

        AuctionPriceFragment quote = openQuote(consult, "1");
        // Price is checked before contents.
        assertEquals("견적금액을 입력하세요.", answer(quote.confirmLayout));
        quote.priceEdit.setText("17000000");
        assertEquals("내용을 입력하세요.", answer(quote.confirmLayout));
    }
}
