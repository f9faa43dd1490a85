package app.net;

/**
 * value1 is the bytes received so far and value2 the entity's Content-Length.
 */
public interface ProgressListener {
	public void onProgress( long value1, long value2 );
}
