/*
 * Accepts upload progress reports without acting on them, and does not keep the owner argument.
 */
package app.board.photo;

public class ProgressListener implements app.net.ProgressListener
{
	public ProgressListener(BoardWriteFragment owner) {
    }
	
    @Override
	public void onProgress(long current, long total)
	{
	}
	
}
