/*
 * Exercises the my-car screens: phone certification before the car list, the per-state tabs of
 * MyCarMain, and registering a car through the web register page plus the app's photo step. It
 * also covers editing photos from a car's detail and the watched cars of CareCar. Login and list
 * reading come from LedgerTest, and startAs gives each member a device id of their own first. The
 * photo helpers drive the real chain of screens: the photo fragment starts PhotoMain, whose camera
 * starts UCropActivity. Each result is handed back through the shadow's receiveResult, child
 * before parent. The camera permission is granted before every test.
 */
package com.syvanor.mcarman.mycar;

import static com.syvanor.mcarman.ledger.LedgerTest.click;
import static com.syvanor.mcarman.ledger.LedgerTest.confirm;
import static com.syvanor.mcarman.ledger.LedgerTest.dialogMessage;
import static com.syvanor.mcarman.ledger.LedgerTest.rows;
import static com.syvanor.mcarman.ledger.LedgerTest.start;
import static com.syvanor.mcarman.ledger.LedgerTest.startMainAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.CarDetail;
import com.syvanor.mcarman.ledger.LedgerTest;
import com.syvanor.mcarman.photo.PhotoMain;
import com.syvanor.mcarman.systemmore.CareCar;
import com.syvanor.mcarman.systemmore.MyCarCert;
import com.syvanor.mcarman.systemmore.MyCarMain;
import com.syvanor.mcarman.systemmore.MyCarRegi;
import com.syvanor.mcarman.systemmore.MyCarWrite;
import com.yalantis.ucrop.UCropActivity;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import app.mitavo.CarCertFragment;
import app.mitavo.CareCarFragment;
import app.mitavo.CertFragment;
import app.mitavo.MyCarListFragment;
import app.mitavo.MyCarMainFragment;
import app.mitavo.MyCarPhotoFragment;
import app.mitavo.MyCarWriteFragment;
import app.net2.ApiClient;
import app.photo.CameraFragment;
import app.photo.PhotoMainFragment;
import app.ui.FragmentTabAdapter;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;

/** Jobs 69-73: "my car" (menus 1016, 1037) and the watched cars (menu 1024), against the backend replacement. */
public class MyCarTest extends AppCase {

    @Before
    public void camera() {
        // Granted before each test so the photo steps open the camera without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Starts the app logged in as the member on a device of their own, so the marks of the device
     * (watched cars) are theirs and the other tests' visitor device stays nobody's.
     */
    static Main startAs(String mobileNo, String pass) {
        // The id is derived from the phone number, e.g. 01012345678 gives phone-of-01012345678, so
        // a member keeps the same device in every test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-of-" + mobileNo);
        return startMainAs(mobileNo, pass);
    }

    static <F extends Fragment> F content(androidx.appcompat.app.AppCompatActivity a) {
        // The caller's declared type chooses F. A wrong guess fails with ClassCastException at the
        // caller's assignment, not here.
        @SuppressWarnings("unchecked") F f = (F) a.getSupportFragmentManager().findFragmentById(R.id.container);
        return f;
    }

    /** The tab of my cars with the given state, loaded. */
    static MyCarListFragment tab(MyCarMain main, String state) {
        MyCarMainFragment f = content(main);
        FragmentTabAdapter tabs = (FragmentTabAdapter) f.viewPager.getAdapter();
        for (int i = 0; i < tabs.getCount(); i++) {
            // Tabs are matched by the SearchGbn argument each list fragment was created with, not
            // by position.
            MyCarListFragment list = (MyCarListFragment) tabs.getItem(i);
            if (state.equals(list.arguments.getString("SearchGbn"))) {
                // The count label starts with the state and a colon only once that tab has loaded,
                // as the all-cars label checked in the certification test shows.
                waitFor("the " + state + " cars", () -> list.countLabel.getText().toString().startsWith(state + ": "));
                return list;
            }
        }
        throw new AssertionError("no tab " + state);
    }

    /** Takes a photo on the photo step and saves the car's photos. */
    static void takePhotoAndSave(Activity host, MyCarPhotoFragment photos) {
        takePhoto(host, photos);
        photos.saveButton.performClick();
        // The save is done when the newest dialog shows DIALOG_MESSAGE_215; confirm then closes
        // it.
        waitFor("the photos saved", () -> dialogMessage().equals(host.getString(R.string.DIALOG_MESSAGE_215)));
        confirm();
    }

    static void takePhoto(Activity host, MyCarPhotoFragment photos) {
        photos.cameraButton.performClick();
        PhotoMain photo = next(host, PhotoMain.class);
        // The camera is page 0 of PhotoMainFragment's pager. Taking a picture leads PhotoMain to
        // start the crop screen, which the wait below detects.
        CameraFragment camera = (CameraFragment) ((PhotoMainFragment) photo.getSupportFragmentManager().findFragmentById(R.id.container)).pagerAdapter.getItem(0);
        camera.takePictureButton.performClick();
        waitFor("the picture taken", () -> shadowOf(photo).peekNextStartedActivity() != null);
        UCropActivity crop = next(photo, UCropActivity.class);
        // Cropping ends UCropActivity. Its result goes to PhotoMain first and PhotoMain's result
        // to the host second, since PhotoMain can only pass on a photo after it has the crop.
        shadowOf(crop).clickMenuItem(UCropActivity.MENU_CROP);
        returnResult(photo, crop);
        returnResult(host, photo);
        // The photo is in when the first slot's delete button shows and the host's first item has
        // a path.
        waitFor("the photo in the first slot", () -> photos.deleteButton01.getVisibility() == View.VISIBLE && getPath(host).length() > 0);
        // the photo shows in its slot within the photo screen; an empty slot has no delete button
        Rect slot = new Rect();
        ((ViewGroup) photos.getView()).offsetDescendantRectToMyCoords(photos.photoView01, slot);
        // With an empty rect, offsetDescendantRectToMyCoords yields the image's top within the
        // screen. Top plus height no greater than the screen height means the whole image is
        // visible, and the second slot stays empty with its delete button INVISIBLE.
        assertTrue(slot.top + photos.photoView01.getHeight() <= photos.getView().getHeight() && photos.deleteButton02.getVisibility() == View.INVISIBLE);
    }

    static String getPath(Activity host) {
        // Only MyCarRegi and MyCarWrite host the photo step; any other host fails the cast. The
        // first item's title holds the photo path, and a null title reads as empty so the wait can
        // test its length.
        List<app.mitavo.CarItem> items = host instanceof MyCarRegi ? ((MyCarRegi) host).items : ((MyCarWrite) host).items;
        return items.get(0).title == null ? "" : items.get(0).title;
    }

    static void returnResult(Activity parent, Activity child) {
        // The result code and intent are read only once the child is finishing. The idle
        // afterwards lets the parent's posted work from the result run.
        waitFor(child.getClass().getSimpleName() + " to finish", child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void verifyThePhoneWithTheTextedCodeAndReachMyCars() {
        Main main = startAs("01033334444", "3333");
        MyCarCert cert = openMenu(main, "1016", MyCarCert.class);
        CarCertFragment card = content(cert);
        // The card is filled with the member's name before certification starts.
        waitFor("the member's card", () -> card.empNameView.getText().toString().equals("이개인"));
        card.certButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CertFragment f = content(cert);
        // A ten-digit number gets DIALOG_MESSAGE_501 at once, with no wait, unlike the server's
        // refusal below.
        f.empHandEdit.setText("0103333444");
        f.requestButton.performClick();
        assertEquals(cert.getString(R.string.DIALOG_MESSAGE_501), dialogMessage());
        confirm();
        // a number the server refuses leaves the request open to try again
        f.empHandEdit.setText("02033334444");
        f.requestButton.performClick();
        waitFor("the refusal", () -> "휴대폰번호를 확인해 주세요.".equals(dialogMessage()));
        confirm();
        assertTrue(f.requestButton.isEnabled());
        f.empHandEdit.setText("01033334444");
        f.requestButton.performClick();
        // CertNo in the fragment's arguments is the issued code. Requiring the progress to be gone
        // too means the request has fully ended.
        waitFor("the texted code", () -> f.arguments.getString("CertNo") != null && UiUtils.isProgressNull());
        assertEquals("", f.certNumberEdit.getText().toString()); // the code goes to the phone; the user types it in
        String code = f.arguments.getString("CertNo");

        // Picks a six-digit code sure to differ from the issued one: 222222 when it is 111111,
        // otherwise 111111.
        f.certNumberEdit.setText(code.equals("111111") ? "222222" : "111111");
        f.certButton.performClick();
        assertEquals(cert.getString(R.string.DIALOG_MESSAGE_503), dialogMessage());
        confirm();

        f.certNumberEdit.setText(code);
        f.certButton.performClick();
        // The right code brings DIALOG_MESSAGE_504. Confirming it starts MyCarMain and finishes
        // the certification screen.
        waitFor("the verification", () -> dialogMessage().equals(cert.getString(R.string.DIALOG_MESSAGE_504)));
        confirm();
        waitFor("my cars to open", () -> shadowOf(cert).peekNextStartedActivity() != null);
        MyCarMain mine = next(cert, MyCarMain.class);
        assertTrue(cert.isFinishing());
        // A member with no cars sees 0 in the all-cars tab.
        assertEquals("전체: 0대", tab(mine, "전체").countLabel.getText().toString());
    }

    @Test
    public void myCarsPerTabAndASoldCarMovesToTheSoldTab() {
        Main main = startAs("01012345678", "1234");
        // Built from the drawer's intent through an ActivityController so the test can pause and
        // resume MyCarMain later.
        ActivityController<MyCarMain> mine = org.robolectric.Robolectric.buildActivity(MyCarMain.class,
                openIntent(main, "1016")).setup();
        MyCarListFragment held = tab(mine.get(), "광고보류");
        // Car 31서7701 starts in the held tab and is absent from the sold tab.
        assertTrue(rows(held.carListView).contains("31서7701"));
        assertTrue(tab(mine.get(), "광고중").countLabel.getText().toString().startsWith("광고중: "));
        assertFalse(rows(tab(mine.get(), "판매완료").carListView).contains("31서7701"));

        click(held.carListView, "31서7701");
        CarDetail detail = next(mine.get(), CarDetail.class);
        // The detail's sale buttons are ready once the demo button offers the held car's action.
        waitFor("the car's sale buttons", () -> detail.myCarDemoButton.getText().toString().equals("광고시작"));
        detail.myCarSaleButton.performClick();
        assertEquals("선택한 차량을 판매완료합니다.", dialogMessage());
        confirm();
        // After the sale is confirmed, the demo button shows the sold state.
        waitFor("the car sold", () -> detail.myCarDemoButton.getText().toString().equals("판매완료"));

        // Pausing and resuming makes the tabs load again, after which the car is listed under sold
        // and no longer under held.
        mine.pause().resume();
        MyCarListFragment sold = tab(mine.get(), "판매완료");
        waitFor("the tabs again", () -> rows(sold.carListView).contains("31서7701"));
        assertFalse(rows(tab(mine.get(), "광고보류").carListView).contains("31서7701"));
    }

    /** The intent menu code opens from Main's drawer. */
    static android.content.Intent openIntent(Main main, String code) {
        // The intent Main starts is taken instead of run, so the caller can build the activity
        // itself.
        main.navigationFragment.openMenu(code);
        waitFor("menu " + code + " to open a screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void registerMyCarThroughThePageAndItsPhotoStepAndSeeItListed() throws Exception {
        Main main = startAs("01012345678", "1234");
        MyCarRegi regi = openMenu(main, "1037", MyCarRegi.class);
        String demoNo = newCarAtThePhotoStep(regi);
        // The page left the photo fragment in the register screen's container, which content
        // returns.
        takePhotoAndSave(regi, content(regi));

        MyCarMain mine = openMenu(main, "1016", MyCarMain.class);
        MyCarListFragment onSale = tab(mine, "광고중");
        String cars = rows(onSale.carListView);
        // The car's model and price from the saved form show in the on-sale row; the row text is
        // the failure message.
        assertTrue(cars, cars.contains("르노코리아 QM6 LE") && cars.contains("1890만원"));
        // Exactly one on-sale item has the new DemoNo and an image named after it, car plus DemoNo
        // plus _1.jpg.
        assertEquals(1, onSale.adapter.items.stream().filter(c -> c.carId.equals(demoNo) && c.imageUrl.contains("car" + demoNo + "_1.jpg")).count());
    }

    @Test
    public void leavingThePhotoStepBeforeItsSaveIsAnsweredStillConfirmsTheSave() throws Exception {
        MyCarRegi regi = openMenu(startAs("01012345678", "1234"), "1037", MyCarRegi.class);
        newCarAtThePhotoStep(regi);
        MyCarPhotoFragment photos = content(regi);
        takePhoto(regi, photos);
        photos.saveButton.performClick();
        regi.onBackPressed(); // the user steps back before the reply comes
        // Although the user left the photo step, the save's reply must still raise its dialog.
        waitFor("the photos saved", () -> dialogMessage().equals(regi.getString(R.string.DIALOG_MESSAGE_215)));
        confirm();
    }

    /** Saves a new car through the register page, which then hands it to the app's photo step; returns its DemoNo. */
    static String newCarAtThePhotoStep(MyCarRegi regi) throws Exception {
        WebCommonFragment page = content(regi);
        waitFor("the register page", () -> shadowOf(page.webView).getLastLoadedUrl() != null);
        String url = shadowOf(page.webView).getLastLoadedUrl();
        // The page is opened for member 10001 and with a DemoType parameter.
        assertTrue(url, url.contains("V5/catalog/advertise_register.asp") && url.contains("MobileIdx=10001") && url.contains("DemoType="));

        // the page saves its form, then calls the app with the new car
        JSONObject saved = ApiClient.fetchJsonObject(ApiClient.buildUri(regi, "V5/catalog/advertise_save.asp", List.of(
                new BasicNameValuePair("MobileIdx", "10001"), new BasicNameValuePair("DemoNo", ""), new BasicNameValuePair("DemoType", "광고"),
                new BasicNameValuePair("CarNo", "77소7007"), new BasicNameValuePair("GradeCode", "50251"), new BasicNameValuePair("RegYM", "2020-05"),
                new BasicNameValuePair("Km", "43000"), new BasicNameValuePair("DemoAmt", "1890"), new BasicNameValuePair("Gas", "LPG"),
                new BasicNameValuePair("AutoGbn", "오토"), new BasicNameValuePair("Color", "흰색"))));
        // errcode 0 marks a successful save. The new car's DemoNo comes from the first row of Rss.
        assertEquals("0", saved.getString("errcode"));
        String demoNo = saved.getJSONArray("Rss").getJSONObject(0).getString("demono");
        // Calls the page's JS bridge as the page itself would: fields joined by |@|, first jscall,
        // then DemoPhoto, then the DemoNo. This moves the register screen to the photo step.
        page.new JsBridge(regi).setMessage("jscall|@|DemoPhoto|@|" + demoNo + "|@|");
        waitFor("the photo step", () -> regi.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MyCarPhotoFragment);
        return demoNo;
    }

    @Test
    public void editMyCarPhotosFromItsDetail() {
        Main main = startAs("01012345678", "1234");
        ActivityController<MyCarMain> mine = org.robolectric.Robolectric.buildActivity(MyCarMain.class, openIntent(main, "1016")).setup();
        click(tab(mine.get(), "광고중").carListView, "255루3645");
        CarDetail detail = next(mine.get(), CarDetail.class);
        waitFor("the car's sale buttons", () -> detail.myCarDemoButton.getText().toString().equals("광고보류"));
        detail.myCarWriteButton.performClick();
        MyCarWrite write = next(detail, MyCarWrite.class);
        MyCarWriteFragment tabs = content(write);
        // The edit screen's pager holds the car info page at 0 and the photo step at 2.
        WebCommonFragment info = (WebCommonFragment) tabs.pagerAdapter.getItem(0);
        waitFor("the car info page", () -> shadowOf(info.webView).getLastLoadedUrl() != null);
        String infoUrl = shadowOf(info.webView).getLastLoadedUrl();
        // The info page is opened for this car's DemoNo.
        assertTrue(infoUrl, infoUrl.contains("V5/mypage/modify_car.asp") && infoUrl.contains("DemoNo=300019"));
        tabs.showPhotoTab();
        // from API 33 the storage write permission is never granted; the camera still opens
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        takePhotoAndSave(write, (MyCarPhotoFragment) tabs.pagerAdapter.getItem(2));

        mine.pause().resume();
        MyCarListFragment onSale = tab(mine.get(), "광고중");
        // After the reload, the car's image URL ends with its first photo's name.
        waitFor("the car with its new photo", () -> onSale.adapter.items.stream().anyMatch(c -> c.carId.equals("300019") && c.imageUrl.endsWith("car300019_1.jpg")));
    }

    @Test
    public void watchedCarsListAndUnmarkOne() {
        Main main = startAs("01077002100", "2100");
        CareCar care = openMenu(main, "1024", CareCar.class);
        CareCarFragment f = content(care);
        // Waits until LedgerTest.idle() holds and the adapter has at least one car.
        waitFor("the watched cars", () -> LedgerTest.idle() && f.carAdapter.items.size() > 0);
        assertTrue(f.carNameText.getText().toString(), f.carNameText.getText().toString().startsWith("전체 : 총 "));
        String before = f.zzimButton.getText().toString();
        int at = -1;
        // Every item is scanned; at keeps the last index with carId 300011, or -1 if there is
        // none.
        for (int i = 0; i < f.carAdapter.items.size(); i++) if (f.carAdapter.items.get(i).carId.equals("300011")) at = i;
        assertTrue("300011 is watched", at >= 0);
        // The row is built directly from the adapter rather than taken from the screen, so its
        // unmark button works even for a row that is not laid out.
        View row = f.carList.getAdapter().getView(at, null, f.carList);
        row.findViewById(R.id.button_carlistrow_zzimdelete).performClick();
        waitFor("the mark removed", () -> !f.zzimButton.getText().toString().equals(before));
        // The count on the watch button drops by exactly one, e.g. 5 becomes 4.
        assertEquals(String.valueOf(Integer.parseInt(before) - 1), f.zzimButton.getText().toString());

        // the 찜 list of the index popup no longer has it
        shadowOf(care).clickMenuItem(0);
        // The popup's 찜 button reloads the fragment with only the watched cars. The looper is
        // idled so the new fragment is in the container.
        care.zzimButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CareCarFragment zzim = content(care);
        waitFor("the 찜 list", () -> LedgerTest.idle() && zzim.carNameText.getText().length() > 0);
        // The label prefix changes from all cars to watched cars, and 300011 is no longer among
        // them.
        assertTrue(zzim.carNameText.getText().toString().startsWith("찜 : 총 "));
        assertFalse(zzim.carAdapter.items.stream().anyMatch(c -> c.carId.equals("300011")));
    }
}
