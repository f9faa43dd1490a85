/*
 * Walks the new-car price menu from a maker to a model's lineups, then to a grade's detail and its
 * price page, and on to used cars of the same class reached through that page's JS bridge.
 * firstPage finds the maker grid once it is attached and filled, and each later screen is read
 * only after a condition on its loaded data holds. A second test checks, without the network, that
 * a reused lineup row repaints its background from its own item.
 */
package com.syvanor.mcarman.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.CarList;
import com.syvanor.mcarman.newcarprice.NewCarDetail;
import com.syvanor.mcarman.newcarprice.NewCarList;
import com.syvanor.mcarman.newcarprice.NewCarPrice;

import org.junit.Test;
import org.robolectric.annotation.Config;

import app.cardetail.CarItem;
import app.cardetail.CarListFragment;
import app.newcar.CarDetailFragment;
import app.newcar.HeaderSectionAdapter;
import app.newcar.NewCarListFragment;
import app.newcar.NewCarPriceFragment;
import app.ui.MakerFragment;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;

/** Job 38: new-car price (menu 1008), from the maker to a grade's price page. */
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class NewCarPriceTest extends AppCase {

    // Looks in the fragment's child manager, not the activity's, since the maker pages live under
    // the screen fragment.
    static MakerFragment firstPage(NewCarPriceFragment f) {
        for (Fragment p : f.getChildFragmentManager().getFragments()) {
            // A page counts only when it is page 1, attached, and its grid already has an adapter;
            // otherwise null is returned and the caller keeps waiting.
            if (p instanceof MakerFragment && ((MakerFragment) p).page == 1 && p.isAdded() && ((MakerFragment) p).gridView.getAdapter() != null) {
                return (MakerFragment) p;
            }
        }
        return null;
    }

    @Test
    public void makerToCarToGradePricePage() {
        NewCarPrice screen = openMenu(startMain(), "1008", NewCarPrice.class);
        NewCarPriceFragment f = (NewCarPriceFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container);
        // firstPage is called twice, once inside the waited condition and once more to keep the
        // page it found.
        waitFor("the makers", () -> firstPage(f) != null);
        MakerFragment makers = firstPage(f);
        // The maker's position is found by name rather than fixed, so a change in the maker order
        // does not break the tap; the name must be present, since the loop has no end check.
        int hyundai = 0;
        while (!makers.items.get(hyundai).name.equals("현대")) hyundai++;
        AreaSearchTest.click(makers.gridView, hyundai);
        // The section list counts as ready only when its adapter is set and UiUtils.isProgressNull
        // reports true.
        waitFor("the cars of 현대", () -> f.sectionList.getAdapter() != null && UiUtils.isProgressNull());
        int avante = 0;
        while (!f.sectionAdapter.rows.get(avante).sectionName.equals("아반떼")) avante++;
        f.sectionList.performItemClick(null, avante, avante);

        NewCarList list = next(screen, NewCarList.class);
        NewCarListFragment l = (NewCarListFragment) list.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor("the price lists", () -> l.modelList.getAdapter() != null && UiUtils.isProgressNull());
        // lineups newest first; the models of the newest are shown
        assertEquals("2025.03 출시", l.yearAdapter.list.get(0).title);
        assertEquals("2024.03 출시", l.yearAdapter.list.get(1).title);
        // The model at index 1 is the one tapped below, and its name and price reappear in the
        // detail header.
        assertEquals("아반떼 CN7 1.6 가솔린 모던", l.modelAdapter.list.get(1).name);
        assertEquals("2,330만원", l.modelAdapter.list.get(1).price);
        l.modelList.performItemClick(null, 1, 1);

        NewCarDetail detail = next(list, NewCarDetail.class);
        CarDetailFragment d = (CarDetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor("the grade's header", () -> d.titleView.getText().length() > 0);
        assertEquals("현대 아반떼 CN7", d.titleView.getText().toString());
        assertTrue(d.line1View.getText().toString().contains("모던 2,330만원"));
        // getItem(0) is the price tab; its URL carries the same two codes, N1002 and 50012, that
        // the bridge message below repeats.
        WebCommonFragment price = (WebCommonFragment) d.tabAdapter.getItem(0);
        assertEquals("https://localhost/V5/new/detail_price.asp?NewCode=N1002&NewItem=50012", shadowOf(price.webView).getLastLoadedUrl());

        // the price page's link to used cars of the same class
        price.new JsBridge(detail).setMessage("jscall|@|NewCarSearch|@|N1002|@|50012");
        // The bridge message holds fields separated by |@|: the action name, then the two codes of
        // the price URL; the list it opens is marked 동급매물 in its Country extra.
        CarList same = next(detail, CarList.class);
        assertEquals("동급매물", same.getIntent().getStringExtra("Country"));
        CarListFragment cars = (CarListFragment) same.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor("the same-class cars", () -> cars.cars != null && cars.cars.size() > 0);
        // Each listed car's car1 must begin with the maker and model; car1 is also the assertion
        // message, so a failure shows that title.
        for (CarItem car : cars.cars) assertTrue(car.car1, car.car1.startsWith("현대 아반떼"));
    }

    @Test
    public void aRecycledLineupRowTakesTheColourOfItsNewItem() {
        NewCarPrice screen = openMenu(startMain(), "1008", NewCarPrice.class);
        // The adapter is built and filled by hand, with two items whose title and colour are the
        // same hex string, so only its view reuse is exercised.
        HeaderSectionAdapter lineups = new HeaderSectionAdapter(screen);
        for (String colour : new String[] {"#3F51B5", "#E91E63"}) {
            HeaderSectionAdapter.SectionItem lineup = lineups.new SectionItem();
            lineup.title = colour;
            lineup.color = colour;
            lineups.list.add(lineup);
        }
        ListView list = new ListView(screen);
        // Row 0's view is built first and passed back as the reused view for row 1, which must
        // then take #E91E63 from item 1 rather than keep #3F51B5 from item 0.
        View recycled = lineups.getView(1, lineups.getView(0, null, list), list);
        assertEquals(Color.parseColor("#E91E63"),
                ((ColorDrawable) recycled.findViewById(R.id.linearlayout_sectionrow_back).getBackground()).getColor());
    }
}
