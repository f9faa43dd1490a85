/*
 * Walks the region search opened from drawer menu 1005 against seeded backend data. It covers the
 * default city's areas, switching to another city in the grid, and three ways out of the area
 * list. A complex under an area opens the complex screen, whose first page lists cars and whose
 * second page loads the complex's web page. The city name bar opens complexes grouped by area, and
 * an area with no complexes opens that area's car list. Rows are tapped through views the adapter
 * itself builds, and the waits check that the adapter is bound instead of relying on timing.
 */
package com.syvanor.mcarman.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.areasearch.AreaExpandableList;
import com.syvanor.mcarman.areasearch.AreaList;
import com.syvanor.mcarman.areasearch.CalvovioSearch;
import com.syvanor.mcarman.carsearch.CarList;

import org.junit.Test;
import org.robolectric.annotation.Config;

import app.area.AreaListFragment;
import app.area.CityAreaListFragment;
import app.area.CalvovioSearchFragment;
import app.cardetail.CarListFragment;
import app.ui.AreaFragment;
import app.ui.WebCommonFragment;

/** Job 33: search by region and dealer complex (menu 1005). */
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class AreaSearchTest extends AppCase {

    static void click(AdapterView<?> list, int position) {
        // The row view comes from the adapter, so the item-click listener gets a real view; the
        // position is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static AreaListFragment openAreaSearch() {
        Main main = startMain();
        AreaExpandableList screen = openMenu(main, "1005", AreaExpandableList.class);
        AreaListFragment f = (AreaListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container);
        // openMenu has already waited for the screen to start; the areas arrive later from the
        // backend.
        waitFor("the areas of the default city", () -> shown(f));
        return f;
    }

    /** The area list shows the loaded adapter (the handler binds it once every row is in). */
    static boolean shown(AreaListFragment f) {
        // Both checks are needed: the groups can still be empty when the adapter is bound, and the
        // list can still show another adapter.
        return f.areaList.getExpandableListAdapter() == f.areaAdapter && f.areaAdapter.groups.size() > 0;
    }

    static int group(AreaListFragment f, String title) {
        // Linear search by title, where the first match wins; a missing title fails the test
        // instead of returning -1.
        for (int i = 0; i < f.areaAdapter.groups.size(); i++) if (f.areaAdapter.groups.get(i).title.equals(title)) return i;
        throw new AssertionError("no area " + title);
    }

    @Test
    public void pickCityAndAreaShowsItsComplexesAndTheirCars() {
        AreaListFragment f = openAreaSearch();
        assertEquals("서울", f.areaNameView.getText().toString());
        AreaFragment cities = (AreaFragment) f.getChildFragmentManager().findFragmentById(R.id.areacontainer);
        waitFor("the cities", () -> cities.gridView.getAdapter() != null);
        int gyeonggi = 0;
        while (!cities.areas.get(gyeonggi).name.equals("경기")) gyeonggi++;
        // Emptying the groups first keeps shown() false until the new city's areas replace them,
        // so the wait below cannot pass on the old city's data.
        f.areaAdapter.groups.clear();
        click(cities.gridView, gyeonggi);
        waitFor("the areas of 경기", () -> shown(f));
        assertEquals("경기", f.areaNameView.getText().toString());
        // every area of the city, each with its complexes
        int suwon = group(f, "수원시");
        assertEquals("수원중고차매매단지", f.areaAdapter.getChild(suwon, 0).title);
        // An area can have zero complexes; this area is used again at the end for the car-list
        // path.
        assertEquals(0, f.areaAdapter.children.get(group(f, "고양시")).size());

        // a complex opens its cars and its pages
        ExpandableListView list = f.areaList;
        list.expandGroup(suwon);
        // getFlatListPosition maps child (suwon, 0) to its row index in the flat list, which is
        // why the group is expanded first.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(suwon, 0)), 0);
        CalvovioSearch complex = next(f.getActivity(), CalvovioSearch.class);
        CalvovioSearchFragment cf = (CalvovioSearchFragment) complex.getSupportFragmentManager().findFragmentById(R.id.container);
        CarListFragment cars = (CarListFragment) cf.adapter.getItem(0);
        waitFor("the complex's cars", () -> cars.cars != null && cars.cars.size() > 0);
        // Each car's car2 must end with the city and area; the assertion message shows the car2
        // that does not.
        for (app.cardetail.CarItem car : cars.cars) assertTrue(car.car2, car.car2.endsWith("경기 수원시"));
        WebCommonFragment intro = (WebCommonFragment) cf.adapter.getItem(1);
        // Page 1 of the same adapter is a web page keyed by the complex number.
        assertTrue(shadowOf(intro.webView).getLastLoadedUrl().endsWith("V5/area/complex.asp?CalvovioNo=4"));

        // the city's name bar lists its complexes by area; a complex opens its screen
        f.areaNameLayout.performClick();
        AreaList byArea = next(f.getActivity(), AreaList.class);
        CityAreaListFragment l = (CityAreaListFragment) byArea.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor("the complexes of 경기", () -> l.sectionList.getAdapter() != null);
        int yongin = 0;
        while (!l.adapter.rows.get(yongin).sectionName.equals("용인오토허브")) yongin++;
        l.sectionList.performItemClick(null, yongin, yongin);
        // The complex number travels as a string extra.
        assertEquals("5", next(byArea, CalvovioSearch.class).getIntent().getStringExtra("CalvovioNo"));

        // an area without complexes opens the area's car list
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group(f, "고양시"))), 0);
        CarList area = next(f.getActivity(), CarList.class);
        assertEquals("지역", area.getIntent().getStringExtra("Country"));
        assertEquals("고양시", area.getIntent().getStringExtra("Area"));
    }
}
