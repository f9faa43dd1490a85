/*
 * On its own thread, builds a request JSON from the fragment's activity and serverData, then sends
 * it through serverApi with memberInfoCallback for the reply. These fields are read only when the
 * thread runs.
 */
package app.ui;

import com.syvanor.mcarman.common.NavigationFragment;

import app.image.ImageDownloader;

import org.json.JSONObject;

public class NavigationFetchThread
extends Thread
{
	public final NavigationFragment fragment;

	@Override
	public void run()
	{
		JSONObject json = ImageDownloader.buildRequestJson(
			fragment.activity,
			fragment.serverData);
		fragment.serverApi.sendJsonBody(
			fragment.activity,
			json.toString(),
			fragment.memberInfoCallback);
	}

	public NavigationFetchThread(NavigationFragment fragment)
	{
		super();
		this.fragment = fragment;
	}
}
