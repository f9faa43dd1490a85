package com.syvanor.mcarman.board;

import static com.syvanor.mcarman.photo.PhotoTest.form;
import static com.syvanor.mcarman.photo.PhotoTest.openBoard;
import static com.syvanor.mcarman.photo.PhotoTest.openBoardWrite;
import static com.syvanor.mcarman.photo.PhotoTest.takePhoto;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.ui.WebCommonFragment;

/** Job 97: write a dealer-board post with photos and edit it; the checks before a post is saved. */
public class BoardWriteTest extends AppCase {

    /** Taps save and returns the message of the dialog that answers. */
    static String save(BoardWrite write) {
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(write).clickMenuItem(1);
        waitFor("the answer", () -> message(shown) != null);
        return message(shown).getText().toString();
    }

    /** The message of the first alert shown after the first shown dialogs, or null. */
    public static TextView message(int shown) {
        java.util.List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = shown; i < dialogs.size(); i++) {
            TextView text = dialogs.get(i).findViewById(R.id.textview_CoDialog_Message);
            if (text != null) return text;
        }
        return null;
    }

    @Test
    public void writeAPostWithTwoPhotosAndEditIt() {
        DealerBoard board = openBoard();
        // from API 33 the storage write permission is never granted; writing and its photos still open
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BoardWrite write = openBoardWrite(board);
        assertEquals("김딜러", form(write).nameView.getText().toString());
        takePhoto(write, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the crop names its file by the second
        takePhoto(write, 1);
        form(write).titleEdit.setText("SUV 매입합니다");
        form(write).contentEdit.setText("연식 무관, 무사고 SUV 매입합니다.");
        assertEquals("저장되었습니다.", save(write));
        message(0).getRootView().findViewById(R.id.button_CoDialog_Confirm).performClick();
        assertEquals(true, write.isFinishing());

        // the post's page asks to edit it (the new post is the board's third)
        WebCommonFragment page = (WebCommonFragment) board.getSupportFragmentManager().findFragmentById(R.id.webcontainer);
        page.new JsBridge(board).setMessage("jscall|@|DealerBoardModify|@|3");
        BoardWrite edit = next(board, BoardWrite.class);
        waitFor("the post and its two photos", () -> edit.rows.get(0).image != null && edit.rows.get(1).image != null);
        assertEquals("SUV 매입합니다", form(edit).titleEdit.getText().toString());
        assertEquals("", edit.rows.get(2).title);
        form(edit).titleEdit.setText("SUV 매입합니다 (마감)");
        assertEquals("저장되었습니다.", save(edit));

        page.new JsBridge(board).setMessage("jscall|@|DealerBoardModify|@|3");
        BoardWrite again = next(board, BoardWrite.class);
        waitFor("the post", () -> form(again).titleEdit.getText().length() > 0);
        assertEquals("SUV 매입합니다 (마감)", form(again).titleEdit.getText().toString());
    }

    @Test
    public void aPostNeedsATitleAndContent() {
        BoardWrite write = openBoardWrite(openBoard());
        assertEquals("제목을 입력하세요.", save(write));
        form(write).titleEdit.setText("문의");
        assertEquals("내용을 입력하세요.", save(write));
        // a title of spaces passes the screen's check; the server refuses it
        form(write).titleEdit.setText("  ");
        form(write).contentEdit.setText("내용만 있습니다.");
        assertEquals("제목을 입력하세요.", save(write));
    }
}
