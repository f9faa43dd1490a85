package app.payment;

import app.common.ImageDownloader;

import c.b.c.j_2;

import org.json.JSONObject;

/**
 * Sends the year/month request off the main thread. The reply goes to the owner's yearCallback.
 */
public class CardYearThread extends Thread {
    public final CardPaymentFragment owner;

    public CardYearThread(CardPaymentFragment fragment) {
        super();
        owner = fragment;
    }

    @Override
    public void run() {
        j_2 activity = owner.activity;
        JSONObject paramObj = new JSONObject();
        // The query value is built from the fixed name CardYear.
        ImageDownloader.putJsonValue(paramObj, "isp_CarModel_Q", ImageDownloader.getStringValue("", "CardYear"));
        owner.paymentService.sendJsonBody(owner.activity, paramObj.toString(), owner.yearCallback);
    }
}
