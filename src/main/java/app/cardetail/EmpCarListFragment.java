/*
 * Shows one employee's profile header and the cars listed under that employee, with paging, three
 * row layouts and a slide-in action panel for each car. onCreate takes the arguments Bundle, and
 * onCreateView binds the views and starts the infoLoader runnable on its own thread. Results come
 * back to CarListHandler: its arg2 == 0 branch fills the header from args and then starts the
 * CarRowsTask load, and its arg2 == 1 branch shows the rows, the footer or the empty view. The
 * static loadEmpInfo and loadCarList make blocking requests and write profile fields and DemoCnt
 * into args, and loadCarList also posts each car row onto carList through the handler. Tapping a
 * row opens the panel, whose buttons use selectedIndex to open dialogs or screens, or to run
 * CarActionTask, which changes the row's flags only after its request succeeds. The static
 * activity, pageNo and hasMorePages fields are shared by every instance and by the static code.
 */
package app.cardetail;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.CarDetail;
import com.syvanor.mcarman.carsearch.EmpCarList;
import com.syvanor.mcarman.common.NotifyingScrollView;
import com.syvanor.mcarman.common.RoundedImageView;
import com.syvanor.mcarman.common.WebCommon;
import com.syvanor.mcarman.usedcarprice.UsedCarDetail;

import app.json.ViewUtils;
import app.net2.ApiClient;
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

/**
 * Holds the state that the listeners, the handler, the inner tasks and the static loaders share.
 * The static fields below belong to the class, not to one fragment instance.
 */
public class EmpCarListFragment extends Fragment {

    /**
     * Static so that the static loaders, CarListHandler and EstimateSaveTask can reach the host.
     * It is assigned in onCreateView, so it holds whichever activity created a view most recently.
     */
    public static AppCompatActivity activity;

    /**
     * onCreate replaces this with getArguments(), and from then on it serves as a mutable store:
     * loadEmpInfo writes the profile fields into it, loadCarList writes DemoCnt and sometimes
     * CatName, and the handler reads them back to fill the header.
     */
    public Bundle args = new Bundle();
    /**
     * Created in onCreateView. It supplies the login and app-kind flags, and it is the source for
     * the prefix that ViewUtils.appendInfoAndSuffix puts at the front of each request payload.
     */
    public PrefsStore session = null;
    /**
     * Backing list of the adapter. Rows are appended only inside runnables posted to the handler,
     * and a row's position in this list is the value stored in selectedIndex.
     */
    public ArrayList<CarItem> carList = null;
    /**
     * The no-argument Handler constructor binds it to the looper of the thread that constructs the
     * fragment. loadCarList also posts its row additions through this handler.
     */
    public final CarListHandler handler = new CarListHandler(this);   // Handler 사용
    /**
     * Sent as the last field of the list request. loadCarList raises it by one before each 'more'
     * request, and the handler checks pageNo == 1 to decide whether to attach the adapter, and
     * whether to clear the list after an error.
     */
    public static int pageNo = 1;                              // 다음페이지 로딩
    /**
     * Set by loadCarList from the first row of each page: it is true when lastpage is greater than
     * currpage. The handler then either keeps the footer or removes it.
     */
    public static boolean hasMorePages = false;                // 다음 페이지 존재하는지

    public ListView carListView;
    public CarListAdapter adapter;
    public View footerView;

    /**
     * This field and the next are filled by the handler after the profile loads. Until then both
     * are 0, so the scroll listener pins the car-name bar at the very top of the screen.
     */
    public float actionBarHeight;
    public float statusBarHeight;

    public Animation slideInAnimation;
    public Animation slideOutAnimation;

    /**
     * Replaced with a new runnable for each list load, whether it comes from the footer or from
     * the handler.
     */
    public Runnable carListLoader;
    public Runnable infoLoader;

    /**
     * Glide.with(this) ties image requests to this fragment's lifecycle. The same manager is
     * handed to the adapter.
     */
    public RequestManager imageLoader;

    /**
     * Position of the row whose panel is open. It is set from the clicked view's tag, and every
     * panel action and dialog reads it when it runs.
     */
    public int selectedIndex = 0;

    public FrameLayout titleFrame;
    public LinearLayout titleLayout;
    public LinearLayout carNameLayout;
    public TextView carNameText;
    public ImageButton searchButton;
    public ImageView photoBackground;
    public RoundedImageView photoView;
    public TextView empNameText;
    public TextView empHandText;
    public ImageButton empHandButton;
    public TextView areaText;
    public TextView shopNameText;
    public TextView empDescText;
    public LinearLayout blankLayout;
    public LinearLayout emptyLayout;

    public NotifyingScrollView scrollView;

    public LinearLayout helpLayout;
    public TextView helpCarNameText;
    public ImageButton helpCloseButton;
    public Button helpZzimButton;
    public Button helpMemoButton;
    public Button helpUsedPriceButton;
    public Button helpMoveAmtButton;
    public Button helpSmsButton;
    public Button helpTelButton;

    /**
     * This field and the next two are reused by whichever dialog is open, so the dialog's button
     * listeners always reach the most recently built one.
     */
    public Dialog dialog;
    public LayoutInflater inflater;
    public View dialogView;

    public ImageButton dialogCloseButton;
    public Button dialogCancelButton;
    public Button dialogConfirmButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cs_empcarlistfragment, container, false);

        // Stored in the static field before anything else, because every loader and task below
        // reads activity.
        activity = (AppCompatActivity) getActivity();
        session = new PrefsStore(activity.getApplicationContext());
        imageLoader = Glide.with(this);       // 이미지 가져오기

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        scrollView = (NotifyingScrollView) v.findViewById(R.id.scrollview_EmpCarListFragment);
        // Scroll changes drive the pinned car-name bar and the title offset; see scrollListener.
        scrollView.setOnScrollChangedListener(scrollListener);

        titleFrame = (FrameLayout) v.findViewById(R.id.framelayout_EmpCarListFragment_Title);
        titleLayout = (LinearLayout) v.findViewById(R.id.linearlayout_EmpCarListFragment_Title);
        carNameLayout = (LinearLayout) v.findViewById(R.id.linearlayout_EmpCarListFragment_CarName);
        carNameText = (TextView) v.findViewById(R.id.textview_EmpCarListFragment_CarName);
        searchButton = (ImageButton) v.findViewById(R.id.imagebutton_EmpCarListFragment_Search);
        photoBackground = (ImageView) v.findViewById(R.id.imageview_EmpCarListFragment_PhotoBG);
        photoView = (RoundedImageView) v.findViewById(R.id.roundedimageview_EmpCarListFragment_Photo);
        empNameText = (TextView) v.findViewById(R.id.textview_EmpCarListFragment_EmpName);
        empHandText = (TextView) v.findViewById(R.id.textview_EmpCarListFragment_EmpHand);
        empHandButton = (ImageButton) v.findViewById(R.id.imagebutton_EmpCarListFragment_EmpHand);
        areaText = (TextView) v.findViewById(R.id.textview_EmpCarListFragment_Area);
        shopNameText = (TextView) v.findViewById(R.id.textview_EmpCarListFragment_ShopName);
        empDescText = (TextView) v.findViewById(R.id.textview_EmpCarListFragment_EmpDesc);

        searchButton.setOnClickListener(clickListener);
        empHandButton.setOnClickListener(clickListener);

        ViewUtils.setTextColorFromBundle(args, "MenuColor", carNameText);
        carNameText.setTextSize(18);

        carList = new ArrayList<>();
        // The adapter is given this same list, so rows that are later added to carList appear
        // after notifyDataSetChanged.
        adapter = new CarListAdapter(activity, carList, imageLoader);
        // itemClickListener casts the clicked view's tag to an Integer and uses it as the row
        // position.
        adapter.itemClickListener = itemClickListener;

        carListView = (ListView) v.findViewById(R.id.carlist);

        // 리스트 구분선
        carListView.setDivider(new ColorDrawable(0x99A0A0A0));
        carListView.setDividerHeight(1);

        // 맨아래 푸터뷰 추가
        footerView = getActivity().getLayoutInflater().inflate(R.layout.co_listfooter, null);
        footerView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 리스트 다음페이지 로드
                carListLoader = new DataLoadTask(EmpCarListFragment.this);
                new Thread(null, carListLoader, "viewCarList_Background").start();
                UiUtils.showProgress(activity);
            }
        });
        // The footer is added here, while the adapter is only set later by the handler on page 1.
        // Older ListView versions require footers to be added before setAdapter.
        carListView.addFooterView(footerView);                  // 푸터뷰 추가

        carListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 상세보기
                Bundle b = new Bundle();
                UiUtils.copyMenuArgs(b, args);
                b.putString("MenuTitle", "상세보기");
                b.putString("DemoNo", carList.get(position).demoNo);

                Intent intent = new Intent(getActivity(), CarDetail.class);
                intent.putExtras(b);
                startActivity(intent);
            }
        });

        // blankLayout's on-screen position is the reference point the scroll listener uses to pin
        // the car-name bar.
        blankLayout = (LinearLayout) v.findViewById(R.id.linearlayout_EmpCarListFragment_Blank);
        emptyLayout = (LinearLayout) v.findViewById(R.id.linearlayout_CarListFragment_Empty);

        helpLayout = (LinearLayout) v.findViewById(R.id.linearlayout_CarListFragment_Help);
        helpCarNameText = (TextView) v.findViewById(R.id.textview_CarListFragment_HelpCarName);
        helpCloseButton = (ImageButton) v.findViewById(R.id.imagebutton_CarListFragment_HelpClose);
        helpZzimButton = (Button) v.findViewById(R.id.button_CarListFragment_HelpZZim);
        helpMemoButton = (Button) v.findViewById(R.id.button_CarListFragment_HelpMemo);
        helpUsedPriceButton = (Button) v.findViewById(R.id.button_CarListFragment_HelpUsedPrice);
        helpMoveAmtButton = (Button) v.findViewById(R.id.button_CarListFragment_HelpMoveAmt);
        helpSmsButton = (Button) v.findViewById(R.id.button_CarListFragment_HelpSMS);
        helpTelButton = (Button) v.findViewById(R.id.button_CarListFragment_HelpTel);

        // A tap on the panel background closes the panel, just like the close button.
        helpLayout.setOnClickListener(clickListener);
        helpCloseButton.setOnClickListener(clickListener);
        helpZzimButton.setOnClickListener(clickListener);
        helpMemoButton.setOnClickListener(clickListener);
        helpUsedPriceButton.setOnClickListener(clickListener);
        helpMoveAmtButton.setOnClickListener(clickListener);
        helpSmsButton.setOnClickListener(clickListener);
        helpTelButton.setOnClickListener(clickListener);

        ViewUtils.setTextColorFromBundle(args, "MenuColor", helpCarNameText);

        // Slide-in and slide-out animations for the help panel, loaded once and reused each time
        // it opens or closes.
        slideInAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_topin);
        slideOutAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_topout);

        // 직원정보 가져오기
        infoLoader = new ModelCountTask(this);
        new Thread(null, infoLoader, "viewEmpInfo_Background").start();
        UiUtils.showProgress(activity);             // 진행 다이얼로그 보여주기

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, so args already holds the caller's arguments when the views
        // are bound. If none were set, getArguments() returns null.
        super.onCreate(savedInstanceState);
        args = this.getArguments();
    }

    @Override
    public void onDetach() {
        // Empties the shared list and refreshes the adapter so that no rows stay bound once the
        // fragment leaves its activity.
        carList.clear();
        adapter.notifyDataSetChanged();

        super.onDetach();
    }

    // 스크롤 리스너
    public NotifyingScrollView.OnScrollChangedListener scrollListener = new NotifyingScrollView.OnScrollChangedListener() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {

            // Pins the car-name bar under the action bar and status bar. Once blankLayout's top
            // scrolls above their combined height, the bar is moved down by the overlap. For
            // example, with 56 + 24 = 80 and a blank top at y = 30, setY(50) is applied.
            int[] location = new int[2];
            blankLayout.getLocationOnScreen(location);

            if (location[1] < actionBarHeight + statusBarHeight) {
                carNameLayout.setY(actionBarHeight + statusBarHeight - location[1]);
            } else {
                carNameLayout.setY(0);
            }

            // Clamps the scroll offset t to the range 0 to height, then scales it to 0..255. For
            // example, height 400 and t 200 gives 127.5, which becomes 127 and is used as
            // translationY in pixels. If the layout is unmeasured, height is 0, 0f/0f is NaN, and
            // the int cast yields 0.
            int height = titleLayout.getMeasuredHeight();
            t = Math.max(t, 0);
            t = Math.min(height, t);
            float a = (float) t / (float) height * 255;
            int alpha = (int) a;
            titleLayout.setTranslationY(alpha);
        }
    };

    // 클릭 리스너
    public OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cycles layoutType through 0, 1, 2 and back to 0, with dividers hidden only in type
            // 1. Clearing the adapter and setting it again makes the ListView rebuild every row in
            // the new layout, and the height helper is then rerun as it is after each data load.
            if (v.getId() == searchButton.getId()) {
                if (adapter.layoutType == 0) {
                    adapter.layoutType = 1;
                    carListView.setDividerHeight(0);
                    searchButton.setImageResource(R.drawable.ic_carlist_gallery2);
                } else if (adapter.layoutType == 1) {
                    adapter.layoutType = 2;
                    carListView.setDividerHeight(1);
                    searchButton.setImageResource(R.drawable.ic_carlist_text2);
                } else {
                    adapter.layoutType = 0;
                    carListView.setDividerHeight(1);
                    searchButton.setImageResource(R.drawable.ic_carlist_list2);
                }
                carListView.setAdapter(null);
                carListView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                UiUtils.setListViewHeight(carListView);
            } else if (v.getId() == helpCloseButton.getId() || v.getId() == helpLayout.getId()) {
                // Starts the slide-out animation and hides the panel in the same step.
                helpLayout.startAnimation(slideOutAnimation);
                helpLayout.setVisibility(View.GONE);
            } else if (v.getId() == helpZzimButton.getId()) {
                // A new Dialog is built on every tap and stored in the shared fields. Its cancel
                // button sends the delete procedure and its confirm button sends the save
                // procedure, both with the 101001 code.
                dialog = new Dialog(activity, R.style.myDialog);
                inflater = LayoutInflater.from(activity);
                dialogView = inflater.inflate(R.layout.co_dialogzzim, null);

                dialog.setContentView(dialogView);
                ViewUtils.setViewBackgroundFromBundle(args, "MenuColor", dialogView);
                ViewUtils.setTextColorFromBundle(args, "MenuColor", (TextView) dialogView.findViewById(R.id.textview_CoDialog_Title));

                ((TextView) dialogView.findViewById(R.id.textview_CoDialog_Title)).setText("관심차량");
                ((TextView) dialogView.findViewById(R.id.textview_CoDialog_CarName)).setText(carList.get(selectedIndex).car1);
                ((TextView) dialogView.findViewById(R.id.textview_CoDialog_Line1)).setText(carList.get(selectedIndex).car2);
                ((TextView) dialogView.findViewById(R.id.textview_CoDialog_CarPrice)).setText(carList.get(selectedIndex).carPrice);

                dialogCloseButton = (ImageButton) dialogView.findViewById(R.id.imagebutton_CoDialog_Close);
                ViewUtils.setImageButtonBackgroundFromBundle(args, "MenuColor", dialogCloseButton);
                dialogCloseButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                dialogCancelButton = (Button) dialogView.findViewById(R.id.button_CoDialog_Cancel);
                dialogCancelButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StringBuilder sb = new StringBuilder();
                        // The payload is the session prefix, the type code and the row's demoNo,
                        // joined with the '|:|' separator. CarActionTask receives the procedure
                        // name and this payload, and it changes the row's zzimYn only after the
                        // request succeeds.
                        ViewUtils.appendInfoAndSuffix(session, sb, "|:|101001|:|");
                        String infoData = ViewUtils.appendTwoAndGet(sb, carList.get(selectedIndex).demoNo, "|:|");
                        new CarActionTask(selectedIndex, "ZZimDelete", "").execute(new String[]{"isp_MobileCarDelete_A", infoData});

                        dialog.cancel();
                    }
                });

                dialogConfirmButton = (Button) dialogView.findViewById(R.id.button_CoDialog_Confirm);
                dialogConfirmButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StringBuilder sb = new StringBuilder();
                        ViewUtils.appendInfoAndSuffix(session, sb, "|:|101001|:|");
                        String infoData = ViewUtils.appendTwoAndGet(sb, carList.get(selectedIndex).demoNo, "|:|");
                        new CarActionTask(selectedIndex, "ZZimSave", "").execute(new String[]{"isp_MobileCarSave_A", infoData});

                        dialog.cancel();
                    }
                });
                dialog.show();
            } else if (v.getId() == helpMemoButton.getId()) {
                // Same structure as the zzim dialog but with the 101002 code, and the EditText is
                // preloaded with the row's current memo.
                dialog = new Dialog(activity, R.style.myDialog);
                inflater = LayoutInflater.from(activity);
                dialogView = inflater.inflate(R.layout.co_dialogmemo, null);

                dialog.setContentView(dialogView);
                ViewUtils.setViewBackgroundFromBundle(args, "MenuColor", dialogView);
                ViewUtils.setTextColorFromBundle(args, "MenuColor", (TextView) dialogView.findViewById(R.id.textview_CoDialog_Title));

                ((TextView) dialogView.findViewById(R.id.textview_CoDialog_Title)).setText("메모");
                ((TextView) dialogView.findViewById(R.id.textview_CoDialog_CarName)).setText(carList.get(selectedIndex).car1);
                ((TextView) dialogView.findViewById(R.id.textview_CoDialog_Line1)).setText(carList.get(selectedIndex).car2);
                ((TextView) dialogView.findViewById(R.id.textview_CoDialog_CarPrice)).setText(carList.get(selectedIndex).carPrice);
                ((EditText) dialogView.findViewById(R.id.edittext_CoDialog_Memo)).setText(carList.get(selectedIndex).memo);

                dialogCloseButton = (ImageButton) dialogView.findViewById(R.id.imagebutton_CoDialog_Close);
                ViewUtils.setImageButtonBackgroundFromBundle(args, "MenuColor", dialogCloseButton);
                dialogCloseButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                dialogCancelButton = (Button) dialogView.findViewById(R.id.button_CoDialog_Cancel);
                dialogCancelButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StringBuilder sb = new StringBuilder();
                        // Deleting sends only the code and demoNo. On success CarActionTask clears
                        // the row's memo and sets memoYn to N.
                        ViewUtils.appendInfoAndSuffix(session, sb, "|:|101002|:|");
                        String infoData = ViewUtils.appendTwoAndGet(sb, carList.get(selectedIndex).demoNo, "|:|");
                        new CarActionTask(selectedIndex, "MemoDelete", "").execute(new String[]{"isp_MobileCarDelete_A", infoData});

                        dialog.cancel();
                    }
                });

                dialogConfirmButton = (Button) dialogView.findViewById(R.id.button_CoDialog_Confirm);
                dialogConfirmButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StringBuilder sb = new StringBuilder();
                        ViewUtils.appendInfoAndSuffix(session, sb, "|:|101002|:|");
                        // Unlike the other payloads, this one appends demoNo directly and then
                        // adds the EditText content through appendEditTextValue. The same text
                        // goes to CarActionTask so that the row's memo is updated locally after
                        // the request succeeds.
                        sb.append(carList.get(selectedIndex).demoNo).append("|:|");
                        String infoData = ViewUtils.appendEditTextValue((EditText) dialogView.findViewById(R.id.edittext_CoDialog_Memo), sb, "|:|");
                        new CarActionTask(selectedIndex, "MemoSave", ((EditText) dialogView.findViewById(R.id.edittext_CoDialog_Memo)).getText().toString()).execute(new String[]{"isp_MobileCarSave_A", infoData});

                        dialog.cancel();
                    }
                });

                dialog.show();
            } else if (v.getId() == helpSmsButton.getId()) {
                // Only records the SMS action here. The SMS composer opens in
                // CarActionTask.onPostExecute, and only after this request succeeds.
                StringBuilder sb = new StringBuilder();
                ViewUtils.appendInfoAndSuffix(session, sb, "|:|101005|:|");
                String infoData = ViewUtils.appendTwoAndGet(sb, carList.get(selectedIndex).demoNo, "|:|");
                new CarActionTask(selectedIndex, "SMSSave", "").execute(new String[]{"isp_MobileCarSave_A", infoData});
            } else if (v.getId() == helpTelButton.getId()) {
                // The dialer opens only after the tel request succeeds, and it is filled with the
                // row's empPhone.
                StringBuilder sb = new StringBuilder();
                ViewUtils.appendInfoAndSuffix(session, sb, "|:|101004|:|");
                String infoData = ViewUtils.appendTwoAndGet(sb, carList.get(selectedIndex).demoNo, "|:|");
                new CarActionTask(selectedIndex, "TelSave", "").execute(new String[]{"isp_MobileCarSave_A", infoData});
            } else if (v.getId() == helpUsedPriceButton.getId()) {
                // Opens UsedCarDetail with MakerCode fixed at '0', MakerName set to the row's car1
                // and CarCode set to its demoNo. The other code and name keys are passed as empty
                // strings.
                final int id = selectedIndex;

                Bundle b = new Bundle();
                ViewUtils.mergeBundlesAndPut(b, args, "MenuTitle", "시세확인", "MakerCode", "0");

                b.putString("MakerName", carList.get(id).car1);
                b.putString("ClassCode", "");
                b.putString("ClassName", "");
                b.putString("CarCode", carList.get(id).demoNo);
                b.putString("CarName", "");
                b.putString("PriceCode", "");
                b.putString("PriceCodeName", "");

                Intent intent = new Intent(getActivity(), UsedCarDetail.class);
                intent.putExtras(b);
                startActivity(intent);
            } else if (v.getId() == helpMoveAmtButton.getId()) {
                // String.matches compares against the whole string as a regex, which for these
                // literals is the same as equals. Only a logged-in session whose app kind is
                // 00004000 takes the estimate route, and then only when the host is an EmpCarList.
                // Any other session opens WebCommon.
                if (session.getLoginYn().matches("Y") && session.getAppKind().matches("00004000")) {
                    if (activity instanceof EmpCarList) {
                        StringBuilder sb = new StringBuilder();
                        // The prefix is appended twice with different suffixes, then demoNo is
                        // appended, before EstimateSaveTask runs the request off the UI thread.
                        ViewUtils.appendInfoAndSuffix(session, sb, "|:|");
                        ViewUtils.appendInfoAndSuffix(session, sb, "|:||:|");
                        String infoData = ViewUtils.appendTwoAndGet(sb, carList.get(selectedIndex).demoNo, "|:|");

                        new EstimateSaveTask().execute(new String[]{"isp_MobileEstimateImsiSave_A", infoData});
                    }
                } else {
                    final int id = selectedIndex;

                    Bundle b = new Bundle();
                    ViewUtils.mergeBundlesAndPut(b, args, "MenuTitle", "이전비용", "Title", "이전비용");

                    b.putString("DemoNo", carList.get(id).demoNo);
                    // DemoAmt strips the '만원' suffix and maps '상담' to '0'. For example, '1250만원'
                    // becomes '1250', and a price of '상담' becomes '0'.
                    b.putString("DemoAmt", carList.get(id).carPrice.replace("만원", "").replace("", "").replace("상담", "0"));

                    Intent intent = new Intent(activity, WebCommon.class);
                    intent.putExtras(b);
                    startActivity(intent);
                }
            } else if (v.getId() == empHandButton.getId()) {
                // 연락처
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(ViewUtils.newStringBuilder("tel:").append(args.getString("EmpHand")).toString()));
                startActivity(callIntent);
            }
        }
    };

    public CarListAdapter.ItemClickListener itemClickListener = new CarListAdapter.ItemClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must be an Integer row position, or the cast fails. The panel then shows
            // that row's car1, with icons that reflect its zzimYn and memoYn flags.
            selectedIndex = (Integer) v.getTag();

            helpLayout.setVisibility(View.VISIBLE);
            helpLayout.startAnimation(slideInAnimation);
            helpCarNameText.setText(carList.get(selectedIndex).car1);

            if (carList.get(selectedIndex).zzimYn.matches("Y")) {
                helpZzimButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_important_large_on, 0, 0);
            } else {
                helpZzimButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_important_large, 0, 0);
            }

            if (carList.get(selectedIndex).memoYn.matches("Y")) {
                helpMemoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_edit_large_on, 0, 0);
            } else {
                helpMemoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_edit_large, 0, 0);
            }

            // Labels the fourth button using the same login and app-kind test that clickListener
            // uses to choose between the estimate route and WebCommon.
            if (session.getLoginYn().matches("Y") && session.getAppKind().matches("00004000")) {
                helpMoveAmtButton.setText("모바일견적서");
            } else {
                helpMoveAmtButton.setText("이전등록비용");
            }
        }
    };

    /**
     * UI스레드에서 직원정보와 차량 리스트 화면 갱신
     */
    public static class CarListHandler extends Handler {
        /**
         * Held weakly so that a pending message does not keep a dropped fragment alive. If the
         * fragment has been collected, handleMessage does nothing.
         */
        public final WeakReference<EmpCarListFragment> fragmentRef;

        public CarListHandler(EmpCarListFragment fragment) {
            super();
            fragmentRef = new WeakReference<EmpCarListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // The message fields are read as follows: arg2 selects the stage, and arg1 carries the
            // result, where a negative value is an error and 0 means nothing was returned.
            final EmpCarListFragment fragment = fragmentRef.get();

            if (fragment != null) {
                // First-load stage. Here arg1 follows the 1 / 0 / -1 convention of loadEmpInfo: 0
                // shows the no-data toast, a negative value shows the error toast, and anything
                // else fills the header.
                if (msg.arg2 == 0) {               // 화면 첫생성
                    UiUtils.dismissProgressDelayed();

                    if (msg.arg1 >= 0) {
                        if (msg.arg1 == 0) {
                            Toast toast = Toast.makeText(activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            // Both bar heights are measured only now, so scrolling before this
                            // point uses 0 for each.
                            fragment.actionBarHeight = UiUtils.getActionBarHeight(activity);
                            fragment.statusBarHeight = UiUtils.getStatusBarHeight(activity);

                            fragment.empNameText.setText(fragment.args.getString("EmpName"));
                            fragment.empHandText.setText(fragment.args.getString("EmpHand"));

                            StringBuilder sb = new StringBuilder();
                            // The area line is built from City, then ' / ', then Area, all taken
                            // from args.
                            ViewUtils.appendBundleString(fragment.args, "City", sb, " / ");
                            fragment.areaText.setText(sb.append(fragment.args.getString("Area")).toString());
                            fragment.shopNameText.setText(fragment.args.getString("ShopName"));
                            fragment.empDescText.setText(fragment.args.getString("EmpDesc"));
                            // Shows a count of zero until the list stage replaces it with DemoCnt.
                            fragment.carNameText.setText("보유차량 : 0대");

                            // Loads the profile images 200 ms later through a new Handler on this
                            // same looper.
                            new Handler().postDelayed(new ImageUpdateTask(fragment), 200);

                            // Clears any earlier rows before starting the list load on its own
                            // thread, so the list begins empty.
                            fragment.carList.clear();
                            fragment.adapter.notifyDataSetChanged();

                            fragment.carListLoader = new CarRowsTask(fragment);        // 차량 리스트 가져오기
                            new Thread(null, fragment.carListLoader, "viewCarList_Background").start();
                            UiUtils.showProgress(activity);
                        }
                    } else {
                        Toast toast = Toast.makeText(activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else if (msg.arg2 == 1) {
                    UiUtils.dismissProgressDelayed();

                    if (msg.arg1 >= 0) {
                        if (msg.arg1 == 0) {
                            // The empty view appears only when the adapter holds no rows at all.
                            // An empty later page leaves the rows already loaded, and the footer,
                            // as they are.
                            if (fragment.adapter.getCount() == 0) {                           // 검색결과 없음
                                fragment.carList.clear();
                                fragment.adapter.notifyDataSetChanged();
                                fragment.carListView.setVisibility(View.GONE);
                                fragment.emptyLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            fragment.emptyLayout.setVisibility(View.GONE);

                            // Once the footer is removed, no code here adds it back, so a removed
                            // footer stays gone for the life of this list.
                            if (hasMorePages) {         // 다음 페이지가 존재하는 경우
                                fragment.footerView.setVisibility(View.VISIBLE);
                            } else {
                                fragment.carListView.removeFooterView(fragment.footerView);
                            }

                            // The adapter is attached only for the first page. Later pages depend
                            // on notifyDataSetChanged alone.
                            if (pageNo == 1)
                                fragment.carListView.setAdapter(fragment.adapter);

                            fragment.adapter.notifyDataSetChanged();

                            // The height is recomputed after every page so that the list grows
                            // with the rows added.
                            UiUtils.setListViewHeight(fragment.carListView);

                            // DemoCnt is the value loadCarList copied from the first row of the
                            // latest page.
                            fragment.carNameText.setText(new StringBuilder()
                                    .append("보유차량 : ")
                                    .append(fragment.args.getString("DemoCnt"))
                                    .append("대").toString());
                        }
                    } else {
                        // On error the list is emptied only for the first page; pages loaded
                        // earlier stay.
                        if (pageNo == 1) {
                            fragment.carList.clear();
                            fragment.adapter.notifyDataSetChanged();
                        }

                        Toast toast = Toast.makeText(activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        }
    }

    /**
     * 직원 정보 가져오기 동기식
     *
     * @return 1: 성공, 0: 결과 없음, -1: 오류
     * @throws JSONException
     */
    public static int loadEmpInfo(EmpCarListFragment fragment) throws JSONException {
        // Runs off the UI thread. It sends 'EmpInfo', DemoNo and DemoIdx, with missing values sent
        // as empty strings, to isp_CarSearchDetail_Q, and copies trimmed fields from the first
        // returned row into args.
        StringBuilder sb = new StringBuilder().append("|:|EmpInfo|:|");
        sb.append(fragment.args.getString("DemoNo") == null ? "" : fragment.args.getString("DemoNo")).append("|:|");
        String infoData = ViewUtils.appendTwoAndGet(sb,
                fragment.args.getString("DemoIdx") == null ? "" : fragment.args.getString("DemoIdx"), "|:|");

        // DB 콜하기
        org.json.JSONObject jsonResult = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, "isp_CarSearchDetail_Q", infoData));

        // Success requires errcode to equal '0'. Any other value shows errmsg as a toast and
        // returns -1.
        final boolean success = ViewUtils.jsonValueMatches(jsonResult, "errcode", "0");

        // Starts at 1, so finding a row leaves the result at 1, while an absent or empty rows
        // array sets it to 0.
        int rtnValue = 1;

        if (success) {
            org.json.JSONArray jsonRows = ApiClient.extractRssArray(jsonResult);

            if (jsonRows == null || jsonRows.length() == 0) {
                rtnValue = 0;
            } else {
                org.json.JSONObject jsonTempRow = jsonRows.getJSONObject(0);

                ViewUtils.putTrimmedJsonString(jsonTempRow, "memberkindname", fragment.args, "MemberKindName");
                ViewUtils.putTrimmedJsonString(jsonTempRow, "imgurl", fragment.args, "ImgURL");
                ViewUtils.putTrimmedJsonString(jsonTempRow, "empname", fragment.args, "EmpName");
                ViewUtils.putTrimmedJsonString(jsonTempRow, "emphand", fragment.args, "EmpHand");
                ViewUtils.putTrimmedJsonString(jsonTempRow, "city", fragment.args, "City");
                ViewUtils.putTrimmedJsonString(jsonTempRow, "area", fragment.args, "Area");
                // The JSON key and the args key differ here, and the header code reads the args
                // key.
                ViewUtils.putTrimmedJsonString(jsonTempRow, "danjiname", fragment.args, "CalvovioName");
                ViewUtils.putTrimmedJsonString(jsonTempRow, "shopname", fragment.args, "ShopName");
                // This DemoCnt is later overwritten by loadCarList with the count from the first
                // list row.
                ViewUtils.putTrimmedJsonString(jsonTempRow, "democnt", fragment.args, "DemoCnt");
                ViewUtils.putTrimmedJsonString(jsonTempRow, "empdesc", fragment.args, "EmpDesc");
            }
        } else {
            ViewUtils.showTrimmedJsonToast(jsonResult, "errmsg", activity, Toast.LENGTH_LONG);

            rtnValue = -1;
        }

        return rtnValue;
    }

    /**
     * 리스트 가져오기 동기식
     *
     * @param flag false이면 다음 페이지('더보기') 로딩
     * @return 가져온 차량 수, 오류 시 -1
     * @throws JSONException
     */
    public static int loadCarList(EmpCarListFragment fragment, boolean flag) throws JSONException {
        // A false flag means 'more', so pageNo goes up before the request. For example, with
        // pageNo 1, two 'more' loads send pages 2 and 3, while a call with true resends the
        // current pageNo.
        if (flag == false) {
            pageNo = pageNo + 1;            // 더보기 페이지번호 증가
        }

        // When CatCode is empty and CatTopCode is not, CatName falls back to CatTopName.
        // matches("") is true only for the empty string, and null values are treated as empty.
        if ((fragment.args.getString("CatCode") == null ? "" : fragment.args.getString("CatCode")).matches("")) {
            if (!(fragment.args.getString("CatTopCode") == null ? "" : fragment.args.getString("CatTopCode")).matches("")) {
                fragment.args.putString("CatName", fragment.args.getString("CatTopName"));
            }
        }

        // The payload is a fixed-position field list joined by '|:|'. The runs of empty fields
        // keep later values, including pageNo at the very end, in place, so adding or dropping a
        // separator shifts every field after it.
        StringBuilder sb = new StringBuilder();
        ViewUtils.appendInfoAndSuffix(fragment.session, sb, "|:|");
        sb.append(fragment.args.getString("Country") == null ? "" : fragment.args.getString("Country")).append("|:|");
        sb.append(fragment.args.getString("MakerCode") == null ? "" : fragment.args.getString("MakerCode")).append("|:|");
        sb.append(fragment.args.getString("ClassCode") == null ? "" : fragment.args.getString("ClassCode")).append("|:|");
        sb.append(fragment.args.getString("CarCode") == null ? "" : fragment.args.getString("CarCode")).append("|:|");
        sb.append(fragment.args.getString("ModelCode") == null ? "" : fragment.args.getString("ModelCode")).append("|:|");
        sb.append(fragment.args.getString("GradeCode") == null ? "" : fragment.args.getString("GradeCode"))
                .append("|:||:||:||:||:||:||:||:||:||:|");
        sb.append(fragment.args.getString("CatName") == null ? "" : fragment.args.getString("CatName")).append("|:||:||:|");
        sb.append(fragment.args.getString("CalvovioNo") == null ? "" : fragment.args.getString("CalvovioNo")).append("|:|");
        // The literal '연락처' fills the field just before EmpHand.
        sb.append(fragment.args.getString("ShopNo") == null ? "" : fragment.args.getString("ShopNo")).append("|:|연락처|:|");
        String infoData = sb.append(fragment.args.getString("EmpHand") == null ? "" : fragment.args.getString("EmpHand"))
                .append("|:||:||:|").append(pageNo).append("|:|").toString();

        // DB 콜하기
        org.json.JSONObject jsonResult = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, "isp_CarSearchResult_Q", infoData));

        final boolean success = ViewUtils.jsonValueMatches(jsonResult, "errcode", "0");

        // Stays 0 when there are no rows, becomes the row count on success, and becomes -1 on an
        // error response.
        int rtnValue = 0;

        if (success) {
            org.json.JSONArray jsonRows = ApiClient.extractRssArray(jsonResult);

            if (jsonRows == null || jsonRows.length() == 0) {
                rtnValue = 0;
            } else {
                org.json.JSONObject jsonTempRow = null;
                int intCurrPage = 0;
                int intLastPage = 0;

                // Each row is turned into a CarItem on this worker thread, and only the append to
                // the list is handed to the UI thread.
                for (int i = 0; i < jsonRows.length(); i++) {
                    jsonTempRow = jsonRows.getJSONObject(i);

                    CarItem item = new CarItem();

                    // getString throws JSONException when a key is missing. The exception leaves
                    // this method, and any rows already posted still get added.
                    item.demoNo = jsonTempRow.getString("demono").trim();
                    item.car1 = jsonTempRow.getString("car1").trim();
                    item.car2 = jsonTempRow.getString("car2").trim();
                    // The price comes from car3 or carprice through the ViewUtils helper.
                    item.carPrice = ViewUtils.getTrimmedJsonValue(jsonTempRow, "car3", "carprice");
                    item.carImage = jsonTempRow.getString("carimg").trim();

                    String currPage = jsonTempRow.getString("currpage").trim();
                    String lastPage = jsonTempRow.getString("lastpage").trim();

                    item.empPhone = jsonTempRow.getString("emphand").trim();
                    item.zzimYn = jsonTempRow.getString("zzimyn").trim();
                    item.memoYn = jsonTempRow.getString("memoyn").trim();
                    item.memo = jsonTempRow.getString("memo").trim();
                    item.telYn = jsonTempRow.getString("telyn").trim();
                    item.smsYn = jsonTempRow.getString("smsyn").trim();
                    item.carNo = jsonTempRow.getString("carno").trim();
                    item.carName = jsonTempRow.getString("carname").trim();

                    // Appends to carList on the UI thread and notifies the adapter in the same
                    // step.
                    fragment.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted runnables run in order on the handler's looper, so rows keep
                            // the server's order. Some may still be pending when this method
                            // returns.
                            fragment.carList.add(item);
                            fragment.adapter.notifyDataSetChanged();
                        }
                    });

                    // Page numbers and DemoCnt are taken from the first row only. getInt also
                    // accepts numeric strings.
                    if (i == 0) {
                        intCurrPage = jsonTempRow.getInt("currpage");
                        intLastPage = jsonTempRow.getInt("lastpage");

                        fragment.args.putString("DemoCnt", jsonTempRow.getString("democnt"));
                    }
                }

                // The return value is the number of rows on this page, not the running total held
                // in carList.
                rtnValue = jsonRows.length();

                // For example, currpage 2 with lastpage 3 keeps the footer, while 3 with 3 removes
                // it.
                if (intLastPage > intCurrPage) {
                    hasMorePages = true;
                } else {
                    hasMorePages = false;
                }
            }
        } else {
            // Error path: the errmsg toast is shown and -1 is returned. The handler then clears
            // the list only if pageNo is 1.
            ViewUtils.showTrimmedJsonToast(jsonResult, "errmsg", activity, Toast.LENGTH_LONG);

            rtnValue = -1;
        }

        return rtnValue;
    }

    /**
     * An inner class, so it can reach carList, the adapter and the panel buttons. The row index is
     * fixed at construction, so the update applies to that row even if selectedIndex changes while
     * the request is running.
     */
    public class CarActionTask extends AsyncTask<String, Integer, Object> {
        public int carIndex;   //전달될 파라메터 선언
        public String action;
        public String memoText;

        public CarActionTask(int index, String action, String memoText) {
            this.carIndex = index;
            this.action = action;
            this.memoText = memoText;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(String... strings) {
            // errCode stays 1 whenever fetchJsonObject returns without throwing, because its
            // result is not read. Any exception turns the result into -1.
            int errCode = 1;

            try {
                // DB 콜하기
                ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, strings[0], strings[1]));
            } catch (Exception e) {
                errCode = -1;
            }

            return errCode;
        }

        @Override
        protected void onPostExecute(Object object) {
            // Each branch flips a flag only when it currently holds the opposite value, so
            // repeating an action leaves the row unchanged.
            if ((Integer) object > 0) {
                if (this.action.matches("ZZimDelete")) {
                    if (carList.get(carIndex).zzimYn.matches("Y")) {
                        carList.get(carIndex).zzimYn = "N";
                        helpZzimButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_important_large, 0, 0);
                    }
                } else if (this.action.matches("ZZimSave")) {
                    if (carList.get(carIndex).zzimYn.matches("N")) {
                        carList.get(carIndex).zzimYn = "Y";
                        helpZzimButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_important_large_on, 0, 0);
                    }
                } else if (this.action.matches("MemoDelete")) {
                    if (carList.get(carIndex).memoYn.matches("Y")) {
                        carList.get(carIndex).memoYn = "N";
                        carList.get(carIndex).memo = "";
                        helpMemoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_edit_large, 0, 0);
                    }
                } else if (this.action.matches("MemoSave")) {
                    if (carList.get(carIndex).memoYn.matches("N")) {
                        carList.get(carIndex).memoYn = "Y";
                        helpMemoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_edit_large_on, 0, 0);
                    }

                    // The memo text is stored even when memoYn was already Y, so an edit replaces
                    // the old text.
                    carList.get(carIndex).memo = memoText;
                } else if (this.action.matches("SMSSave")) {
                    if (carList.get(carIndex).smsYn.matches("N")) {
                        carList.get(carIndex).smsYn = "Y";
                    }

                    // ACTION_SENDTO with an sms: URI opens the SMS composer addressed to the row's
                    // empPhone, with a prefilled body made from carNo and carName.
                    Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(ViewUtils.newStringBuilder("sms:").append(carList.get(carIndex).empPhone).toString()));
                    intent.putExtra("sms_body", new StringBuilder()
                            .append("[엠카맨]")
                            .append(carList.get(carIndex).carNo)
                            .append(" ")
                            .append(carList.get(carIndex).carName)
                            .append(" 차량의 상담을 신청합니다.").toString());
                    startActivity(intent);
                } else if (this.action.matches("TelSave")) {
                    if (carList.get(carIndex).telYn.matches("N")) {
                        carList.get(carIndex).telYn = "Y";
                    }

                    // Opens the dialer with the row's empPhone, after the tel action has been
                    // recorded.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(ViewUtils.newStringBuilder("tel:").append(carList.get(carIndex).empPhone).toString()));
                    startActivity(callIntent);
                }

                // Refreshes the rows so that any changed flags are redrawn.
                adapter.notifyDataSetChanged();
            } else {
                // Shown only when the request threw. The row and its icons are left unchanged.
                Toast toast = Toast.makeText(activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG);
                toast.show();
            }

            super.onPostExecute(object);
        }
    }

    /**
     * 모바일견적서 임시저장 후 견적서 시퀀스 가져오기 (비동기)
     */
    public static class EstimateSaveTask extends AsyncTask<String, Integer, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(String... strings) {
            // Returns estimateseq from the first row when errcode is '0', and 0 when there is no
            // row or a different errcode. It returns -1 when anything in the try block throws,
            // such as a null result or an estimateseq that is not numeric.
            int estimateSeq = 0;

            org.json.JSONObject jsonResult = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, strings[0], strings[1]));

            try {
                final boolean success = jsonResult.getString("errcode").trim().matches("0");

                if (success) {
                    org.json.JSONArray jsonRows = ApiClient.extractRssArray(jsonResult);

                    if (jsonRows == null || jsonRows.length() == 0) {
                        estimateSeq = 0;
                    } else {
                        org.json.JSONObject jsonTempRow = jsonRows.getJSONObject(0);

                        estimateSeq = Integer.valueOf(jsonTempRow.getString("estimateseq").trim());
                    }
                } else {
                    estimateSeq = 0;
                }
            } catch (Exception e) {
                estimateSeq = -1;
            }

            return estimateSeq;
        }

        @Override
        protected void onPostExecute(Object object) {
            // A positive sequence opens menu 1018 through the EmpCarList navigation fragment. A
            // result of 0 does nothing, and a negative result shows the error toast.
            if ((Integer) object > 0) {
                EmpCarList emp = ((EmpCarList) activity);
                String strEstimateSeq = String.valueOf((Integer) object);
                emp.navigationFragment.launchMenuWithParam("1018", strEstimateSeq);
            } else if ((Integer) object < 0) {
                Toast toast = Toast.makeText(activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG);
                toast.show();
            }

            super.onPostExecute(object);
        }
    }
}
