/*
 * Drives the used-car search screens end to end against the backend. Choosing a maker, model and
 * grade, or filling the detailed-search form, leads to a car list whose rows, count text and
 * photos are checked. The list's sort menu, paging footer and per-row action panel are then
 * exercised: mark, memo, call, transfer cost, market price and estimate. The truck search and the
 * certified list reuse the same list fragment. Tests follow each click to the activity it starts
 * and poll with waitFor wherever an answer arrives asynchronously.
 */
package com.syvanor.mcarman.carsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.kbcar.KBCarList;
import com.syvanor.mcarman.trucksearch.TruckSearch;
import com.syvanor.mcarman.common.SingleList;
import com.syvanor.mcarman.common.WebCommon;
import com.syvanor.mcarman.estimate.EstimateWrite;
import com.syvanor.mcarman.systemmore.CareCar;
import com.syvanor.mcarman.usedcarprice.UsedCarDetail;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.cardetail.CarItem;
import app.cardetail.CarListFragment;
import app.cardetail.CarSearchFragment;
import app.cardetail.DetailSearchFragment;
import app.melvovex.worker.TruckSearchFragment;
import app.usedcar.price.UsedCarDetailFragment;
import app.ui.MakerFragment;

/** Jobs 22-26: used-car search by maker > model > grade, detailed search, sort, marks. */
public class CarSearchTest extends CarCase {

    @Test
    public void searchByMakerModelGradeShowsTheMatchingCars() {
        CarSearch search = openCarSearch();
        CarSearchFragment f = (CarSearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.container);
        // Page 1 of the maker pager, whose tile 1 must be the maker named in the assertion.
        MakerFragment page = makerPage(search, 1);
        assertEquals("현대", page.items.get(1).name);
        click(page.gridView, 1);
        // The model rows arrive asynchronously, so the test waits for a non-empty adapter before
        // picking a model row by its text.
        waitFor("the cars of 현대", () -> f.sectionList.getAdapter() != null && f.sectionAdapter.rows.size() > 0);
        click(f.sectionList, row(f.sectionAdapter, "쏘나타 DN8"));
        // The same list view is reused for the grades. The wait ends only when the first section's
        // name starts with the chosen model, which tells the new rows apart from the model rows
        // still showing.
        waitFor("the grades of 쏘나타 DN8", () -> f.sectionList.getAdapter() != null && f.sectionAdapter.rows.get(0).sectionName.startsWith("쏘나타 DN8"));
        // The breadcrumb joins maker, model family and model with full-width ＞ separators.
        assertEquals("현대＞쏘나타＞쏘나타 DN8", f.carNameText.getText().toString());
        click(f.sectionList, row(f.sectionAdapter, "프리미엄"));
        // Picking a grade starts the car list with no further search tap.
        CarList carList = next(search, CarList.class);
        CarListFragment cars = list(carList);
        assertTrue(cars.cars.size() > 0);
        // Every row's car1 must equal maker, model and grade joined by spaces; a mismatch is
        // reported with the row's own value as the message.
        for (CarItem car : cars.cars) assertTrue(car.car1, car.car1.equals("현대 쏘나타 DN8 프리미엄"));
        // The count text carries the longer path, with the engine step between the model and the
        // grade.
        assertEquals("현대＞쏘나타＞쏘나타 DN8＞쏘나타 DN8 2.0 가솔린＞프리미엄", cars.countText.getText().toString());
        // a seeded photo address shows a picture (the backend's 160x120 placeholder), not the no-image mark
        CarItem shot = cars.cars.stream().filter(c -> !c.carImage.isEmpty()).findFirst().get();
        // getView builds a fresh row for the chosen car so that its ImageView can be watched while
        // the photo loads.
        ImageView photo = cars.carAdapter.getView(cars.cars.indexOf(shot), null, cars.carListView).findViewById(R.id.imageview_carlistrow_image);
        // Polls until the drawable is a bitmap 160 pixels wide, the size of the placeholder named
        // above.
        waitFor("the row's photo", () -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 160);
    }

    @Test
    public void detailedSearchWithMakerAndPriceRangeNarrowsTheList() {
        CarSearch search = openCarSearch();
        // Menu item 1 of the search screen opens the detailed-search form.
        shadowOf(search).clickMenuItem(1);
        DetailSearch detail = next(search, DetailSearch.class);
        DetailSearchFragment form = (DetailSearchFragment) detail.getSupportFragmentManager().findFragmentById(R.id.container);
        form.makerNameButton.performClick();
        SingleList makers = next(detail, SingleList.class);
        waitFor("the makers", () -> makers.listView.getAdapter() != null && makers.listView.getAdapter().getCount() > 0);
        // Row 0 of the maker list is picked; after the return, its name must appear on the maker
        // button.
        click(makers.listView, 0);
        returnTo(detail, makers);
        assertEquals("현대", form.makerNameButton.getText().toString());
        // The two drags move the low and high ends of the range bar; the range is checked through
        // the price text rather than the bar itself.
        drag(form.priceRangeBar, 29, 0, 10);
        drag(form.priceRangeBar, 29, 29, 20);
        assertEquals("1,000만원 ~ 2,000만원", form.priceText.getText().toString());
        form.searchButton.performClick();
        returnTo(search, detail);
        CarListFragment cars = list(next(search, CarList.class));
        // demoCount is the total for this search. It must be positive and below the count shown on
        // the maker's row, which is stripped to its digits first (for example "1,234대" gives
        // 1234).
        assertTrue(cars.demoCount > 0 && cars.demoCount < Integer.parseInt(makers.items.get(0).value.replaceAll("[^0-9]", "")));
        for (CarItem car : cars.cars) {
            // carPrice is a number followed by 만원. Stripping the suffix leaves an int in the same
            // unit as the range, so 1000 to 2000 inclusive matches the slider text.
            int price = Integer.parseInt(car.carPrice.replace("만원", ""));
            assertTrue(car.car1 + " " + price, car.car1.startsWith("현대") && price >= 1000 && price <= 2000);
        }
    }

    @Test
    public void detailedSearchPickersNeedTheChoiceAboveThem() {
        CarSearch search = openCarSearch();
        shadowOf(search).clickMenuItem(1);
        DetailSearch detail = next(search, DetailSearch.class);
        DetailSearchFragment form = (DetailSearchFragment) detail.getSupportFragmentManager().findFragmentById(R.id.container);
        // With no maker chosen, carNameButton only shows a dialog asking for the maker first, and
        // modelNameButton one asking for the car first.
        form.carNameButton.performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("제조사를 먼저 선택하세요."));
        form.modelNameButton.performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("차종을 먼저 선택하세요."));
        // No activity was started, so neither refusal opened a picker.
        assertTrue(shadowOf(detail).peekNextStartedActivity() == null);
    }

    @Test
    public void sortReordersAndMoreLoadsTheNextPage() {
        CarSearch search = openCarSearch();
        CarSearchFragment f = (CarSearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.container);
        // Searching with nothing chosen lists cars unfiltered by the form.
        f.searchButton.performClick();
        CarList carList = next(search, CarList.class);
        CarListFragment cars = list(carList);
        // The first page holds ten rows, and the visible footer offers the next page.
        assertEquals(10, cars.cars.size());
        assertEquals(View.VISIBLE, cars.footerView.getVisibility());
        // Tapping the footer appends the next page to the same list, so the size grows to 20
        // instead of being replaced.
        cars.footerView.performClick();
        waitFor("the second page", () -> cars.cars.size() == 20);

        // Menu item 2 shows the sort choices; amountAscButton sorts by ascending price.
        shadowOf(carList).clickMenuItem(2);
        carList.amountAscButton.performClick();
        // Idling the main looper lets the fragment swap finish before the list is read again.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CarListFragment sorted = list(carList);
        // A new sort builds a new CarListFragment rather than reordering the old one, which is why
        // the reference differs and the size is back to one page of ten.
        assertTrue(sorted != cars);
        waitFor("the sorted list", () -> sorted.cars.size() == 10);
        for (int i = 1; i < sorted.cars.size(); i++) {
            assertTrue(price(sorted.cars.get(i - 1)) <= price(sorted.cars.get(i)));
        }
    }

    /**
     * Maps a row's price to an int for the order check. "상담" (no listed price) counts as
     * Integer.MAX_VALUE and so belongs last; anything else is parsed after stripping 만원, so
     * "1850만원" gives 1850.
     */
    static int price(CarItem car) {
        return car.carPrice.equals("상담") ? Integer.MAX_VALUE : Integer.parseInt(car.carPrice.replace("만원", ""));
    }

    @Test
    public void markingACarAndWritingAMemoAreStoredAndShown() {
        CarSearch search = openCarSearch();
        ((CarSearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.container)).searchButton.performClick();
        CarList carList = next(search, CarList.class);
        CarListFragment cars = list(carList);
        // a car this member has not marked yet; the counters count all of the member's marks
        int i = cars.cars.indexOf(cars.cars.stream().filter(c -> c.zzimYn.equals("N") && c.memoYn.equals("N")).findFirst().get());
        String demoNo = cars.cars.get(i).demoNo;
        // The mark and memo buttons show the member's totals as plain integers, read before
        // anything changes.
        int marks = Integer.parseInt(cars.zzimButton.getText().toString());
        int memos = Integer.parseInt(cars.memoButton.getText().toString());
        // Opening row i's info panel makes helpLayout visible with the per-row actions.
        info(cars, i);
        assertEquals(View.VISIBLE, cars.helpLayout.getVisibility());
        // Marking asks for confirmation, and the row's zzimYn becomes Y only after the server
        // answers, hence the wait.
        cars.helpZzimButton.performClick();
        cars.dialogConfirmButton.performClick();
        waitFor("the mark", () -> cars.cars.get(i).zzimYn.equals("Y"));
        // The mark counter rises by exactly one.
        assertEquals(String.valueOf(marks + 1), cars.zzimButton.getText().toString());
        cars.helpMemoButton.performClick();
        ((EditText) cars.dialogView.findViewById(R.id.edittext_CoDialog_Memo)).setText("토요일 방문 예정");
        cars.dialogConfirmButton.performClick();
        waitFor("the memo", () -> cars.cars.get(i).memoYn.equals("Y"));

        // a new list reads the marks back from the backend
        shadowOf(carList).clickMenuItem(2);
        // The day sort builds a new list fragment, so the values checked below are read from that
        // list, not from the rows changed above.
        carList.daySortButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CarListFragment again = list(carList);
        waitFor("the list again", () -> again.cars.size() > 0);
        // The car is found again by demoNo, since its position may differ under the new sort.
        CarItem car = again.cars.stream().filter(c -> c.demoNo.equals(demoNo)).findFirst().get();
        assertEquals("Y", car.zzimYn);
        assertEquals("토요일 방문 예정", car.memo);
        // The memo counter is read from the new list's button and has risen by one.
        assertEquals(String.valueOf(memos + 1), again.memoButton.getText().toString());
    }

    @Test
    public void aRecreatedCarListKeepsTheChosenSort() {
        CarSearch search = openCarSearch();
        ((CarSearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.container)).searchButton.performClick();
        // The CarList is built from the started intent through a controller that is kept, so the
        // same screen can be recreated below.
        org.robolectric.android.controller.ActivityController<CarList> screen = Robolectric.buildActivity(CarList.class, shadowOf(search).getNextStartedActivity()).setup();
        list(screen.get());
        shadowOf(screen.get()).clickMenuItem(2);
        screen.get().daySortButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The day sort is stored as "31" under Sort in the list fragment's arguments.
        assertEquals("31", list(screen.get()).args.getString("Sort"));
        // a rotation recreates the screen; the list it restores keeps the sort
        screen.recreate();
        // After recreate, screen.get() is a new activity, and the list fragment it restores must
        // still carry that sort code.
        assertEquals("31", list(screen.get()).args.getString("Sort"));
    }

    @Test
    public void truckSearchListsTheTrucksOfTheChosenKind() {
        Main main = startMain();
        // Menu code 1002 on the main screen opens the truck search.
        TruckSearch truck = openMenu(main, "1002", TruckSearch.class);
        TruckSearchFragment f = (TruckSearchFragment) truck.getSupportFragmentManager().findFragmentById(R.id.container);
        // The truck kinds load asynchronously; the condition checks the pager adapter, page 1 and
        // its grid adapter in turn, and && stops at the first one missing.
        waitFor("the truck kinds", () -> f.makerPagerAdapter != null && makerPage(truck, 1) != null
                && makerPage(truck, 1).gridView.getAdapter() != null);
        MakerFragment page = makerPage(truck, 1);
        // Tile 1 of the truck pager must be the cargo category.
        assertEquals("화물", page.items.get(1).name);
        click(page.gridView, 1);
        f.catNameButton.performClick();
        SingleList kinds = next(truck, SingleList.class);
        // More than two uses must be loaded, because row 2 is the one picked.
        waitFor("the uses of 화물", () -> kinds.listView.getAdapter() != null && kinds.items.size() > 2);
        assertEquals("냉동탑차", kinds.items.get(2).title);
        click(kinds.listView, 2);
        returnTo(truck, kinds);
        f.searchButton.performClick();
        CarListFragment cars = list(next(truck, CarList.class));
        assertTrue(cars.cars.size() > 0);
        // Every listed truck is one of the two models named. The count text shows the category and
        // the use joined by ＞.
        for (CarItem car : cars.cars) assertTrue(car.car1, car.car1.contains("포터2") || car.car1.contains("봉고3"));
        assertEquals("화물＞냉동탑차", cars.countText.getText().toString());
    }

    @Test
    public void kbCertifiedListShowsOnlyCertifiedCarsAndANoMatchSearchShowsTheEmptyMessage() {
        Main main = startMain();
        // Menu code 1013 opens the certified list, which uses the same CarListFragment.
        KBCarList kb = openMenu(main, "1013", KBCarList.class);
        CarListFragment cars = list(kb);
        // This list has exactly one header view above its rows.
        assertEquals(1, cars.carListView.getHeaderViewsCount());
        assertTrue(cars.cars.size() > 0);
        // A kbSeq above zero marks a certified car, and every row must have one.
        for (CarItem car : cars.cars) assertTrue(car.car1, car.kbSeq > 0);
        // The count text reads 총 N대, with N taken from demoCount.
        assertEquals("총 " + cars.demoCount + "대", cars.countText.getText().toString());
        cars.goButton.performClick();
        // goButton opens a web page, passed to the started activity as the URL extra.
        assertEquals("http://m.partner.example/jsp/branch_info.jsp", shadowOf(kb).getNextStartedActivity().getStringExtra("URL"));

        shadowOf(kb).clickMenuItem(1);
        DetailSearch detail = next(kb, DetailSearch.class);
        DetailSearchFragment form = (DetailSearchFragment) detail.getSupportFragmentManager().findFragmentById(R.id.container);
        // The detailed form opened from this list starts with the safe-car box already checked.
        assertTrue(form.safeCarCheckBox.isChecked());
        // A search word that matches no car.
        form.searchEditText.setText("없는차종");
        form.searchButton.performClick();
        returnTo(kb, detail);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CarListFragment none = list(kb);
        // The empty layout appears once the new list's answer is in; the list then holds no rows
        // and shows the no-match message.
        waitFor("the empty message", () -> none.emptyLayout.getVisibility() == View.VISIBLE);
        assertEquals(0, none.cars.size());
        assertTrue(texts(none.emptyLayout).contains("조건에 맞는 차량이 없습니다."));
    }

    /** The info button of row i opens the row's action panel. */
    static void info(CarListFragment cars, int i) {
        cars.carAdapter.getView(i, null, cars.carListView).findViewById(R.id.button_CarListFragment_Info).performClick();
    }

    @Test
    public void aListRowOpensTransferCostMarketPriceAndTheWatchedCars() {
        // The role of this login makes the panel's first action the transfer-cost page; the staff
        // login in the last test gets an estimate there instead.
        loginAs("10001", "01012345678", "00001000", "00000000");
        CarSearch search = openCarSearch();
        ((CarSearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.container)).searchButton.performClick();
        CarList carList = next(search, CarList.class);
        CarListFragment cars = list(carList);
        // A car with a listed price is chosen, since the transfer-cost page receives that price as
        // DemoAmt.
        CarItem car = cars.cars.stream().filter(c -> !c.carPrice.equals("상담")).findFirst().get();
        info(cars, cars.cars.indexOf(car));
        assertEquals("이전등록비용", cars.helpMoveAmtButton.getText().toString());
        cars.helpMoveAmtButton.performClick();
        Intent web = shadowOf(carList).getNextStartedActivity();
        assertEquals(WebCommon.class.getName(), web.getComponent().getClassName());
        assertEquals("이전비용", web.getStringExtra("Title"));
        // DemoAmt is the row's price without the 만원 suffix.
        assertEquals(car.carPrice.replace("만원", ""), web.getStringExtra("DemoAmt"));
        cars.helpUsedPriceButton.performClick();
        Intent price = shadowOf(carList).getNextStartedActivity();
        assertEquals(UsedCarDetail.class.getName(), price.getComponent().getClassName());
        // MakerName carries the row's full car1 text.
        assertEquals(car.car1, price.getStringExtra("MakerName"));
        // The market-price screen is built from that intent and must load at least one price
        // section for the car.
        UsedCarDetailFragment prices = (UsedCarDetailFragment) Robolectric.buildActivity(UsedCarDetail.class, price).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor("the car's market prices", () -> prices.sectionAdapter.items.size() > 0);
        // The mark counter button opens the member's watched cars once its request completes,
        // hence the wait before reading the intent.
        cars.zzimButton.performClick();
        waitFor("the watched cars", () -> shadowOf(carList).peekNextStartedActivity() != null);
        assertEquals(CareCar.class.getName(), shadowOf(carList).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCallFromARowDialsThatRowsSellerThoughAnotherRowIsOpenedMeanwhile() {
        CarSearch search = openCarSearch();
        ((CarSearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.container)).searchButton.performClick();
        CarList carList = next(search, CarList.class);
        CarListFragment cars = list(carList);
        CarItem car = cars.cars.get(0);
        // A second car with a different seller phone, so dialing the wrong row's number would be
        // noticed.
        CarItem other = cars.cars.stream().filter(c -> !c.empPhone.equals(car.empPhone)).findFirst().get();
        info(cars, 0);
        cars.helpTelButton.performClick();
        // another row's panel is opened before the call is recorded
        info(cars, cars.cars.indexOf(other));
        // The dialer intent arrives later and must carry the first row's phone, not that of the
        // row whose panel is now open.
        waitFor("the dialer", () -> shadowOf(carList).peekNextStartedActivity() != null);
        assertEquals("tel:" + car.empPhone, shadowOf(carList).getNextStartedActivity().getDataString());
    }

    @Test
    public void forKbStaffARowMakesAnEstimateDraft() {
        // For this login the panel's first action reads as a mobile estimate.
        loginAs("10004", "01044445555", "00004000", "00001000");
        CarSearch search = openCarSearch();
        ((CarSearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.container)).searchButton.performClick();
        CarList carList = next(search, CarList.class);
        CarListFragment cars = list(carList);
        info(cars, 0);
        assertEquals("모바일견적서", cars.helpMoveAmtButton.getText().toString());
        cars.helpMoveAmtButton.performClick();
        // The draft is made on the server before EstimateWrite starts. Its new sequence number is
        // passed as EstimateSeq and must be positive.
        waitFor("the estimate", () -> shadowOf(carList).peekNextStartedActivity() != null);
        Intent estimate = shadowOf(carList).getNextStartedActivity();
        assertEquals(EstimateWrite.class.getName(), estimate.getComponent().getClassName());
        assertTrue(Integer.parseInt(estimate.getStringExtra("EstimateSeq")) > 0);
    }
}
