package com.syvanor.mcarman.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.google.android.material.tabs.TabLayout;
import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.Intro;
import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.CarSearch;

import app.menu.MainMenuItem;
import app.menu.MainTabFragment;
import app.menu.MainTaskRunnable;
import app.menu.MenuCell;
import app.menu.MenuFragment;
import app.menu.MenuGridFragment;
import app.menu.MenuGridThread;
import app.menu.MenuListThread;
import app.menu.ReMenuGridThread;
import app.net2.ApiClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

/** Jobs 1, 3, 4, 5: the start, home, main tabs and the drawer, against the backend replacement. */
public class StartTest extends AppCase {

    @Test
    public void startChecksVersionThenOpensMainWithNoticeAndTabs() {
        Main main = startMain();
        waitFor("the notice", () -> main.noticeInfo.getString("BoardTitle") != null);
        // job 3: the newest of the backend's notices runs in the marquee
        assertEquals("연말 시스템 점검 안내 (12월 20일 02:00~04:00)", main.noticeTextView.getText().toString());
        // job 4: four tabs titled as the start sets them; the grid tab shows the backend's cells
        TabLayout tabs = main.findViewById(R.id.tabLayout_MainFragment);
        assertEquals(4, tabs.getTabCount());
        assertEquals("KB캐피탈", tabs.getTabAt(3).getText().toString());
        waitFor("the grid cells", () -> texts(main.findViewById(R.id.dynamic_grid)).contains("화물차"));
    }

    @Test
    public void newerVersionOnTheServerAsksToUpdate() throws Exception {
        publishVersion("9.0.0", "N");
        try {
            Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
            waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertTrue(message.getText().toString().contains("업그레이드 되었습니다"));
            assertEquals(null, shadowOf(intro).peekNextStartedActivity());
        } finally {
            publishVersion("1.0.0", "N");
        }
    }

    @Test
    public void homeShowsTheMembersUnreadPushCount() {
        loginAs("10001", "01012345678", "00001000", "00000000");
        Main main = startMain();
        // The first notice may arrive before the toolbar's badge exists; coming back to the screen
        // fetches it again (what onResume runs).
        waitFor("the toolbar badge", () -> main.pushCounterText != null);
        new Thread(new MainTaskRunnable(main)).start();
        waitFor("the push badge", () -> main.pushCounterLayout.getVisibility() == View.VISIBLE);
        assertEquals("2", main.pushCounterText.getText().toString());
    }

    @Test
    public void drawerShowsGroupedMenuAndBadgesAndOpensTheTappedRow() {
        loginAs("10001", "01012345678", "00001000", "00000000");
        Main main = startMain();
        // the backend's first drawer group and its first row
        assertEquals("차량검색", main.navigationFragment.menuEntries.get(0).groupName);
        assertEquals("1001", main.navigationFragment.menuEntries.get(0).menuSeq);
        main.drawerLayout.openDrawer(GravityCompat.START, false);
        TextView notes = main.findViewById(R.id.textview_NaviMenu_TagCnt);
        waitFor("the drawer badges", () -> "1".contentEquals(notes.getText()));
        ListView list = ((se.emilsjolander.stickylistheaders.StickyListHeadersListView) main.findViewById(R.id.listView_NavigationFragment)).getWrappedList();
        list.performItemClick(list, 0, 0);
        waitFor("the menu screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertNotNull(next(main, CarSearch.class));
    }

    @Test
    public void listTabIgnoresItsFooterAndRefillsOnTheMainThread() throws Exception {
        Main main = startMain();
        MenuFragment sell = (MenuFragment) tabs(main).pagerAdapter.getItem(1);
        waitFor("the 내차팔기 rows", () -> sell.leftList.getAdapter() != null);
        // a tap on the footer under the left rows opens nothing
        sell.leftList.performItemClick(sell.leftList, sell.leftList.getCount() - 1, 0);
        assertEquals(null, shadowOf(main).peekNextStartedActivity());
        // coming back to the screen fetches the rows again (what onResume runs); the shown rows
        // change only when the main thread gets to them
        MainMenuItem first = sell.leftAdapter.menuItems.get(0);
        sell.arguments.remove("ErrCode");
        new MenuListThread(sell).start();
        for (int n = 0; n < 1500 && !replied(sell.arguments); n++) Thread.sleep(20);
        assertSame(first, sell.leftAdapter.menuItems.get(0));
        waitFor("the rows again", () -> sell.leftAdapter.menuItems.get(0) != first);
        assertEquals("내차팔기", sell.leftAdapter.menuItems.get(0).title);
    }

    @Test
    public void gridRefreshReachesItsLastCell() {
        Main main = startMain();
        MenuGridFragment grid = (MenuGridFragment) tabs(main).pagerAdapter.getItem(0);
        waitFor("the grid cells", () -> grid.gridAdapter.getCount() > 0);
        MenuCell last = grid.menuItems.get(grid.menuItems.size() - 1);
        assertEquals("이벤트", last.menuTitle);
        // the cell still shows an older title; a later resume refreshes the cells (MenuGridThread)
        last.menuTitle = "지난 이벤트";
        grid.params.remove("ErrCode");
        new MenuGridThread(grid).start();
        waitFor("the refresh", () -> replied(grid.params));
        assertEquals("이벤트", last.menuTitle);
    }

    @Test
    public void leavingTheTabsBeforeTheirMenusArriveIsQuiet() {
        Main main = startMain();
        MenuGridFragment grid = (MenuGridFragment) tabs(main).pagerAdapter.getItem(0);
        MenuFragment sell = (MenuFragment) tabs(main).pagerAdapter.getItem(1);
        waitFor("the tab menus", () -> grid.gridAdapter.getCount() > 0 && sell.leftList.getAdapter() != null);
        // the tabs ask for their menus (what their first resume runs) and the user leaves first
        grid.params.remove("ErrCode");
        sell.arguments.remove("ErrCode");
        new ReMenuGridThread(grid).start();
        new MenuListThread(sell).start();
        main.getSupportFragmentManager().beginTransaction().remove(grid).remove(sell).commitNow();
        waitFor("the replies", () -> replied(grid.params) && replied(sell.arguments));
    }

    static MainTabFragment tabs(Main main) {
        return (MainTabFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The menu reply has been read into args and its handling posted to the main thread. */
    static boolean replied(android.os.Bundle args) {
        return args.containsKey("ErrCode") && ApiClient.instance.httpClient.dispatcher().runningCallsCount() == 0;
    }

    /** The operator publishing an app version on the backend replacement. */
    static void publishVersion(String version, String force) throws Exception {
        URL url = new URL(System.getProperty("backend.url", "https://localhost") + "/admin/appversion?projname=mcarman&appver="
                + version + "&forceupdateyn=" + force + "&downloadurl=");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
