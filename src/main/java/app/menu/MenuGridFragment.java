/*
 * Shows a draggable grid of menu cells whose content comes from a server request. onResume picks
 * the request: with no cells yet, ReMenuGridThread leads to reMenuGridCallback, which builds the
 * full list, sizes the grid and sorts the cells by orderSeq. Once cells exist, MenuGridThread
 * leads to menuGridCallback, which refreshes the text and lock fields of cells matched by menuSeq.
 * Both callbacks parse the reply, record ErrCode and ErrMsg in the shared params Bundle, then post
 * UI work to handler. Tapping a cell opens a web page for menu numbers of 2000 and up, and
 * otherwise asks Main's navigation fragment to open the menu.
 */
package app.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.WebCommon;

import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.askerov.dynamicgrid.DynamicGridView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuGridFragment extends Fragment {
    public static final int defaultIndex = 0;

    /**
     * Shared by the request threads, which build their request from it, and by both callbacks,
     * which store ErrCode and ErrMsg here for the posted UI step to read.
     */
    public Bundle params = new Bundle();
    public DynamicGridView gridView;
    public MenuGridAdapter gridAdapter;
    public androidx.appcompat.app.AppCompatActivity activity = null;
    public PrefsStore userInfo = null;
    /**
     * Backs gridAdapter; reMenuGridCallback fills it and menuGridCallback edits it in place. Its
     * size decides which request onResume sends.
     */
    public ArrayList<MenuCell> menuItems = null;
    public int columnCount = 0;
    public int gridHeight = 0;
    public int gridWidth = 0;
    public com.bumptech.glide.RequestManager imageLoader;
    public ApiClient requestSender = ApiClient.instance;
    /**
     * Bound to the main looper so the network callbacks can hand UI updates back to the main
     * thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    // 초기화 부분(액티블리 생성시 Invoked)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Later steps put keys into params, so the fragment must be created with arguments, as
        // MainTabFragment does.
        params = getArguments();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mn_mainfragment01, container, false);

        activity = (androidx.appcompat.app.AppCompatActivity)getActivity();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Context mContext = activity.getApplicationContext();
        userInfo = new PrefsStore(mContext);

        // Copies the stored mobile index and login flag into params, which the request threads
        // pass to the request builder.
        params.putString("MobileIdx", (String) userInfo.getAuthInfo().get("mobileidx"));
        params.putString("LoginYN", (String) userInfo.getAuthInfo().get("loginyn"));

        this.imageLoader = com.bumptech.glide.Glide.with(this);

        gridView = (DynamicGridView)view.findViewById(R.id.dynamic_grid);
        gridView.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.dgv_horizontalSpacing));
        gridView.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.dgv_verticalSpacing));
        gridView.setPadding(getResources().getDimensionPixelSize(R.dimen.dgv_padding),
                getResources().getDimensionPixelSize(R.dimen.dgv_padding),
                getResources().getDimensionPixelSize(R.dimen.dgv_padding),
                getResources().getDimensionPixelSize(R.dimen.dgv_padding));

        DrawerMenuItem[] menus = UiUtils.menus;

        // Integer division of the shorter screen side in pixels by densityDpi gives whole inches:
        // 1080 px at 420 dpi gives 2, which is not large, while 1600 px at 320 dpi gives 5, which
        // is large.
        int screenSize = Math.min(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels) / activity.getResources().getDisplayMetrics().densityDpi;

        // The flag is static, so the most recently created grid decides it for all readers of
        // UiUtils.largeScreen.
        UiUtils.largeScreen = screenSize > 2.0;

        // Large screens take the column count from column_count_large and others from
        // column_count; the value drives both the adapter and the later grid sizing.
        if (UiUtils.largeScreen) {
            columnCount = getResources().getInteger(R.integer.column_count_large);
        } else {
            columnCount = getResources().getInteger(R.integer.column_count);
        }

        params.putString("ColumnCount", String.valueOf(columnCount));
        menuItems = new ArrayList<MenuCell>();
        // The adapter starts on the empty list and shows cells as the callbacks add or edit them.
        gridAdapter = new MenuGridAdapter(activity, menuItems, columnCount, imageLoader);
        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(new DynamicGridView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object selectedItem = parent.getAdapter().getItem(position);
                String menuSeq = ((MenuCell)selectedItem).menuSeq;
                // Tapping a cell with an empty menuSeq does nothing.
                if (menuSeq.matches("")) return;

                // menuSeq must parse as a decimal integer here. A value of 2000 or above, such as
                // 2105, opens a web page; a lower value such as 1005 goes to openMenu on the
                // host's navigation fragment, so the host must be Main.
                int menuSeqValue = Integer.valueOf(menuSeq).intValue();
                if (menuSeqValue >= 2000) {
                    webIntentView(parent.getAdapter().getItem(position));
                } else {
                    ((Main)activity).navigationFragment.openMenu(menuSeq);
                }
            }
        });

        return view;
    }

    /**
     * Starts WebCommon with the cell's title and color values and its etcUrl; an empty etcUrl is
     * replaced by a fixed default address.
     */
    private void webIntentView(Object item) {
        Intent i00 = new Intent(activity, WebCommon.class);
        Bundle b00 = new Bundle();
        b00.putString("MenuTitle", ((MenuCell)item).menuTitle);
        b00.putString("MenuColor", ((MenuCell)item).menuColor);
        b00.putString("MenuColorText", ((MenuCell)item).menuColorText);
        b00.putString("MenuSubColor", ((MenuCell)item).menuSubColor);
        String url = ((MenuCell)item).etcUrl;
        if (url.matches("")) {
            url = "http://m.autoportal.example/";
        }
        b00.putString("URL", url);
        i00.putExtras(b00);
        startActivity(i00);
    }

    @Override
    public void onResume() {
        // No cells yet means a first load, which builds the list; otherwise only a refresh of the
        // existing cells is requested. menuItems is set in onCreateView, which runs before
        // onResume.
        if (menuItems.size() == 0)
            new ReMenuGridThread(this).start();
        else
            new MenuGridThread(this).start();
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Orders cells by orderSeq ascending. Collections.sort is stable, so cells with equal orderSeq
     * keep the order in which the server sent them.
     */
    public static class MenuItemComparator implements Comparator<MenuCell> {
        @Override
        public int compare(MenuCell o1, MenuCell o2) {
            if (o1.orderSeq < o2.orderSeq) return -1;
            if (o1.orderSeq > o2.orderSeq) return 1;
            else return 0;
        }
    }


    // GET MENU LIST PROCEDURE

    public final okhttp3.Callback menuGridCallback = new okhttp3.Callback() {

        // A network failure only shows an alert on the main thread; menuItems and the grid stay
        // unchanged.
        @Override
        public void onFailure(okhttp3.Call call, IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showAlert(ApiClient.networkErrorMessage("GetMenuGridInfo"), activity);
                }
            });
        }

        @Override
        public void onResponse(okhttp3.Call call, Response response) throws IOException {
            // The body can be read only once, so it is kept as a string for parsing.
            String data = response.body().string();
            String tag = ApiClient.host;

            int foundIndex = -1;

            try {
                JSONObject root = new JSONObject(data);

                // getString throws JSONException when the key is absent, and that lands in the
                // catch below instead of storing a value.
                String errcode = root.getString("errcode");
                params.putString("ErrCode", errcode != null ? errcode : "");
                String errmsg = root.getString("errmsg");
                params.putString("ErrMsg", errmsg != null ? errmsg : "");

                JSONArray rssArr = ApiClient.extractRssArray(root);

                // A reply with no rows at all is recorded as a network error in params.
                if (rssArr == null || rssArr.length() == 0) {
                    ApiClient.putNetworkError(params);
                } else {
                    for (int k = 0; k < rssArr.length(); k++) {
                        JSONObject row = rssArr.getJSONObject(k);
                        // Each reply row is matched to an existing cell by menuSeq. matches treats
                        // menuSeq as a regular expression, which for plain digits such as 1005
                        // works as an exact match.
                        String menuSeq = row.getString("menuseq").trim();

                        // find the existing cell with the same menu seq
                        foundIndex = -1;

                        for (int i = 0; i < menuItems.size(); i++) {
                            if (menuItems.get(i).menuSeq.matches(menuSeq)) {
                                foundIndex = i;
                                break;
                            }
                        }

                        // Rows with no matching cell are skipped, so this path never adds or
                        // removes cells; only reMenuGridCallback does that.
                        if (foundIndex == -1) {

                        } else {
                            // Only the icon, titles, the three text lines, lockYn and colorYn are
                            // refreshed; colors, URLs and orderSeq keep their first-load values.
                            String menuIcon = row.getString("menuicon").trim();
                            menuItems.get(foundIndex).menuIcon = menuIcon;
                            String menuTitle = row.getString("menutitle").trim();
                            menuItems.get(foundIndex).menuTitle = menuTitle;

                            String menuSubTtile = row.getString("menusubtitle").trim();
                            menuItems.get(foundIndex).menuSubTitle = menuSubTtile;

                            menuItems.get(foundIndex).menuLine1 = row.getString("menuline1").trim();
                            menuItems.get(foundIndex).menuLine2 = row.getString("menuline2").trim();
                            menuItems.get(foundIndex).menuLine3 = row.getString("menuline3").trim();

                            menuItems.get(foundIndex).lockYn = row.getString("lockyn").trim();
                            // lock image url...
                            String lockUrl = row.getString("lockurl").trim();
                            menuItems.get(foundIndex).colorYn = row.getString("coloryn").trim();

                            String temp = row.getString("menuseq").trim();

                            // Menu 1005 takes its first two lines from values saved in PrefsStore
                            // rather than from the server.
                            if (temp.matches("1005")) {
                                menuItems.get(foundIndex).menuLine1 = userInfo.getMenuLine1().trim();
                                menuItems.get(foundIndex).menuLine2 = userInfo.getMenuLine2().trim();
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                ApiClient.putNetworkError(params);
            }

            // The adapter and dialogs are touched only inside this runnable, which runs on the
            // main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String errorCode = params.getString("ErrCode");
                    // An ErrCode of "0" means success, and a missing code counts as failure; on
                    // success the in-place edits are redrawn.
                    if ((errorCode == null ? "" : errorCode).equals("0")) {
                        gridAdapter.notifyDataSetChanged();
                    } else {
                        UiUtils.showConfirmDialog(params.getString("ErrMsg"), activity,
                                new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        int index = msg.arg1;
                                    }
                                });
                    }
                }
            });
        }
    };


    // GET MENU LIST PROCEDURE

    public final okhttp3.Callback reMenuGridCallback = new okhttp3.Callback() {

        // Same handling as the refresh path, with a tag naming this request in the alert text.
        @Override
        public void onFailure(okhttp3.Call call, IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showAlert(ApiClient.networkErrorMessage("GetReMenuGridInfo"), activity);
                }
            });
        }

        @Override
        public void onResponse(okhttp3.Call call, Response response) throws IOException {
            String responsedata = response.body().string();
            String debug = ApiClient.host;

            try {
                JSONObject root = new JSONObject(responsedata);

                String errcode = root.getString("errcode");
                params.putString("ErrCode", errcode != null ? errcode : "");
                String errmsg = root.getString("errmsg");
                params.putString("ErrMsg", errmsg != null ? errmsg : "");

                JSONArray rssArr = ApiClient.extractRssArray(root);

                if (rssArr == null || rssArr.length() == 0) {
                    ApiClient.putNetworkError(params);
                } else {
                    for (int k = 0; k < rssArr.length(); k++) {
                        JSONObject row = rssArr.getJSONObject(k);

                        // Every row becomes a new cell appended to menuItems, so this path assumes
                        // the list starts empty, as onResume ensures.
                        MenuCell menuCell = new MenuCell();

                        menuCell.menuSeq = row.getString("menuseq").trim();
                        // Stored one lower than the server's orderseq, so 3 becomes 2; the
                        // comparator only compares values, so the shift keeps the order.
                        menuCell.orderSeq = row.getInt("orderseq")-1;
                        int temp = row.getInt("orderseq");
                        menuCell.menuTitle = row.getString("menutitle").trim();
                        menuCell.menuSubTitle = row.getString("menusubtitle").trim();
                        menuCell.menuIcon = row.getString("menuicon").trim();
                        menuCell.menuColor = row.getString("menucolor").trim();
                        menuCell.menuColorText = row.getString("menucolortext").trim();
                        menuCell.menuSubColor = row.getString("menusubcolor").trim();
                        menuCell.menuLine1 = row.getString("menuline1").trim();
                        menuCell.menuLine2 = row.getString("menuline2").trim();
                        menuCell.menuLine3 = row.getString("menuline3").trim();
                        menuCell.etcImageUrl = row.getString("etcimageurl").trim();
                        menuCell.etcUrl = row.getString("etcurl").trim();
                        String outurl = row.getString("outurl").trim();
                        menuCell.lockYn = row.getString("lockyn").trim();
                        // lock image url...
                        String lockUrl = row.getString("lockurl").trim();
                        menuCell.colorYn = row.getString("coloryn").trim();

                        String menuSeq = row.getString("menuseq").trim();

                        // As in the refresh path, menu 1005 takes its first two lines from
                        // PrefsStore.
                        if (menuSeq.matches("1005")) {
                            menuCell.menuLine1 = userInfo.getMenuLine1().trim();
                            menuCell.menuLine2 = userInfo.getMenuLine2().trim();
                        }

                        Boolean cond = UiUtils.largeScreen;
                        menuItems.add(menuCell);
                    }
                }
            } catch (JSONException e) {
                ApiClient.putNetworkError(params);
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The user may have left the screen before the reply arrived.
                    if (!isAdded()) return;
                    String errorCode = params.getString("ErrCode");
                    if ((errorCode == null ? "" : errorCode).equals("0")) {
                        gridView.setNumColumns(columnCount);

                        int numColumns = columnCount;
                        int menuCount = menuItems.size();
                        // Rows round up: 7 cells in 3 columns give 7/3 = 2, plus 1 for the
                        // remainder, so 3 rows.
                        int menuRows = menuCount/numColumns;
                        menuRows += menuCount%numColumns==0? 0 : 1;
                        int padding = getResources().getDimensionPixelSize(R.dimen.dgv_padding);;
                        int margin = getResources().getDimensionPixelSize(R.dimen.dgv_verticalSpacing);
                        // cell size plus its padding
                        int menuWidth = (UiUtils.getScreenWidth(activity) - (padding*2) - ((numColumns-1)*margin))/numColumns + padding;

                        // With a 1080 px screen, padding 16, spacing 8 and 3 columns, cell width
                        // is (1080 - 32 - 16) / 3 + 16 = 360, so 3 rows give 16 + 360 * 3 = 1096
                        // px; each row is as tall as a cell is wide.
                        int menuHeight = padding + (menuWidth * menuRows);

                        gridWidth = UiUtils.getScreenWidth(activity);
                        // dgv_bottom adds extra space below the last row, and the grid spans the
                        // full screen width.
                        gridHeight = menuHeight + getResources().getDimensionPixelSize(R.dimen.dgv_bottom);

                        // This local hides the fragment's params Bundle for the rest of the
                        // runnable; ErrCode was already read above, so the Bundle is not needed
                        // past this point.
                        ViewGroup.LayoutParams params = gridView.getLayoutParams();
                        params.width = gridWidth;
                        params.height = gridHeight;
                        gridView.requestLayout();

                        // Cells arrive in server order and are sorted by orderSeq before display.
                        Collections.sort(menuItems, new MenuGridFragment.MenuItemComparator());
                        // A new adapter over the sorted list replaces the one made in
                        // onCreateView.
                        gridAdapter = new MenuGridAdapter(activity, menuItems, columnCount, imageLoader);
                        gridView.setAdapter(gridAdapter);
                        gridAdapter.notifyDataSetChanged();
                    } else {
                        // On error, ErrMsg is shown in a confirm dialog, and the grid is neither
                        // resized nor given a new adapter.
                        UiUtils.showConfirmDialog(params.getString("ErrMsg"), activity,
                                new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        int index = msg.arg1;
                                    }
                                });
                    }
                }
            });
        }
    };
}
