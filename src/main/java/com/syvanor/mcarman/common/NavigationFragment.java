/*
 * Runs the app's navigation drawer: a header showing login state, point balances and unread
 * badges, and a grouped menu list whose entries come from a server reply. loadMenuList sends the
 * menu request from a background thread. menuListCallback parses the reply into the static
 * UiUtils.menus slot array, and then, on the main thread, buildMenuList filters those slots into
 * menuEntries for the list adapter. memberInfoCallback copies balances and counters into
 * preferences and badge views, then calls updateProfile, which redraws the header from preferences
 * alone. Header clicks and list rows both end in openMenu, which resolves a menu code through
 * searchMenu and, 250 ms later, opens a web page, an activity chosen by that code, or logs the use
 * and opens an outbound URL.
 */
package com.syvanor.mcarman.common;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.Main;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.areasearch.AreaExpandableList;
import com.syvanor.mcarman.areasearch.AreaSearch;
import com.syvanor.mcarman.board.ColumnBoard;
import com.syvanor.mcarman.board.DealerBoard;
import com.syvanor.mcarman.melvovex.MelvoVexMain;
import com.syvanor.mcarman.privira.PriviRaList;
import com.syvanor.mcarman.privira.PriviRaMain;
import com.syvanor.mcarman.carsearch.CarSearch;
import com.syvanor.mcarman.catalog.CatalogMain;
import com.syvanor.mcarman.catalog.CatalogWrite;
import com.syvanor.mcarman.consult.ExportMain;
import com.syvanor.mcarman.consult.JunkMain;
import com.syvanor.mcarman.danjisearch.CalvovioMain;
import com.syvanor.mcarman.dbcarhistory.DBPriviRaGift;
import com.syvanor.mcarman.dbcarhistory.DBPriviRaReq;
import com.syvanor.mcarman.dealersearch.DealerSearchMain;
import com.syvanor.mcarman.estimate.EstimateMain;
import com.syvanor.mcarman.estimate.EstimateWrite;
import com.syvanor.mcarman.zalnotra.ZalnoTra;
import com.syvanor.mcarman.infomation.GoodInfo;
import com.syvanor.mcarman.kbcar.AuctionMain;
import com.syvanor.mcarman.kbcar.KBCarList;
import com.syvanor.mcarman.kbonly.AreaWalkdown;
import com.syvanor.mcarman.kbonly.CreditMain;
import com.syvanor.mcarman.kbonly.PartnerMain;
import com.syvanor.mcarman.kbonly.WonbuMain;
import com.syvanor.mcarman.member.Login;
import com.syvanor.mcarman.moveamt.MoveAmt;
import com.syvanor.mcarman.mpoint.MPointMain;
import com.syvanor.mcarman.newcarprice.NewCarPrice;
import com.syvanor.mcarman.oneshot.OneShotMain;
import com.syvanor.mcarman.setting.SettingMain;
import com.syvanor.mcarman.systemmore.BuyListMain;
import com.syvanor.mcarman.systemmore.CareCar;
import com.syvanor.mcarman.systemmore.MessageBox;
import com.syvanor.mcarman.systemmore.MyCarCert;
import com.syvanor.mcarman.systemmore.MyCarMain;
import com.syvanor.mcarman.systemmore.MyCarRegi;
import com.syvanor.mcarman.systemmore.MyKBMain;
import com.syvanor.mcarman.systemmore.MyRequest;
import com.syvanor.mcarman.systemmore.SystemAbout;
import com.syvanor.mcarman.systemmore.SystemCoupon;
import com.syvanor.mcarman.systemmore.SystemFAQ;
import com.syvanor.mcarman.systemmore.SystemMore;
import com.syvanor.mcarman.themesearch.ThemeSearch;
import com.syvanor.mcarman.trucksearch.TruckSearch;
import com.syvanor.mcarman.usedcarprice.UsedCarPrice;

import app.menu.DrawerMenuItem;
import app.json.ViewUtils;
import app.net2.ApiClient;
import app.image.ImageDownloader;
import app.ui.AlertDialogView;
import app.ui.NavigationFetchThread;
import app.ui.NavigationMenuAdapter;
import app.ui.PrefsStore;
import app.ui.RegionRecord;
import app.ui.UiUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;

public class NavigationFragment extends Fragment
{
    /**
     * Header views, bound in onCreateView. The click listener, the callbacks and updateProfile
     * dereference them without null checks, so none of these may run before the view has been
     * created.
     */
    public ImageView photoView;
    public ImageButton loginButton;
    public ImageButton logoutButton;
    public TextView nameText;
    public TextView subNameText;
    public ImageButton settingButton;
    public ImageButton mPointButton;
    public ImageButton priviRaAmtButton;
    public TextView mPointText;
    public TextView priviRaAmtText;
    public Button couponButton;
    public Button smsButton;
    public Button tagButton;
    public Button kbShopButton;
    public FrameLayout couponCountLayout;
    public FrameLayout smsCountLayout;
    public FrameLayout tagCountLayout;
    public FrameLayout kbShopCountLayout;
    public TextView couponCountText;
    public TextView smsCountText;
    public TextView tagCountText;
    public TextView kbShopCountText;
    public FrameLayout contentContainer;
    public float slideOffset = 0;
    public ExpandableStickyListHeadersListView menuList;
    
    /**
     * Built in onCreateView from the application context. Every login test in this class reads
     * getLoginYn from it, and updateProfile takes everything it shows from it.
     */
    public PrefsStore userPrefs;
    /**
     * Glide request manager bound to this fragment's lifecycle. The same instance loads the
     * profile photo and is passed to the menu adapter.
     */
    public com.bumptech.glide.RequestManager imageManager;
    /**
     * Found in the host activity by initDrawer. logout and menuItemClickListener call closeDrawer
     * on it without a null check, so initDrawer must run before either can fire; only
     * menuClickListener tests it for null.
     */
    public DrawerLayout drawerLayout;
    /**
     * Cast from getActivity in onCreateView. The network callbacks use it as the dialog context
     * and for package-name resource lookups.
     */
    public androidx.appcompat.app.AppCompatActivity activity;
    /**
     * Request data written by loadMenuList and the drawer refresh; each callback keeps its reply
     * in a Bundle of its own. Keys are overwritten, never removed.
     */
    public Bundle serverData = new Bundle();
    /**
     * Created in onCreateView over the menuEntries list itself, so buildMenuList refreshes the
     * rows by mutating that list and notifying, not by building a new adapter.
     */
    public NavigationMenuAdapter menuAdapter = null;
    public static final int ZERO = 0;
    /**
     * Visible menu rows in display order. menuItemClickListener indexes this list by the clicked
     * position, so it must stay in step with what the adapter shows.
     */
    public ArrayList<RegionRecord> menuEntries = new ArrayList<RegionRecord>();
    /**
     * Shared ApiClient singleton that sends the menu request.
     */
    public ApiClient serverApi = ApiClient.instance;
    /**
     * Bound to the main looper, so runnables posted from OkHttp's worker threads run where views
     * and dialogs may be touched.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * OkHttp callback for the request sent by loadMenuList; both of its methods run on a worker
     * thread.
     */
    public final Callback menuListCallback = new Callback()
    {
        @Override
        public void onResponse(Call call, final Response response) throws IOException
        {
            final Bundle serverData = new Bundle();
            // An OkHttp response body can be read only once; the whole reply is held as a string
            // before parsing.
            String result = response.body().string();
            String rssUrl = ApiClient.host;
            try
            {
                // A body that is not a JSON object throws here and ends in the catch block, which
                // records a network error.
                JSONObject jsonResult = new JSONObject(result);

                // JSONObject.getString throws on a missing key, so a reply without errcode or
                // errmsg also ends in the catch block.
                serverData.putString("ErrCode",
                        null == jsonResult.getString("errcode") ? ""
                                : jsonResult.getString("errcode"));
                serverData.putString("ErrMsg",
                        null == jsonResult.getString("errmsg") ? ""
                                : jsonResult.getString("errmsg"));

                JSONArray jsonTitleCards = ApiClient.extractRssArray(jsonResult);

                // An absent or empty rss array is treated like a network error, and UiUtils.menus
                // keeps whatever it held before.
                if (null == jsonTitleCards || jsonTitleCards.length() == 0)
                {
                    ApiClient.putNetworkError(serverData);
                } else
                {
                    // one slot per menu item plus one header slot per group
                    String groupName = "";
                    // First pass counts the slots. Example: groupnames A, A, B give idx 1+1 for
                    // the first A (header and item), 3 after the second A, then 4 and 5 for B, so
                    // five slots: header A, A item, A item, header B, B item. Items of one group
                    // must arrive together; a group that reappears later gets a second header.
                    int idx = 0;
                    for(int i = 0; i < jsonTitleCards.length(); i++)
                    {
                        JSONObject jsonObject = jsonTitleCards.getJSONObject(i);
                        if(!jsonObject.getString("groupname").equals(groupName))
                        {
                            groupName = jsonObject.getString("groupname");
                            idx++;
                        }
                        idx++;
                    }

                    // UiUtils.menus is static and outlives this fragment. onCreateView reuses it
                    // instead of fetching again, and searchMenu resolves every menu code against
                    // it, so its slot layout is shared state.
                    UiUtils.menus = new DrawerMenuItem[idx];

                    // Second pass must take exactly the same branches as the counting pass, or the
                    // array is overrun or left with null slots that buildMenuList and searchMenu
                    // would dereference.
                    groupName = "";
                    int currentIdx = 0;
                    // slot of the current group's header item
                    int headerIdx = 1;
                    for (int i = 0; i < jsonTitleCards.length(); i++)
                    {
                        JSONObject jsonObject = jsonTitleCards.getJSONObject(i);

                        // The icon id stays 0 when menuicon is blank. getIdentifier also returns 0
                        // for a name with no drawable behind it.
                        int iconResId = 0;
                        try
                        {
                            // The drawable looked up is menuicon plus the suffix _n. A missing
                            // key, or getResources throwing on a detached fragment, lands in the
                            // empty catch and keeps 0.
                            iconResId = jsonObject.getString("menuicon").matches("") ? 0 : getResources()
                                    .getIdentifier(jsonObject.getString("menuicon")+"_n", "drawable",
                                            activity.getPackageName());
                        } catch(Exception e)
                        {
                        }

                        if(!jsonObject.getString("groupname").equals(groupName))
                        {
                            // Header slot: icon 0, with an empty menuSeq and empty title, so
                            // searchMenu never matches it by a menu code. Its subtitle, colours,
                            // URLs, lock and naviyn values are copied from the group's first item.
                            // The last argument is a drawable id here, in the position where item
                            // slots pass their header index.
                            UiUtils.menus[currentIdx] = new DrawerMenuItem(0,
                                    jsonObject.getString("groupname"),
                                    "",
                                    "",
                                    jsonObject.getString("menusubtitle"),
                                    jsonObject.getString("menucolor"),
                                    jsonObject.getString("menucolortext"),
                                    jsonObject.getString("menusubcolor"),
                                    jsonObject.getString("etcurl"),
                                    jsonObject.getString("outurl"),
                                    jsonObject.getString("lockyn"),
                                    jsonObject.getString("lockurl"),
                                    jsonObject.getString("naviyn"),
                                    R.drawable.ic_action_collapse);
                            groupName = jsonObject.getString("groupname");
                            // Taken before the increment, so it names the header's own slot. In
                            // the A, A, B example, group B's header sits in slot 3, and its item
                            // records 3.
                            headerIdx = currentIdx;
                            currentIdx++;
                        }
                        // Item slot: takes the looked-up icon, its own code and title, and the
                        // slot index of its group's header as the last argument.
                        UiUtils.menus[currentIdx] = new DrawerMenuItem(iconResId,
                                jsonObject.getString("groupname"),
                                jsonObject.getString("menuseq"),
                                jsonObject.getString("menutitle"),
                                jsonObject.getString("menusubtitle"),
                                jsonObject.getString("menucolor"),
                                jsonObject.getString("menucolortext"),
                                jsonObject.getString("menusubcolor"),
                                jsonObject.getString("etcurl"),
                                jsonObject.getString("outurl"),
                                jsonObject.getString("lockyn"),
                                jsonObject.getString("lockurl"),
                                jsonObject.getString("naviyn"),
                                headerIdx);
                        currentIdx++;

                    }
                }
            } catch (JSONException e)
            {
                ApiClient.putNetworkError(serverData);
            }

            // Building the list and showing a dialog are view operations, so the outcome is posted
            // to the main thread. UiUtils.menus was already filled on the worker thread before
            // this post.
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String errCode =
                            null == serverData.getString("ErrCode") ? ""
                                    : serverData.getString("ErrCode");

                    // Only ErrCode "0" rebuilds the list from UiUtils.menus. Any other code shows
                    // ErrMsg in a confirm dialog and leaves the current rows in place.
                    if (errCode.equals("0"))
                    {
                        buildMenuList(UiUtils.menus);
                    } else
                    {
                        // This Handler is constructed inside a runnable on the main looper, so it
                        // binds to the main thread.
                        UiUtils.showConfirmDialog(serverData.getString("ErrMsg"),
                                activity, new Handler()
                                {
                                    @Override
                                    public void handleMessage(Message msg)
                                    {
                                        int arrayIdx = msg.arg1;
                                    }
                                });
                    }
                }
            });
        }

        // Transport failure: only an alert labelled GetMenuList is shown; serverData and
        // UiUtils.menus are left as they were.
        @Override
        public void onFailure(Call call, IOException e)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    UiUtils.showAlert(ApiClient.networkErrorMessage("GetMenuList"), activity);
                }
            });
        }
    };

    /**
     * OkHttp callback that reads the member's balances and unread counters from the first rss row
     * and applies them on the main thread.
     */
    public final Callback memberInfoCallback = new Callback()
    {
        @Override
        public void onResponse(Call call, Response response) throws IOException
        {
            final Bundle serverData = new Bundle();
            // Like menuListCallback, the reply goes into a local Bundle; the serverData field used
            // for requests is not touched.
            String result = response.body().string();
            String rssUrl = ApiClient.host;
            try
            {
                JSONObject jsonResult = new JSONObject(result);

                serverData.putString("ErrCode",
                        null == jsonResult.getString("errcode") ? ""
                                : jsonResult.getString("errcode"));
                serverData.putString("ErrMsg",
                        null == jsonResult.getString("errmsg") ? ""
                                : jsonResult.getString("errmsg"));

                JSONArray jsonTitleCards = ApiClient.extractRssArray(jsonResult);

                if (null == jsonTitleCards || jsonTitleCards.length() == 0)
                {
                    ApiClient.putNetworkError(serverData);
                } else
                {
                    // Only the first row is read; any further rows are ignored.
                    JSONObject jsonObject = jsonTitleCards.getJSONObject(0);
                    // getInt throws on a missing or non-numeric field, so one bad field sends the
                    // whole reply to the catch block and none of the values are used.
                    serverData.putInt("MPoint", jsonObject.getInt("mpoint"));
                    serverData.putInt("MMoney", jsonObject.getInt("mmoney"));
                    serverData.putInt("NoteCnt", jsonObject.getInt("notecnt"));
                    serverData.putInt("PushCnt", jsonObject.getInt("pushcnt"));
                    serverData.putInt("SMSCnt", jsonObject.getInt("smscnt"));
                    serverData.putInt("CouponCnt", jsonObject.getInt("couponcnt"));
                    serverData.putInt("PowerReqCnt", jsonObject.getInt("powerreqcnt"));
                }
            } catch (JSONException e)
            {
                ApiClient.putNetworkError(serverData);
            }

            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String errCode =
                            null == serverData.getString("ErrCode") ? ""
                                    : serverData.getString("ErrCode");

                    // On success the balances are stored as plain integer strings, the form
                    // updateProfile later parses with Integer.valueOf and Integer.parseInt.
                    if (errCode.equals("0"))
                    {
                        userPrefs.setMpoint(String.valueOf(serverData.getInt("MPoint") ) );

                        userPrefs.setMmoney(String.valueOf(serverData.getInt("MMoney")));

                        // Each badge is shown with its number only for a count above zero; zero or
                        // less hides it. NoteCnt drives the tag badge and PowerReqCnt the kbShop
                        // badge.
                        if(serverData.getInt("CouponCnt") > 0)
                        {
                            couponCountLayout.setVisibility(View.VISIBLE);
                            couponCountText.setText(String.valueOf(serverData.getInt("CouponCnt")));
                        } else
                        {
                            couponCountLayout.setVisibility(View.GONE);
                        }

                        if(serverData.getInt("SMSCnt") > 0)
                        {
                            smsCountLayout.setVisibility(View.VISIBLE);
                            smsCountText.setText(String.valueOf(serverData.getInt("SMSCnt")));
                        } else
                        {
                            smsCountLayout.setVisibility(View.GONE);
                        }

                        if(serverData.getInt("NoteCnt") > 0)
                        {
                            tagCountLayout.setVisibility(View.VISIBLE);
                            tagCountText.setText(String.valueOf(serverData.getInt("NoteCnt")));
                        } else
                        {
                            tagCountLayout.setVisibility(View.GONE);
                        }

                        if(serverData.getInt("PowerReqCnt") > 0)
                        {
                            kbShopCountLayout.setVisibility(View.VISIBLE);
                            kbShopCountText.setText(String.valueOf(serverData.getInt("PowerReqCnt")));
                        } else
                        {
                            kbShopCountLayout.setVisibility(View.GONE);
                        }

                        // When logged in with app kind 00004000 and member kind 00001000 or
                        // 00002000, the kbShop button gets a dealer icon and the MY딜러 label.
                        // openMenu applies the same test when choosing the title for code 1022, so
                        // the two checks must change together. matches with a pattern of plain
                        // digits acts as a whole-string equality test.
                        if(userPrefs.getLoginYn().matches("Y"))
                        {
                            if(userPrefs.getAppKind().matches("00004000"))
                            {
                                if (userPrefs.getMemberKind().matches("00001000") || userPrefs.getMemberKind().matches("00002000"))
                                {
                                    kbShopButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_navibottom_kbdealer, 0, 0);
                                    kbShopButton.setText("MY딜러");
                                }
                            }
                        }
                    } else
                    {
                        // On error both balances are reset to "0", so the parses in updateProfile
                        // still receive numbers. Each commit writes to storage synchronously.
                        userPrefs.editor.putString("mpoint", "0");
                        userPrefs.editor.commit();
                        userPrefs.editor.putString("mmoney", "0");
                        userPrefs.editor.commit();

                        // All four badges are hidden on error, including any left visible by an
                        // earlier refresh.
                        couponCountLayout.setVisibility(View.GONE);
                        smsCountLayout.setVisibility(View.GONE);
                        tagCountLayout.setVisibility(View.GONE);
                        kbShopCountLayout.setVisibility(View.GONE);
                    }

                    // Runs on both branches, so the header always shows the preference values just
                    // written.
                    updateProfile();
                }
            });
        }

        @Override
        public void onFailure(Call call, IOException e)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    UiUtils.showAlert(ApiClient.networkErrorMessage("MemberInfo"), activity);
                }
            });
        }
    };

    /**
     * Redraws the header from preferences only, with no network call. The mpoint and mmoney
     * preferences must hold integer strings, or the number parsing below throws
     * NumberFormatException.
     */
    public final void updateProfile()
    {
        if (userPrefs.getLoginYn().matches("Y"))
        {
            // Round crop, with the same placeholder used while loading and on error. Disk caching
            // is off, so a new photo served at the same URL is fetched again instead of shown from
            // the disk cache.
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().circleCrop()
                    .placeholder(R.drawable.ic_userslide_round).error(R.drawable.ic_userslide_round)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).priority(com.bumptech.glide.Priority.HIGH);
            // The photo URL comes from the userphoto preference, defaulting to an empty string.
            imageManager.load(userPrefs.prefs.getString("userphoto", "")).apply(options).into(photoView);
            photoView.setVisibility(View.VISIBLE);

            loginButton.setVisibility(View.INVISIBLE);
            logoutButton.setVisibility(View.VISIBLE);
            nameText.setText(userPrefs.getUsername());
            subNameText.setVisibility(View.VISIBLE);

            // For app kind 00003000 the second line shows the stored email; for every other kind
            // it shows the shop name.
            if(userPrefs.getAppKind().matches("00003000"))
            {
                subNameText.setText(userPrefs.prefs.getString("email",""));
            } else
            {
                subNameText.setText(userPrefs.getShopName());
            }

            // Formats with the default locale's grouping, so in a locale that groups by commas a
            // stored mpoint of 12345 is shown as 12,345.
            NumberFormat nf = NumberFormat.getNumberInstance();
            mPointText.setText(nf.format(Integer.valueOf(userPrefs.getMpoint())));
            priviRaAmtText.setText(nf.format(Integer.parseInt(userPrefs.prefs.getString("mmoney","0"))));
        } else
        {
             // Logged out: the photo is made invisible and keeps its layout space, the logout
             // button is removed, and both balances show 0 whatever the preferences hold.
             photoView.setVisibility(View.INVISIBLE);

            loginButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
            nameText.setText("로그인을 해주세요.");
            subNameText.setVisibility(View.GONE);
            mPointText.setText("0");
            priviRaAmtText.setText("0");
        }
    }

    /**
     * Maps header views to menu codes. The code must exist in UiUtils.menus, or openMenu opens
     * nothing.
     */
    public View.OnClickListener menuClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The drawer is closed first, so it is already closing when the delayed launch in
            // openMenu runs.
            if(null != drawerLayout)
            {
                drawerLayout.closeDrawer(Gravity.START);
            }

            // Views are told apart by id, so each listened view needs its own id; the first
            // matching branch wins.
            if(v.getId() == smsButton.getId())
            {
                openMenu("1038");
            }
            else if(v.getId() == couponButton.getId())
            {
                openMenu("1019");
            }
            else if(v.getId() == tagButton.getId())
            {
                openMenu("1023");
            }
            else if(v.getId() == kbShopButton.getId())
            {
                openMenu("1022");
            }
            else if(v.getId() == settingButton.getId())
            {
                openMenu("1010");
            } else if(v.getId() == loginButton.getId())
            {
                openMenu("1036");
            }  else if(v.getId() == logoutButton.getId())
            {
                logout();
            }
            else if(v.getId() == nameText.getId())
            {
                // The name label toggles: while logged in it logs out, otherwise it opens the same
                // login code as loginButton.
                if(userPrefs.getLoginYn().matches("Y"))
                {
                    logout();
                } else
                {
                    openMenu("1036"); // 로그인 메뉴의 코드
                }
            }
            else if(v.getId() == mPointButton.getId())
            {
                openMenu("1000");
            }
            else if(v.getId() == priviRaAmtButton.getId())
            {
                openMenu("1004");
            }
            else if(v.getId() == photoView.getId())
            {
                openMenu("1039");
            }
        }
    };

    /**
     * Opens the menu row that was tapped.
     */
    public AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            drawerLayout.closeDrawer(Gravity.START);

            // position indexes menuEntries directly, and each row carries the menuSeq it was built
            // with in buildMenuList.
            openMenu(menuEntries.get(position).menuSeq);
        }
    };

    /**
     * Logs out locally; nothing is sent to the server except the menu reload.
     */
    public void logout()
    {
        drawerLayout.closeDrawer(Gravity.START);

        // Both flags are set to N, so the login stays off at the next start as well. Each commit
        // writes synchronously before the next step reads preferences.
        userPrefs.editor.putString("loginyn", "N");
        userPrefs.editor.commit();

        userPrefs.editor.putString("autologin", "N");
        userPrefs.editor.commit();

        // The header is redrawn before the reload, so the logged-out state shows at once.
        updateProfile();

        // The reload sends LoginYN as N, and the reply replaces UiUtils.menus and the visible
        // rows.
        loadMenuList();

        // The dialog is given type 9, which alertListener.onConfirm handles by returning to Main.
        // The listener is attached right after construction.
        new AlertDialogView(getActivity(), "로그아웃 되었습니다.", "엠카맨", "#689F38", 9).listener = alertListener;
    }

    /**
     * Wires this fragment to the host activity's drawer. The activity's layout must already
     * contain R.id.container and R.id.drawer_layout.
     */
    public void initDrawer()
    {
        contentContainer = (FrameLayout) getActivity().findViewById(R.id.container);
        drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);

        // Listener on the drawer found above; it slides the content and refreshes member data on
        // each open.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                // Shifts the content by a sixth of the drawer layout's width times the slide
                // fraction. Example: a width of 1080 px at offset 0.5 moves the content 90 px;
                // fully open moves it 180 px.
                float moveFactor = (drawerLayout.getWidth() * slideOffset) / 6;
                contentContainer.setTranslationX(moveFactor);
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                // The refresh runs only when logged in; logged-out users keep the header that
                // updateProfile drew.
                if(userPrefs.getLoginYn().matches("Y"))
                {
                    // Writes into the shared serverData field, which loadMenuList also writes, so
                    // the MobileIdx key holds whichever value was stored last. The cast throws
                    // ClassCastException if mobileidx is not a String.
                    serverData.putString("MobileIdx", (String) userPrefs.getAuthInfo().get("mobileidx"));

                    // The thread is given this fragment, so it can reach serverData and the
                    // callbacks declared here.
                    new NavigationFetchThread(NavigationFragment.this).start();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {

            }

            @Override
            public void onDrawerStateChanged(int newState)
            {

            }
        });
    }

    /**
     * Sends the menu request; the reply is handled in menuListCallback.
     */
    public final void loadMenuList()
    {
        // Both keys are written to the shared serverData field before the thread starts, and the
        // request builder reads them from that field.
        serverData.putString("MobileIdx", userPrefs.getMobileIdx());
        serverData.putString("LoginYN", userPrefs.getLoginYn());
        // Building the request and sending it run on a plain background thread, off the main
        // thread.
        new Thread()
        {
            public void run()
            {
                // The request body comes from ImageDownloader.buildMenuListRequest, built from the
                // activity and the serverData bundle.
                JSONObject data = ImageDownloader.buildMenuListRequest(activity, serverData);

                serverApi.sendJsonBody(activity, data.toString(), menuListCallback);
            }
        }.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the drawer, binds every view and listener, draws the header, then fills the menu
     * from the cache or from the server.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false; the fragment manager attaches the returned view.
        View rootView = inflater.inflate(R.layout.co_navigationfragment, container,
                false);

        // Stored here because the network callbacks need a context and may run after the view has
        // been built.
        activity = (androidx.appcompat.app.AppCompatActivity) getActivity();

        // The application context outlives this activity.
        userPrefs = new PrefsStore(activity.getApplicationContext());

        // Tied to this fragment, so Glide stops its loads when the fragment is destroyed.
        imageManager = com.bumptech.glide.Glide.with(this);

        photoView = (ImageView) rootView.findViewById(R.id.imageview_NaviMenu_Photo);
        loginButton = (ImageButton) rootView.findViewById(R.id.imagebutton_NaviMenu_Login);
        nameText = (TextView) rootView.findViewById(R.id.textview_NaviMenu_Name);
        subNameText = (TextView) rootView.findViewById(R.id.textview_NaviMenu_SubName);
        logoutButton = (ImageButton) rootView.findViewById(R.id.imagebutton_NaviMenu_Logout);
        settingButton= (ImageButton) rootView.findViewById(R.id.imagebutton_NaviMenu_Setting);
        mPointText = (TextView) rootView.findViewById(R.id.textview_NaviMenu_MPoint);
        priviRaAmtText = (TextView) rootView.findViewById(R.id.textview_NaviMenu_PriviRaAmt);

        // One listener serves all header views and tells them apart by view id.
        photoView.setOnClickListener(menuClickListener);
        loginButton.setOnClickListener(menuClickListener);
        logoutButton.setOnClickListener(menuClickListener);
        settingButton.setOnClickListener(menuClickListener);
        nameText.setOnClickListener(menuClickListener);

        mPointButton = (ImageButton) rootView.findViewById(R.id.imagebutton_NaviMenu_MPoint);
        priviRaAmtButton = (ImageButton) rootView.findViewById(R.id.imagebutton_NaviMenu_PriviRaAmt);
        mPointButton.setOnClickListener(menuClickListener);
        priviRaAmtButton.setOnClickListener(menuClickListener);

        couponButton = (Button)rootView.findViewById(R.id.button_NaviMenu_Coupon);
        smsButton = (Button)rootView.findViewById(R.id.button_NaviMenu_SMS);
        tagButton = (Button)rootView.findViewById(R.id.button_NaviMenu_Tag);
        kbShopButton = (Button)rootView.findViewById(R.id.button_NaviMenu_KBShop);

        couponButton.setOnClickListener(menuClickListener);
        smsButton.setOnClickListener(menuClickListener);
        tagButton.setOnClickListener(menuClickListener);
        kbShopButton.setOnClickListener(menuClickListener);

        couponCountLayout = (FrameLayout)rootView.findViewById(R.id.framelayout_NaviMenu_CouponCnt);
        smsCountLayout= (FrameLayout)rootView.findViewById(R.id.framelayout_NaviMenu_SMSCnt);
        tagCountLayout = (FrameLayout)rootView.findViewById(R.id.framelayout_NaviMenu_TagCnt);
        kbShopCountLayout = (FrameLayout)rootView.findViewById(R.id.framelayout_NaviMenu_KBShopCnt);

        couponCountText = (TextView)rootView.findViewById(R.id.textview_NaviMenu_CouponCnt);
        smsCountText = (TextView)rootView.findViewById(R.id.textview_NaviMenu_SMSCnt);
        tagCountText = (TextView)rootView.findViewById(R.id.textview_NaviMenu_TagCnt);
        kbShopCountText = (TextView)rootView.findViewById(R.id.textview_NaviMenu_KBShopCnt);

        menuList = (ExpandableStickyListHeadersListView) rootView.findViewById(R.id.listView_NavigationFragment);

        // The adapter holds a reference to menuEntries but is not attached to the list until
        // buildMenuList runs.
        menuAdapter = new NavigationMenuAdapter(menuEntries, activity, imageManager);


        // Rows open through menuItemClickListener, which closes the drawer first.
        menuList.setOnItemClickListener(menuItemClickListener);


        // setImportantForAutofill exists from API 26 on; it excludes the list and every row inside
        // it from autofill.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            menuList.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }


        // Draws the header from stored preferences before any network reply arrives.
        updateProfile();

        // UiUtils.menus is static, so a later fragment reuses the last parsed menu without a
        // request. Only logout, or a fragment created while it is still null, triggers a fetch.
        if(null == UiUtils.menus)
        {
            loadMenuList();
        } else
        {
            buildMenuList(UiUtils.menus);
        }

        return rootView;
    }

    /**
     * Builds the visible rows from the slot array. Only slots with naviYn Y take part. Within
     * those, the first slot seen under a new group name is treated as the header and is not added,
     * and its slot index becomes groupIdx for the rows that follow.
     */
    public final void buildMenuList(DrawerMenuItem[] menus)
    {
        // Cleared first, so a rebuild replaces the rows instead of appending to them.
        menuEntries.clear();
        String groupName = "";
        int groupIdx = 0;
        for(int i = 0; i < menus.length; i++)
        {
            // Headers copy naviyn from their group's first item. When that is not Y, the header is
            // skipped here, and the group's first visible item is the slot consumed as the header.
            if(menus[i].naviYn.equals("Y"))
            {
                if(!groupName.equals(menus[i].groupName))
                {
                    groupName = menus[i].groupName;
                    groupIdx = i;
                } else
                {
                    // Example: slots [header A, A1, A2 (naviYn N), header B, B1] give rows A1 with
                    // groupIdx 0 and B1 with groupIdx 3. groupIdx is a slot index into the menus
                    // array, not a row index.
                    menuEntries.add(new RegionRecord(menus[i].menuSeq, groupIdx, groupName, menus[i].iconResId, menus[i].menuTitle, menus[i].menuSubTitle, menus[i].lockYn));
                }
            }
        }

        // Setting the adapter again rebinds the list to the refreshed rows; notifyDataSetChanged
        // then redraws them.
        menuList.setAdapter(menuAdapter);
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Linear scan of UiUtils.menus for the first entry whose menuSeq matches. Returns null when
     * nothing matches. Header slots carry an empty menuSeq.
     */
    public final DrawerMenuItem searchMenu(String menuSeq)
    {
        DrawerMenuItem menuParam = null;

        if(null == UiUtils.menus)
        {
            return menuParam;
        }

        // sIdx ends at the first match, or at the array length when nothing matches.
        int sIdx = 0;
        while(UiUtils.menus.length > sIdx)
        {
            // menuSeq is used as a regex pattern that must match the whole stored code; plain
            // digit codes match only the identical string. Header slots hold an empty string,
            // which the empty pattern matches.
            if(UiUtils.menus[sIdx].menuSeq.matches(menuSeq))
            {
                break;
            }
            sIdx++;
        }

        // sIdx equal to the length means no match, so menuParam stays null.
        if(UiUtils.menus.length > sIdx)
        {
            menuParam = UiUtils.menus[sIdx];
        }

        return menuParam;
    }

    /**
     * Opens a few menus with an extra argument: 1014 goes to CatalogWrite, 1018 to EstimateWrite
     * with param as EstimateSeq, and 1005 to AreaSearch with param as SubTitle. Every other code
     * opens nothing.
     */
    public void launchMenuWithParam(String menuSeq, String param)
    {
        // searchMenu returns null for an unknown code and the runnable dereferences the result, so
        // menuSeq must exist in UiUtils.menus.
        final DrawerMenuItem menuItem2 = searchMenu(menuSeq);
        // Copied into a final local so the anonymous runnable can read it.
        final String param1 = param;
        // The no-argument Handler binds to the calling thread's looper, so this must be called
        // from a thread that has one, such as the main thread; otherwise the constructor throws.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                //체크하고 액티비티 런치

                if(menuItem2.menuSeq.matches("1014"))
                {
                    // Extras are built with putMenuExtras here, not createFragmentArguments, and
                    // the activity is started with plain startActivity and no CLEAR_TOP flag.
                    Bundle fragArgs = new Bundle();
                    putMenuExtras(menuItem2, fragArgs);
                    Intent intent = new Intent(getActivity(), CatalogWrite.class);
                    intent.putExtras(fragArgs);
                    startActivity(intent);
                } else if(menuItem2.menuSeq.matches("1018"))
                {
                    // Code 1018 opens EstimateWrite here, while openMenu sends the same code to
                    // EstimateMain.
                    Bundle fragArgs = new Bundle();
                    putMenuExtras(menuItem2, fragArgs);
                    fragArgs.putString("EstimateSeq", param1);
                    Intent intent = new Intent(getActivity(), EstimateWrite.class);
                    intent.putExtras(fragArgs);
                    startActivity(intent);
                } else if(menuItem2.menuSeq.matches("1005"))
                {
                    // Code 1005 opens AreaSearch here, while openMenu sends the same code to
                    // AreaExpandableList; only this branch goes through startActivityWithExtras
                    // with CLEAR_TOP.
                    Bundle fragArgs = new Bundle();
                    putMenuExtras(menuItem2, fragArgs);
                    fragArgs.putString("SubTitle", param1);
                    Intent intent = new Intent(getActivity(), AreaSearch.class);
                    ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                }
            }
        }, 250);
    }

    public void openMenu(String menuSeq)
    {
        // Same lookup as launchMenuWithParam. A code not found in UiUtils.menus, or a menu not
        // loaded yet, launches nothing.
        final DrawerMenuItem menuItem2 = searchMenu(menuSeq);
        // The null return happens before the Handler is made, so an unknown code schedules
        // nothing.
        if(null == menuItem2)
        {
            return;
        }

        // As in launchMenuWithParam, the launch runs 250 ms later on the calling thread's looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                //체크하고 액티비티 런치


                //외부 페이지
                if(menuItem2.lockYn.matches("Y") || !menuItem2.etcUrl.matches(""))
                {
                    openWebPage(menuItem2);
                } else
                {
                    // An empty outUrl means an in-app screen chosen by code; a non-empty one is
                    // logged and opened outside the app in the else branch.
                    if(menuItem2.outUrl.matches(""))
                    {
                        // Each branch builds extras with createFragmentArguments and starts its
                        // activity with FLAG_ACTIVITY_CLEAR_TOP through ViewUtils. A code with no
                        // branch opens nothing.
                        if(menuItem2.menuSeq.matches("1000"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);

                            Intent intent = new Intent(getActivity(), MPointMain.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }  else if(menuItem2.menuSeq.matches("1036"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);

                            Intent intent = new Intent(getActivity(), Login.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1001"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), CarSearch.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        } else if(menuItem2.menuSeq.matches("1002"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), TruckSearch.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1003"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), MoveAmt.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1004"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), PriviRaMain.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1005"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), AreaExpandableList.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1006"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);

                            Intent intent = new Intent(getActivity(), ThemeSearch.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);

                        }
                        else if(menuItem2.menuSeq.matches("1007"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), UsedCarPrice.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1008"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), NewCarPrice.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1009"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), GoodInfo.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1012"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), CalvovioMain.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1043"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), AuctionMain.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1030"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), ExportMain.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1031"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), JunkMain.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1014"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), CatalogMain.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1018"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), EstimateMain.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1024"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), CareCar.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1025"))
                        {
                            // Built by hand instead of with createFragmentArguments, with a fixed
                            // Title and ItemID for PriviRaList.
                            Bundle fragArgs = new Bundle();
                            putMenuExtras(menuItem2, fragArgs);
                            fragArgs.putString("Title","조회내역");
                            fragArgs.putString("ItemID", "20000001");

                            Intent intent = new Intent(getActivity(), PriviRaList.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1026"))
                        {
                            openWebPage(menuItem2);
                        }
                        else if(menuItem2.menuSeq.matches("1032"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), MyRequest.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1010"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), SystemMore.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1033"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), SystemFAQ.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1034"))
                        {
                            openWebPage(menuItem2);
                        }
                        else if(menuItem2.menuSeq.matches("1019"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), SystemCoupon.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        } else if(menuItem2.menuSeq.matches("1020"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), MelvoVexMain.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }else if(menuItem2.menuSeq.matches("1016"))
                        {
                            // Code 1016 opens the certificate screen while no certmobileno is
                            // stored, and the main car screen once it is.
                            String check = userPrefs.prefs.getString("certmobileno", "");

                            if(check.matches(""))
                            {
                                Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                                Intent intent = new Intent(getActivity(), MyCarCert.class);
                                ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                            } else
                            {
                                Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                                Intent intent = new Intent(getActivity(), MyCarMain.class);
                                ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                            }
                        }else if(menuItem2.menuSeq.matches("1037"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), MyCarRegi.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }else if(menuItem2.menuSeq.matches("1013"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), KBCarList.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }else if(menuItem2.menuSeq.matches("1015"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), OneShotMain.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }else if(menuItem2.menuSeq.matches("1022"))
                        {
                            // The title starts as MY제휴점 and becomes MY딜러 under the same app kind
                            // and member kind test that memberInfoCallback uses to relabel
                            // kbShopButton.
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            String title = "MY제휴점";

                            if(userPrefs.getAppKind().matches("00004000"))
                            {
                                if (userPrefs.getMemberKind().matches("00001000") || userPrefs.getMemberKind().matches("00002000"))
                                {
                                    title = "MY딜러";
                                }
                            }
                            fragArgs.putString("SubTitle", title);

                            Intent intent = new Intent(getActivity(), MyKBMain.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }else if(menuItem2.menuSeq.matches("1023"))
                        {
                            // Codes 1023, 1038 and 1040 share MessageBox and differ only in
                            // MsgType: NOTE, SMS and PUSH.
                            openMessageBox(menuItem2, "NOTE");
                        }
                        else if(menuItem2.menuSeq.matches("1038"))
                        {
                            openMessageBox(menuItem2, "SMS");
                        }
                        else if(menuItem2.menuSeq.matches("1028"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), AreaWalkdown.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1029"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), CreditMain.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1042"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), PartnerMain.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1035"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), ColumnBoard.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1011"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), WonbuMain.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1039"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), SettingMain.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1021"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), DealerBoard.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1040"))
                        {
                            openMessageBox(menuItem2, "PUSH");
                        }
                        else if(menuItem2.menuSeq.matches("1027"))
                        {
                           Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), BuyListMain.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1041"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), SystemAbout.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1044"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), ZalnoTra.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1045"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), DealerSearchMain.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1046"))
                        {
                            Bundle fragArgs = new Bundle();

                            putMenuExtras(menuItem2, fragArgs);

                        }
                        else if(menuItem2.menuSeq.matches("1047"))
                        {
                            Bundle fragArgs = new Bundle();

                            putMenuExtras(menuItem2, fragArgs);
                        }
                        else if(menuItem2.menuSeq.matches("1048"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), DBPriviRaGift.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                        else if(menuItem2.menuSeq.matches("1049"))
                        {
                            Bundle fragArgs = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
                            Intent intent = new Intent(getActivity(), DBPriviRaReq.class);
                            ViewUtils.startActivityWithExtras(intent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, intent);
                        }
                    } else
                    {
                        // log the outbound menu use, then open its URL in Chrome
                        StringBuilder menuInfo = new StringBuilder().append(menuItem2.menuSeq).append("|:|and|:|");
                        // The log parameters start with the menu code and the literal separators
                        // |:|and|:|, and ViewUtils then appends further values taken from
                        // userPrefs.
                        String logParams = ViewUtils.appendInfoAndSuffixToString(userPrefs, menuInfo, "|:|");

                        // Arguments in order: the logging procedure name, the parameter string,
                        // and the URL to open afterwards.
                        OpenUrlTask outMenuLogTask = new OpenUrlTask();
                        outMenuLogTask.execute(new String[]{"isp_TmOutMenuLogSave", logParams, menuItem2.outUrl});
                    }
                }
            }
        }, 250);
    }

    /**
     * Sends the outbound-menu log request in the background, then opens the URL on the main
     * thread.
     */
    public class OpenUrlTask extends AsyncTask
    {
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] objects)
        {
            // The cast holds because openMenu passes a String[] as the whole varargs array, so the
            // array's runtime type is String[].
            String[] args = (String[]) objects;
            String outUrl = "";
            try
            {
                // The log request goes to a URI built from the procedure name and the parameter
                // string; its reply is not read.
                ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, args[0], args[1]));

                // The URL is returned only after the log call completes without an exception. Any
                // failure leaves the empty string, and nothing is opened.
                outUrl = args[2];
            } catch (Exception exception)
            {
            }
            return outUrl;
        }

        @Override
        public void onPostExecute(Object o)
        {
            // onPostExecute runs on the main thread, so startActivity may be called here.
            String outUrl = (String) o;
            if(outUrl.equals(""))
            {
                return;
            }
            // ACTION_VIEW with the parsed outUrl.
            Intent outIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(outUrl));
            // Restricted to the com.android.chrome package; if no activity in that package can
            // handle the intent, startActivity throws ActivityNotFoundException.
            outIntent.setPackage("com.android.chrome");
            startActivity(outIntent);
            super.onPostExecute(outUrl);
        }
    }

    /**
     * Writes the five basic menu extras: code, title and three colours. Used where extras are
     * built by hand instead of through createFragmentArguments.
     */
    public final void putMenuExtras(DrawerMenuItem menuItem2, Bundle fragArgs)
    {
        fragArgs.putString("MenuSeq", menuItem2.menuSeq);
        fragArgs.putString("MenuTitle", menuItem2.menuTitle);

        fragArgs.putString("MenuColor", menuItem2.menuColor);

        fragArgs.putString("MenuColorText", menuItem2.menuColorText);

        fragArgs.putString("MenuSubColor", menuItem2.menuSubColor);
    }

    /**
     * Opens MessageBox for one message kind, started with CLEAR_TOP through ViewUtils like the
     * other in-app screens.
     */
    public final void openMessageBox(final DrawerMenuItem menuItem2, final String msgType)
    {
        Bundle fragArgs = new Bundle();

        putMenuExtras(menuItem2, fragArgs);
        fragArgs.putString("MsgType", msgType);

        Intent messageIntent = new Intent(getActivity(), MessageBox.class);
        // The same intent is passed both as the one to fill and as the one to start.
        ViewUtils.startActivityWithExtras(messageIntent, fragArgs, Intent.FLAG_ACTIVITY_CLEAR_TOP, NavigationFragment.this, messageIntent);
    }

    /**
     * Opens WebCommon for a locked item or one carrying an etcUrl.
     */
    public final void openWebPage(DrawerMenuItem menuItem2)
    {
        Bundle args = ViewUtils.createFragmentArguments(NavigationFragment.this, menuItem2);
        // Set after createFragmentArguments, so it replaces any Title that call stored.
        args.putString("Title", menuItem2.menuTitle);
        String pageUrl = "";
        // A locked item gets a server URL carrying the current LoginYN as a parameter. Its own
        // lockUrl is used when set; otherwise the fixed path V5/alert/members.asp.
        if(menuItem2.lockYn.matches("Y"))
        {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("LoginYN", userPrefs.getLoginYn()));
            if(!menuItem2.lockUrl.matches(""))
            {
                pageUrl = ApiClient.buildUri(activity, menuItem2.lockUrl, params).toString();
            } else
            {
                pageUrl = ApiClient.buildUri(activity, "V5/alert/members.asp", params).toString();
            }
        } else
        {
            // An unlocked item opens its etcUrl as given.
            pageUrl = menuItem2.etcUrl;
        }

        args.putString("URL", pageUrl);

        // Started with plain startActivity and no CLEAR_TOP flag, unlike the ViewUtils launches.
        Intent intent = new Intent(getActivity(), WebCommon.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * Handles the dialog shown by logout. Closing the dialog always goes to Main with CLEAR_TOP.
     */
    public AlertDialogView.AlertListener alertListener = new AlertDialogView.AlertListener()
    {
        @Override
        public void onClose()
        {
            Intent intent = new Intent(getActivity(), Main.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        @Override
        public void onConfirm(int type)
        {
            // Only confirm type 9, the type logout passes, returns to Main.
            if(type == 9)
            {
                Intent intent = new Intent(getActivity(), Main.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    };
}
