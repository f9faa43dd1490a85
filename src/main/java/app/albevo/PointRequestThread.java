/*
 * Background thread that turns the fragment's params bundle into JSON through
 * ImageDownloader.loadJsonObject and sends it with the fragment's ApiClient, leaving the reply to
 * apiCallback.
 */
package app.albevo;

import androidx.appcompat.app.AppCompatActivity;

import app.image.ImageDownloader;

import org.json.JSONObject;

public class PointRequestThread extends Thread {
    public final PriviRaGiftFragment owner;

    public PointRequestThread(PriviRaGiftFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        AppCompatActivity baseActivity = owner.activity;

        // 보낼 데이터 작성하기
        JSONObject jsonSend = ImageDownloader.loadJsonObject(owner.params);

        owner.api.sendJsonBody(owner.activity, jsonSend.toString(), owner.apiCallback);
    }
}
