/*
 * Thread that posts a history lookup for the view's car. It builds a form from MobileIdx, UUID and
 * CarNo in view.extras and sends it to one of two paths chosen by ItemID, with seqCallback
 * handling the reply.
 */
package app.privira;

import android.os.Bundle;

import com.syvanor.mcarman.privira.PriviRaView;

import okhttp3.FormBody;

/**
 *  사고이력 타입 (ItemID)
 *  30000001 > KB사고이력
 *  20000001 > 유료사고이력
 */

public class PriviRaRequestTask extends Thread {

    public final PriviRaView view;

    public PriviRaRequestTask(PriviRaView view) {
        this.view = view;
    }

    @Override
    public void run() {
        Bundle extras = view.extras;

        // MobileIdx and UUID must be present because trim is called on them; CarNo is sent as
        // stored.
        FormBody params = new FormBody
                .Builder()
                .add("MobileIdx", extras.getString("MobileIdx").trim())
                .add("UUID", extras.getString("UUID").trim())
                .add("CarNo", extras.getString("CarNo"))
                .build();

        // matches with a plain digit pattern is an exact-string test; an ItemID other than these
        // two sends nothing.
        if (view.extras.getString("ItemID").matches("20000001")) {// 유료사고이력
            view.apiClient.sendRequest(view, "/proc/toPriviRa/toPriviRa_MCARMAN.aspx", params, view.seqCallback);
        } else if (view.extras.getString("ItemID").matches("30000001")) {// KB사고이력
            view.apiClient.sendRequest(view, "/proc/toPriviRa/toPriviRa_DBCNS.aspx", params, view.seqCallback);
        }
    }
}
