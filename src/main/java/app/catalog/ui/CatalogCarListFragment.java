/*
 * Shows a paged list of cars from the remote search service and lets the user select rows and save
 * them into a catalog. onCreateView either opens DetailSearch first, whose returned extras are
 * merged into arguments before reloadList, or calls reloadList directly; the footer view loads
 * further pages. Each load runs fetchCarList on a new thread, which builds the request, posts the
 * parsed rows onto the adapter through handler and sets hasNextPage; the thread then sends a
 * message that ResultHandler turns into toasts, footer visibility and adapter attachment.
 * pageIndex, hasNextPage and carAdapter are static, so every instance of the fragment and both
 * threads share them. SaveTask sends each selected row to the save service and hands the resulting
 * arguments back to the hosting activity.
 */
package app.catalog.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.CarDetail;
import com.syvanor.mcarman.carsearch.DetailSearch;
import com.syvanor.mcarman.catalog.CatalogCarList;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.CarListAdapter;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogCarListFragment extends Fragment
{
	public androidx.appcompat.app.AppCompatActivity activity;
	/**
	 * Replaced in onCreate by the bundle from getArguments, then extended with Country, SearchGbn
	 * and the search results; fetchCarList and SaveTask read their parameters from it.
	 */
	public Bundle arguments = new Bundle();	
	public PrefsStore helper = null;

	public com.bumptech.glide.RequestManager requestManager;

	/**
	 * Page requested next by fetchCarList: reloadList resets it to 1, a footer load increments it
	 * before the request, and ResultHandler treats 1 as the first page.
	 */
	public static int pageIndex = 1;
	/**
	 * Set by fetchCarList only when a page returns rows, so an empty or failed page leaves the
	 * previous value in place.
	 */
	public static boolean hasNextPage;

	public TextView titleText;
	public Button selectAllButton;
	public Button saveButton;
	public ListView listView;
	
	public View footerView;

	public Runnable loadTask;
	public final ResultHandler handler = new ResultHandler(this);
	
	/**
	 * Static and replaced on every onCreateView; background loads and ResultHandler reach it
	 * directly, not through a fragment instance.
	 */
	public static CarListAdapter carAdapter;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.st_catalogcarlistfragment, container, false);

		activity = (androidx.appcompat.app.AppCompatActivity)getActivity();

		helper = new PrefsStore(activity.getApplicationContext());
		requestManager = com.bumptech.glide.Glide.with(this);

		LinearLayout titleLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout_CatalogCarListFragment_Name);
		
		titleText = (TextView) rootView.findViewById(R.id.textview_CatalogCarListFragment_Name);

		// SelectGbn picks the mode. A null value is compared as an empty string, and matches with
		// these literal patterns acts as an exact comparison, so an unknown value leaves the title
		// empty.
		String selectGbn = arguments.getString("SelectGbn");
		
		String title = "";
		if ((selectGbn != null ? selectGbn : "").matches("검색")) {
			title = "직접검색차량";
		} else if ((selectGbn != null ? selectGbn : "").matches("광고")) {
			// For these two modes Country and SearchGbn are written into arguments so fetchCarList
			// sends them as search parameters; SearchGbn takes the SelectGbn value itself.
			arguments.putString("Country", "전단지");
			arguments.putString("SearchGbn", arguments.getString("SelectGbn"));
			title = "광고중인차량";
		} else if ((selectGbn != null ? selectGbn : "").matches("관심")) {
			arguments.putString("Country", "전단지");
			arguments.putString("SearchGbn", arguments.getString("SelectGbn"));
			title = "관심등록차량";
		}

		titleText.setText(title);
		// MenuColor must be a colour string that Color.parseColor accepts, since it throws on a
		// value it cannot parse.
		titleText.setTextColor(Color.parseColor(arguments.getString("MenuColor")));

		// Builds a fresh shared adapter without attaching it to listView; ResultHandler attaches
		// it once the first page has rows.
		carAdapter = new CarListAdapter(activity, requestManager);
		carAdapter.listener = itemClickListener;

		listView = (ListView) rootView.findViewById(R.id.selectlist);
		listView.setDivider(new ColorDrawable(0x99A0A0A0));
		listView.setDividerHeight(1);
		
		footerView = getActivity().getLayoutInflater().inflate(R.layout.co_listfooter, null);
		
		// Loads the next page: CarListLoader calls fetchCarList with reload false, which
		// increments pageIndex first, so from page 1 this requests page 2. ResultHandler dismisses
		// the progress shown here.
		footerView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadTask = new CarListLoader(CatalogCarListFragment.this);
	            new Thread(null, loadTask, "viewCarList_Background").start();
				UiUtils.showProgress(activity);
			}
		});
		
		listView.addFooterView(footerView);

		// Positions index carAdapter.items directly, which holds because the list has no header
		// view.
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				doDetailBrower(position);
			}
		});

		selectAllButton = (Button) rootView.findViewById(R.id.button_CatalogCarListFragment_SelectAll);
		saveButton = (Button) rootView.findViewById(R.id.button_CatalogCarListFragment_Save);

		selectAllButton.setOnClickListener(buttonClickListener);
		saveButton.setOnClickListener(buttonClickListener);

		// In search mode nothing is loaded yet: DetailSearch is opened with request code 1, and
		// onActivityResult starts the load with the criteria it returns.
		String selectGbn1 = arguments.getString("SelectGbn");
		if ((selectGbn1 != null ? selectGbn1 : "").matches("검색")) {
			Bundle data = new Bundle();
			UiUtils.copyMenuArgs(data, arguments);
			data.putString("SubTitle", "상세검색");

			Intent intent = new Intent(getActivity(), DetailSearch.class);
			intent.putExtras(data);
			startActivityForResult(intent, 1);
		} else {
			reloadList();
		}

		return rootView;
	}

	/**
	 * Starts a load of page 1. The list is detached and the shared adapter emptied first, so the
	 * new first page replaces old rows instead of adding to them.
	 */
	public void reloadList() {
		listView.setAdapter(null);
		carAdapter.clear();

		loadTask = new Runnable() {
			public void run() {
				Message msg;
				int result;

				try {
					// Reset on the background thread just before the request, so fetchCarList with
					// reload true asks for page 1.
					pageIndex = 1;
					result = fetchCarList(CatalogCarListFragment.this, true);
				} catch (Exception e) {
					msg = Message.obtain();
					msg.arg1 = -1;
					msg.obj = e.getMessage();

					handler.sendMessage(msg);
					return;
				}

				msg = Message.obtain();
				msg.arg1 = result;

				handler.sendMessage(msg);
			}
		};

		new Thread(null, loadTask, "viewCarList_Background").start();
		UiUtils.showProgress(activity);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 1) {
			// -1 is RESULT_OK. The returned extras are added to the arguments (CatalogSeq stays); any
			// other outcome closes the host activity.
			if (resultCode == Activity.RESULT_OK && intent != null) {
				arguments.putAll(intent.getExtras());
				reloadList();
			} else {
				((CatalogCarList)activity).finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onCreateView reads this bundle without a null check, so the fragment needs an arguments
		// bundle before it is shown.
		arguments = getArguments();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDetach() {
		// Clears the static adapter so rows from this screen are not kept after the fragment
		// leaves its activity.
		carAdapter.clear();
		super.onDetach();
	}

	public View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The select-all button toggles on its own label. When it reads 전체선택, every row is
			// marked Y and the label becomes 전체취소; otherwise every row is marked N and the label
			// goes back.
			if (view.getId() == selectAllButton.getId()) {
				String buttonText = selectAllButton.getText().toString();

				if (buttonText.matches("전체선택")) {
					for (int i = 0; i < carAdapter.getCount(); i++) {
						carAdapter.getCarItem(i).selected = "Y";
					}

					selectAllButton.setText("전체취소");
				} else {
					for (int i = 0; i < carAdapter.getCount(); i++) {
						carAdapter.getCarItem(i).selected = "N";
					}

					selectAllButton.setText("전체선택");
				}

				carAdapter.notifyDataSetChanged();
			} else {
				if (view.getId() == saveButton.getId()) {
					// Saving runs in SaveTask off the UI thread, and only rows marked Y are sent.
					new SaveTask().execute(new String[0]);
				}
			}
		}
	};


	public CarListAdapter.CheckListener itemClickListener = new CarListAdapter.CheckListener() {
	};

	/**
	 * Runs on a background thread. It returns the number of rows received, 0 when the service
	 * succeeds with no rows, and -1 when errcode is not 0. A JSONException from parsing goes to
	 * the calling runnable, which reports -1. With reload false, pageIndex is incremented first,
	 * so a call after page 3 requests page 4.
	 */
	public static int fetchCarList(CatalogCarListFragment fragment, boolean reload) throws JSONException {

		if (!reload) {
			pageIndex++;
		}

		StringBuilder builder = new StringBuilder();

		// Search parameters joined by the "|:|" separator
		ViewUtils.appendAltInfoAndSuffix(fragment.helper, builder, "|:|");
		
		// Fields are positional: a missing value is sent as an empty string but still followed by
		// the separator, so every later field keeps its place.
		String country = fragment.arguments.getString("Country");
		builder.append(country != null ? country : "").append("|:|");

		String makerCode = fragment.arguments.getString("MakerCode");
		builder.append(makerCode != null ? makerCode : "").append("|:|");

		String classCode = fragment.arguments.getString("ClassCode");
		builder.append(classCode != null ? classCode : "").append("|:|");

		String carCode = fragment.arguments.getString("CarCode");
		builder.append(carCode != null ? carCode : "").append("|:|");

		String modelCode = fragment.arguments.getString("ModelCode");
		builder.append(modelCode != null ? modelCode : "").append("|:|");

		String gradeCode = fragment.arguments.getString("GradeCode");
		builder.append(gradeCode != null ? gradeCode : "").append("|:|");

		String gas = fragment.arguments.getString("Gas");
		builder.append(gas != null ? gas : "").append("|:|");

		String autoGbn = fragment.arguments.getString("AutoGbn");
		builder.append(autoGbn != null ? autoGbn : "").append("|:|");

		String color1 = fragment.arguments.getString("Color");
		builder.append(color1 != null ? color1 : "").append("|:|");

		ViewUtils.appendBundleInt(fragment.arguments, "FromYY", builder, "|:|");
		ViewUtils.appendBundleInt(fragment.arguments, "ToYY", builder, "|:|");
		ViewUtils.appendBundleInt(fragment.arguments, "FromKm", builder, "|:|");
		ViewUtils.appendBundleInt(fragment.arguments, "ToKm", builder, "|:|");
		ViewUtils.appendBundleInt(fragment.arguments, "FromDemoAmt", builder, "|:|");
		ViewUtils.appendBundleInt(fragment.arguments, "ToDemoAmt", builder, "|:|");

		String catName = fragment.arguments.getString("CatName");
		builder.append(catName != null ? catName : "").append("|:|");

		String city = fragment.arguments.getString("City");
		builder.append(city != null ? city : "").append("|:|");

		String area = fragment.arguments.getString("Area");
		builder.append(area != null ? area : "").append("|:|");

		String calvovioNo = fragment.arguments.getString("CalvovioNo");
		builder.append(calvovioNo != null ? calvovioNo : "").append("|:|");

		String shopNo = fragment.arguments.getString("ShopNo");
		builder.append(shopNo != null ? shopNo : "").append("|:|");

		String searchGbn = fragment.arguments.getString("SearchGbn");
		builder.append(searchGbn != null ? searchGbn : "").append("|:|");

		String searchFiled = fragment.arguments.getString("SearchFiled");
		// After SearchFiled this adds the separator plus two empty fields before the page number.
		builder.append(searchFiled != null ? searchFiled : "").append("|:||:||:|");

		builder.append(pageIndex).append("|:|");
		
		String safeYN = fragment.arguments.getString("SafeYN");
		builder.append(safeYN != null ? safeYN : "").append("|:|");

		String PhotoYN = fragment.arguments.getString("PhotoYN");
		String url = ViewUtils.appendTwoAndGet(builder, PhotoYN != null ? PhotoYN : "", "|:|");

		// The parameter string goes to buildMobileUri with the service name isp_CarSearchResult_Q,
		// and the reply is read as one JSON object.
		JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(fragment.activity, "isp_CarSearchResult_Q", url));

		int result = 0;

		if (ViewUtils.jsonValueMatches(json, "errcode", "0")) {
			JSONArray items = ApiClient.extractRssArray(json);
			int currpage = 0;
			int lastpage = 0;

			// A successful reply with no rows returns 0 and leaves hasNextPage and the adapter
			// unchanged.
			if (items != null && items.length() != 0) {
				final ArrayList<CarListAdapter.CarItem> rows = new ArrayList<CarListAdapter.CarItem>();
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);

					// Rows are appended to the shared adapter on the UI thread, so later pages add to earlier ones.
					CarListAdapter.CarItem ui = carAdapter.new CarItem();

					ui.code = item.getString("demono").trim();
					ui.title = item.getString("car1").trim();
					ui.subtitle = item.getString("car2").trim();
					ui.price = ViewUtils.getTrimmedJsonValue(item, "car3", "carprice");
					ui.imageUrl = item.getString("carimg").trim();

					// The values are discarded, but getString throws JSONException when a key is
					// absent, so every row must carry currpage and lastpage.
					item.getString("currpage").trim();
					item.getString("lastpage").trim();

					rows.add(ui);

					// 현재페이지, 전체페이지 
					if(i == 0) {
						currpage = item.getInt("currpage");
						lastpage = item.getInt("lastpage");
					}

					// After the loop this equals items.length(), for example 20 for a page of 20
					// rows.
					result = i + 1;
				}

				// Posted before the calling runnable sends its result message to the same handler,
				// so handleMessage runs after these rows are already in the adapter.
				fragment.handler.post(new Runnable() {
					public void run() {
						for (CarListAdapter.CarItem row : rows) {
							carAdapter.items.add(row);
						}
						carAdapter.notifyDataSetChanged();
					}
				});

				// 다음 페이지여부 
				if(lastpage > currpage) {
					hasNextPage = true;
				} else {
					hasNextPage = false;
				}
			}
		} else {
			// The server's errmsg is shown, and -1 makes ResultHandler add its own error toast as
			// well.
			ViewUtils.showTrimmedJsonToast(json, "errmsg", fragment.activity, Toast.LENGTH_LONG);
			result = -1;
		}

		return result;
	}
	
	/**
	 * Holds the fragment weakly so queued messages do not keep it alive; once it has been
	 * collected, messages are dropped.
	 */
	public static class ResultHandler extends Handler {
		public final WeakReference<CatalogCarListFragment> fragmentRef;

		public ResultHandler(CatalogCarListFragment fragment) {
			fragmentRef = new WeakReference<CatalogCarListFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			CatalogCarListFragment fragment = fragmentRef.get();

			if (fragment != null) {
				// Every result, success or failure, ends the progress shown when the load started.
				UiUtils.dismissProgressDelayed();

				// A negative arg1 empties the list only for the first page.
				if (msg.arg1 < 0) {
					if (pageIndex == 1) {
						carAdapter.clear();
					}
					Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
					return;
				}

				// 정상이지만 아무런 데이터가 없다.
				if (msg.arg1 == 0) {
					// An empty later page keeps the rows already loaded.
					if (pageIndex == 1) {
						carAdapter.clear();
					}
					Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
					return;
				}

				// 다음 페이지가 있으면 보여주기
				if(hasNextPage) {
					fragment.footerView.setVisibility(View.VISIBLE);
				} else {
					fragment.footerView.setVisibility(View.INVISIBLE);
				}

				// Only page 1 attaches the adapter that reloadList detached; later pages add to
				// the adapter already shown.
				if (pageIndex == 1) {
					fragment.listView.setAdapter(carAdapter);
				}

				carAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Opens CarDetail for the clicked row, passing the menu arguments plus the row's code as
	 * DemoNo.
	 */
	public void doDetailBrower(int position) {
		Bundle data = new Bundle();
		UiUtils.copyMenuArgs(data, arguments);
		data.putString("MenuTitle", "상세보기");
		data.putString("DemoNo", carAdapter.items.get(position).code);

		Intent intent = new Intent(getActivity(), CarDetail.class);
		intent.putExtras(data);
		startActivity(intent);
	}

	/**
	 * Sends every row marked Y to isp_MobileCatalogDetailSave_A with the current CatalogSeq and
	 * that row's code. Each successful reply's catalogseq is written back into arguments, so the
	 * next row is saved under the catalog the previous save returned. The final arguments go back
	 * to the activity.
	 */
	public class SaveTask extends AsyncTask<String, Void, Integer> {
		public SaveTask() {
		}

		public Integer doInBackground(String... strings) {
			int result = 0;
			String carCode;

			for (int i = 0; i < carAdapter.getCount(); i++) {
				carCode = carAdapter.getCarItem(i).selected;
				if (carCode == null) {
					carCode = "";
				}

				// A null selection is treated as not selected.
				if (carCode.matches("Y")) {
					StringBuilder builder = new StringBuilder();
					ViewUtils.appendInfoAndSuffix(helper, builder, "|:|");
					ViewUtils.appendAltInfoAndSuffix(helper, builder, "|:|");

					carCode = arguments.getString("CatalogSeq");
					carCode = carCode != null ? carCode : "";

					builder.append(carCode).append("|:|");

					String url = ViewUtils.appendTwoAndGet(builder, carAdapter.getCarItem(i).code, "|:|");

					JSONArray items;
					JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, "isp_MobileCatalogDetailSave_A", url));

					try {
						// A reply whose errcode is not 0 skips this row without counting it. A
						// null or empty row array returns 0 at once, so saves already made in this
						// run are not counted.
						if (json.getString("errcode").trim().matches("0")) {
							items = ApiClient.extractRssArray(json);
							if (items == null) {
								return 0;
							} else if (items.length() == 0) {
								return 0;
							} else {
								JSONObject item = items.getJSONObject(0);

								arguments.putString("CatalogSeq", item.getString("catalogseq").trim());
								result++;
							}
						}
					} catch (Exception e) {
						// An error stops the loop and is reported, so the activity stays open.
						return -1;
					}
				}
			}

			return result;
		}

		public void onPostExecute(Integer result) {
			// One or more saves returns RESULT_OK with the updated arguments, including the last
			// CatalogSeq, and closes the activity. Zero leaves the screen open with no message.
			if (result > 0) {
				Intent intent = new Intent();
				intent.putExtras(arguments);

				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			} else if (result < 0) {
				Toast.makeText(activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
			}

			super.onPostExecute(result);
		}

		public void onPreExecute() {
			super.onPreExecute();
		}
	}
}
