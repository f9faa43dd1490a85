package com.syvanor.mcarman.carsearch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import app.cardetail.CarListFragment;
import app.cardetail.CarSearchFragment;
import app.ui.MakerFragment;
import app.ui.RangeSeekBar;

/** Shared steps of the car search and car detail tests. */
public abstract class CarCase extends AppCase {

    /** A phone has a device id; Intro keeps it as the uuid that marks of a visitor are stored under. */
    @Before
    public void deviceId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c1d2e9a7b4c60");
    }

    public static void click(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    public static MakerFragment makerPage(AppCompatActivity search, int page) {
        for (Fragment f : search.getSupportFragmentManager().getFragments()) {
            if (f instanceof MakerFragment && ((MakerFragment) f).page == page) return (MakerFragment) f;
            // a pager nested in the screen's fragment keeps its pages in that fragment's own manager
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                if (c instanceof MakerFragment && ((MakerFragment) c).page == page) return (MakerFragment) c;
            }
        }
        return null;
    }

    public static int row(app.ui.SectionRowAdapter adapter, String name) {
        for (int i = 0; i < adapter.rows.size(); i++) if (adapter.rows.get(i).sectionName.equals(name)) return i;
        throw new AssertionError("no row " + name);
    }

    public static CarListFragment list(androidx.appcompat.app.AppCompatActivity host) {
        CarListFragment f = (CarListFragment) host.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor("the car list", () -> f.carListView != null && f.carListView.getAdapter() != null || f.emptyLayout != null && f.emptyLayout.getVisibility() == android.view.View.VISIBLE);
        return f;
    }

    /** Delivers the result that picker finished with to the screen that started it. */
    public static void returnTo(android.app.Activity from, android.app.Activity picker) {
        assertTrue(picker.isFinishing());
        shadowOf(from).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Drags a thumb of a range bar from one position to another (positions 0..max of the bar). */
    public static void drag(RangeSeekBar<?> bar, int max, int from, int to) {
        float pad = 16 * bar.getResources().getDisplayMetrics().density;
        float step = (bar.getWidth() - 2 * pad) / max;
        long t = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pad + from * step, 10, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, pad + to * step, 10, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, pad + to * step, 10, 0));
    }

    public static CarSearch openCarSearch() {
        Main main = startMain();
        CarSearch search = openMenu(main, "1001", CarSearch.class);
        CarSearchFragment f = (CarSearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor("the maker pages", () -> f.makerPagerAdapter != null && makerPage(search, 1) != null
                && makerPage(search, 1).gridView.getAdapter() != null);
        return search;
    }

}
