package com.syvanor.mcarman.carsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;

import org.junit.Test;

import app.cardetail.CarItem;
import app.cardetail.CarListFragment;
import app.cardetail.CarSearchFragment;
import app.cardetail.DetailSearchFragment;
import app.ui.RangeSeekBar;
import com.syvanor.mcarman.common.SingleList;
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

    /** Delivers the result that picker finished with to the screen that started it. */
    static void returnTo(android.app.Activity from, android.app.Activity picker) {
        assertTrue(picker.isFinishing());
        shadowOf(from).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Drags a thumb of a range bar from one position to another (positions 0..max of the bar). */
    static void drag(RangeSeekBar<?> bar, int max, int from, int to) {
        float pad = 16 * bar.getResources().getDisplayMetrics().density;
        float step = (bar.getWidth() - 2 * pad) / max;
        long t = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pad + from * step, 10, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, pad + to * step, 10, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, pad + to * step, 10, 0));
    }

    static CarSearch openCarSearch() {
        Main main = startMain();
        CarSearch search = openMenu(main, "1001", CarSearch.class);
        CarSearchFragment f = (CarSearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor("the maker pages", () -> f.makerPagerAdapter != null && makerPage(search, 1) != null
                && makerPage(search, 1).gridView.getAdapter() != null);
        return search;
    }

    @Test
    public void searchByMakerModelGradeShowsTheMatchingCars() {
        CarSearch search = openCarSearch();
        CarSearchFragment f = (CarSearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.container);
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

    @Test
    public void detailedSearchWithMakerAndPriceRangeNarrowsTheList() {
        CarSearch search = openCarSearch();
        shadowOf(search).clickMenuItem(1);
        DetailSearch detail = next(search, DetailSearch.class);
        DetailSearchFragment form = (DetailSearchFragment) detail.getSupportFragmentManager().findFragmentById(R.id.container);
        form.makerNameButton.performClick();
        SingleList makers = next(detail, SingleList.class);
        waitFor("the makers", () -> makers.listView.getAdapter() != null);
        click(makers.listView, 0);
        returnTo(detail, makers);
        assertEquals("현대", form.makerNameButton.getText().toString());
        drag(form.priceRangeBar, 29, 0, 10);
        drag(form.priceRangeBar, 29, 29, 20);
        assertEquals("1,000만원 ~ 2,000만원", form.priceText.getText().toString());
        form.searchButton.performClick();
        returnTo(search, detail);
        CarListFragment cars = list(next(search, CarList.class));
        assertTrue(cars.demoCount > 0 && cars.demoCount < Integer.parseInt(makers.items.get(0).value.replaceAll("[^0-9]", "")));
        for (CarItem car : cars.cars) {
            int price = Integer.parseInt(car.carPrice.replace("만원", ""));
            assertTrue(car.car1 + " " + price, car.car1.startsWith("현대") && price >= 1000 && price <= 2000);
        }
    }

    @Test
    public void sortReordersAndMoreLoadsTheNextPage() {
        CarSearch search = openCarSearch();
        CarSearchFragment f = (CarSearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.container);
        f.searchButton.performClick();
        CarList carList = next(search, CarList.class);
        CarListFragment cars = list(carList);
        assertEquals(10, cars.cars.size());
        assertEquals(View.VISIBLE, cars.footerView.getVisibility());
        cars.footerView.performClick();
        waitFor("the second page", () -> cars.cars.size() == 20);

        shadowOf(carList).clickMenuItem(2);
        carList.amountAscButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CarListFragment sorted = list(carList);
        assertTrue(sorted != cars);
        waitFor("the sorted list", () -> sorted.cars.size() == 10);
        for (int i = 1; i < sorted.cars.size(); i++) {
            assertTrue(price(sorted.cars.get(i - 1)) <= price(sorted.cars.get(i)));
        }
    }

    static int price(CarItem car) {
        return car.carPrice.equals("상담") ? Integer.MAX_VALUE : Integer.parseInt(car.carPrice.replace("만원", ""));
    }
}
