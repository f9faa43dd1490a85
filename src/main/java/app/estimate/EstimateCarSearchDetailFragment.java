/*
 * Shows the result of looking up one car number and lets the user accept it. onCreateView colours
 * the views from menu arguments, wires both buttons to one click listener and runs
 * LoadCarInfoTask, which calls the car search procedure and copies the first returned row into the
 * arguments bundle; on success it fills title, line, price and starts LoadImageTask for the
 * picture. Confirm either returns the bundle to the activity as RESULT_OK when RegiGbn matches the
 * fixed ledger value, or first runs SaveEstimateTask to obtain an EstimateSeq. The arguments
 * bundle is the state shared by all three tasks and is what goes back to the caller.
 */
package app.estimate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;

import app.image.ImageDownloader;
import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.AlertDialogView;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class EstimateCarSearchDetailFragment extends Fragment {
	public androidx.appcompat.app.AppCompatActivity activity;
	/**
	 * Replaced by getArguments() in onCreate; the tasks below write their results into this same
	 * bundle, so lookup fields such as DemoNo and EstimateSeq end up in the result intent.
	 */
	public Bundle arguments = new Bundle();

	/**
	 * Created in onCreateView; SaveEstimateTask reads it to build the leading part of its
	 * parameter string.
	 */
	public PrefsStore apiHelper = null;

    public TextView carNoText;
    public Button searchButton;
    public ImageView carImage;
    public TextView titleText;
    public TextView line1Text;
    public TextView priceText;
    
    public Button confirmButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		arguments = getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.st_estimatecarsearchdetailfragment, container, false);
		
		activity = (androidx.appcompat.app.AppCompatActivity)getActivity();
		
		apiHelper = new PrefsStore(activity.getApplicationContext());
		
		carNoText = (TextView)view.findViewById(R.id.textview_EstimateCarSearchDetailFragment_CarNo);
		// Color.parseColor throws IllegalArgumentException unless MenuColor is a colour string it
		// understands, such as "#RRGGBB".
		carNoText.setTextColor(Color.parseColor(arguments.getString("MenuColor")));
		
		searchButton = (Button)view.findViewById(R.id.button_EstimateCarSearchDetailFragment_Search);
        searchButton.setBackgroundResource(UiUtils.getColorButtonRes(arguments.getString("MenuColorText")));
		
		carImage = (ImageView)view.findViewById(R.id.imageview_EstimateCarSearchDetailFragment_Image);
		titleText = (TextView)view.findViewById(R.id.textview_EstimateCarSearchDetailFragment_Title);
		line1Text = (TextView)view.findViewById(R.id.textview_EstimateCarSearchDetailFragment_Line1);
		priceText = (TextView)view.findViewById(R.id.textview_EstimateCarSearchDetailFragment_Price);

        confirmButton = (Button)view.findViewById(R.id.button_EstimateCarSearchDetailFragment_Confirm);
        ViewUtils.setButtonBackgroundFromBundle(arguments, "MenuColorText", confirmButton);

		searchButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
		
		carNoText.setText(arguments.getString("CarNo"));
        String regiGbn = arguments.getString("RegiGbn");
        // String.matches tests the whole string as a regex, and null is mapped to "" so it never
        // matches; the click listener repeats the same test to pick the confirm behaviour.
        if ((regiGbn == null ? "" : regiGbn).matches("장부관리")) {
            confirmButton.setText("확인");
        }
		
		// Parameters are the car number followed by the "|:|" separator, e.g. CarNo "ABC123" gives
		// "ABC123|:|"; a null number sends just "|:|".
		StringBuilder apiParams = new StringBuilder();
		String carNo = arguments.getString("CarNo");
		apiParams.append(carNo != null ? carNo : "").append("|:|");
		
		// The procedure name and parameter string arrive in doInBackground as apiInfo[0] and
		// apiInfo[1].
		new LoadCarInfoTask().execute("isp_MobileEstimateCarSearch_Q", apiParams.toString());
		
		return view;
	}
	
	/**
	 * One listener serves both buttons and dispatches on view id; the search button goes back,
	 * which pops this fragment off the back stack to the entry screen.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if (v.getId() == searchButton.getId()) {
				
				activity.onBackPressed();
				
			} else if (v.getId() == confirmButton.getId()) {

                String regiGbn = arguments.getString("RegiGbn");
                // In ledger mode the lookup fields already in arguments are returned as they are,
                // without a save call.
                if ((regiGbn == null ? "" : regiGbn).matches("장부관리")) {
                    Intent intent = new Intent();
                    intent.putExtras(arguments);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                } else {
                    // 견적 임시 저장
                    new SaveEstimateTask().execute();
                }
			}
		}
	};
	
	/**
	 * Used by both error dialogs of LoadCarInfoTask, so closing the dialog or pressing button type
	 * 0 goes back to the number entry screen.
	 */
	public AlertDialogView.AlertListener dialogListener = new AlertDialogView.AlertListener() {
		
		@Override
		public void onConfirm(int buttonType) {

			if (buttonType == 0) {

				activity.onBackPressed();
			}
			
		}
		
		@Override
		public void onClose() {
			
			activity.onBackPressed();
		}
	};
	
	/**
	 * Returns -1 when the call or parsing throws or a success reply has no rows, otherwise the
	 * reply's errcode as an integer, so 0 means the car fields were stored.
	 */
	public class LoadCarInfoTask extends AsyncTask<String, Integer, Integer> {

		@Override
		public void onPreExecute() {

			super.onPreExecute();
		}
		
		@Override
		public Integer doInBackground(String... apiInfo) {

			Integer result = -1;
			try {
				JSONObject response = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(
						activity, apiInfo[0], apiInfo[1]));
				
				// Only the exact text "0" after trimming counts as success here; for any other
				// errcode the car fields are not copied and only ErrMsg is stored.
				if (response.getString("errcode").trim().matches("0")) {

					JSONArray carInfoArray = ApiClient.extractRssArray(response);
					if (carInfoArray == null || carInfoArray.length() == 0) {
						
						return -1;
					}
					
					// Only the first row is used even if the reply holds several.
					JSONObject carInfo = carInfoArray.getJSONObject(0);

					// Any missing key makes getString throw, which the catch below turns into -1
					// even though earlier keys were already written.
					arguments.putString("DemoNo", carInfo.getString("demono"));
					arguments.putString("CarSeq", carInfo.getString("carseq"));
					arguments.putString("Car1", carInfo.getString("car1"));
					arguments.putString("Car2", carInfo.getString("car2"));
					arguments.putString("Car3", carInfo.getString("car3"));
					arguments.putString("CarPrice", carInfo.getString("carprice"));
					arguments.putString("CarImg", carInfo.getString("carimg"));
				}
				
				arguments.putString("ErrMsg", response.getString("errmsg"));
				
				// If errcode is not an integer, Integer.valueOf throws and result stays -1, with
				// ErrMsg already stored.
				result = Integer.valueOf(response.getString("errcode").trim());
			} catch (Exception e) {
				
			}
			
			return result;
		}

		@Override
		public void onPostExecute(Integer result) {

			// The user may have left this screen while the lookup ran; nothing is shown then.
			if (!isAdded()) return;

			AlertDialogView dialog;
			// Negative covers exceptions, empty lists and negative errcodes, all of which get the
			// generic message instead of the server text.
			if (result < 0) {
				
				dialog = new AlertDialogView(activity,
						getResources().getString(R.string.DIALOG_MESSAGE_901),
						arguments.getString("MenuTitle"),
						arguments.getString("MenuColor"),
						0);
				
				dialog.listener = dialogListener;
				
			} else if (result == 0) {

				titleText.setText(arguments.getString("Car1"));
				line1Text.setText(arguments.getString("Car2"));
				priceText.setText(arguments.getString("CarPrice"));
				
				// An empty image address skips the download and leaves whatever image the layout
				// gives the ImageView.
				if (!arguments.getString("CarImg").matches("")) {

					new LoadImageTask(carImage).execute(arguments.getString("CarImg"));
				}
				
				
			} else {

				dialog = new AlertDialogView(activity,
						arguments.getString("ErrMsg"),
						arguments.getString("MenuTitle"),
						arguments.getString("MenuColor"),
						0);
				
				dialog.listener = dialogListener;
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Temporarily saves the estimate for the chosen car. It returns 1 with the new EstimateSeq in
	 * arguments, 0 for a non-zero errcode (its errmsg in ErrMsg), and -1 for an empty list or if
	 * parsing throws. Only 1 finishes the activity.
	 */
	public class SaveEstimateTask extends AsyncTask<String, Integer, Integer> {
		@Override
		public Integer doInBackground(String... apiInfo) {

			// Parameters are whatever the two ViewUtils helpers append from apiHelper, each
			// followed by "|:|", then EstimateSeq (empty when none yet) and the DemoNo stored by
			// LoadCarInfoTask.
			StringBuilder apiParams = new StringBuilder();
			ViewUtils.appendInfoAndSuffix(apiHelper, apiParams, "|:|");
			ViewUtils.appendAltInfoAndSuffix(apiHelper, apiParams, "|:|");
			
			// 견적 정보를 넣는다.
			String estimateSeq = arguments.getString("EstimateSeq");
			apiParams.append(estimateSeq == null ? "" : estimateSeq).append("|:|");
			String demoNo = arguments.getString("DemoNo");
			apiParams.append(demoNo != null ? demoNo : "").append("|:|");
			
			JSONObject response = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(
					activity, "isp_MobileEstimateImsiSave_A", apiParams.toString()));
			
			Integer result = -1;
			
			try {
				if (response.getString("errcode").trim().matches("0")) {

					JSONArray estimateArray = ApiClient.extractRssArray(response);
					if (estimateArray == null || estimateArray.length() == 0) {
						
						return -1;
					}
					
					JSONObject estimateObject = estimateArray.getJSONObject(0);

					// Stored trimmed so the RESULT_OK intent built in onPostExecute carries the
					// new estimate number.
					arguments.putString("EstimateSeq", estimateObject.getString("estimateseq").trim());
					
					result = 1;
				} else {

					arguments.putString("ErrMsg", response.getString("errmsg"));
					result = 0;
				}
			} catch (Exception e) {
				
			}
			
			return result;
		}

		@Override
		public void onPostExecute(Integer result) {

			// On 0 the server's errmsg and on -1 the generic message is shown, and the screen stays
			// open.
			if (result > 0) {
				
				// The whole arguments bundle goes back as extras, including the lookup fields and
				// EstimateSeq.
				Intent intent = new Intent();
				intent.putExtras(arguments);
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			} else if (result == 0) {

				UiUtils.showAlertDialog(arguments.getString("ErrMsg"), arguments.getString("MenuTitle"), activity, arguments.getString("MenuColor"));
			} else {

				UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, arguments.getString("MenuTitle"), activity, arguments.getString("MenuColor"));
			}

			super.onPostExecute(result);
		}

		@Override
		public void onPreExecute() {

			super.onPreExecute();
		}
	}
	
	/**
	 * Holds the ImageView only weakly so a download still running does not keep a discarded view
	 * in memory.
	 */
	public class LoadImageTask extends AsyncTask<String, Integer, Bitmap> {
		public final WeakReference<ImageView> imageViewReference;
		
		public LoadImageTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}
		
		// Download image in background.
		@Override
		public Bitmap doInBackground(String... urls) {
			
			return ImageDownloader.downloadBitmap(urls[0]);
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		public void onPostExecute(Bitmap bitmap) {
			
			// A cancelled task takes the same path as a failed download and shows the placeholder
			// if the view still exists.
			if (isCancelled()) {
				
				bitmap = null;
			}

			if (imageViewReference != null) {
				
				ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					
					if (bitmap != null) {

						imageView.setImageBitmap(bitmap);
						
					} else {

						// A null bitmap, from a failed download or cancellation, shows the
						// co_noimage drawable instead.
						ViewUtils.setImageFromResource(imageView, R.drawable.co_noimage);
					}
				}
			}
		}
	}

	@Override
	public void onDetach() {
		
		super.onDetach();
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
	}
}
