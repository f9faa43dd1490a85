/*
 * Shows a menu as two side-by-side ListViews, each fed by its own MainMenuAdapter, and reloads it
 * from the network on every resume. The OkHttp callback turns each JSON row into a MainMenuItem
 * and posts it to the main thread, where even reply positions go to the left list and odd ones to
 * the right. A final post attaches the adapters, or shows the error message. Clicks route by
 * menuSeq: 2000 and above opens WebCommon, and lower values go to the host Main activity. The
 * shared arguments bundle carries ErrCode and ErrMsg from the callback thread to that final post.
 */
package app.menu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.ui.PrefsStore;
import app.ui.UiUtils;
import app.net2.ApiClient;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.WebCommon;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuFragment extends Fragment {
    /**
     * Starts as the fragment's arguments, gains MobileIdx and LoginYN in onCreateView, and later
     * holds ErrCode and ErrMsg for the main-thread post that reads them.
     */
    public Bundle arguments = new Bundle();
    public AppCompatActivity activity;

    public PrefsStore session = null;

    public ListView leftList;
    public ListView rightList;
    public MainMenuAdapter leftAdapter;
    public MainMenuAdapter rightAdapter;
    public RequestManager imageManager;

    public ApiClient requestSender = ApiClient.instance;

    /**
     * Bound to the main looper, so runnables posted from the network thread run on the UI thread,
     * one after another in the order they were posted.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From here on, putString calls write into the bundle the fragment was created with.
        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mn_mainfragment02, container, false);
        activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        session = new PrefsStore(activity.getApplicationContext());
        // The casts assume the stored auth values are strings.
        arguments.putString("MobileIdx", (String) session.getAuthInfo().get("mobileidx"));
        arguments.putString("LoginYN", (String) session.getAuthInfo().get("loginyn"));

        imageManager = Glide.with(this);

        // left menu
        leftAdapter = new MainMenuAdapter(activity, imageManager);
        // The adapters are created here but attached only when a reply reports errcode "0", so
        // until then both lists show no rows.
        leftList = (ListView) rootView.findViewById(R.id.menuleftlist);
        leftList.setOnItemClickListener(new LeftMenuClickListener());
        // The footer adds one extra row after the last item of the left list; the left click
        // listener skips it and the height sum below counts it.
        View footerView = getActivity().getLayoutInflater().inflate( R.layout.mn_mainmenulistviewfooter, null );
        leftList.addFooterView(footerView);

        // right menu
        rightAdapter = new MainMenuAdapter(activity, imageManager);
        rightList = (ListView) rootView.findViewById(R.id.menurightlist);
        rightList.setOnItemClickListener(new RightMenuClickListener());

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        // Each resume starts a new MenuListThread, so coming back to the screen loads the menu
        // again.
        new MenuListThread(this).start();
        super.onResume();
    }

    public class LeftMenuClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
            // The footer row sits past the last menu item, and a click on it does nothing.
            if (position >= leftAdapter.getCount()) {
                return;
            }
            MainMenuItem item = leftAdapter.menuItems.get(position);

            String data = item.menuSeq;
            // String.matches("") is true only for the empty string, so rows without a menuSeq do
            // nothing when clicked.
            if (data.matches("")) {
                return;
            }

            // menuSeq is parsed as a decimal integer: "2010" opens the item's web page, while
            // "120" is passed on as text to Main's navigationFragment.openMenu. The host activity
            // must be Main for the cast to hold.
            if (Integer.valueOf(data) >= 2000) {
                openMenuLink(MenuFragment.this, leftAdapter.menuItems.get(position));
            } else {
                ((Main) activity).navigationFragment.openMenu(data);
            }
        }
    }

    public class RightMenuClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
            MainMenuItem item = rightAdapter.menuItems.get(position);

            String data = item.menuSeq;
            if (data.matches("")) {
                return;
            }

            if (Integer.valueOf(data) >= 2000) {
                openMenuLink(MenuFragment.this, rightAdapter.menuItems.get(position));
            } else {
                ((Main) activity).navigationFragment.openMenu(data);
            }
        }
    }

    /**
     * Starts WebCommon with the item's title, its three colors and a URL as extras. An empty
     * etcUrl falls back to the fixed home address. The method is static, so it takes the fragment
     * explicitly to reach its activity and startActivity.
     */
    public static void openMenuLink(MenuFragment mainMenuFragment, MainMenuItem item) {

        Bundle args = new Bundle();
        args.putString("MenuTitle", item.title);
        args.putString("MenuColor", item.colorName);
        args.putString("MenuColorText", item.colorText);
        args.putString("MenuSubColor", item.subColor);

        String url;
        if (item.etcUrl.matches("")) {
            url = "http://m.service.example/";
        } else {
            url = item.etcUrl;
        }
        args.putString("URL", url);

        Intent intent = new Intent(mainMenuFragment.activity, WebCommon.class);
        intent.putExtras(args);
        mainMenuFragment.startActivity(intent);
    }


    /**
     * Runs on an OkHttp background thread, so every adapter or view change goes through handler
     * posts.
     */
    public final Callback responseCallback = new Callback() {
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            final String bodyStr = response.body().string();
            final String errorHost = ApiClient.host;
            try {
                JSONObject data = new JSONObject(bodyStr);
                // getString throws JSONException when a key is missing, and the catch below then
                // records a network error; item runnables already posted before the throw still
                // add their rows.
                arguments.putString("ErrCode", data.getString("errcode"));
                arguments.putString("ErrMsg", data.getString("errmsg"));

                JSONArray rss = ApiClient.extractRssArray(data);
                // A null or empty row array is recorded as a network error instead of a menu.
                if (rss != null && rss.length() != 0) {


                    for (int i = 0; i < rss.length(); i++) {
                        final JSONObject datum = rss.getJSONObject(i);
                        MainMenuItem item = new MainMenuItem();

                        // The item's index is its place in the reply; positionOfIndex uses it to
                        // find the same row again on a later load.
                        item.index = i;
                        item.menuSeq = datum.getString("menuseq").trim();
                        item.title = datum.getString("menutitle").trim();
                        // Values read and dropped must still be present, because a missing key
                        // throws.
                        datum.getString("menusubtitle").trim();
                        item.iconName = datum.getString("menuicon").trim();
                        item.colorName = datum.getString("menucolor").trim();
                        item.colorText = datum.getString("menucolortext").trim();
                        item.subColor = datum.getString("menusubcolor").trim();
                        datum.getString("menuline1").trim();
                        datum.getString("menuline2").trim();
                        item.line3 = datum.getString("menuline3").trim();
                        item.etcImageUrl = datum.getString("etcimageurl").trim();
                        item.etcUrl = datum.getString("etcurl").trim();
                        datum.getString("outurl").trim();
                        item.lockYn = datum.getString("lockyn").trim();
                        datum.getString("lockurl").trim();
                        item.colorYn = datum.getString("coloryn").trim();

                        // The lists are shown on the main thread, so their items change there too.
                        handler.post(new Runnable() {
                            public void run() {
                                int position;
                                // The left list is searched first, then the right. On a repeat
                                // load the left list holds indexes 0, 2, 4, so index 2 is found at
                                // position 1 and replaced in place instead of added a second time.
                                position = positionOfIndex(MenuFragment.this, leftAdapter, item.index);
                                if (position >= 0) {
                                    leftAdapter.menuItems.set(position, item);
                                } else {
                                    position = positionOfIndex(MenuFragment.this, rightAdapter, item.index);
                                    if (position >= 0) {
                                        rightAdapter.menuItems.set(position, item);
                                    }
                                }
                                if (position < 0) {
                                    // Even response positions go left and odd ones go right, e.g. 0, 2, 4
                                    // left and 1, 3, 5 right. The index == 0 test is already covered by the
                                    // modulo.
                                    if (item.index == 0 || item.index % 2 == 0) {
                                        leftAdapter.menuItems.add(item);
                                    } else {
                                        rightAdapter.menuItems.add(item);
                                    }
                                }
                            }
                        });
                    }
                } else {
                    ApiClient.putNetworkError(arguments);
                }
            } catch (JSONException e) {
                ApiClient.putNetworkError(arguments);
            }

            // Posted after every item runnable. Because the handler runs posts in order, both
            // adapters are complete before they are attached and measured.
            handler.post(new Runnable() {
                public void run() {
                    // The user may have left the screen before the reply arrived.
                    if (!isAdded()) {
                        return;
                    }
                    String errcode = arguments.getString("ErrCode");
                    // A missing code becomes "", which is not "0", so the error dialog is shown.
                    if (errcode == null) {
                        errcode = "";
                    }
                    if (errcode.equals("0")) {
                        leftList.setAdapter(leftAdapter);
                        leftAdapter.notifyDataSetChanged();
                        rightList.setAdapter(rightAdapter);
                        rightAdapter.notifyDataSetChanged();

                        ViewGroup.LayoutParams params;
                        params = leftList.getLayoutParams();
                        params.width = 0;

                        // Adds up the rows' measured heights so the left list is tall enough for
                        // all of them. The adapter returned here also counts the footer, so items
                        // plus footer are summed. Example: three rows of 100 px plus the footer,
                        // all 100 px, with a 2 px divider give 400 + 4 + 6 = 410, and dgv_bottom
                        // is added next.
                        ListView listView = leftList;
                        DrawerMenuItem[] menus = UiUtils.menus;
                        ListAdapter listAdapter = listView.getAdapter();
                        int totalHeight = 0;
                        if (listAdapter != null) {
                            for(int i = 0; i < listAdapter.getCount(); ++i) {
                                View listItem = listAdapter.getView(i, null, listView);
                                // measure(0, 0) passes UNSPECIFIED specs, so each row reports its
                                // natural height.
                                listItem.measure(0, 0);
                                totalHeight += listItem.getMeasuredHeight();
                            }

                            totalHeight += listAdapter.getCount();
                            totalHeight += listView.getDividerHeight() * (listAdapter.getCount() - 1);
                        }

                        params.height = getResources().getDimensionPixelSize(R.dimen.dgv_bottom) + totalHeight;

                        // Applies the changed layout params.
                        leftList.requestLayout();
                    } else {
                        UiUtils.showConfirmDialog(arguments.getString("ErrMsg"), activity, new Handler() {
                            @Override
                            public void handleMessage(Message message) {
                                int arg1 = message.arg1;
                            }
                        });
                    }
                }
            });

        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Network failures never reach onResponse, so the alert is posted here to the main
            // thread.
            handler.post(new Runnable() {
                public void run() {
                    UiUtils.showAlert(ApiClient.networkErrorMessage("GetMenuListInfo"), activity);
                }
            });
        }
    };

    /**
     * Scans the adapter for the row built from reply position originalIndex and returns its list
     * position, or -1 if no row has it; the fragment argument is not read.
     */
    public static int positionOfIndex(MenuFragment mainMenuFragment, MainMenuAdapter adapter, int originalIndex) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getMenuItem(i).index == originalIndex) {
                return i;
            }
        }
        return -1;
    }
}
