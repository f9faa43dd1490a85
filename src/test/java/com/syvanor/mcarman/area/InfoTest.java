/*
 * Checks two menu screens that show web pages: the transfer-tax menu loads one page carrying the
 * logged-in member's index, and the administrative menu shows five tabs, each loading its own
 * support page.
 */
package com.syvanor.mcarman.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.infomation.GoodInfo;
import com.syvanor.mcarman.moveamt.MoveAmt;

import org.junit.Test;

import app.goodinfo.GoodInfoFragment;
import app.ui.WebCommonFragment;

/** Jobs 41 and 42: transfer tax base (menu 1003) and administrative information (menu 1009). */
public class InfoTest extends AppCase {

    @Test
    public void transferTaxBasePage() {
        // The first argument of the login reappears as the MobileIdx query value asserted below,
        // so the two must change together.
        loginAs("10001", "01012345678", "00001000", "00000000");
        MoveAmt screen = openMenu(startMain(), "1003", MoveAmt.class);
        // The web page sits two levels down: the screen's container fragment holds it in its own
        // child manager under webcontainer, so a lookup in the activity's manager alone would not
        // reach it.
        WebCommonFragment page = (WebCommonFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentById(R.id.webcontainer);
        assertEquals("https://localhost/V5/transfer/form.asp?MobileIdx=10001", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void adminInfoTabs() {
        GoodInfo screen = openMenu(startMain(), "1009", GoodInfo.class);
        GoodInfoFragment f = (GoodInfoFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container);
        String[] titles = {"명의이전", "폐차/말소", "행정연락처", "과태료정보", "단지/상사정보"};
        // titles and pages are parallel arrays indexed by tab position, so entry i of each belongs
        // to tab i; both hold five entries to match the tab count asserted next.
        String[] pages = {"nominal", "cancellation", "contact_num", "penalty", "info_select"};
        assertEquals(5, f.tabLayout.getTabCount());
        assertSelectedTabStandsOut(f.tabLayout);
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], f.tabLayout.getTabAt(i).getText().toString());
            // instantiateItem asks the pager's adapter for the fragment at position i, so every
            // tab's page is checked, not only the one on screen.
            WebCommonFragment tab = (WebCommonFragment) f.viewPager.getAdapter().instantiateItem(f.viewPager, i);
            // Only the prefix is compared, so any query string after the page name is allowed; for
            // i = 2 the URL must begin with the support path followed by contact_num.asp.
            assertTrue(shadowOf(tab.webView).getLastLoadedUrl().startsWith("https://localhost/V5/support/" + pages[i] + ".asp"));
        }
    }
}
