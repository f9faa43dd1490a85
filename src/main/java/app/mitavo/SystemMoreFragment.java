/*
 * Builds a "more" menu screen: buttons that each send a fixed menu code to the host SystemMore
 * activity's navigation fragment, two counter badges and a swipeable banner. onCreateView binds
 * the views and starts a background thread running MenuInfoLoader. That loader calls loadMenuItems
 * to fetch per-menu state into menuItems and counter strings into arguments, then posts a message
 * with arg2 2 to _mainThreadHandler. MenuHandler then hides, disables or tints each button by its
 * code, shows or hides the counters, and either starts the banner flipping or removes it.
 * menuItems is shared by both threads and guarded by synchronizing on the list itself.
 */
package app.mitavo;

import android.graphics.Color;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.systemmore.SystemMore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 더보기 화면
 */
public class SystemMoreFragment extends Fragment{

    /**
     * Menu buttons. Each click sends a fixed menu code, and MenuHandler uses the same code to find
     * that button's row of state.
     */
    public Button settingButton, careCarButton, priviRaButton, consultListButton, requestButton, faqButton, noticeButton,
                    myCarButton, myCarRegiButton, couponButton, buyListButton, aboutButton, estimateButton, catalogButton;
    /**
     * Images paired with buttons. A Disable image gets a tinted background when its menu is
     * explicitly not open, and the two Tag images are hidden together with their buttons.
     */
    public ImageView myCarTagImage, myCarRegiTagImage, settingDisableImage, careCarDisableImage, priviRaDisableImage, consultListDisableImage, requestDisableImage,
                        faqDisableImage, noticeDisableImage, myCarDisableImage, myCarRegiDisableImage, couponDisableImage, buyListDisableImage, aboutDisableImage;
    /**
     * Removed from layout together with the banner when the app kind is not one of the three that
     * flip banners.
     */
    public LinearLayout bottomButtonLayout;
    /**
     * Counter badges, shown only when the loaded count parses above zero.
     */
    public FrameLayout noticeCounterFrame, couponCounterFrame;
    public TextView noticeCounterText, couponCounterText;
    /**
     * Banner flipper. Swipes on it post a BannerFlipRunnable, and MenuHandler decides whether it
     * cycles automatically.
     */
    public ViewFlipper bannerFlipper;
    public ImageView flipImage1, flipImage2;


    // This Fragment's Activity, Handler, Arguments and Menu Data
    public AppCompatActivity activity;
    /**
     * Static, so every instance shares one handler. The no-argument Handler binds to the looper of
     * the thread that initializes this class, and the swipe listener posts banner flips through
     * it.
     */
    public static Handler uiHandler = new Handler();

    /**
     * Replaced in onCreate by the fragment's arguments. loadMenuItems writes NoticeCnt and
     * CouponCnt into it, and MenuHandler reads them back.
     */
    public Bundle arguments = new Bundle();
    /**
     * Created in onCreateView before the loader thread starts, because loadMenuItems reads login
     * state and IDs from it on that thread.
     */
    public PrefsStore userPrefs = null;
    /**
     * Filled by loadMenuItems on the loader thread and read by MenuHandler; both sides lock this
     * list. Nothing here clears it, so each load appends to what earlier loads left.
     */
    public ArrayList<MenuState> menuItems = new ArrayList<MenuState>();

    // Class For Item Use
    public class MenuState
    {
        /**
         * Trimmed menu code from a server row, compared against the fixed codes in MenuHandler.
         */
        public String menuSeq;
        /**
         * Exactly "N" hides the button. Any other value leaves it visible and lets openYn decide.
         */
        public String viewYn;
        /**
         * Exactly "Y" enables the button. "N" disables it and tints its overlay, and any other
         * value disables it without a tint.
         */
        public String openYn;
    }

    /**
     * create view & fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Prepare the View
        View returnView = inflater.inflate(R.layout.sm_systemmorefragment, container, false);

        // Requires an AppCompatActivity host; clickListener further casts it to SystemMore.
        activity = (AppCompatActivity) getActivity();

        // Must exist before the loader thread starts at the end of this method, since
        // loadMenuItems reads the login flag, mobile index and UUID from it.
        userPrefs = new PrefsStore(activity.getApplicationContext());

        // Get Handles on the OTHER controls in our view, in case we need to access them for some reason, OR assign a Click handler
        settingButton = (Button)returnView.findViewById(R.id.button_SystemMoreFragment_Setting); //'설정' 버튼
        careCarButton = (Button)returnView.findViewById(R.id.button_SystemMoreFragment_CareCar); //'내차관리' 버튼
        priviRaButton = (Button)returnView.findViewById(R.id.button_SystemMoreFragment_PriviRa); //'차량이력' 버튼
        consultListButton = (Button)returnView.findViewById(R.id.button_SystemMoreFragment_ConsultList); //'상담내역' 버튼
        requestButton = (Button)returnView.findViewById(R.id.button_SystemMoreFragment_Request); //'요청사항' 버튼
        faqButton = (Button)returnView.findViewById(R.id.button_SystemMoreFragment_FAQ); //'자주하는 질문' 버튼
        noticeButton = (Button)returnView.findViewById(R.id.button_SystemMoreFragment_Notice); //'공지사항' 버튼
        myCarButton = (Button)returnView.findViewById(R.id.button_SystemMoreFragment_MyCar); //'내차' 버튼
        myCarRegiButton = (Button)returnView.findViewById(R.id.button_SystemMoreFragment_MyCarRegi); //'내차등록' 버튼
        couponButton = (Button)returnView.findViewById(R.id.button_SystemMoreFragment_Coupon); //'쿠폰' 버튼
        buyListButton = (Button)returnView.findViewById(R.id.button_SystemMoreFragment_BuyList); //'구입내역' 버튼
        aboutButton = (Button)returnView.findViewById(R.id.button_SystemMoreFragment_About); //'차량정보' 버튼

        // All twelve buttons share one listener, which tells them apart by view id.
        settingButton.setOnClickListener(clickListener);
        careCarButton.setOnClickListener(clickListener);
        priviRaButton.setOnClickListener(clickListener);
        consultListButton.setOnClickListener(clickListener);
        requestButton.setOnClickListener(clickListener);
        faqButton.setOnClickListener(clickListener);
        noticeButton.setOnClickListener(clickListener);
        myCarButton.setOnClickListener(clickListener);
        myCarRegiButton.setOnClickListener(clickListener);
        couponButton.setOnClickListener(clickListener);
        buyListButton.setOnClickListener(clickListener);
        aboutButton.setOnClickListener(clickListener);

        // These images get no click listener; only MenuHandler changes them later.
        myCarTagImage = (ImageView)returnView.findViewById(R.id.imageview_SystemMoreFragment_MyCarTag);
        myCarRegiTagImage = (ImageView)returnView.findViewById(R.id.imageview_SystemMoreFragment_MyCarRegiTag);
        settingDisableImage = (ImageView)returnView.findViewById(R.id.imageview_SystemMoreFragment_SettingDisable);
        careCarDisableImage = (ImageView)returnView.findViewById(R.id.imageview_SystemMoreFragment_CareCarDisable);
        priviRaDisableImage = (ImageView)returnView.findViewById(R.id.imageview_SystemMoreFragment_PriviRaDisable);
        consultListDisableImage = (ImageView)returnView.findViewById(R.id.imageview_SystemMoreFragment_ConsultListDisable);
        requestDisableImage = (ImageView)returnView.findViewById(R.id.imageview_SystemMoreFragment_RequestDisable);
        faqDisableImage = (ImageView)returnView.findViewById(R.id.imageview_SystemMoreFragment_FAQDisable);
        noticeDisableImage = (ImageView)returnView.findViewById(R.id.imageview_SystemMoreFragment_NoticeDisable);
        myCarDisableImage = (ImageView)returnView.findViewById(R.id.imageview_SystemMoreFragment_MyCarDisable);
        myCarRegiDisableImage = (ImageView)returnView.findViewById(R.id.imageview_SystemMoreFragment_MyCarRegiDisable);
        couponDisableImage = (ImageView)returnView.findViewById(R.id.imageview_SystemMoreFragment_CouponDisable);
        buyListDisableImage = (ImageView)returnView.findViewById(R.id.imageview_SystemMoreFragment_BuyListDisable);
        aboutDisableImage = (ImageView)returnView.findViewById(R.id.imageview_SystemMoreFragment_AboutDisable);

        // Routed through the same listener. MenuHandler has no branch for the codes these two
        // send, so no menu row changes their state.
        estimateButton = (Button)returnView.findViewById(R.id.button_SystemMoreFragment_Estimate); //'차값측정' 버튼
        catalogButton = (Button)returnView.findViewById(R.id.button_SystemMoreFragment_Catalog); //'차량시세' 버튼
        estimateButton.setOnClickListener(clickListener);
        catalogButton.setOnClickListener(clickListener);

        // Hidden with GONE together with the banner for app kinds that do not flip banners.
        bottomButtonLayout = (LinearLayout)returnView.findViewById(R.id.linearlayout_SystemMoreFragment_BtnBottom); //하단 버튼 레이아웃
        noticeCounterFrame = (FrameLayout)returnView.findViewById(R.id.framelayout_SystemMoreFragment_NoticeCounter); //공지사항 카운터
        noticeCounterText = (TextView)returnView.findViewById(R.id.textview_SystemMoreFragment_NoticeCounter); //공지사항 카운터 텍스트
        couponCounterFrame = (FrameLayout)returnView.findViewById(R.id.framelayout_SystemMoreFragment_CouponCounter); //보유 쿠폰 카운터
        couponCounterText = (TextView)returnView.findViewById(R.id.textview_SystemMoreFragment_CouponCounter); //보유 쿠폰 카운터 텍스트

        bannerFlipper = (ViewFlipper)returnView.findViewById(R.id.viewflipper_Banner);
        // Detects a horizontal swipe by comparing the touch-down point with the lift point.
        bannerFlipper.setOnTouchListener(new View.OnTouchListener()
        {
            // Kept across calls because ACTION_DOWN and ACTION_UP arrive as separate events.
            float downX = 0, downY = 0;
            float upX, upY;
            float deltaX, deltaY;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        downX = event.getX();
                        downY = event.getY();

                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        upX = event.getX();
                        upY = event.getY();

                        deltaX = upX - downX;
                        deltaY = upY - downY;

                        // Treated as horizontal only when the x distance exceeds the y distance.
                        // For example, down at (100, 50) and up at (40, 60) give deltaX -60 and
                        // deltaY 10, so the flow is "left". A tie, including a tap with no
                        // movement, goes to the vertical branch.
                        if (Math.abs(deltaX) > Math.abs(deltaY))
                        {
                            String flowDirection;
                            if (deltaX > 0) flowDirection = "right";
                            else flowDirection = "left";
                            // The same pair of animations is loaded for both directions; the
                            // direction travels separately as a string.
                            Animation bannerOut = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.banner_nonext);
                            Animation bannerIn = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.banner_noprevious);

                            // Posted rather than run inline, so the flip runs on the handler's
                            // looper after this touch event returns.
                            uiHandler.post(new BannerFlipRunnable(SystemMoreFragment.this, flowDirection, bannerOut, bannerIn));
                        } else {
                            // Y-Axis Flow (NON SETTED)
                            if (deltaY > 0) {

                            } else if (deltaY < 0) {

                            } else {

                            }
                        }

                        break;
                    }
                }

                // Returning true consumes every event, including ACTION_DOWN, so this listener
                // keeps receiving the gesture through ACTION_UP.
                return true;
            }
        });
        flipImage1 = (ImageView)returnView.findViewById(R.id.imageview_Flip1);
        flipImage2 = (ImageView)returnView.findViewById(R.id.imageview_Flip2);
        // Both banner images route through clickListener, where only flipImage1 has an action.
        flipImage1.setOnClickListener(clickListener); //배너 클릭시 내차로 이동
        flipImage2.setOnClickListener(clickListener);

        // Load the menu state in the background
        _mainThreadLoadData = new MenuInfoLoader(this);
        // MenuInfoLoader runs on this named thread. It posts to _mainThreadHandler with arg2 2,
        // and with arg1 -1 when loadMenuItems throws, so this method returns without waiting for
        // the network.
        new Thread(null, _mainThreadLoadData, "viewMoreInfo_Background").start();

        return returnView;
    }

////////////////////

    /**
     * click event listener
     */
    public View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Compares the clicked view's id with each field in turn, so the first equal id wins.
            // Each branch casts the host to SystemMore and opens a fixed menu code, the same code
            // MenuHandler uses for that button.
            if (v.getId() == settingButton.getId()) { //'설정' 버튼
                ((SystemMore)activity).navigationFragment.openMenu("1039");
            } else if (v.getId() == careCarButton.getId()) { //'내차관리' 버튼
                ((SystemMore)activity).navigationFragment.openMenu("1024");
            } else if (v.getId() == priviRaButton.getId()) { //'차량이력' 버튼
                ((SystemMore)activity).navigationFragment.openMenu("1025");
            } else if (v.getId() == consultListButton.getId()) { //'상담내역' 버튼
                ((SystemMore)activity).navigationFragment.openMenu("1026");
            } else if (v.getId() == requestButton.getId()) { //'요청사항' 버튼
                ((SystemMore)activity).navigationFragment.openMenu("1032");
            } else if (v.getId() == faqButton.getId()) { //'자주하는 질문' 버튼
                ((SystemMore)activity).navigationFragment.openMenu("1033");
            } else if (v.getId() == noticeButton.getId()) { //'공지사항' 버튼
                ((SystemMore)activity).navigationFragment.openMenu("1034");
            } else if (v.getId() == myCarButton.getId()) { //'내차' 버튼
                ((SystemMore)activity).navigationFragment.openMenu("1016");
            } else if (v.getId() == myCarRegiButton.getId()) { //'내차등록' 버튼
                ((SystemMore)activity).navigationFragment.openMenu("1037");
            } else if (v.getId() == couponButton.getId()) { //'쿠폰' 버튼
                ((SystemMore)activity).navigationFragment.openMenu("1019");
            } else if (v.getId() == buyListButton.getId()) { //'구입내역' 버튼
                ((SystemMore)activity).navigationFragment.openMenu("1027");
            } else if (v.getId() == aboutButton.getId()) { //'차량정보' 버튼
                ((SystemMore)activity).navigationFragment.openMenu("1041");
            } else if (v.getId() == estimateButton.getId()) { //'차값측정' 버튼
                ((SystemMore)activity).navigationFragment.openMenu("1018");
            } else if (v.getId() == catalogButton.getId()) { //'차량시세' 버튼
                ((SystemMore)activity).navigationFragment.openMenu("1014");
            } else if (v.getId() == flipImage1.getId()) { //배너 클릭시 내차로 이동
                ((SystemMore)activity).navigationFragment.openMenu("1016");
            } else if(v.getId() == flipImage2.getId()) {
            }
        }

    };

    /**
     * Swaps the default empty Bundle for the fragment's arguments. This runs before onCreateView
     * starts the loader that writes the counters into the bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get our Arguments
        arguments = getArguments();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    // Applies the loaded menu state and counters on the main thread
    public static class MenuHandler extends Handler
    {
        /**
         * Weak, so a queued message does not keep a destroyed fragment alive; once the fragment is
         * collected, messages are dropped.
         */
        public final WeakReference<SystemMoreFragment> fragmentRef;

        public MenuHandler(SystemMoreFragment fragment)
        {
            fragmentRef = new WeakReference<SystemMoreFragment>(fragment);
        }

        /**
         * Only arg2 2, the value MenuInfoLoader sends, does any work; 0 and 1 are ignored. arg1 is
         * never read, so a failed load still runs this branch over whatever menuItems and
         * arguments hold.
         */
        @Override
        public void handleMessage(Message msg)
        {
            SystemMoreFragment thisFrg = fragmentRef.get();
            if (thisFrg != null)
            {
                switch (msg.arg2)
                {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        // Locks the list the loader thread appends to, so this loop never reads it
                        // mid-change.
                        synchronized (thisFrg.menuItems) {
                        // Rows are applied in list order. With duplicate rows for one code, the
                        // last row decides the enabled state, but hiding and tinting, once
                        // applied, are never undone here. Codes with no branch are skipped.
                        for (int i=0; i < thisFrg.menuItems.size(); i++) {
                            // matches is a whole-string regular-expression test, so the trimmed
                            // code must equal "1039" exactly.
                            if (thisFrg.menuItems.get(i).menuSeq.matches("1039")) { //'설정' 버튼
                                if (thisFrg.menuItems.get(i).viewYn.matches("N")) {
                                    // INVISIBLE keeps the button's space in the layout, leaving a
                                    // gap instead of shifting the other buttons.
                                    thisFrg.settingButton.setVisibility(View.INVISIBLE);
                                } else {
                                    // Only exactly "Y" enables the button; "N" or any other value
                                    // disables it.
                                    if (thisFrg.menuItems.get(i).openYn.matches("Y")) {
                                        thisFrg.settingButton.setEnabled(true);
                                    } else {
                                        thisFrg.settingButton.setEnabled(false);
                                    }

                                    // The tint is applied only for an explicit "N", so a button
                                    // disabled by some other value gets no overlay. The colour
                                    // string is ARGB with an alpha below full, so the overlay is
                                    // partly transparent.
                                    if (thisFrg.menuItems.get(i).openYn.matches("N")) {
                                        thisFrg.settingDisableImage.setBackgroundColor(Color.parseColor("#A0E0E0E0"));
                                    }
                                }
                            }
                            else if (thisFrg.menuItems.get(i).menuSeq.matches("1024")) { //'내차관리' 버튼
                                if (thisFrg.menuItems.get(i).viewYn.matches("N")) {
                                    thisFrg.careCarButton.setVisibility(View.INVISIBLE);
                                } else {
                                    if (thisFrg.menuItems.get(i).openYn.matches("Y")) {
                                        thisFrg.careCarButton.setEnabled(true);
                                    } else {
                                        thisFrg.careCarButton.setEnabled(false);
                                    }

                                    if (thisFrg.menuItems.get(i).openYn.matches("N")) {
                                        thisFrg.careCarDisableImage.setBackgroundColor(Color.parseColor("#A0E0E0E0"));
                                    }
                                }
                            }
                            else if (thisFrg.menuItems.get(i).menuSeq.matches("1025")) { //'차량이력' 버튼
                                if (thisFrg.menuItems.get(i).viewYn.matches("N")) {
                                    thisFrg.priviRaButton.setVisibility(View.INVISIBLE);
                                } else {
                                    if (thisFrg.menuItems.get(i).openYn.matches("Y")) {
                                        thisFrg.priviRaButton.setEnabled(true);
                                    } else {
                                        thisFrg.priviRaButton.setEnabled(false);
                                    }

                                    if (thisFrg.menuItems.get(i).openYn.matches("N")) {
                                        thisFrg.priviRaDisableImage.setBackgroundColor(Color.parseColor("#A0E0E0E0"));
                                    }
                                }
                            }
                            else if (thisFrg.menuItems.get(i).menuSeq.matches("1026")) { //'상담내역' 버튼
                                if (thisFrg.menuItems.get(i).viewYn.matches("N")) {
                                    thisFrg.consultListButton.setVisibility(View.INVISIBLE);
                                } else {
                                    if (thisFrg.menuItems.get(i).openYn.matches("Y")) {
                                        thisFrg.consultListButton.setEnabled(true);
                                    } else {
                                        thisFrg.consultListButton.setEnabled(false);
                                    }

                                    if (thisFrg.menuItems.get(i).openYn.matches("N")) {
                                        thisFrg.consultListDisableImage.setBackgroundColor(Color.parseColor("#A0E0E0E0"));
                                    }
                                }
                            }
                            else if (thisFrg.menuItems.get(i).menuSeq.matches("1032")) { //'요청사항' 버튼
                                if (thisFrg.menuItems.get(i).viewYn.matches("N")) {
                                    thisFrg.requestButton.setVisibility(View.INVISIBLE);
                                } else {
                                    if (thisFrg.menuItems.get(i).openYn.matches("Y")) {
                                        thisFrg.requestButton.setEnabled(true);
                                    } else {
                                        thisFrg.requestButton.setEnabled(false);
                                    }

                                    if (thisFrg.menuItems.get(i).openYn.matches("N")) {
                                        thisFrg.requestDisableImage.setBackgroundColor(Color.parseColor("#A0E0E0E0"));
                                    }
                                }
                            }
                            else if (thisFrg.menuItems.get(i).menuSeq.matches("1033")) { //'자주하는 질문' 버튼
                                if (thisFrg.menuItems.get(i).viewYn.matches("N")) {
                                    thisFrg.faqButton.setVisibility(View.INVISIBLE);
                                } else {
                                    if (thisFrg.menuItems.get(i).openYn.matches("Y")) {
                                        thisFrg.faqButton.setEnabled(true);
                                    } else {
                                        thisFrg.faqButton.setEnabled(false);
                                    }

                                    if (thisFrg.menuItems.get(i).openYn.matches("N")) {
                                        thisFrg.faqDisableImage.setBackgroundColor(Color.parseColor("#A0E0E0E0"));
                                    }
                                }
                            }
                            else if (thisFrg.menuItems.get(i).menuSeq.matches("1034")) { //'공지사항' 버튼
                                if (thisFrg.menuItems.get(i).viewYn.matches("N")) {
                                    thisFrg.noticeButton.setVisibility(View.INVISIBLE);
                                } else {
                                    if (thisFrg.menuItems.get(i).openYn.matches("Y")) {
                                        thisFrg.noticeButton.setEnabled(true);
                                    } else {
                                        thisFrg.noticeButton.setEnabled(false);
                                    }

                                    if (thisFrg.menuItems.get(i).openYn.matches("N")) {
                                        thisFrg.noticeDisableImage.setBackgroundColor(Color.parseColor("#A0E0E0E0"));
                                    }
                                }
                            }
                            else if (thisFrg.menuItems.get(i).menuSeq.matches("1016")) { //'내차' 버튼
                                // This branch also hides the tag image beside the button, as the
                                // 1037 branch does for its own tag.
                                if (thisFrg.menuItems.get(i).viewYn.matches("N")) {
                                    thisFrg.myCarButton.setVisibility(View.INVISIBLE);
                                    thisFrg.myCarTagImage.setVisibility(View.INVISIBLE);
                                } else {
                                    if (thisFrg.menuItems.get(i).openYn.matches("Y")) {
                                        thisFrg.myCarButton.setEnabled(true);
                                    } else {
                                        thisFrg.myCarButton.setEnabled(false);
                                    }

                                    if (thisFrg.menuItems.get(i).openYn.matches("N")) {
                                        thisFrg.myCarDisableImage.setBackgroundColor(Color.parseColor("#A0E0E0E0"));
                                    }
                                }
                            }
                            else if (thisFrg.menuItems.get(i).menuSeq.matches("1037")) { //'내차등록' 버튼
                                if (thisFrg.menuItems.get(i).viewYn.matches("N")) {
                                    thisFrg.myCarRegiButton.setVisibility(View.INVISIBLE);
                                    thisFrg.myCarRegiTagImage.setVisibility(View.INVISIBLE);
                                } else {
                                    if (thisFrg.menuItems.get(i).openYn.matches("Y")) {
                                        thisFrg.myCarRegiButton.setEnabled(true);
                                    } else {
                                        thisFrg.myCarRegiButton.setEnabled(false);
                                    }

                                    if (thisFrg.menuItems.get(i).openYn.matches("N")) {
                                        thisFrg.myCarRegiDisableImage.setBackgroundColor(Color.parseColor("#A0E0E0E0"));
                                    }
                                }
                            }
                            else if (thisFrg.menuItems.get(i).menuSeq.matches("1019")) { //'쿠폰' 버튼
                                if (thisFrg.menuItems.get(i).viewYn.matches("N")) {
                                    thisFrg.couponButton.setVisibility(View.INVISIBLE);
                                } else {
                                    if (thisFrg.menuItems.get(i).openYn.matches("Y")) {
                                        thisFrg.couponButton.setEnabled(true);
                                    } else {
                                        thisFrg.couponButton.setEnabled(false);
                                    }

                                    if (thisFrg.menuItems.get(i).openYn.matches("N")) {
                                        thisFrg.couponDisableImage.setBackgroundColor(Color.parseColor("#A0E0E0E0"));
                                    }
                                }
                            }
                            else if (thisFrg.menuItems.get(i).menuSeq.matches("1027")) { //'구입내역' 버튼
                                if (thisFrg.menuItems.get(i).viewYn.matches("N")) {
                                    thisFrg.buyListButton.setVisibility(View.INVISIBLE);
                                } else {
                                    if (thisFrg.menuItems.get(i).openYn.matches("Y")) {
                                        thisFrg.buyListButton.setEnabled(true);
                                    } else {
                                        thisFrg.buyListButton.setEnabled(false);
                                    }

                                    if (thisFrg.menuItems.get(i).openYn.matches("N")) {
                                        thisFrg.buyListDisableImage.setBackgroundColor(Color.parseColor("#A0E0E0E0"));
                                    }
                                }
                            }
                            else if (thisFrg.menuItems.get(i).menuSeq.matches("1041")) { //'차량정보' 버튼
                                if (thisFrg.menuItems.get(i).viewYn.matches("N")) {
                                    thisFrg.aboutButton.setVisibility(View.INVISIBLE);
                                } else {
                                    if (thisFrg.menuItems.get(i).openYn.matches("Y")) {
                                        thisFrg.aboutButton.setEnabled(true);
                                    } else {
                                        thisFrg.aboutButton.setEnabled(false);
                                    }

                                    if (thisFrg.menuItems.get(i).openYn.matches("N")) {
                                        thisFrg.aboutDisableImage.setBackgroundColor(Color.parseColor("#A0E0E0E0"));
                                    }
                                }
                            }
                        }

                        // Reads the counter string that loadMenuItems copied from the first server
                        // row. For example, "3" shows the badge with the text "3", while "0" hides
                        // it with GONE so it takes no space.
                        if (ViewUtils.parseBundleInt(thisFrg.arguments, "NoticeCnt") > 0) //1개 이상일경우 안 읽은 글이 있다는 뜻임!!
                        {
                            thisFrg.noticeCounterFrame.setVisibility(View.VISIBLE);
                            thisFrg.noticeCounterText.setText(thisFrg.arguments.getString("NoticeCnt"));
                        }
                        else {
                            thisFrg.noticeCounterFrame.setVisibility(View.GONE);
                        }

                        // The coupon badge follows the same rule, using the CouponCnt string.
                        if (ViewUtils.parseBundleInt(thisFrg.arguments, "CouponCnt") > 0) //1개 이상일경우 보유 쿠폰이 있다는 뜻임!!
                        {
                            thisFrg.couponCounterFrame.setVisibility(View.VISIBLE);
                            thisFrg.couponCounterText.setText(thisFrg.arguments.getString("CouponCnt"));
                        }
                        else {
                            thisFrg.couponCounterFrame.setVisibility(View.GONE);
                        }

                        //Flipping 시작
                        if (thisFrg.userPrefs.getAppKind().matches("00001000")
                                || thisFrg.userPrefs.getAppKind().matches("00002000")
                                || thisFrg.userPrefs.getAppKind().matches("00004000")) {
                            // Reached only for the three listed app kinds. The flipper gets enter
                            // and exit animations and a five-second interval, and then starts
                            // cycling.
                            thisFrg.bannerFlipper.setInAnimation(thisFrg.activity.getApplicationContext(), R.anim.banner_enter); //View.setInAnimation: 비디어 객체가 들어 오는 애니메이션을 설정한다. View 객체 내부에서 호출된다.
                            thisFrg.bannerFlipper.setOutAnimation(thisFrg.activity.getApplicationContext(), R.anim.banner_exit); //View.setOutAnimation:비디어 객체가 떠 나가는 애니메이션을 설정한다. View 객체 내부에서 호출된다.
                            //ViewFlipper.setFlipInterval: View를 전환하고 다음 View 보여 주는 시간을 ms(1/1000초) 단위로 설정한다. startFlipping() 호출 된 후에 변경된다. (default : 3000ms)
                            thisFrg.bannerFlipper.setFlipInterval(5000);
                            //ViewFlipper.startFlipping: View 들을 연속해서 보여 주기 시작한다. setFlipInterval()도 같이 호출 되어야 한다.
                            thisFrg.bannerFlipper.startFlipping();
                        }
                        else {
                            // For any other app kind, both the banner and the bottom button area
                            // are removed from the layout.
                            thisFrg.bottomButtonLayout.setVisibility(View.GONE);
                            thisFrg.bannerFlipper.setVisibility(View.GONE);
                        }
                        }
                    break;
                }
            }
        }
    }


    /**
     * Created during field initialization with the no-argument Handler constructor, so messages
     * run on the looper of the thread that constructs the fragment. MenuInfoLoader sends to it
     * from the background thread.
     */
    public final MenuHandler _mainThreadHandler = new MenuHandler(this);
    /**
     * Holds the loader created in onCreateView.
     */
    public Runnable _mainThreadLoadData;

    /**
     * Runs on the loader thread. It builds the request parameters from PrefsStore, fetches one
     * JSON object and, on success, turns each row into a MenuState appended to owner.menuItems. It
     * returns the row count, 0 for a missing or empty array, or -1 after showing errmsg. A row
     * without menuseq or openyn throws JSONException, which MenuInfoLoader reports as -1; rows
     * added before the failure stay in the list.
     */
    public static int loadMenuItems(SystemMoreFragment owner)  throws JSONException
    {
        String actionKey = "isp_MtSystemMoreInfo_Q";

        int rowCount = 0;

        // Logged-in users send the mobile index then the UUID, each followed by "|:|"; others send
        // an empty first field. For example, index 7 and UUID abc give "7|:|abc|:|" when logged in
        // and "|:|abc|:|" when not.
        String params = owner.userPrefs.getLoginYn().matches("Y") ? owner.userPrefs.getMobileIdx()+"|:|" + owner.userPrefs.getUuid() + "|:|" : "|:|"+ owner.userPrefs.getUuid() + "|:|";
        java.net.URI url = ApiClient.buildMobileUri(owner.activity, actionKey, params);
        JSONObject jsonObject = ApiClient.fetchJsonObject(url);
        // Success is decided by testing errcode against "0". Every other outcome takes the toast
        // branch and returns -1.
        if (ViewUtils.jsonValueMatches(jsonObject, "errcode", "0"))
        {
            JSONArray _JSONDataArray = ApiClient.extractRssArray(jsonObject);
            if (_JSONDataArray == null || _JSONDataArray.length() == 0)
            {
                rowCount = 0;
            }
            else {
                rowCount = _JSONDataArray.length();

                //set row
                for (int i = 0; i < rowCount; i++) {
                    JSONObject jObject = _JSONDataArray.getJSONObject(i);

                    // owner.new is required because MenuState is an inner class bound to a
                    // fragment instance.
                    MenuState item = owner.new MenuState();

                    item.menuSeq = jObject.getString("menuseq").trim();
                    item.viewYn = ViewUtils.getTrimmedJsonValue(jObject, "menutitle", "viewyn");
                    item.openYn = jObject.getString("openyn").trim();

                    // Locked so MenuHandler's loop on the other thread never sees the list
                    // mid-change.
                    synchronized (owner.menuItems) {
                    owner.menuItems.add(item);

                    // Counters come from the first row only; noticecnt and couponcnt on later rows
                    // are ignored.
                    if (i == 0) {
                        ViewUtils.putTrimmedJsonString(jObject, "noticecnt", owner.arguments, "NoticeCnt");
                        ViewUtils.putTrimmedJsonString(jObject, "couponcnt", owner.arguments, "CouponCnt");
                    }
                    }
                }
            }
        }
        else {
            // Shows the server's errmsg for a long duration and returns -1, adding nothing to
            // menuItems.
            ViewUtils.showTrimmedJsonToast(jsonObject, "errmsg", owner.activity, Toast.LENGTH_LONG);
            rowCount = -1;
        }

        return rowCount;
    }
}
