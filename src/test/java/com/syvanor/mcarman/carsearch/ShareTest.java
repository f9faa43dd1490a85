/*
 * Checks the share screen reached from a car's detail page and its catalogue variant. Each share
 * button loads a share page in the WebView, and the test inspects that page's URL. What the page
 * does next is simulated by calling the WebView client and the JavaScript bridge directly. The sms
 * and mailto schemes become an outgoing intent or a toast, a copied link lands on the clipboard,
 * and fax requests are checked against the backend's record of faxes for the member.
 */
package com.syvanor.mcarman.carsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.ShareSNS;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.cardetail.CarListFragment;
import app.net2.ApiClient;

/** Job 30: sharing a car (SMS, URL copy) and a document by fax. */
public class ShareTest extends CarCase {

    /**
     * Opens the first car of the full list, then detail menu item 3, which starts the share
     * screen.
     */
    static ShareSNS shareFromADetail() {
        CarList carList = CarDetailTest.allCars();
        CarListFragment cars = list(carList);
        CarDetail detail = CarDetailTest.open(carList, cars, 0);
        shadowOf(detail).clickMenuItem(3);
        return next(detail, ShareSNS.class);
    }

    /** Taps a share button and waits until the share page for it is loaded. */
    static String tap(ShareSNS share, android.view.View button) {
        button.performClick();
        // The page loads after the click, so the method waits for a loaded URL and returns the
        // last one.
        waitFor("the share page", () -> shadowOf(share.webView).getLastLoadedUrl() != null);
        return shadowOf(share.webView).getLastLoadedUrl();
    }

    @Test
    public void shareACarBySmsAndByCopyingItsAddress() throws Exception {
        ShareSNS share = shareFromADetail();
        // A car's share starts with the fax button disabled; the catalogue variant below is the
        // one that sends faxes.
        assertTrue(!share.faxButton.isEnabled());
        String page = tap(share, share.smsButton);
        // The SMS page URL carries the share type, the send type, the car's DemoNo from shareData
        // and an https image address.
        assertTrue(page, page.contains("/v5/share/share.asp?ShareGbn=Demo&") && page.contains("SendGbn=SMS")
                && page.contains("DemoNo=" + share.shareData.getString("DemoNo")) && page.contains("SNSImage=https"));
        // the share page hands the message over to the SMS app
        shadowOf(share.webView).getWebViewClient().shouldOverrideUrlLoading(share.webView, "sms:?body=%EC%97%A0%EC%B9%B4%EB%A7%A8");
        Intent sms = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:?body=%EC%97%A0%EC%B9%B4%EB%A7%A8", sms.getDataString());
        // Handing the message to the SMS app also closes the share screen.
        assertTrue(share.isFinishing());

        ShareSNS again = shareFromADetail();
        assertTrue(tap(again, again.urlButton).contains("SendGbn=URLLink"));
        // The bridge registered as PBApp is invoked by reflection through setMessage. The message
        // splits its fields with |@|: a call marker, the action URLLink and the link itself.
        Object bridge = shadowOf(again.webView).getJavascriptInterface("PBApp");
        // the page calls the app on the WebView's background thread, not on the UI thread
        Thread script = new Thread(() -> {
            try {
                bridge.getClass().getMethod("setMessage", String.class).invoke(bridge, "jscall|@|URLLink|@|https://m.mcarman.example/s/300001");
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        script.start();
        // join makes sure the bridge call has returned before waiting for the dialog, which is
        // shown on the UI thread.
        script.join();
        waitFor("the copied address", () -> again.dialog != null && again.dialog.isShowing());
        ClipboardManager clipboard = (ClipboardManager) again.getSystemService(Context.CLIPBOARD_SERVICE);
        // The link goes to the clipboard and is also shown in the dialog; confirming closes the
        // screen.
        assertEquals("https://m.mcarman.example/s/300001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(texts(again.dialogView).contains("https://m.mcarman.example/s/300001"));
        again.confirmButton.performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void aMailShareOnADeviceWithoutAMailAppSaysSoAndStays() {
        ShareSNS share = shareFromADetail();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);    // no app takes mailto:
        shadowOf(share.webView).getWebViewClient().shouldOverrideUrlLoading(share.webView, "mailto:?subject=%EC%97%A0%EC%B9%B4%EB%A7%A8");
        assertEquals("메일을 보낼 수 있는 앱이 없습니다.", ShadowToast.getTextOfLatestToast());
        // With no app to take the mail, the screen only shows a toast and stays open.
        assertTrue(!share.isFinishing());
    }

    /** ShareSNS as the catalogue view opens it (ShareGbn Catalog): a car's own share has no fax. */
    static ShareSNS shareCatalog() {
        // Every extra the screen reads is supplied, left blank where a catalogue has none.
        Bundle b = new Bundle();
        b.putString("MenuTitle", "모바일전단지");
        b.putString("MenuColor", "#689F38");
        b.putString("ShareGbn", "Catalog");
        b.putString("EstimateSeq", "");
        b.putString("CatalogSeq", "7");
        b.putString("DemoNo", "");
        b.putString("Title", "한빛모터스 추천매물");
        b.putString("CarName", "");
        b.putString("SNSImage", "");
        b.putString("SendGbn", "");
        return Robolectric.buildActivity(ShareSNS.class, new Intent().putExtras(b)).setup().get();
    }

    static void fax(ShareSNS share, String number) {
        // Opens the fax dialog, types the number and confirms, then waits for the screen to
        // finish. The first test call shows that an empty number also finishes it, with a refusal
        // toast.
        share.faxButton.performClick();
        waitFor("the fax dialog", () -> share.dialog != null && share.dialog.isShowing());
        ((EditText) share.dialogView.findViewById(R.id.edittext_CoDialog_FaxNo)).setText(number);
        share.confirmButton.performClick();
        waitFor("the fax answer", () -> share.isFinishing());
    }

    static String faxesOf(String mobileIdx) throws Exception {
        // Reads the backend's record of faxes for a member as raw JSON text; no faxes read as [].
        try (InputStream in = new URL(ApiClient.host + "/admin/faxes?MobileIdx=" + mobileIdx).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void faxIsRecordedAndAFaxWithoutANumberIsRefused() throws Exception {
        loginAs("10001", "01012345678", "00001000", "00000000");
        startMain();
        // An empty number is refused with a toast, and nothing is recorded for the member.
        fax(shareCatalog(), "");
        assertEquals("팩스번호를 확인해 주세요.", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", faxesOf("10001"));

        fax(shareCatalog(), "02-555-0199");
        assertEquals("팩스 전송을 요청하였습니다.", ShadowToast.getTextOfLatestToast());
        String faxes = faxesOf("10001");
        // The recorded fax names the catalogue document, catalogue 7, and the number with its
        // dashes removed.
        assertTrue(faxes, faxes.contains("\"exportdoc\":\"ExportCarCatalog\"") && faxes.contains("\"refidx\":\"7\"")
                && faxes.contains("\"faxno\":\"025550199\""));
    }
}
