package com.syvanor.mcarman.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.history.HistoryCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.catalog.ui.CatalogCarListFragment;
import app.catalog.ui.CatalogFragment;
import app.catalog.ui.CatalogWriteFragment;
import app.net2.ApiClient;

/** Jobs 49–51: write and save a catalogue, add cars from the list of cars on sale, change a price, see it listed. */
public class CatalogTest extends HistoryCase {

    static JSONArray rss(Main main, String proc, String param) {
        JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(main, proc, param));
        return ApiClient.extractRssArray(json);
    }

    @Test
    public void aCatalogueIsWrittenWithTwoCarsAndListed() throws Exception {
        autoLogin("01012345678", "1234");
        Main main = startMain();
        CatalogMain list = openMenu(main, "1014", CatalogMain.class);
        CatalogFragment catalogs = content(list, CatalogFragment.class);
        catalogs.openCatalogWrite(-1);
        started(list);
        CatalogWrite write = next(list, CatalogWrite.class);
        CatalogWriteFragment form = content(write, CatalogWriteFragment.class);
        // no title: the code's message, nothing saved
        form.saveButton.performClick();
        assertTrue(dialogText().contains(write.getString(R.string.DIALOG_MESSAGE_400)));
        ShadowDialog.getLatestDialog().dismiss();
        // two cars from the list of cars on sale
        form.addDemoButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_CoDialog_Search2).performClick();
        Intent request = started(write);
        CatalogCarList pick = next(write, CatalogCarList.class);
        CatalogCarListFragment cars = content(pick, CatalogCarListFragment.class);
        waitFor("the cars for sale", () -> CatalogCarListFragment.carAdapter.getCount() > 2);
        CatalogCarListFragment.carAdapter.getCarItem(0).selected = "Y";
        CatalogCarListFragment.carAdapter.getCarItem(1).selected = "Y";
        cars.saveButton.performClick();
        waitFor("the cars to be added", pick::isFinishing);
        giveResult(write, request, pick);
        waitFor("the catalogue's cars", () -> CatalogWriteFragment.carAdapter.getCount() == 2);
        // one car's own price (as the price dialog leaves it)
        CatalogWriteFragment.carAdapter.items.get(0).modifyPriceText = "1234";
        form.titleEdit.setText("12월 추천 매물");
        form.saveButton.performClick();
        waitFor("the save", write::isFinishing);
        JSONArray mine = rss(main, "isp_MobileCatalog_Q", "10001|:||:|");
        JSONObject saved = mine.getJSONObject(0);
        assertEquals("12월 추천 매물", saved.getString("title"));
        JSONArray detail = rss(main, "isp_MobileCatalogDetail_Q", "10001|:||:|" + saved.getString("catalogseq") + "|:|");
        assertEquals(2, detail.length());
        assertEquals("1234", detail.getJSONObject(0).getString("catalogprice"));
    }
}
