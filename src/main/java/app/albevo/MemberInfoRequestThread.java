/*
 * Runs on a worker thread started from PriviRaRequestFragment.onResume after MobileIdx and UUID
 * are stored in resultBundle, builds the member-info request from that bundle, and sends it with
 * memberInfoCallback as the reply handler.
 */
package app.albevo;

import android.os.Bundle;

import app.image.ImageDownloader;

import org.json.JSONObject;

public class MemberInfoRequestThread extends Thread {
	public final PriviRaRequestFragment fragment;
    public MemberInfoRequestThread(PriviRaRequestFragment fragment) {
    	this.fragment = fragment;
    }

	@Override
	public void run() {
		Bundle args = fragment.resultBundle;

		JSONObject reqObject = ImageDownloader.buildMemberInfoRequest(fragment.activity, args);		
		fragment.apiClient.sendJsonBody( 
				fragment.activity, 
        		reqObject.toString(),
        		fragment.memberInfoCallback);
	}
}
