/*
 * Runs on a worker thread started from PriviRaListFragment.onResume after MobileIdx is stored,
 * builds the point-total request from the fragment's resultBundle, and sends it with
 * tempSumCallback as the reply handler.
 */
package app.albevo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.image.ImageDownloader;

import org.json.JSONObject;

public class TempSumRequestThread extends Thread {
	public final PriviRaListFragment fragment;
    public TempSumRequestThread(PriviRaListFragment fragment) {
    	this.fragment = fragment;
    }

	@Override
	public void run() {
		AppCompatActivity activity = fragment.activity;
		Bundle args = fragment.resultBundle;

		JSONObject reqObject = ImageDownloader.buildTempSumRequest(args);		
		fragment.apiClient.sendJsonBody( 
				fragment.activity, 
        		reqObject.toString(),
        		fragment.tempSumCallback);
	}
}
