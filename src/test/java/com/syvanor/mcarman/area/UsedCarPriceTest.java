/*
 * Drives the used-car price menu from maker to car to model and checks the price screen it opens.
 * open waits for the maker grid, and detail taps the maker and then two rows of the section list
 * in turn, each only after its rows have loaded, returning the fragment of the screen that
 * results. One test reads a model's yearly prices and its table view; the other picks a model that
 * answers with a toast and no rows.
 */
package com.syvanor.mcarman.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.usedcarprice.UsedCarDetail;
import com.syvanor.mcarman.usedcarprice.UsedCarPrice;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.ui.MakerFragment;
import app.ui.SectionRowAdapter;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;
import app.usedcar.price.UsedCarDetailFragment;
import app.usedcar.price.UsedCarPriceFragment;

/** Job 37: used-car market price (menu 1007). */
public class UsedCarPriceTest extends AppCase {

    static UsedCarPriceFragment open() {
        UsedCarPrice screen = openMenu(startMain(), "1007", UsedCarPrice.class);
        UsedCarPriceFragment f = (UsedCarPriceFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container);
        // maker returns -1 both while the first page or its adapter is missing and while the name
        // is absent, so this waits through both cases.
        waitFor("the makers", () -> maker(f, "현대") >= 0);
        return f;
    }

    static MakerFragment firstPage(UsedCarPriceFragment f) {
        for (Fragment p : f.getChildFragmentManager().getFragments()) {
            // Pages are matched by their page field in the fragment's child manager; the adapter
            // check is left to maker.
            if (p instanceof MakerFragment && ((MakerFragment) p).page == 1) return (MakerFragment) p;
        }
        return null;
    }

    static int maker(UsedCarPriceFragment f, String name) {
        MakerFragment page = firstPage(f);
        if (page == null || page.gridView.getAdapter() == null) return -1;
        // Returns the position of the first item whose name matches, or -1, which callers treat as
        // not yet loaded.
        for (int i = 0; i < page.items.size(); i++) if (page.items.get(i).name.equals(name)) return i;
        return -1;
    }

    /** Taps the row named in the section list once it has loaded. */
    static void pick(UsedCarPriceFragment f, String name) {
        // The row is looked up again after the wait; because the condition needs the name itself,
        // the second pick waits until the car's tap has replaced the rows with the model rows.
        waitFor("the row " + name, () -> f.sectionList.getAdapter() != null && UiUtils.isProgressNull() && row(f.carListAdapter, name) >= 0);
        int i = row(f.carListAdapter, name);
        f.sectionList.performItemClick(null, i, i);
    }

    static int row(SectionRowAdapter adapter, String name) {
        for (int i = 0; i < adapter.rows.size(); i++) if (adapter.rows.get(i).sectionName.equals(name)) return i;
        return -1;
    }

    static UsedCarDetailFragment detail(UsedCarPriceFragment f, String car, String model) {
        // The maker name is fixed; car and model are picked in that order, the model from the rows
        // the car's tap loaded.
        AreaSearchTest.click(firstPage(f).gridView, maker(f, "현대"));
        pick(f, car);
        pick(f, model);
        UsedCarDetail screen = next(f.getActivity(), UsedCarDetail.class);
        return (UsedCarDetailFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void modelPricesByYear() {
        UsedCarPriceFragment f = open();
        WebCommonFragment home = (WebCommonFragment) f.getActivity().getSupportFragmentManager().findFragmentById(R.id.webcontainer);
        assertTrue(shadowOf(home.webView).getLastLoadedUrl().startsWith("https://localhost/V5/used/main_used.asp"));
        UsedCarDetailFragment d = detail(f, "쏘나타 DN8", "쏘나타 DN8 2.0 LPi");
        waitFor("the price grid", () -> d.scrollView.getVisibility() == View.VISIBLE);
        assertEquals("쏘나타 DN8 2.0 LPi", d.sectionAdapter.items.get(0).title);
        // Item 0 of the section adapter is the model's title row, so prices start at item 1, here
        // the 2025 row with high, mid and low prices 2300, 2090 and 1880.
        assertEquals("2025년식", d.sectionAdapter.items.get(1).year);
        assertEquals("2300", d.sectionAdapter.items.get(1).highPrice);
        assertEquals("2090", d.sectionAdapter.items.get(1).midPrice);
        assertEquals("1880", d.sectionAdapter.items.get(1).lowPrice);
        // The year labels run from the newest, 2025 in label 0, down to 2016 in label 9, ten years
        // in all.
        assertEquals("2025", d.yearLabel0.getText().toString());
        assertEquals("2016", d.yearLabel9.getText().toString());
        // The first grid row's midPrice0 equals the 2025 mid price above, column 0 holding the
        // newest year.
        assertEquals("2090", d.gridAdapter.items.get(0).midPrice0);
        // the table: every model row and its price row shown in full
        d.searchButton.performClick();
        // Idling runs the queued layout passes, so the child counts and positions read next are
        // settled.
        shadowOf(Looper.getMainLooper()).idle();             // the table is laid out
        // Each model row must have its own child view, so none is left out of the table.
        assertEquals(d.modelAdapter.getCount(), d.modelList.getChildCount());
        // The bottom of the last price row equals the model list's height, so the two lists end at
        // the same point.
        assertEquals(d.modelList.getHeight(), d.priceList.getChildAt(d.gridAdapter.getCount() - 1).getBottom());
    }

    @Test
    public void modelWithoutPricesSaysSo() {
        // a car of one model lists that model as the car's row
        UsedCarDetailFragment d = detail(open(), "아반떼 AD", "아반떼 AD");
        waitFor("the answer", UiUtils::isProgressNull);
        // The empty answer is shown as a toast, and the section adapter must also hold no items.
        assertEquals("조회된 내용이 없습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, d.sectionAdapter.items.size());
    }
}
