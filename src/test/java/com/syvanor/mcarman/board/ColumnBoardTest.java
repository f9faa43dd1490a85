/*
 * Follows the column board: its list page loads with the member's index, a column link sent
 * through the bridge replaces the list with the column's page, and the writer link starts a
 * separate web screen with the writer's page URL.
 */
package com.syvanor.mcarman.board;

import static com.syvanor.mcarman.board.DealerBoardTest.loadedUrl;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.WebCommon;

import org.junit.Test;

import app.ui.WebCommonFragment;

/** Job 98: the used-car column list, a column's page and its writer's page. */
public class ColumnBoardTest extends AppCase {

    @Test
    public void columnListOpensAColumnAndItsWriter() {
        // The member index 10003 reappears as MobileIdx in both page URLs checked below.
        loginAs("10003", "01033334444", "00003000", "00000000");
        ColumnBoard columns = openMenu(startMain(), "1035", ColumnBoard.class);
        WebCommonFragment page = (WebCommonFragment) columns.getSupportFragmentManager().findFragmentById(R.id.webcontainer);
        assertEquals("https://localhost/V5/community/column_list.asp?MobileIdx=10003", loadedUrl(page));

        // After the action name the message carries the board id 7 and the index 10003, which both
        // appear in the column URL asserted below.
        page.new JsBridge(columns).setMessage("jscall|@|ColumnBoardView|@|7|@|10003|@||@|");
        waitFor("the column page", () -> columns.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WebCommonFragment);
        WebCommonFragment column = (WebCommonFragment) columns.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("https://localhost/V5/community/column_view.asp?BoardID=7&MobileIdx=10003", loadedUrl(column));

        // The last field, column01, becomes the RegiUser value of the writer page, whose URL goes
        // to the started screen as its URL extra.
        column.new JsBridge(columns).setMessage("jscall|@|ColumnBoardUser|@|7|@||@||@|column01");
        Intent writer = shadowOf(columns).getNextStartedActivity();
        assertEquals(WebCommon.class.getName(), writer.getComponent().getClassName());
        assertEquals("https://m5.mobileweb.example/V5/community/column_writer.asp?RegiUser=column01", writer.getStringExtra("URL"));
    }
}
