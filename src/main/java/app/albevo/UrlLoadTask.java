/*
 * Loads the share URI stored under "uri" in the fragment's params into its WebView.
 */
package app.albevo;

public class UrlLoadTask implements Runnable {
    public final PriviRaGiftFragment owner;

    public UrlLoadTask(PriviRaGiftFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.shareWebView.loadUrl(owner.params.getString("uri"));
    }
}
