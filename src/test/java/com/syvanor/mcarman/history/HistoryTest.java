/*
 * Drives the accident-history lookup: a car number typed on the app's keypad is sent from the
 * look-up web page, the report opens, and the points charged are read back from the backend's
 * dealer page. Other tests cover a member with too few points, an empty or unknown car number, the
 * list of past lookups reopening one report, and a report being faxed. type turns a number into
 * keypad taps. askFor runs the whole path from menu 1004 through the page's script call and the
 * keypad to the screen that follows, handing the keypad's result back when it closes.
 */
package com.syvanor.mcarman.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.CarNoInput;
import com.syvanor.mcarman.privira.PriviRaList;
import com.syvanor.mcarman.privira.PriviRaMain;
import com.syvanor.mcarman.privira.PriviRaView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui.CarNoInputFragment;
import app.ui.WebCommonFragment;

/** Jobs 43–45: look up a car's accident history, see past lookups, fax a report. */
public class HistoryTest extends HistoryCase {

    static final String ACCOUNT = "https://localhost/V5/history/history_dealer.asp?MobileIdx=";

    /** Types a car number on the screen's keypad: digits, and Hangul from its group. */
    static void type(CarNoInputFragment keypad, String carNo) {
        // Group keys in the order of their buttons, one per basic initial consonant, each written
        // as its first syllable.
        String groups = "가나다라마바사아자차카타파하";
        for (char ch : carNo.toCharArray()) {
            if (Character.isDigit(ch)) {
                // Digit buttons hold 1 to 9 at indices 0 to 8 and 0 at index 9, so '3' taps index
                // 2 and '0' taps index 9.
                keypad.digitButtons[ch == '0' ? 9 : ch - '1'].performClick();
            } else {
                // Each Hangul initial covers 588 consecutive syllables (21 vowels times 28 finals)
                // from 가; rounding the offset down to a multiple of 588 gives the block's first
                // syllable, e.g. 나 is 1176 past 가, already a multiple, so it maps to itself and
                // group index 1.
                int k = (((ch - '가') / 588) * 588 + '가');
                keypad.hangulGroupButtons[groups.indexOf((char) k)].performClick();
                // A group shows up to five syllables; the one whose text equals ch is tapped.
                for (int i = 0; i < 5; i++) if (keypad.hangulCharButtons[i].getText().toString().equals(String.valueOf(ch))) keypad.hangulCharButtons[i].performClick();
            }
        }
    }

    /** From the look-up page: the kind of lookup, the car number typed, and what the screen opens. */
    static PriviRaMain askFor(String lookup, String carNo) {
        Main main = startMain();
        PriviRaMain screen = openMenu(main, "1004", PriviRaMain.class);
        WebCommonFragment web = content(screen, WebCommonFragment.class);
        assertTrue(url(web).contains("V5/history/history_dealer.asp"));
        // Calls the page's PBApp bridge with the lookup command, as the page's own script would.
        js(web.webView, lookup);
        Intent request = started(screen);
        CarNoInput input = next(screen, CarNoInput.class);
        CarNoInputFragment keypad = content(input, CarNoInputFragment.class);
        type(keypad, carNo);
        keypad.confirmButton.performClick();
        // The keypad closes only when it accepts the number; its result is then handed back, and
        // the test waits for the screen to start the next one, while a refused number leaves the
        // keypad open.
        if (input.isFinishing()) {
            giveResult(screen, request, input);
            started(screen);
        }
        return screen;
    }

    @Test
    public void lookUpByCarNumberChargesPoints() {
        autoLogin("01012345678", "1234");
        // Points are read from the backend before the lookup; a paid lookup by car number costs
        // 2000.
        int before = number(ACCOUNT + "10001", "보유 포인트");
        PriviRaMain screen = askFor("GoPriviRa", "12가3456");
        PriviRaView view = next(screen, PriviRaView.class);
        WebCommonFragment report = content(view, WebCommonFragment.class);
        String url = url(report);
        // The report page is addressed by item ID and shows the car number and model.
        assertTrue(url, url.contains("V5/history/accident_view.asp") && url.contains("ItemID=20000001"));
        assertTrue(page(url).contains("12가3456 현대 쏘나타 DN8"));
        assertEquals(before - 2000, number(ACCOUNT + "10001", "보유 포인트"));
    }

    @Test
    public void tooFewPointsOrAWrongNumberAreRefused() {
        // 1000 points: the paid lookup is refused before a number is asked
        autoLogin("01022223333", "2222");
        Main main = startMain();
        PriviRaMain screen = openMenu(main, "1004", PriviRaMain.class);
        js(content(screen, WebCommonFragment.class).webView, "GoPriviRa");
        // The refusal shows DIALOG_MESSAGE_480, and no keypad screen is started.
        assertTrue(dialogText().contains(screen.getString(R.string.DIALOG_MESSAGE_480)));
        assertEquals(null, shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void carNumberMustBeGivenAndKnown() {
        autoLogin("01012345678", "1234");
        Main main = startMain();
        PriviRaMain screen = openMenu(main, "1004", PriviRaMain.class);
        js(content(screen, WebCommonFragment.class).webView, "GoPriviRa");
        started(screen);
        CarNoInput input = next(screen, CarNoInput.class);
        CarNoInputFragment keypad = content(input, CarNoInputFragment.class);
        // Confirm on an empty keypad is refused with a format message, and the keypad stays open.
        keypad.confirmButton.performClick();
        assertTrue(dialogText().contains("차량번호 형식이 잘못되었습니다."));
        assertTrue(!input.isFinishing());
        // a number the provider has no record of: its message, no points charged
        int before = number(ACCOUNT + "10001", "보유 포인트");
        // Clears the format-error dialog, which is still showing, so dialogText waits for the next
        // one.
        ShadowDialog.reset();
        // askFor starts the app again; the unknown number still opens the report screen, which
        // shows the no-record message, and the points stay as they were.
        PriviRaMain again = askFor("GoPriviRa", "99가9999");
        next(again, PriviRaView.class);
        assertTrue(dialogText().contains("99가9999 차량의 사고이력 정보가 없습니다."));
        assertEquals(before, number(ACCOUNT + "10001", "보유 포인트"));
    }

    @Test
    public void pastLookupsAreListedAndOneReopens() {
        autoLogin("01012345678", "1234");
        Main main = startMain();
        PriviRaList list = openMenu(main, "1025", PriviRaList.class);
        app.privira.PriviRaListFragment tabs = content(list, app.privira.PriviRaListFragment.class);
        assertEquals(2, tabs.tabLayout.getTabCount());
        // The two tabs are separate web fragments; the KB one is found by its Title argument.
        WebCommonFragment kb = (WebCommonFragment) list.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof WebCommonFragment && "KB사고이력".equals(f.getArguments().getString("Title"))).findFirst().get();
        String url = url(kb);
        assertTrue(url, url.contains("V5/history/accident_list.asp") && url.contains("ItemID=30000001"));
        assertTrue(page(url).contains("123가4567 기아 카니발 KA4"));
        // PriviRaDetail with sequence 2 reopens that lookup's report, addressed by Seq=2.
        js(kb.webView, "PriviRaDetail", "2");
        PriviRaView view = next(list, PriviRaView.class);
        String report = url(content(view, WebCommonFragment.class));
        assertTrue(report, report.contains("accident_view.asp") && report.contains("Seq=2"));
        assertTrue(page(report).contains("상대차피해 1건 650000원"));
    }

    @Test
    public void aReportIsFaxed() {
        // KB staff see the fax item; the fax service records what it was asked
        autoLogin("01044445555", "4444");
        Main main = startMain();
        PriviRaList list = openMenu(main, "1025", PriviRaList.class);
        content(list, app.privira.PriviRaListFragment.class);
        // The paid-lookup tab, found by its Title, lists this member's car 34나5678.
        WebCommonFragment paid = (WebCommonFragment) list.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof WebCommonFragment && "유료사고이력".equals(f.getArguments().getString("Title"))).findFirst().get();
        assertTrue(page(url(paid)).contains("34나5678"));
        js(paid.webView, "PriviRaDetail", "3");
        PriviRaView view = next(list, PriviRaView.class);
        content(view, WebCommonFragment.class);
        // The fax item is picked by its id on the report screen and opens a dialog for the fax
        // number.
        shadowOf(view).clickMenuItem(view.faxMenuItem.getItemId());
        EditText faxNo = view.faxDialog.findViewById(R.id.edittext_CoDialog_FaxNo);
        faxNo.setText("02-555-1234");
        view.confirmButton.performClick();
        // The request is acknowledged by a toast once the fax service has answered.
        waitFor("the fax reply", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("팩스 전송을 요청하였습니다.", ShadowToast.getTextOfLatestToast());
    }
}
