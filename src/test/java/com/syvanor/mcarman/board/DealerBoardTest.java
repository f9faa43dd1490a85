/*
 * Follows the dealer board: its list page loads for the logged-in member, a poster's name sent
 * through the page's JS bridge shows a card with that poster's details, the card's buttons start a
 * phone call and a note screen, and a post link replaces the list with the post's page. loadedUrl
 * is shared with the column board test.
 */
package com.syvanor.mcarman.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.systemmore.MessageList;

import org.junit.Test;

import app.board.photo.PopupFragment;
import app.ui.WebCommonFragment;

/** Job 96: the dealer board page, a poster's card from the page's JS bridge, and its call / note buttons. */
public class DealerBoardTest extends AppCase {

    /** The URL the screen's web page loaded. */
    public static String loadedUrl(WebCommonFragment page) {
        // The URL may still be null when the page is first looked up, so reads wait until one is
        // set.
        waitFor("the page to load", () -> shadowOf(page.webView).getLastLoadedUrl() != null);
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    @Test
    public void boardPageShowsAPostersCardAndContactsThem() {
        loginAs("10001", "01012345678", "00001000", "00000000");
        DealerBoard board = openMenu(startMain(), "1021", DealerBoard.class);
        WebCommonFragment page = (WebCommonFragment) board.getSupportFragmentManager().findFragmentById(R.id.webcontainer);
        // The URL is also the assertion message, so a failure shows what was loaded.
        assertTrue(loadedUrl(page), loadedUrl(page).startsWith("https://localhost/V5/community/board_list.asp?MobileIdx=10001"));

        // the page reports a tap on a poster's name
        page.new JsBridge(board).setMessage("jscall|@|DealerBoardUser|@|10002|@||@|파워딜러|@|박파워|@|01022223333|@|power@mcarman.example"
                + "|@|서울|@|성동구|@|장안평중고차시장|@|파워카");
        // The card is the container fragment; its text is filled after the message arrives, which
        // is why the name view is waited on.
        PopupFragment popup = (PopupFragment) board.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor("the card", () -> popup.regiNameView.getText().length() > 0);
        assertEquals(View.VISIBLE, popup.popupLayout.getVisibility());
        String card = texts(popup.popupLayout);
        // The card's text, as texts returns it, must hold name, phone, market, shop and mail on
        // consecutive lines; the region fields of the message are not expected in between.
        assertTrue(card, card.contains("박파워\n01022223333\n장안평중고차시장\n파워카\npower@mcarman.example"));

        popup.telButton.performClick();
        // The call button starts an activity whose data is a tel URI built from the poster's phone
        // in the message.
        assertEquals("tel:01022223333", shadowOf(board).getNextStartedActivity().getData().toString());
        popup.tagButton.performClick();
        Intent note = shadowOf(board).getNextStartedActivity();
        assertEquals(MessageList.class.getName(), note.getComponent().getClassName());
        assertEquals("NOTE", note.getStringExtra("MsgType"));
        // The note screen gets the poster's index 10002 from the message, not the member's own
        // 10001.
        assertEquals("10002", note.getStringExtra("MessageIdx"));

        // a post opens its page in place of the list
        page.new JsBridge(board).setMessage("jscall|@|DealerBoardView|@|1|@|10002|@||@|");
        waitFor("the post page", () -> board.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WebCommonFragment);
        WebCommonFragment post = (WebCommonFragment) board.getSupportFragmentManager().findFragmentById(R.id.container);
        // The post URL takes BoardID 1 from the message but MobileIdx 10001 from the login, not
        // the poster's 10002 in the message.
        assertTrue(loadedUrl(post).contains("V5/community/board_view.asp?BoardID=1&MobileIdx=10001"));
    }
}
