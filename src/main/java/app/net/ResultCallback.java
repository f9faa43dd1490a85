package app.net;

/**
 * Invoked on the UI thread from onPostExecute, once per task.
 */
public interface ResultCallback {
	public void onResult( UploadResult result );
}
