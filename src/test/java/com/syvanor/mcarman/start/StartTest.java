package com.syvanor.mcarman.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.carsearch.CarSearch;

import org.junit.Test;

/** Jobs 1, 3, 4, 5: the start, home, main tabs and the drawer, against the backend replacement. */
public class StartTest extends AppCase {

    @Test
    public void startChecksVersionAndOpensMainWithNoticeTabsAndDrawer() {
        Main main = startMain();
        waitFor("the notice", () -> main.noticeInfo.getString("BoardTitle") != null);
        // job 3: the newest notice from the backend's notices
        assertEquals("연말 시스템 점검 안내 (12월 20일 02:00~04:00)", main.noticeTextView.getText().toString());
        // job 5: the drawer groups the backend's menu rows; the first group's rows come first
        assertEquals("1001", main.navigationFragment.menuEntries.get(0).title);
        assertEquals("차량검색", main.navigationFragment.menuEntries.get(0).code);
        // job 4: four main tabs
        com.google.android.material.tabs.TabLayout tabs = main.findViewById(com.syvanor.mcarman.R.id.tabLayout_MainFragment);
        assertEquals(4, tabs.getTabCount());
        assertTrue(texts(main.getWindow().getDecorView()).contains("중고차검색"));
    }

    @Test
    public void drawerRowOpensItsScreen() {
        Main main = startMain();
        CarSearch screen = openMenu(main, "1001", CarSearch.class);
        assertTrue(screen != null);
    }
}
