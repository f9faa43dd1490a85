/*
 * Requests the goods list for the group chosen in PaymentMainFragment and sends the reply to its
 * itemCallback. GroupItemID must already be in arguments; onCreateView sets it before starting
 * this thread.
 */
package app.payment;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.json.ViewUtils;

import org.json.JSONObject;

public class GoodItemThread extends Thread {
    public final PaymentMainFragment owner;

    public GoodItemThread(PaymentMainFragment fragment) {
        super();
        owner = fragment;
    }

    @Override
    public void run() {
        AppCompatActivity activity = owner.activity;
        Bundle arguments = owner.arguments;
        JSONObject paramObj = new JSONObject();
        ViewUtils.putJsonFromBundle(arguments, "GroupItemID", "", paramObj, "isp2_GoodItem_Q");
        owner.paymentService.sendJsonBody(owner.activity, paramObj.toString(), owner.itemCallback);
    }
}
