/*
 * Off the main thread, builds the save request for the current row from the values the fragment
 * put into `arguments`, and sends it; saveCallback handles the reply and may start the next save.
 */
package app.albevo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class SaveHistoryThread extends Thread {
    public final DbPriviRaGiftFragment fragment;

    public SaveHistoryThread(DbPriviRaGiftFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        DbPriviRaGiftFragment dbf = this.fragment;
        AppCompatActivity activity = dbf.activity;
        Bundle args = dbf.arguments;
        // The parameter string is chained by appendParam in this order: MobileIdx, ProcID,
        // DealerIdx, Hand. Count is read from the Bundle by its key.
        JSONObject jsonObject = new JSONObject();

        // Request body for isp_DBPriviRaTempSave, built from the current row's values
        app.json.ViewUtils.putJsonFromBundle(args, "Count",
                app.image.ImageDownloader.appendParam(app.image.ImageDownloader.appendParam(app.image.ImageDownloader.appendParam(app.image.ImageDownloader.appendParam("", args.getString("MobileIdx")),
                        args.getString("ProcID")), args.getString("DealerIdx")), args.getString("Hand")), jsonObject,
                "isp_DBPriviRaTempSave");

        this.fragment.apiClient.sendJsonBody(this.fragment.activity, jsonObject.toString(), this.fragment.saveCallback);
    }
}
