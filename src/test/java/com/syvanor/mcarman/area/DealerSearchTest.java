/*
 * Tests dealer search from drawer menu 1045: a word search, an empty result, what tapping a result
 * opens, and a supporter application made twice. The grid fragment that shows results is looked up
 * again after each search instead of being kept, and loaded decides when a page of results has
 * arrived. Rows are tapped by creating and binding a holder through the grid's own adapter, so the
 * real click listener runs without any scrolling. The application goes through the page's
 * JavaScript bridge and the dialogs it raises one after another, which are told apart by identity.
 */
package com.syvanor.mcarman.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.CarDetail;
import com.syvanor.mcarman.carsearch.EmpCarList;
import com.syvanor.mcarman.common.WebCommon;
import com.syvanor.mcarman.dealersearch.DealerDetail;
import com.syvanor.mcarman.dealersearch.DealerSearchMain;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.dealer.detail.DealerDetailFragment;
import app.dealer.detail.DealerGridFragment;
import app.dealer.detail.DealerSearchFragment;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;

/** Job 35: find a dealer or supporter (menu 1045). */
public class DealerSearchTest extends AppCase {

    static DealerSearchFragment open() {
        DealerSearchMain screen = openMenu(startMain(), "1045", DealerSearchMain.class);
        DealerSearchFragment f = (DealerSearchFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container);
        DealerGridFragment grid = grid(f);
        waitFor("every dealer", () -> loaded(grid));
        return f;
    }

    static DealerGridFragment grid(DealerSearchFragment f) {
        // The grid sits in the activity's fragment manager, not in the search fragment's child
        // manager.
        return (DealerGridFragment) f.getActivity().getSupportFragmentManager().findFragmentById(R.id.webcontainer);
    }

    static DealerGridFragment search(DealerSearchFragment f, String word) {
        f.searchInput.setText(word);
        f.searchButton.performClick();
        DealerGridFragment grid = grid(f);
        waitFor("the dealers of " + word, () -> loaded(grid));
        return grid;
    }

    /** A page has come: the empty view is up, or every row of the first page is in. */
    static boolean loaded(DealerGridFragment grid) {
        // && binds tighter than ||: either the empty view is showing, or the list is non-empty and
        // holds min(totalCount, pageSize) rows, e.g. 3 of 3 with a page size of 20, or 20 of 45.
        return grid.emptyView.getVisibility() == View.VISIBLE
                || grid.items.size() > 0 && grid.items.size() == Math.min(grid.totalCount, grid.pageSize);
    }

    /** Taps the dealer at position as the grid shows it. */
    static void tap(DealerGridFragment grid, int position) {
        // The holder is built apart from the RecyclerView and never attached; only its click
        // listener matters here.
        RecyclerView.ViewHolder row = grid.adapter.onCreateViewHolder(grid.recyclerView, grid.adapter.getItemViewType(position));
        grid.adapter.onBindViewHolder(row, position);
        row.itemView.performClick();
    }

    @Test
    public void searchDealersByWordAndOpenOneDealersCars() {
        DealerSearchFragment f = open();
        DealerGridFragment grid = search(f, "파워");
        // Exactly one seeded dealer matches the word.
        assertEquals(1, grid.totalCount);
        assertEquals("박파워", grid.items.get(0).line1);
        tap(grid, 0);
        DealerDetail dealer = next(f.getActivity(), DealerDetail.class);
        DealerDetailFragment d = (DealerDetailFragment) dealer.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor("the dealer's cars", () -> d.demoItems.size() > 0 && UiUtils.isProgressNull());
        assertEquals("박파워", d.regiNameView.getText().toString());
        assertEquals("파워카", d.shopNameView.getText().toString());
        // Calls the adapter's click listener directly with the first car, without any row view.
        d.adapter.clickListener.onDemoClick(d.demoItems.get(0));
        Intent car = shadowOf(dealer).getNextStartedActivity();
        assertEquals(CarDetail.class.getName(), car.getComponent().getClassName());
        // The car screen receives that car's DemoNo extra.
        assertEquals(d.demoItems.get(0).demoNo, car.getStringExtra("DemoNo"));

        // a dealer who is not a supporter opens the seller's car list
        grid = search(f, "한수원");
        tap(grid, 0);
        Intent seller = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(EmpCarList.class.getName(), seller.getComponent().getClassName());
        // This result opens the seller's car list, keyed by DemoIdx, instead of the dealer screen.
        assertEquals("20003", seller.getStringExtra("DemoIdx"));
    }

    @Test
    public void searchWithNoMatchShowsItsMessage() {
        DealerSearchFragment f = open();
        DealerGridFragment grid = search(f, "없는딜러");
        assertEquals(View.VISIBLE, grid.emptyView.getVisibility());
        // The empty view replaces the list: it becomes visible while the RecyclerView is GONE.
        assertEquals(View.GONE, grid.recyclerView.getVisibility());
        assertEquals("검색된 딜러가 없습니다.", ((TextView) grid.emptyView.getChildAt(0)).getText().toString());
    }

    @Test
    public void dealerAppliesToBeASupporterOnce() {
        // The guide page URL and the application both carry this member's MobileIdx, so a login is
        // set up first.
        loginAs("10001", "01012345678", "00001000", "00000000");
        DealerSearchFragment f = open();
        f.banner1.performClick();
        WebCommon guide = next(f.getActivity(), WebCommon.class);
        WebCommonFragment page = (WebCommonFragment) guide.getSupportFragmentManager().findFragmentById(R.id.container);
        // The MobileIdx in the URL is the index passed to loginAs.
        assertEquals("https://localhost/V5/dealer/supporter_guide.asp?MobileIdx=10001", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals("엠카맨서포터 가입 신청이 접수되었습니다.", apply(page));
        // A second application by the same member gets a different answer, so the backend keeps
        // the first one.
        assertEquals("이미 가입 신청을 하셨습니다.\n담당자가 곧 연락드리겠습니다.", apply(page));
    }

    /** The guide page's button (JS ApplySupporter), confirmed: the message the app shows. */
    static String apply(WebCommonFragment page) {
        // Each wait below ends only when a dialog other than the recorded one becomes the latest.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        // the page calls the app on the WebView's background thread, not on the UI thread
        new Thread(() -> page.new JsBridge(page.getActivity()).setMessage("jscall|@|ApplySupporter")).start();
        waitFor("the question", () -> ShadowDialog.getLatestDialog() != before);
        // Confirming the question sends the application; the answer dialog appears after the
        // reply.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_CoDialog_Confirm).performClick();
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        waitFor("the answer", () -> ShadowDialog.getLatestDialog() != ask);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.textview_CoDialog_Message);
        // The answer must still be on screen, not already dismissed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return message.getText().toString();
    }
}
