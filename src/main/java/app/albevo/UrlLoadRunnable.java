/*
 * Posted to the WebView by ShareResultHandler; loads the share URL that buildShareUri stored under
 * "uri".
 */
package app.albevo;

public class UrlLoadRunnable implements Runnable {
    public final PriviRaRequestFragment fragment;
    public UrlLoadRunnable(PriviRaRequestFragment fragment) { this.fragment = fragment; }
    @Override
    public void run() {
        fragment.webView.loadUrl(fragment.resultBundle.getString("uri"));
    }
}
