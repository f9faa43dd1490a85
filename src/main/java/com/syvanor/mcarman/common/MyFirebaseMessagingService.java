/*
 * Receives push messages and registration tokens for the app. onMessageReceived checks the stored
 * push preference, takes a title, body and optional picture from the data and notification
 * payloads, then either broadcasts to an open message list or posts a notification through
 * showNotification. Where a notification tap leads depends on whether the app is already
 * initialized. onNewToken hands a new token to SendTokenTask, which posts it in the background
 * through the shared ApiClient, with requestCallback consuming the reply.
 */
package com.syvanor.mcarman.common;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.syvanor.mcarman.Intro;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.systemmore.MessageBox;

import app.image.ImageDownloader;
import com.google.firebase.messaging.RemoteMessage;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.net2.ApiClient;
import app.ui.PrefsStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    public PrefsStore settings = null;
    public Bitmap largeIcon = null;
    public ApiClient pushSender = ApiClient.instance;
    /**
     * Reads the token upload's response body and discards it; onFailure does nothing, so a failed
     * upload leaves no trace here.
     */
    public final Callback requestCallback = new Callback() {

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            response.body().string();
            String TAG = ApiClient.host;
        }

        @Override
        public void onFailure(Call call, IOException e) {

        }
    };

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("@@@@", "push");
        settings = new PrefsStore(getApplicationContext());
        // Returns before reading the payload unless the stored push flag is exactly "Y"; any other
        // value suppresses the message entirely.
        if (!settings.getPushYn().equals("Y"))
            return;

        String msg_title = "";
        String msg_body = "";
        String msg_image = "";

        // Data keys are title, msg and image; a missing key yields null, so msg_body and msg_image
        // may be null after this block.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            msg_title = data.get("title");
            msg_body = data.get("msg");
            msg_image = data.get("image");
        }

        // Fallback title used when the data map gave no title; a notification payload below still
        // replaces it.
        if (msg_title == null || msg_title.equals("")) {
            msg_title = "엠카맨 알림";
        }

        // When a notification payload is present, its title and body replace the ones taken from
        // the data map.
        if (remoteMessage.getNotification() != null) {
            msg_title = remoteMessage.getNotification().getTitle();
            msg_body = remoteMessage.getNotification().getBody();
        }

        Bitmap bitmap = null;
        // The picture is fetched on the messaging thread before any notification is built; any
        // failure, such as a bad URL, a network error or an undecodable stream, is only logged and
        // leaves bitmap null, which selects the text style in showNotification.
        try {
            if (msg_image != null) {
                URL url = new URL(msg_image);
                HttpURLConnection conn= (HttpURLConnection)url.openConnection();
                try {
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(is);
                    } finally {
                        is.close();
                    }
                } finally {
                    conn.disconnect();
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
        // largeIcon keeps the same possibly-null bitmap, and both notification branches below pass
        // it as the big picture.
        largeIcon = bitmap;

        // 앱이 실행 중인 상태
        if (MCarManApplication.initialized) {

            // Only the top activity of the most recent task is checked; when it is the message
            // list, that screen gets the MCarManPush broadcast and no notification is posted.
            boolean isRunning = false;

            ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskList = mngr.getRunningTasks(1);
            if (!runningTaskList.isEmpty()) {
                ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskList.iterator().next();
                ComponentName componentName = runningTaskInfo.topActivity;
                if (componentName.getClassName().equals("com.syvanor.mcarman.systemmore.MessageList")) {
                    isRunning = true;
                }
            }

            if (isRunning) {
                Intent intent = new Intent("MCarManPush");
                sendBroadcast(intent);

            } else {
                // Uses the same toolbar keys that MemberList and SectionList read from their
                // extras, plus MsgType set to PUSH.
                Bundle extras = new Bundle();
                extras.putString("MenuSeq", "1040");
                extras.putString("MenuColor", "#689F38");
                extras.putString("MenuColorText", "Light Green");
                extras.putString("MenuSubColor", "#33691E");
                extras.putString("SubTitle", "");
                extras.putString("MenuTitle", "알림메세지");
                extras.putString("MsgType", "PUSH");

                Intent listI = new Intent(this, MessageBox.class);
                // CLEAR_TOP makes an existing MessageBox in the task come forward by finishing the
                // activities above it.
                listI.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                listI.putExtras(extras);
                showNotification(listI, msg_title, msg_body, largeIcon);
            }
        }
        else {
            // When the app is not initialized, the tap launches Intro instead, with From set to
            // Notification in its extras.
            Bundle extras = new Bundle();
            extras.putString("From", "Notification");
            Intent introI = new Intent(this, Intro.class);
            // With SINGLE_TOP added, an Intro already on top receives the intent through
            // onNewIntent instead of being recreated.
            introI.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            introI.putExtras(extras);
            showNotification(introI, msg_title, msg_body, bitmap);
        }

    }

    @Override
    public void onNewToken(String s) {
        String TAG = ApiClient.host;
        // The upload runs on an AsyncTask, so the request is started from a background thread.
        new SendTokenTask().execute(new String[]{s});
    }

    public class SendTokenTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] objects) {
            // The token is the first element of the array passed by onNewToken; the body is built
            // by ImageDownloader, sent with requestCallback, and the returned 0 goes to no
            // post-execute step.
            String token = ((String[])objects)[0];
            JSONObject body = ImageDownloader.buildPushTokenRequest(getApplicationContext(), token);

            pushSender.sendJsonBody(getApplicationContext(), body.toString(), requestCallback);

            return 0;
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param intent intent started when the notification is tapped.
     */
    public final void showNotification(Intent intent, String msg_title, String msg_body, Bitmap largeIcon) {

        // Request code 0 with FLAG_ONE_SHOT lets the pending intent fire once; FLAG_IMMUTABLE
        // keeps its intent from being altered by whoever fires it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder;
        NotificationCompat.Style sytle;

        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        // The large icon is always the app icon; a downloaded picture appears only as the expanded
        // big picture below.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_mcarman);
        notificationBuilder.setLargeIcon(bitmap);
        int rscIcon = R.mipmap.ic_mcarman;
        // Before Lollipop the launcher icon is the small icon; from Lollipop on the dedicated
        // notification drawable is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            rscIcon = R.drawable.ic_notification;
        notificationBuilder.setSmallIcon(rscIcon);
        notificationBuilder.setContentTitle(msg_title);
        notificationBuilder.setContentText(msg_body);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);

        // With a picture, the expanded view shows it with the title and body as summary; without
        // one, the body is shown as expandable text.
        if(largeIcon != null) {
            sytle = new NotificationCompat.BigPictureStyle(notificationBuilder);
            ((NotificationCompat.BigPictureStyle)sytle).setBigContentTitle(msg_title);
            ((NotificationCompat.BigPictureStyle)sytle).setSummaryText(msg_body);
            ((NotificationCompat.BigPictureStyle)sytle).bigPicture(largeIcon);

        } else {
            sytle = new NotificationCompat.BigTextStyle();
            ((NotificationCompat.BigTextStyle)sytle).bigText(msg_body);
        }
        notificationBuilder.setStyle(sytle);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registered before notify so the channel id used by the builder exists on Android 8
            // and later.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "엠카맨",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // A fixed id means each new notification replaces the one currently shown instead of
        // stacking.
        notificationManager.notify(51825000, notificationBuilder.build());
    }
}
