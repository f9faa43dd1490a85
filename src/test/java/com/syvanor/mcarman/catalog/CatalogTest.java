/*
 * Exercises the mobile catalogues opened from main menu 1014. Tests write a catalogue from the
 * member's cars on sale and from a detailed search, register a new car with its photo straight
 * into a catalogue, remove cars, delete a catalogue, and preview, share and fax one. Each test
 * logs in and drives the screens, then checks the outcome by querying the backend through rss with
 * the same procedure calls the app builds. The form's car list and adapter are static fields of
 * CatalogWriteFragment, and the picker's adapter is a static field of CatalogCarListFragment. The
 * tests therefore read them through the class rather than through a fragment instance.
 */
package com.syvanor.mcarman.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.CarCase;
import com.syvanor.mcarman.carsearch.DetailSearch;
import com.syvanor.mcarman.common.ShareSNS;
import com.syvanor.mcarman.history.HistoryCase;
import com.syvanor.mcarman.photo.PhotoMain;
import com.syvanor.mcarman.photo.PhotoTest;
import com.yalantis.ucrop.UCropActivity;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.cardetail.DetailSearchFragment;
import app.catalog.ui.CatalogCarListFragment;
import app.catalog.ui.CatalogFragment;
import app.catalog.ui.CatalogViewFragment;
import app.catalog.ui.CatalogWriteFragment;
import app.mitavo.MyCarPhotoFragment;
import app.net2.ApiClient;
import app.photo.CameraFragment;
import app.photo.PhotoMainFragment;
import app.ui.WebCommonFragment;

/** Jobs 49–55: mobile catalogues (menu 1014), against the backend replacement. */
public class CatalogTest extends HistoryCase {

    /**
     * Calls a backend procedure and returns its Rss array. The param string joins fields with |:|
     * and starts with the member's index, as in every call below.
     */
    static JSONArray rss(Main main, String proc, String param) {
        JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(main, proc, param));
        return ApiClient.extractRssArray(json);
    }

    /** The showing dialog once it shows message. */
    static void shows(String message) {
        // Polls until the latest dialog is showing and its view tree contains the text; an older
        // dialog with that text does not count once a newer one exists.
        waitFor("the message " + message, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(message));
    }

    /** Taps the foot of the catalogue list (menu 1014): a new catalogue. */
    static CatalogWrite newCatalogue(Main main) {
        CatalogMain list = openMenu(main, "1014", CatalogMain.class);
        ListView rows = content(list, CatalogFragment.class).listView;
        // The last row of the list is the new-catalogue footer, so its view is built through the
        // adapter and clicked.
        rows.getAdapter().getView(rows.getCount() - 1, null, rows).performClick();
        CatalogWrite write = next(list, CatalogWrite.class);
        content(write, CatalogWriteFragment.class);
        return write;
    }

    /** Taps the catalogue titled title in the list and waits for its cars on the form. */
    static CatalogWrite open(Main main, String title) {
        CatalogMain list = openMenu(main, "1014", CatalogMain.class);
        CatalogFragment catalogs = content(list, CatalogFragment.class);
        // The wait ends only when the list's adapter is a HeaderViewListAdapter wrapping the
        // fragment's own adapter, so the items read below belong to it.
        waitFor("the catalogues", () -> catalogs.listView.getAdapter() instanceof HeaderViewListAdapter
                && ((HeaderViewListAdapter) catalogs.listView.getAdapter()).getWrappedAdapter() == catalogs.adapter);
        int row = 0;
        while (!catalogs.adapter.items.get(row).title.equals(title)) row++;
        catalogs.listView.performItemClick(null, row, row);
        CatalogWrite write = next(list, CatalogWrite.class);
        content(write, CatalogWriteFragment.class);
        // Waits until the form lays out at least as many rows as its adapter holds, so getChildAt
        // reaches every car.
        waitFor("the catalogue's cars on screen", () -> CatalogWriteFragment.demoList.getChildCount() > 0
                && CatalogWriteFragment.demoList.getChildCount() >= CatalogWriteFragment.carAdapter.getCount());
        return write;
    }

    @Test
    public void aCatalogueIsWrittenWithTwoCarsAndListed() throws Exception {
        autoLogin("01012345678", "1234");
        Main main = startMain();
        CatalogWrite write = newCatalogue(main);
        CatalogWriteFragment form = content(write, CatalogWriteFragment.class);
        // a new catalogue asks at once where its cars come from: the member's own cars on sale
        ShadowDialog.getLatestDialog().findViewById(R.id.button_CoDialog_Search2).performClick();
        // The started intent is kept so the picker's result can be handed back to the form later.
        Intent request = started(write);
        CatalogCarList pick = next(write, CatalogCarList.class);
        CatalogCarListFragment cars = content(pick, CatalogCarListFragment.class);
        waitFor("the member's cars on sale", () -> CatalogCarListFragment.carAdapter.getCount() > 2);
        // The member's cars in the 광고중 state; every car offered by the picker must be among them.
        String onSale = rss(main, "isp_MyCarSearchResult_Q", "10001|:||:|광고중|:|").toString();
        for (int i = 0; i < CatalogCarListFragment.carAdapter.getCount(); i++) {
            assertTrue(onSale.contains("\"demono\":\"" + CatalogCarListFragment.carAdapter.getCarItem(i).code + "\""));
        }
        // Two cars are selected by setting the flag on the adapter items directly.
        CatalogCarListFragment.carAdapter.getCarItem(0).selected = "Y";
        CatalogCarListFragment.carAdapter.getCarItem(1).selected = "Y";
        cars.saveButton.performClick();
        waitFor("the cars to be added", pick::isFinishing);
        // giveResult passes the picker's result back to the form under the kept request.
        giveResult(write, request, pick);
        waitFor("the catalogue's cars", () -> CatalogWriteFragment.demoList.getChildCount() == 2);
        // a third car, found by a detailed search, joins the same catalogue
        form.addDemoButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_CoDialog_Search1).performClick();
        request = started(write);
        CatalogCarList found = next(write, CatalogCarList.class);
        CatalogCarListFragment search = content(found, CatalogCarListFragment.class);
        // The search source opens a detailed-search form over the picker at once; an empty search
        // is run and the picker shows what it found.
        DetailSearch detailSearch = next(found, DetailSearch.class);
        content(detailSearch, DetailSearchFragment.class).searchButton.performClick();
        CarCase.returnTo(found, detailSearch);
        waitFor("the cars found", () -> CatalogCarListFragment.carAdapter.getCount() > 2);
        // The demoNos already in the catalogue are joined into one string, and the loop skips
        // every found car whose code appears in it.
        String inIt = CatalogWriteFragment.carAdapter.getItemAt(0).demoNo + " " + CatalogWriteFragment.carAdapter.getItemAt(1).demoNo;
        int i = 0;
        while (inIt.contains(CatalogCarListFragment.carAdapter.getCarItem(i).code)) i++;
        CatalogCarListFragment.carAdapter.getCarItem(i).selected = "Y";
        search.saveButton.performClick();
        waitFor("the car to be added", found::isFinishing);
        giveResult(write, request, found);
        waitFor("the catalogue's cars", () -> CatalogWriteFragment.carAdapter.getCount() == 3);
        // the first car's own price, through its price dialog
        CatalogWriteFragment.demoList.getChildAt(0).findViewById(R.id.button_carlistrow_modifyprice).performClick();
        ((EditText) form.modifyView.findViewById(R.id.edittext_CoDialog_ModifyPrice)).setText("1234");
        form.modifyView.findViewById(R.id.button_CoDialog_Confirm).performClick();
        // no title: the code's message, nothing saved
        form.saveButton.performClick();
        shows(write.getString(R.string.DIALOG_MESSAGE_400));
        ShadowDialog.getLatestDialog().dismiss();
        form.titleEdit.setText("12월 추천 매물");
        form.saveButton.performClick();
        // With a title set, the form saves and closes.
        waitFor("the save", write::isFinishing);
        JSONArray mine = rss(main, "isp_MobileCatalog_Q", "10001|:||:|");
        // The new catalogue is expected first in the member's list.
        JSONObject saved = mine.getJSONObject(0);
        assertEquals("12월 추천 매물", saved.getString("title"));
        // The detail procedure takes the catalogue's seq as its third field; it must hold the
        // three cars and the changed price.
        JSONArray detail = rss(main, "isp_MobileCatalogDetail_Q", "10001|:||:|" + saved.getString("catalogseq") + "|:|");
        assertEquals(3, detail.length());
        assertTrue(detail.toString().contains("\"catalogprice\":\"1234\""));
    }

    @Test
    public void aCarIsRegisteredDirectlyWithItsPhotoIntoANewCatalogue() throws Exception {
        autoLogin("01055556666", "5555");            // a power dealer without a dealers row
        // The camera permission is granted up front, because the photo step below takes a picture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Main main = startMain();
        CatalogWrite write = newCatalogue(main);
        // Search4 opens direct registration: a web page in CatalogDemo whose URL names the member
        // and the catalogue type.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_CoDialog_Search4).performClick();
        Intent request = started(write);
        CatalogDemo demo = next(write, CatalogDemo.class);
        String page = URLDecoder.decode(url(content(demo, WebCommonFragment.class)), "UTF-8");
        assertTrue(page, page.contains("V5/catalog/advertise_register.asp") && page.contains("MobileIdx=10005") && page.contains("DemoType=전단지"));

        // the page saves its form, then hands the new car to the app's photo step
        JSONObject saved = ApiClient.fetchJsonObject(ApiClient.buildUri(demo, "V5/catalog/advertise_save.asp", List.of(
                new BasicNameValuePair("MobileIdx", "10005"), new BasicNameValuePair("DemoNo", ""), new BasicNameValuePair("DemoType", "전단지"),
                new BasicNameValuePair("CarNo", "33도3303"), new BasicNameValuePair("GradeCode", "50121"), new BasicNameValuePair("RegYM", "2021-03"),
                new BasicNameValuePair("Km", "52000"), new BasicNameValuePair("DemoAmt", "2650"), new BasicNameValuePair("Gas", "디젤"),
                new BasicNameValuePair("AutoGbn", "오토"), new BasicNameValuePair("Color", "검정"))));
        // The saved car's number comes back in the first row of Rss.
        String demoNo = saved.getJSONArray("Rss").getJSONObject(0).getString("demono");
        // The page's DemoPhoto call to the app is made here through js, with the car's number, and
        // the photo fragment replaces the page.
        js(content(demo, WebCommonFragment.class).webView, "DemoPhoto", demoNo, "");
        MyCarPhotoFragment photos = content(demo, MyCarPhotoFragment.class);
        photos.cameraButton.performClick();
        PhotoMain photo = next(demo, PhotoMain.class);
        PhotoMainFragment pager = (PhotoMainFragment) photo.getSupportFragmentManager().findFragmentById(R.id.container);
        ((CameraFragment) pager.pagerAdapter.getItem(0)).takePictureButton.performClick();
        waitFor("the picture taken", () -> shadowOf(photo).peekNextStartedActivity() != null);
        UCropActivity crop = next(photo, UCropActivity.class);
        // Cropping returns to the photo screen, and its result returns to the registration screen.
        shadowOf(crop).clickMenuItem(UCropActivity.MENU_CROP);
        PhotoTest.returnResult(photo, crop);
        PhotoTest.returnResult(demo, photo);
        // The first photo slot gets a non-empty title once the picture is stored.
        waitFor("the photo in the first slot", () -> !demo.items.get(0).title.isEmpty());
        photos.saveButton.performClick();
        // Saving the photos shows message 215, which is confirmed before going on.
        shows(demo.getString(R.string.DIALOG_MESSAGE_215));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_CoDialog_Confirm).performClick();

        // back on the page, which saves the car into the catalogue; back again to the form
        js(content(demo, WebCommonFragment.class).webView, "DemoSave", demoNo, "");
        // DemoSave makes the screen save the car into a new catalogue, whose seq then appears in
        // its extras.
        waitFor("the car in a new catalogue", () -> !demo.extras.getString("CatalogSeq").isEmpty());
        // Pressing back closes the registration screen, and its result reaches the form under the
        // kept request.
        demo.onBackPressed();
        giveResult(write, request, demo);
        waitFor("the catalogue's car", () -> CatalogWriteFragment.carAdapter.getCount() == 1);
        assertEquals(demoNo, CatalogWriteFragment.carAdapter.getItemAt(0).demoNo);
        // The car's image is its first photo, named after the car's number.
        assertTrue(CatalogWriteFragment.carAdapter.getItemAt(0).imageUrl.endsWith("car" + demoNo + "_1.jpg"));
        // registered for the catalogue only: kept off the cars on sale
        assertTrue(rss(main, "isp_MyCarSearchResult_Q", "10005|:||:|광고보류|:|").toString().contains("\"demono\":\"" + demoNo + "\""));
        // and it opens, with the member as its seller
        assertEquals("정제휴", rss(main, "isp_CarSearchDetail_Q", "10005|:|CarDetail|:|" + demoNo + "|:|").getJSONObject(0).getString("empname"));
    }

    @Test
    public void carsAreRemovedFromACatalogue() throws Exception {
        autoLogin("01022223333", "2222");
        Main main = startMain();
        CatalogWrite write = open(main, "봄맞이 추천 매물");
        CatalogWriteFragment form = content(write, CatalogWriteFragment.class);
        // the last two of its three cars
        assertEquals(3, CatalogWriteFragment.carAdapter.getCount());
        // Row 0 is kept, and rows 1 and 2 are ticked through their select buttons.
        String kept = CatalogWriteFragment.carAdapter.getItemAt(0).demoNo;
        CatalogWriteFragment.demoList.getChildAt(1).findViewById(R.id.button_carlistrow_selectyn).performClick();
        CatalogWriteFragment.demoList.getChildAt(2).findViewById(R.id.button_carlistrow_selectyn).performClick();
        // Ticked rows are removed with an animation, so the adapter count is polled.
        form.deleteDemoButton.performClick();
        waitFor("the rows to slide away", () -> CatalogWriteFragment.carAdapter.getCount() == 1);
        assertEquals(kept, CatalogWriteFragment.carAdapter.getItemAt(0).demoNo);
        // The backend must show only the kept car left in catalogue 1 of this member.
        JSONArray left = rss(main, "isp_MobileCatalogDetail_Q", "10002|:||:|1|:|");
        assertEquals(1, left.length());
        assertEquals(kept, left.getJSONObject(0).getString("demono"));
        // the blank row below the cars opens nothing
        CatalogWriteFragment.demoList.performItemClick(null, 1, 1);
        // No activity starts for that blank row.
        assertEquals(null, shadowOf(write).peekNextStartedActivity());
    }

    @Test
    public void aCatalogueIsDeleted() throws Exception {
        autoLogin("01022223333", "2222");
        Main main = startMain();
        CatalogWrite write = open(main, "지난달 전단지");
        // the same catalogue opened once more, as on the member's other phone
        CatalogWrite other = open(main, "지난달 전단지");
        // The delete menu item asks first; confirming deletes on the server and closes this form.
        shadowOf(write).clickMenuItem(write.deleteItem.getItemId());
        shows("모바일 전단지를 삭제합니다.");
        ShadowDialog.getLatestDialog().findViewById(R.id.button_CoDialog_Confirm).performClick();
        waitFor("the screen to close", write::isFinishing);
        assertFalse(rss(main, "isp_MobileCatalog_Q", "10002|:||:|").toString().contains("지난달 전단지"));
        // there it is gone already: the server refuses, and that form stays open
        shadowOf(other).clickMenuItem(other.deleteItem.getItemId());
        shows("모바일 전단지를 삭제합니다.");
        ShadowDialog.getLatestDialog().findViewById(R.id.button_CoDialog_Confirm).performClick();
        // Waits for either outcome, so a form that closes by mistake fails the assertion below
        // rather than timing out.
        waitFor("the answer", () -> other.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        assertFalse(other.isFinishing());
        assertEquals("모바일 전단지를 삭제하지 못했습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCatalogueIsPreviewedSharedAndFaxed() throws Exception {
        autoLogin("01022223333", "2222");
        Main main = startMain();
        CatalogWrite write = open(main, "봄맞이 추천 매물");
        // viewButton opens the preview; its web fragment is found through CatalogViewFragment's
        // child fragment manager.
        content(write, CatalogWriteFragment.class).viewButton.performClick();
        waitFor("the preview", () -> shadowOf(write).peekNextStartedActivity() != null);
        CatalogView view = next(write, CatalogView.class);
        WebCommonFragment web = (WebCommonFragment) content(view, CatalogViewFragment.class).getChildFragmentManager().findFragmentById(R.id.webcontainer);
        // The preview page URL names catalogue 1.
        assertTrue(url(web).contains("V5/catalog/catalog.asp?CatalogSeq=1"));
        // The preview fills SNSImage into its extras after loading, and the wait comes before
        // sharing so the share screen receives it.
        waitFor("what a share shows", () -> view.extras.getString("SNSImage") != null);
        shadowOf(view).clickMenuItem(view.shareItem.getItemId());
        ShareSNS share = next(view, ShareSNS.class);
        // The share screen gets the catalogue's type, seq, title and an image address.
        assertEquals("Catalog", share.shareData.getString("ShareGbn"));
        assertEquals("1", share.shareData.getString("CatalogSeq"));
        assertEquals("봄맞이 추천 매물", share.shareData.getString("Title"));
        assertTrue(share.shareData.getString("SNSImage").startsWith("https://files.example/"));
        share.faxButton.performClick();
        waitFor("the fax dialog", () -> share.dialog != null && share.dialog.isShowing());
        ((EditText) share.dialogView.findViewById(R.id.edittext_CoDialog_FaxNo)).setText("02-555-0101");
        // Confirming requests the fax, shows the request toast and closes the share screen.
        share.confirmButton.performClick();
        waitFor("the fax answer", share::isFinishing);
        assertEquals("팩스 전송을 요청하였습니다.", ShadowToast.getTextOfLatestToast());
        try (InputStream in = new URL(ApiClient.host + "/admin/faxes?MobileIdx=10002").openStream()) {
            String faxes = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The backend's record names the catalogue document, catalogue 1, and the number
            // without its dashes.
            assertTrue(faxes, faxes.contains("\"exportdoc\":\"ExportCarCatalog\"") && faxes.contains("\"refidx\":\"1\"") && faxes.contains("\"faxno\":\"025550101\""));
        }
    }
}
