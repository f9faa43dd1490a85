package com.syvanor.mcarman.carsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;

import org.junit.Test;

import app.cardetail.CarItem;
import app.cardetail.CarListFragment;
import app.cardetail.CarSearchFragment;
import app.ui.MakerFragment;

/** Jobs 22-26: used-car search by maker > model > grade, detailed search, sort, marks. */
public class CarSearchTest extends AppCase {

    static void click(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static MakerFragment makerPage(CarSearch search, int page) {
        for (Fragment f : search.getSupportFragmentManager().getFragments()) {
            if (f instanceof MakerFragment && ((MakerFragment) f).page == page) return (MakerFragment) f;
        }
        return null;
    }

    static int row(app.ui.SectionRowAdapter adapter, String name) {
        for (int i = 0; i < adapter.rows.size(); i++) if (adapter.rows.get(i).sectionName.equals(name)) return i;
        throw new AssertionError("no row " + name);
    }

    static CarListFragment list(androidx.appcompat.app.AppCompatActivity host) {
        CarListFragment f = (CarListFragment) host.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor("the car list", () -> f.carListView != null && f.carListView.getAdapter() != null || f.emptyLayout != null && f.emptyLayout.getVisibility() == android.view.View.VISIBLE);
        return f;
    }

    @Test
    public void searchByMakerModelGradeShowsTheMatchingCars() {
        Main main = startMain();
        CarSearch search = openMenu(main, "1001", CarSearch.class);
        CarSearchFragment f = (CarSearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor("the maker pages", () -> f.makerPagerAdapter != null && makerPage(search, 1) != null
                && makerPage(search, 1).gridView.getAdapter() != null);
        MakerFragment page = makerPage(search, 1);
        assertEquals("현대", page.items.get(1).name);
        click(page.gridView, 1);
        waitFor("the cars of 현대", () -> f.sectionList.getAdapter() != null && f.sectionAdapter.rows.size() > 0);
        click(f.sectionList, row(f.sectionAdapter, "쏘나타 DN8"));
        waitFor("the grades of 쏘나타 DN8", () -> f.sectionList.getAdapter() != null && f.sectionAdapter.rows.get(0).sectionName.startsWith("쏘나타 DN8"));
        assertEquals("현대＞쏘나타＞쏘나타 DN8", f.carNameText.getText().toString());
        click(f.sectionList, row(f.sectionAdapter, "프리미엄"));
        CarList carList = next(search, CarList.class);
        CarListFragment cars = list(carList);
        assertTrue(cars.cars.size() > 0);
        for (CarItem car : cars.cars) assertTrue(car.car1, car.car1.equals("현대 쏘나타 DN8 프리미엄"));
        assertEquals("현대＞쏘나타＞쏘나타 DN8＞쏘나타 DN8 2.0 가솔린＞프리미엄", cars.countText.getText().toString());
    }
}
