/*
 * Lets the user pick a goods item, shows its price and passes the choice on in the shared
 * arguments bundle. onCreateView picks a goods group from MenuSeq, clears the item list and starts
 * GoodItemThread. itemCallback parses the reply into a local list. On the main looper it either
 * adds the items and binds the spinner, or shows an alert and disables the next button. Selecting
 * an item stores its id and price, and the next button hands the bundle to PaymentSelectFragment.
 */
package app.payment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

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

public class PaymentMainFragment extends Fragment {
    public AppCompatActivity activity;
    /**
     * Replaced in onCreate by the fragment's arguments. MenuSeq and MenuColor must be present,
     * because onCreateView reads them without defaults.
     */
    public Bundle arguments = new Bundle();

    public ImageView tagImage;
    public TextView amountText;
    public Spinner itemSpinner;
    public Button nextButton;

    // PaymentMainFragment 항목 데이터 저장
    public ArrayList<CodeItem> items = new ArrayList<>();

    /**
     * Wraps items by reference. It is attached to the spinner only after itemCallback has added
     * the parsed entries.
     */
    public CodeSpinnerAdapter itemAdapter;

    public ApiClient paymentService = ApiClient.instance;
    /**
     * Posts UI work from the network callback to the main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pm_paymentmainfragment, container, false);
        activity = (AppCompatActivity) getActivity();

        // tag color
        tagImage = (ImageView) ViewUtils.findViewWithPrefs(activity, "MCarManPref", Context.MODE_PRIVATE, view, R.id.imageView_PaymentMainFragment_Tag);
        // Throws if MenuColor is missing or is not a colour string.
        tagImage.setBackgroundColor(Color.parseColor(arguments.getString("MenuColor")));

        amountText = view.findViewById(R.id.textView_PaymentMainFragment_Amount);
        itemSpinner = view.findViewById(R.id.spinner_PaymentMainFragment_Item);

        itemAdapter = new CodeSpinnerAdapter(activity, items);
        itemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the selected item's id and price. The amount text gets locale grouping,
                // so 15000 shows as 15,000 in an English locale.
                arguments.putString("ItemID", itemAdapter.items.get(position).code);
                arguments.putInt("Amount", itemAdapter.items.get(position).price);
                NumberFormat formatter = NumberFormat.getNumberInstance();
                amountText.setText(formatter.format(arguments.getInt("Amount")));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        nextButton = view.findViewById(R.id.button_PaymentMainFragment_Next);
        ViewUtils.setButtonBackgroundFromBundle(arguments, "MenuColorText", nextButton);
        nextButton.setOnClickListener(nextClickListener);

        // Evaluates as 1004 or (neither 1000 nor 1044). So 1000 and 1044 select group 10000001,
        // while 1004 or any other MenuSeq selects 20000001. matches compares the whole string, so
        // 10000 does not count as 1000.
        if (arguments.getString("MenuSeq").matches("1004") || !arguments.getString("MenuSeq").matches("1000") && !arguments.getString("MenuSeq").matches("1044"))
            arguments.putString("GroupItemID", "20000001");
        else
            arguments.putString("GroupItemID", "10000001");
        // Empties the list before the request, so entries from an earlier view are dropped.
        items.clear();
        itemAdapter.notifyDataSetChanged();
        (new GoodItemThread(this)).start();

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
     * Runs off the main thread. The reply is parsed here, and filling the list and binding the
     * adapter are posted to the main looper.
     */
    public final Callback itemCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showAlert(ApiClient.networkErrorMessage("GoodItem"), activity);
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String rawContent = response.body().string();
            String TAG = ApiClient.host;
            // Parsed entries are kept aside and added to items only on the main looper, so items
            // never holds a partial result.
            final ArrayList<CodeItem> parsed = new ArrayList<>();
            boolean failed = false;
            try {
                JSONObject resultObj = new JSONObject(rawContent);
                String errCode = resultObj.getString("errcode");
                // ErrCode and ErrMsg are written before the list is checked. A missing errcode or
                // errmsg key throws and counts as a failure.
                arguments.putString("ErrCode", errCode == null ? "" : errCode);
                String errMsg = resultObj.getString("errmsg");
                arguments.putString("ErrMsg", errMsg == null ? "" : errMsg);
                JSONArray itemList = ApiClient.extractRssArray(resultObj);
                // An empty or absent list is recorded as a network error and reported with an
                // alert.
                if ((itemList == null) || (itemList.length() == 0)) {
                    ApiClient.putNetworkError(arguments);
                    failed = true;
                } else {
                    for (int i = 0; i < itemList.length(); i++) {
                        JSONObject itemObj = itemList.getJSONObject(i);
                        CodeItem item = new CodeItem();
                        item.code = itemObj.getString("itemid").trim();
                        item.name = itemObj.getString("itemname").trim();
                        // getInt throws when itemprice is missing or not numeric. Items parsed
                        // before that point are discarded.
                        item.price = itemObj.getInt("itemprice");
                        parsed.add(item);
                    }
                }
            } catch (JSONException error) {
                ApiClient.putNetworkError(arguments);
                failed = true;
            }

            // The Runnable needs a final copy of the flag to capture it.
            final boolean loadFailed = failed;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loadFailed) {
                        UiUtils.showAlert(ApiClient.networkErrorMessage("GoodItem"), activity);
                        // Disabling next stops moving on with no ItemID or Amount in the bundle.
                        nextButton.setEnabled(false);
                        return;
                    }
                    items.addAll(parsed);
                    // Setting the adapter lets the spinner select an item, which fills ItemID and
                    // Amount through the listener above.
                    itemSpinner.setAdapter(itemAdapter);
                }
            });
        }
    };

    public View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Passes the same bundle on without checks; ItemID and Amount are present only if an
            // item was selected.
            if (view.getId() == nextButton.getId()) {
                PaymentSelectFragment fragment = new PaymentSelectFragment();
                fragment.setArguments(arguments);
                PaymentMain main = (PaymentMain) activity;
                main.replaceFragment(fragment);
            }
        }
    };
}
