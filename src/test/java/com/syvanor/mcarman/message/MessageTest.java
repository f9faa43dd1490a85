/*
 * Tests the messaging screens end to end. Drawer menus open a MessageBox showing a
 * MessageBoxFragment, and a row leads to a MessageList showing a MessageListFragment. Whatever the
 * app sends or deletes is read back from the backend through Screens.api, so each check covers
 * storage as well as the screen. The box, conversation, loaded and send helpers wrap the load
 * waits the tests share. The push tests call MyFirebaseMessagingService directly and inspect the
 * notification it posts, with the running task set through the ActivityManager shadow to choose
 * which screen counts as in front.
 */
package com.syvanor.mcarman.message;

import static com.syvanor.mcarman.message.Screens.api;
import static com.syvanor.mcarman.message.Screens.confirm;
import static com.syvanor.mcarman.message.Screens.dialogMessage;
import static com.syvanor.mcarman.message.Screens.get;
import static com.syvanor.mcarman.message.Screens.row;
import static com.syvanor.mcarman.message.Screens.shown;
import static com.syvanor.mcarman.message.Screens.shows;
import static com.syvanor.mcarman.message.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.google.firebase.messaging.RemoteMessage;
import com.syvanor.mcarman.AppCase;
import com.syvanor.mcarman.Intro;
import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.MCarManApplication;
import com.syvanor.mcarman.common.MyFirebaseMessagingService;
import com.syvanor.mcarman.systemmore.MessageBox;
import com.syvanor.mcarman.systemmore.MessageList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.mitavo.MessageBoxAdapter;
import app.mitavo.MessageBoxFragment;
import app.mitavo.MessageListFragment;
import app.mitavo.MessageSearchFragment;
import app.ui.PrefsStore;
import app.ui.UiUtils;

/** Jobs 7, 8, 79-81: message boxes, conversations, member search, the push token and received pushes. */
public class MessageTest extends AppCase {

    /** Opens a message box from Main's drawer (1023 notes, 1038 SMS, 1040 pushes) and waits for its rows. */
    static MessageBoxFragment box(Main main, String code) {
        MessageBox box = openMenu(main, code, MessageBox.class);
        // A box counts as loaded only once its fragment's own adapter is attached to the list,
        // possibly inside a footer wrapper, which Screens.shows unwraps.
        waitFor("the box " + code, () -> shown(box) instanceof MessageBoxFragment
                && shows(((MessageBoxFragment) shown(box)).listView, ((MessageBoxFragment) shown(box)).adapter));
        return shown(box);
    }

    /** Opens the conversation a box row leads to and waits for it. */
    static MessageListFragment conversation(MessageBoxFragment box, String partner) {
        tap(box.listView, partner);
        // next is expected to return the MessageList activity the row tap started.
        return loaded(next(box.activity, MessageList.class));
    }

    /** The conversation once loaded (a new one stays empty and detached). */
    static MessageListFragment loaded(MessageList screen) {
        // Besides the fragment being shown, UiUtils.isProgressNull must hold, so a conversation
        // still fetching is not returned.
        waitFor("the conversation", () -> shown(screen) instanceof MessageListFragment && UiUtils.isProgressNull());
        return shown(screen);
    }

    static boolean holds(MessageListFragment talk, String direction, String text) {
        // Matches both the direction, Send or Receive as these tests use them, and the exact first
        // line; a partial text does not count.
        return talk.adapter.items.stream().anyMatch(m -> m.direction.equals(direction) && m.line1.equals(text));
    }

    static void send(MessageListFragment talk, String text) {
        talk.inputEditText.setText(text);
        talk.sendButton.performClick();
        // Waits for the adapter to be on the list again and to hold the sent line, so a send that
        // never arrives fails here.
        waitFor("the sent message", () -> shows(talk.listView, talk.adapter) && holds(talk, "Send", text));
    }

    @Test
    public void noteSmsAndPushBoxesListTheirMessages() {
        // Each test logs in as a seeded member before startMain, so the boxes load that member's
        // messages.
        loginAs("10003", "01033334444", "00003000", "00000000");
        Main main = startMain();
        MessageBoxFragment notes = box(main, "1023");
        assertEquals("감사합니다. 방문 예약할게요.", item(notes, "박파워").line1);
        MessageBoxFragment sms = box(main, "1038");
        // row throws when no shown row holds the text, so this line is itself the SMS box's check.
        row(sms.listView, "내일 오후 2시 방문 가능합니다.");
        MessageBoxFragment pushes = box(main, "1040");
        assertEquals("관심 조건의 매물 3대가 등록되었습니다.", item(pushes, "엠카맨 알림").line1);
        // newCount is compared as a string; the single push is counted as 1.
        assertEquals("1", item(pushes, "엠카맨 알림").newCount);
    }

    /** The item of the box row that holds text. */
    static MessageBoxAdapter.MessageItem item(MessageBoxFragment box, String text) {
        // getPositionForView turns the visible row back into its adapter position, so the item
        // matches what the screen shows even if the list has scrolled.
        return box.adapter.itemAt(box.listView.getPositionForView(row(box.listView, text)));
    }

    @Test
    public void conversationIsReadAndANoteSentButNotAnEmptyOne() throws Exception {
        loginAs("10004", "01044445555", "00004000", "00001000");
        MessageListFragment talk = conversation(box(startMain(), "1023"), "박파워");
        assertTrue(holds(talk, "Receive", "파워딜러 신청 서류 보완했습니다."));
        int before = talk.adapter.getCount();
        // A send with an empty input must add nothing. The looper is idled first so posted work
        // runs before the counts are compared.
        talk.sendButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, talk.adapter.getCount());
        send(talk, "서류 확인했습니다. 감사합니다.");
        // The backend's list for the partner must now contain the note, so it was stored and not
        // only drawn.
        assertTrue(api("isp_MessageList", "10002|:|NOTE|:|").contains("서류 확인했습니다. 감사합니다."));
    }

    @Test
    public void messagesLeaveTheBoxAndTheConversation() throws Exception {
        loginAs("10006", "01046460006", "00004000", "00000000");
        Main main = startMain();
        MessageBoxFragment sms = box(main, "1038");
        MessageBox screen = (MessageBox) sms.activity;
        // The delete menu item shows a checkbox in each row. The wait makes sure one is visible
        // before it is clicked.
        screen.onOptionsItemSelected(screen.deleteMenuItem);
        waitFor("the delete checks", () -> row(sms.listView, "정제휴").findViewById(R.id.checkbox_singrow_checkdelete).isShown());
        ((CheckBox) row(sms.listView, "정제휴").findViewById(R.id.checkbox_singrow_checkdelete)).performClick();
        sms.deleteButton.performClick();
        confirm();
        // The box had only this conversation, so a count of 0 means the deletion went through; the
        // backend's SMS list is then checked too.
        waitFor("the conversation to leave the box", () -> sms.adapter.getCount() == 0);
        assertFalse(api("isp_MessageList", "10006|:|SMS|:|").contains("정제휴"));

        // The note conversation with the same partner is untouched by the SMS deletion, and single
        // messages are deleted from it next.
        MessageListFragment talk = conversation(box(main, "1023"), "정제휴");
        MessageList list = (MessageList) talk.activity;
        list.onOptionsItemSelected(list.deleteMenuItem);
        waitFor("the delete checks", () -> row(talk.listView, "12월 제휴 실적").findViewById(R.id.checkbox_messagedelete).isShown());
        ((CheckBox) row(talk.listView, "12월 제휴 실적").findViewById(R.id.checkbox_messagedelete)).performClick();
        talk.deleteButton.performClick();
        confirm();
        waitFor("the message to leave", () -> talk.adapter.items.stream().noneMatch(m -> m.line1.contains("12월 제휴 실적")));
        // The talk list is asked for both members' indexes, so only this pair's note history is
        // searched.
        assertFalse(api("isp_MessageTalkList", "10006|:|10005|:|NOTE|:|").contains("12월 제휴 실적"));
    }

    @Test
    public void memberFoundByNameGetsANote() throws Exception {
        loginAs("10003", "01033334444", "00003000", "00000000");
        MessageBox screen = (MessageBox) box(startMain(), "1023").activity;
        screen.onOptionsItemSelected(screen.personMenuItem);
        waitFor("the member search", () -> shown(screen) instanceof MessageSearchFragment);
        MessageSearchFragment search = shown(screen);
        search.searchButton.performClick();
        // An empty name is refused with a dialog instead of a search.
        assertEquals("찾으시는 이름을 입력하세요.", dialogMessage());
        // A partial name is enough to list the member.
        search.nameInput.setText("정제");
        search.searchButton.performClick();
        waitFor("the members found", () -> shows(search.memberListView, search.memberAdapter));
        tap(search.memberListView, "정제휴");
        // Tapping a found member starts the conversation from the box screen itself; its title
        // carries the partner's name.
        MessageListFragment talk = loaded(next(screen, MessageList.class));
        assertEquals("정제휴", talk.titleView.getText().toString());
        send(talk, "안녕하세요, 제휴 상담 부탁드립니다.");
        assertTrue(api("isp_MessageList", "10005|:|NOTE|:|").contains("안녕하세요, 제휴 상담 부탁드립니다."));
    }

    @Test
    public void aNewTokenIsSavedForTheMember() {
        loginAs("10003", "01033334444", "00003000", "00000000");
        // nanoTime makes the token unique to this run, so finding it on the server can only come
        // from this call.
        String token = "fcm-token-" + System.nanoTime();
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(token);
        waitFor("the token on the push server", () -> {
            try {
                // get throws checked exceptions, which this condition lambda wraps as unchecked.
                return get("/admin/pushtokens?mobileidx=10003").contains(token);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** The platform's running task, topped by the given screen. */
    static void topActivity(Class<?> screen) {
        // The ActivityManager shadow reports a single task whose top is screen, so any
        // running-task query sees that screen in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), screen);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** Firebase hands the service a data push. */
    static Notification receive(String title, String text) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling everything first means a null from getNotification below shows that this push
        // posted nothing.
        nm.cancelAll();
        // Only data entries are set: title and msg. A null title is passed through as it is.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("mcarman@fcm.googleapis.com")
                .addData("title", title).addData("msg", text).build());
        // The notification is looked up under the id the service posts with; null if nothing is
        // there.
        return shadowOf(nm).getNotification(51825000);
    }

    @Test
    public void pushWhileTheAppRunsOpensThePushBoxOrReloadsTheConversation() {
        loginAs("10003", "01033334444", "00003000", "00000000");
        startMain();
        // With Main in front, a push posts a notification whose content intent opens MessageBox.
        topActivity(Main.class);
        Notification n = receive("신규 매물", "관심 차량이 등록되었습니다.");
        assertEquals("신규 매물", n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MessageBox.class.getName(), open.getComponent().getClassName());
        // The saved intent is started as a real activity to prove it lands on the push box and
        // lists the push.
        MessageBox box = Robolectric.buildActivity(MessageBox.class, open).setup().get();
        waitFor("the push box", () -> shown(box) instanceof MessageBoxFragment
                && shows(((MessageBoxFragment) shown(box)).listView, ((MessageBoxFragment) shown(box)).adapter));
        row(((MessageBoxFragment) shown(box)).listView, "엠카맨 알림");
        // a push that carries no title shows under the default one
        assertEquals("엠카맨 알림", receive(null, "점검 안내").extras.getString(Notification.EXTRA_TITLE));

        topActivity(MessageList.class);
        // With a conversation in front no notification is posted. A broadcast with action
        // MCarManPush is sent instead, as the next line checks.
        assertNull(receive("쪽지", "새 쪽지가 도착했습니다."));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "MCarManPush".equals(i.getAction())));
    }

    @Test
    public void pushWhileTheAppIsClosedOpensIntroAndNothingWhenPushIsOff() {
        // Clearing MCarManApplication.initialized puts the service into the closed-app case this
        // test covers.
        MCarManApplication.initialized = false;
        PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication());
        prefs.put("pushyn", "Y");
        // The edit is committed before the push so the service's own PrefsStore reads the new
        // pushyn value.
        prefs.editor.commit();
        Notification n = receive("공지", "점검 안내");
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intro.class.getName(), open.getComponent().getClassName());
        // The Intro intent is tagged with From set to Notification.
        assertEquals("Notification", open.getStringExtra("From"));

        prefs.put("pushyn", "N");
        prefs.editor.commit();
        // With pushyn at N the same push posts nothing.
        assertNull(receive("공지", "점검 안내"));
    }
}
