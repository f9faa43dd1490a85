/*
 * Shows one book entry's car details and its money list, and routes clicks to the customer and
 * money screens. Each onResume starts two loads: DetailLoadTask fetches the car record, merges it
 * into the shared args Bundle and fills the header views. A MoneyListRunnable thread fills
 * moneyAdapter.rows, and DetailHandler then reattaches the adapter on the handler's thread.
 * BookSeq in args keys both requests, and the buy and sell clicks depend on fields the detail load
 * puts into args.
 */
package app.melvovex.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.melvovex.MelvoVexDetail;
import com.syvanor.mcarman.melvovex.MelvoVexMoneyModify;
import com.syvanor.mcarman.melvovex.CarCustomerInput;
import com.syvanor.mcarman.melvovex.CarCustomerView;

import app.image.ImageDownloader;
import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MelvoVexDetailFragment extends Fragment {
	public static final int defaultCode = 0;

	/**
	 * Expects params as {procedure, parameter string} and returns the server's errcode as an
	 * Integer, or -1 when the request or parsing throws.
	 */
	@SuppressWarnings("rawtypes")
	public class DetailLoadTask extends AsyncTask {
		/**
		 * Filled off the main thread and merged into args only in onPostExecute, under the same
		 * lock on args that loadMoneyList takes.
		 */
		private final Bundle loaded = new Bundle();

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Object doInBackground(Object[] params) {
			String[] strings = (String[]) params;
			String procedure = strings[0];
			String paramString = strings[1];

			int returnValue = -1;
			try {
				// JSON 조회
				JSONObject json = ApiClient.fetchJsonObject(
						ApiClient.buildMobileUri(activity, procedure, paramString));

				// rss 및 에러메시지 체크
				String rssCode = json.getString("errcode").trim();

				// matches("0") needs the whole trimmed errcode to be exactly "0"; any other code
				// skips the record and becomes the result, e.g. "3" gives 3.
				if (rssCode.matches("0")) {
					JSONArray rss = ApiClient.extractRssArray(json);
					// An OK code with no records counts as failure and returns before ErrMsg is
					// stored.
					if (rss == null || rss.length() == 0) {
						return -1;
					}
					JSONObject c = rss.getJSONObject(0);

					// The loaded fields go into loaded, and onPostExecute copies them into the
					// fragment's own args, where the click handling later reads BuyCustSeq and
					// SaleCustSeq. A missing key throws, and the whole load returns -1.
					loaded.putString("CarNo", c.getString("carno"));
					loaded.putString("DemoNo", c.getString("demono"));
					loaded.putString("DemoType", c.getString("demotype"));
					loaded.putString("RegiDay", c.getString("regiday"));
					loaded.putString("CarImg", c.getString("carimg"));
					loaded.putString("CarTitle", c.getString("cartitle"));
					loaded.putString("CarPrice", c.getString("carprice"));
					loaded.putString("Line1", c.getString("line1"));
					loaded.putString("InAmt", c.getString("inamt"));
					loaded.putString("OutAmt", c.getString("outamt"));
					loaded.putString("Benefit", c.getString("benefit"));
					loaded.putString("BuyCustSeq", c.getString("buycustseq"));
					loaded.putString("SaleCustSeq", c.getString("salecustseq"));
					loaded.putString("MakerCode", c.getString("makercode"));
					loaded.putString("ClassCode", c.getString("classcode"));
					loaded.putString("CarCode", c.getString("carcode"));
					loaded.putString("ModelCode", c.getString("modelcode"));
					loaded.putString("GradeCode", c.getString("gradecode"));
					loaded.putString("MakerName", c.getString("makername"));
					loaded.putString("ClassName", c.getString("classname"));
					loaded.putString("CarName", c.getString("carname"));
					loaded.putString("ModelName", c.getString("modelname"));
					loaded.putString("GradeName", c.getString("gradename"));
					loaded.putString("BuyGbn", c.getString("buygbn"));
					loaded.putString("YYMM", c.getString("yymm"));
					loaded.putString("Year", c.getString("year"));
					loaded.putString("Month", c.getString("month"));
					loaded.putString("Km", c.getString("km"));
				}
				// ErrMsg is kept for every parsable response so onPostExecute can show it for
				// positive codes; a non-numeric errcode makes valueOf throw, giving -1.
				loaded.putString("ErrMsg", json.getString("errmsg"));
				returnValue = Integer.valueOf(rssCode);
			} catch (Exception e) {
				returnValue = -1;
			}
			return returnValue;
		}

		@Override
		public void onPostExecute(Object result) {
			Integer returnValue = (Integer) result;
			// The merge runs on every outcome, so fields stored before an exception still reach
			// args.
			synchronized (args) {
				args.putAll(loaded);
			}

			// Negative shows a generic message, 0 fills the header, and any positive server code
			// shows the server's errmsg.
			if (returnValue.intValue() < 0) {
				UiUtils.showAlertDialogRes(
						R.string.DIALOG_MESSAGE_901,
						args.getString("MenuTitle"),
						activity,
						args.getString("MenuColor"));
			} else if (returnValue.intValue() == 0) {
				stateText.setText(args.getString("DemoType"));
				regiDayText.setText(args.getString("RegiDay"));
				carNoText.setText(args.getString("CarNo"));
				carNameText.setText(args.getString("CarTitle"));
				line1Text.setText(args.getString("Line1"));
				carPriceText.setText(args.getString("CarPrice"));

				// A sequence of exactly "0" gets the white style; the click listener applies the
				// same test, opening customer input for "0" and customer view otherwise.
				if (args.getString("BuyCustSeq").matches("0") == true) {
					buyButton
							.setBackgroundResource(UiUtils.getColorButtonRes("White"));
					buyButton.setTextColor(Color.parseColor("#505050"));
				} else {
					buyButton
							.setBackgroundResource(UiUtils.getColorButtonRes("Red"));
					buyButton.setTextColor(Color.parseColor("#FFFFFF"));
				}

				if (args.getString("SaleCustSeq").matches("0") == true) {
					sellButton.setBackgroundResource(UiUtils
							.getColorButtonRes("White"));
					sellButton.setTextColor(Color.parseColor("#505050"));
				} else {
					sellButton.setBackgroundResource(UiUtils
							.getColorButtonRes("Blue"));
					sellButton.setTextColor(Color.parseColor("#FFFFFF"));
				}

				// The three totals must be integer strings; e.g. "-250000" shows as "-250,000" in
				// an English locale.
				NumberFormat nf = NumberFormat.getNumberInstance();
				plusText.setText(nf.format(Integer.parseInt(args
						.getString("InAmt"))));
				minusText.setText(nf.format(Integer.parseInt(args
						.getString("OutAmt"))));
				equalText.setText(nf.format(Integer.parseInt(args
						.getString("Benefit"))));

				// An empty CarImg skips the download and leaves photoView as the layout set it.
				if (!args.getString("CarImg").matches("")) {
					ImageLoadTask imageLoadTask = new ImageLoadTask(photoView,
							0);
					imageLoadTask.execute(new String[]{args.getString("CarImg")});
				}
			} else {
				UiUtils.showAlertDialog(
						args.getString("ErrMsg"),
						args.getString("MenuTitle"),
						activity,
						args.getString("MenuColor"));
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Downloads one bitmap by URL into an ImageView held only weakly, so a pending task does not
	 * keep the view from being collected.
	 */
	public class ImageLoadTask extends AsyncTask {
		public final WeakReference<ImageView> imageRef;

		public ImageLoadTask(ImageView imageView, int position) {
			imageRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		public Object doInBackground(Object[] params) {
			String[] strings = (String[]) params;
			String url = strings[0];
			return ImageDownloader.downloadBitmap(url);
		}

		@Override
		public void onPostExecute(Object result) {
			Bitmap bitmap = (Bitmap) result;

			// Both a cancelled task and a null download fall back to the no-image drawable,
			// provided the view still exists.
			if (isCancelled()) {
				bitmap = null;
			}
			if (imageRef != null) {
				ImageView imageView = imageRef.get();
				if (imageView != null) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else {
						ViewUtils.setImageFromResource(imageView, R.drawable.co_noimage);
					}
				}
			}
		}
	}

	/**
	 * Passes what UiUtils.copyMenuArgs copies from args, plus BookSeq and CustGbn, the buy or sell
	 * label picked in the click listener.
	 */
	public static void startCustomerInput(MelvoVexDetailFragment fragment, String custGbn) {
		Bundle bundle = new Bundle();
		UiUtils.copyMenuArgs(bundle, fragment.args);
		bundle.putString("BookSeq", fragment.args.getString("BookSeq"));
		bundle.putString("CustGbn", custGbn);

		Intent intent = new Intent(fragment.activity, CarCustomerInput.class);
		intent.putExtras(bundle);
		fragment.startActivity(intent);
	}

	/**
	 * Same extras as startCustomerInput, but opens CarCustomerView.
	 */
	public static void startCustomerView(MelvoVexDetailFragment fragment, String custGbn) {
		Bundle bundle = new Bundle();
		UiUtils.copyMenuArgs(bundle, fragment.args);
		bundle.putString("BookSeq", fragment.args.getString("BookSeq"));
		bundle.putString("CustGbn", custGbn);

		Intent intent = new Intent(fragment.activity, CarCustomerView.class);
		intent.putExtras(bundle);
		fragment.startActivity(intent);
	}

	/**
	 * Called from MoneyListRunnable's thread. It sends session info and BookSeq joined by "|:|" to
	 * isp_BookMoneyList and appends one row per record to moneyAdapter.rows. It returns -1 after
	 * toasting errmsg when errcode is not "0", 0 with no records, and otherwise the record count,
	 * e.g. 3 records give 3. A missing field throws JSONException to the caller.
	 */
	public static int loadMoneyList(MelvoVexDetailFragment fragment) throws JSONException {
		StringBuilder params = new StringBuilder();
		ViewUtils.appendInfoAndSuffix(fragment.session, params, "|:|");
		String param;
		// Locked because DetailLoadTask may be merging into args on the main thread at the same
		// time.
		synchronized (fragment.args) {
			param = ViewUtils.appendBundleValueWithSuffix(fragment.args, "BookSeq", params, "|:|");
		}

		JSONObject json = ApiClient.fetchJsonObject(
				ApiClient.buildMobileUri(fragment.activity, "isp_BookMoneyList", param));

		if (!ViewUtils.jsonValueMatches(json, "errcode", "0")) {
			ViewUtils.showTrimmedJsonToast(json, "errmsg", fragment.activity, Toast.LENGTH_LONG);
			return -1;
		}

		JSONArray rss = ApiClient.extractRssArray(json);
		if (rss == null || rss.length() == 0) {
			return 0;
		}

		for (int i = 0; i < rss.length(); i++) {
			JSONObject c = rss.getJSONObject(i);
			MelvoVexAdapter.MelvoVexRow row = fragment.moneyAdapter.new MelvoVexRow();
			row.moneySeq = c.getString("moneyseq").trim();
			row.regiDay = c.getString("regiday").trim();
			row.moneyGbn = c.getString("moneygbn").trim();
			row.inAmt = c.getString("inamt").trim();
			row.outAmt = c.getString("outamt").trim();
			row.remark = c.getString("remark").trim();
			// Rows are appended while onResume has detached the adapter from moneyList;
			// DetailHandler reattaches it after the count arrives.
			fragment.moneyAdapter.rows.add(row);
		}
		return rss.length();
	}

	/**
	 * Receives MoneyListRunnable's result on the Looper of the thread that built the fragment and
	 * updates the list. The fragment is held weakly, so a message arriving after it is collected
	 * is dropped.
	 */
	public static class DetailHandler extends Handler {
		public final WeakReference<MelvoVexDetailFragment> fragmentRef;

		public DetailHandler(MelvoVexDetailFragment fragment) {
			fragmentRef = new WeakReference<MelvoVexDetailFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MelvoVexDetailFragment fragment = fragmentRef.get();
			if (fragment == null) {
				return;
			}

			// Dismisses the progress shown in onResume on every outcome.
			UiUtils.dismissProgressDelayed();

			// arg1 is loadMoneyList's result: negative clears and toasts, 0 just clears, and
			// positive attaches the filled adapter and redraws.
			if (msg.arg1 < 0) {
				fragment.moneyAdapter.clear();
				Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901,
						Toast.LENGTH_LONG).show();
			} else if (msg.arg1 == 0) {
				fragment.moneyAdapter.clear();
			} else {
				fragment.moneyList.setAdapter(fragment.moneyAdapter);
				fragment.moneyAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Starts empty, but onCreate replaces it with the fragment arguments (MenuTitle, MenuColor,
	 * BookSeq); the detail load later adds the car fields.
	 */
	public AppCompatActivity activity;
	public Bundle args = new Bundle();
	public PrefsStore session  = null;

	public ImageView photoView;
	public TextView stateText;
	public TextView regiDayText;
	public TextView carNoText;
	public TextView carNameText;
	public TextView line1Text;
	public TextView carPriceText;
	public Button buyButton;
	public Button sellButton;

	public TextView plusText;
	public TextView minusText;
	public TextView equalText;

	public MelvoVexAdapter moneyAdapter;
	public ListView moneyList;
	public Button outButton;
	public Button inButton;
	public Runnable moneyListRunnable;

	public final DetailHandler handler = new DetailHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		args = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(
				R.layout.cb_carbookdetailfragment, container, false);
		// activity and session are set only here, so onResume, the loads and the click handlers
		// all rely on the view having been created.
		activity = (AppCompatActivity) getActivity();
		session = new PrefsStore(activity.getApplicationContext());

		photoView = (ImageView) view
				.findViewById(R.id.imageview_MelvoVexDetailFragment_Photo);
		stateText = (TextView) view
				.findViewById(R.id.textview_MelvoVexDetailFragment_State);
		regiDayText = (TextView) view
				.findViewById(R.id.textview_MelvoVexDetailFragment_RegiDay);
		carNoText = (TextView) view
				.findViewById(R.id.textview_MelvoVexDetailFragment_CarNo);
		carNameText = (TextView) view
				.findViewById(R.id.textview_MelvoVexDetailFragment_CarName);
		line1Text = (TextView) view
				.findViewById(R.id.textview_MelvoVexDetailFragment_Line1);
		carPriceText = (TextView) view
				.findViewById(R.id.textview_MelvoVexDetailFragment_CarPrice);
		buyButton = (Button) view
				.findViewById(R.id.button_MelvoVexDetailFragment_CustBuy);
		sellButton = (Button) view
				.findViewById(R.id.button_MelvoVexDetailFragment_CustSell);
		plusText = (TextView) view
				.findViewById(R.id.textview_MelvoVexDetailFragment_Plus);
		minusText = (TextView) view
				.findViewById(R.id.textview_MelvoVexDetailFragment_Minus);
		equalText = (TextView) view
				.findViewById(R.id.textview_MelvoVexDetailFragment_Equal);

		buyButton.setOnClickListener(clickListener);
		sellButton.setOnClickListener(clickListener);
		buyButton.setOnTouchListener(UiUtils.pressFeedbackListener);
		sellButton.setOnTouchListener(UiUtils.pressFeedbackListener);

		moneyAdapter = new MelvoVexAdapter(activity);
		moneyList = (ListView) view.findViewById(R.id.moneylist);
		// The footer holds the out and in buttons; because it is added as not selectable and sits
		// after the rows, an item click's position always indexes rows.
		View footer = getActivity().getLayoutInflater().inflate(R.layout.cb_carbookdetailrow_footer, null);
		outButton = (Button) footer.findViewById(R.id.button_MelvoVexDetailRow_Out);
		inButton = (Button) footer.findViewById(R.id.button_MelvoVexDetailRow_In);
		outButton.setOnClickListener(clickListener);
		inButton.setOnClickListener(clickListener);
		moneyList.addFooterView(footer, null, false);
		moneyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Bundle bundle = new Bundle();
				UiUtils.copyMenuArgs(bundle, args);
				bundle.putString("MoneySeq", moneyAdapter.rows.get(position).moneySeq);
				bundle.putString("MoneyGbn", moneyAdapter.rows.get(position).moneyGbn);
				bundle.putString("CarNo", args.getString("CarNo"));
				bundle.putString("CarTitle", args.getString("CarTitle"));

				Intent intent = new Intent(activity, MelvoVexMoneyModify.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		// Every resume reloads both parts: first the detail task, using session info and BookSeq
		// (an empty string when absent) joined by "|:|".
		StringBuilder param = new StringBuilder();
		ViewUtils.appendInfoAndSuffix(session, param, "|:|");
		String value = args.getString("BookSeq");
		String finalParam = ViewUtils.appendTwoAndGet(param, value == null ? "" : value, "|:|");
		DetailLoadTask detailLoadTask = new DetailLoadTask();
		detailLoadTask.execute(new String[]{"isp_BookCarSearch", finalParam});

		// Detaching and clearing before the thread starts keeps the list empty until DetailHandler
		// reattaches the adapter.
		moneyList.setAdapter(null);
		moneyAdapter.clear();

		moneyListRunnable = new MoneyListRunnable(this);
		Thread thread = new Thread(null, moneyListRunnable,
				"viewMoneyList_Background");
		thread.start();
		UiUtils.showProgress(activity);

		super.onResume();
	}

	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			view.startAnimation(UiUtils.fadeAnimation);

			// The null checks make buy and sell clicks do nothing until DetailLoadTask has stored
			// the sequences in args.
			if (view.getId() == buyButton.getId() && args.getString("BuyCustSeq") != null) {
				if (args.getString("BuyCustSeq").matches("0")) {
					startCustomerInput(MelvoVexDetailFragment.this, "매입");
				} else {
					startCustomerView(MelvoVexDetailFragment.this, "매입");
				}
			} else if (view.getId() == sellButton.getId() && args.getString("SaleCustSeq") != null) {
				if (args.getString("SaleCustSeq").matches("0")) {
					startCustomerInput(MelvoVexDetailFragment.this, "판매");
				} else {
					startCustomerView(MelvoVexDetailFragment.this, "판매");
				}
			} else if (view.getId() == outButton.getId()) {
				((MelvoVexDetail) activity).openMoneyInput("지출");
			} else if (view.getId() == inButton.getId()) {
				((MelvoVexDetail) activity).openMoneyInput("수입");
			}
		}
	};

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
