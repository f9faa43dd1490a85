/*
 * Checks two consultation screens opened from the drawer. Each screen is a web page with call and
 * consult buttons. page() reaches the WebView two fragment levels down, first the screen's
 * container and then its child webcontainer, and reads the last URL loaded there. The call buttons
 * are checked by the dial intent they start, and the consult buttons by the inquiry page that the
 * next screen loads. The export screen also has a toolbar item that opens a price table, and its
 * model list and price list must line up row for row.
 */
package com.syvanor.mcarman.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.consult.ExportConsult;
import com.syvanor.mcarman.consult.ExportMain;
import com.syvanor.mcarman.consult.ExportPrice;
import com.syvanor.mcarman.consult.JunkConsult;
import com.syvanor.mcarman.consult.JunkMain;

import org.junit.Test;

import app.export.ExportMainFragment;
import app.export.ExportPriceFragment;
import app.export.JunkMainFragment;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;

/** Jobs 39 and 40: export price and consultation (menu 1030), scrap-car consultation (menu 1031). */
public class ConsultTest extends AppCase {

    static String page(AppCompatActivity screen) {
        WebCommonFragment web = (WebCommonFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentById(R.id.webcontainer);
        return shadowOf(web.webView).getLastLoadedUrl();
    }

    @Test
    public void exportPricesCallAndConsultation() {
        ExportMain screen = openMenu(startMain(), "1030", ExportMain.class);
        // The host comes from the backend.url default in AppCase, so this prefix assumes that
        // property is unset.
        assertTrue(page(screen).startsWith("https://localhost/V5/support/export.asp"));
        ExportMainFragment f = (ExportMainFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container);
        f.callButton.performClick();
        // ACTION_DIAL only opens the dialer with the number filled in; no call permission is
        // involved.
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:070-0000-0000", dial.getDataString());
        f.consultButton.performClick();
        ExportConsult consult = next(screen, ExportConsult.class);
        // Only the prefix is fixed; the value after MobileIdx= depends on the member's session.
        assertTrue(page(consult).startsWith("https://localhost/V5/support/export_inquiry.asp?MobileIdx="));

        // the toolbar's price item: every car's export prices over ten years
        screen.onOptionsItemSelected(screen.searchItem);
        ExportPrice prices = next(screen, ExportPrice.class);
        ExportPriceFragment p = (ExportPriceFragment) prices.getSupportFragmentManager().findFragmentById(R.id.container);
        // Both conditions must hold: the adapter is bound and no progress dialog is left.
        waitFor("the export prices", () -> p.priceList.getAdapter() != null && UiUtils.isProgressNull());
        assertEquals("아반떼 AD", p.modelAdapter.items.get(0).modelName);
        assertEquals("2022", p.yearLabel0.getText().toString());
        // An empty price0 means the first year column has no price for this model, while price2
        // does.
        assertEquals("", p.priceAdapter.rows.get(0).price0);
        assertEquals("320", p.priceAdapter.rows.get(0).price2);
        // Seven model rows are laid out, and the seventh price row must end exactly at the model
        // list's bottom, so the two lists have matching heights.
        assertEquals(7, p.modelList.getChildCount());
        assertEquals(p.modelList.getHeight(), p.priceList.getChildAt(6).getBottom());
    }

    @Test
    public void scrapConsultationPageAndCall() {
        JunkMain screen = openMenu(startMain(), "1031", JunkMain.class);
        assertTrue(page(screen).startsWith("https://localhost/V5/support/junk.asp"));
        JunkMainFragment f = (JunkMainFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container);
        f.callButton.performClick();
        assertEquals("tel:070-0000-0000", shadowOf(screen).getNextStartedActivity().getDataString());
        f.consultButton.performClick();
        JunkConsult consult = next(screen, JunkConsult.class);
        assertTrue(page(consult).startsWith("https://localhost/V5/support/junk_inquiry.asp?MobileIdx="));
    }
}
