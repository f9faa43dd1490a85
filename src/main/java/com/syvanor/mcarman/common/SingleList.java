/*
 * Shows a one-column pick list fetched from the server and returns the chosen row to the caller.
 * onCreate colours the bars from the launch extras, binds SingleAdapter to the items list and
 * starts a SingleListFetchThread with this activity straight away. responseCallback builds a
 * SingleEntry per JSON row, choosing which keys to read by the WorkType extra, and on the main
 * looper appends the rows to items when ErrCode is "0". getView draws each row's icon by WorkType
 * as a colour strip, a drawable or nothing, and alternates row backgrounds. A tap returns
 * WorkType, Title, Value and Value2 with RESULT_OK.
 */
package com.syvanor.mcarman.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.SingleListFetchThread;
import app.ui.UiUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleList extends AppCompatActivity {
    public Toolbar toolbar;
    public Bundle extras = new Bundle();
    public ListView listView;
    public SingleAdapter adapter;
    public ArrayList<SingleEntry> items = null;
    public ApiClient apiClient = ApiClient.instance;
    /**
     * Main-looper handler used to move parsed results from the network callback onto the UI
     * thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * icon holds a colour string or a drawable name depending on WorkType; title is the row label;
     * code is shown in the value view and returned as Value; value is shown in the count view and
     * returned as Value2.
     */
    public static class SingleEntry {
        public String icon, title, code, value;
    }
    public class SingleItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // position indexes items directly, matching the adapter's count and row order.
            SingleEntry so = items.get(position);
                Intent intent = new Intent();
                Bundle bb = new Bundle();
            // The WorkType the activity was launched with is passed back with the picked row.
            bb.putString("WorkType",extras.getString("WorkType"));
                bb.putString("Title",so.title);
                bb.putString("Value",so.code);
                bb.putString("Value2",so.value);
                // Value3 and Value4 are put with null, so the result has both keys but no value
                // for them.
                bb.putString("Value3",null);
                bb.putString("Value4",null);
                intent.putExtras(bb);
                setResult(RESULT_OK, intent);
                finish();
        }
    }
    public class SingleLongClickListener implements AdapterView.OnItemLongClickListener {
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

            // Returning false leaves the long press unconsumed; no long-press action is taken
            // here.
            return false;
        }
    }
    public void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.co_singlelist);
        // From here on extras is the launching intent's bundle; WorkType and MenuTitle are read
        // from it.
        extras = getIntent().getExtras();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }

        toolbar = findViewById(R.id.toolbar);
        ViewUtils.setToolbarColorFromBundle(extras,"MenuColor",toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(extras.getString("MenuTitle"));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // items must exist before the fetch starts, since the reply handler appends to it and the
        // adapter counts it.
        items = new ArrayList<SingleEntry>();
        adapter = new SingleAdapter(this);
        listView = findViewById(R.id.singlelist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new SingleItemClickListener());
        listView.setOnItemLongClickListener(new SingleLongClickListener());
        // The fetch starts only after the list, adapter and listeners are wired, so a reply always
        // finds them ready.
        new SingleListFetchThread(this).start();
    }
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.default_end_enter,R.anim.default_end_exit);
    }
    public void onDestroy() {
        // Emptying items and notifying leaves the ListView with no rows once the activity is gone.
        items.clear();
        adapter.notifyDataSetChanged();
        super.onDestroy();
    }
    public class SingleAdapter extends BaseAdapter {
        public LayoutInflater inflater;

        public SingleAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public class SingleViewHolder {
            public LinearLayout rowLayout;
            public ImageView iconView;
            public TextView titleView;
            public TextView valueView;
            public TextView countView;
        }
        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            // getItem returns the boxed position, not the entry; the click listener reads items
            // itself.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        /**
         * Rebinds a recycled row through the SingleViewHolder in its tag, so lookups happen only
         * on inflation, then sets icon, texts and background.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            SingleViewHolder holder;
            SingleEntry so = items.get(position);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.co_singlerow, parent, false);
                holder = new SingleViewHolder();
                holder.rowLayout = convertView.findViewById(R.id.linearlayout_singrow_back);
                holder.iconView = convertView.findViewById(R.id.imageview_singrow_icon);
                holder.titleView = convertView.findViewById(R.id.textview_singrow_title);
                holder.valueView = convertView.findViewById(R.id.textview_singrow_value);
                holder.countView = convertView.findViewById(R.id.textview_singrow_count);
                convertView.setTag(holder);
            } else {
                holder = (SingleViewHolder) convertView.getTag();
            }
            // Icon setup is wrapped because Color.parseColor throws IllegalArgumentException on a
            // bad colour string; the error is logged and the texts below are still set.
            try {
                // A null icon clears the image with resource id 0, so a recycled row does not keep
                // the previous row's picture.
                if(so.icon == null)
                    holder.iconView.setImageResource(0);
                else {
                    // For colorsingle the icon string is a colour such as "#3366CC", painted as
                    // the view's background rather than an image.
                    if(extras.getString("WorkType").matches("colorsingle")) {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        // The width is forced to 100 pixels, overriding WRAP_CONTENT, while the
                        // height fills the row.
                        lp.width = 100;
                        holder.iconView.setLayoutParams(lp);
                        // Otherwise the icon is a drawable name looked up by getIdentifier, which
                        // returns 0 for an unknown name and so leaves the image empty.
                        holder.iconView.setBackgroundColor(Color.parseColor(so.icon));
                    } else
                        holder.iconView.setImageResource(getResources()
                                .getIdentifier(so.icon, "drawable", getPackageName()));
                }
            } catch (Exception ex) {
                Log.e("SingleList", "Failure to get drawable id.", ex);
            }
            holder.titleView.setText(so.title);
            holder.valueView.setText(so.code);
            holder.countView.setText(so.value);

            // Even positions get singlelist_selector and odd ones singlelist_selector2; for
            // example rows 0 and 2 share one background, row 1 the other.
            if (position % 2 != 0)
                holder.rowLayout.setBackgroundResource(R.drawable.singlelist_selector2);
            else
                holder.rowLayout.setBackgroundResource(R.drawable.singlelist_selector);
            return convertView;
        }
    }
    /**
     * Reply handler; OkHttp runs it off the main thread, so list updates are posted through
     * handler.
     */
    public final Callback  responseCallback = new Callback() {
        public void onFailure(Call call, IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showAlert(ApiClient.networkErrorMessage("SingleList"), SingleList.this);
                }
            });
        }

        public void onResponse(Call call, Response response) throws IOException {
            String result = response.body().string(), value;
            String label = ApiClient.host;
            // Rows are read here and handed to the list on the main thread, where the adapter lives.
            final ArrayList<SingleEntry> rows = new ArrayList<SingleEntry>();
            try {
                JSONObject json = new JSONObject(result);
                value = json.getString("errcode");
                // ErrCode and ErrMsg go straight into extras here; the posted Runnable later reads
                // ErrCode back from extras to decide success.
                extras.putString("ErrCode", value != null ? value : "");
                value = json.getString("errmsg");
                extras.putString("ErrMsg", value != null ? value : "");
                JSONArray rssArray = ApiClient.extractRssArray(json);
                if (rssArray != null && rssArray.length() != 0) {
                    for (int i = 0; i < rssArray.length(); i++) {
                        JSONObject no = rssArray.getJSONObject(i);
                        SingleEntry ve = new SingleEntry();

                        // matches is a whole-string test, so "single" does not match "iconsingle";
                        // "single" and any unknown WorkType both read only codename and code.
                        if(!extras.getString("WorkType").matches("single")) {
                            if(extras.getString("WorkType").matches("count")) {
                                String codeName = no.getString("codename").trim();
                                String code = no.getString("code").trim();
                                // The count is formatted in the default locale, so democnt "1234"
                                // parses to 1234 and shows as "1,234" under an English locale,
                                // followed by the fixed suffix.
                                NumberFormat nf = NumberFormat.getNumberInstance();
                                int cnt = Integer.parseInt(no.getString("democnt").trim());
                                ve.title = codeName;
                                ve.code = code;
                                ve.value = nf.format(cnt) + " 대";
                            } else if(extras.getString("WorkType").matches("colorsingle")) {
                                // For colorsingle, codeicon is kept as a colour string that
                                // getView later passes to Color.parseColor.
                                String codeIcon = no.getString("codeicon").trim();
                                String codeName = no.getString("codename").trim();
                                String code = no.getString("code").trim();
                                ve.icon = codeIcon;
                                ve.title = codeName;
                                ve.code = code;
                            } else if(extras.getString("WorkType").matches("iconsingle")) {
                                // For iconsingle, codeicon is kept as a drawable name that getView
                                // resolves with getIdentifier.
                                String codeIcon = no.getString("codeicon").trim();
                                String codeName = no.getString("codename").trim();
                                String code = no.getString("code").trim();
                                ve.icon = codeIcon;
                                ve.title = codeName;
                                ve.code = code;
                            } else if(extras.getString("WorkType").matches("iconcount")) {
                                // iconcount combines both: an icon name plus the formatted democnt
                                // in value.
                                String codeIcon = no.getString("codeicon").trim();
                                String codeName = no.getString("codename").trim();
                                String code = no.getString("code").trim();
                                NumberFormat nf = NumberFormat.getNumberInstance();
                                int cnt = Integer.parseInt(no.getString("democnt").trim());
                                ve.icon = codeIcon;
                                ve.title = codeName;
                                ve.code = code;
                                ve.value = nf.format(cnt) + " 대";
                            } else {
                                // Any other WorkType falls back to the same two keys as "single",
                                // leaving icon and value null.
                                String codeName = no.getString("codename").trim();
                                String code = no.getString("code").trim();
                                ve.title = codeName;
                                ve.code = code;
                            }
                        } else {
                            String codeName = no.getString("codename").trim();
                            String code = no.getString("code").trim();
                            ve.title = codeName;
                            ve.code = code;
                        }
                        // A missing key throws JSONException before this add, ending the loop and
                        // sending control to the catch.
                        rows.add(ve);
                    }
                } else
                    ApiClient.putNetworkError(extras);
            } catch (JSONException e) {
                // After a parse failure putNetworkError writes into extras, and ErrCode then
                // decides whether the Runnable shows the toast.
                ApiClient.putNetworkError(extras);
            }

            handler.post(new Runnable() {
                public void run() {
                    String errCode = extras.getString("ErrCode");
                    errCode = (errCode == null) ? "" : errCode;
                    if (errCode.equals("0")) {
                        // Rows are added after whatever items already holds, then the adapter is
                        // re-attached and notified.
                        items.addAll(rows);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(SingleList.this, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                }
            });
        }
    };
}
