/*
 * Opens theme search from Main's drawer and checks that its web page loads from the backend's
 * theme address. It then plays the page's theme link through the JS bridge and follows it to the
 * car list, whose cars must all name LPG. Last, it taps the toolbar search and checks that it asks
 * for the detailed search.
 */
package com.syvanor.mcarman.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.CarList;
import com.syvanor.mcarman.carsearch.DetailSearch;
import com.syvanor.mcarman.themesearch.ThemeSearch;

import org.junit.Test;

import app.cardetail.CarItem;
import app.cardetail.CarListFragment;
import app.ui.WebCommonFragment;

/** Job 34: theme search (menu 1006). */
public class ThemeSearchTest extends AppCase {

    @Test
    public void themePageOpensTheThemedCarList() {
        ThemeSearch screen = openMenu(startMain(), "1006", ThemeSearch.class);
        WebCommonFragment page = (WebCommonFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().startsWith("https://localhost/V5/search/theme.asp"));

        // the page's theme link
        page.new JsBridge(screen).setMessage("jscall|@|ThemeSearch|@|T03|@|LPG 차량");
        CarList list = next(screen, CarList.class);
        assertEquals("테마", list.getIntent().getStringExtra("Country"));
        CarListFragment cars = (CarListFragment) list.getSupportFragmentManager().findFragmentById(R.id.container);
        // The cars arrive from the backend asynchronously; without this wait the loop below could
        // pass over an empty list.
        waitFor("the theme's cars", () -> cars.cars != null && cars.cars.size() > 0);
        for (CarItem car : cars.cars) assertTrue(car.car2, car.car2.contains("LPG"));

        // the toolbar search opens the detailed search
        screen.onOptionsItemSelected(screen.searchMenuItem);
        // Only the intent is checked; the detailed search screen itself is never set up.
        Intent search = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetailSearch.class.getName(), search.getComponent().getClassName());
    }
}
