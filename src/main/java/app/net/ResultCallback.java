package app.net;

/**
 * Invoked on the UI thread from onPostExecute, once per task. A failed download passes null.
 */
public interface ResultCallback {
	public void onResult( UploadResult result );
}
