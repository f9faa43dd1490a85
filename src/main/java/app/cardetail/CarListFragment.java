/*
 * Shows a paged list of cars for the search filters in the fragment arguments, with a slide-in
 * action panel for the tapped row and a detail screen on row click. onCreateView wires the views
 * and starts CarDetailFirstLoadTask on a new thread. loadCars builds a "|:|"-delimited request
 * from the arguments and posts the parsed rows to ListUpdateHandler. The handler reads a message's
 * arg1 with the same sign rule as loadCars' result and refreshes the list, footer and counter
 * buttons. Row actions (zzim, memo, SMS, call) go through CarActionTask, which changes a row's
 * flags and the counts kept in args only after its request returns. The static activity, pageNo
 * and hasMore fields are shared by the static tasks, the handler and loadCars, so activity has to
 * be set in onCreateView before any of them run.
 */
package app.cardetail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.areasearch.CalvovioSearch;
import com.syvanor.mcarman.carsearch.CarDetail;
import com.syvanor.mcarman.carsearch.CarList;
import com.syvanor.mcarman.common.WebCommon;
import com.syvanor.mcarman.kbcar.KBCarList;
import com.syvanor.mcarman.usedcarprice.UsedCarDetail;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarListFragment extends Fragment {
    /**
     * Static, so the static tasks and the handler can reach the host activity without a fragment
     * reference; onCreateView assigns it and every network call and Toast here reads it.
     */
    public static AppCompatActivity activity;

    public Dialog dialog;
    public LayoutInflater dialogInflater;
    public View dialogView;

    public Bundle args = new Bundle();
    public PrefsStore userSession = null;
    /**
     * Static page counter shared with loadCars and the handler: loadCars increments it before each
     * non-first request, and the handler treats pageNo == 1 as the first page when deciding
     * whether to clear rows or reattach the adapter.
     */
    public static int pageNo = 1;
    /**
     * Set by loadCars from the first row's currpage and lastpage; the handler shows the "more"
     * footer only while it is true.
     */
    public static boolean hasMore;

    /**
     * Rows backing carAdapter; an index into this list is what selectedPos, item view tags and the
     * detail screen's request code all refer to.
     */
    public ArrayList<CarItem> cars = null;
    public CarListAdapter carAdapter;
    public ListView carListView;
    public View headerView;
    public View footerView;

    /**
     * Created with the fragment, so it runs posted work on the thread that built the fragment;
     * loadCars posts row additions here from its background thread.
     */
    public final ListUpdateHandler handler = new ListUpdateHandler(this);
    public Runnable backgroundTask;

    public RequestManager imageLoader;

    /**
     * Index of the row whose action panel is open; every help-panel button acts on
     * cars.get(selectedPos), so it must be set by itemClickListener before those buttons are used.
     */
    public int selectedPos = 0;
    public LinearLayout emptyLayout;
    public LinearLayout carNameLayout;
    public TextView countText;
    public ImageButton searchButton;
    public Button zzimButton, memoButton, telButton, smsButton;

    public LinearLayout helpLayout;
    public TextView helpCarNameText;
    public ImageButton helpCloseButton;
    public Button helpZzimButton, helpMemoButton, helpUsedPriceButton, helpMoveAmtButton, helpSmsButton, helpTelButton;

    public Animation slideInAnimation, slideOutAnimation;

    public ImageButton dialogCloseButton;
    public Button dialogCancelButton, dialogConfirmButton;

    /**
     * Total car count from the first row of the last response, shown in countText for some Country
     * values.
     */
    public int demoCount = 0;
    public ImageButton goButton;

    /**
     * One listener for all the fragment's buttons; it tells them apart by comparing view ids, so
     * each button needs a distinct id.
     */
    public OnClickListener buttonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == searchButton.getId()) {
                // Cycles the adapter layout 0 → 1 → 2 → 0; layout 1 has no divider, the others a
                // 1px divider, and the button icon shows the next step.
                if (carAdapter.layoutType == 0) {
                    carAdapter.layoutType = 1;
                    carListView.setDividerHeight(0);

                    // The same four Country values that get the "2" icon set in onCreateView keep
                    // that icon set here, so the button style stays consistent while cycling.
                    if (args.getString("Country").matches("단지")
                            || args.getString("Country").matches("상사")
                            || args.getString("Country").matches("지역")
                            || args.getString("Country").matches("테마")) {
                        searchButton.setImageResource(R.drawable.ic_carlist_gallery2);
                    } else {
                        searchButton.setImageResource(R.drawable.ic_carlist_gallery);
                    }
                } else if (carAdapter.layoutType == 1) {
                    carAdapter.layoutType = 2;
                    carListView.setDividerHeight(1);

                    if (args.getString("Country").matches("단지")
                            || args.getString("Country").matches("상사")
                            || args.getString("Country").matches("지역")
                            || args.getString("Country").matches("테마")) {
                        searchButton.setImageResource(R.drawable.ic_carlist_text2);
                    } else {
                        searchButton.setImageResource(R.drawable.ic_carlist_text);
                    }
                } else {
                    carAdapter.layoutType = 0;
                    carListView.setDividerHeight(1);

                    if (args.getString("Country").matches("단지")
                            || args.getString("Country").matches("상사")
                            || args.getString("Country").matches("지역")
                            || args.getString("Country").matches("테마")) {
                        searchButton.setImageResource(R.drawable.ic_carlist_list2);
                    } else {
                        searchButton.setImageResource(R.drawable.ic_carlist_list);
                    }
                }

                // Detaching and reattaching the adapter makes the ListView drop its recycled row
                // views, which were inflated for the old layoutType.
                carListView.setAdapter(null);
                carListView.setAdapter(carAdapter);

                carAdapter.notifyDataSetChanged();
            } else if (v.getId() == helpCloseButton.getId() || v.getId() == helpLayout.getId()) {
                // The slide-out animation is started before hiding; the panel is set GONE straight
                // away, so its layout space is released at once.
                helpLayout.startAnimation(slideOutAnimation);
                helpLayout.setVisibility(View.GONE);
            } else if (v.getId() == helpZzimButton.getId()) {
                // Zzim dialog: Cancel removes the zzim and Confirm saves it, each through
                // CarActionTask, which changes the row only if the request does not throw.
                dialog = new Dialog(activity, R.style.myDialog);
                dialogInflater = LayoutInflater.from(activity);
                dialogView = dialogInflater.inflate(R.layout.co_dialogzzim, null);
                dialog.setContentView(dialogView);

                ViewUtils.setViewBackgroundFromBundle(args, "MenuColor", dialogView);

                TextView title = (TextView) dialogView.findViewById(R.id.textview_CoDialog_Title);
                ViewUtils.setTextColorFromBundle(args, "MenuColor", title);

                ((TextView) dialogView.findViewById(R.id.textview_CoDialog_Title)).setText("관심차량");
                ((TextView) dialogView.findViewById(R.id.textview_CoDialog_CarName)).setText(cars.get(selectedPos).car1);
                ((TextView) dialogView.findViewById(R.id.textview_CoDialog_Line1)).setText(cars.get(selectedPos).car2);
                ((TextView) dialogView.findViewById(R.id.textview_CoDialog_CarPrice)).setText(cars.get(selectedPos).carPrice);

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

                        StringBuilder dataBuilder = new StringBuilder();

                        // Payload is the user info from ViewUtils, the action code, then the row's
                        // demoNo, each ended by "|:|"; the delete and save requests differ only in
                        // the procedure name.
                        ViewUtils.appendAltInfoAndSuffix(userSession, dataBuilder, "|:|101001|:|");
                        String data = ViewUtils.appendTwoAndGet(dataBuilder, cars.get(selectedPos).demoNo, "|:|");

                        // The task is given selectedPos as it is now, so a later tap on another
                        // row does not change which row this result updates.
                        new CarActionTask(selectedPos, "ZZimDelete", "").execute(new String[]{"isp_MobileCarDelete_A", data});


                        dialog.cancel();

                    }
                });

                dialogConfirmButton = (Button) dialogView.findViewById(R.id.button_CoDialog_Confirm);
                dialogConfirmButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        StringBuilder dataBuilder = new StringBuilder();

                        ViewUtils.appendAltInfoAndSuffix(userSession, dataBuilder, "|:|101001|:|");
                        String data = ViewUtils.appendTwoAndGet(dataBuilder, cars.get(selectedPos).demoNo, "|:|");

                        new CarActionTask(selectedPos, "ZZimSave", "").execute(new String[]{"isp_MobileCarSave_A", data});

                        dialog.cancel();

                    }
                });

                dialog.show();
            } else if (v.getId() == helpMemoButton.getId()) {
                // Memo dialog: prefilled with the row's current memo; Cancel deletes the memo and
                // Confirm saves the edited text.
                dialog = new Dialog(activity, R.style.myDialog);
                dialogInflater = LayoutInflater.from(activity);
                dialogView = dialogInflater.inflate(R.layout.co_dialogmemo, null);
                dialog.setContentView(dialogView);

                ViewUtils.setViewBackgroundFromBundle(args, "MenuColor", dialogView);

                TextView title = (TextView) dialogView.findViewById(R.id.textview_CoDialog_Title);
                ViewUtils.setTextColorFromBundle(args, "MenuColor", title);

                ((TextView) dialogView.findViewById(R.id.textview_CoDialog_Title)).setText("메모");
                ((TextView) dialogView.findViewById(R.id.textview_CoDialog_CarName)).setText(cars.get(selectedPos).car1);
                ((TextView) dialogView.findViewById(R.id.textview_CoDialog_Line1)).setText(cars.get(selectedPos).car2);
                ((TextView) dialogView.findViewById(R.id.textview_CoDialog_CarPrice)).setText(cars.get(selectedPos).carPrice);
                ((EditText) dialogView.findViewById(R.id.edittext_CoDialog_Memo)).setText(cars.get(selectedPos).memo);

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

                        StringBuilder dataBuilder = new StringBuilder();

                        ViewUtils.appendAltInfoAndSuffix(userSession, dataBuilder, "|:|101002|:|");
                        String data = ViewUtils.appendTwoAndGet(dataBuilder, cars.get(selectedPos).demoNo, "|:|");

                        new CarActionTask(selectedPos, "MemoDelete", "").execute(new String[]{"isp_MobileCarDelete_A", data});


                        dialog.cancel();

                    }
                });

                dialogConfirmButton = (Button) dialogView.findViewById(R.id.button_CoDialog_Confirm);
                dialogConfirmButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        StringBuilder dataBuilder = new StringBuilder();

                        ViewUtils.appendAltInfoAndSuffix(userSession, dataBuilder, "|:|101002|:|");
                        // Here demoNo is appended by hand because the memo text still follows it;
                        // the payload ends "demoNo|:|memo text|:|".
                        dataBuilder.append(cars.get(selectedPos).demoNo).append("|:|");
                        String data = ViewUtils.appendEditTextValue((EditText) dialogView.findViewById(R.id.edittext_CoDialog_Memo), dataBuilder, "|:|");

                        // The same text also goes to the task, which stores it in the row's memo
                        // field only after the save request returns.
                        new CarActionTask(selectedPos, "MemoSave", ((EditText) dialogView.findViewById(R.id.edittext_CoDialog_Memo)).getText().toString()).execute(new String[]{"isp_MobileCarSave_A", data});


                        dialog.cancel();

                    }
                });

                dialog.show();
            } else if (v.getId() == helpSmsButton.getId()) {
                // SMS records the contact on the server first; CarActionTask then fetches the
                // share text and opens the SMS composer.
                StringBuilder dataBuilder = new StringBuilder();

                ViewUtils.appendAltInfoAndSuffix(userSession, dataBuilder, "|:|101005|:|");
                String data = ViewUtils.appendTwoAndGet(dataBuilder, cars.get(selectedPos).demoNo, "|:|");

                new CarActionTask(selectedPos, "SMSSave", "").execute(new String[]{"isp_MobileCarSave_A", data});
            } else if (v.getId() == helpTelButton.getId()) {
                // Tel records the call on the server first; CarActionTask then opens the dialer
                // with the row's empPhone.
                StringBuilder dataBuilder = new StringBuilder();

                ViewUtils.appendAltInfoAndSuffix(userSession, dataBuilder, "|:|101004|:|");
                String data = ViewUtils.appendTwoAndGet(dataBuilder, cars.get(selectedPos).demoNo, "|:|");

                new CarActionTask(selectedPos, "TelSave", "").execute(new String[]{"isp_MobileCarSave_A", data});
            } else if ((v.getId() == zzimButton.getId()) || (v.getId() == memoButton.getId())
                    || (v.getId() == telButton.getId()) || (v.getId() == smsButton.getId())) {

                // The four counter buttons open the same navigation menu; the call is made only
                // for the three activity types checked here, and any other host does nothing.
                if (activity instanceof CarList) {
                    ((CarList) activity).navigationFragment.openMenu("1024");
                } else if (activity instanceof CalvovioSearch) {
                    ((CalvovioSearch) activity).navigationFragment.openMenu("1024");
                } else if (activity instanceof KBCarList) {
                    ((KBCarList) activity).navigationFragment.openMenu("1024");
                }
            } else if (v.getId() == helpUsedPriceButton.getId()) {
                // Copies selectedPos so every value put below comes from the same row.
                int pos = selectedPos;

                // This local args shadows the field; the fragment's own Bundle is reached as
                // CarListFragment.this.args and is left unchanged.
                Bundle args = new Bundle();
                ViewUtils.mergeBundlesAndPut(args, CarListFragment.this.args, "MenuTitle", "시세확인", "MakerCode", "0");
                args.putString("MakerName", cars.get(pos).car1);
                args.putString("ClassCode", "");
                args.putString("ClassName", "");
                args.putString("CarCode", cars.get(pos).demoNo);
                args.putString("CarName", "");
                args.putString("PriceCode", "");
                args.putString("PriceCodeName", "");

                Intent intent = new Intent(getActivity(), UsedCarDetail.class);
                intent.putExtras(args);
                startActivity(intent);
            } else if (v.getId() == helpMoveAmtButton.getId()) {
                int pos = selectedPos;

                // Only a logged-in session with that app kind creates an estimate; all others open
                // the web page for the transfer cost.
                if (userSession.getLoginYn().matches("Y")
                        && userSession.getAppKind().matches("00004000")) {
                    // EstimateSaveTask.onPostExecute casts activity to CarList, so the task is
                    // started only from that host.
                    if (activity instanceof CarList) {
                        StringBuilder dataBuilder = new StringBuilder();

                        ViewUtils.appendInfoAndSuffix(userSession, dataBuilder, "|:|");
                        ViewUtils.appendAltInfoAndSuffix(userSession, dataBuilder, "|:||:|");
                        String data = ViewUtils.appendTwoAndGet(dataBuilder, cars.get(pos).demoNo, "|:|");
                        new EstimateSaveTask(null).execute(new String[]{"isp_MobileEstimateImsiSave_A", data});
                    }
                } else {
                    Bundle args = new Bundle();
                    ViewUtils.mergeBundlesAndPut(args, CarListFragment.this.args, "MenuTitle", "이전비용", "Title", "이전비용");
                    args.putString("DemoNo", cars.get(pos).demoNo);
                    // DemoAmt is the price text made numeric for the web page: "1500만원" becomes
                    // "1500", and a price shown as "상담" becomes "0".
                    args.putString("DemoAmt", cars.get(pos).carPrice.replace("만원", "").replace("", "").replace("상담", "0"));

                    Intent intent = new Intent(activity, WebCommon.class);
                    intent.putExtras(args);
                    startActivity(intent);
                }
            } else if (v.getId() == goButton.getId()) {
                // Header "go" button in the Country list that shows a header: opens a fixed page
                // in WebCommon with the current menu arguments.
                Bundle args = new Bundle();
                ViewUtils.mergeBundlesAndPut(args, CarListFragment.this.args, "MenuTitle", "안심중고차", "Title", "안심중고차");
                args.putString("URL", "http://m.partner.example/jsp/branch_info.jsp");

                Intent intent = new Intent(activity, WebCommon.class);
                intent.putExtras(args);
                startActivity(intent);
            }

        }
    };

    /**
     * Rows call this with their view; the tag must be the Integer row index set by the adapter.
     */
    public CarListAdapter.ItemClickListener itemClickListener = new CarListAdapter.ItemClickListener() {
        @Override
        public void onClick(View v) {
            selectedPos = (Integer) v.getTag();

            // VISIBLE is set before the animation starts, since an animation on a GONE view is not
            // shown.
            helpLayout.setVisibility(View.VISIBLE);
            helpLayout.startAnimation(slideInAnimation);

            helpCarNameText.setText(cars.get(selectedPos).car1);

            // The panel icons reflect the row's flags as they are now; CarActionTask updates them
            // again after a save or delete.
            if (cars.get(selectedPos).zzimYn.matches("Y")) {
                helpZzimButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_important_large_on, 0, 0);
            } else {
                helpZzimButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_important_large, 0, 0);
            }

            if (cars.get(selectedPos).memoYn.matches("Y")) {
                helpMemoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_edit_large_on, 0, 0);
            } else {
                helpMemoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_edit_large, 0, 0);
            }

            // Same session test as the click branch, so the label matches the action the button
            // will take.
            if (userSession.getLoginYn().matches("Y")
                    && userSession.getAppKind().matches("00004000")) {
                helpMoveAmtButton.setText("모바일견적서");
            } else {
                helpMoveAmtButton.setText("이전등록비용");
            }
        }
    };

    /**
     * Static, so it holds no fragment reference and reaches the host only through the static
     * activity field.
     */
    public static class EstimateSaveTask extends AsyncTask {
        public EstimateSaveTask(Object o) {

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] params) {
            int result = 0;


            // params[0] is the stored procedure name and params[1] the "|:|" payload.
            JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, ((String[]) params)[0], ((String[]) params)[1]));

            try {

                // A non-zero errcode leaves result at 0, so nothing is shown; a missing key or
                // unparsable estimateseq throws and is mapped to -1 below.
                if (json.getString("errcode").trim().matches("0")) {
                    JSONArray rssArray = ApiClient.extractRssArray(json);

                    if (rssArray == null || rssArray.length() == 0) {
                        result = 0;
                    } else {
                        result = Integer.valueOf(rssArray.getJSONObject(0).getString("estimateseq").trim());
                    }

                }

            } catch (Exception e) {
                // Any failure, including an unreadable response, becomes -1 so onPostExecute shows
                // the generic error Toast.
                result = -1;
            }

            return Integer.valueOf(result);
        }

        @Override
        public void onPostExecute(Object result) {
            // A positive sequence number opens menu "1018" with that number as its parameter; 0
            // (no row or non-zero errcode) does nothing.
            if ((Integer) result > 0) {
                ((CarList) activity).navigationFragment.launchMenuWithParam("1018", String.valueOf(result));
            } else if ((Integer) result < 0) {
                Toast.makeText(activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(result);
        }

    }

    /**
     * Inner (non-static) class because onPostExecute updates the fragment's rows, args counts and
     * buttons.
     */
    public class CarActionTask extends AsyncTask {
        public int position;
        public String action;
        public String memoText;

        public CarActionTask(int position, String action, String memoText) {
            this.position = position;
            this.action = action;
            this.memoText = memoText;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] params) {
            int result = 0;

            String procName = ((String[]) params)[0];
            String input = ((String[]) params)[1];

            try {
                // The response body is not read: any request that returns without an exception
                // counts as success (1), and a thrown exception as failure (-1).
                ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, procName, input));
                result = 1;
            } catch (Exception e) {
                result = -1;
            }

            return Integer.valueOf(result);
        }

        @Override
        public void onPostExecute(Object result) {
            // Counts change only on a real flag change, so repeats do not double count: with
            // ZZimCnt 3 and zzimYn "N", a save makes 4 and "Y"; a second save keeps 4.
            if ((Integer) result > 0) {
                if (action.matches("ZZimDelete")) {
                    if (cars.get(position).zzimYn.matches("Y")) {
                        args.putInt("ZZimCnt", args.getInt("ZZimCnt") - 1);
                        ViewUtils.setButtonTextFromBundle(args, "ZZimCnt", zzimButton);

                        cars.get(position).zzimYn = "N";

                        helpZzimButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_important_large, 0, 0);
                    }
                } else if (action.matches("ZZimSave")) {
                    if (cars.get(position).zzimYn.matches("N")) {
                        args.putInt("ZZimCnt", args.getInt("ZZimCnt") + 1);
                        ViewUtils.setButtonTextFromBundle(args, "ZZimCnt", zzimButton);

                        cars.get(position).zzimYn = "Y";

                        helpZzimButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_important_large_on, 0, 0);
                    }
                } else if (action.matches("MemoDelete")) {
                    if (cars.get(position).memoYn.matches("Y")) {
                        args.putInt("MemoCnt", args.getInt("MemoCnt") - 1);
                        ViewUtils.setButtonTextFromBundle(args, "MemoCnt", memoButton);

                        cars.get(position).memoYn = "N";
                        cars.get(position).memo = "";

                        helpMemoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_edit_large, 0, 0);
                    }
                } else if (action.matches("MemoSave")) {

                    if (cars.get(position).memoYn.matches("N")) {
                        args.putInt("MemoCnt", args.getInt("MemoCnt") + 1);
                        ViewUtils.setButtonTextFromBundle(args, "MemoCnt", memoButton);

                        cars.get(position).memoYn = "Y";

                        helpMemoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_edit_large_on, 0, 0);
                    }

                    // Outside the flag check, so editing an existing memo still replaces the
                    // stored text even though MemoCnt stays the same.
                    cars.get(position).memo = memoText;
                } else if (action.matches("SMSSave")) {
                    if (cars.get(position).smsYn.matches("N")) {
                        args.putInt("SMSCnt", args.getInt("SMSCnt") + 1);
                        ViewUtils.setButtonTextFromBundle(args, "SMSCnt", smsButton);

                        cars.get(position).smsYn = "Y";
                    }
                } else if (action.matches("TelSave")) {
                    if (cars.get(position).telYn.matches("N")) {
                        args.putInt("TelCnt", args.getInt("TelCnt") + 1);
                        ViewUtils.setButtonTextFromBundle(args, "TelCnt", telButton);

                        cars.get(position).telYn = "Y";
                    }
                }

                // Redraws rows so list icons follow the changed flags.
                carAdapter.notifyDataSetChanged();

                // The follow-up step runs only after the server recorded the action; on failure
                // neither the SMS nor the dialer opens.
                if (action.matches("SMSSave")) {
                    String carName = cars.get(position).car1;
                    String imagePath = cars.get(position).carImage;
                    String demoNo = cars.get(position).demoNo;
                    String phoneNumber = cars.get(position).empPhone;

                    new ShareSmsTask(phoneNumber).execute(new String[]{carName, imagePath, demoNo});
                } else if (action.matches("TelSave")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(new StringBuilder("tel:").append(cars.get(position).empPhone).toString()));
                    startActivity(intent);
                }


            } else {
                // Failure leaves the row's flags and all counts as they were.
                Toast.makeText(activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(result);
        }

    }

    /**
     * Static; phone is captured at construction because the task has no way back to the row.
     */
    public static class ShareSmsTask extends AsyncTask {
        public String phone;

        public ShareSmsTask(String p) {
            phone = p;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] params) {
            // Stays empty when there is no row or anything throws, which onPostExecute takes as
            // "do not send".
            String result = "";
            ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();

            nvp.add(new BasicNameValuePair("ShareGbn", "Demo"));
            nvp.add(new BasicNameValuePair("Title", "엠카맨상담신청"));
            nvp.add(new BasicNameValuePair("CarName", ((String[]) params)[0]));
            nvp.add(new BasicNameValuePair("SNSImage", ((String[]) params)[1]));
            nvp.add(new BasicNameValuePair("DemoNo", ((String[]) params)[2]));
            nvp.add(new BasicNameValuePair("SendGbn", "SMS"));

            // Sends the car name, image path and demoNo to the share endpoint and reads the
            // message text from the first row's "result".
            JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildUri(activity, "v5/share/share_json.asp", nvp));


            try {

                JSONArray rssArray = ApiClient.extractRssArray(json);

                if (rssArray != null && rssArray.length() != 0) {

                    JSONObject object = rssArray.getJSONObject(0);

                    result = object.getString("result").trim();

                }

            } catch (Exception e) {
            }

            return result;
        }

        @Override
        public void onPostExecute(Object result) {

            // An empty result skips the SMS; otherwise the composer opens addressed to phone with
            // the server text as its body.
            if (!((String) result).matches("")) {
                Intent msg = new Intent(Intent.ACTION_SENDTO, Uri.parse(new StringBuilder("sms:").append(phone).toString()));
                msg.putExtra("sms_body", (String) result);
                activity.startActivity(msg);
            }

            super.onPostExecute(result);
        }

    }

    /**
     * Holds the fragment weakly so a queued message does not keep a destroyed fragment alive;
     * messages arriving after it is collected are dropped.
     */
    public static class ListUpdateHandler extends Handler {
        public final WeakReference<CarListFragment> fragmentRef;

        public ListUpdateHandler(CarListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // All view work is skipped when the fragment is already gone, but that also skips
            // dismissing the progress dialog.
            CarListFragment fragment = fragmentRef.get();

            if (fragment != null) {
                // Progress is dismissed for every outcome, before any branch.
                UiUtils.dismissProgressDelayed();
                if (msg.arg1 < 0) {
                    // A failed later page keeps the rows already loaded.
                    if (pageNo == 1) {
                        fragment.cars.clear();
                        fragment.carAdapter.notifyDataSetChanged();
                    }

                    Toast.makeText(CarListFragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                } else if (msg.arg1 == 0) {
                    // An empty later page keeps the rows already loaded.
                    if (pageNo == 1) {
                        fragment.cars.clear();
                        fragment.carAdapter.notifyDataSetChanged();

                        fragment.emptyLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    fragment.emptyLayout.setVisibility(View.GONE);

                    // INVISIBLE rather than GONE keeps the footer's height, so the list length
                    // does not jump when the last page arrives.
                    fragment.footerView.setVisibility((hasMore ? View.VISIBLE : View.INVISIBLE));

                    // On the first page the adapter is attached again, which resets the list to
                    // its top; later pages keep the scroll position.
                    if (pageNo == 1) {
                        fragment.carListView.setAdapter(fragment.carAdapter);
                    }

                    fragment.carAdapter.notifyDataSetChanged();

                    // NumberFormat groups digits by locale, so a demoCount of 12345 reads "12,345"
                    // in an English locale inside the label.
                    if (fragment.args.getString("Country").matches("지역")
                            || fragment.args.getString("Country").matches("단지")
                            || fragment.args.getString("Country").matches("상사")
                            || fragment.args.getString("Country").matches("테마")
                            || fragment.args.getString("Country").matches("안심")) {
                        NumberFormat nf = NumberFormat.getNumberInstance();

                        fragment.countText.setText(
                                ViewUtils.appendFormattedLong(nf, fragment.demoCount
                                        , ViewUtils.newStringBuilder("총 "), "대"));
                    }

                    // The counts were put into args by loadCars from the first row, so the four
                    // buttons show the server's totals after each load.
                    ViewUtils.setButtonTextFromBundle(fragment.args, "ZZimCnt", fragment.zzimButton);
                    ViewUtils.setButtonTextFromBundle(fragment.args, "MemoCnt", fragment.memoButton);
                    ViewUtils.setButtonTextFromBundle(fragment.args, "TelCnt", fragment.telButton);
                    ViewUtils.setButtonTextFromBundle(fragment.args, "SMSCnt", fragment.smsButton);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the empty Bundle from the field initializer; every later read of args uses the
        // fragment arguments, and many calls need "Country", "MenuColor" and the code keys
        // present.
        args = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cs_carlistfragment, container, false);

        // Sets the static activity first, since the tasks, the handler and the PrefsStore built
        // next depend on it.
        Toolbar toolbar = (Toolbar) (CarListFragment.activity = (AppCompatActivity) getActivity()).findViewById(R.id.toolbar);

        userSession = new PrefsStore(CarListFragment.activity.getApplicationContext());
        imageLoader = Glide.with(this);

        emptyLayout = (LinearLayout) view.findViewById(R.id.linearlayout_CarListFragment_Empty);

        carNameLayout = (LinearLayout) view.findViewById(R.id.linearlayout_CarListFragment_CarName);

        countText = (TextView) view.findViewById(R.id.textview_CarListFragment_CarName);
        searchButton = (ImageButton) view.findViewById(R.id.button_CarListFragment_Search);
        searchButton.setOnClickListener(buttonClickListener);

        // For these four Country values the title bar is white with a larger, menu-coloured count
        // text; for others the bar takes MenuColor as a colour string like "#RRGGBB".
        if (args.getString("Country").matches("지역")
                || args.getString("Country").matches("단지")
                || args.getString("Country").matches("상사")
                || args.getString("Country").matches("테마")) {
            searchButton.setImageResource(R.drawable.ic_carlist_list2);
            carNameLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            countText.setTextSize(20);
            ViewUtils.setTextColorFromBundle(args, "MenuColor", countText);
        } else {
            carNameLayout.setBackgroundColor(Color.parseColor(args.getString("MenuColor")));
        }

        // Builds a breadcrumb title from the names whose codes are set, joined by "＞", stopping at
        // the first empty code: MakerCode "A", ClassCode "B", CarCode "" gives
        // MakerName＞ClassName.
        String carName = "";

        if (args.getString("Country").matches("지역")
                || args.getString("Country").matches("단지")
                || args.getString("Country").matches("상사")
                || args.getString("Country").matches("테마")) {
            carName = "";
        } else if (args.getString("Country").matches("화물")) {
            // Cargo lists use the category names instead; CatName is added only when CatTopCode is
            // also set.
            if (!args.getString("CatTopCode").matches("")) {
                carName = ViewUtils.appendBundleValue(args, "CatTopName", ViewUtils.newStringBuilder(carName));
                if (!args.getString("CatCode").matches("")) {
                    carName = ViewUtils.appendBundleValue(args, "CatName", ViewUtils.buildTwoStrings(carName, "＞"));
                }
            }
        } else if (args.getString("Country").matches("안심")) {
            carName = "안심차량";
        } else if (args.getString("Country").matches("동급매물")) {
            carName = args.getString("ModelName");
        } else if (!args.getString("MakerCode").matches("")) {
            carName = ViewUtils.appendBundleValue(args, "MakerName", ViewUtils.newStringBuilder(carName));
            if (!args.getString("ClassCode").matches("")) {
                carName = ViewUtils.appendBundleValue(args, "ClassName", ViewUtils.buildTwoStrings(carName, "＞"));
                if (!args.getString("CarCode").matches("")) {
                    carName = ViewUtils.appendBundleValue(args, "CarName", ViewUtils.buildTwoStrings(carName, "＞"));
                    if (!args.getString("ModelCode").matches("")) {
                        carName = ViewUtils.appendBundleValue(args, "ModelName", ViewUtils.buildTwoStrings(carName, "＞"));
                        if (!args.getString("GradeCode").matches("")) {
                            carName = ViewUtils.appendBundleValue(args, "GradeName", ViewUtils.buildTwoStrings(carName, "＞"));
                        }
                    }
                }
            }
        }

        countText.setText(carName);

        // Created empty here and shared by reference with the adapter, so the handler's addAll and
        // clear show up after notifyDataSetChanged.
        cars = new ArrayList<CarItem>();
        carAdapter = new CarListAdapter(CarListFragment.activity, cars, imageLoader);
        carAdapter.itemClickListener = itemClickListener;

        carListView = (ListView) view.findViewById(R.id.carlist);
        // Semi-transparent grey divider (alpha 0x99); layout type 1 hides it by setting height 0.
        carListView.setDivider(new ColorDrawable(0x99a0a0a0));
        carListView.setDividerHeight(1);

        // Only this Country value gets a header, so getHeaderViewsCount is 0 or 1 in the item
        // click handler.
        if (args.getString("Country").matches("안심")) {
            headerView = getActivity().getLayoutInflater().inflate(R.layout.kc_listheader, null);
            goButton = (ImageButton) headerView.findViewById(R.id.imagebutton_ListHeader_Go);
            goButton.setOnClickListener(buttonClickListener);
            // Consumes header taps so they do not reach the item click listener.
            headerView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            carListView.addHeaderView(headerView);
        }

        footerView = getActivity().getLayoutInflater().inflate(R.layout.co_listfooter, null);

        // A footer tap loads the next page on a new thread; the footer is visible only while
        // hasMore is true.
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundTask = new CarDetailReloadTask(CarListFragment.this);
                new Thread(null, backgroundTask, "viewCarList_Background").start();
                UiUtils.showProgress(CarListFragment.activity);
            }
        });

        carListView.addFooterView(footerView);

        carListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // ListView positions count the header: with the header present, tapping the first
                // car gives 1, and subtracting makes it index 0.
                position -= carListView.getHeaderViewsCount();

                Bundle args = new Bundle();
                UiUtils.copyMenuArgs(args, CarListFragment.this.args);
                args.putString("MenuTitle", "상세보기");
                args.putString("DemoNo", cars.get(position).demoNo);

                Intent intent = new Intent(getActivity(), CarDetail.class);
                intent.putExtras(args);
                // The row index is passed as the request code so onActivityResult can find the
                // same row.
                startActivityForResult(intent, position);

            }
        });


        zzimButton = (Button) view.findViewById(R.id.button_CarListFragment_ZZim);
        memoButton = (Button) view.findViewById(R.id.button_CarListFragment_Memo);
        telButton = (Button) view.findViewById(R.id.button_CarListFragment_Tel);
        smsButton = (Button) view.findViewById(R.id.button_CarListFragment_SMS);
        zzimButton.setOnClickListener(buttonClickListener);
        memoButton.setOnClickListener(buttonClickListener);
        telButton.setOnClickListener(buttonClickListener);
        smsButton.setOnClickListener(buttonClickListener);

        helpLayout = (LinearLayout) view.findViewById(R.id.linearlayout_CarListFragment_Help);
        helpCarNameText = (TextView) view.findViewById(R.id.textview_CarListFragment_HelpCarName);
        helpCloseButton = (ImageButton) view.findViewById(R.id.imagebutton_CarListFragment_HelpClose);
        helpZzimButton = (Button) view.findViewById(R.id.button_CarListFragment_HelpZZim);
        helpMemoButton = (Button) view.findViewById(R.id.button_CarListFragment_HelpMemo);
        helpUsedPriceButton = (Button) view.findViewById(R.id.button_CarListFragment_HelpUsedPrice);
        helpMoveAmtButton = (Button) view.findViewById(R.id.button_CarListFragment_HelpMoveAmt);
        helpSmsButton = (Button) view.findViewById(R.id.button_CarListFragment_HelpSMS);
        helpTelButton = (Button) view.findViewById(R.id.button_CarListFragment_HelpTel);
        // Tapping the panel background closes it too, handled by the same help-close branch.
        helpLayout.setOnClickListener(buttonClickListener);
        helpCloseButton.setOnClickListener(buttonClickListener);
        helpZzimButton.setOnClickListener(buttonClickListener);
        helpMemoButton.setOnClickListener(buttonClickListener);
        helpUsedPriceButton.setOnClickListener(buttonClickListener);
        helpMoveAmtButton.setOnClickListener(buttonClickListener);
        helpSmsButton.setOnClickListener(buttonClickListener);
        helpTelButton.setOnClickListener(buttonClickListener);
        ViewUtils.setTextColorFromBundle(args, "MenuColor", helpCarNameText);

        // Loaded once and reused on each open and close of the help panel.
        slideInAnimation = AnimationUtils.loadAnimation(CarListFragment.activity.getApplicationContext(), R.anim.slide_topin);
        slideOutAnimation = AnimationUtils.loadAnimation(CarListFragment.activity.getApplicationContext(), R.anim.slide_topout);

        // Empties the list before the first load so a recreated view does not show stale rows.
        cars.clear();
        carAdapter.notifyDataSetChanged();

        // The first page loads on its own thread with a progress dialog; the handler dismisses the
        // dialog when the result message arrives.
        backgroundTask = new CarDetailFirstLoadTask(this);
        new Thread(null, backgroundTask, "viewCarList_Background").start();
        UiUtils.showProgress(CarListFragment.activity);

        return view;
    }

    // Returns the number of cars added, 0 when none, -1 on a server error.
    public static int loadCars(CarListFragment fragment, boolean first) throws JSONException {
        // The first load keeps pageNo as it is; every reload asks for the next page, e.g. 1 → 2.
        if (!first) {
            pageNo++;
        }

        // When only the top category is chosen (CatCode null or empty, CatTopCode set), CatName
        // takes the top name so the request filters by it; this writes into args and persists.
        if (((fragment.args.getString("CatCode") == null) ? "" : fragment.args.getString("CatCode")).matches("")) {
            if (!((fragment.args.getString("CatTopCode") == null) ? "" : fragment.args.getString("CatTopCode")).matches("")) {
                fragment.args.putString("CatName", fragment.args.getString("CatTopName"));
            }
        }

        // The request is a fixed-order list of fields each ended by "|:|"; a null value becomes an
        // empty field, so positions never shift: a null Country gives "uuid|:||:|...".
        StringBuilder dataBase = new StringBuilder();
        dataBase.append(fragment.userSession.getUuid() == null ? "" : fragment.userSession.getUuid()).append("|:|");
        dataBase.append(fragment.args.getString("Country") == null ? "" : fragment.args.getString("Country")).append("|:|");
        dataBase.append(fragment.args.getString("MakerCode") == null ? "" : fragment.args.getString("MakerCode")).append("|:|");
        dataBase.append(fragment.args.getString("ClassCode") == null ? "" : fragment.args.getString("ClassCode")).append("|:|");
        dataBase.append(fragment.args.getString("CarCode") == null ? "" : fragment.args.getString("CarCode")).append("|:|");
        dataBase.append(fragment.args.getString("ModelCode") == null ? "" : fragment.args.getString("ModelCode")).append("|:|");
        dataBase.append(fragment.args.getString("GradeCode") == null ? "" : fragment.args.getString("GradeCode")).append("|:|");
        dataBase.append(fragment.args.getString("Gas") == null ? "" : fragment.args.getString("Gas")).append("|:|");
        dataBase.append(fragment.args.getString("AutoGbn") == null ? "" : fragment.args.getString("AutoGbn")).append("|:|");
        dataBase.append(fragment.args.getString("Color") == null ? "" : fragment.args.getString("Color")).append("|:|");
        ViewUtils.appendBundleInt(fragment.args, "FromYY", dataBase, "|:|");
        ViewUtils.appendBundleInt(fragment.args, "ToYY", dataBase, "|:|");
        ViewUtils.appendBundleInt(fragment.args, "FromKm", dataBase, "|:|");
        ViewUtils.appendBundleInt(fragment.args, "ToKm", dataBase, "|:|");
        ViewUtils.appendBundleInt(fragment.args, "FromDemoAmt", dataBase, "|:|");
        ViewUtils.appendBundleInt(fragment.args, "ToDemoAmt", dataBase, "|:|");
        dataBase.append(fragment.args.getString("CatName") == null ? "" : fragment.args.getString("CatName")).append("|:|");
        dataBase.append(fragment.args.getString("City") == null ? "" : fragment.args.getString("City")).append("|:|");
        dataBase.append(fragment.args.getString("Area") == null ? "" : fragment.args.getString("Area")).append("|:|");
        dataBase.append(fragment.args.getString("CalvovioNo") == null ? "" : fragment.args.getString("CalvovioNo")).append("|:|");
        dataBase.append(fragment.args.getString("ShopNo") == null ? "" : fragment.args.getString("ShopNo")).append("|:|");
        dataBase.append(fragment.args.getString("SearchGbn") == null ? "" : fragment.args.getString("SearchGbn")).append("|:|");
        // The double separator adds one empty field after SearchFiled, which the server's field
        // order needs.
        dataBase.append(fragment.args.getString("SearchFiled") == null ? "" : fragment.args.getString("SearchFiled")).append("|:||:|");
        // The current page number is sent in the field after Sort.
        dataBase.append(fragment.args.getString("Sort") == null ? "" : fragment.args.getString("Sort")).append("|:|").append(pageNo).append("|:|");
        dataBase.append(fragment.args.getString("SafeYN") == null ? "" : fragment.args.getString("SafeYN")).append("|:|");
        dataBase.append(fragment.args.getString("PhotoYN") == null ? "" : fragment.args.getString("PhotoYN")).append("|:|");
        dataBase.append(fragment.args.getString("NewCode") == null ? "" : fragment.args.getString("NewCode")).append("|:|");

        String data = ViewUtils.appendTwoAndGet(dataBase, fragment.args.getString("NewItem") == null ? "" : fragment.args.getString("NewItem"), "|:|");

        int result = 0;

        JSONObject json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, "isp_CarSearchResult_Q", data));

        // A non-zero errcode shows the server's errmsg and returns -1; otherwise an empty or
        // missing row array returns 0.
        if (ViewUtils.jsonValueMatches(json, "errcode", "0")) {
            JSONArray rssArray = ApiClient.extractRssArray(json);

            if (rssArray == null || rssArray.length() == 0) {
                result = 0;
            } else {
                int curPageNo = 0;
                int lastPageNo = 0;
                final ArrayList<CarItem> items = new ArrayList<CarItem>();
                // Rows are parsed into a local list first, so a JSONException on any row throws
                // before any row reaches the shown list.
                for (int i = 0; i < rssArray.length(); i++) {
                    JSONObject object = rssArray.getJSONObject(i);

                    CarItem item = new CarItem();
                    item.demoNo = object.getString("demono").trim();
                    item.car1 = object.getString("car1").trim();
                    item.car2 = object.getString("car2").trim();
                    // Price comes from "car3" or "carprice" through ViewUtils, whichever key the
                    // response uses.
                    item.carPrice = ViewUtils.getTrimmedJsonValue(object, "car3", "carprice");
                    item.carImage = object.getString("carimg").trim();
                    object.getString("currpage").trim();
                    object.getString("lastpage").trim();
                    item.empPhone = object.getString("emphand").trim();
                    item.zzimYn = object.getString("zzimyn").trim();
                    item.memoYn = object.getString("memoyn").trim();
                    item.memo = object.getString("memo").trim();
                    item.telYn = object.getString("telyn").trim();
                    item.smsYn = object.getString("smsyn").trim();
                    item.carNo = object.getString("carno").trim();
                    item.carName = object.getString("carname").trim();
                    item.kbSeq = object.getInt("kbseq");

                    items.add(item);

                    // Only the first row carries page numbers and totals; these overwrite
                    // demoCount and the four counts in args.
                    if (i == 0) {
                        curPageNo = object.getInt("currpage");
                        lastPageNo = object.getInt("lastpage");
                        fragment.demoCount = object.getInt("democnt");
                        fragment.args.putInt("ZZimCnt", object.getInt("zzimcnt"));
                        fragment.args.putInt("MemoCnt", object.getInt("memocnt"));
                        fragment.args.putInt("TelCnt", object.getInt("telcnt"));
                        fragment.args.putInt("SMSCnt", object.getInt("smscnt"));
                    }

                    // Ends as the number of rows parsed, e.g. 20 rows give 20, which the caller's
                    // message uses as a positive count.
                    result = i + 1;
                }

                // The shown list and adapter are changed only on the handler's thread; loadCars
                // runs off it.
                fragment.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.cars.addAll(items);
                        fragment.carAdapter.notifyDataSetChanged();
                    }
                });

                // More pages remain while lastpage exceeds currpage: currpage 2 and lastpage 5
                // give true, currpage 5 and lastpage 5 give false.
                if (lastPageNo > curPageNo) {
                    hasMore = true;
                } else {
                    hasMore = false;
                }
            }
        } else {
            // The error Toast is shown from this background thread through ViewUtils, with the
            // server's errmsg trimmed.
            ViewUtils.showTrimmedJsonToast(json, "errmsg", CarListFragment.activity, Toast.LENGTH_LONG);
            result = -1;
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result with extras updates anything; requestCode is the row index passed in
        // startActivityForResult.
        if (resultCode == Activity.RESULT_OK) {
            Bundle resultBundle = data.getExtras();

            // Copies the detail screen's ZZimYN onto the row so the list icon matches; the ZZimCnt
            // count in args is not changed here.
            cars.get(requestCode).zzimYn = resultBundle.getString("ZZimYN");

            carAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

}
