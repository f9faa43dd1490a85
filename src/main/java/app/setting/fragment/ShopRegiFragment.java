/*
 * Lets the user search shops by name and register one of them as their shop. startSearch runs
 * searchShops on a new thread, which fills shopList from the isp_CarModel_Q response and posts a
 * result code to messageHandler; the handler then refreshes ShopListAdapter and dismisses the
 * progress indicator. Tapping a row sends that shop's number through ShopInfoTask to
 * isp_MemberInfoSave_A. On errcode 0, the returned location and shop fields are copied through
 * args into PrefsStore and the activity's back stack is cleared. The args Bundle is the shared
 * state between these steps, carrying ShopName, SubTitle, MenuColor, ErrMsg and the response
 * fields.
 */
package app.setting.fragment;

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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.setting.SettingMain;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopRegiFragment extends Fragment {
    /**
     * onCreate replaces this with the fragment's arguments Bundle, so later writes such as
     * ShopName and ErrMsg go into those arguments.
     */
    public Bundle args = new Bundle();
    public AppCompatActivity activity;
    public Toolbar toolbar;
    public PrefsStore prefs = null;

    public ListView shopListView;
    public EditText searchField;
    public ImageButton searchButton;

    /**
     * Created in onCreateView. searchShops fills it on the search thread, and the adapter and the
     * row click listener read it on the UI thread.
     */
    public ArrayList<ShopItem> shopList = null;
    public ShopListAdapter shopAdapter;

    public Runnable searchRunnable;

    public View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String shopName;

            v.startAnimation(UiUtils.fadeAnimation);
            // Only the search button starts a search. The field text is stored in args first
            // because searchShops reads the name from there, not from the view.
            if (v.getId() == searchButton.getId()) {
                ViewUtils.storeEditTextValue(searchField, args, "ShopName");
                shopName = args.getString("ShopName");
                // An empty name starts no search and leaves the current list as it is.
                if (!shopName.matches("")) {
                    startSearch();
                }
            }
        }
    };

    public static class ShopItem {
        public String shopName;
        public String address;
        public String shopNo;
    }

    public class ShopItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // position indexes shopList directly, which lines up with the rows because getCount
            // returns shopList.size().
            ShopRegiFragment.ShopItem shopRec = shopList.get(position);
            StringBuilder queryBuilder = new StringBuilder();
            ViewUtils.appendInfoAndSuffix(prefs, queryBuilder, "|:|SettingShop|:|");
            // The payload is what appendInfoAndSuffix writes from prefs with the SettingShop
            // marker, followed by the selected shop number and a closing |:|.
            String queryPayload = ViewUtils.appendTwoAndGet(queryBuilder, shopRec.shopNo, "|:|");
            new ShopInfoTask().execute("isp_MemberInfoSave_A", queryPayload);
        }
    }

    /**
     * Saves the selected shop and returns the server errcode as an Integer, or -1 on any exception
     * or an empty record list. onPostExecute branches on the sign of that value.
     */
    public class ShopInfoTask extends AsyncTask {
        @Override
        public Object doInBackground(Object... params) {
            java.net.URI uri;
            int ret;

            ret = -1;
            try {
                uri = ApiClient.buildMobileUri(activity, (String) params[0], (String) params[1]);
                JSONObject jsonRet = ApiClient.fetchJsonObject(uri);
                // Only errcode 0 copies the first record's fields into args. Other codes skip
                // straight to storing errmsg and returning the parsed code.
                if (jsonRet.getString("errcode").trim().matches("0")) {
                    JSONArray recArr = ApiClient.extractRssArray(jsonRet);
                    // A success response with no records is reported as -1, so the user sees the
                    // generic failure dialog instead of a save.
                    if (recArr == null || recArr.length() == 0) {
                        return -1;
                    }
                    JSONObject rec = recArr.getJSONObject(0);
                    args.putString("CityCode", rec.getString("citycode"));
                    args.putString("City", rec.getString("city"));
                    args.putString("AreaCode", rec.getString("areacode"));
                    args.putString("Area", rec.getString("area"));
                    args.putString("CalvovioNo", rec.getString("danjino"));
                    args.putString("CalvovioName", rec.getString("danjiname"));
                    args.putString("ShopNo", rec.getString("shopno"));
                    args.putString("ShopName", rec.getString("shopname"));
                }
                args.putString("ErrMsg", jsonRet.getString("errmsg"));
                // An errcode such as " 3 " trims to 3 and is returned as 3. A non-numeric code
                // makes valueOf throw, and the catch turns that into -1.
                ret = Integer.valueOf(jsonRet.getString("errcode").trim());
            } catch (Exception e) {
                ret = -1;
            }
            return ret;
        }

        @Override
        public void onPostExecute(Object obj) {
            String msg, title;
            Integer result = (Integer) obj;

            // A negative result means the request or parsing failed and shows a fixed message. A
            // positive result shows the server's ErrMsg. Zero saves the shop and leaves this
            // screen.
            if (result.intValue() < 0) {
                title = args.getString("SubTitle");
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901,
                        title, activity, args.getString("MenuColor"));
            } else if (result.intValue() != 0) {
                msg = args.getString("ErrMsg");
                title = args.getString("SubTitle");
                UiUtils.showAlertDialog(msg, title, activity, args.getString("MenuColor"));
            } else {
                // Hides the keyboard before leaving, since the search field still holds focus.
                InputMethodManager kbdManager = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                kbdManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

                // These values were written into args by doInBackground during this same
                // execution.
                prefs.setCity(args.getString("City"));
                prefs.setCitycode(args.getString("CityCode"));
                prefs.setArea(args.getString("Area"));
                prefs.setAreacode(args.getString("AreaCode"));
                prefs.setDanjino(args.getString("CalvovioNo"));
                prefs.setCalvovioName(args.getString("CalvovioName"));
                prefs.setShopno(args.getString("ShopNo"));
                prefs.setShopName(args.getString("ShopName"));

                // The cast requires the host activity to be SettingMain.
                SettingMain parent = (SettingMain)activity;
                parent.clearBackStack();
            }
            super.onPostExecute(obj);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * arg1 from the search thread is a positive row count, 0 for a successful search with no
     * matches, or -1 for a server error or an exception. The no-argument Handler is bound to the
     * Looper of the thread that creates the fragment.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 > 0) {
                // startSearch detached the adapter before the search, so it is attached again here
                // before refreshing.
                shopListView.setAdapter(shopAdapter);
                shopAdapter.notifyDataSetChanged();
                UiUtils.dismissProgressDelayed();
            } else if (msg.arg1 == 0) {
                shopList.clear();
                shopAdapter.notifyDataSetChanged();
                UiUtils.dismissProgressDelayed();
                Toast.makeText(activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
            } else {
                // Clears any rows added before a failure so a partial result is not shown. Every
                // branch dismisses the progress indicator shown by startSearch.
                shopList.clear();
                shopAdapter.notifyDataSetChanged();
                UiUtils.dismissProgressDelayed();
                Toast.makeText(activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Runs on the search thread. The payload starts with shopsearch|:| followed by the ShopName
     * argument and a |:| suffix, and rows are appended to the caller's shopList. It returns the
     * number of rows added, 0 when errcode is 0 with no records, and -1 for any other errcode.
     * JSON or interrupt exceptions propagate to the runnable, which reports them as -1.
     */
    public static int searchShops (ShopRegiFragment shopRegiFragment) throws InterruptedException, JSONException {
        int ret;
        String queryPayload;
        java.net.URI uri;
        ShopItem shopItem;

        ret = -1;
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("shopsearch|:|");
        queryPayload = ViewUtils.appendBundleValueWithSuffix(shopRegiFragment.args, "ShopName", queryBuilder, "|:|");
        uri = ApiClient.buildMobileUri(shopRegiFragment.activity, "isp_CarModel_Q", queryPayload);

        JSONObject jsonRet = ApiClient.fetchJsonObject(uri);
        if (ViewUtils.jsonValueMatches(jsonRet, "errcode", "0")) {
            JSONArray recArr = ApiClient.extractRssArray(jsonRet);

            ret = 0;  //검색은 성공을 했으나 검색값 없음
            if (recArr != null && recArr.length() != 0) {
                for (int idx = 0; idx < recArr.length(); idx++) {
                    jsonRet = recArr.getJSONObject(idx);
                    shopItem = new ShopItem();

                    shopItem.shopName = jsonRet.getString("shopname").trim();
                    shopItem.address = jsonRet.getString("line1").trim();
                    shopItem.shopNo = jsonRet.getString("shopno").trim();

                    // This runs while the list view has no adapter, because startSearch set it to
                    // null.
                    shopRegiFragment.shopList.add(shopItem);
                    // ret tracks rows added so far. With three records it ends at 3, the count
                    // messageHandler treats as success.
                    ret = idx + 1;
                }
                Thread.sleep(0);
            }
        } else {
            ViewUtils.showTrimmedJsonToast(jsonRet, "errmsg", shopRegiFragment.activity, Toast.LENGTH_LONG);
            ret = -1;
        }
        return ret;
    }

    public class ShopListAdapter extends BaseAdapter {
        public LayoutInflater inflater;

        public ShopListAdapter(Context ctx) {
            inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return shopList.size();
        }
        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the ShopItem; the click listener reads shopList
            // instead.
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShopItem item = shopList.get(position);

            ViewHolder holder;
            // Inflates and caches the TextViews only for new rows. Recycled rows reuse the
            // ViewHolder kept in the view's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.co_shopsearchlistrow, parent, false);
                holder = new ViewHolder();

                LinearLayout rowBack = convertView.findViewById(R.id.linearlayout_singrow_back);
                holder.titleView = convertView.findViewById(R.id.textview_singrow_title);
                holder.line1View = convertView.findViewById(R.id.textview_singrow_line1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.titleView.setText(item.shopName);
            holder.line1View.setText(item.address);
            return convertView;
        }

        public class ViewHolder {
            public TextView titleView;
            public TextView line1View;
        }
    }

    /**
     * Must be called on the UI thread after onCreateView has set the views, adapter and list. The
     * adapter is detached and shopList emptied before the worker starts, so results from the
     * previous search are gone and the list view does not read the list while it is filled.
     */
    public final void startSearch() {
        InputMethodManager kbdManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        kbdManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        shopListView.setAdapter(null);
        shopAdapter.notifyDataSetChanged();
        shopList.clear();

        searchRunnable = new Runnable() {
            @Override
            public void run() {
                int result;
                Message resultMessage;
                try {
                    result = searchShops(ShopRegiFragment.this);
                } catch (Exception loadException) {
                    resultMessage = Message.obtain();
                    resultMessage.arg1 = -1;
                    resultMessage.obj = loadException.getMessage();
                    messageHandler.sendMessage(resultMessage);
                    return;
                }
                resultMessage = Message.obtain();
                resultMessage.arg1 = result;
                messageHandler.sendMessage(resultMessage);
            }
        };
        // Each call starts a new thread. The progress indicator shown next is dismissed by
        // messageHandler when the result arrives.
        Thread thread =  new Thread(null, searchRunnable, "SingleRowsThread");
        thread.start();
        UiUtils.showProgress(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From here on args is the arguments Bundle, so arguments must have been supplied.
        // SubTitle is overwritten on every create.
        args = getArguments();
        args.putString("SubTitle", "소속");
    }

    @Override
    public void onDetach() {
        InputMethodManager kbdManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Relies on activity and searchField from onCreateView, so the view must have been created
        // before detach.
        kbdManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        super.onDetach();
    }

    @Override
    public void onResume() {
        // toolbar was looked up in onCreateView, which runs before onResume.
        toolbar.setTitle(args.getString("SubTitle"));
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.se_shopregifragment, container, false);

        activity = (AppCompatActivity)this.getActivity();

        // The toolbar belongs to the activity's layout, so it is found through the activity, not
        // the fragment's view.
        toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        prefs = new PrefsStore(activity.getApplicationContext());

        searchField = view.findViewById(R.id.edittext_ShopRegiFragment_Name);
        searchButton = view.findViewById(R.id.imagebutton_ShopRegiFragment_Search);

        ViewUtils.setImageButtonBackgroundFromBundle(this.args, "MenuColor", this.searchButton);
        searchButton.setOnClickListener(searchClickListener);

        // A new list is created for each view; the adapter and the click listener read the
        // fragment's current shopList field.
        shopList = new ArrayList();
        shopAdapter = new ShopListAdapter(this.activity);
        shopListView = (ListView) view.findViewById(R.id.singlelist);
        shopListView.setAdapter(shopAdapter);
        shopListView.setOnItemClickListener(new ShopItemClickListener());

        searchField.setText(args.getString("ShopName"));
        // ShopName must be present in the arguments, even if empty. A non-empty value prefills the
        // field and searches at once.
        if (!args.getString("ShopName").matches("")) {
            startSearch();
        }

        return view;
    }
}
