/*
 * Logs in member 10001, opens menu 1015 and reads the URL loaded by the web fragment in the
 * container, using loadedUrl from the dealer board test. Only the prefix up to UUID= is checked,
 * so any UUID value passes.
 */
package com.syvanor.mcarman.oneshot;

import static com.syvanor.mcarman.board.DealerBoardTest.loadedUrl;
import static org.junit.Assert.assertTrue;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.R;

import org.junit.Test;

import app.ui.WebCommonFragment;

/** Job 105: the one-shot menu opens its page (the history lookup page for the member's kind). */
public class OneShotMainTest extends AppCase {

    @Test
    public void oneShotMenuOpensItsPage() {
        loginAs("10001", "01012345678", "00001000", "00000000");
        OneShotMain oneShot = openMenu(startMain(), "1015", OneShotMain.class);
        WebCommonFragment page = (WebCommonFragment) oneShot.getSupportFragmentManager().findFragmentById(R.id.container);
        String url = loadedUrl(page);
        assertTrue(url, url.startsWith("https://localhost/V5/history/history_dealer.asp?MobileIdx=10001&UUID="));
    }
}
