package app.board.photo;

import app.net.ResultCallback;
import app.net.UploadResult;

/**
 * Loads the downloaded file at url into a photo slot through the owner's PhotoLoadTask once the
 * download reports back. The result itself is not inspected.
 */
public class UrlLoadListener implements ResultCallback
{
	public final BoardWriteFragment owner;
	public final String url;
	
	public UrlLoadListener(BoardWriteFragment owner, String url) 
	{
		this.owner = owner;
		this.url = url;
	}
	
	@Override
	public void onResult(UploadResult result)
	{
		owner.new PhotoLoadTask().execute(new String[]{android.net.Uri.fromFile(new java.io.File(url)).toString()});
	}
}
