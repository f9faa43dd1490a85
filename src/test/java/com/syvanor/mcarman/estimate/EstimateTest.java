/*
 * Robolectric tests for the mobile estimates under menu 1018. They drive the list, the write form,
 * the car search, the preview and the share screens through their views and dialogs, then check
 * the effects by querying the backend through ApiClient. The estimatesOf and stored helpers read
 * back an estimate as the server holds it, and open reaches an existing estimate by its title.
 * Some tests point the static ApiClient.port at a silent or unused port to make a request hang or
 * fail; the port is shared by every later call in the process.
 */
package com.syvanor.mcarman.estimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;

import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.ShareSNS;
import com.syvanor.mcarman.history.HistoryCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.estimate.EstimateCarSearchDetailFragment;
import app.estimate.EstimateCarSearchFragment;
import app.estimate.EstimateMainFragment;
import app.estimate.EstimateViewFragment;
import app.estimate.EstimateWriteFragment;
import app.net2.ApiClient;
import app.ui.WebCommonFragment;

/** Jobs 56–60: mobile estimates (menu 1018), against the backend replacement. */
public class EstimateTest extends HistoryCase {

    /**
     * Builds the list query's URI with the member index as the first "|:|"-separated field and two
     * empty fields after it. It returns the array taken from that response, and the first test
     * relies on the estimate it has just saved being element 0.
     */
    static JSONArray estimatesOf(Main main, String mobileIdx) {
        return ApiClient.extractRssArray(ApiClient.fetchJsonObject(ApiClient.buildMobileUri(main, "isp_MobileEstimate_Q", mobileIdx + "|:||:|")));
    }

    /** Member 10001's estimate as stored. */
    static JSONObject stored(Main main, String seq) throws Exception {
        // Always reads member 10001 with seq as the third field; getJSONObject(0) throws if the
        // server returns no row for that seq.
        return ApiClient.extractRssArray(ApiClient.fetchJsonObject(ApiClient.buildMobileUri(main, "isp_MobileEstimateDetail_Q", "10001|:||:|" + seq + "|:|"))).getJSONObject(0);
    }

    /** Taps the estimate titled title in the list (menu 1018) and waits for it on the form. */
    static EstimateWrite open(Main main, String title) {
        EstimateMain list = openMenu(main, "1018", EstimateMain.class);
        EstimateMainFragment estimates = content(list, EstimateMainFragment.class);
        // The list counts as loaded only once the ListView's adapter is a HeaderViewListAdapter
        // wrapping the fragment's own adapter, so items is populated before the search below.
        waitFor("the estimates", () -> estimates.listView.getAdapter() instanceof HeaderViewListAdapter
                && ((HeaderViewListAdapter) estimates.listView.getAdapter()).getWrappedAdapter() == estimates.adapter);
        // Linear search by title; a title that is not in the list ends in an
        // IndexOutOfBoundsException from get, not a clean failure.
        int row = 0;
        while (!estimates.adapter.items.get(row).title.equals(title)) row++;
        estimates.listView.performItemClick(null, row, row);
        EstimateWrite write = next(list, EstimateWrite.class);
        EstimateWriteFragment form = content(write, EstimateWriteFragment.class);
        // The form puts the estimate's title into carNameText once its detail has loaded, which is
        // how the wait knows the right estimate is shown.
        waitFor("the estimate", () -> form.carNameText.getText().toString().equals(title));
        return write;
    }

    @Test
    public void anEstimateIsWorkedOutSavedAndListed() throws Exception {
        autoLogin("01012345678", "1234");
        Main main = startMain();
        EstimateMain list = openMenu(main, "1018", EstimateMain.class);
        EstimateMainFragment estimates = content(list, EstimateMainFragment.class);
        // The -1 opens a new estimate rather than an existing one, so the form first asks how to
        // find the car.
        estimates.openEstimateWrite(-1);
        started(list);
        EstimateWrite write = next(list, EstimateWrite.class);
        EstimateWriteFragment form = content(write, EstimateWriteFragment.class);
        // the car by its number
        waitFor("the car dialog", () -> ShadowDialog.getLatestDialog() != null);
        // The dialog's first search button is the search by car number.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_CoDialog_Search1).performClick();
        // The intent that started the search is kept so giveResult can hand the search's result
        // back to the form at the matching request.
        Intent request = started(write);
        EstimateCarSearch search = next(write, EstimateCarSearch.class);
        EstimateCarSearchFragment number = content(search, EstimateCarSearchFragment.class);
        number.carNoEdit.setText("299가3028");
        number.searchButton.performClick();
        EstimateCarSearchDetailFragment found = content(search, EstimateCarSearchDetailFragment.class);
        // Either the car number shows in the detail view or the fragment has already stored DemoNo
        // from the lookup, so this wait passes as soon as either happens.
        waitFor("the car", () -> texts(found.getView()).contains("299가3028") || found.arguments.getString("DemoNo") != null);
        found.confirmButton.performClick();
        waitFor("the draft", search::isFinishing);
        giveResult(write, request, search);
        // Waits until the form has taken car 300001 from the search result and filled in its sale
        // amount.
        waitFor("the estimate", () -> "300001".equals(form.estimateArgs.getString("DemoNo")) && !form.saleAmtInput.getText().toString().isEmpty());
        // a lower amount: the transfer cost follows it
        form.saleAmtInput.setText("4000000");
        form.calcButton.performClick();
        // Recalculating with 4,000,000 leaves the form's arguments holding that amount and a
        // transfer cost of 280,000.
        waitFor("the new cost", () -> "4000000".equals(form.estimateArgs.getString("SaleAmt")) && "280000".equals(form.estimateArgs.getString("RegiAmt")));
        String seq = form.estimateArgs.getString("EstimateSeq");
        // The server still holds the 4,700,000 the draft started with, so calcButton changes only
        // the form's arguments.
        assertEquals("4700000", stored(main, seq).getString("saleamt"));   // worked out only, not stored
        form.contentInput.setText("성능 좋은 차량입니다.");
        form.confirmButton.performClick();
        waitFor("the save", write::isFinishing);
        JSONArray mine = estimatesOf(main, "10001");
        // After saving, the newest estimate heads the member's list, carries the form's title and
        // has a line1 showing an amount in 원.
        assertEquals(form.estimateArgs.getString("EstimateSeq"), mine.getJSONObject(0).getString("estimateseq"));
        assertEquals(form.carNameText.getText().toString(), mine.getJSONObject(0).getString("title"));
        assertTrue(mine.getJSONObject(0).getString("line1").contains("원"));
        // Only the confirm button writes the recalculated amounts to the server.
        assertEquals("4000000", stored(main, seq).getString("saleamt"));
        assertEquals("280000", stored(main, seq).getString("regiamt"));
    }

    /** A new estimate's car search by number (menu 1018, then the dialog's first button). */
    static EstimateCarSearch carSearch(Main main) {
        EstimateMain list = openMenu(main, "1018", EstimateMain.class);
        content(list, EstimateMainFragment.class).openEstimateWrite(-1);
        EstimateWrite write = next(list, EstimateWrite.class);
        content(write, EstimateWriteFragment.class);
        waitFor("the car dialog", () -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_CoDialog_Search1).performClick();
        started(write);
        return next(write, EstimateCarSearch.class);
    }

    /**
     * The back press happens while the car lookup is still waiting for its answer, and the lookup
     * fails only after its screen has gone. The test checks that this late failure neither closes
     * the search nor stops the next lookup.
     */
    @Test
    public void leavingTheCarWhileItsLookupFailsKeepsTheSearch() throws Exception {
        autoLogin("01012345678", "1234");
        EstimateCarSearch search = carSearch(startMain());
        EstimateCarSearchFragment number = content(search, EstimateCarSearchFragment.class);
        number.carNoEdit.setText("299가3028");
        // Port 0 gives a free local port; the 30-second timeout makes accept throw rather than
        // hang if the app never connects.
        try (ServerSocket silent = new ServerSocket(0)) {
            silent.setSoTimeout(30000);
            ApiClient.port = String.valueOf(silent.getLocalPort());
            number.searchButton.performClick();
            EstimateCarSearchDetailFragment found = content(search, EstimateCarSearchDetailFragment.class);
            // the lookup reaches a server that does not answer yet, and the user goes back
            Socket call = silent.accept();
            search.onBackPressed();
            // Done when the detail fragment is detached and the number fragment is back in the
            // container.
            waitFor("the search again", () -> found.getActivity() == null && search.getSupportFragmentManager().findFragmentById(R.id.container) == number);
            // Closing the socket only now delivers the lookup's failure to a fragment that has
            // already left its activity.
            call.close();   // then the connection drops
        }
        // Every later request in the process uses ApiClient.port, so it is set back before
        // searching again.
        ApiClient.port = "443";
        number.searchButton.performClick();
        EstimateCarSearchDetailFragment again = content(search, EstimateCarSearchDetailFragment.class);
        waitFor("the car", () -> "300001".equals(again.arguments.getString("DemoNo")));
        assertFalse(search.isFinishing());
    }

    /**
     * The car is found first; only the confirm that creates the draft meets a port with nothing to
     * reach. That failure must show the DIALOG_MESSAGE_901 dialog and keep the search open.
     */
    @Test
    public void aDraftThatDoesNotReachTheServerIsReported() throws Exception {
        autoLogin("01012345678", "1234");
        EstimateCarSearch search = carSearch(startMain());
        EstimateCarSearchFragment number = content(search, EstimateCarSearchFragment.class);
        number.carNoEdit.setText("299가3028");
        number.searchButton.performClick();
        EstimateCarSearchDetailFragment found = content(search, EstimateCarSearchDetailFragment.class);
        waitFor("the car", () -> found.arguments.getString("DemoNo") != null);
        ApiClient.port = "1";   // the connection is lost
        found.confirmButton.performClick();
        assertTrue(dialogText().contains(search.getString(R.string.DIALOG_MESSAGE_901)));
        assertFalse(search.isFinishing());
    }

    @Test
    public void anEstimateIsPreviewedSharedAndFaxed() throws Exception {
        // This member's index is 10002, which is what the fax and list queries below ask for.
        autoLogin("01022223333", "2222");
        Main main = startMain();
        EstimateWrite write = open(main, "르노코리아 QM6 RE");
        content(write, EstimateWriteFragment.class).viewButton.performClick();
        // The view button starts the preview activity; the wait ends once an activity start is
        // queued.
        waitFor("the preview", () -> shadowOf(write).peekNextStartedActivity() != null);
        EstimateView view = next(write, EstimateView.class);
        // The preview's web page lives in a WebCommonFragment nested in the child fragment
        // manager, under webcontainer.
        WebCommonFragment web = (WebCommonFragment) content(view, EstimateViewFragment.class).getChildFragmentManager().findFragmentById(R.id.webcontainer);
        // The QM6 estimate is seq 1, and the preview loads its page with that seq.
        assertTrue(url(web).contains("V5/estimate/estimate_view.asp?EstimateSeq=1"));
        shadowOf(view).clickMenuItem(view.shareMenuItem.getItemId());
        ShareSNS share = next(view, ShareSNS.class);
        // The share screen gets the kind, the seq and the title, which is the car name followed by
        // 견적서.
        assertEquals("Estimate", share.shareData.getString("ShareGbn"));
        assertEquals("1", share.shareData.getString("EstimateSeq"));
        assertEquals("르노코리아 QM6 RE 견적서", share.shareData.getString("Title"));
        share.faxButton.performClick();
        waitFor("the fax dialog", () -> share.dialog != null && share.dialog.isShowing());
        ((EditText) share.dialogView.findViewById(R.id.edittext_CoDialog_FaxNo)).setText("031-777-0202");
        // Sends the fax request; the screen closes and shows a toast once the server has answered.
        share.confirmButton.performClick();
        waitFor("the fax answer", share::isFinishing);
        assertEquals("팩스 전송을 요청하였습니다.", ShadowToast.getTextOfLatestToast());
        // The test backend's admin endpoint lists this member's faxes. The number typed as
        // 031-777-0202 is stored as digits only, 0317770202.
        try (InputStream in = new URL(ApiClient.host + "/admin/faxes?MobileIdx=10002").openStream()) {
            String faxes = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(faxes, faxes.contains("\"exportdoc\":\"ExportCarEstimated\"") && faxes.contains("\"faxno\":\"0317770202\""));
        }
    }

    @Test
    public void anEstimateIsDeleted() throws Exception {
        autoLogin("01022223333", "2222");
        Main main = startMain();
        EstimateWrite write = open(main, "기아 모닝 프레스티지");
        // Deleting from the menu first asks for confirmation in a dialog; nothing is removed until
        // its confirm button is tapped.
        shadowOf(write).clickMenuItem(write.deleteItem.getItemId());
        waitFor("the question", () -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("모바일 견적서를 삭제합니다."));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_CoDialog_Confirm).performClick();
        waitFor("the screen to close", write::isFinishing);
        // Searching the raw JSON text is enough here, since the title appears nowhere else in the
        // member's list.
        assertFalse(estimatesOf(main, "10002").toString().contains("기아 모닝 프레스티지"));
    }
}
