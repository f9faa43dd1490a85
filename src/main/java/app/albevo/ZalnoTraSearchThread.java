/*
 * Sends the isp_ZalnoTraTempSearch request for DbPriviRaGiftFragment on a worker thread, building
 * it from the owner's arguments bundle and routing the reply to the owner's searchCallback.
 */
package app.albevo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class ZalnoTraSearchThread extends Thread {
	public final DbPriviRaGiftFragment owner;
    public ZalnoTraSearchThread(DbPriviRaGiftFragment owner) {
    	this.owner = owner;
    }
	@Override
	public void run() {
		AppCompatActivity activity = owner.activity;
		Bundle args = owner.arguments;
			
		JSONObject reqObject = new JSONObject();		
		// An empty string is passed for ProcID here, whereas GiftSendRequestThread passes a value
		// derived from MobileIdx.
		app.json.ViewUtils.putJsonFromBundle(args, "ProcID", "", reqObject, "isp_ZalnoTraTempSearch");
		
		owner.apiClient.sendJsonBody( 
				owner.activity, 
        		reqObject.toString(),
        		owner.searchCallback);
	}
}
