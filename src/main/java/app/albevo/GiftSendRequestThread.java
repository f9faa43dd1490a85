/*
 * Builds the gift-send request from the list fragment's shared resultBundle on a worker thread and
 * passes it to the fragment's ApiClient, with giftSendCallback set to receive the reply.
 */
package app.albevo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * Sends isp_DBPriviRaGiftSend off the main thread. giftSendCallback receives the reply and
 * dismisses the progress shown on confirm.
 */
public class GiftSendRequestThread extends Thread {
	public final PriviRaListFragment fragment;
    public GiftSendRequestThread(PriviRaListFragment fragment) {
    	this.fragment = fragment;
    }
    
	@Override
	public void run() {
		AppCompatActivity activity = fragment.activity;
		Bundle args = fragment.resultBundle;
			
		JSONObject reqObject = new JSONObject();		
		// ProcID is filled with the result of appendParam on an empty base string and the
		// MobileIdx that onResume stored in the bundle.
		app.json.ViewUtils.putJsonFromBundle(args, "ProcID", 
				app.image.ImageDownloader.appendParam("", args.getString("MobileIdx")), 
				reqObject, "isp_DBPriviRaGiftSend");
		
		fragment.apiClient.sendJsonBody( 
				fragment.activity, 
        		reqObject.toString(),
        		fragment.giftSendCallback);
	}
}
