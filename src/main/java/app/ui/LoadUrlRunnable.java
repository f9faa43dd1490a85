/*
 * Loads the string stored under "uri" in the host fragment's arguments into its WebView.
 */
package app.ui;

public class LoadUrlRunnable implements Runnable {
    public final CarInfoWebFragment host;

    public LoadUrlRunnable(CarInfoWebFragment host)
    {
        this.host = host;
    }

    @Override
    public void run()
    {
        this.host.webView.loadUrl(this.host.arguments.getString("uri"));
    }
}
