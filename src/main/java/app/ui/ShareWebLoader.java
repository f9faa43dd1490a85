package app.ui;

import com.syvanor.mcarman.common.ShareSNS;

/**
 * When run, loads the "Uri" string that ShareSNS.buildShareUrl stored in activity.shareData into
 * activity.webView.
 */
public class ShareWebLoader
implements Runnable
{
	public final ShareSNS activity;

	public void run()
	{
		activity.webView.loadUrl(activity.shareData.getString("Uri"));
	}

	public ShareWebLoader(ShareSNS shareSNS)
	{
		activity = shareSNS;
	}
}
