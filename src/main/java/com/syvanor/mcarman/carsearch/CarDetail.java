/*
 * Shows one car listing. It takes its launch extras as a shared Bundle, fetches the car's fields
 * from the server on a worker thread, and fills the screen once DetailHandler receives a result
 * code. loadCarDetail writes the server row into detailBundle, and most later clicks, dialogs and
 * tasks read their keys from there, so that bundle is the state the screen shares. The toolbar
 * menu opens favourite and memo dialogs whose buttons run CarActionTask, and the action rows open
 * web pages or other screens. In the "내차관리" menu mode the owner's buttons change the listing's
 * status through a confirm dialog, saleCallback and SaleStatusTask. Each request sends a
 * '|:|'-joined argument string to a named server request, and each task reduces the reply to an
 * integer whose sign picks what the user sees.
 */
package com.syvanor.mcarman.carsearch;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.NavigationFragment;
import com.syvanor.mcarman.common.RoundedImageView;
import com.syvanor.mcarman.common.ShareSNS;
import com.syvanor.mcarman.common.WebCommon;
import com.syvanor.mcarman.dealersearch.DealerDetail;
import com.syvanor.mcarman.systemmore.MyCarWrite;
import com.syvanor.mcarman.usedcarprice.UsedCarDetail;

import app.cardetail.CarDetailCancelListener;
import app.cardetail.CarDetailCheckTask;
import app.cardetail.CarDetailFragment;

import app.net2.ApiClient;
import app.json.ViewUtils;
import app.ui.ImagePagerAdapter;
import app.ui.TaggedConfirmDialog;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarDetail extends AppCompatActivity {
    public static final int DEFAULT_ARG = 0;

    public TextView priceText;
    /**
     * Hidden until handleMessage finds a positive KBSeq; tapping it opens the kc_popup dialog
     * through clickListener.
     */
    public TextView safeText;

    public NavigationFragment navigationFragment;
    public DrawerLayout drawerLayout;
    public LayoutInflater inflater;
    public Toolbar toolbar;
    public CollapsingToolbarLayout collapsingToolbar;
    /**
     * Its height is set in onCreate from the screen width, and currCountText and totalCountText
     * follow its page changes.
     */
    public ViewPager imagePager;

    public TextView titleText;
    public TextView line1Text;
    public TextView line2Text;
    public TextView demoDayText;
    public TextView currCountText;
    public TextView totalCountText;
    /**
     * Shows the dealer photo loaded through Glide; tapping it, like empCarButton, opens
     * openSellerDetail.
     */
    public RoundedImageView photoImage;
    /**
     * handleMessage picks its label with the same login and app-kind test that clickListener uses
     * to choose between the estimate request and the web page, so the label and the action stay in
     * step.
     */
    public Button moveAmtButton;
    public FrameLayout usedPriceLayout;
    public FrameLayout priviRaLayout;
    public FrameLayout cacaoTalkLayout;
    public FrameLayout moveAmtLayout;
    public FrameLayout payPlanLayout;
    public FrameLayout insuranceLayout;
    /**
     * Shown by default; onCreate swaps it for myCarLayout when MenuTitle is "내차관리", so only one of
     * the two is visible.
     */
    public LinearLayout empInfoLayout;
    public TextView empNameText;
    public TextView empHandText;
    public Button telButton;
    public Button smsButton;
    public Button empCarButton;

    public LinearLayout myCarLayout;
    public Button myCarWriteButton;
    public Button myBookButton;
    public Button myCarSaleButton;
    /**
     * Its text doubles as the listing's status. handleMessage and SaleStatusTask set it, and
     * clickListener reads it to decide which owner actions still apply; "판매완료" locks the write,
     * sale and demo buttons.
     */
    public Button myCarDemoButton;

    /**
     * These three stay null until onCreateOptionsMenu runs. CarActionTask swaps their icons after
     * a successful favourite or memo change.
     */
    public MenuItem zzimMenuItem;
    public MenuItem memoMenuItem;
    public MenuItem shareMenuItem;

    public ImageButton kcPopupCloseButton;
    /**
     * One Dialog field serves the favourite, memo and kc_popup dialogs. Each opening overwrites
     * it, and the button listeners reach it through this field, so they always act on the most
     * recently opened dialog.
     */
    public Dialog dialog;
    public View dialogView;
    public ImageButton dialogCloseButton;
    public Button dialogCancelButton;
    public Button dialogConfirmButton;

    /**
     * Supplies the login flag and app kind tested in clickListener and handleMessage, and the
     * leading part of every request's argument string.
     */
    public PrefsStore userInfo;
    /**
     * Replaced in onCreate by the intent extras. After that it gathers the fields loadCarDetail
     * copies in and the ErrMsg text the tasks leave for their alert dialogs.
     */
    public Bundle detailBundle = new Bundle();
    /**
     * Runs on a plain Thread started at the end of onCreate, not through an AsyncTask.
     */
    public Runnable backgroundTask;
    /**
     * The no-argument Handler constructor binds to the looper of the thread creating it, which for
     * an activity instance is the main thread, so handleMessage may touch views.
     */
    public final DetailHandler handler = new DetailHandler(this);
    public RequestManager imageLoader;
    /**
     * While getUrlCount() is 0 no images have been handed to it, which handleMessage uses as its
     * "first bind" test.
     */
    public ImagePagerAdapter imagePagerAdapter;

    /**
     * Static and holding only a WeakReference, so a queued message does not keep a finished
     * activity alive; once the activity is collected, messages are dropped.
     */
    public static class DetailHandler extends Handler {
        public final WeakReference<CarDetail> activityRef;

        public DetailHandler(CarDetail activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            CarDetail activity = activityRef.get();
            if (activity == null) return;

            // The 0 is a placeholder only. Both branches that reach the toast set a real id, and
            // the positive branch returns before the toast on every path.
            int messageResId = 0;
            // The sign of arg1 picks the outcome. Negative shows DIALOG_MESSAGE_901, zero shows
            // DIALOG_MESSAGE_902, and positive binds detailBundle into the views. These match
            // loadCarDetail's -1, 0 and 1 returns.
            if (message.arg1 < 0) {
                messageResId = R.string.DIALOG_MESSAGE_901;
            } else if (message.arg1 == 0) {
                messageResId = R.string.DIALOG_MESSAGE_902;
            } else {
                // The adapter is wired and image loading is started only while it holds no URLs,
                // so a repeated bind does not reload images already in the pager.
                Integer urlCount = activity.imagePagerAdapter.getUrlCount();
                if (urlCount == 0) {
                    ImagePagerAdapter imagePagerAdapter = activity.imagePagerAdapter;
                    String images = activity.detailBundle.getString("Img");
                    imagePagerAdapter.pager = activity.imagePager;
                    imagePagerAdapter.pagerAdapter = activity.imagePagerAdapter;
                    imagePagerAdapter.noImageResId = R.drawable.co_noimage_large;
                    // An empty Img skips loading altogether, and the page counter below is left
                    // untouched.
                    if (!images.equals("")) {
                        // The image list is loaded as a ';'-terminated string
                        String imageList = !images.substring(images.length() - 1).equals(";")
                                ? ViewUtils.concatTwoStrings(images, ";") : images;
                        // For example, "a.jpg;b.jpg" becomes "a.jpg;b.jpg;", while "a.jpg;" is
                        // passed unchanged.
                        imagePagerAdapter.new ImageLoadTask().execute(new String[]{imageList});
                    }
                    // An empty pattern only matches the empty string, so this is the same test as
                    // above. It shows "1" at once, because no page-change callback fires before
                    // the user swipes.
                    if (!activity.detailBundle.getString("Img").matches("")) {
                        activity.currCountText.setText("1");
                    }
                }
                activity.titleText.setText(activity.detailBundle.getString("Title"));
                activity.line1Text.setText(activity.detailBundle.getString("Line1"));
                activity.line2Text.setText(activity.detailBundle.getString("Line2"));
                activity.priceText.setText(activity.detailBundle.getString("CarPrice"));
                // loadCarDetail stores KBSeq as an int. Bundle.getInt returns 0 when the key is
                // absent, which keeps the badge hidden.
                if (activity.detailBundle.getInt("KBSeq") > 0) {
                    activity.safeText.setVisibility(View.VISIBLE);
                }
                activity.demoDayText.setText(activity.detailBundle.getString("DemoDay"));
                // If the dealer image URL fails to load, Glide shows ic_user_round in its place.
                RequestBuilder requestBuilder = activity.imageLoader.load(activity.detailBundle.getString("DealerImgURL")).error(R.drawable.ic_user_round);
                requestBuilder.into(activity.photoImage);
                // matches() is a full regex match, so only the exact value "Y" switches to the
                // filled icon.
                // The menu may not be built yet when the car arrives; onCreateOptionsMenu then reads the marks.
                if (activity.zzimMenuItem != null && activity.detailBundle.getString("ZZimYN").matches("Y")) {
                    activity.zzimMenuItem.setIcon(R.drawable.ic_action_important_on);
                }
                if (activity.memoMenuItem != null && activity.detailBundle.getString("MemoYN").matches("Y")) {
                    activity.memoMenuItem.setIcon(R.drawable.ic_action_edit_on);
                }
                // Both conditions must hold: logged in as "Y" and app kind exactly "00004000". Any
                // other user sees the "이전비용" label.
                if (activity.userInfo.getLoginYn().matches("Y") && activity.userInfo.getAppKind().matches("00004000")) {
                    activity.moveAmtButton.setText("모바일견적서");
                } else {
                    activity.moveAmtButton.setText("이전비용");
                }
                activity.empNameText.setText(String.format("판매자 : %s", activity.detailBundle.getString("EmpName")));
                activity.empHandText.setText(activity.detailBundle.getString("EmpHand"));
                // Owner mode only. DemoGbn "광고중" makes the demo button offer "광고보류", "광고보류" makes
                // it offer "광고시작", and any other value is treated as sold, so both buttons read
                // "판매완료" and clickListener ignores them.
                if (activity.detailBundle.getString("MenuTitle").matches("내차관리")) {
                    if (activity.detailBundle.getString("DemoGbn").matches("광고중")) {
                        activity.myCarSaleButton.setText("판매완료");
                        activity.myCarDemoButton.setText("광고보류");
                        return;
                    } else if (activity.detailBundle.getString("DemoGbn").matches("광고보류")) {
                        activity.myCarSaleButton.setText("판매완료");
                        activity.myCarDemoButton.setText("광고시작");
                        return;
                    } else {
                        activity.myCarSaleButton.setText("판매완료");
                        activity.myCarDemoButton.setText("판매완료");
                        return;
                    }
                } else {
                    return;
                }
            }
            // Reached only for arg1 zero or negative. Toast.LENGTH_LONG keeps the failure message
            // up longer.
            Toast.makeText(activity, messageResId, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {

        // Sets the entry animation before the window is built; finish applies the matching exit
        // pair.
        super.overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
        super.onCreate(bundle);
        super.setContentView(R.layout.cs_cardetail);

        // The screen must be launched with extras. MenuTitle and MenuColor are read below without
        // checks, and DemoNo goes into every request's arguments.
        this.detailBundle = getIntent().getExtras();
        this.userInfo = new PrefsStore(this);
        this.imageLoader = Glide.with(this);
        // Clears the static progressDialog held by UiUtils before this screen calls showProgress
        // at the end of onCreate.
        UiUtils.progressDialog = null;
        // The status bar colour is applied only on Lollipop (API 21) and later, where Window
        // supports setting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = CarDetail.this.getWindow();
            ViewUtils.setStatusBarColorFromBundle(this.detailBundle, "MenuSubColor", window);
        }
        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(this.detailBundle.getString("MenuTitle"));
        this.toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        // The up arrow goes through onBackPressed, so it too closes an open drawer first and
        // returns ZZimYN to the caller.
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CarDetail.this.onBackPressed();
            }
        });
        this.collapsingToolbar = findViewById(R.id.collapsingToolbarLayout);
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, so
        // MenuColor must be a colour string such as "#1E88E5".
        this.collapsingToolbar.setContentScrimColor(Color.parseColor(this.detailBundle.getString("MenuColor")));
        this.drawerLayout = findViewById(R.id.drawer_layout);
        // The drawer fragment comes from the layout and is initialised here, because clickListener
        // and EstimateSaveTask later call openMenu and launchMenuWithParam on it.
        this.navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        this.navigationFragment.initDrawer();

        this.imagePagerAdapter = new ImagePagerAdapter(this, this.imageLoader);
        this.imagePager = findViewById(R.id.viewpager_CsCarDetail_Images);
        double screenWidth = (double) UiUtils.getScreenWidth(this);
        // Sets a 4:3 frame for the photos. For example, a 1080 px wide screen gives 1080 / 1.3333
        // = 810.02, cast to 810 px.
        this.imagePager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (screenWidth / 1.3333d)));
        this.titleText = findViewById(R.id.textview_CsCarDetail_Title);
        this.line1Text = findViewById(R.id.textview_CsCarDetail_Line1);
        this.line2Text = findViewById(R.id.textview_CsCarDetail_Line2);
        this.priceText = findViewById(R.id.textview_CsCarDetail_Price);
        this.safeText = findViewById(R.id.textview_CsCarDetail_Safe);
        this.demoDayText = findViewById(R.id.textview_CsCarDetail_DemoDay);
        this.currCountText = findViewById(R.id.textview_CsCarDetail_CurrCount);
        this.totalCountText = findViewById(R.id.textview_CsCarDetail_TotalCount);
        // clickListener is an instance field, initialised when the object is constructed and
        // before onCreate runs, so it is already set when attached here.
        this.safeText.setOnClickListener(this.clickListener);
        this.imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // The total is refreshed while scrolling, since the URLs may arrive after the
                // pager's first layout.
                Integer urlCount = CarDetail.this.imagePagerAdapter.getUrlCount();
                CarDetail.this.totalCountText.setText(String.valueOf(urlCount));
            }

            @Override
            public void onPageSelected(int position) {
                Integer urlCount = CarDetail.this.imagePagerAdapter.getUrlCount();
                // The modulo maps a pager position back onto the URL list. For example, with 5
                // URLs, position 7 shows 7 % 5 + 1 = 3.
                CarDetail.this.currCountText.setText(String.valueOf((position % urlCount) + 1));
                CarDetail.this.totalCountText.setText(String.valueOf(urlCount));
            }
        });

        this.photoImage = findViewById(R.id.roundedimageview_CsCarDetail_Photo);
        this.photoImage.setOnClickListener(this.clickListener);
        this.moveAmtButton = findViewById(R.id.button_CsCarDetail_MoveAmt);
        this.usedPriceLayout = findViewById(R.id.framelayout_CsCarDetail_UsedCarPrice);
        this.priviRaLayout = findViewById(R.id.framelayout_CsCarDetail_PriviRa);
        this.cacaoTalkLayout = findViewById(R.id.framelayout_CsCarDetail_CacaoTalk);
        this.moveAmtLayout = findViewById(R.id.framelayout_CsCarDetail_MoveAmt);
        this.payPlanLayout = findViewById(R.id.framelayout_CsCarDetail_PayPlan);
        this.insuranceLayout = findViewById(R.id.framelayout_CsCarDetail_Insurance);
        this.usedPriceLayout.setOnClickListener(this.clickListener);
        this.priviRaLayout.setOnClickListener(this.clickListener);
        this.cacaoTalkLayout.setOnClickListener(this.clickListener);
        this.moveAmtLayout.setOnClickListener(this.clickListener);
        this.payPlanLayout.setOnClickListener(this.clickListener);
        this.insuranceLayout.setOnClickListener(this.clickListener);
        this.empInfoLayout = findViewById(R.id.linearlayout_CarDetailFragment_EmpInfo);
        this.empNameText = findViewById(R.id.textview_CarDetailFragment_EmpName);
        this.empHandText = findViewById(R.id.textview_CarDetailFragment_EmpHand);
        this.telButton = findViewById(R.id.button_CarDetailFragment_Tel);
        this.smsButton = findViewById(R.id.button_CarDetailFragment_SMS);
        this.empCarButton = findViewById(R.id.button_CarDetailFragment_EmpCar);
        this.telButton.setOnClickListener(this.clickListener);
        this.smsButton.setOnClickListener(this.clickListener);
        this.empCarButton.setOnClickListener(this.clickListener);
        this.myCarLayout = findViewById(R.id.linearlayout_CarDetailFragment_MyCar);
        this.myCarWriteButton = findViewById(R.id.button_CarDetailFragment_MyCarWrite);
        this.myBookButton = findViewById(R.id.button_CarDetailFragment_MyBook);
        this.myCarSaleButton = findViewById(R.id.button_CarDetailFragment_MyCarSale);
        this.myCarDemoButton = findViewById(R.id.button_CarDetailFragment_MyCarDemo);
        this.myCarWriteButton.setOnClickListener(this.clickListener);
        this.myBookButton.setOnClickListener(this.clickListener);
        this.myCarSaleButton.setOnClickListener(this.clickListener);
        this.myCarDemoButton.setOnClickListener(this.clickListener);
        // In the "내차관리" menu the seller contact block is replaced by the owner's button row.
        if (this.detailBundle.getString("MenuTitle").matches("내차관리")) {
            this.empInfoLayout.setVisibility(View.GONE);
            this.myCarLayout.setVisibility(View.VISIBLE);
        }
        // The progress dialog appears first, then the detail load runs on its own thread; this
        // comes last so that every view field above is already bound.
        UiUtils.showProgress(this);
        this.backgroundTask = new CarDetailCheckTask(this);
        new Thread(null, this.backgroundTask, "viewBaseinfos_Background").start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1, 2 and 3 in group 0. onOptionsItemSelected compares against these stored
        // items' ids, not against literals.
        this.zzimMenuItem = menu.add(0, 1, 0, R.string.action_zzim);
        this.zzimMenuItem.setIcon("Y".equals(this.detailBundle.getString("ZZimYN")) ? R.drawable.ic_action_important_on : R.drawable.ic_action_important);
        this.zzimMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        this.memoMenuItem = menu.add(0, 2, 0, R.string.action_memo);
        this.memoMenuItem.setIcon("Y".equals(this.detailBundle.getString("MemoYN")) ? R.drawable.ic_action_edit_on : R.drawable.ic_action_edit);
        this.memoMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        this.shareMenuItem = menu.add(0, 3, 0, R.string.action_share);
        this.shareMenuItem.setIcon(R.drawable.ic_share);
        this.shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public void onPostCreate(Bundle bundle) {

        super.onPostCreate(bundle);
        // A non-null bundle means the activity is being recreated, and the FragmentManager
        // restores the existing fragment itself; adding another here would stack a duplicate.
        if (bundle != null) return;
        CarDetailFragment carDetailFragment = new CarDetailFragment();
        // The fragment receives detailBundle as its arguments; later code reads the fragment's
        // arguments for title, image and the favourite and memo marks.
        carDetailFragment.setArguments(this.detailBundle);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.replace(R.id.container, carDetailFragment);
        transaction.commit();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == this.zzimMenuItem.getItemId()) {
            // Copies the fragment's arguments into detailBundle, including the ZZimYN, MemoYN and
            // Memo values CarActionTask writes there, so the dialog shows current values.
            this.detailBundle.putAll(((CarDetailFragment) getSupportFragmentManager().findFragmentById(R.id.container)).arguments);
            this.dialog = new Dialog(this, R.style.myDialog);
            this.inflater = LayoutInflater.from(this);
            // Inflated with no parent; the Dialog becomes its container through setContentView.
            this.dialogView = this.inflater.inflate(R.layout.co_dialogzzim, null);
            this.dialog.setContentView(this.dialogView);
            ViewUtils.setViewBackgroundFromBundle(this.detailBundle, "MenuColor", this.dialogView);
            ViewUtils.setTextColorFromBundle(this.detailBundle, "MenuColor", (TextView) this.dialogView.findViewById(R.id.textview_CoDialog_Title));
            ((TextView) this.dialogView.findViewById(R.id.textview_CoDialog_Title)).setText("관심차량");
            ((TextView) this.dialogView.findViewById(R.id.textview_CoDialog_CarName)).setText(this.detailBundle.getString("Title"));
            ((TextView) this.dialogView.findViewById(R.id.textview_CoDialog_Line1)).setText(this.detailBundle.getString("Line2"));
            ((TextView) this.dialogView.findViewById(R.id.textview_CoDialog_CarPrice)).setText(this.detailBundle.getString("CarPrice"));
            this.dialogCloseButton = this.dialogView.findViewById(R.id.imagebutton_CoDialog_Close);
            ViewUtils.setImageButtonBackgroundFromBundle(this.detailBundle, "MenuColor", this.dialogCloseButton);
            this.dialogCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CarDetail.this.dialog.cancel();
                }
            });
            this.dialogCancelButton = this.dialogView.findViewById(R.id.button_CoDialog_Cancel);
            this.dialogCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StringBuilder sb = new StringBuilder();
                    // Delete and save share the same prefix, the code 101001 and DemoNo. Only the
                    // request name differs: isp_MobileCarDelete_A or isp_MobileCarSave_A.
                    ViewUtils.appendAltInfoAndSuffix(CarDetail.this.userInfo, sb, "|:|101001|:|");
                    String sArgs = ViewUtils.appendBundleValueWithSuffix(CarDetail.this.detailBundle, "DemoNo", sb, "|:|");
                    // The action name "ZZimDelete" tells onPostExecute which icon and mark to
                    // reset. The dialog closes at once, before the request finishes.
                    CarDetail.this.new CarActionTask("ZZimDelete", "").execute("isp_MobileCarDelete_A", sArgs);
                    CarDetail.this.dialog.cancel();
                }
            });
            this.dialogConfirmButton = this.dialogView.findViewById(R.id.button_CoDialog_Confirm);
            this.dialogConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StringBuilder sb = new StringBuilder();
                    ViewUtils.appendAltInfoAndSuffix(CarDetail.this.userInfo, sb, "|:|101001|:|");
                    String sArgs = ViewUtils.appendBundleValueWithSuffix(CarDetail.this.detailBundle, "DemoNo", sb, "|:|");
                    // On success, "ZZimSave" switches the icon to the filled one and sets ZZimYN
                    // to "Y" in the fragment's arguments.
                    CarDetail.this.new CarActionTask("ZZimSave", "").execute("isp_MobileCarSave_A", sArgs);
                    CarDetail.this.dialog.cancel();
                }
            });

        } else if (itemId == this.memoMenuItem.getItemId()) {
            // Same merge as for the favourite dialog, so the memo box opens with the Memo text
            // last saved through CarActionTask.
            this.detailBundle.putAll(((CarDetailFragment) getSupportFragmentManager().findFragmentById(R.id.container)).arguments);
            this.dialog = new Dialog(this, R.style.myDialog);
            this.inflater = LayoutInflater.from(this);
            this.dialogView = this.inflater.inflate(R.layout.co_dialogmemo, null);
            this.dialog.setContentView(this.dialogView);
            ViewUtils.setViewBackgroundFromBundle(this.detailBundle, "MenuColor", this.dialogView);
            ViewUtils.setTextColorFromBundle(this.detailBundle, "MenuColor", (TextView) this.dialogView.findViewById(R.id.textview_CoDialog_Title));
            ((TextView) this.dialogView.findViewById(R.id.textview_CoDialog_Title)).setText("메모");
            ((TextView) this.dialogView.findViewById(R.id.textview_CoDialog_CarName)).setText(this.detailBundle.getString("Title"));
            ((TextView) this.dialogView.findViewById(R.id.textview_CoDialog_Line1)).setText(this.detailBundle.getString("Line2"));
            ((TextView) this.dialogView.findViewById(R.id.textview_CoDialog_CarPrice)).setText(this.detailBundle.getString("CarPrice"));
            ((EditText) this.dialogView.findViewById(R.id.edittext_CoDialog_Memo)).setText(this.detailBundle.getString("Memo"));
            this.dialogCloseButton = this.dialogView.findViewById(R.id.imagebutton_CoDialog_Close);
            ViewUtils.setImageButtonBackgroundFromBundle(this.detailBundle, "MenuColor", this.dialogCloseButton);
            this.dialogCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CarDetail.this.dialog.cancel();
                }
            });
            this.dialogCancelButton = this.dialogView.findViewById(R.id.button_CoDialog_Cancel);
            this.dialogCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StringBuilder sb = new StringBuilder();
                    // Memo requests use the code 101002 in place of 101001; otherwise the delete
                    // matches the favourite delete.
                    ViewUtils.appendAltInfoAndSuffix(CarDetail.this.userInfo, sb, "|:|101002|:|");
                    String sArgs = ViewUtils.appendBundleValueWithSuffix(CarDetail.this.detailBundle, "DemoNo", sb, "|:|");
                    CarDetail.this.new CarActionTask("MemoDelete", "").execute("isp_MobileCarDelete_A", sArgs);
                    CarDetail.this.dialog.cancel();
                }
            });
            this.dialogConfirmButton = this.dialogView.findViewById(R.id.button_CoDialog_Confirm);
            this.dialogConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StringBuilder sb = new StringBuilder();
                    ViewUtils.appendAltInfoAndSuffix(CarDetail.this.userInfo, sb, "|:|101002|:|");
                    // The save adds the typed memo after DemoNo, which the delete does not send.
                    // The fields are appended in this order.
                    ViewUtils.appendBundleString(CarDetail.this.detailBundle, "DemoNo", sb, "|:|");
                    EditText memoEdit = CarDetail.this.dialogView.findViewById(R.id.edittext_CoDialog_Memo);
                    String sArgs = ViewUtils.appendEditTextValue(memoEdit, sb, "|:|");
                    // The memo text also travels as actionValue, so onPostExecute can store it
                    // without reading the dialog after it has been cancelled.
                    CarDetail.this.new CarActionTask("MemoSave", ((EditText) CarDetail.this.dialogView.findViewById(R.id.edittext_CoDialog_Memo)).getText().toString()).execute("isp_MobileCarSave_A", sArgs);
                    CarDetail.this.dialog.cancel();
                }
            });

        } else if (itemId == this.shareMenuItem.getItemId()) {
            // Sharing needs no dialog and returns straight away. CarName and SNSImage come from
            // the fragment's arguments, while DemoNo comes from detailBundle.
            Intent intent = new Intent(this, ShareSNS.class);
            Bundle bundle = new Bundle();
            ViewUtils.mergeBundlesAndPut(bundle, this.detailBundle, "ShareGbn", "Demo", "EstimateSeq", "");
            bundle.putString("CatalogSeq", "");
            bundle.putString("DemoNo", this.detailBundle.getString("DemoNo"));
            bundle.putString("Title", "엠카맨차량정보");
            bundle.putString("CarName", ((CarDetailFragment) getSupportFragmentManager().findFragmentById(R.id.container)).arguments.getString("Title"));
            bundle.putString("SNSImage", ((CarDetailFragment) getSupportFragmentManager().findFragmentById(R.id.container)).arguments.getString("SNSImage"));
            bundle.putString("SendGbn", "");
            intent.putExtras(bundle);
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
        // Reached only from the favourite and memo branches; share and unknown items return
        // earlier.
        this.dialog.show();
        return true;
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press, and the activity stays open.
        if (this.drawerLayout.isDrawerOpen(Gravity.START)) {
            this.drawerLayout.closeDrawer(Gravity.START);
            return;
        }
        // The caller receives the current ZZimYN with RESULT_OK, whatever the user changed here.
        Bundle bundle = new Bundle();
        bundle.putString("ZZimYN", this.detailBundle.getString("ZZimYN"));
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    public void onFragmentResult(String title, String docHeight) {
        // The container must hold a CarDetailFragment, or the cast throws ClassCastException.
        CarDetailFragment carDetailFragment = (CarDetailFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        // The parsed value is discarded. docHeight must still be a decimal integer, or
        // NumberFormatException is thrown before reset() runs.
        Integer.valueOf(docHeight).intValue();
        carDetailFragment.reset();
    }

    public void navigateFromFragment(String action, Bundle arguments) {
        Intent intent;
        // matches() needs the whole string to match, so action names must be exact; any name other
        // than the two handled returns without navigating.
        if (action.matches("EmpCarSearch")) {
            Bundle bundle = new Bundle();
            UiUtils.copyMenuArgs(bundle, this.detailBundle);
            bundle.putString("MenuTitle", "판매자 매물조회");
            bundle.putString("DemoNo", this.detailBundle.getString("DemoNo"));
            // ShopNo comes from the fragment's arguments rather than detailBundle, and EmpHand is
            // sent blank.
            bundle.putString("ShopNo", arguments.getString("ShopNo"));
            bundle.putString("EmpHand", "");
            intent = new Intent(this, EmpCarList.class);
            intent.putExtras(bundle);
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing EmpCarList in the task forward and closes
            // the activities above it, instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (!action.matches("EmpCarDetail")) {
            return;
        } else {
            Bundle bundle = new Bundle();
            UiUtils.copyMenuArgs(bundle, this.detailBundle);
            bundle.putString("MenuTitle", "상세보기");
            bundle.putString("DemoNo", arguments.getString("DemoNo"));
            // Opens another listing in a new CarDetail on top of this one. Without CLEAR_TOP,
            // detail screens stack.
            intent = new Intent(this, CarDetail.class);
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the closing animation replaces the default one.
        overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
    }

    /**
     * One listener serves every row and button. It compares the clicked id against each bound view
     * in turn, and the first match wins.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == usedPriceLayout.getId()) {
                CarDetail.this.openUsedCarDetail();
            } else if (view.getId() == priviRaLayout.getId()) {
                // Accident history needs a login. Otherwise the drawer opens its "1004" entry
                // instead of the web page.
                if (CarDetail.this.userInfo.getLoginYn().matches("Y")) {
                    openDetailWeb(CarDetail.this, view);
                } else {
                    navigationFragment.openMenu("1004");
                }
            } else if (view.getId() == cacaoTalkLayout.getId()) {
                openDetailWeb(CarDetail.this, view);
            } else if (view.getId() == moveAmtLayout.getId()) {
                // Logged-in users of app kind "00004000" get a server-side estimate through
                // EstimateSaveTask. Everyone else gets the "이전비용" web page.
                if (CarDetail.this.userInfo.getLoginYn().matches("Y") && CarDetail.this.userInfo.getAppKind().matches("00004000")) {
                    if (CarDetail.this instanceof CarDetail) {
                        StringBuilder sb = new StringBuilder();
                        ViewUtils.appendInfoAndSuffix(CarDetail.this.userInfo, sb, "|:|");
                        ViewUtils.appendAltInfoAndSuffix(CarDetail.this.userInfo, sb, "|:||:|");
                        String sArgs = ViewUtils.appendBundleValueWithSuffix(CarDetail.this.detailBundle, "DemoNo", sb, "|:|");
                        CarDetail.this.new EstimateSaveTask().execute("isp_MobileEstimateImsiSave_A", sArgs);
                    }
                } else {
                    openDetailWeb(CarDetail.this, view);
                }
            } else if (view.getId() == payPlanLayout.getId()) {
                openDetailWeb(CarDetail.this, view);
            } else if (view.getId() == insuranceLayout.getId()) {
                openDetailWeb(CarDetail.this, view);
            } else if (view.getId() == safeText.getId()) {
                // The KB badge popup reuses the shared dialog fields, so it replaces any dialog
                // reference stored earlier.
                CarDetail.this.dialog = new Dialog(CarDetail.this, R.style.myDialog);
                CarDetail.this.inflater = LayoutInflater.from(CarDetail.this);
                CarDetail.this.dialogView = CarDetail.this.inflater.inflate(R.layout.kc_popup, null);
                CarDetail.this.dialog.setContentView(CarDetail.this.dialogView);
                CarDetail.this.kcPopupCloseButton = CarDetail.this.dialogView.findViewById(R.id.imagebutton_KcPopup_Close);
                CarDetail.this.kcPopupCloseButton.setOnClickListener(new CarDetailCancelListener(CarDetail.this));
                CarDetail.this.dialog.show();
            } else if (view.getId() == photoImage.getId() || view.getId() == empCarButton.getId()) {
                CarDetail.this.openSellerDetail();
            } else if (view.getId() == telButton.getId()) {
                // The call is logged first, and the dialer opens in onPostExecute only when the
                // result is positive. Since doInBackground marks only ZZim and Memo replies as
                // refused, a Tel request fails only when it throws.
                StringBuilder sb = new StringBuilder();
                ViewUtils.appendAltInfoAndSuffix(CarDetail.this.userInfo, sb, "|:|101004|:|");
                String sArgs = ViewUtils.appendBundleValueWithSuffix(CarDetail.this.detailBundle, "DemoNo", sb, "|:|");
                CarDetail.this.new CarActionTask("TelSave", "").execute("isp_MobileCarSave_A", sArgs);
            } else if (view.getId() == smsButton.getId()) {
                // SMS works the same way with code 101005: after the log request succeeds,
                // CarDetailShareTask is started with the seller's number.
                StringBuilder sb = new StringBuilder();
                ViewUtils.appendAltInfoAndSuffix(CarDetail.this.userInfo, sb, "|:|101005|:|");
                String sArgs = ViewUtils.appendBundleValueWithSuffix(CarDetail.this.detailBundle, "DemoNo", sb, "|:|");
                CarDetail.this.new CarActionTask("SMSSave", "").execute("isp_MobileCarSave_A", sArgs);
            } else if (view.getId() == myBookButton.getId()) {
                // Opens drawer entry "1020" through the navigation fragment.
                navigationFragment.openMenu("1020");
            } else if (view.getId() == myCarWriteButton.getId()) {
                // Editing is refused once the demo button reads "판매완료", the sold state.
                if (!myCarDemoButton.getText().toString().matches("판매완료")) {
                    CarDetail.this.openMyCarWrite();
                }
            } else if (view.getId() == myCarSaleButton.getId()) {
                // A sold listing ignores the sale button. Otherwise a confirm dialog carries
                // status 0, and saleCallback receives that status back.
                if (myCarDemoButton.getText().toString().matches("판매완료")) {
                    return;
                }
                (new TaggedConfirmDialog(CarDetail.this, "선택한 차량을 판매완료합니다.", CarDetail.this.detailBundle.getString("MenuTitle"), CarDetail.this.detailBundle.getString("MenuColor"), 0)).callback = CarDetail.this.saleCallback;
            } else if (view.getId() == myCarDemoButton.getId() && !CarDetail.this.myCarDemoButton.getText().toString().matches("판매완료")) {
                String message;
                int status;
                if (CarDetail.this.myCarDemoButton.getText().toString().matches("광고보류")) {
                    message = "선택한 차량을 광고보류합니다.";
                    status = 1;
                } else {
                    message = "선택한 차량을 광고시작합니다.";
                    status = 2;
                }
                (new TaggedConfirmDialog(CarDetail.this, message, CarDetail.this.detailBundle.getString("MenuTitle"), CarDetail.this.detailBundle.getString("MenuColor"), status)).callback = CarDetail.this.saleCallback;
            }
        }
    };

    /**
     * Static, taking the activity explicitly. A view that matches none of the five rows still
     * opens WebCommon, carrying only the copied menu arguments.
     */
    public static void openDetailWeb(CarDetail carDetail, View v) {

        Bundle bundle = new Bundle();
        UiUtils.copyMenuArgs(bundle, carDetail.detailBundle);
        if (v.getId() == carDetail.priviRaLayout.getId()) {
            bundle.putString("MenuTitle", "사고이력조회");
            bundle.putString("Title", "사고이력조회");
            // CarNo is filled in by loadCarDetail, so this row works only after the detail has
            // loaded.
            bundle.putString("CarNo", carDetail.detailBundle.getString("CarNo"));
        } else if (v.getId() == carDetail.cacaoTalkLayout.getId()) {
            bundle.putString("MenuTitle", "카카오톡상담");
            bundle.putString("Title", "카카오톡상담");
            bundle.putString("DemoNo", carDetail.detailBundle.getString("DemoNo"));
        } else if (v.getId() == carDetail.moveAmtLayout.getId()) {
            bundle.putString("MenuTitle", "이전비용");
            bundle.putString("Title", "이전비용");
            bundle.putString("DemoNo", carDetail.detailBundle.getString("DemoNo"));
            // DemoAmt comes from loadCarDetail's demoamt; the installment row below sends the same
            // value.
            bundle.putString("DemoAmt", carDetail.detailBundle.getString("DemoAmt"));
        } else if (v.getId() == carDetail.payPlanLayout.getId()) {
            bundle.putString("MenuTitle", "할부계산");
            bundle.putString("Title", "할부계산");
            bundle.putString("DemoAmt", carDetail.detailBundle.getString("DemoAmt"));
        } else if (v.getId() == carDetail.insuranceLayout.getId()) {
            bundle.putString("MenuTitle", "보험상담");
            bundle.putString("Title", "보험상담");
        }
        Intent intent = new Intent(carDetail, WebCommon.class);
        intent.putExtras(bundle);
        carDetail.startActivity(intent);
    }

    /**
     * Passes the car's maker, class and model codes, renaming ModelCode and ModelName to PriceCode
     * and PriceCodeName for the price screen.
     */
    public final void openUsedCarDetail() {

        Bundle bundle = new Bundle();
        UiUtils.copyMenuArgs(bundle, this.detailBundle);
        bundle.putString("MenuTitle", "시세확인");
        bundle.putString("MakerCode", this.detailBundle.getString("MakerCode"));
        bundle.putString("MakerName", this.detailBundle.getString("MakerName"));
        bundle.putString("ClassCode", this.detailBundle.getString("ClassCode"));
        bundle.putString("ClassName", this.detailBundle.getString("ClassName"));
        bundle.putString("CarCode", this.detailBundle.getString("CarCode"));
        bundle.putString("CarName", this.detailBundle.getString("CarName"));
        bundle.putString("PriceCode", this.detailBundle.getString("ModelCode"));
        bundle.putString("PriceCodeName", this.detailBundle.getString("ModelName"));
        Intent intent = new Intent(this, UsedCarDetail.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Reads ShopNo, EmpHand, DemoIdx and SupporterYN, which loadCarDetail copies into
     * detailBundle.
     */
    public final void openSellerDetail() {

        Bundle bundle = new Bundle();
        UiUtils.copyMenuArgs(bundle, this.detailBundle);
        bundle.putString("MenuTitle", "판매자 매물조회");
        bundle.putString("DemoNo", this.detailBundle.getString("DemoNo"));
        bundle.putString("ShopNo", this.detailBundle.getString("ShopNo"));
        bundle.putString("EmpHand", this.detailBundle.getString("EmpHand"));
        bundle.putString("DemoIdx", this.detailBundle.getString("DemoIdx"));
        // The same DemoIdx value is sent under both DemoIdx and MobileIdx.
        bundle.putString("MobileIdx", this.detailBundle.getString("DemoIdx"));
        Intent intent;
        // SupporterYN exactly "Y" opens DealerDetail; any other value opens EmpCarList. Both get
        // the same bundle and CLEAR_TOP.
        if (this.detailBundle.getString("SupporterYN").matches("Y")) {
            intent = new Intent(this, DealerDetail.class);
        } else {
            intent = new Intent(this, EmpCarList.class);
        }
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Opens the edit screen for this listing. clickListener calls it only while the listing is not
     * marked sold.
     */
    public final void openMyCarWrite() {

        Bundle bundle = new Bundle();
        UiUtils.copyMenuArgs(bundle, this.detailBundle);
        bundle.putString("MenuTitle", "내차수정");
        bundle.putString("DemoNo", this.detailBundle.getString("DemoNo"));
        bundle.putString("ShopNo", this.detailBundle.getString("ShopNo"));
        bundle.putString("EmpHand", this.detailBundle.getString("EmpHand"));
        Intent intent = new Intent(this, MyCarWrite.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Static, so it works only on what it is passed. It returns 1 after filling detailBundle, 0
     * when the reply has no rows, and -1 on a server error. A JSONException from any missing row
     * key reaches the caller.
     */
    public static int loadCarDetail(CarDetail carDetail) throws JSONException {

        StringBuilder sb = new StringBuilder();
        // The arguments are the userInfo part, then "|:|CarDetail|:|", then DemoNo followed by
        // "|:|".
        ViewUtils.appendAltInfoAndSuffix(carDetail.userInfo, sb, "|:|CarDetail|:|");
        String sArgs = ViewUtils.appendBundleValueWithSuffix(carDetail.detailBundle, "DemoNo", sb, "|:|");
        JSONObject response = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(carDetail, "isp_CarSearchDetail_Q", sArgs));
        if (ViewUtils.jsonValueMatches(response, "errcode", "0")) {
            JSONArray rows = ApiClient.extractRssArray(response);
            // An empty or missing row list leaves detailBundle as it was.
            if (rows == null || rows.length() == 0) {
                return 0;
            }
            // Only the first row is read, even if the reply holds more.
            JSONObject jsonObject = rows.getJSONObject(0);
            carDetail.detailBundle.putString("Img", jsonObject.getString("img"));
            carDetail.detailBundle.putString("Title", jsonObject.getString("title"));
            carDetail.detailBundle.putString("Line1", jsonObject.getString("line1"));
            carDetail.detailBundle.putString("Line2", jsonObject.getString("line2"));
            carDetail.detailBundle.putString("CarPrice", jsonObject.getString("carprice"));
            carDetail.detailBundle.putString("DemoDay", jsonObject.getString("demoday"));
            carDetail.detailBundle.putString("ShopNo", jsonObject.getString("shopno"));
            carDetail.detailBundle.putString("EmpName", jsonObject.getString("empname"));
            carDetail.detailBundle.putString("EmpHand", jsonObject.getString("emphand"));
            carDetail.detailBundle.putString("CacaoID", jsonObject.getString("cacaoid"));
            carDetail.detailBundle.putString("CarNo", jsonObject.getString("carno"));
            carDetail.detailBundle.putString("MakerCode", jsonObject.getString("makercode"));
            carDetail.detailBundle.putString("MakerName", jsonObject.getString("makername"));
            carDetail.detailBundle.putString("ClassCode", jsonObject.getString("classcode"));
            carDetail.detailBundle.putString("ClassName", jsonObject.getString("classname"));
            carDetail.detailBundle.putString("CarCode", jsonObject.getString("carcode"));
            carDetail.detailBundle.putString("CarName", jsonObject.getString("carname"));
            carDetail.detailBundle.putString("ModelCode", jsonObject.getString("modelcode"));
            carDetail.detailBundle.putString("ModelName", jsonObject.getString("modelname"));
            carDetail.detailBundle.putString("DemoAmt", jsonObject.getString("demoamt"));
            // These overwrite any ZZimYN, MemoYN and Memo passed in the launch extras;
            // onCreateOptionsMenu and handleMessage read the updated values.
            carDetail.detailBundle.putString("ZZimYN", jsonObject.getString("zzimyn"));
            carDetail.detailBundle.putString("MemoYN", jsonObject.getString("memoyn"));
            carDetail.detailBundle.putString("Memo", jsonObject.getString("memo"));
            carDetail.detailBundle.putString("DemoGbn", jsonObject.getString("demogbn"));
            // org.json's getInt accepts a number or a numeric string; anything else throws
            // JSONException.
            carDetail.detailBundle.putInt("KBSeq", jsonObject.getInt("kbseq"));
            carDetail.detailBundle.putString("SNSImage", jsonObject.getString("snsimage"));
            carDetail.detailBundle.putString("DealerImgURL", jsonObject.getString("dealerimgurl"));
            carDetail.detailBundle.putString("DemoAmt", jsonObject.getString("demoamt"));
            carDetail.detailBundle.putString("CalvovioNo", jsonObject.getString("danjino"));
            carDetail.detailBundle.putString("CheckNo", jsonObject.getString("checkno"));
            carDetail.detailBundle.putString("DemoIdx", jsonObject.getString("mobileidx"));
            carDetail.detailBundle.putString("SupporterYN", jsonObject.getString("supporteryn"));
            return 1;
        }
        // The server's errmsg is shown as a toast, and -1 makes handleMessage show
        // DIALOG_MESSAGE_901 as well.
        ViewUtils.showTrimmedJsonToast(response, "errmsg", carDetail, Toast.LENGTH_LONG);
        return -1;
    }

    /**
     * A raw AsyncTask; params[0] is the request name and params[1] the argument string. As an
     * inner class it updates this activity's menu items and fragment.
     */
    public class CarActionTask extends AsyncTask {
        public String actionName;
        public String actionValue;

        public CarActionTask(String actionName, String actionValue) {
            this.actionName = actionName;
            this.actionValue = actionValue;
        }

        @Override
        public void onPreExecute() { super.onPreExecute(); }

        @Override
        public Object doInBackground(Object[] params) {

            // The result is -1 when the request throws and 0 when the server refuses a favourite or
            // memo change (its errmsg in ErrMsg); otherwise it is 1. The call logs' replies are
            // not inspected.
            Integer resultCode = 1;
            try {
                JSONObject response = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(CarDetail.this, (String) params[0], (String) params[1]));
                // The regex matches any action name starting with "ZZim" or "Memo", so only those
                // four actions treat a non-"0" errcode as refused.
                if (this.actionName.matches("ZZim.*|Memo.*") && !response.getString("errcode").trim().matches("0")) {
                    CarDetail.this.detailBundle.putString("ErrMsg", response.getString("errmsg"));
                    resultCode = 0;
                }
            } catch (Exception e) {
                resultCode = -1;
            }
            return resultCode;
        }

        @Override
        public void onPostExecute(Object result) {

            Integer resultCode = (Integer) result;
            // Each successful action updates the menu icon and the fragment's arguments, not
            // detailBundle. The option handlers copy those values back with putAll.
            if (resultCode > 0) {
                if (this.actionName.matches("ZZimDelete")) {
                    CarDetail.this.zzimMenuItem.setIcon(R.drawable.ic_action_important);
                    ((CarDetailFragment) CarDetail.this.getSupportFragmentManager().findFragmentById(R.id.container)).arguments.putString("ZZimYN", "N");
                } else if (this.actionName.matches("ZZimSave")) {
                    CarDetail.this.zzimMenuItem.setIcon(R.drawable.ic_action_important_on);
                    ((CarDetailFragment) CarDetail.this.getSupportFragmentManager().findFragmentById(R.id.container)).arguments.putString("ZZimYN", "Y");
                } else if (this.actionName.matches("MemoDelete")) {
                    CarDetail.this.memoMenuItem.setIcon(R.drawable.ic_action_edit);
                    ((CarDetailFragment) CarDetail.this.getSupportFragmentManager().findFragmentById(R.id.container)).arguments.putString("MemoYN", "N");
                    ((CarDetailFragment) CarDetail.this.getSupportFragmentManager().findFragmentById(R.id.container)).arguments.putString("Memo", "");
                } else if (this.actionName.matches("MemoSave")) {
                    CarDetail.this.memoMenuItem.setIcon(R.drawable.ic_action_edit_on);
                    ((CarDetailFragment) CarDetail.this.getSupportFragmentManager().findFragmentById(R.id.container)).arguments.putString("MemoYN", "Y");
                    ((CarDetailFragment) CarDetail.this.getSupportFragmentManager().findFragmentById(R.id.container)).arguments.putString("Memo", this.actionValue);
                } else if (this.actionName.matches("SMSSave")) {
                    // Runs only after the SMS log request succeeds. The share task receives the
                    // seller's number plus the title, share image and DemoNo.
                    new CarDetailFragment.CarDetailShareTask(CarDetail.this.detailBundle.getString("EmpHand")).execute(new String[]{CarDetail.this.detailBundle.getString("Title"), CarDetail.this.detailBundle.getString("SNSImage"), CarDetail.this.detailBundle.getString("DemoNo")});
                } else if (this.actionName.matches("TelSave")) {
                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(ViewUtils.newStringBuilder("tel:").append(CarDetail.this.detailBundle.getString("EmpHand")).toString()));
                    CarDetail.this.startActivity(intent);
                }
            } else if (resultCode < 0) {
                // A thrown request shows the generic DIALOG_MESSAGE_901. A refused favourite or
                // memo change shows the server's ErrMsg.
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, CarDetail.this.detailBundle.getString("MenuTitle"), CarDetail.this, CarDetail.this.detailBundle.getString("MenuColor"));
            } else {
                UiUtils.showAlertDialog(CarDetail.this.detailBundle.getString("ErrMsg"), CarDetail.this.detailBundle.getString("MenuTitle"), CarDetail.this, CarDetail.this.detailBundle.getString("MenuColor"));
            }
            super.onPostExecute(result);
        }
    }

    /**
     * saleStatus is the value saleCallback received: 0 marks the listing sold, 1 puts the ad on
     * hold, 2 starts the ad.
     */
    public class SaleStatusTask extends AsyncTask {
        public int saleStatus;

        public SaleStatusTask(int status) {
            this.saleStatus = status;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] params) {

            // Starts at -1 so that any exception leaves the generic error. errmsg is stored before
            // errcode is parsed: " 0 " gives 0, "3" gives 3, and "abc" throws
            // NumberFormatException, leaving -1.
            int resultCode = -1;
            try {
                JSONObject response = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(CarDetail.this, (String) params[0], (String) params[1]));
                CarDetail.this.detailBundle.putString("ErrMsg", response.getString("errmsg"));
                resultCode = Integer.valueOf(response.getString("errcode").trim());
            } catch (Exception e) {
            }
            return resultCode;
        }

        @Override
        public void onPostExecute(Object result) {

            Integer resultCode = (Integer) result;
            // A negative errcode from the server also lands here and shows the generic message,
            // not ErrMsg.
            if (resultCode < 0) {
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, CarDetail.this.detailBundle.getString("MenuTitle"), CarDetail.this, CarDetail.this.detailBundle.getString("MenuColor"));
            } else if (resultCode == 0) {
                // Success moves the buttons to the next state. 0 makes both read "판매완료", 1 makes
                // the demo button offer "광고시작", and 2 makes it offer "광고보류".
                if (this.saleStatus == 0) {
                    CarDetail.this.myCarSaleButton.setText("판매완료");
                    CarDetail.this.myCarDemoButton.setText("판매완료");
                } else if (this.saleStatus == 1) {
                    CarDetail.this.myCarSaleButton.setText("판매완료");
                    CarDetail.this.myCarDemoButton.setText("광고시작");
                } else if (this.saleStatus == 2) {
                    CarDetail.this.myCarSaleButton.setText("판매완료");
                    CarDetail.this.myCarDemoButton.setText("광고보류");
                }
            } else {
                // A positive errcode shows the server's errmsg stored above.
                UiUtils.showAlertDialog(CarDetail.this.detailBundle.getString("ErrMsg"), CarDetail.this.detailBundle.getString("MenuTitle"), CarDetail.this, CarDetail.this.detailBundle.getString("MenuColor"));

            }
            super.onPostExecute(result);
        }
    }

    public class EstimateSaveTask extends AsyncTask {
        public EstimateSaveTask() {
        }

        @Override
        public void onPreExecute() { super.onPreExecute(); }

        @Override
        public Object doInBackground(Object[] params) {
            // The result is 0 when errcode is not "0" (its errmsg in ErrMsg), -1 when no row came
            // back or parsing throws, and otherwise the trimmed estimateseq.
            Integer resultCode = 0;
            // The request runs before the try; a null response still throws inside the try at
            // getString and becomes -1.
            JSONObject response = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(CarDetail.this, (String) params[0], (String) params[1]));
            try {
                if (response.getString("errcode").trim().matches("0")) {
                    JSONArray estimateSaveArray = ApiClient.extractRssArray(response);
                    if (estimateSaveArray != null && estimateSaveArray.length() != 0) {
                        // For example, estimateseq " 42 " becomes 42 and opens menu "1018" with
                        // "42". A value of "0" would fall into the ErrMsg branch instead.
                        resultCode = Integer.valueOf(estimateSaveArray.getJSONObject(0).getString("estimateseq").trim());
                    } else {
                        return -1;
                    }
                } else {
                    CarDetail.this.detailBundle.putString("ErrMsg", response.getString("errmsg"));
                }
            } catch (Exception e) {
                resultCode = -1;
            }
            return resultCode;
        }

        @Override
        public void onPostExecute(Object result) {
            Integer resultInteger = (Integer) result;
            // Only a positive sequence opens the estimate menu; 0 shows the server's errmsg and -1
            // a generic error message.
            if (resultInteger.intValue() > 0) {
                navigationFragment.launchMenuWithParam("1018", String.valueOf(resultInteger));
            } else if (resultInteger.intValue() < 0) {
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, CarDetail.this.detailBundle.getString("MenuTitle"), CarDetail.this, CarDetail.this.detailBundle.getString("MenuColor"));
            } else {
                UiUtils.showAlertDialog(CarDetail.this.detailBundle.getString("ErrMsg"), CarDetail.this.detailBundle.getString("MenuTitle"), CarDetail.this, CarDetail.this.detailBundle.getString("MenuColor"));
            }
            super.onPostExecute(resultInteger);
        }
    }

    /**
     * Receives the TaggedConfirmDialog answer together with the status that was passed to its
     * constructor.
     */
    public TaggedConfirmDialog.ConfirmCallback saleCallback = new TaggedConfirmDialog.ConfirmCallback() {
        @Override
        public void onResult(Boolean result, int status) {
            // Acts only on a confirmed answer; declining does nothing.
            if (result) {
                String saleStatus = "";
                // Maps the status to the string the server receives: 0 is "판매완료", 1 is "광고보류", 2
                // is "광고시작". Any other status sends an empty string.
                if (status == 0) {
                    saleStatus = "판매완료";
                } else if (status == 1) {
                    saleStatus = "광고보류";
                } else if (status == 2) {
                    saleStatus = "광고시작";
                }
                StringBuilder sb = new StringBuilder();
                ViewUtils.appendInfoAndSuffix(CarDetail.this.userInfo, sb, "|:|");
                // The arguments are the userInfo part with "|:|", then DemoNo, then the status
                // string, each followed by "|:|".
                String sArgs = sb.append(CarDetail.this.detailBundle.getString("DemoNo")).append("|:|").append(saleStatus).append("|:|").toString();
                // The numeric status goes with the task, so onPostExecute can pick the button
                // texts without reading the status string back.
                CarDetail.this.new SaleStatusTask(status).execute("isp_DemoMasterModify_A", sArgs);
            }
        }
        // Closing the confirm dialog without an answer changes nothing.
        @Override
        public void onClose() {
        }
    };
}
