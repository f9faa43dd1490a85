/*
 * Tests a car's detail screen reached from the full car list: what it shows from the tapped row,
 * marking and noting the car, a mark that fails to reach the server, and the seller's other cars.
 * allCars opens the search and taps its search button, and open taps a row and waits for the
 * detail's title, so each test starts from the same list. Values are compared against the row's
 * CarItem or the detail's detailBundle rather than fixed data.
 */
package com.syvanor.mcarman.carsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.WebOnlyCommon;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.cardetail.CarDetailFragment;
import app.cardetail.CarItem;
import app.cardetail.CarListFragment;
import app.cardetail.CarSearchFragment;
import app.cardetail.EmpCarListFragment;
import app.net2.ApiClient;
import app.ui.CarInfoWebFragment;
import app.ui.FragmentTabAdapter;

/** Jobs 27-29: a car's detail from the list, marks from the detail, the seller's cars. */
public class CarDetailTest extends CarCase {

    /** The car list of every car, as the search button of 중고차검색 opens it. */
    static CarList allCars() {
        CarSearch search = openCarSearch();
        ((CarSearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.container)).searchButton.performClick();
        return next(search, CarList.class);
    }

    /** Taps row i of the list and waits for the detail it opens. */
    static CarDetail open(CarList carList, CarListFragment cars, int i) {
        // click passes a view freshly built by the adapter for that position along with the tap.
        click(cars.carListView, i);
        CarDetail detail = next(carList, CarDetail.class);
        // The title is filled once the detail has loaded, so a non-empty title marks it ready.
        waitFor("the car detail", () -> detail.titleText.getText().length() > 0);
        return detail;
    }

    @Test
    public void openACarFromTheListShowsItsPhotosPriceAndSeller() {
        CarList carList = allCars();
        CarListFragment cars = list(carList);
        // Row 1 is opened, and its CarItem is kept to compare the detail against.
        CarItem car = cars.cars.get(1);
        CarDetail detail = open(carList, cars, 1);
        assertEquals(car.car1, detail.titleText.getText().toString());
        assertEquals(car.carPrice, detail.priceText.getText().toString());
        // The second line must begin with the car number followed by a spaced vertical bar.
        assertTrue(detail.line2Text.getText().toString().startsWith(car.carNo + " | "));
        assertEquals("판매자 : " + detail.detailBundle.getString("EmpName"), detail.empNameText.getText().toString());
        assertEquals(car.empPhone, detail.empHandText.getText().toString());
        // The photo count is the number of ;-separated entries in the Img value; a value with no ;
        // counts as one photo, which the check below rules out.
        int photos = detail.detailBundle.getString("Img").split(";").length;
        // The pager is ready when it holds as many URLs as that count, and the counter then shows
        // the first photo as 1.
        waitFor("the photos", () -> detail.imagePagerAdapter.getUrlCount() == photos);
        assertEquals("1", detail.currCountText.getText().toString());
        assertTrue(photos > 1);
        // the tabs below show the car's pages; the inspection tab opens the full record
        CarDetailFragment tabs = (CarDetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(4, tabs.tabLayout.getTabCount());
        CarInfoWebFragment info = (CarInfoWebFragment) ((FragmentTabAdapter) tabs.viewPager.getAdapter()).getItem(0);
        waitFor("the car page", () -> shadowOf(info.webView).getLastLoadedUrl() != null);
        // Tab 0's fragment comes straight from the adapter, and its page URL must end with the
        // car's DemoNo.
        assertTrue(shadowOf(info.webView).getLastLoadedUrl().endsWith("/V5/search/car_info.asp?DemoNo=" + car.demoNo));
        // a mail link on the page opens a mail to its address
        shadowOf(info.webView).getWebViewClient().shouldOverrideUrlLoading(info.webView, "mailto:dealer@mcarman.example?subject=Hello");
        // The web client's override is called directly with a mailto URL; the started intent must
        // carry the address in EXTRA_EMAIL and the subject parameter in EXTRA_SUBJECT.
        Intent mail = shadowOf(detail).getNextStartedActivity();
        assertEquals("dealer@mcarman.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The pager moves to tab 1 before the detail button is tapped, and the record opened must
        // carry the same DemoNo.
        tabs.viewPager.setCurrentItem(1);
        tabs.detailButton.performClick();
        WebOnlyCommon record = next(detail, WebOnlyCommon.class);
        waitFor("the inspection record", () -> shadowOf(record.webView).getLastLoadedUrl() != null);
        assertTrue(shadowOf(record.webView).getLastLoadedUrl().endsWith("/V5/search/inspect_zoom.asp?DemoNo=" + car.demoNo));
    }

    @Test
    public void markAndMemoFromTheDetailAreStored() {
        CarList carList = allCars();
        CarListFragment cars = list(carList);
        // The first row with neither a mark nor a memo is chosen, so both can be seen turning from
        // N to Y; get throws if no row qualifies.
        int i = cars.cars.indexOf(cars.cars.stream().filter(c -> c.zzimYn.equals("N") && c.memoYn.equals("N")).findFirst().get());
        CarDetail detail = open(carList, cars, i);
        // Menu item 1 opens the mark dialog and item 2 the memo dialog, each answered through the
        // same confirm button.
        shadowOf(detail).clickMenuItem(1);
        detail.dialogConfirmButton.performClick();
        waitFor("the mark", () -> "Y".equals(detail.detailBundle.getString("ZZimYN")));
        shadowOf(detail).clickMenuItem(2);
        ((EditText) detail.dialogView.findViewById(R.id.edittext_CoDialog_Memo)).setText("가격 협의 가능");
        detail.dialogConfirmButton.performClick();
        waitFor("the memo", () -> "Y".equals(detail.detailBundle.getString("MemoYN")));

        // back on the list the row shows the mark; opened again, the car reads both back
        detail.onBackPressed();
        // receiveResult hands the detail's result code and intent to the list; only then is the
        // row's zzimYn expected to read Y.
        shadowOf(carList).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals("Y", cars.cars.get(i).zzimYn);
        // Opening the same row again must read both the mark and the memo text back.
        CarDetail again = open(carList, cars, i);
        assertEquals("Y", again.detailBundle.getString("ZZimYN"));
        assertEquals("가격 협의 가능", again.detailBundle.getString("Memo"));
    }

    @Test
    public void aMarkThatDoesNotReachTheServerIsNotShownAsSet() {
        CarList carList = allCars();
        CarListFragment cars = list(carList);
        int i = cars.cars.indexOf(cars.cars.stream().filter(c -> c.zzimYn.equals("N")).findFirst().get());
        CarDetail detail = open(carList, cars, i);
        ApiClient.port = "1";   // the connection is lost
        shadowOf(detail).clickMenuItem(1);
        detail.dialogConfirmButton.performClick();
        String message = detail.getString(R.string.DIALOG_MESSAGE_901);
        // The wait ends on either outcome, a Y in the bundle or a showing dialog that holds the
        // DIALOG_MESSAGE_901 text, so the assertion after it decides which one happened.
        waitFor("the answer", () -> "Y".equals(detail.detailBundle.getString("ZZimYN")) || ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(message));
        assertEquals("N", detail.detailBundle.getString("ZZimYN"));
    }

    @Test
    public void theSellersCarsListEveryCarOfThatSeller() {
        CarList carList = allCars();
        CarListFragment cars = list(carList);
        CarDetail detail = open(carList, cars, 0);
        String seller = detail.detailBundle.getString("EmpName");
        detail.empCarButton.performClick();
        EmpCarList empCars = next(detail, EmpCarList.class);
        EmpCarListFragment f = (EmpCarListFragment) empCars.getSupportFragmentManager().findFragmentById(R.id.container);
        // The seller's list counts as ready once its adapter is set and it holds at least one car.
        waitFor("the seller's cars", () -> f.carListView.getAdapter() != null && f.carList.size() > 0);
        assertEquals(seller, f.empNameText.getText().toString());
        assertEquals(detail.detailBundle.getString("EmpHand"), f.empHandText.getText().toString());
        // The count label is built from the list size; with 3 cars it reads 보유차량 : 3대.
        assertEquals("보유차량 : " + f.carList.size() + "대", f.carNameText.getText().toString());
        // Every listed car must carry the seller's phone from the detail, and one of them must be
        // the car the detail was opened on.
        for (CarItem car : f.carList) assertEquals(detail.detailBundle.getString("EmpHand"), car.empPhone);
        assertTrue(f.carList.stream().anyMatch(c -> c.demoNo.equals(detail.detailBundle.getString("DemoNo"))));
    }
}
