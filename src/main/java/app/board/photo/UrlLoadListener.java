package app.board.photo;

import app.net.ResultCallback;
import app.net.UploadResult;

/**
 * Reloads url through the owner's UrlLoadTask once an upload reports back. The result itself is
 * not inspected.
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
		owner.new UrlLoadTask(null).execute(new String[]{url});
	}
}
