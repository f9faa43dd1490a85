/*
 * Collects card details for a payment and passes them on in the shared arguments bundle.
 * onCreateView binds the views, shows the amount and starts CardPlanThread. planCallback fills the
 * plan list, binds its spinner and then starts CardYearThread, whose yearCallback fills the expiry
 * year and month lists. The plan request therefore finishes before the year request is sent. An
 * I/O failure of the plan request only shows an alert, so the year and month spinners stay empty.
 * Spinner listeners and the next button write their values into arguments; the next button checks
 * them and hands the bundle to PaymentSignFragment.
 */
package app.payment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.payment.PaymentMain;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.UiUtils;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardPaymentFragment extends Fragment {
    /**
     * Host activity, captured in onCreateView. Callbacks use it for alerts, and the next button
     * casts it to PaymentMain.
     */
    public AppCompatActivity activity;
    /**
     * Replaced in onCreate by the fragment's own arguments, so the fragment needs arguments: later
     * reads such as MenuColor use this bundle directly. Every value gathered here is added to that
     * same bundle, which is then given to PaymentSignFragment.
     */
    public Bundle arguments = new Bundle();

    public ImageView tagImage;
    public EditText amountEdit, carNo1Edit, carNo2Edit, carNo3Edit, carNo4Edit, birthDayEdit, passwordEdit;
    public Spinner yearSpinner, monthSpinner, planSpinner;
    public Button nextButton;

    // YearItem 가져온 데이터 저장
    public ArrayList<String> yearItems = new ArrayList<>();
    /**
     * Expiry month labels from group 002 of the year response. Each is stored unchanged as
     * CardMonth.
     */
    public ArrayList<String> monthItems = new ArrayList<>();
    /**
     * Plans parsed by planCallback. planAdapter shows this same list, so clearing it and calling
     * notifyDataSetChanged updates the spinner.
     */
    public ArrayList<CodeItem> plans = new ArrayList<>();

    public ArrayAdapter<String> yearAdapter, monthAdapter;
    public CodeSpinnerAdapter planAdapter;

    /**
     * Shared client instance; both request threads send through it.
     */
    public ApiClient paymentService = ApiClient.instance;
    /**
     * Bound to the main looper, so the network callbacks post their view updates to the UI thread
     * through it.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pm_paymentcardfragment, container, false);
        activity = (AppCompatActivity) getActivity();

        // tag color
        tagImage = (ImageView) ViewUtils.findViewWithPrefs(activity, "MCarManPref", Context.MODE_PRIVATE, view, R.id.imageView_PaymentCardFragment_Tag);

        amountEdit = view.findViewById(R.id.editText_PaymentCardFragment_Amount);
        carNo1Edit = view.findViewById(R.id.editText_PaymentCardFragment_CarNo1);
        carNo2Edit = view.findViewById(R.id.editText_PaymentCardFragment_CarNo2);
        carNo3Edit = view.findViewById(R.id.editText_PaymentCardFragment_CarNo3);
        carNo4Edit = view.findViewById(R.id.editText_PaymentCardFragment_CarNo4);
        // Only the first three fields get a watcher; filling the fourth does not move focus.
        carNo1Edit.addTextChangedListener(new CarNoWatcher(carNo1Edit));
        carNo2Edit.addTextChangedListener(new CarNoWatcher(carNo2Edit));
        carNo3Edit.addTextChangedListener(new CarNoWatcher(carNo3Edit));

        // Both adapters wrap their lists by reference. They are attached to their spinners only
        // after yearCallback has filled the lists.
        yearAdapter = new ArrayAdapter<>(activity.getApplicationContext(), R.layout.co_cardspinner_item, yearItems);
        yearAdapter.setDropDownViewResource(R.layout.co_cardspinnerdropdown_item);
        monthAdapter = new ArrayAdapter<>(activity.getApplicationContext(), R.layout.co_cardspinner_item, monthItems);
        monthAdapter.setDropDownViewResource(R.layout.co_cardspinnerdropdown_item);

        yearSpinner = view.findViewById(R.id.spinner_PaymentCardFragment_Year);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps characters 2 and 3 of the selected year, so a four-character entry such as
                // 2031 gives 31. The next button requires exactly two characters here, and an
                // entry shorter than four characters throws.
                arguments.putString("CardYear", yearSpinner.getSelectedItem().toString().substring(2, 4));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        monthSpinner = view.findViewById(R.id.spinner_PaymentCardFragment_Month);
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The month label is stored as is, so it passes the check only if it has exactly
                // two characters, such as 07.
                arguments.putString("CardMonth", monthSpinner.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        birthDayEdit = view.findViewById(R.id.editText_PaymentCardFragment_BirthDay);
        passwordEdit = view.findViewById(R.id.editText_PaymentCardFragment_PassWD);
        planSpinner = view.findViewById(R.id.spinner_PaymentCardFragment_Plan);

        // color set up
        tagImage.setBackgroundColor(Color.parseColor(arguments.getString("MenuColor")));

        nextButton = view.findViewById(R.id.button_PaymentCardFragment_Next);
        ViewUtils.setButtonBackgroundFromBundle(arguments, "MenuColorText", nextButton);

        nextButton.setOnClickListener(nextClickListener);

        // planAdapter is created here but attached to planSpinner only after planCallback has
        // parsed the plans.
        planAdapter = new CodeSpinnerAdapter(activity, plans);
        planSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the chosen plan's code and display name. This runs only once planCallback
                // has bound the adapter and an item is selected, so Monthly stays unset until
                // then.
                arguments.putString("Monthly", planAdapter.items.get(position).code);
                arguments.putString("MonthlyName", planAdapter.items.get(position).name);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Amount is read as an int, the key PaymentMainFragment sets on item selection. The
        // formatter adds locale grouping, so 15000 becomes 15,000 in an English locale, and a
        // missing key shows 0.
        NumberFormat formatter = NumberFormat.getNumberInstance();
        amountEdit.setText(formatter.format(arguments.getInt("Amount")));
        // Clears plans left from an earlier view before the chain of requests starts: plans first,
        // then years and months.
        plans.clear();
        planAdapter.notifyDataSetChanged();
        new CardPlanThread(this).start();

        return view;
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
     * Moves focus to the next view on the right once a card number field holds four characters.
     */
    public class CarNoWatcher implements TextWatcher {
        public EditText editText;

        public CarNoWatcher(EditText editText) {
            super();
            this.editText = editText;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            int length = editText.getText().length();
            if (length == 4) {
                // 66 = View.FOCUS_RIGHT
                try{
                    // focusSearch returns null when no focusable view lies to the right. The
                    // resulting NullPointerException is caught and ignored, and focus stays where
                    // it is.
                    editText.focusSearch(View.FOCUS_RIGHT).requestFocus();
                }catch (NullPointerException e){ }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

    }

    /**
     * Handles the plan list reply, then starts the year request from the main thread, so the two
     * requests run one after the other.
     */
    public final Callback planCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showAlert(ApiClient.networkErrorMessage("PlanItem"), activity);
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // A body that is not JSON, or that lacks errcode or errmsg, throws JSONException and
            // is recorded as a network error.
            String rawContent = response.body().string();
            String TAG = ApiClient.host;
            try {
                JSONObject resultObj = new JSONObject(rawContent);
                String errCode = resultObj.getString("errcode");
                // ErrCode and ErrMsg go straight into arguments here, before the post.
                // yearCallback instead collects them in a local bundle first.
                arguments.putString("ErrCode", errCode == null ? "" : errCode);
                String errMsg = resultObj.getString("errmsg");
                arguments.putString("ErrMsg", errMsg == null ? "" : errMsg);
                JSONArray itemList = ApiClient.extractRssArray(resultObj);
                // An absent or empty list records a network error and leaves plans empty. The year
                // request below still starts.
                if ((itemList == null) || (itemList.length() == 0))
                    ApiClient.putNetworkError(arguments);
                else {
                    for (int i = 0; i < itemList.length(); i++) {
                        JSONObject listEntry = itemList.getJSONObject(i);
                        CodeItem item = new CodeItem();
                        // Code and name are trimmed. A missing code or codename key stops the
                        // loop, but plans added before it stay in the list.
                        item.code = listEntry.getString("code").trim();
                        item.name = listEntry.getString("codename").trim();

                        plans.add(item);
                    }
                }
            } catch (JSONException error) {
                ApiClient.putNetworkError(arguments);
            }

            // Runs whether or not parsing succeeded. It binds the plan adapter, empties the year
            // and month lists, notifies their adapters, then starts CardYearThread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    planSpinner.setAdapter(planAdapter);
                    yearItems.clear();
                    yearAdapter.notifyDataSetChanged();
                    monthItems.clear();
                    monthAdapter.notifyDataSetChanged();
                    new CardYearThread(CardPaymentFragment.this).start();
                }
            });
        }
    };

    /**
     * Handles the year and month reply. One response carries both lists, split by groupcode.
     */
    public final Callback yearCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showAlert(ApiClient.networkErrorMessage("CardYear"), activity);
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String rawContent = response.body().string();
            String TAG = ApiClient.host;
            // Status fields go into this local bundle, which is merged into arguments on the main
            // looper below.
            final Bundle result = new Bundle();
            try {
                JSONObject resultObj = new JSONObject(rawContent);
                String errCode = resultObj.getString("errcode");
                result.putString("ErrCode", errCode == null ? "" : errCode);
                String errMsg = resultObj.getString("errmsg");
                result.putString("ErrMsg", errMsg == null ? "" : errMsg);
                JSONArray itemList = ApiClient.extractRssArray(resultObj);
                if ((itemList == null) || (itemList.length() == 0))
                    ApiClient.putNetworkError(result);
                else {
                    for (int i = 0; i < itemList.length(); i++) {
                        JSONObject listEntry = itemList.getJSONObject(i);
                        // Group 001 entries become years and group 002 entries months, in response
                        // order. Entries of any other group are skipped.
                        if (listEntry.getString("groupcode").matches("001"))
                            yearItems.add(listEntry.getString("codename"));
                        else if (listEntry.getString("groupcode").matches("002"))
                            monthItems.add(listEntry.getString("codename"));
                    }
                }
            } catch (JSONException error) {
                ApiClient.putNetworkError(result);
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // putAll overwrites earlier ErrCode and ErrMsg values, such as those written
                    // by planCallback.
                    arguments.putAll(result);
                    // Binding the adapters lets the spinners select an item, which records
                    // CardYear and CardMonth through the listeners above.
                    yearSpinner.setAdapter(yearAdapter);
                    monthSpinner.setAdapter(monthAdapter);
                }
            });
        }
    };

    /**
     * Checks the gathered card details. When all pass, it moves on to PaymentSignFragment with the
     * same bundle.
     */
    public View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (view.getId() == nextButton.getId()) {
                // Joins the four groups without separators; four full groups of four characters
                // give the required 16.
                String cardNo = carNo1Edit.getText().toString() + carNo2Edit.getText().toString() + carNo3Edit.getText().toString() + carNo4Edit.getText().toString();
                arguments.putString("CardNo", cardNo);
                ViewUtils.storeEditTextValue(birthDayEdit, arguments, "JuminNo");
                ViewUtils.storeEditTextValue(passwordEdit, arguments, "Password");
                // The first failing check picks the dialog text, so only one problem is reported
                // per tap. A 15-character card number gives message 460 even if the password is
                // also wrong. CardYear and CardMonth default to empty, so a tap before both
                // spinners have a selection fails the expiry check.
                int message = 0;
                if (arguments.getString("CardNo").length() != 16) message = R.string.DIALOG_MESSAGE_460;
                else if (arguments.getString("CardYear", "").length() != 2 || arguments.getString("CardMonth", "").length() != 2) message= R.string.DIALOG_MESSAGE_461;
                else if (arguments.getString("JuminNo").length() != 6) message = R.string.DIALOG_MESSAGE_462;
                else if (arguments.getString("Password").length() != 2) message = R.string.DIALOG_MESSAGE_463;
                if (message == 0) {
                    // Hides the keyboard using the password field's window token before the
                    // fragment is replaced.
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);

                    PaymentSignFragment fragment = new PaymentSignFragment();
                    fragment.setArguments(arguments);
                    // The host must be PaymentMain; any other activity throws ClassCastException
                    // here.
                    PaymentMain main = (PaymentMain) activity;
                    main.replaceFragment(fragment);
                } else {
                    UiUtils.showAlertDialogRes(message, "카드결제", activity, arguments.getString("MenuColor"));
                }
            }
        }
    };
}
