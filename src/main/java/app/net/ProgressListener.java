package app.net;

/**
 * current is the bytes received so far and total the entity's Content-Length.
 */
public interface ProgressListener {
	public void onProgress( long current, long total );
}
