/*
 * Lets the user create or edit a board post with four photo views, keeping the post fields in the
 * shared params Bundle and each photo slot in the host BoardWrite activity's rows list. On the
 * first view creation a background thread loads the existing post, and ResultHandler then fills
 * the fields and schedules AttachmentLoader downloads for slots that name a file. New photos come
 * from the PhotoMain picker after a permission check; PhotoLoadTask thumbnails them and places
 * each in the first free slot. On each successful upload reply, photoSendCallback moves to the
 * next slot, and when none is left it runs BoardSubmitTask. The reply to that task decides between
 * a success dialog that closes the screen and an error alert.
 */
package app.board.photo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.board.BoardWrite;
import com.syvanor.mcarman.photo.PhotoMain;

import app.mitavo.CarItem;
import app.mitavo.MyCarPhotoOrderFragment;
import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.AlertDialogView;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoardWriteFragment extends Fragment {
	public static final int initialIndex = 0;

	/**
	 * Shared key store for the screen. onCreate replaces it with the fragment arguments,
	 * loadBoardInfo and the tasks write into it (RegiName, BoardTitle, ErrCode, PhotoFilePath and
	 * more), and bindFields and the dialogs read those values back. Every use assumes it is
	 * non-null.
	 */
	public Bundle params = new Bundle();
	
	public AppCompatActivity activity;
	public PrefsStore mobileInfo = null;
	
	public Runnable boardInfoTask;
	/**
	 * Built with the no-argument Handler constructor, so it delivers on the looper of the thread
	 * that constructs the fragment. BoardInfoLoader sends its result here from a background
	 * thread.
	 */
	public ResultHandler handler = new ResultHandler(this);
	
	public ApiClient apiClient = ApiClient.instance;
	/**
	 * Bound to the main looper so that OkHttp callbacks, which arrive on a background thread, can
	 * hand their UI work back to the main thread.
	 */
	public Handler mainHandler = new Handler(Looper.getMainLooper());
	
	public TextView nameView, appKindView;
	public EditText titleEdit, contentEdit;
	
	public ImageButton albumButton, cameraButton, orderButton;
	
	public ImageView photo1View, photo2View, photo3View, photo4View;
	public ImageButton photo1Button, photo2Button, photo3Button, photo4Button;

	/**
	 * Per-instance flag. The first onCreateView loads the post from the server, and later view
	 * recreations for the same instance only rebind from params.
	 */
	public Boolean firstLoad = true;
	
	/**
	 * Holds the fragment only weakly, so a queued message does not keep a discarded fragment
	 * reachable. If the fragment has been collected, the message is dropped.
	 */
	public static class ResultHandler extends Handler {
		public final WeakReference<BoardWriteFragment> fragmentRef;

		public ResultHandler(BoardWriteFragment fragment) {
		    this.fragmentRef = new WeakReference<>(fragment);
		}
		
		public void handleMessage(Message msg) {
			BoardWriteFragment fragment = fragmentRef.get();
			if (fragment!= null) {
		    	// Dismisses, in every branch, the progress that onCreateView showed before the
		    	// load started.
		    	UiUtils.dismissProgressDelayed();
		    	
		   		final int nCount = msg.arg1;
		   		// arg1 follows BoardInfoLoader: a negative value means loading threw, zero means
		   		// the server returned no rows, and any positive count means the post was found.
		   		if (nCount < 0) {
					Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
				}
				else if (nCount == 0) {
					Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
				}
				else {
					fragment.bindFields();
					
					// The loop covers every row but the last, as onResume does. Each slot with a
					// non-empty title gets a loader, staggered by 200 ms per index: for example,
					// slots 0, 1 and 3 start after 0, 200 and 600 ms.
					int imgCount = ((BoardWrite) fragment.activity).rows.size() - 1;
					for (int i = 0; i < imgCount; i++) {
						if (!((BoardWrite) fragment.activity).rows.get(i).title.matches("")) {
							new Handler().postDelayed(new AttachmentLoader(fragment, i), i * 200);
						}
					}
				}
            }
		}
	}
	
	/**
	 * Sends the post itself and is started from photoSendCallback once no photo slot is left to
	 * upload. doInBackground returns 1 when the reply was parsed, 0 for no reply and -1 for a JSON
	 * error.
	 */
	public class BoardSubmitTask extends AsyncTask<String, Void, Integer> {
  		@SuppressWarnings("deprecation")
  		@Override
  		public void onPreExecute() {
  			UiUtils.showProgress(activity);
  	        super.onPreExecute();
  		}

  		public Integer doInBackground(String... arg0) {
  			List<NameValuePair> postData = new ArrayList<>();
			NameValuePair nvp;
			
			// An empty or 0 BoardID selects the insert code IN, and any other value selects the
			// update code UP; for example, BoardID 17 gives UP. With these literal patterns,
			// matches acts as an exact string comparison.
			if (params.getString("BoardID").matches("") || params.getString("BoardID").matches("0")) {
				nvp = new BasicNameValuePair("ecd", "IN");
			}
			else {
				nvp = new BasicNameValuePair("ecd", "UP");
			}
			postData.add(nvp);
			
			nvp = new BasicNameValuePair("BoardClass", "112004");
			postData.add(nvp);

			nvp = new BasicNameValuePair("BoardID", params.getString("BoardID"));
			postData.add(nvp);
    		
			nvp = new BasicNameValuePair("BoardTitle", params.getString("BoardTitle"));
	  		postData.add(nvp);
			
			nvp = new BasicNameValuePair("BoardContent", params.getString("BoardContent"));
	  		postData.add(nvp);
			
			nvp = new BasicNameValuePair("MobileIdx", mobileInfo.getMobileIdx());
	  		postData.add(nvp);

	  		// ImagePaths and ImageOrders are sent as already-built strings, and nothing in this
	  		// class writes them into params.
	  		nvp = new BasicNameValuePair("AttachName", params.getString("ImagePaths"));
	  		postData.add(nvp);

	  		nvp = new BasicNameValuePair("AttachOrder", params.getString("ImageOrders"));
	  		postData.add(nvp);

	  		URI requestUri = ApiClient.buildUri(activity, "V5/Community/Board_A.asp", postData);
  			
	  		try {
	  	  		JSONArray ja = ApiClient.fetchRssArray(requestUri);
	  			// A null or empty reply returns 0 and a JSON error returns -1. onPostExecute shows
	  			// an error message for either case.
	  			if (ja == null || ja.length() == 0) {
		  			return 0;
		  		}
	  			else {
	  				
	  				// Only the first element of the reply is read. A missing errcode or errmsg key
	  				// throws JSONException and yields -1. The values reach onPostExecute through
	  				// params, not through the return value.
	  				JSONObject obj = ja.getJSONObject(0);
	  				
	  				params.putString("ErrCode", obj.getString("errcode"));
	  				
	  				params.putString("ErrMsg", obj.getString("errmsg"));
	  			}
	  		}
	  		catch (JSONException e) {
	  			e.printStackTrace();
	  			return -1;
	  		}
   			
  			return 1;
  		}
  		
  		public void onPostExecute(final Integer success) {
  			UiUtils.dismissProgressDelayed();
  			
  			// Both 0 and -1 lead to the network error alert. For 1, the server's ErrCode decides,
  			// and 0 means success.
  			if (success > 0) {
	  			if (params.getString("ErrCode").matches("0")) {
	  				
	  				// 성공메시지
	  				String message = getResources().getString(R.string.DIALOG_MESSAGE_215);
	  				AlertDialogView dialog = new AlertDialogView(activity, message, params.getString("MenuTitle"), params.getString("MenuColor"), 0);
	  				// dialogListener finishes the activity when this dialog is closed or confirmed
	  				// with message 0, the value passed here.
	  				dialog.listener = dialogListener;
	  			}
	  			else {
	  				// 실패메시지
	  				String errMsg = params.getString("ErrMsg").trim();
	  				UiUtils.showAlertDialog(errMsg, params.getString("MenuTitle"), activity, params.getString("MenuColor"));
	  			}
  			}
  			else {
  				UiUtils.showAlert(ApiClient.networkErrorMessage("BoardSubmit"), activity);
  			}
  			
  			super.onPostExecute(success);
  		}
  	}
	
	/**
	 * Runs on the BoardInfoLoader thread. The request argument is MobileIdx and then BoardID, each
	 * followed by the |:| separator, with null becoming empty; MobileIdx M1 and BoardID 5 give
	 * M1|:|5|:|. Each reply row adds one to the result, and the first row also supplies the header
	 * fields.
	 */
	public static int loadBoardInfo(BoardWriteFragment ctx) throws JSONException {
        StringBuilder sb = new StringBuilder();
        String mobileIdx = ctx.mobileInfo.getMobileIdx();
        sb.append(mobileIdx == null ? "" : mobileIdx).append("|:|");
        sb.append(ctx.params.getString("BoardID") == null ? "" : ctx.params.getString("BoardID")).append("|:|");

        URI uri = ApiClient.buildMobileUri(ctx.activity, "isp_TmBoardInfo_Q", sb.toString());

        JSONArray boardRows = ApiClient.fetchRssArray(uri);
        int nCount = 0;
        if (boardRows != null && boardRows.length() != 0) {
            for (int i = 0; i < boardRows.length(); i++) {
                JSONObject obj = boardRows.getJSONObject(i);

                // AttachURL and AttachName are overwritten on every row. Inside the loop they
                // describe the current row, and after it params holds only the last row's values.
                ViewUtils.putTrimmedJsonString(obj, "attachurl", ctx.params, "AttachURL");
                ViewUtils.putTrimmedJsonString(obj, "attachname", ctx.params, "AttachName");

                if (i == 0) {
                    ViewUtils.putTrimmedJsonString(obj, "reginame", ctx.params, "RegiName");
                    ViewUtils.putTrimmedJsonString(obj, "appkindname", ctx.params, "AppKindName");
                    ViewUtils.putTrimmedJsonString(obj, "boardtitle", ctx.params, "BoardTitle");
                    ViewUtils.putTrimmedJsonString(obj, "boardcontent", ctx.params, "BoardContent");
                }

                // A row becomes a download slot only when it has a URL and its name resolves
                // inside the app's picture directory. The slot's title is the local target path
                // and its subtitle is the URL, which AttachmentLoader later hands to the download.
                // rows must already hold an entry at each index i, because set replaces an entry
                // and does not grow the list.
                if (!ctx.params.getString("AttachURL").matches("")
                        && isInAttachmentDir(ctx.activity, ctx.params.getString("AttachName"))) {
                    String fileName = ctx.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/mcarman/board") + ctx.params.getString("AttachName");

                    CarItem item = new CarItem();
                    item.title = fileName;
                    item.subtitle = ctx.params.getString("AttachURL");
                    ((BoardWrite) ctx.activity).rows.set(i, item);
                }

                nCount++;
            }
        }
        return nCount;
    }

	/**
	 * Appends attachName to base/board with no separator inserted, so /a.jpg resolves to
	 * base/board/a.jpg and passes, while /../../x resolves to base's parent and fails. The
	 * trailing separator in the prefix also rejects sibling directories whose names only begin
	 * with the base name. A null base or name, or a canonicalization error, returns false.
	 */
	private static boolean isInAttachmentDir(AppCompatActivity act, String attachName) {
		File base = act.getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/mcarman");
		if (base == null || attachName == null) {
			return false;
		}
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = new File(base.getPath() + "/board" + attachName).getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		}
		catch (IOException e) {
			return false;
		}
	}
	
	public class PhotoLoadTask extends AsyncTask<String, Void, Bitmap> {
		@Override
  		public void onPreExecute() {
  	        super.onPreExecute();
  		}

  		/**
  		 * Runs off the main thread. The chosen URI is stored in params so that onPostExecute can
  		 * record it as the slot's title. Any failure, including an unreadable image, leaves the
  		 * result null.
  		 */
  		public Bitmap doInBackground(String... filePath) {
  			Bitmap bitmap = null;
  			
  			try {
  				params.putString("PhotoFilePath", filePath[0]);
  				
  				bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), Uri.parse(filePath[0]));
  			    // The thumbnail is scaled and center-cropped to exactly 320 by 240 pixels,
  			    // whatever the proportions of the source.
  			    bitmap = ThumbnailUtils.extractThumbnail(bitmap, 320, 240);
  			    
  			    ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
  			    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bitmapStream);
  			}
  			catch (Exception e) {
  				// 사진로딩실패
  			}
  			
   			return bitmap;
  		}
  		
  		public void onPostExecute(final Bitmap bitmap) {
  			if (bitmap != null) {
  	   			// 비어있는 첫 자리에 사진 넣기
  	  			int freeIndex = -1;
  				// Searches the whole rows list for the first row with no bitmap; with rows 0 and 1
  				// filled and row 2 empty, the photo goes to slot 2.
  				for (int i = 0; i < ((BoardWrite) activity).rows.size(); i++) {
  					if (((BoardWrite) activity).rows.get(i).image == null) {
  						freeIndex = i;
  						break;
  					}
  				}
  				
  				if (freeIndex >= 0) {         			
  					CarItem item = new CarItem();
  	      			item.title = params.getString("PhotoFilePath");
  	      			item.image = bitmap;
  	      			((BoardWrite) activity).rows.set(freeIndex, item);
  				}
  				else {
  					UiUtils.showAlertDialog("선택한 사진이 존재하지 않습니다.", params.getString("MenuTitle"), activity, params.getString("MenuColor"));
  				}
  				
  				// showPhoto draws only indices 0 to 3, so when no slot was free (freeIndex -1)
  				// nothing is drawn after the alert.
  				showPhoto(freeIndex, bitmap);
  			}
  			else {
  				UiUtils.showAlertDialog("선택한 사진이 존재하지 않습니다.", params.getString("MenuTitle"), activity, params.getString("MenuColor"));
  			}
  			
  			super.onPostExecute(bitmap);
  		}
  	}
	
	public View.OnClickListener photoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		// The album and camera buttons differ only in the PhotoGbn value, which openPhotoPicker
		// forwards to the picker. checkPermissions opens the picker at once only when the
		// permissions are already held.
		if (v.getId() == albumButton.getId()) {
				// 앨범버튼
				params.putString("PhotoGbn", "앨범내사진");

				checkPermissions(BoardWriteFragment.this);
			}
			else if (v.getId() == cameraButton.getId()) {
				// 카메라버튼
				params.putString("PhotoGbn", "사진촬영");
				
				checkPermissions(BoardWriteFragment.this);
			}
			else if (v.getId() == orderButton.getId()) {
				// 순서버튼
				Fragment fragment = new MyCarPhotoOrderFragment();
				fragment.setArguments(params);
				
				BoardWrite act = (BoardWrite) activity;
				FragmentManager fragmentManager = act.getSupportFragmentManager();
				FragmentTransaction transaction = ViewUtils.createAnimatedTransaction(fragmentManager, R.anim.slide_in_right,
                        R.anim.slide_out_left, R.anim.slide_in_left,
                        R.anim.slide_out_right);
				transaction.replace(R.id.container, fragment);
				transaction.addToBackStack(null);
				transaction.commit();
				
				// The save and refresh items stay hidden while the order screen is shown.
				act.saveMenuItem.setVisible(false);
				act.refreshMenuItem.setVisible(false);
			}
			else if (v.getId() == photo1Button.getId()) {
				// 사진1삭제버튼
				photo1View.setImageResource(R.drawable.co_noimage_small);
				photo1Button.setVisibility(View.INVISIBLE);
				
				// Slot numbers are zero-based, so the first delete button clears row 0.
				clearPhoto(0);
			}
			else if (v.getId() == photo2Button.getId()) {
				// 사진2삭제버튼
				photo2View.setImageResource(R.drawable.co_noimage_small);
				photo2Button.setVisibility(View.INVISIBLE);
				
				clearPhoto(1);
			}
			else if (v.getId() == photo3Button.getId()) {
				// 사진3삭제버튼
				photo3View.setImageResource(R.drawable.co_noimage_small);
				photo3Button.setVisibility(View.INVISIBLE);
				
				clearPhoto(2);
			}
			else if (v.getId() == photo4Button.getId()) {
				// 사진4삭제버튼
				photo4View.setImageResource(R.drawable.co_noimage_small);
				photo4Button.setVisibility(View.INVISIBLE);
				
				clearPhoto(3);
			}
		}
	};

	// 사진 업로드 응답: 성공하면 다음 사진을 보내고, 다 보냈으면 게시물을 등록한다
	public final Callback photoSendCallback = new Callback() {
		@Override
		public void onResponse(Call call, Response response) throws IOException {
			// The body is read once, on OkHttp's background thread, and its whole text is taken as
			// the error code; 0 means the upload succeeded.
			String errCode = response.body().string();
			params.putString("ErrCode", errCode);
			// All later work touches views or starts tasks, so it is posted to the main thread.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (params.getString("ErrCode").matches("0")) {
						BoardWrite act = (BoardWrite) activity;
						// The index advances only on success. The chain ends at rowCount or at
						// the first slot with an empty title, and then the post itself is
						// submitted.
						act.imageIndex = act.imageIndex + 1;
						// For example, with rowCount 4, after slot 2 the index becomes 3. If row
						// 3's title is empty, the post is submitted; otherwise ImageCopyThread
						// runs for slot 3. A non-zero code stops the chain with an alert.
						if (act.imageIndex >= act.rowCount) {
							new BoardSubmitTask().execute();
						}
						else if (act.rows.get(act.imageIndex).title.equals("")) {
							new BoardSubmitTask().execute();
						}
						else {
							new ImageCopyThread(BoardWriteFragment.this, act.imageIndex).start();
						}
					}
					else {
						UiUtils.showAlert("사진전송중 에러가 발생하였습니다.", activity);
					}
				}
			});
		}

		@Override
		public void onFailure(Call call, IOException e) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					UiUtils.showAlert(ApiClient.networkErrorMessage("PhotoSend"), activity);
				}
			});
		}
	};

	/**
	 * On API 33 and above, READ_MEDIA_IMAGES takes the place of READ_EXTERNAL_STORAGE, and the
	 * never granted WRITE_EXTERNAL_STORAGE is not checked. If any checked permission is missing, all
	 * three are requested with code 200. In that case the picker opens only from
	 * onRequestPermissionsResult.
	 */
	public static void checkPermissions(BoardWriteFragment fragment){
		boolean bCameraPermission = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(fragment.activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED
					|| ContextCompat.checkSelfPermission(fragment.activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED){
				ActivityCompat.requestPermissions(fragment.activity,new String[]{ Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA },200);
				bCameraPermission = false;
			}else {
				bCameraPermission = true;
			}
		}
		else {
			if (ContextCompat.checkSelfPermission(fragment.activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
					|| ContextCompat.checkSelfPermission(fragment.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
					|| ContextCompat.checkSelfPermission(fragment.activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED){
				ActivityCompat.requestPermissions(fragment.activity,new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA },200);
				bCameraPermission = false;
			}else {
				bCameraPermission = true;
			}
		}

		if (bCameraPermission) {
			fragment.openPhotoPicker();
		}
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Starts true only when both result arrays are non-empty, so a request that returns empty
        // arrays never opens the picker. Only the read permission for the running API level and
        // CAMERA can veto, and a denied WRITE_EXTERNAL_STORAGE is ignored. On API 33, granting
        // READ_MEDIA_IMAGES and CAMERA is enough.
        boolean bCameraPermission = permissions.length > 0 && grantResults.length > 0;
		if(requestCode==200) {
            for(int i =0;i<permissions.length;i++) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if(permissions[i].equals(Manifest.permission.READ_MEDIA_IMAGES)  && grantResults[i] != PackageManager.PERMISSION_GRANTED)
						bCameraPermission = false;
                }else {
                    if(permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)  && grantResults[i] != PackageManager.PERMISSION_GRANTED)
						bCameraPermission = false;
                }

                if(permissions[i].equals(Manifest.permission.CAMERA)  && grantResults[i] != PackageManager.PERMISSION_GRANTED)
					bCameraPermission = false;
            }

            if (bCameraPermission) {
                openPhotoPicker();
            }
        }
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the empty Bundle created at construction. getArguments returns null when no
		// arguments were set, and every later read of params assumes they were.
		params = getArguments();
		
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.wb_boardwritefragment, container, false);

    	// Every cast to BoardWrite in this class relies on this activity, because rows, imageIndex
    	// and the menu items are reached through that cast.
    	activity = (AppCompatActivity) getActivity();
    	
    	mobileInfo = new PrefsStore(activity.getApplicationContext());

		nameView = (TextView) rootView.findViewById(R.id.textview_BoardWriteFragment_Name);
		appKindView = (TextView) rootView.findViewById(R.id.textview_BoardWriteFragment_AppKind);
    	titleEdit = (EditText) rootView.findViewById(R.id.edittext_BoardWriteFragment_Title);
    	contentEdit = (EditText) rootView.findViewById(R.id.edittext_BoardWriteFragment_Content);
    	
    	albumButton = (ImageButton) rootView.findViewById(R.id.imagebutton_BoardWriteFragment_Album);
    	cameraButton = (ImageButton) rootView.findViewById(R.id.imagebutton_BoardWriteFragment_Camera);
    	orderButton = (ImageButton) rootView.findViewById(R.id.imagebutton_BoardWriteFragment_Order);
    	
    	albumButton.setOnClickListener(photoClickListener);
    	cameraButton.setOnClickListener(photoClickListener);
    	orderButton.setOnClickListener(photoClickListener);
    	
    	photo1View = (ImageView) rootView.findViewById(R.id.imageview_BoardWriteFragment_Photo01);
    	photo1Button = (ImageButton) rootView.findViewById(R.id.imagebutton_BoardWriteFragment_Photo01);
    	photo2View = (ImageView) rootView.findViewById(R.id.imageview_BoardWriteFragment_Photo02);
    	photo2Button = (ImageButton) rootView.findViewById(R.id.imagebutton_BoardWriteFragment_Photo02);
    	photo3View = (ImageView) rootView.findViewById(R.id.imageview_BoardWriteFragment_Photo03);
    	photo3Button = (ImageButton) rootView.findViewById(R.id.imagebutton_BoardWriteFragment_Photo03);
    	photo4View = (ImageView) rootView.findViewById(R.id.imageview_BoardWriteFragment_Photo04);
    	photo4Button = (ImageButton) rootView.findViewById(R.id.imagebutton_BoardWriteFragment_Photo04);
    	
    	photo1Button.setOnClickListener(photoClickListener);
    	photo2Button.setOnClickListener(photoClickListener);
    	photo3Button.setOnClickListener(photoClickListener);
    	photo4Button.setOnClickListener(photoClickListener);

		if (firstLoad) {
			firstLoad = false;

			// The board picture directory is emptied before the load, so the local targets named
			// by loadBoardInfo start from an empty directory. The progress shown next is dismissed
			// by ResultHandler when the loader's message arrives.
			UiUtils.clearDirectory(String.valueOf(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES+"/mcarman/board")), false);

			boardInfoTask = new BoardInfoLoader(BoardWriteFragment.this);

			new Thread(null, boardInfoTask, "viewBoardInfo_Background").start();
			UiUtils.showProgress(activity);
		}
		else {
    		bindFields();
    	}
    	
    	return rootView;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        
    }
    
    public void onResume() {
    	// A recreated view starts with default images, so each row holding a bitmap is drawn
    	// again. The last row is skipped, matching ResultHandler's loop.
    	for (int i = 0; i < ((BoardWrite) activity).rows.size() - 1; i++) {
			if (((BoardWrite) activity).rows.get(i).image != null) {
				showPhoto(i, ((BoardWrite) activity).rows.get(i).image);
			}
		}
    	
    	super.onResume();
    }
    
    /**
     * Missing keys show as empty text. Only the three listed AppKindName values change the badge
     * background; any other value, including empty, keeps the layout's own background.
     */
    public final void bindFields() {
		nameView.setText(params.getString("RegiName") == null ? "" : params.getString("RegiName"));
		appKindView.setText(params.getString("AppKindName") == null ? "" : params.getString("AppKindName"));
    	
    	titleEdit.setText(params.getString("BoardTitle") == null ? "" : params.getString("BoardTitle"));
    	contentEdit.setText(params.getString("BoardContent") == null ? "" : params.getString("BoardContent"));
    	
    	if ((params.getString("AppKindName") == null ? "" : params.getString("AppKindName")).matches("파워딜러")) {
    		appKindView.setBackgroundResource(R.drawable.btn_yellow);
    	}
    	else if ((params.getString("AppKindName") == null ? "" : params.getString("AppKindName")).matches("KB제휴점")) {
    		appKindView.setBackgroundResource(R.drawable.btn_brown);
    	}
    	else if ((params.getString("AppKindName") == null ? "" : params.getString("AppKindName")).matches("딜러회원")) {
    		appKindView.setBackgroundResource(R.drawable.btn_orange);
    	}
    }
    
    public final void openPhotoPicker() {
    	Bundle bundle = new Bundle();
		
		// The picker gets a fresh Bundle with the copied menu arguments, a fixed title and the
		// PhotoGbn set by the album or camera button. Request code 100 is the code that
		// onActivityResult checks.
		UiUtils.copyMenuArgs(bundle, params);
		bundle.putString("MenuTitle", "사진등록");
		bundle.putString("PhotoGbn", params.getString("PhotoGbn"));
		
		Intent intent = new Intent(activity, PhotoMain.class);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivityForResult(intent, 100);
    }
    
    /**
     * Clearing title, subtitle and bitmap lets PhotoLoadTask treat the slot as free again and
     * makes photoSendCallback treat its empty title as the end of the upload chain. An index
     * outside 0 to 3 clears the row but changes no view.
     */
    public final void clearPhoto(int freeIndex) {
    	((BoardWrite) activity).rows.get(freeIndex).title = "";
    	((BoardWrite) activity).rows.get(freeIndex).subtitle = "";
    	((BoardWrite) activity).rows.get(freeIndex).image = null;
    	
    	if (freeIndex == 0) {
    		photo1View.setImageResource(R.drawable.co_noimage_small);
    		photo1Button.setVisibility(View.INVISIBLE);
    	}
		else if (freeIndex == 1) {
    		photo2View.setImageResource(R.drawable.co_noimage_small);
    		photo2Button.setVisibility(View.INVISIBLE);
    	}
		else if (freeIndex == 2) {
    		photo3View.setImageResource(R.drawable.co_noimage_small);
    		photo3Button.setVisibility(View.INVISIBLE);
    	}
		else if (freeIndex == 3) {
    		photo4View.setImageResource(R.drawable.co_noimage_small);
    		photo4Button.setVisibility(View.INVISIBLE);
    	}
    }
    
    
    /**
     * Draws the bitmap into slot 0 to 3 and shows that slot's delete button; any other index, such
     * as -1, does nothing.
     */
    public final void showPhoto(int freeIndex, Bitmap bitmap) {
    	if (freeIndex == 0) {
    		photo1View.setImageBitmap(bitmap);
    		photo1Button.setVisibility(View.VISIBLE);
    	}
    	else if (freeIndex == 1) {
    		photo2View.setImageBitmap(bitmap);
    		photo2Button.setVisibility(View.VISIBLE);
    	}
    	else if (freeIndex == 2) {
    		photo3View.setImageBitmap(bitmap);
    		photo3Button.setVisibility(View.VISIBLE);
    	}
    	else if (freeIndex == 3) {
    		photo4View.setImageBitmap(bitmap);
    		photo4Button.setVisibility(View.VISIBLE);
    	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Handles only a successful result from the picker request, which must carry a ResultUri
    	// extra. The load starts 200 ms later on a Handler bound to the calling thread's looper.
    	if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
    		Bundle bundle = data.getExtras();
        	final Uri uri = Uri.parse(bundle.getString("ResultUri"));
        	
        	new Handler().postDelayed(new Runnable() {
    			public void run() {	
        			PhotoLoadTask loadTask = new PhotoLoadTask();
        			loadTask.execute(uri.toString()); 
    			}
    		}, 200);
    	}
    }
    
    /**
     * Both ways out of the success dialog close the activity. onConfirm closes it only for message
     * 0, the value BoardSubmitTask gives its success dialog.
     */
    public AlertDialogView.AlertListener dialogListener = new AlertDialogView.AlertListener(){
		public void onConfirm(int nMessage) {
			if (nMessage == 0) {
				activity.finish();
			}
		}
		public void onClose() {
			activity.finish();
		}
	};

}
