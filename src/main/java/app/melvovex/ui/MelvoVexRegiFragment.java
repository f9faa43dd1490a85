/*
 * Registers a new car record or edits an existing one: it collects car number, registration day,
 * purchase type, maker, car, model, year-month and mileage, and sends them through the
 * isp_BookCarSave server call. The params Bundle taken from the fragment arguments is the shared
 * state: click handlers, onActivityResult, the spinner listeners and both AsyncTasks read and
 * write it, and save builds its request from it. A non-empty BookSeq means edit mode and prefills
 * the form; otherwise the selections start empty and a dialog asks how to find the car. Picker
 * activities report back through onActivityResult by request code, and the year and month spinners
 * get their adapters only when RegiHandler receives a positive result.
 */
package app.melvovex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.melvovex.MelvoVexDetail;
import com.syvanor.mcarman.melvovex.MelvoVexRegi;
import com.syvanor.mcarman.common.CarNoSearchList;
import com.syvanor.mcarman.common.SectionList;
import com.syvanor.mcarman.common.SingleList;
import com.syvanor.mcarman.estimate.EstimateCarList;
import com.syvanor.mcarman.estimate.EstimateCarSearch;
import com.syvanor.mcarman.estimate.EstimateWrite;

import app.ui.ThousandsTextWatcher;
import app.ui.PrefsStore;
import app.ui.UiUtils;
import app.json.ViewUtils;
import app.net2.ApiClient;
import datepicker.AppUtil;
import datepicker.AppUtil.DateSetListener;
import datepicker.DatePickerDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MelvoVexRegiFragment extends Fragment {
    public ImageButton searchButton;
    /**
     * Static so that the static dateSetListener can write the picked day into it. It therefore
     * points at the field of the most recently created view.
     */
    public static EditText regiDayText;
    public ImageButton regiDayButton;
    public Button makerButton;
    public Button carButton;
    public Button modelButton;
    public Spinner yearSpinner;
    public Spinner monthSpinner;
    public EditText kmText;
    public Button saveButton;

    public AppCompatActivity activity;
    /**
     * Holds the menu arguments plus every selection as a code and name pair (Maker, Class, Car,
     * Model, Grade), and also Year, Month, YYMM, Km, BookSeq, DemoNo and CarSeq. onCreate replaces
     * the empty initial Bundle with the fragment arguments.
     */
    public Bundle params = new Bundle();
    public PrefsStore sessionHelper = null;
    /**
     * Backing lists for yearAdapter and monthAdapter; loadYearMonthOptions appends to them.
     */
    public ArrayList<String> yearList = new ArrayList<String>();
    public ArrayList<String> monthList = new ArrayList<String>();
    public ArrayAdapter<String> yearAdapter;
    public ArrayAdapter<String> monthAdapter;
    public EditText carNoText;
    public RadioButton newBuyRadio;
    public RadioButton usedBuyRadio;
    /**
     * Started on a background thread in onCreateView.
     */
    public Runnable commonValueLoader;
    /**
     * Receives background results on the UI thread; see RegiHandler for the meaning of arg1.
     */
    public RegiHandler handler = new RegiHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with arguments; with none, params is null and the next line
        // throws.
        params = getArguments();
        String bookSeq = params.getString("BookSeq");
        // An empty or missing BookSeq means a new record. Existing records keep the selections
        // passed in. New records get every selection key set to "" so that later matches("")
        // checks and the clear methods never see null.
        if(!(bookSeq == null ? "" : bookSeq).matches("")) {
        } else {
            params.putString("MakerCode", "");
            params.putString("MakerName", "");
            params.putString("ClassCode", "");
            params.putString("ClassName", "");
            params.putString("CarCode", "");
            params.putString("CarName", "");
            params.putString("ModelCode", "");
            params.putString("ModelName", "");
            params.putString("GradeCode", "");
            params.putString("GradeName", "");
            // Cleared here and set to today's date in onCreateView for a new record.
            params.putString("RegiDay", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cb_carbookregifragment, container, false);
        activity = (AppCompatActivity) getActivity();
        sessionHelper = new PrefsStore(activity.getApplicationContext());

        carNoText = (EditText) view.findViewById(R.id.edittext_MelvoVexRegiFragment_CarNo);
        newBuyRadio = (RadioButton) view.findViewById(R.id.radiobutton_MelvoVexRegiFragment_BuyGbn1);
        usedBuyRadio = (RadioButton) view.findViewById(R.id.radiobutton_MelvoVexRegiFragment_BuyGbn2);

        // Button tint lists exist only from API 21. Unchecked radios are drawn gray and checked
        // ones in MenuColor, which must be a string Color.parseColor accepts or this throws.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{ android.R.attr.state_checked}
                    },
                    new int[] {
                            Color.parseColor("#CCCCCC"),
                            Color.parseColor(params.getString("MenuColor"))
                    }
            );
            newBuyRadio.setButtonTintList(colorStateList);
            usedBuyRadio.setButtonTintList(colorStateList);
            newBuyRadio.invalidate();
            usedBuyRadio.invalidate();
        }

        searchButton = (ImageButton) view.findViewById(R.id.imagebutton_MelvoVexRegiFragment_Search);
        regiDayText = (EditText) view.findViewById(R.id.edittext_MelvoVexRegiFragment_RegiDay);
        regiDayButton = (ImageButton) view.findViewById(R.id.imagebutton_MelvoVexRegiFragment_RegiDay);
        makerButton = (Button) view.findViewById(R.id.button_MelvoVexRegiFragment_MakerName);
        carButton = (Button) view.findViewById(R.id.button_MelvoVexRegiFragment_CarName);
        modelButton = (Button) view.findViewById(R.id.button_MelvoVexRegiFragment_ModelName);
        yearSpinner = (Spinner) view.findViewById(R.id.spinner_MelvoVexRegiFragment_Year);
        monthSpinner = (Spinner) view.findViewById(R.id.spinner_MelvoVexRegiFragment_Month);
        kmText = (EditText) view.findViewById(R.id.edittext_MelvoVexRegiFragment_Km);
        // Save strips commas from this text before sending (see the Km step), so thousands
        // separators never reach the server.
        kmText.addTextChangedListener(new ThousandsTextWatcher(kmText));
        saveButton = (Button) view.findViewById(R.id.button_MelvoVexRegiFragment_Save);

        ViewUtils.setImageButtonBackgroundFromBundle(params, "MenuColor", searchButton);
        ViewUtils.setButtonBackgroundFromBundle(params, "MenuColorText", saveButton);

        searchButton.setOnClickListener(clickListener);
        regiDayButton.setOnClickListener(clickListener);
        makerButton.setOnClickListener(clickListener);
        carButton.setOnClickListener(clickListener);
        modelButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);

        saveButton.setOnTouchListener(UiUtils.pressFeedbackListener);

        // Both adapters start on empty lists and are attached to their spinners only after a
        // successful load, in RegiHandler.
        yearAdapter = new ArrayAdapter<String>(activity.getApplicationContext(), R.layout.ko_credit_spinner_item, yearList);
        yearAdapter.setDropDownViewResource(R.layout.co_34_dropdown_item);

        // Fires for user picks and also for the setSelection calls in RegiHandler and CarInfoTask,
        // so params Year always tracks the visible selection.
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                params.putString("Year", yearSpinner.getSelectedItem().toString());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        monthAdapter = new ArrayAdapter<String>(activity.getApplicationContext(), R.layout.ko_credit_spinner_item, monthList);
        monthAdapter.setDropDownViewResource(R.layout.co_34_dropdown_item);
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                params.putString("Month", monthSpinner.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The progress indicator shown below is dismissed in RegiHandler.handleMessage, so it
        // stays up until the handler gets a message.
        commonValueLoader = new ModelLoadRunnable(this);
        Thread thread = new Thread(null, commonValueLoader, "viewCommonValue_Background");
        thread.start();

        UiUtils.showProgress(activity);

        // Edit mode fills the form from params. BuyGbn selects a radio only when it equals one of
        // the two literal labels 매입 or 알선; any other value leaves both unchecked. The car button
        // shows ClassName, and when CarCode is set it adds the ＞ mark and CarName through the
        // ViewUtils helpers; the model button does the same with ModelName, GradeCode and
        // GradeName.
        String bookSeq = params.getString("BookSeq");
        if(!(bookSeq == null ? "" : bookSeq).matches("")) {
            carNoText.setText(params.getString("CarNo"));
            regiDayText.setText(params.getString("RegiDay"));
            if(params.getString("BuyGbn").matches("매입")) {
                newBuyRadio.setChecked(true);
            } else if(params.getString("BuyGbn").matches("알선")) {
                usedBuyRadio.setChecked(true);
            }
            makerButton.setText(params.getString("MakerName"));
            String text = "";
            text = params.getString("ClassName");
            if(!params.getString("CarCode").matches("")) {
                StringBuilder builder = ViewUtils.buildTwoStrings(text, "＞");
                text = ViewUtils.appendBundleValue(params, "CarName", builder);
            }
            carButton.setText(text);
            text = "";
            text = params.getString("ModelName");
            if(!params.getString("GradeCode").matches("")) {
                StringBuilder builder = ViewUtils.buildTwoStrings(text, "＞");
                text = ViewUtils.appendBundleValue(params, "GradeName", builder);
            }
            modelButton.setText(text);
            kmText.setText(params.getString("Km"));
        } else {
            // The yyyy-MM-dd pattern here matches what DatePickerFragment parses and what
            // dateSetListener writes back.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            params.putString("RegiDay", ViewUtils.formatCurrentDate(sdf));
            regiDayText.setText(params.getString("RegiDay"));
            showRegisterMethodDialog();
        }

        return view;
    }

    /**
     * Dispatches on the id of the clicked view. Every picker branch starts an activity with its
     * own request code (1 to 4), and onActivityResult uses that code to route the result.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            v.startAnimation(UiUtils.fadeAnimation);

            if (v.getId() == searchButton.getId()) {
                // The car number must be non-empty (message 450) and at least four characters long
                // (message 451) before the search activity opens. For example, three characters
                // are rejected and four are accepted.
                if(ViewUtils.editTextMatches(carNoText, "")) {
                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_450, params.getString("MenuTitle"), activity,
                            params.getString("MenuColor"));
                } else if(carNoText.getText().toString().length() < 4) {
                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_451, params.getString("MenuTitle"), activity,
                            params.getString("MenuColor"));
                } else {
                    // 차량번호 조회
                    Bundle b = new Bundle();
                    UiUtils.copyMenuArgs(b, params);
                    b.putString("MenuTitle", "차량조회");
                    b.putString("CarNo", carNoText.getText().toString());
                    Intent intent = new Intent(getActivity(), CarNoSearchList.class);
                    intent.putExtras(b);
                    startActivityForResult(intent, 1);
                }
            } else if (v.getId() == regiDayButton.getId()) {
                // 날짜선택
                String day = regiDayText.getText().toString();
                String color = params.getString("MenuColor");

                // The picker gets the current field text as its starting day. The picked date
                // comes back through the static dateSetListener, not through this fragment.
                DatePickerFragment df = new DatePickerFragment();
                Bundle b = new Bundle();
                b.putInt("id", 0);
                b.putString("day", day);
                b.putString("color", color);
                df.setArguments(b);
                df.show(getFragmentManager(), "dialog");
            } else if (v.getId() == makerButton.getId()) {
                // 제조사선택
                Bundle b = new Bundle();
                // Maker choice comes back as request 2, where Title becomes MakerName and Value
                // becomes MakerCode.
                ViewUtils.mergeBundlesAndPut(b, params, "MenuTitle", "제조사조회" ,"WorkType", "iconsingle");
                b.putString("Param1", "maker");
                b.putString("Param2", "전체");
                b.putString("Param3", "");
                b.putString("Param4", "");
                Intent intent = new Intent(getActivity(), SingleList.class);
                intent.putExtras(b);
                startActivityForResult(intent, 2);
            } else if (v.getId() == carButton.getId()) {
                // 그룹선택
                if(params.getString("MakerCode").matches("")) {
                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_101, params.getString("MenuTitle"), activity,
                            params.getString("MenuColor"));
                } else {
                    Bundle b = new Bundle();
                    UiUtils.copyMenuArgs(b, params);
                    b.putString("MenuTitle", "모델조회");
                    b.putString("MenuColor", params.getString("MenuColor"));
                    b.putString("WorkType", "single");
                    b.putString("ServerID", "isp_CarModel_Q");
                    StringBuilder param = new StringBuilder().append("carname|:||:|");
                    b.putString("ServerParam", ViewUtils.appendBundleValueWithSuffix(params, "MakerCode", param, "|:|"));
                    Intent intent = new Intent(getActivity(), SectionList.class);
                    intent.putExtras(b);
                    startActivityForResult(intent, 3);
                }
            } else if (v.getId() == modelButton.getId()) {
                // Grades depend on the car, so CarCode must be set. The carmodel query carries
                // MakerCode, ClassCode and CarCode in that order, each followed by |:|.
                if(params.getString("CarCode").matches("")) {
                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_102, params.getString("MenuTitle"), activity,
                            params.getString("MenuColor"));
                } else {
                    // 그룹선택
                    Bundle b = new Bundle();
                    UiUtils.copyMenuArgs(b, params);
                    b.putString("MenuTitle", "등급조회");
                    b.putString("MenuColor", params.getString("MenuColor"));
                    b.putString("WorkType", "single");
                    b.putString("ServerID", "isp_CarModel_Q");
                    StringBuilder param = new StringBuilder();
                    param.append("carmodel|:||:|");
                    ViewUtils.appendBundleString(params, "MakerCode", param, "|:|");
                    ViewUtils.appendBundleString(params, "ClassCode", param, "|:|");
                    b.putString("ServerParam", ViewUtils.appendBundleValueWithSuffix(params, "CarCode", param, "|:|"));
                    Intent intent = new Intent(getActivity(), SectionList.class);
                    intent.putExtras(b);
                    startActivityForResult(intent, 4);
                }
            } else if(v.getId() == saveButton.getId()) {
                // 저장
                ViewUtils.storeEditTextValue(carNoText, params, "CarNo");
                // If neither radio is checked, BuyGbn keeps its earlier value, which for a new
                // record was never set.
                if(newBuyRadio.isChecked()) {
                    params.putString("BuyGbn", newBuyRadio.getText().toString());
                } else if(usedBuyRadio.isChecked()) {
                    params.putString("BuyGbn", usedBuyRadio.getText().toString());
                }
                ViewUtils.storeEditTextValue(regiDayText, params, "RegiDay");

                // The entries matching 년도 and 월 count as "not chosen". A year alone gives YYMM =
                // year, a month alone gives YYMM = month, neither gives an empty YYMM, and both
                // are concatenated. A four-character year and a two-character month give six
                // characters, which CarInfoTask later splits at 4 and 6.
                // A spinner with no options selected counts as "not chosen" too.
                String yearValue = yearSpinner.getSelectedItem() == null ? "년도" : yearSpinner.getSelectedItem().toString();
                String monthValue = monthSpinner.getSelectedItem() == null ? "월" : monthSpinner.getSelectedItem().toString();
                if(yearValue.matches("년도") || monthValue.matches("월")) {
                    if(!yearValue.matches("년도")) {
                        params.putString("YYMM", yearValue);
                    } else {
                        if(monthValue.matches("월")) {
                            params.putString("YYMM", "");
                        } else {
                            params.putString("YYMM", monthValue);
                        }
                    }
                } else {
                    params.putString("YYMM", yearValue + monthValue);
                }

                // Commas are removed so that, for example, "12,500" is sent as "12500".
                params.putString("Km", kmText.getText().toString().replace(",", ""));

                // Only the car number and the maker are required; the class, car, model, grade,
                // YYMM and Km values may be sent empty.
                if(params.getString("CarNo").matches("")) {
                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_450, params.getString("MenuTitle"), activity,
                            params.getString("MenuColor"));
                } else if(params.getString("MakerCode").matches("")) {
                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_452, params.getString("MenuTitle"), activity,
                            params.getString("MenuColor"));
                } else {
                    // The request is positional, with each value followed by |:|. The order is:
                    // session info, BookSeq (empty for a new record), DemoNo, CarNo, RegiDay,
                    // BuyGbn, MakerCode, ClassCode, CarCode, ModelCode, GradeCode, YYMM and Km.
                    // Reordering these lines changes which server field gets each value.
                    StringBuilder serverParam = new StringBuilder();
                    ViewUtils.appendInfoAndSuffix(sessionHelper, serverParam, "|:|");
                    String bookSeq = params.getString("BookSeq");
                    serverParam.append(bookSeq == null ? "" : bookSeq);
                    serverParam.append("|:|");
                    String demoNo = params.getString("DemoNo");
                    serverParam.append(demoNo == null ? "" : demoNo);
                    serverParam.append("|:|");
                    ViewUtils.appendBundleString(params, "CarNo", serverParam, "|:|");
                    ViewUtils.appendBundleString(params, "RegiDay", serverParam, "|:|");
                    ViewUtils.appendBundleString(params, "BuyGbn", serverParam, "|:|");
                    ViewUtils.appendBundleString(params, "MakerCode", serverParam, "|:|");
                    ViewUtils.appendBundleString(params, "ClassCode", serverParam, "|:|");
                    ViewUtils.appendBundleString(params, "CarCode", serverParam, "|:|");
                    ViewUtils.appendBundleString(params, "ModelCode", serverParam, "|:|");
                    ViewUtils.appendBundleString(params, "GradeCode", serverParam, "|:|");
                    ViewUtils.appendBundleString(params, "YYMM", serverParam, "|:|");
                    String saveParam = ViewUtils.appendBundleValueWithSuffix(params, "Km", serverParam, "|:|");
                    SaveTask saveTask = new SaveTask();
                    saveTask.execute(new String[] { "isp_BookCarSave" , saveParam});
                }
            }
        }
    };

    /**
     * Holds the fragment through a WeakReference, so a queued message never keeps a discarded
     * fragment alive; once the fragment has been collected the message is ignored. In arg1, a
     * negative value means a load error, zero means no options, and a positive value means the
     * lists are filled. loadYearMonthOptions returns values on the same -1, 0 and count scale.
     */
    public static class RegiHandler extends Handler {
        public final WeakReference<MelvoVexRegiFragment> fragmentRef;

        public RegiHandler(MelvoVexRegiFragment fragment) {
            fragmentRef = new WeakReference<MelvoVexRegiFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MelvoVexRegiFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // The progress dismissal runs before arg1 is checked, so the indicator from
                // onCreateView closes on every outcome.
                UiUtils.dismissProgressDelayed();
                if (msg.arg1 < 0) {
                    Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_300, Toast.LENGTH_LONG).show();
                } else if (msg.arg1 == 0) {
                    Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_301, Toast.LENGTH_LONG).show();
                } else {
                    // Adapters are attached only on success. Each spinner is first reset to
                    // position 0 and then moved to the Year or Month already in params, which
                    // restores an edit-mode value once the options exist.
                    fragment.yearSpinner.setAdapter(fragment.yearAdapter);
                    fragment.yearSpinner.setSelection(0);
                    fragment.monthSpinner.setAdapter(fragment.monthAdapter);
                    fragment.monthSpinner.setSelection(0);
                    int spinnerPosition = fragment.yearAdapter.getPosition(fragment.params.getString("Year"));
                    fragment.yearSpinner.setSelection(spinnerPosition);
                    spinnerPosition = fragment.monthAdapter.getPosition(fragment.params.getString("Month"));
                    fragment.monthSpinner.setSelection(spinnerPosition);
                }
            }
        }
    }

    /**
     * Asks isp_CarModel_Q for regiyymm rows and sorts each row by its groupcode: year rows go to
     * yearList and month rows to monthList, with codename trimmed. Rows are appended, so each call
     * adds to what the lists already hold.
     */
    public static int loadYearMonthOptions(MelvoVexRegiFragment fragment) throws JSONException {
        JSONObject jsonObject;
        JSONArray postings;
        StringBuilder serverParam;

        serverParam = new StringBuilder();
        serverParam.append("regiyymm|:||:|");

        jsonObject = ApiClient.fetchJsonObject(
                ApiClient.buildMobileUri(fragment.activity, "isp_CarModel_Q", serverParam.toString()));
        // When errcode is not "0", the server errmsg is shown as a toast and -1 is returned.
        if (ViewUtils.jsonValueMatches(jsonObject, "errcode", "0")) {
            postings = ApiClient.extractRssArray(jsonObject);
            if (postings != null && postings.length() != 0) {
                for (int i = 0; i < postings.length(); i++) {
                    JSONObject posting = postings.getJSONObject(i);
                    if (posting.getString("groupcode").matches("year")) {
                        fragment.yearList.add(posting.getString("codename").trim());
                    } else if (posting.getString("groupcode").matches("month")) {
                        fragment.monthList.add(posting.getString("codename").trim());
                    }
                }
            }
            // The count covers all returned rows, including rows whose groupcode is neither year
            // nor month, so a positive result does not prove that either list gained entries.
            return postings == null ? 0 : postings.length();
        }

        ViewUtils.showTrimmedJsonToast(jsonObject, "errmsg", fragment.activity, Toast.LENGTH_LONG);
        return -1;
    }

    /**
     * Parses the day argument as yyyy-MM-dd: characters 0–4 give the year, 5–7 the month and 8
     * onward the day. Calendar months count from zero, hence month - 1; for example, a month field
     * of "03" becomes Calendar month 2. Text that is null, too short or not numeric throws a
     * RuntimeException, which is caught, so the Calendar stays at the current time.
     */
    public static class DatePickerFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int id = getArguments().getInt("id");
            String day = getArguments().getString("day");
            String color = getArguments().getString("color");

            final Calendar c = Calendar.getInstance();
            try {
                int year = Integer.valueOf(day.substring(0, 4));
                int month = Integer.valueOf(day.substring(5, 7));
                int date = Integer.valueOf(day.substring(8));

                // Start the picker on the given day (yyyy-MM-dd)
                c.set(year, month - 1, date);
            } catch (RuntimeException e) {
                // Text not in yyyy-MM-dd form opens the picker on today.
            }
            return new DatePickerDialog(getActivity(), dateSetListener, c, color);
        }

        @Override
        public void onStop() {
            super.onStop();
        }
    }

    /**
     * A single static listener is shared by every picker. It formats the chosen day as yyyy-MM-dd
     * and writes it into the static regiDayText.
     */
    @SuppressLint("SimpleDateFormat")
    public static DateSetListener dateSetListener = new DateSetListener() {
        @Override
        public void onDateSet(AppUtil datePicker, Calendar c) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            regiDayText.setText(sdf.format(c.getTime()));
        }
    };

    /**
     * Results are handled only for RESULT_OK, so a cancelled picker leaves params and the buttons
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            Bundle b;
            switch (requestCode) {
                // A car-number search returns DemoNo and CarSeq. These build a demosearch query,
                // and CarInfoTask uses its answer to refill the whole form.
                case 1:
                    b = intent.getExtras();
                    params.putString("DemoNo", b.getString("DemoNo"));
                    params.putString("CarSeq", b.getString("CarSeq"));
                    StringBuilder param = new StringBuilder();
                    param.append("demosearch|:|");
                    ViewUtils.appendBundleString(params, "DemoNo", param, "|:|");
                    String carParam = ViewUtils.appendBundleValueWithSuffix(params, "CarSeq", param, "|:|");
                    CarInfoTask carInfoTask = new CarInfoTask();
                    carInfoTask.execute(new String[] { "isp_CarModel_Q" , carParam});
                    break;
                // A new maker invalidates the car, class, model and grade, so those are cleared
                // before the new maker's Title and Value are stored.
                case 2:
                    params.putString("MakerCode", "");
                    params.putString("MakerName", "");
                    makerButton.setText("");
                    clearCarSelection();
                    b = intent.getExtras();
                    params.putString("MakerName", b.getString("Title"));
                    params.putString("MakerCode", b.getString("Value"));
                    makerButton.setText(params.getString("MakerName"));
                    break;
                // The list returns the car as Title and Value and its class as GroupName and
                // GroupCode. The previous car and model are cleared first, because the model
                // depends on the car.
                case 3:
                    clearCarSelection();
                    b = intent.getExtras();
                    params.putString("CarName", b.getString("Title"));
                    params.putString("CarCode", b.getString("Value"));
                    params.putString("ClassName", b.getString("GroupName"));
                    params.putString("ClassCode", b.getString("GroupCode"));
                    String text = "";
                    text = params.getString("ClassName");
                    if(!params.getString("CarCode").matches("")) {
                        StringBuilder builder = ViewUtils.buildTwoStrings(text, "＞");
                        text = ViewUtils.appendBundleValue(params, "CarName", builder);
                    }
                    carButton.setText(text);
                    break;
                // Here the picked item is the grade, and its group is the model.
                case 4:
                    clearModelSelection();
                    b = intent.getExtras();
                    params.putString("GradeName", b.getString("Title"));
                    params.putString("GradeCode", b.getString("Value"));
                    params.putString("ModelName", b.getString("GroupName"));
                    params.putString("ModelCode", b.getString("GroupCode"));
                    String text2 = "";
                    text2 = params.getString("ModelName");
                    if(!params.getString("GradeCode").matches("")) {
                        StringBuilder builder = ViewUtils.buildTwoStrings(text2, "＞");
                        text2 = ViewUtils.appendBundleValue(params, "GradeName", builder);
                    }
                    modelButton.setText(text2);
                    break;
                // Results from the registration-method dialog (search or list activities) use
                // request code 10.
                case 10:
                    if(intent != null) {
                        // 장부관리차량조회
                        b = intent.getExtras();
                        params.putString("DemoNo", b.getString("DemoNo"));
                        params.putString("CarSeq", b.getString("CarSeq"));
                        // Reuses the locals declared under case 1; switch cases share one scope,
                        // so these names are visible here and get assigned afresh.
                        param = new StringBuilder();
                        param.append("demosearch|:|");
                        ViewUtils.appendBundleString(params, "DemoNo", param, "|:|");
                        carParam = ViewUtils.appendBundleValueWithSuffix(params, "CarSeq", param, "|:|");
                        carInfoTask = new CarInfoTask();
                        carInfoTask.execute(new String[] {"isp_CarModel_Q", carParam});
                    } else {
                        ((EstimateWrite)activity).finish();
                    }
                    break;
            }
        }
    }

    /**
     * Builds a non-cancelable dialog themed with MenuColor. The close button ends the activity for
     * a new record; otherwise each option starts a search (request 10) or just dismisses the
     * dialog.
     */
    public void showRegisterMethodDialog() {
        final Dialog dialog = new Dialog(activity, R.style.myDialog);
        View layout = LayoutInflater.from(activity).inflate(R.layout.st_dialogestimate, null);
        layout.setBackgroundColor(Color.parseColor(params.getString("MenuColor")));
        dialog.setContentView(layout);
        dialog.setCancelable(false);

        TextView titleText = (TextView) layout.findViewById(R.id.textview_CoDialog_Title);
        titleText.setText(params.getString("MenuTitle"));
        ((TextView) layout.findViewById(R.id.textview_CoDialog_Title)).setTextColor(Color.parseColor(params.getString("MenuColor")));
        ((TextView) layout.findViewById(R.id.textview_CoDialog_Message)).setText("장부관리 차량등록방법을 선택하세요.");

        ImageButton closeButton = (ImageButton) layout.findViewById(R.id.imagebutton_CoDialog_Close);
        closeButton.setBackgroundColor(Color.parseColor(params.getString("MenuColor")));
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String bookSeq = params.getString("BookSeq");
                if((bookSeq == null ? "" : bookSeq).matches("")) {
                    // This cast assumes the hosting activity is MelvoVexRegi whenever BookSeq is
                    // empty.
                    MelvoVexRegi regi = (MelvoVexRegi) activity;
                    regi.finish();
                }
                dialog.cancel();
            }

        });

        // Opens the car search with RegiGbn 장부관리; its result arrives as request 10.
        Button searchButton1 = (Button) layout.findViewById(R.id.button_CoDialog_Search1);
        searchButton1.setBackgroundResource(UiUtils.getColorButtonRes(params.getString("MenuColorText")));
        searchButton1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 차량검색
                Bundle b = new Bundle();
                UiUtils.copyMenuArgs(b, params);
                b.putString("RegiGbn", "장부관리");
                Intent intent = new Intent(getActivity(), EstimateCarSearch.class);
                intent.putExtras(b);
                startActivityForResult(intent, 10);

                dialog.cancel();
            }

        });

        Button searchButton2 = (Button) layout.findViewById(R.id.button_CoDialog_Search2);
        searchButton2.setBackgroundResource(UiUtils.getColorButtonRes(params.getString("MenuColorText")));
        searchButton2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 내광고꺼조회
                openEstimateCarList(MelvoVexRegiFragment.this, "광고");
                dialog.cancel();
            }

        });

        Button searchButton3 = (Button) layout.findViewById(R.id.button_CoDialog_Search3);
        searchButton3.setBackgroundResource(UiUtils.getColorButtonRes(params.getString("MenuColorText")));
        searchButton3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 내관심꺼조회
                openEstimateCarList(MelvoVexRegiFragment.this, "관심");
                dialog.cancel();
            }

        });

        Button searchButton4 = (Button) layout.findViewById(R.id.button_CoDialog_Search4);
        searchButton4.setBackgroundResource(UiUtils.getColorButtonRes(params.getString("MenuColorText")));
        searchButton4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only dismisses the dialog, leaving the form for manual entry.
                dialog.cancel();
            }

        });

        dialog.show();
    }

    /**
     * Starts EstimateCarList from the fragment, not the activity, so its result returns to this
     * fragment's onActivityResult as request 10. selectGbn decides which list is shown.
     */
    public static void openEstimateCarList(MelvoVexRegiFragment fragment, String selectGbn) {
        Bundle b = new Bundle();
        UiUtils.copyMenuArgs(b, fragment.params);
        b.putString("RegiGbn", "장부관리");
        b.putString("SelectGbn", selectGbn);
        Intent intent = new Intent(fragment.activity, EstimateCarList.class);
        intent.putExtras(b);
        fragment.startActivityForResult(intent, 10);
    }

    /**
     * Clears the car and class, then cascades to the model and grade, since those depend on the
     * car.
     */
    public void clearCarSelection() {
        params.putString("ClassCode", "");
        params.putString("ClassName", "");
        params.putString("CarCode", "");
        params.putString("CarName", "");
        carButton.setText("");
        clearModelSelection();
    }

    /**
     * Clears only the model and grade codes, their names and the model button text.
     */
    public void clearModelSelection() {
        params.putString("ModelCode", "");
        params.putString("ModelName", "");
        params.putString("GradeCode", "");
        params.putString("GradeName", "");
        modelButton.setText("");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loads one car by the demosearch query and fills the form. The worker thread writes into its
     * own Bundle, and onPostExecute merges that into params on the UI thread.
     */
    public class CarInfoTask extends AsyncTask {
        // Filled on the background thread and copied into the fragment's params on the UI thread.
        private final Bundle loaded = new Bundle();

        @Override
        public Object doInBackground(Object[] serverParam) {
            // This local shadows the fragment field params, so every put in this method lands in
            // loaded.
            final Bundle params = loaded;
            JSONObject jsonObject;
            JSONArray postings;
            // Stays -1 if anything throws, including a non-numeric errcode.
            Integer result = -1;

            try {
                jsonObject = ApiClient.fetchJsonObject(
                        ApiClient.buildMobileUri(activity, ((String[]) serverParam)[0], ((String[]) serverParam)[1]));
                if (jsonObject.getString("errcode").trim().matches("0")) {
                    postings = ApiClient.extractRssArray(jsonObject);
                    // A success code with no rows returns -1 and leaves ErrMsg unset.
                    if (postings == null || postings.length() == 0) {
                        return -1;
                    }

                    // Only the first row is used. YYMM holds the year-month text that
                    // onPostExecute splits for the spinners.
                    JSONObject posting = postings.getJSONObject(0);
                    params.putString("CarNo", posting.getString("carno"));
                    params.putString("MakerCode", posting.getString("makercode"));
                    params.putString("MakerName", posting.getString("makername"));
                    params.putString("ClassCode", posting.getString("classcode"));
                    params.putString("ClassName", posting.getString("classname"));
                    params.putString("CarCode", posting.getString("carcode"));
                    params.putString("CarName", posting.getString("carname"));
                    params.putString("ModelCode", posting.getString("modelcode"));
                    params.putString("ModelName", posting.getString("modelname"));
                    params.putString("GradeCode", posting.getString("gradecode"));
                    params.putString("GradeName", posting.getString("gradename"));
                    params.putString("YYMM", posting.getString("yymm"));
                    params.putString("Km", posting.getString("km"));
                }

                params.putString("ErrMsg", jsonObject.getString("errmsg"));
                // On success this is 0; any other server code is passed through and shown with
                // ErrMsg.
                result = Integer.valueOf(jsonObject.getString("errcode").trim());
            } catch(Exception e) {
            }

            return result;
        }

        @Override
        public void onPostExecute(Object result) {
            // Merged first so that ErrMsg and the loaded fields are visible to the branches below.
            params.putAll(loaded);
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The helper receives the task result, and a negative return shows the generic 901
            // message.
            if(ViewUtils.hideKeyboardAndReturn(carNoText, imm, 0, (Integer)result) < 0) {
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, params.getString("MenuTitle"), activity,
                        params.getString("MenuColor"));
            } else if((Integer)result == 0) {
                carNoText.setText(params.getString("CarNo"));
                makerButton.setText(params.getString("MakerName"));
                String text = "";
                text = params.getString("ClassName");
                if(!params.getString("CarCode").matches("")) {
                    StringBuilder builder = ViewUtils.buildTwoStrings(text, "＞");
                    text = ViewUtils.appendBundleValue(params, "CarName", builder);
                }
                carButton.setText(text);
                text = "";
                text = params.getString("ModelName");
                if(!params.getString("GradeCode").matches("")) {
                    StringBuilder builder = ViewUtils.buildTwoStrings(text, "＞");
                    text = ViewUtils.appendBundleValue(params, "GradeName", builder);
                }
                modelButton.setText(text);
                // Mirrors how save builds YYMM. A six-character value splits into its first four
                // characters (Year) and next two (Month). A value of four or five characters sets
                // only Year, with Month "". A shorter value, such as a lone two-character month,
                // becomes Month with Year "".
                String yymm = params.getString("YYMM");
                params.putString("Year", yymm.length() >= 4 ? yymm.substring(0, 4) : "");
                params.putString("Month", yymm.length() >= 6 ? yymm.substring(4, 6) : (yymm.length() < 4 ? yymm : ""));
                kmText.setText(params.getString("Km"));

                // The spinner positions come from the adapters, so they match only if the year and
                // month options were loaded before this runs.
                int spinnerPosition = yearAdapter.getPosition(params.getString("Year"));
                yearSpinner.setSelection(spinnerPosition);
                spinnerPosition = monthAdapter.getPosition(params.getString("Month"));
                monthSpinner.setSelection(spinnerPosition);
            } else {
                UiUtils.showAlertDialog(params.getString("ErrMsg"), params.getString("MenuTitle"),
                        activity, params.getString("MenuColor"));
            }

            super.onPostExecute(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Sends the positional save request and reports the outcome. A successful save stores the
     * returned bookseq in params, so a later save from this fragment carries that BookSeq.
     */
    public class SaveTask extends AsyncTask {
        @Override
        public Object doInBackground(Object[] serverParam) {
            JSONObject jsonObject;
            JSONArray postings;
            Integer result = -1;

            try {
                jsonObject = ApiClient.fetchJsonObject(
                        ApiClient.buildMobileUri(activity, ((String[]) serverParam)[0], ((String[]) serverParam)[1]));
                // With errcode "0" but no rows, -1 is returned before errmsg is read.
                if (jsonObject.getString("errcode").trim().matches("0")) {
                    postings = ApiClient.extractRssArray(jsonObject);
                    if (postings == null || postings.length() == 0) {
                        return -1;
                    }

                    JSONObject posting = postings.getJSONObject(0);
                    params.putString("BookSeq", posting.getString("bookseq"));
                }

                params.putString("ErrMsg", jsonObject.getString("errmsg"));
                // A non-numeric errcode throws, is caught, and leaves the result at -1.
                result = Integer.valueOf(jsonObject.getString("errcode").trim());
            } catch(Exception e) {
            }

            return result;
        }

        @Override
        public void onPostExecute(Object result) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // A negative result from the helper shows message 901. A zero result handles success
            // by host type, and any other code shows the server's errmsg.
            if(ViewUtils.hideKeyboardAndReturn(carNoText, imm, 0, (Integer)result) < 0) {
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, params.getString("MenuTitle"), activity,
                        params.getString("MenuColor"));
            } else if((Integer)result == 0) {
                // Inside MelvoVexDetail the activity stays open, and its toolbar title and edit
                // item are restored. Inside MelvoVexRegi the activity is finished.
                if(activity instanceof MelvoVexDetail) {
                    MelvoVexDetail detail = (MelvoVexDetail) activity;
                    FragmentManager fm = detail.getSupportFragmentManager();
                    // Pops until no back-stack entries remain. The Immediate variant runs each pop
                    // synchronously, so the count drops inside the loop instead of on a later
                    // frame.
                    while(fm.getBackStackEntryCount() != 0) {
                        fm.popBackStackImmediate();
                    }
                    detail.toolbar.setTitle(detail.args.getString("MenuTitle"));
                    detail.editItem.setVisible(true);
                } else if(activity instanceof MelvoVexRegi) {
                    activity.finish();
                }
            } else {
                UiUtils.showAlertDialog(params.getString("ErrMsg"), params.getString("MenuTitle"),
                        activity, params.getString("MenuColor"));
            }

            super.onPostExecute(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }
}
