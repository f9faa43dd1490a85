/*
 * Shows a form for entering or editing one income or expense record and sends it to a remote
 * service. onCreateView wires the widgets and starts a worker thread through CodeLoadRunnable;
 * loadItemCodes fills the two item-name lists, and the row count comes back to CommonValueHandler
 * on the handler's thread. The handler then fills the type spinner and either puts today's date in
 * the date field or, when a MoneySeq argument is present, runs SearchMoneyTask to load that record
 * into the form. The save button checks the fields and runs SaveMoneyTask, and its result dialog
 * either finishes the edit activity or clears the form for another entry. The params Bundle is the
 * state shared by all of these steps.
 */
package app.melvovex.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.melvovex.MelvoVexMoneyInput;
import com.syvanor.mcarman.melvovex.MelvoVexMoneyModify;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.AlertDialogView;
import app.ui.PrefsStore;
import app.ui.ThousandsTextWatcher;
import app.ui.UiUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import datepicker.AppUtil;
import datepicker.DatePickerDialog;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoneyInputFragment extends Fragment {
    /**
     * Static so the static DatePickerFragment can pass it to its dialog; it writes the picked day
     * as yyyy-MM-dd into the static dateEditText and does nothing once onDestroyView has nulled
     * that field.
     */
    @SuppressLint("SimpleDateFormat")
    public static AppUtil.DateSetListener dateSetListener =
    		new AppUtil.DateSetListener() {
				@Override
                public void onDateSet(AppUtil appUtil,
                                       Calendar date) {
                	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    if (dateEditText != null) dateEditText.setText(dateFormat.format(date.getTime()));
                }
            };
  
    public AppCompatActivity activity;
    public PrefsStore dbHelper = null;
    /**
     * Replaced by the arguments Bundle in onCreate; it carries the form values (MoneyGbn,
     * ItemName, MoneyAmt, Remark, RegiDay), the record keys BookSeq and MoneySeq, display values
     * such as MenuColor and Title, and ErrMsg from the tasks.
     */
    public Bundle params = new Bundle();
	public Button saveButton;
	public ImageButton dateButton;
	/**
	 * Static so the static date listener can reach it; onDestroyView clears it only while it still
	 * points at this fragment's own view.
	 */
	public static EditText dateEditText;
	public Spinner typeSpinner;
	public Spinner itemSpinner;
	public EditText amountEditText;
	public EditText remarkEditText;
	/**
	 * Created together with the fragment, so the no-argument Handler binds to the looper of the
	 * thread that builds the fragment, and the worker thread's message is handled there rather
	 * than on the worker.
	 */
	public CommonValueHandler handler = new CommonValueHandler(this);
	
    public static class CommonValueHandler extends Handler {
        /**
         * Weak so a pending message does not hold the fragment; handleMessage drops the message
         * once the fragment has been collected.
         */
        public final WeakReference<MoneyInputFragment> fragmentRef;

        public CommonValueHandler(MoneyInputFragment fragment) {
            this.fragmentRef = new WeakReference<MoneyInputFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MoneyInputFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // Closes the progress indicator that onCreateView showed before starting the worker,
            // on every outcome.
            UiUtils.dismissProgressDelayed();

            // arg1 is the row count from loadItemCodes, or -1 when it returned an error or threw;
            // with 0 or less the type spinner is left without entries.
            int status = msg.arg1;
            if (status < 0) {
                Toast.makeText(
                        fragment.activity,
                        R.string.DIALOG_MESSAGE_300,
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            if (status == 0) {
                Toast.makeText(
                        fragment.activity,
                        R.string.DIALOG_MESSAGE_301,
                        Toast.LENGTH_LONG
                ).show();
                return;
            }

            // Index 0 is the expense label and index 1 the income label, which the setSelection
            // calls just below rely on; the type spinner has no entries until this point.
            fragment.typeNames.add("지출");
            fragment.typeNames.add("수입");
            fragment.typeSpinner.setAdapter(fragment.typeAdapter);

            // MoneyGbn must be present in params; any value other than the expense label selects
            // index 1, the income label.
            if (fragment.params.getString("MoneyGbn").matches("지출")) {
                fragment.typeSpinner.setSelection(0);
            } else {
                fragment.typeSpinner.setSelection(1);
            }

            // A null or empty MoneySeq means a new entry: the date is set to today and no record
            // is searched.
            String moneySeq = fragment.params.getString("MoneySeq");
            if ((moneySeq != null ? moneySeq : "").matches("")) {
                String strCurrentDateTime = ViewUtils.formatCurrentDate(new SimpleDateFormat("yyyy-MM-dd"));
                if (MoneyInputFragment.dateEditText != null) MoneyInputFragment.dateEditText.setText(strCurrentDateTime);
                return;
            }
            // Parameter string for the search: the common values from dbHelper, then MoneySeq,
            // each followed by the |:| separator.
            StringBuilder query = new StringBuilder();
            ViewUtils.appendInfoAndSuffix(fragment.dbHelper, query, "|:|");
            String moneySeqValue = fragment.params.getString("MoneySeq");
            query.append((moneySeqValue != null ? moneySeqValue : "")).append("|:|");
            String queryString = query.toString();
            // SearchMoneyTask is an inner class, so it is built through the fragment instance it
            // will update.
            MoneyInputFragment.SearchMoneyTask searchMoneyTask = fragment.new SearchMoneyTask();
            searchMoneyTask.execute(new String[]{"isp_BookMoneySearch", queryString});
        }
    }
	public ArrayAdapter<String> typeAdapter;
    public ArrayAdapter<String> incomeItemAdapter;
    
    /**
     * Backing list of typeAdapter; the adapter is built over this list, so entries added by the
     * handler appear in the type spinner.
     */
    public ArrayList<String> typeNames = new ArrayList<String>();
    /**
     * Filled by loadItemCodes with the trimmed names of rows whose groupcode is 206;
     * incomeItemNames gets those with 207.
     */
    public ArrayList<String> expenseItemNames = new ArrayList<String>();
    public ArrayList<String> incomeItemNames = new ArrayList<String>();
    public ArrayAdapter<String> expenseItemAdapter;
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every click on either button runs the fade animation first, before the button is
            // identified.
            v.startAnimation(UiUtils.fadeAnimation);
            // 일자 선택
            if (v.getId() == dateButton.getId()) {
                String color;
                // The picker opens on the date currently in the field; DatePickerFragment falls
                // back to today when this text is not in yyyy-MM-dd form.
                String selected = dateEditText.getText().toString();
                color = params.getString("MenuColor");
                MoneyInputFragment.DatePickerFragment picker = new MoneyInputFragment.DatePickerFragment();
                Bundle args = new Bundle();
                args.putInt("id", 0);
                args.putString("day", selected);
                args.putString("color", color);
                picker.setArguments(args);
                picker.show(getFragmentManager(), "dialog");
            } else if (v.getId() == saveButton.getId()) {
            	// Copies the widgets into params first, so the checks and the request read the
            	// same values.
            	params.putString("RegiDay", dateEditText.getText().toString());
            	params.putString("ItemName", itemSpinner.getSelectedItem() == null ? "" : itemSpinner.getSelectedItem().toString());
            	// Strips the grouping commas that ThousandsTextWatcher puts in, so 1,250,000 is
            	// sent as 1250000.
            	params.putString("MoneyAmt", amountEditText.getText().toString().replace(",", ""));
            	params.putString("Remark", remarkEditText.getText().toString());

                int msgId;
                // The item is checked before the amount, so when both are empty only the item
                // message appears; matches("") is true only for an empty string.
                if (params.getString("ItemName").matches("")) {
                    msgId = R.string.DIALOG_MESSAGE_453;
                } else if (params.getString("MoneyAmt").matches("")) {
                    msgId = R.string.DIALOG_MESSAGE_454;
                } else {
                    // The order of these appends fixes the field order the save service receives:
                    // common values, BookSeq, MoneySeq, MoneyGbn, ItemName, MoneyAmt, Remark,
                    // RegiDay, all with the |:| separator; an empty MoneySeq is still sent as an
                    // empty field.
                    StringBuilder params1 = new StringBuilder();
                    ViewUtils.appendInfoAndSuffix(dbHelper, params1, "|:|");
                    String bookSeq = MoneyInputFragment.this.params.getString("BookSeq");
                    params1.append(bookSeq != null ? bookSeq : "").append("|:|");
                    String moneySeq = MoneyInputFragment.this.params.getString("MoneySeq");
                    params1.append(moneySeq != null ? moneySeq : "").append("|:|");
                    ViewUtils.appendBundleString(MoneyInputFragment.this.params, "MoneyGbn", params1, "|:|");
                    ViewUtils.appendBundleString(MoneyInputFragment.this.params, "ItemName", params1, "|:|");
                    ViewUtils.appendBundleString(MoneyInputFragment.this.params, "MoneyAmt", params1, "|:|");
                    ViewUtils.appendBundleString(MoneyInputFragment.this.params, "Remark", params1, "|:|");
                    String serviceParams = ViewUtils.appendBundleValueWithSuffix(MoneyInputFragment.this.params, "RegiDay", params1, "|:|");
                    SaveMoneyTask task = new SaveMoneyTask();
                    task.execute(new String[]{"isp_BookMoneySave", serviceParams});
                    // Returns so the validation alert below is reached only when a check failed.
                    return;
                }
                UiUtils.showAlertDialogRes(msgId, MoneyInputFragment.this.params.getString("Title"), MoneyInputFragment.this.activity, MoneyInputFragment.this.params.getString("MenuColor"));
            }
        }
    };
    /**
     * Confirming or closing the save-result dialog finishes the edit screen, or clears the input
     * screen for another entry. onConfirm acts only on result 0.
     */
    public AlertDialogView.AlertListener confirmListener = new AlertDialogView.AlertListener() {
        @Override
        public void onConfirm(int result) {
            // Any result other than 0 leaves the screen as it is.
            if (result == 0) {
                if (activity instanceof MelvoVexMoneyModify) {
                    activity.finish();
                } else if (activity instanceof MelvoVexMoneyInput) {
                    resetForm();
                }
            }
        }

        // Closing the dialog has the same effect as confirming with result 0.
        @Override
        public void onClose() {
        	if (activity instanceof MelvoVexMoneyModify) {
                activity.finish();
            } else if (activity instanceof MelvoVexMoneyInput) {
            	resetForm();
            }
        }
    };
    public Runnable loadRunnable;

    /**
     * Runs on the worker thread; asks the isp_CarModel_Q service with the fixed bookmoney
     * parameter and returns -1 when errcode is not 0, 0 when there are no rows, otherwise the
     * total row count, which also counts rows whose groupcode is neither 206 nor 207. A
     * JSONException reaches CodeLoadRunnable, which posts -1.
     */
    public static int loadItemCodes(MoneyInputFragment fragment) throws JSONException {
        StringBuilder params = new StringBuilder();
        params.append("bookmoney|:||:|");
        String uriString = params.toString();
        JSONObject root = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(fragment.activity, "isp_CarModel_Q", uriString));

        if (!ViewUtils.jsonValueMatches(root, "errcode", "0")) {
            ViewUtils.showTrimmedJsonToast(root, "errmsg", fragment.activity, Toast.LENGTH_LONG);
            return -1;
        }

        JSONArray rows = ApiClient.extractRssArray(root);
        int count = 0;
        if (rows == null || rows.length() == 0) {
            return count;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = rows.getJSONObject(i);
            // matches needs the whole string to match, so a groupcode of 2060 would land in
            // neither list.
            if (item.getString("groupcode").matches("206")) {
                fragment.expenseItemNames.add(item.getString("codename").trim());
            } else if (item.getString("groupcode").matches("207")) {
                fragment.incomeItemNames.add(item.getString("codename").trim());
            }
        }
        count = rows.length();
        return count;
    }

    
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container, 
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.cb_carbookmoneyinputfragment, container, false);

		// activity is set here and read later by the tasks, the handler and the listeners, so none
		// of them may run before onCreateView.
		activity = (AppCompatActivity)getActivity();
		dbHelper = new PrefsStore(activity.getApplicationContext());
	    
		typeSpinner = (Spinner)view.findViewById(R.id.spinner_MelvoVexMoneyFragment_Gbn);
		dateEditText = (EditText)view.findViewById(R.id.edittext_MelvoVexMoneyFragment_Day);
		dateButton = (ImageButton)view.findViewById(R.id.imagebutton_MelvoVexMoneyFragment_Day);
		itemSpinner = (Spinner)view.findViewById(R.id.spinner_MelvoVexMoneyFragment_Item);
		amountEditText = (EditText)view.findViewById(R.id.edittext_MelvoVexMoneyFragment_Amt);
		// The watcher puts grouping commas into the amount as it is typed; the save click removes
		// them again.
		amountEditText.addTextChangedListener(new ThousandsTextWatcher(amountEditText));
		remarkEditText = (EditText)view.findViewById(R.id.edittext_MelvoVexMoneyFragment_Remark);
		saveButton = (Button)view.findViewById(R.id.button_MelvoVexRegiFragment_Save);
		ViewUtils.setButtonBackgroundFromBundle(params, "MenuColorText", saveButton);

		dateButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
		saveButton.setOnTouchListener(UiUtils.pressFeedbackListener);
   	
        // typeAdapter is built over typeNames, which stays empty until the handler fills it after
        // the codes load.
        typeAdapter = new ArrayAdapter<String>(activity.getApplicationContext(),
                R.layout.ko_credit_spinner_item,
                typeNames);
        typeAdapter.setDropDownViewResource(R.layout.ko_credit_dropdown_item);
		// Each type change swaps the item spinner to the matching list and selects its first
		// entry, so changing the type drops the item picked before.
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// Overwrites the MoneyGbn that came in the arguments with whatever the spinner
				// shows.
				params.putString("MoneyGbn", typeSpinner.getSelectedItem().toString());

                // 지출, 수입별 항목목록 표시
                if (params.getString("MoneyGbn").matches("지출")) {
                    itemSpinner.setAdapter(expenseItemAdapter);
                } else {
                    itemSpinner.setAdapter(incomeItemAdapter);
                }
                itemSpinner.setSelection(0);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

        // Both item adapters are built before the worker thread starts below, so they exist by the
        // time the handler sets the type adapter and the type listener first needs one.
        expenseItemAdapter = new ArrayAdapter<String>(activity.getApplicationContext(),
                R.layout.ko_credit_spinner_item,
                expenseItemNames);
        expenseItemAdapter.setDropDownViewResource(R.layout.ko_credit_dropdown_item);
        incomeItemAdapter = new ArrayAdapter<String>(activity.getApplicationContext(),
                R.layout.ko_credit_spinner_item,
                incomeItemNames);
        incomeItemAdapter.setDropDownViewResource(R.layout.ko_credit_dropdown_item);

        itemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// Keeps ItemName in step with the spinner; the save click reads the spinner again
				// anyway.
				params.putString("ItemName", itemSpinner.getSelectedItem().toString());
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// 조회결과 읽기
		loadRunnable = new CodeLoadRunnable(this);
        // The worker posts its count to handler, which dismisses the progress shown next.
        Thread thread = new Thread(null, loadRunnable, "viewCommonValue_Background");
	   thread.start();
	   UiUtils.showProgress(activity);
	   
	   return view;
	}

    /**
     * Clears MoneySeq so the next save is sent without a record key, and resets item, amount,
     * remark and date to today; MoneyGbn and the type spinner keep their values.
     */
    public void resetForm() {
		params.putString("MoneySeq", "");
    	params.putString("ItemName", "");
    	params.putString("MoneyAmt", "");
    	params.putString("Remark", "");
    	
    	itemSpinner.setSelection(0);
    	amountEditText.setText("");
    	remarkEditText.setText("");
    	String strCurrentDateTime = ViewUtils.formatCurrentDate(new SimpleDateFormat("yyyy-MM-dd"));
    	if (dateEditText != null) dateEditText.setText(strCurrentDateTime);
    }
    
	/*======================================================================
	 * 입금, 출금 상세 조회(수정대상)
	 *======================================================================*/
	public class SearchMoneyTask extends AsyncTask<String, Void, Integer> {
		// Filled on the background thread and copied into params on the UI thread.
		private final Bundle loaded = new Bundle();
		/*============================================================
		 * 여기는 AsyncTask의 가장중심이 되는곳입니다.
		 *============================================================*/
		@Override
		public Integer doInBackground(String... params) {
			// The params argument here is the execute array, service code then parameter string;
			// it hides the fragment field, which is why the fragment's Bundle is named through
			// MoneyInputFragment.this.
			String serviceCode = params[0];
			String serviceParams = params[1];
			// Stays -1 when the request, parsing or errcode conversion throws, since the catch
			// leaves it unchanged.
			int errorCode = -1;

			try {
				JSONObject root = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, serviceCode, serviceParams));

				// On errcode 0 only the first row is read into loaded; an empty result returns -1
				// before ErrMsg is set.
				if (root.getString("errcode").trim().matches("0")) {
					JSONArray rows = ApiClient.extractRssArray(root);
					if (rows == null || rows.length() == 0) {
						return -1;
					}
					JSONObject item = rows.getJSONObject(0);

					loaded.putString("MoneySeq", item.getString("moneyseq"));
					loaded.putString("RegiDay", item.getString("regiday"));
					loaded.putString("MoneyGbn", item.getString("moneygbn"));
					loaded.putString("MoneyAmt", item.getString("moneyamt"));
					loaded.putString("ItemName", item.getString("itemname"));
					loaded.putString("Remark", item.getString("remark"));
				}
				// ErrMsg is kept for any errcode, and the numeric errcode becomes the result, so
				// errcode 3 leads onPostExecute to show ErrMsg in an alert.
				loaded.putString("ErrMsg", root.getString("errmsg"));
				errorCode = Integer.valueOf(root.getString("errcode").trim());
			} catch (Exception e) {
			}
			return errorCode;
		}

		/*============================================================
		 * UI Controll하는 Method입니다.. 화면을 동적으로 control한다고 생각하면.
		 *============================================================*/
		@Override
		public void onPostExecute(Integer res) {
			// Merges the loaded values into the fragment's params on the UI thread, before the
			// checks, so ErrMsg is there for the alert and the form reads the record's values.
			MoneyInputFragment.this.params.putAll(loaded);
			if (res < 0) {
				UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, MoneyInputFragment.this.params.getString("MenuTitle"), MoneyInputFragment.this.activity, MoneyInputFragment.this.params.getString("MenuColor"));
			} else if (res == 0) {
				// 폼 컨트롤 설정
		    	if (dateEditText != null) dateEditText.setText(params.getString("RegiDay"));
		    	// Here params is the fragment's Bundle, already holding the loaded values.
		    	amountEditText.setText(params.getString("MoneyAmt"));
		    	remarkEditText.setText(params.getString("Remark"));
		    	
	            int position;
	            // Looks the item up in the list that matches the loaded MoneyGbn; getPosition
	            // gives -1 when the name is not in that list.
	            if (MoneyInputFragment.this.params.getString("MoneyGbn").matches("지출")) {
	                position = expenseItemAdapter.getPosition(MoneyInputFragment.this.params.getString("ItemName"));
	            } else {
	                position = incomeItemAdapter.getPosition(MoneyInputFragment.this.params.getString("ItemName"));
	            }
	            itemSpinner.setSelection(position);
	            // Disables the type spinner once a record is loaded, so the record's MoneyGbn
	            // cannot be changed in the form.
	            typeSpinner.setEnabled(false);
			} else {
				UiUtils.showAlertDialog(MoneyInputFragment.this.params.getString("ErrMsg"), MoneyInputFragment.this.params.getString("MenuTitle"), MoneyInputFragment.this.activity, MoneyInputFragment.this.params.getString("MenuColor"));
			}	

			super.onPostExecute(res);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	/*======================================================================
	 * 입금, 출금 저장
	 *======================================================================*/
	public class SaveMoneyTask extends AsyncTask<String, Void, Integer> {
		/*============================================================
		 * 여기는 AsyncTask의 가장중심이 되는곳입니다.
		 *============================================================*/
		@Override
		public Integer doInBackground(String... params) {
			String serviceCode = params[0];
			String serviceParams = params[1];
			// Stays -1 when anything in the try throws; otherwise it becomes the service errcode.
			int errorCode = -1;

			try {
				JSONObject root = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, serviceCode, serviceParams));

				// On success the returned moneyseq goes into params, so a further save from the
				// same form sends it as MoneySeq until resetForm clears it.
				if (root.getString("errcode").trim().matches("0")) {
					JSONArray rows = ApiClient.extractRssArray(root);
					if (rows == null || rows.length() == 0) {
						return -1;
					}
					JSONObject item = rows.getJSONObject(0);

					// 결과값 설정
					MoneyInputFragment.this.params.putString("MoneySeq", item.getString("moneyseq"));
				}

				MoneyInputFragment.this.params.putString("ErrMsg", root.getString("errmsg"));
				errorCode = Integer.valueOf(root.getString("errcode").trim());
			} catch (Exception e) {
			}
			
            return errorCode;
		}

		/*============================================================
		 * UI Controll하는 Method입니다.. 화면을 동적으로 control한다고 생각하면.
		 *============================================================*/
		@Override
		public void onPostExecute(Integer res) {
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The value returned here decides the -1 branch, while the next two branches test res
			// directly.
			int result = ViewUtils.hideKeyboardAndReturn(MoneyInputFragment.this.amountEditText, imm, 0, res);
			if (result < 0) {
				UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, MoneyInputFragment.this.params.getString("MenuTitle"), MoneyInputFragment.this.activity, MoneyInputFragment.this.params.getString("MenuColor"));
			} else if (res == 0) {
				AlertDialogView dialog = null;
                // The income label gets DIALOG_MESSAGE_455 and any other MoneyGbn gets
                // DIALOG_MESSAGE_456.
                if (MoneyInputFragment.this.params.getString("MoneyGbn").matches("수입")) {
                    String str = MoneyInputFragment.this.getResources().getString(R.string.DIALOG_MESSAGE_455);
                    dialog = new AlertDialogView(MoneyInputFragment.this.activity, str, MoneyInputFragment.this.params.getString("MenuTitle"), MoneyInputFragment.this.params.getString("MenuColor"), 0);
                } else {
                    String str = MoneyInputFragment.this.getResources().getString(R.string.DIALOG_MESSAGE_456);
                    dialog = new AlertDialogView(MoneyInputFragment.this.activity, str, MoneyInputFragment.this.params.getString("MenuTitle"), MoneyInputFragment.this.params.getString("MenuColor"), 0);
                }
                // Attaches confirmListener, so confirming or closing this dialog finishes the edit
                // activity or clears the form.
                dialog.listener = MoneyInputFragment.this.confirmListener;
			} else {
                UiUtils.showAlertDialog(MoneyInputFragment.this.params.getString("ErrMsg"), MoneyInputFragment.this.params.getString("MenuTitle"), MoneyInputFragment.this.activity, MoneyInputFragment.this.params.getString("MenuColor"));
            }	

			super.onPostExecute(res);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	/*-------------------------------------------------------------------*/
	/* 날짜 선택 프래그먼트                                              */
	/*-------------------------------------------------------------------*/
	public static class DatePickerFragment extends DialogFragment {
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			@SuppressWarnings("unused")
			int mode = getArguments().getInt("id");
			// day and color are the values the date button's click put into the arguments.
			String selected = getArguments().getString("day");
			String color = getArguments().getString("color");
	
			// 선택된 일자로 설정 (yyyy-MM-dd)
			Calendar cal = Calendar.getInstance();
			// Fixed offsets require exactly yyyy-MM-dd; any other value keeps today's date.
			// Calendar months are 0-based, so "03" becomes 2.
			if (selected != null && selected.matches("\\d{4}-\\d{2}-\\d{2}")) {
				cal.set(Integer.valueOf(selected.substring(0, 4)),
						Integer.valueOf(selected.substring(5, 7)) - 1,
						Integer.valueOf(selected.substring(8)));
			}
		    
			// 선택된 일자로 Dialog 생성
			return new DatePickerDialog(getActivity(),
					dateSetListener,
					cal,
					color);
		}
	
		
		@Override
		public void onStop() {
			super.onStop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	// params becomes the arguments Bundle, so the fragment must be created with arguments
    	// holding MoneyGbn; Title is set only for the income and expense labels and left unchanged
    	// for any other value.
    	params = getArguments();
    	if (params.getString("MoneyGbn").matches("수입")) {
    		params.putString("Title", "수입등록");
    	} else if (params.getString("MoneyGbn").matches("지출")) {
    		params.putString("Title", "지출등록");
    	}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the static field only when it still refers to this fragment's date view, so a
		// field pointing at another view is left in place.
		if (getView() != null && dateEditText == getView().findViewById(R.id.edittext_MelvoVexMoneyFragment_Day)) {
			dateEditText = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
