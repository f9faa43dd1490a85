/*
 * Shows makers in a four-column grid loaded page by page from a server, and reports taps through
 * OnMakerSelectListener. onCreate stores the arguments in the static serverArgs (ServerID,
 * ServerParam). onCreateView builds the list, adapter and grid, then starts a background thread
 * for the fetch. loadMakers appends parsed rows to items and returns a count whose sign matches
 * the three cases MakerHandler handles through msg.arg1: positive shows the grid, zero or negative
 * clears it and shows a toast. The selected maker is kept in the static selectedCode, which the
 * adapter compares against to pick each cell's background.
 */
package app.ui;

import android.app.Service;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;
import app.net2.ApiClient;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakerFragment extends Fragment {

    public class MakerInfo {
        public String icon;
        public String name;
        public String count;
        public String code;
        MakerInfo() {
        };
    }

    /**
     * Stays null until onCreateView, which the adapter, handler, loadMakers and onDetach all read
     * it after.
     */
    public ArrayList<MakerInfo> items = null;

    /**
     * Created with the no-argument Handler constructor, so its messages are handled on the looper
     * of the thread that constructs the fragment.
     */
    public MakerHandler handler = new MakerHandler(this);

    public Runnable loader;
    /**
     * Static, so it is shared by every instance. onCreateView sets it to a quarter of the screen
     * width.
     */
    public static int columnWidth;
    public static int defaultValue;
    /**
     * Static, so the highlighted maker survives fragment recreation and is shared by every
     * instance.
     */
    public static String selectedCode = "";
    /**
     * Static and overwritten in each instance's onCreate, so the most recently created fragment's
     * ServerID and ServerParam apply to all of them.
     */
    public static Bundle serverArgs = new Bundle();
    /**
     * Defaults to 1. The int constructor stores page + 1, so MakerFragment(0) requests page 1, and
     * a saved state overrides both.
     */
    public int page = 1;

    public MakerAdapter adapter;
    public GridView gridView;
    public AppCompatActivity activity;
    public OnMakerSelectListener itemClickListener;

    public interface OnMakerSelectListener {
        void onMakerSelected(
                GridView greedview,
                String code,
                String name,
                AdapterView<?> parent,
                View v,
                int position,
                long id);
    }

    /**
     * Static with a weak reference, so queued messages do not keep a detached fragment alive. If
     * the fragment has been collected, the message is ignored.
     */
    public static class MakerHandler extends Handler {
        public final WeakReference<MakerFragment> fragmentRef;
        public MakerHandler(MakerFragment f) {
            fragmentRef = new WeakReference<>(f);
        }
        @Override
        public void handleMessage(Message msg) {
            MakerFragment f = fragmentRef.get();
            if (f != null) {
                int columnWidth = MakerFragment.columnWidth;
                // A positive arg1 means rows were added. This reattaches the adapter that
                // onCreateView detached before loading began.
                if (msg.arg1 > 0) {
                    // 데이터를 읽어왔으므로 GridView에 어댑터를 연결해 표시함
                    f.gridView.setAdapter(f.adapter);
                    f.adapter.notifyDataSetChanged();
                } else if (msg.arg1 == 0) {
                    // 메이커를 찾을 수 없을 때
                    f.items.clear();
                    // Zero means the request succeeded but returned no makers, so the grid is
                    // emptied before DIALOG_MESSAGE_902 is shown.
                    f.adapter.notifyDataSetChanged();
                    Toast.makeText(f.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
                } else {
                    // 데이터를 가져오지 못했을 때
                    f.items.clear();
                    // A negative value means the server reported an error, so the grid is emptied
                    // and DIALOG_MESSAGE_901 is shown.
                    f.adapter.notifyDataSetChanged();
                    Toast.makeText(f.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class MakerAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        MakerAdapter() {
            // Reads the outer activity field, so the adapter must be built after onCreateView has
            // assigned it, as it is there.
            inflater = (LayoutInflater)activity.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final int getCount() {
            // Reads the outer items list directly, so anything added to it shows up on the next
            // notifyDataSetChanged.
            return items.size();
        }

        @Override
        public final Object getItem(int index) {
            return items.get(index);
        }

        @Override
        public final long getItemId(int index) {
            return index;
        }

        /**
         * Cached child views of one grid cell, stored as the cell view's tag.
         */
        public class ViewHolder {
            public LinearLayout buttonLayout;
            public ImageView iconView;
            public TextView nameView;
            public TextView countView;
        } // end inner class

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.co_makeritem, parent, false);
                holder = new ViewHolder();
                holder.buttonLayout = (LinearLayout) view.findViewById(R.id.linearlayout_makeritem_button);
                holder.iconView = (ImageView) view.findViewById(R.id.imageview_makeritem_icon);
                holder.nameView = (TextView) view.findViewById(R.id.textview_makeritem_name);
                holder.countView = (TextView) view.findViewById(R.id.textview_makeritem_count);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // selectedCode is used as a regular expression that must match the whole code. Items
            // with an empty name are never highlighted, even if their code matches.
            final MakerInfo c = items.get(index);
            // GridView의 항목을 클릭시 버튼 배경 변경 처리
            if ((c.code.matches(MakerFragment.selectedCode)) &&
                (!c.name.matches(""))) {
                holder.buttonLayout.setBackgroundResource(R.drawable.btn_makerselect);
            } else {
                holder.buttonLayout.setBackgroundResource(R.drawable.btn_maker);
            }
            // The count is hidden whenever ServerParam is not "maker". This method never sets it
            // back to VISIBLE.
            if (!serverArgs.getString("ServerParam").matches("maker"))
                holder.countView.setVisibility(View.GONE);
            // An empty name marks a blank cell. The icon is made INVISIBLE rather than GONE, so
            // the cell keeps its size while its texts are cleared.
            if (c.name.matches("")) {
                holder.iconView.setVisibility(View.INVISIBLE);
                holder.nameView.setText("");
                holder.countView.setText("");
            } else {
                holder.iconView.setVisibility(View.VISIBLE);
                try {
                    // Looks up a drawable by the name held in icon within the app's package. Any
                    // exception from the lookup or from setting the image is swallowed, leaving
                    // the cell without a new icon.
                    int imageId = MakerFragment.this.getResources()
                            .getIdentifier(
                                    c.icon,
                                    "drawable",
                                    activity.getPackageName());
                    holder.iconView.setImageResource(imageId);
                } catch (Exception e) {
                    // 아이콘을 찾지 못하면 무시함
                }
                holder.nameView.setText(c.name);
                holder.countView.setText(c.count);
            }
            return view;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.co_makerfragment, container, false);

        activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = (Toolbar) this.activity.findViewById(R.id.toolbar);

        DisplayMetrics metrics = this.activity.getResources().getDisplayMetrics();
        // For a 1080-pixel-wide screen this gives 1080 / 4 = 270.
        MakerFragment.columnWidth = metrics.widthPixels;
        MakerFragment.columnWidth = (MakerFragment.columnWidth / 4);

        // 메이커 목록을 저장할 ArrayList를 생성함
        items = new ArrayList<>();
        adapter = new MakerAdapter();
        gridView = (GridView) rootView.findViewById(R.id.makergrid);

        // Four columns, matching the quarter-width columnWidth computed above.
        gridView.setNumColumns(4);
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    final AdapterView<?> parent,
                    final View v,
                    final int position,
                    final long id) {
                // The selection is updated only when a listener is set. Without one, taps change
                // nothing.
                if (MakerFragment.this.itemClickListener != null) {
                    MakerFragment.this.itemClickListener.onMakerSelected(
                            gridView,
                            MakerFragment.this.items.get(position).code,
                            MakerFragment.this.items.get(position).name,
                            parent,
                            v,
                            position,
                            id);
                    // The code is stored after the callback has run, and the following
                    // notifyDataSetChanged redraws the cell backgrounds so the tapped maker is
                    // highlighted.
                    MakerFragment.selectedCode = MakerFragment.this.items.get(position).code;
                    String makerName = MakerFragment.this.items.get(position).name;
                    MakerFragment.this.adapter.notifyDataSetChanged();
                }
            }
        });

        // The adapter is detached and items cleared before loading, so the grid stays empty until
        // the handler reattaches the adapter with the fetched rows.
        gridView.setAdapter(null);
        adapter.notifyDataSetChanged();
        items.clear();

        // 서버로부터 데이터를 가져오는 스레드를 생성하고 시작함
        loader = new FetchTask(this);
        // The fetch runs on its own named thread instead of the UI thread, which the network call
        // would otherwise block.
        Thread thread = new Thread(null, loader, "viewMakerItemThread");
        thread.start();

        return rootView;
    }

    /**
     * Fetches one page of makers and appends them to items. Returns -1 when errcode is not "0", 0
     * when the array is missing or empty, and otherwise the number of rows added.
     */
    public final int loadMakers() throws InterruptedException, JSONException {
        final String serverId = serverArgs.getString("ServerID");
        // For ServerParam "maker" and page 1 this builds "maker|:|전체|:|4|:|1|:|".
        final String param = serverArgs.getString("ServerParam") + "|:|" + "전체"
                + "|:|" + String.valueOf(4)
                + "|:|" + String.valueOf(page)
                + "|:|";
        final URI rssUri = ApiClient.buildMobileUri(this.activity, serverId, param);
        final JSONObject result = ApiClient.fetchJsonObject(rssUri);
        // Only an errcode of exactly "0" counts as success. Anything else takes the toast path and
        // returns -1.
        if (ViewUtils.jsonValueMatches(result, "errcode", "0")) {
            // 정상적으로 응답이 왔으므로 배열로 목록을 만듬
            final JSONArray posts = ApiClient.extractRssArray(result);
            if ((posts == null) || (posts.length() == 0))
                return 0;
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            // The starting value is always overwritten, because the loop runs at least once here.
            // The result equals posts.length(), for example 12 for 12 rows.
            int addedCount = 1;
            int len = posts.length();
            for (int i = 0; i < len; ++i) {
                JSONObject post = posts.getJSONObject(i);
                MakerInfo item = new MakerInfo();
                // getString throws JSONException when a key is missing. That ends the loop, and
                // rows added before the bad one stay in items.
                item.icon = post.getString("codeicon").trim();
                item.name = post.getString("codename").trim();
                // The count text comes from the integer democnt, formatted with the default-locale
                // NumberFormat and followed by " 대".
                item.count = ViewUtils.appendFormattedInteger(
                        numberFormat,
                        ViewUtils.parseJsonInteger(post, "democnt"),
                        new StringBuilder(),
                        " 대");
                item.code = post.getString("code").trim();
                post.getString("currpage").trim();
                items.add(item);
                // 추가한 항목 수를 반환함
                addedCount = i + 1;
            }
            // Throws InterruptedException if the loading thread has been interrupted.
            Thread.sleep(0);
            return addedCount;
        } else {
            // 오류가 발생해서 JSON 값을 가져오지 못한 경우 메시지 값을 토스트로 출력함
            ViewUtils.showTrimmedJsonToast(result, "errmsg", activity, Toast.LENGTH_LONG);
            return -1;
        }
    }

    public MakerFragment() {
        super();
    }

    public MakerFragment(int page) {
        super();
        this.page = page + 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            page = savedInstanceState.getInt("page", page);
        // This overwrites the static serverArgs shared by every instance.
        serverArgs = getArguments();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", page);
    }

    @Override
    public void onDetach() {
        // Clears the list and refreshes the grid, so a fragment that is attached again starts
        // empty until a new fetch fills it.
        items.clear();
        adapter.notifyDataSetChanged();
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The adapter is null until onCreateView has run, so a visibility change before that
            // only calls super.
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

}
