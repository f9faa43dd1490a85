/*
 * Sends the request for card expiry years and months on its own thread. The reply goes to the
 * owner's yearCallback, which fills both spinner lists.
 */
package app.payment;

import app.image.ImageDownloader;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class CardYearThread extends Thread {
    public final CardPaymentFragment owner;

    public CardYearThread(CardPaymentFragment fragment) {
        super();
        owner = fragment;
    }

    @Override
    public void run() {
        AppCompatActivity activity = owner.activity;
        JSONObject paramObj = new JSONObject();
        ImageDownloader.putJsonValue(paramObj, "isp_CarModel_Q", ImageDownloader.appendParam("", "CardYear"));
        owner.paymentService.sendJsonBody(owner.activity, paramObj.toString(), owner.yearCallback);
    }
}
