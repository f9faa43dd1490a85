/*
 * Adds, opens and removes one favourite dealer complex from menu 1012, for a logged-in member on a
 * device with a fixed id. The list fragment and the manage fragment share one container, so the
 * test reads whichever fragment is there after each step and pops the back stack to return. The
 * waits watch either the shared progress dialog in UiUtils, which AppCase resets to null before
 * each test, or the adapters' items. The list must be empty at the start, and again after the
 * delete and a reload.
 */
package com.syvanor.mcarman.area;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.Settings;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.CarList;
import com.syvanor.mcarman.danjisearch.CalvovioMain;
import com.syvanor.mcarman.danjisearch.CalvovioShopList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.calvovio.ui.CalvovioMainFragment;
import app.calvovio.ui.CalvovioManageFragment;
import app.ui.AreaFragment;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;

/** Job 36: my favourite dealer complexes (menu 1012). */
public class FavouriteComplexTest extends AppCase {

    static CalvovioMainFragment list(CalvovioMain screen) {
        CalvovioMainFragment f = (CalvovioMainFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container);
        // Either state counts as done: no progress dialog was ever created, or one was created and
        // is now hidden.
        waitFor("the favourite complexes", () -> UiUtils.isProgressNull() || !UiUtils.progressDialog.isShowing());
        return f;
    }

    @Test
    public void addOpenAndRemoveAFavouriteComplex() {
        // favourites are kept for the device (its id, which Intro stores) or the member last logged in on it
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        loginAs("10001", "01012345678", "00001000", "00000000");
        CalvovioMain screen = openMenu(startMain(), "1012", CalvovioMain.class);
        CalvovioMainFragment f = list(screen);
        assertEquals(0, f.adapter.items.size());

        // add: the footer opens the complexes of a city (인천 has a single one), the star adds it
        f.listView.getAdapter().getView(f.listView.getAdapter().getCount() - 1, null, f.listView).performClick();
        // Idling runs the pending fragment transaction, so the manage fragment is in the container
        // before the lookups below.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CalvovioManageFragment manage = (CalvovioManageFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container);
        AreaFragment cities = (AreaFragment) screen.getSupportFragmentManager().findFragmentById(R.id.areacontainer);
        waitFor("the cities", () -> cities.gridView.getAdapter() != null);
        // The progress dialog must also be cleared before a city is picked.
        waitFor("the empty list before a city is picked", UiUtils::isProgressNull);
        int incheon = 0;
        while (!cities.areas.get(incheon).name.equals("인천")) incheon++;
        AreaSearchTest.click(cities.gridView, incheon);
        waitFor("the complexes of 인천", () -> manage.listView.getAdapter() != null);
        int mpark = 0;
        while (!manage.adapter.items.get(mpark).title.equals("인천엠파크")) mpark++;
        // The star reads N before the tap and Y after it, which shows that the state changed
        // through the backend call.
        assertEquals("N", manage.adapter.items.get(mpark).selectYn);
        manage.adapter.getView(mpark, null, manage.listView).findViewById(R.id.imagebutton_selectrow_selectyn).performClick();
        // The lambda below needs an effectively final variable, and mpark changed inside the loop.
        int added = mpark;
        waitFor("the star to turn on", () -> manage.adapter.items.get(added).selectYn.equals("Y"));

        // back on the list: the complex is there and opens its cars and its shops
        screen.getSupportFragmentManager().popBackStackImmediate();
        CalvovioMainFragment again = list(screen);
        waitFor("the added complex", () -> again.adapter.items.size() == 1);
        assertEquals("인천엠파크", again.adapter.items.get(0).calvovioName);
        again.listView.performItemClick(null, 0, 0);
        CarList cars = next(screen, CarList.class);
        assertEquals("단지", cars.getIntent().getStringExtra("Country"));
        // The same complex number 6 appears in the shop page URL below.
        assertEquals("6", cars.getIntent().getStringExtra("CalvovioNo"));
        again.adapter.getView(0, null, again.listView).findViewById(R.id.button_CalvovioMainRow_Shop).performClick();
        CalvovioShopList shops = next(screen, CalvovioShopList.class);
        WebCommonFragment page = (WebCommonFragment) shops.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentById(R.id.webcontainer);
        assertEquals("https://localhost/V5/area/affiliated.asp?CalvovioNo=6", shadowOf(page.webView).getLastLoadedUrl());

        // remove: a long press asks, yes deletes it on the server
        again.listView.getOnItemLongClickListener().onItemLongClick(again.listView, null, 0, 0);
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.button_CoDialog_Confirm).performClick();
        waitFor("the row to go", () -> again.adapter.items.isEmpty());
        // onResume is called by hand to reload the list from the backend, so the check below
        // proves the delete was stored and not only that the row was removed.
        screen.onResume();
        waitFor("the reload", () -> UiUtils.isProgressNull() || !UiUtils.progressDialog.isShowing());
        assertEquals(0, again.adapter.items.size());
    }
}
