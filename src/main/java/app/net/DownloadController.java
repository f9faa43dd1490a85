/*
 * Downloads one URL to a file on an AsyncTask worker thread, sending a GET or, when form
 * parameters are given, a URL-encoded POST. execute takes the URL as params[0] and the target path
 * as params[1]. Each chunk read is reported through the enclosing controller's progressListener.
 * The UploadResult, or null after an IOException, goes to its resultCallback. The task reads both
 * listeners from the controller when each event fires, so they should be set before execute is
 * called.
 */
package app.net;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The listeners are shared by every DownloadTask created from this controller.
 */
public class DownloadController {

	public class DownloadTask extends AsyncTask<String, Long, UploadResult> {

		public WeakReference<ArrayList<NameValuePair>> postParams;

		private final ArrayList<NameValuePair> heldPostParams;

		public DownloadTask(ArrayList<NameValuePair> _postParams) {
			super();
			// The task keeps its own reference so the list stays reachable until the task runs;
			// a null list sends a GET instead of a POST.
			heldPostParams = _postParams;
			postParams = new WeakReference<ArrayList<NameValuePair>>(_postParams);
		}

		@Override
		public UploadResult doInBackground(String... params) {
			
			HttpEntity httpEntity = null;
			UploadResult result = new UploadResult();
			
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try {
				
				HttpClient httpClient = new DefaultHttpClient();
				
				HttpUriRequest request = null;
				if( postParams.get() == null ) {
					request = new HttpGet(params[0]);
				} else {
					HttpPost httpPost = new HttpPost(params[0]);
					// The pairs are sent as an application/x-www-form-urlencoded body.
					httpPost.setEntity(new UrlEncodedFormEntity(postParams.get()));
					request = httpPost;
				} 
				
				
				HttpResponse httpResponse = httpClient.execute( request );
				httpEntity = httpResponse.getEntity();

				bis = new BufferedInputStream(httpEntity.getContent());
				File file = new File(params[1]);
				// The parent directory must already exist; otherwise createNewFile or
				// FileOutputStream throws an IOException and the task yields null.
				if( ! file.exists()){
					file.createNewFile();
				}
				bos = new BufferedOutputStream(new FileOutputStream(file));
				
				// HttpEntity reports a negative length when it is unknown. The loop reads until
				// the end of the stream either way.
				long length = httpEntity.getContentLength();
				long readLength = 0;
				int n = 0;
				byte[] buf = new byte[4096];
				
				while( (n = bis.read(buf)) != -1 ) {
				    
					readLength += n;
					
					// With full 4096-byte reads, a 10000-byte body reports 4096, 8192, then 10000,
					// each paired with the reported total length.
					publishProgress(new Long[]{readLength, length});

					bos.write(buf, 0, n);
					
				}
				
				bos.flush();
				
			} catch (IOException e) {
				result = null;
			} finally {
				// The output is closed before the input, and each close swallows its own
				// IOException so the second close still runs.
				if( bos != null ) {
					try {
						bos.close();
					} catch (IOException e) { }
				}

				if( bis != null ) {
					try {
						bis.close();
					} catch (IOException e) { }
				} 
			}

			// After an IOException onResult gets null, so the caller can tell the failure apart.
			return result;
		}
		
		@Override
		public void onPostExecute(UploadResult result) {
			if( resultCallback != null ) {
				resultCallback.onResult(result);
			}
		}
		
		@Override
		public void onProgressUpdate(Long... values) {
			// Copying the field to a local means the null check and the call see the same
			// listener, even if the field changes in between.
			ProgressListener listener = progressListener;
			if( listener != null ) {
				listener.onProgress(values[0], values[1]);
			}
		}
	}

	public ResultCallback resultCallback;
	public ProgressListener progressListener;
}
