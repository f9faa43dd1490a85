/*
 * Loads the "uri" string from the controller's args into its webView; WebView requires this call
 * on its UI thread.
 */
package app.ui;

public class LoadUrlTask implements Runnable {
	public final WebCommonFragment controller;

	public LoadUrlTask(WebCommonFragment aController) {
		controller = aController;
	}

	@Override
	public void run() {
		controller.webView.loadUrl(controller.args.getString("uri"));
	}
}
