/*
 * Runnable that loads the "Url" entry of common.params into common.webView.
 */
package app.ui;

import com.syvanor.mcarman.common.WebOnlyCommon;

public class UrlLoader
implements Runnable
{
	public final WebOnlyCommon common;

	public void run()
	{
		common.webView.loadUrl(common.params.getString("Url"));
	}

	public UrlLoader(WebOnlyCommon webOnlyCommon)
	{
		common = webOnlyCommon;
	}
}
