/*
 * Sends the card plan request on its own thread. The reply goes to the owning fragment's
 * planCallback, which in turn starts CardYearThread.
 */
package app.payment;

import app.image.ImageDownloader;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class CardPlanThread extends Thread {
    public final CardPaymentFragment owner;

    public CardPlanThread(CardPaymentFragment fragment) {
        super();
        owner = fragment;
    }

    @Override
    public void run() {
        AppCompatActivity activity = owner.activity;
        JSONObject paramObj = new JSONObject();
        ImageDownloader.putJsonValue(paramObj, "isp_CarModel_Q", ImageDownloader.appendParam("", "CardPlan"));
        owner.paymentService.sendJsonBody(owner.activity, paramObj.toString(), owner.planCallback);
    }
}
