/*
 * Shows one dealer's profile in a grid header, with a paged grid of that dealer's demo listings
 * below it. onCreateView builds the grid and starts SupporterInfoTask on a worker thread.
 * loadDealerInfo copies the first response row into arguments, and DealerDetailHandler then fills
 * the header from arguments on the main thread and requests page 1 of the list. Later pages start
 * from the adapter's load-more callback. Messages use arg2 to separate the dealer request (0) from
 * the list request (1), and arg1 to carry the result or -1 on failure.
 */
package app.dealer.detail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.CarDetail;
import com.syvanor.mcarman.common.RoundedImageView;
import com.syvanor.mcarman.common.WebOnlyCommon;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.GridSpacingItemDecoration;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import androidx.appcompat.app.AppCompatActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealerDetailFragment extends Fragment {

  public AppCompatActivity activity;
  public PrefsStore helper;
  /**
   * A no-argument Handler binds to the looper of the thread that runs the static initializer.
   * Swipes post BannerFlipTask through it.
   */
  public static Handler uiHandler;
  /**
   * Created in the constructor. It receives results from both worker threads and also runs the
   * row-append Runnable posted by loadDemoList, so appended rows and the result message are
   * handled in the order they were posted.
   */
  public final DealerDetailHandler messageHandler;
  public Runnable dealerInfoTask;
  public Runnable demoListTask;

  /**
   * Glide.with(this) ties image requests to this fragment's lifecycle.
   */
  public RequestManager imageLoader;

  /**
   * Shared store for dealer data. loadDealerInfo writes into it from a worker thread, and the
   * handler and the click listeners read from it on the main thread.
   */
  public Bundle arguments;

  public ViewFlipper bannerFlipper;
  public RoundedImageView photoView;
  public LinearLayout demoCountLayout;
  public TextView demoCountView;
  public TextView regiNameView;
  public TextView empHandView;
  public TextView areaView;
  public TextView shopNameView;
  public TextView descView;
  public Button callButton;
  public Button smsButton;
  public Button mapButton;

  public RecyclerView recyclerView;
  public StaggeredGridLayoutManager layoutManager;
  /**
   * 2 on phones; onCreateView sets 3 on tablet or desktop.
   */
  public int spanCount;
  public DemoGridAdapter adapter;
  public ArrayList<DemoItem> demoItems;
  public FrameLayout imageFrame;

  /**
   * The page number most recently requested. Load-more adds 1, a failed later page subtracts 1,
   * and loadDemoList overwrites it with the server's currpage.
   */
  public int currentPage;
  /**
   * Taken from the server's lastpage and compared with currentPage to hide the grid's loading
   * footer.
   */
  public int lastPage;

  /**
   * A single listener serves all three buttons and tells them apart by view id.
   */
  public View.OnClickListener listener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      if (v.getId() == callButton.getId()) {
        // ACTION_DIAL opens the dialer with the number filled in, so no call permission is needed.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + arguments.getString("EmpHand")));
        DealerDetailFragment.this.startActivity(callIntent);
      } else if (v.getId() == smsButton.getId()) {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("sms:" + arguments.getString("EmpHand")));
        sendIntent.putExtra("SMS_Body", "");
        activity.startActivity(sendIntent);
      } else if (v.getId() == mapButton.getId()) {
        Bundle buffer = new Bundle();
        ViewUtils.mergeBundlesAndPut(buffer, arguments, "MenuTitle", "오시는길", "Title", "오시는길");
        // CalvovioNo and ShopNo are written by loadDealerInfo, so they are present only after a
        // dealer load that returned a row.
        buffer.putString("CalvovioNo", arguments.getString("CalvovioNo"));
        buffer.putString("ShopNo", arguments.getString("ShopNo"));
        Intent intent = new Intent(activity, WebOnlyCommon.class);
        intent.putExtras(buffer);
        DealerDetailFragment.this.startActivity(intent);
      }
    }
  };

  static {
    // Runs once, when the class is loaded.
    uiHandler = new Handler();
  }

  public DealerDetailFragment() {
    super();

    // An empty Bundle keeps arguments non-null until onCreate replaces it.
    arguments = new Bundle();
    helper = null;
    messageHandler = new DealerDetailHandler(this);
    spanCount = 2;
    currentPage = 1;
    lastPage = 1;
  }

  /**
   * Holds the fragment through a WeakReference so a pending message does not keep a destroyed
   * fragment alive. Once the fragment is collected, messages are dropped.
   */
  public static class DealerDetailHandler extends Handler {

    public final WeakReference<DealerDetailFragment> fragmentRef;

    public DealerDetailHandler(DealerDetailFragment fragment) {
      super();
      fragmentRef = new WeakReference<>(fragment);
    }

    @Override public void handleMessage(Message msg) {
      DealerDetailFragment fragment = fragmentRef.get();
      if (fragment == null) return;

      // Dismisses the progress shown by onCreateView or requestDemoList for every message,
      // failures included.
      UiUtils.dismissProgressDelayed();

      if (msg.arg2 == 0) {
        // -1 comes from an error code or an exception. In that case the header stays empty and the
        // demo list is never requested.
        if (msg.arg1 < 0) {
          return;
        } else if (msg.arg1 == 0) {
          //SupporterInfoTask에서 empty response가 왔을 경우 여기서 분기합니다.
          return;
        }

        // The badge is shown only for a positive count. INVISIBLE keeps the badge's space in the
        // layout.
        if (ViewUtils.parseBundleInt(fragment.arguments, "DemoCnt") > 0) {
          fragment.demoCountLayout.setVisibility(View.VISIBLE);
          fragment.demoCountView.setText(fragment.arguments.getString("DemoCnt"));
        } else {
          fragment.demoCountLayout.setVisibility(View.INVISIBLE);
        }

        fragment.regiNameView.setText(fragment.arguments.getString("EmpName"));
        fragment.empHandView.setText(fragment.arguments.getString("EmpHand"));
        // Joins City, Area and CalvovioName with " / " and " " as separators; the result is
        // trimmed before display.
        StringBuilder area = new StringBuilder();
        ViewUtils.appendBundleString(fragment.arguments, "City", area, " / ");
        ViewUtils.appendBundleString(fragment.arguments, "Area", area, " ");
        String areaText = ViewUtils.appendBundleValue(fragment.arguments, "CalvovioName", area);
        fragment.areaView.setText(areaText.trim());
        fragment.shopNameView.setText(fragment.arguments.getString("ShopName"));
        fragment.descView.setText(fragment.arguments.getString("EmpDesc"));

        // If the photo fails to load, Glide's error() shows the ic_user_round drawable instead.
        fragment.imageLoader.load(fragment.arguments.getString("ImgURL")).error(R.drawable.ic_user_round).into(fragment.photoView);

        // Banner URLs arrive as one semicolon-separated string. For "a;;b;", split yields "a", ""
        // and "b" because trailing empties are dropped; the empty middle entry is skipped, so two
        // image views are added.
        String[] imageUrls = fragment.arguments.getString("BannerURL").split(";");
        for (int i = 0; i < imageUrls.length; i++) {
          String imageUrl = imageUrls[i];
          if (!imageUrl.equals("")) {
            ImageView imageView = new ImageView(fragment.activity);
            fragment.bannerFlipper.addView(imageView);
            fragment.imageLoader.load(imageUrl).into(imageView);
          }
        }
        // Auto-flip every 6000 ms depends on the server's BannerCnt, not on how many views were
        // added above.
        if (ViewUtils.parseBundleInt(fragment.arguments, "BannerCnt") > 1) {
          if (!fragment.bannerFlipper.isActivated()) {
            fragment.bannerFlipper.setVisibility(View.VISIBLE);
            fragment.bannerFlipper.setInAnimation(fragment.activity.getApplicationContext(), R.anim.banner_enter);
            fragment.bannerFlipper.setOutAnimation(fragment.activity.getApplicationContext(), R.anim.banner_exit);
            fragment.bannerFlipper.setFlipInterval(6000);
            fragment.bannerFlipper.startFlipping();
          }
        }

        // The list starts at page 1, and only after dealer info has loaded with a row.
        fragment.currentPage = 1;
        fragment.requestDemoList();
      } else if (msg.arg2 == 1) {
        if (msg.arg1 < 0) {
          // currentPage above 1 means onLoadMore already added 1, so subtracting here undoes that
          // increment.
          if (fragment.currentPage > 1) {
            // A failed later page keeps the loaded items and is requested again on the next scroll.
            fragment.currentPage -= 1;
            fragment.adapter.setLoading(false);
          } else {
            // A failed first page clears every loaded item.
            fragment.adapter.lastVisibleItem = 0;
            fragment.adapter.totalItems = 0;
            fragment.adapter.loading = true;
            fragment.adapter.items.clear();
            fragment.adapter.notifyDataSetChanged();
          }

          // For an error code, this toast follows the errmsg toast that loadDemoList already
          // showed.
          Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
        } else {
          // arg1 of 0, an empty page, also arrives here. With currpage 3 and lastpage 3 the footer
          // is hidden.
          fragment.adapter.setHideProgress(fragment.currentPage == fragment.lastPage);
          fragment.adapter.setLoading(false);
          fragment.adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Runs on SupporterInfoTask's worker thread. Returns 1 when a row was stored, 0 for an empty
   * result, and -1 when errcode is not "0" after showing errmsg. A JSONException propagates to the
   * caller.
   */
  public static int loadDealerInfo(DealerDetailFragment fragment) throws JSONException {
    int ret = 0;
    JSONObject jsonObject;
    boolean empty = true;

    // Request fields are separated by "|:|"
    StringBuilder request = new StringBuilder("|:|");
    request.append("SupporterInfo").append("|:|");
    // A null value becomes an empty field so later fields keep their positions. For example,
    // "|:|SupporterInfo|:|<EmpHand>|:|<MobileIdx>|:|".
    request.append(fragment.arguments.getString("EmpHand") != null ? fragment.arguments.getString("EmpHand") : "").append("|:|");
    request.append(fragment.arguments.getString("MobileIdx") != null ? fragment.arguments.getString("MobileIdx") : "").append("|:|");

    jsonObject = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(fragment.activity, "isp_CarSearchDetail_Q", request.toString()));
    if (ViewUtils.jsonValueMatches(jsonObject, "errcode", "0")) {
      JSONArray rss = ApiClient.extractRssArray(jsonObject);
      if (rss != null && rss.length() != 0) {
        empty = false;

        // Only the first row is used. Each server key is copied under the bundle key that the
        // handler and the map button read.
        JSONObject row = rss.getJSONObject(0);

        ViewUtils.putTrimmedJsonString(row, "memberkindname", fragment.arguments, "MemberKindName");
        ViewUtils.putTrimmedJsonString(row, "imgurl", fragment.arguments, "ImgURL");
        ViewUtils.putTrimmedJsonString(row, "empname", fragment.arguments, "EmpName");
        ViewUtils.putTrimmedJsonString(row, "emphand", fragment.arguments, "EmpHand");
        ViewUtils.putTrimmedJsonString(row, "city", fragment.arguments, "City");
        ViewUtils.putTrimmedJsonString(row, "area", fragment.arguments, "Area");
        ViewUtils.putTrimmedJsonString(row, "danjino", fragment.arguments, "CalvovioNo");
        ViewUtils.putTrimmedJsonString(row, "shopno", fragment.arguments, "ShopNo");
        ViewUtils.putTrimmedJsonString(row, "danjiname", fragment.arguments, "CalvovioName");
        ViewUtils.putTrimmedJsonString(row, "shopname", fragment.arguments, "ShopName");
        ViewUtils.putTrimmedJsonString(row, "democnt", fragment.arguments, "DemoCnt");
        ViewUtils.putTrimmedJsonString(row, "empdesc", fragment.arguments, "EmpDesc");
        ViewUtils.putTrimmedJsonString(row, "bannercnt", fragment.arguments, "BannerCnt");
        ViewUtils.putTrimmedJsonString(row, "bannerurl", fragment.arguments, "BannerURL");
      }
    } else {
      ViewUtils.showTrimmedJsonToast(jsonObject, "errmsg", fragment.activity, Toast.LENGTH_LONG);
      return -1;
    }

    ret = empty ? 0 : 1;
    return ret;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Replaces the constructor's empty Bundle; the dealer fields from loadDealerInfo are written
    // into this same Bundle.
    arguments = getArguments();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.ds_dealerdetailfragment, container, false);

    activity = (AppCompatActivity) getActivity();
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    helper = new PrefsStore(activity.getApplicationContext());
    imageLoader = Glide.with(this);

    //<editor-fold desc="GridLayout Fields">
    spanCount = UiUtils.isTabletOrDesktop(activity) ? 3 : 2;
    recyclerView = v.findViewById(R.id.recyclerView_DealerDetailFragment);
    layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(layoutManager);
    int spacing = (int) UiUtils.dpToPx(activity, 8.0f);
    recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, true, true));
    demoItems = new ArrayList<>();
    adapter = new DemoGridAdapter(activity, demoItems, recyclerView, imageLoader);
    recyclerView.setAdapter(adapter);
    // A tapped demo opens CarDetail with that item's demoNo added to the extras.
    adapter.setDemoClickListener(new DemoGridAdapter.DemoClickListener() {
      @Override public void onDemoClick(DemoItem item) {
        Bundle buffer = new Bundle();
        ViewUtils.mergeBundlesAndPut(buffer, arguments, "MenuTitle", "둘러보기", "Title", "둘러보기");
        buffer.putString("DemoNo", item.demoNo);
        Intent intent = new Intent(activity, CarDetail.class);
        intent.putExtras(buffer);
        DealerDetailFragment.this.startActivity(intent);
      }
    });
    // Unlike requestDemoList, this path shows no progress dialog, although the handler still
    // dismisses progress when the result arrives.
    adapter.setLoadMoreListener(new DemoGridAdapter.LoadMoreListener() {
      @Override public void onLoadMore() {
        recyclerView.post(new Runnable() {
          @Override public void run() {
            // Incremented before the request so loadDemoList sends the next page number.
            currentPage += 1;
            demoListTask = new Runnable() {
              @Override public void run() {
                int ret;
                try {
                  ret = loadDemoList(DealerDetailFragment.this);
                } catch (Exception e) {
                  Message msg = Message.obtain();
                  msg.arg1 = -1;
                  msg.arg2 = 1;
                  msg.obj = e.getMessage();
                  messageHandler.sendMessage(msg);
                  return;
                }
                Message msg = Message.obtain();
                msg.arg1 = ret;
                msg.arg2 = 1;
                messageHandler.sendMessage(msg);
              }
            };
            new Thread(null, demoListTask, "viewDemoList_Background").start();
          }
        });
      }
    });
    //</editor-fold>

    View header = LayoutInflater.from(activity).inflate(R.layout.ds_demogridrowheader, recyclerView, false);
    adapter.headerView = header;
    adapter.notifyItemInserted(0);

    imageFrame = header.findViewById(R.id.framelayout_DealerDetailFragment_Images);
    ViewGroup.LayoutParams layoutParams = imageFrame.getLayoutParams();
    // The frame is the banner height plus 50 dp. On a 1080 px screen at density 3: 1080 / 1.38 =
    // 782.6, plus 150 is 932.6, cast to 932.
    layoutParams.height = (int) ((double) UiUtils.getScreenWidth(activity) / 1.38 + (double) UiUtils.dpToPx(activity, 50.0f));
    imageFrame.requestLayout();

    bannerFlipper = header.findViewById(R.id.viewflipper_DealerDetailFragment_Banner);
    layoutParams = bannerFlipper.getLayoutParams();
    layoutParams.height = (int) ((double) UiUtils.getScreenWidth(activity) / 1.38);
    bannerFlipper.requestLayout();
    bannerFlipper.setOnTouchListener(new View.OnTouchListener() {
      float downX = 0;
      float downY = 0;
      float upX;
      float upY;
      float deltaX;
      float deltaY;

      // Records the down position and decides direction on up; every event returns true, so the
      // listener consumes the whole gesture.
      @Override public boolean onTouch(View p1, MotionEvent p2) {
        switch (p2.getAction()) {
          case MotionEvent.ACTION_DOWN:
            downX = p2.getX();
            downY = p2.getY();
            break;
          case MotionEvent.ACTION_UP:
            upX = p2.getX();
            upY = p2.getY();
            deltaX = upX - downX;
            deltaY = upY - downY;
            String direction = "";
            // A swipe counts only when it is more horizontal than vertical. dx -120 with dy 30
            // gives "left"; equal magnitudes, including no movement, return without flipping.
            if (Math.abs(deltaX) > Math.abs(deltaY)) {
              direction = deltaX > 0 ? "right" : "left";
            } else {
              return true;
            }

            final String finalDirection = direction;
            // The bounce animations are loaded on each swipe and used only when no flip is
            // possible in that direction.
            final Animation enterAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.banner_nonext);
            final Animation exitAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.banner_noprevious);
            uiHandler.post(new BannerFlipTask(DealerDetailFragment.this, finalDirection, enterAnimation, exitAnimation));
        }
        return true;
      }
    });
    photoView = header.findViewById(R.id.roundedimageview_DealerDetailFragment_Photo);
    demoCountLayout = header.findViewById(R.id.linearlayout_DealerDetailFragment_DemoCnt);
    demoCountView = header.findViewById(R.id.textview_DealerDetailFragment_DemoCnt);
    regiNameView = header.findViewById(R.id.textview_DealerDetailFragment_RegiName);
    empHandView = header.findViewById(R.id.textview_DealerDetailFragment_EmpHand);
    areaView = header.findViewById(R.id.textview_DealerDetailFragment_Area);
    shopNameView = header.findViewById(R.id.textview_DealerDetailFragment_ShopName);
    descView = header.findViewById(R.id.textview_DealerDetailFragment_Desc);

    callButton = v.findViewById(R.id.button_DealerDetailFragment_Tel);
    smsButton = v.findViewById(R.id.button_DealerDetailFragment_SMS);
    mapButton = v.findViewById(R.id.button_DealerDetailFragment_Map);
    callButton.setOnClickListener(listener);
    smsButton.setOnClickListener(listener);
    mapButton.setOnClickListener(listener);

    // Dealer info loads off the main thread, and its result reaches messageHandler with arg2 0.
    dealerInfoTask = new SupporterInfoTask(this);
    new Thread(null, dealerInfoTask, "viewDealerDetail_Background").start();

    // Progress is shown only while the activity is not finishing; the handler dismisses it.
    if (!activity.isFinishing()) UiUtils.showProgress(activity);

    return v;
  }

  /**
   * Called by the handler after dealer info loads, with currentPage already reset to 1.
   */
  public void requestDemoList() {
    demoListTask = new Runnable() {
      @Override public void run() {
        int ret;
        try {
          ret = loadDemoList(DealerDetailFragment.this);
        } catch (Exception e) {
          Message msg = Message.obtain();
          msg.arg1 = -1;
          msg.arg2 = 1;
          msg.obj = e.getMessage();
          messageHandler.sendMessage(msg);
          return;
        }
        Message msg = Message.obtain();
        msg.arg1 = ret;
        msg.arg2 = 1;
        messageHandler.sendMessage(msg);
      }
    };
    new Thread(null, demoListTask, "viewDemoList_Background").start();
    if (!activity.isFinishing()) UiUtils.showProgress(activity);
  }

  /**
   * Runs on a worker thread and returns the number of rows on the requested page, or -1 with an
   * errmsg toast when errcode is not "0". A JSONException or a non-numeric page value propagates,
   * and the caller turns it into arg1 -1.
   */
  public static int loadDemoList(DealerDetailFragment fragment) throws JSONException {
    int count = 0;
    JSONObject jsonObject;

    StringBuilder request = new StringBuilder();
    // The request is positional, so the fixed run of empty fields fixes where MobileIdx and the
    // page number land.
    ViewUtils.appendInfoAndSuffix(fragment.helper, request, "|:||:||:||:||:||:||:||:||:||:||:||:||:||:||:||:||:||:||:||:||:|서포터|:|");
    request.append(fragment.arguments.getString("MobileIdx") != null ? fragment.arguments.getString("MobileIdx") : "").append("|:||:||:|");
    request.append(String.valueOf(fragment.currentPage)).append("|:|");

    jsonObject = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(fragment.activity, "isp_CarSearchResult_Q", request.toString()));
    if (ViewUtils.jsonValueMatches(jsonObject, "errcode", "0")) {
      JSONArray array = ApiClient.extractRssArray(jsonObject);
      if (array == null || array.length() == 0) {
        count = 0;
      } else {
        count = array.length();
        // Rows are collected locally so the shared demoItems list is changed only on the main
        // thread.
        final ArrayList<DemoItem> pageItems = new ArrayList<>();

        for (int i = 0; i < count; i++) {
          JSONObject row = array.getJSONObject(i);
          DemoItem item = new DemoItem();
          item.demoNo = row.getString("demono").trim();
          item.car1Name = row.getString("car1").trim();
          item.car2Name = row.getString("car2").trim();
          item.price = ViewUtils.getTrimmedJsonValue(row, "car3", "carprice");
          item.imageUrl = row.getString("carimg").trim();
          pageItems.add(item);

          // Paging values come from the first row only, and the server's currpage replaces the
          // number that was sent.
          if (i == 0) {
            // Integer.valueOf throws NumberFormatException on a non-numeric value, and the
            // runnable reports it as a failure.
            fragment.currentPage = Integer.valueOf(row.getString("currpage").trim());
            fragment.lastPage = Integer.valueOf(row.getString("lastpage").trim());
          }
        }
        // The page's rows are appended on the main thread, ahead of the result message.
        fragment.messageHandler.post(new Runnable() {
          @Override public void run() {
            fragment.demoItems.addAll(pageItems);
            fragment.adapter.notifyDataSetChanged();
          }
        });
      }
    } else {
      ViewUtils.showTrimmedJsonToast(jsonObject, "errmsg", fragment.activity, Toast.LENGTH_LONG);
      return -1;
    }
    // An empty page returns 0 and is handled as a success.
    return count;
  }
}
