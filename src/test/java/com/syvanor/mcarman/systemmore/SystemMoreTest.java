/*
 * Opens the "more" menu and its help screens from Main, as a member and as a visitor, and checks
 * which rows are shown, enabled or counted and which screen or web page each row opens. openMore
 * and opened wrap the shared steps: waiting for the menu's asynchronous state, and catching the
 * activity that a tapped button starts. pages walks the tabbed web pages of a help screen and
 * returns each tab's title with the URL its web view loaded, so a test can compare each tab as one
 * string.
 */
package com.syvanor.mcarman.systemmore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.google.android.material.tabs.TabLayout;
import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;

import org.junit.Test;

import app.mitavo.SystemMoreFragment;
import app.ui.FragmentTabAdapter;
import app.ui.WebCommonFragment;

/** Jobs 99 and 100: the "more" menu and the help pages (FAQ, service guide, my requests). */
public class SystemMoreTest extends AppCase {

    static SystemMoreFragment openMore(Main main) {
        SystemMore more = openMenu(main, "1010", SystemMore.class);
        SystemMoreFragment menu = (SystemMoreFragment) more.getSupportFragmentManager().findFragmentById(R.id.container);
        // The visitor test waits on this same condition, so the notice counter frame turns visible
        // for visitors as well as members.
        waitFor("the menu state", () -> menu.menuItems.size() > 0 && menu.noticeCounterFrame.getVisibility() == View.VISIBLE);
        return menu;
    }

    /** The screen a tap opened (the drawer opens it a moment later). */
    static String opened(Button button) {
        // The button's context is the activity hosting the menu, which is where the started intent
        // is recorded.
        Activity host = (Activity) button.getContext();
        button.performClick();
        waitFor("a screen", () -> shadowOf(host).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so a later call sees only the screen its own
        // button opened; the short class name is relative to the app package.
        return shadowOf(host).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void moreMenuShowsTheMembersRowsAndOpensTheirScreens() {
        loginAs("10001", "01012345678", "00001000", "00000000");
        SystemMoreFragment menu = openMore(startMain());
        // Member 10001 has 2 unread notices, the same count Main's push badge shows in StartTest.
        assertEquals("2", menu.noticeCounterText.getText().toString());
        // the member's unused coupons (other tests may issue more)
        assertEquals(View.VISIBLE, menu.couponCounterFrame.getVisibility());
        assertTrue(Integer.parseInt(menu.couponCounterText.getText().toString()) >= 1);
        assertTrue(menu.settingButton.isEnabled());
        assertEquals(View.VISIBLE, menu.buyListButton.getVisibility());
        assertEquals(View.VISIBLE, menu.bottomButtonLayout.getVisibility());

        assertEquals(".systemmore.SystemFAQ", opened(menu.faqButton));
        assertEquals(".systemmore.MyRequest", opened(menu.requestButton));
        assertEquals(".systemmore.SystemAbout", opened(menu.aboutButton));
        assertEquals(".setting.SettingMain", opened(menu.settingButton));
        assertEquals(".estimate.EstimateMain", opened(menu.estimateButton));
    }

    @Test
    public void visitorFindsMemberRowsClosedAndDealerRowsHidden() {
        SystemMoreFragment menu = openMore(startMain());
        // Without a login the member rows stay in place but are disabled, while the FAQ stays
        // usable.
        assertFalse(menu.settingButton.isEnabled());
        assertFalse(menu.couponButton.isEnabled());
        assertTrue(menu.faqButton.isEnabled());
        // INVISIBLE keeps the buy list's space; the coupon counter and the bottom buttons are GONE
        // and take up no space.
        assertEquals(View.INVISIBLE, menu.buyListButton.getVisibility());
        assertEquals(View.GONE, menu.couponCounterFrame.getVisibility());
        assertEquals(View.GONE, menu.bottomButtonLayout.getVisibility());
    }

    static String[] pages(Activity screen, int pager, int tabs) {
        FragmentTabAdapter adapter = (FragmentTabAdapter) ((androidx.viewpager.widget.ViewPager) screen.findViewById(pager)).getAdapter();
        assertSelectedTabStandsOut(screen.findViewById(tabs));
        // One entry per adapter page, in tab order; each title comes from the TabLayout tab at the
        // same index.
        String[] urls = new String[adapter.getCount()];
        for (int i = 0; i < urls.length; i++) {
            WebCommonFragment page = (WebCommonFragment) adapter.getItem(i);
            // The web view exists only once its page is created, and it loads its URL after that,
            // so the test waits for both.
            waitFor("page " + i, () -> page.webView != null && shadowOf(page.webView).getLastLoadedUrl() != null);
            urls[i] = ((TabLayout) screen.findViewById(tabs)).getTabAt(i).getText() + " " + shadowOf(page.webView).getLastLoadedUrl();
        }
        return urls;
    }

    @Test
    public void helpPagesShowTheirTabs() {
        // This member's index 10003 must appear in the MyRequest URLs.
        loginAs("10003", "01033334444", "00003000", "00000000");
        Main main = startMain();
        String[] faq = pages(openMenu(main, "1033", SystemFAQ.class), R.id.viewPager_SystemFAQFragment, R.id.tabLayout_SystemFAQFragment);
        assertEquals("FAQ TOP5 https://localhost/V5/mypage/faq_all.asp?BoardClass=112006", faq[0]);
        assertEquals("FAQ 이용안내 https://localhost/V5/mypage/faq_all.asp?BoardClass=112010", faq[3]);
        String[] about = pages(openMenu(main, "1041", SystemAbout.class), R.id.viewPager_SystemAboutFragment, R.id.tabLayout_SystemAboutFragment);
        assertEquals("이용안내 https://localhost/V5/guide/guide01.asp?", about[0]);
        assertEquals("특허안내 https://localhost/V5/guide/guide02.asp?", about[1]);
        String[] request = pages(openMenu(main, "1032", MyRequest.class), R.id.viewPager_MyRequestFragment, R.id.tabLayout_MyRequestFragment);
        // Only the part before the UUID value is compared; the message argument prints the whole
        // string when the check fails.
        assertTrue(request[0], request[0].startsWith("문의하기 https://localhost/V5/mypage/inquiry_write.asp?MobileIdx=10003&UUID="));
        assertTrue(request[1], request[1].startsWith("문의내역확인 https://localhost/V5/mypage/inquiry_check.asp?MobileIdx=10003"));
    }
}
