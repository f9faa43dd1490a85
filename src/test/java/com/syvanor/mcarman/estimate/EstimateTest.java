package com.syvanor.mcarman.estimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.history.HistoryCase;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.estimate.EstimateCarSearchDetailFragment;
import app.estimate.EstimateCarSearchFragment;
import app.estimate.EstimateMainFragment;
import app.estimate.EstimateWriteFragment;
import app.net2.ApiClient;

/** Jobs 56–58: pick the car by number, change the amount and see the cost worked out again, save, see it listed. */
public class EstimateTest extends HistoryCase {

    @Test
    public void anEstimateIsWorkedOutSavedAndListed() throws Exception {
        autoLogin("01012345678", "1234");
        Main main = startMain();
        EstimateMain list = openMenu(main, "1018", EstimateMain.class);
        EstimateMainFragment estimates = content(list, EstimateMainFragment.class);
        estimates.openEstimateWrite(-1);
        started(list);
        EstimateWrite write = next(list, EstimateWrite.class);
        EstimateWriteFragment form = content(write, EstimateWriteFragment.class);
        // the car by its number
        waitFor("the car dialog", () -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_CoDialog_Search1).performClick();
        Intent request = started(write);
        EstimateCarSearch search = next(write, EstimateCarSearch.class);
        EstimateCarSearchFragment number = content(search, EstimateCarSearchFragment.class);
        number.carNoEdit.setText("299가3028");
        number.searchButton.performClick();
        EstimateCarSearchDetailFragment found = content(search, EstimateCarSearchDetailFragment.class);
        waitFor("the car", () -> texts(found.getView()).contains("299가3028") || found.arguments.getString("DemoNo") != null);
        found.confirmButton.performClick();
        waitFor("the draft", search::isFinishing);
        giveResult(write, request, search);
        waitFor("the estimate", () -> "300001".equals(form.estimateArgs.getString("DemoNo")) && !form.saleAmtInput.getText().toString().isEmpty());
        // a lower amount: the transfer cost follows it
        form.saleAmtInput.setText("4000000");
        form.calcButton.performClick();
        waitFor("the new cost", () -> "4000000".equals(form.estimateArgs.getString("SaleAmt")) && "280000".equals(form.estimateArgs.getString("RegiAmt")));
        form.contentInput.setText("성능 좋은 차량입니다.");
        form.confirmButton.performClick();
        waitFor("the save", write::isFinishing);
        JSONArray mine = ApiClient.extractRssArray(ApiClient.fetchJsonObject(ApiClient.buildMobileUri(main, "isp_MobileEstimate_Q", "10001|:||:|")));
        assertEquals(form.estimateArgs.getString("EstimateSeq"), mine.getJSONObject(0).getString("estimateseq"));
        assertTrue(mine.getJSONObject(0).getString("title").endsWith(" 견적서"));
        assertTrue(mine.getJSONObject(0).getString("line1").contains("원"));
    }
}
