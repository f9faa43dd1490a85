/*
 * Shows a paged list of the user's marked cars and lets the user remove marks (zzim, memo, tel,
 * SMS, curr), record a call or SMS, or edit a memo for each car. onResume starts a CarSearchRunner
 * on a new thread, and the footer starts a BackgroundWorker the same way. loadCars sends the
 * search request, posts each parsed row into the adapter on the UI thread, and stores the totals
 * in args. CarUiHandler reads a row count from msg.arg1, using the same codes that loadCars
 * returns, and then updates the header, the count buttons, the footer and the empty view. Per-car
 * actions build a "|:|"-separated parameter string and run a CarActionTask. On success, its
 * onPostExecute adjusts the counts and the row's day fields, and it slides the row out once no
 * mark remains.
 */
package app.mitavo;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.CarDetail;
import com.syvanor.mcarman.systemmore.CareCar;

import androidx.appcompat.app.AppCompatActivity;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CareCarFragment extends Fragment {
    /**
     * Replaced in onCreate by the fragment's arguments. It holds the display values read here
     * (Title, MenuColor, CatCode) and also the live counts ZZimCnt, MemoCnt, TelCnt and SMSCnt.
     * loadCars writes those counts and CarActionTask adjusts them, so the count buttons always
     * read them from this Bundle.
     */
    public Bundle args = new Bundle();
    public AppCompatActivity activity;
    public CareCarListAdapter carAdapter;
    public PrefsStore userSession = null;
    public TextView carNameText;
    public Button zzimButton;
    public Button memoButton;
    public Button smsButton;
    public Button telButton;

    public LinearLayout emptyLayout;
    public LinearLayout helpLayout;
    public TextView helpCarNameText;
    public ImageButton helpCloseButton;
    public Button helpZzimButton;
    public Button helpMemoButton;
    public Button helpUsedPriceButton;
    public Button helpMoveAmtButton;
    public Button helpSmsButton;
    public Button helpTelButton;

    public ListView carList;
    public View footerView;
    public Runnable listLoader;

    /**
     * Static, so every instance of this fragment shares one page number. loadCars moves it forward
     * by one for each non-refresh call, and CarUiHandler reattaches the adapter only when it is 1.
     */
    public static int pageNo = 1;
    /**
     * Static like pageNo. loadCars sets it from the first row's currpage and lastpage, and
     * CarUiHandler reads it to show or hide the footer.
     */
    public static boolean hasNextPage;
    /**
     * Total number of cars, taken from the first row's democnt and shown in the header.
     */
    public int totalCount = 0;
    /**
     * Row that the help panel, the dialogs and the CarActionTasks started from them act on.
     * carItemListener sets it from the tapped button's tag.
     */
    public int selectedIndex = 0;
    /**
     * onResume sets this before it starts a load thread, and CarUiHandler clears it when a result
     * arrives. A resume during a running load therefore does not start a second load.
     */
    private boolean loadRunning = false;

    public LayoutInflater inflater;
    /**
     * The zzim dialog and showMemoDialog share these dialog fields. Each opening overwrites them,
     * so they refer only to the most recently opened dialog.
     */
    public Dialog dialog;
    public View dialogView;
    public ImageButton dialogCloseButton;
    public Button dialogCancelButton;
    public Button dialogConfirmButton;
    public Animation slideInAnimation;
    public Animation slideOutAnimation;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * fragment. A background thread can post results here, and they are handled on that thread.
     */
    public final CarUiHandler uiHandler = new CarUiHandler(this);
    /**
     * Holds the fragment weakly. A message still queued after the fragment has been collected is
     * dropped instead of touching views that no longer exist.
     */
    public static class CarUiHandler extends Handler {
        public final WeakReference<CareCarFragment> owner;

        public CarUiHandler(CareCarFragment fragment) { owner = new WeakReference<>(fragment); }

        @Override
        public void handleMessage(Message msg) {
            CareCarFragment fragment = owner.get();
            if (fragment == null) return;
            // Cleared first, for every outcome including errors, so the next onResume may start
            // another load.
            fragment.loadRunning = false;
            UiUtils.dismissProgressDelayed();
            // A negative arg1 means a server error, 0 means no rows, and anything else is the
            // number of rows loaded. Both the error case and the empty case clear the adapter.
            if (msg.arg1 < 0) {
                fragment.carAdapter.clear();
                Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                return;
            }
            if (msg.arg1 == 0) {
                fragment.carAdapter.clear();
                fragment.emptyLayout.setVisibility(View.VISIBLE);
                return;
            }
            fragment.emptyLayout.setVisibility(View.GONE);
            fragment.footerView.setVisibility(hasNextPage ? View.VISIBLE : View.INVISIBLE);
            // onResume detached the adapter with setAdapter(null), so the first page must reattach
            // it. Later pages only need notifyDataSetChanged.
            if (pageNo == 1) fragment.carList.setAdapter(fragment.carAdapter);
            fragment.carAdapter.notifyDataSetChanged();
            // For a totalCount of 1234, in a locale that groups digits by thousands, the header
            // reads "Title : 총 1,234대".
            NumberFormat nf = NumberFormat.getNumberInstance();
            StringBuilder s = new StringBuilder();
            s.append(fragment.args.getString("Title")).append(" : 총 ");
            s.append(nf.format((long) fragment.totalCount));
            s.append("대");
            fragment.carNameText.setText(s);
            ViewUtils.setButtonTextFromBundle(fragment.args, "ZZimCnt", fragment.zzimButton);
            ViewUtils.setButtonTextFromBundle(fragment.args, "MemoCnt", fragment.memoButton);
            ViewUtils.setButtonTextFromBundle(fragment.args, "TelCnt", fragment.telButton);
            ViewUtils.setButtonTextFromBundle(fragment.args, "SMSCnt", fragment.smsButton);
            // The cast requires the host activity to be CareCar. Once data is shown, any index
            // popup still open there is dismissed and its reference cleared.
            CareCar activity = (CareCar) fragment.activity;
            if (activity.indexPopup != null && activity.indexPopup.isShowing()) {
                activity.indexPopup.dismiss();
                activity.indexPopup = null;
            }
        }
    }

    /**
     * The help panel buttons are told apart by view id. Close slides the panel out. Zzim opens a
     * dialog about the selected car, and Memo opens the memo dialog. SMS and Tel record the
     * contact through CarActionTask, which then opens the messaging app or the dialer.
     */
    public View.OnClickListener helpButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == helpCloseButton.getId()) {
                helpLayout.startAnimation(slideOutAnimation);
                helpLayout.setVisibility(View.GONE);
            } else if (v.getId() == helpZzimButton.getId()) {
                // The dialog's title, car name, line and price come from the row at selectedIndex.
                // Its close, cancel and confirm buttons each get a listener that receives this
                // fragment.
                dialog  = new Dialog(activity, R.style.myDialog);
                inflater = LayoutInflater.from(activity);
                dialogView = inflater.inflate(R.layout.co_dialogzzim, null);
                dialog.setContentView(dialogView);
                ViewUtils.setViewBackgroundFromBundle(args, "MenuColor", dialogView);
                ViewUtils.setTextColorFromBundle(args, "MenuColor", (TextView) dialogView.findViewById(R.id.textview_CoDialog_Title));
                ((TextView) dialogView.findViewById(R.id.textview_CoDialog_Title)).setText("관심차량");
                ((TextView) dialogView.findViewById(R.id.textview_CoDialog_CarName)).setText(carAdapter.getCarItem(selectedIndex).title);
                ((TextView) dialogView.findViewById(R.id.textview_CoDialog_Line1)).setText(carAdapter.getCarItem(selectedIndex).line1);
                ((TextView) dialogView.findViewById(R.id.textview_CoDialog_CarPrice)).setText(carAdapter.getCarItem(selectedIndex).price);

                dialogCloseButton = (ImageButton) dialogView.findViewById(R.id.imagebutton_CoDialog_Close);
                ViewUtils.setImageButtonBackgroundFromBundle(args, "MenuColor", dialogCloseButton);
                dialogCloseButton.setOnClickListener(new CancelClickListener(CareCarFragment.this));
                dialogCancelButton =  (Button) dialogView.findViewById(R.id.button_CoDialog_Cancel);
                dialogCancelButton.setOnClickListener(new ZzimDeleteClickListener(CareCarFragment.this));
                dialogConfirmButton =  (Button) dialogView.findViewById(R.id.button_CoDialog_Confirm);
                dialogConfirmButton.setOnClickListener(new CarSaveClickListener(CareCarFragment.this));
                dialog.show();
            } else if (v.getId() == helpMemoButton.getId()) {
                showMemoDialog(CareCarFragment.this);
            } else if (v.getId() == helpSmsButton.getId()) {
                // The parameter is what appendAltInfoAndSuffix writes from userSession with the
                // given code segment, then the car id and a closing separator. The code segment is
                // the same one the SMS delete in carItemListener uses.
                StringBuilder sqlParam = new StringBuilder();
                ViewUtils.appendAltInfoAndSuffix(userSession, sqlParam, "|:|101005|:|");
                sqlParam.append(carAdapter.getCarItem(selectedIndex).carId);
                sqlParam.append("|:|");
                new CarActionTask(selectedIndex, "smsSave", "").execute(new String[]{"isp_MobileCarSave_A", sqlParam.toString()});
            } else if (v.getId() == helpTelButton.getId()) {
                // The parameter is built the same way as for SMS, but with the code segment that
                // the Tel delete also uses. On success the task opens the dialer with the row's
                // note.
                StringBuilder sqlParam = new StringBuilder();
                ViewUtils.appendAltInfoAndSuffix(userSession, sqlParam, "|:|101004|:|");
                sqlParam.append(carAdapter.getCarItem(selectedIndex).carId);
                sqlParam.append("|:|");
                new CarActionTask(selectedIndex, "telSave", "").execute(new String[]{"isp_MobileCarSave_A", sqlParam.toString()});
            }
        }
    };

    /**
     * Each row button carries its row index as its tag. The row's action string decides the
     * outcome: Help opens the panel, the five mark names delete that mark through
     * isp_MobileCarDelete_A, and MemoWrite opens the memo dialog. String.matches must match the
     * whole string, so "Memo" does not catch "MemoWrite".
     */
    public CareCarListAdapter.ItemButtonListener carItemListener = new CareCarListAdapter.ItemButtonListener() {
        @Override
        public void onItemButtonClick(View v) {
            selectedIndex = (int) v.getTag();
            if (carAdapter.getCarItem(selectedIndex).action.matches("Help")) {
                // The panel is made visible before the slide-in animation starts, so the animation
                // runs on a shown view. Then its title is set to the chosen car.
                helpLayout.setVisibility(View.VISIBLE);
                helpLayout.startAnimation(slideInAnimation);
                helpCarNameText.setText(carAdapter.getCarItem(selectedIndex).title);
            } else if (carAdapter.getCarItem(selectedIndex).action.matches("ZZim")) {
                StringBuilder sqlParam = new StringBuilder();
                ViewUtils.appendAltInfoAndSuffix(userSession, sqlParam, "|:|101001|:|");
                sqlParam.append(carAdapter.getCarItem(selectedIndex).carId);
                sqlParam.append("|:|");
                new CarActionTask(selectedIndex, "zzimDelete", "").execute(new String[]{"isp_MobileCarDelete_A", sqlParam.toString()});
            } else if (carAdapter.getCarItem(selectedIndex).action.matches("Memo")) {
                StringBuilder sqlParam = new StringBuilder();
                ViewUtils.appendAltInfoAndSuffix(userSession, sqlParam, "|:|101002|:|");
                sqlParam.append(carAdapter.getCarItem(selectedIndex).carId);
                sqlParam.append("|:|");
                new CarActionTask(selectedIndex, "memoDelete", "").execute(new String[]{"isp_MobileCarDelete_A", sqlParam.toString()});
            } else if (carAdapter.getCarItem(selectedIndex).action.matches("Tel")) {
                // Uses the same code segment as the help panel's Tel button, but sends it to the
                // delete procedure instead of the save one.
                StringBuilder sqlParam = new StringBuilder();
                ViewUtils.appendAltInfoAndSuffix(userSession, sqlParam, "|:|101004|:|");
                sqlParam.append(carAdapter.getCarItem(selectedIndex).carId);
                sqlParam.append("|:|");
                new CarActionTask(selectedIndex, "telDelete", "").execute(new String[]{"isp_MobileCarDelete_A", sqlParam.toString()});
            } else if (carAdapter.getCarItem(selectedIndex).action.matches("SMS")) {
                // Uses the same code segment as the help panel's SMS button, with the delete
                // procedure.
                StringBuilder sqlParam = new StringBuilder();
                ViewUtils.appendAltInfoAndSuffix(userSession, sqlParam, "|:|101005|:|");
                sqlParam.append(carAdapter.getCarItem(selectedIndex).carId);
                sqlParam.append("|:|");
                new CarActionTask(selectedIndex, "smsDelete", "").execute(new String[]{"isp_MobileCarDelete_A", sqlParam.toString()});
            } else if (carAdapter.getCarItem(selectedIndex).action.matches("Curr")) {
                StringBuilder sqlParam = new StringBuilder();
                ViewUtils.appendAltInfoAndSuffix(userSession, sqlParam, "|:|101003|:|");
                sqlParam.append(carAdapter.getCarItem(selectedIndex).carId);
                sqlParam.append("|:|");
                new CarActionTask(selectedIndex, "currDelete", "").execute(new String[]{"isp_MobileCarDelete_A", sqlParam.toString()});
            } else if (carAdapter.getCarItem(selectedIndex).action.matches("MemoWrite")) {
                showMemoDialog(CareCarFragment.this);
            }
        }
    };

    // Returns the number of rows loaded, 0 when nothing was found, -1 on a server error.
    public static int loadCars(CareCarFragment fragment, boolean forRefresh) throws JSONException {
        // A refresh keeps pageNo as it is. Any other call moves to the next page before the
        // request; for example, pageNo 1 becomes 2.
        if(forRefresh == false) ++pageNo;
        String catCode = fragment.args.getString("CatCode");
        catCode = catCode == null ? "" : catCode;
        // When CatCode is missing or empty and CatTopCode is not, CatName is copied from
        // CatTopName. A null code counts as empty in both checks.
        if(catCode.matches("") &&
                !(fragment.args.getString("CatTopCode") == null ?
                        "" : fragment.args.getString("CatTopCode")).matches("")) {
            fragment.args.putString("CatName", fragment.args.getString("CatTopName"));
        }
        // The parameters are separated by "|:|": the device uuid (empty if there is none), then
        // the Title entry added through appendBundleString, then the page number.
        StringBuilder sqlParam = new StringBuilder();
        String uuid = fragment.userSession.getUuid();
        uuid = (uuid != null) ? uuid : "";
        sqlParam.append(uuid).append("|:|");
        ViewUtils.appendBundleString(fragment.args, "Title", sqlParam, "|:|");
        sqlParam.append(pageNo).append("|:|");
        JSONObject json = ApiClient.fetchJsonObject(
                ApiClient.buildMobileUri(fragment.activity, "isp_MobileCarSearch_Q", sqlParam.toString()));
        // Only an errcode of "0" counts as success. Anything else shows errmsg as a toast and
        // returns -1.
        if (ViewUtils.jsonValueMatches(json, "errcode", "0")) {
            JSONArray jsonArray = ApiClient.extractRssArray(json);
            // A null or empty result array returns 0, which CarUiHandler shows as the empty view.
            // hasNextPage keeps its previous value in this case.
            if(jsonArray == null || jsonArray.length() == 0) {
                return 0;
            } else {
                int currentPage = 0;
                int lastPage = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject cObj = jsonArray.getJSONObject(i);
                    // CarItem is an inner class of the adapter, so it must be created through an
                    // adapter instance.
                    CareCarListAdapter.CarItem carItem = fragment.carAdapter.new CarItem();
                    carItem.carId = cObj.getString("demono").trim();
                    carItem.title = cObj.getString("car1").trim();
                    carItem.line1 = cObj.getString("car2").trim();
                    carItem.price = ViewUtils.getTrimmedJsonValue(cObj, "car3", "carprice");
                    carItem.imageUrl = cObj.getString("carimg").trim();
                    carItem.image = null;
                    // Every row must carry the paging fields; their values are taken from the first row only.
                    cObj.getString("currpage").trim();
                    cObj.getString("lastpage").trim();
                    carItem.note = cObj.getString("emphand").trim();
                    carItem.zzimDay = cObj.getString("zzimday").trim();
                    carItem.memoDay = cObj.getString("memoday").trim();
                    carItem.memo = cObj.getString("memo").trim();
                    carItem.telDay = cObj.getString("telday").trim();
                    carItem.smsDay = cObj.getString("smsday").trim();
                    carItem.currDay = cObj.getString("currday").trim();
                    // This method can run on a worker thread, so each row is handed to the UI
                    // thread in its own Runnable before it touches the adapter's list. The final
                    // locals capture the adapter and the item for that Runnable. Some adds may
                    // therefore finish after this method has returned.
                    final CareCarListAdapter adapter = fragment.carAdapter;
                    final CareCarListAdapter.CarItem addedItem = carItem;
                    fragment.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.items.add(addedItem);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    // Page and total figures are read from the first row only. getInt throws
                    // JSONException if a field cannot be read as a number, which ends the load
                    // with that exception.
                    if(i == 0) {
                        currentPage = cObj.getInt("currpage");
                        lastPage = cObj.getInt("lastpage");
                        fragment.totalCount = cObj.getInt("democnt");
                        fragment.args.putInt("ZZimCnt", cObj.getInt("zzimcnt"));
                        fragment.args.putInt("MemoCnt", cObj.getInt("memocnt"));
                        fragment.args.putInt("TelCnt", cObj.getInt("telcnt"));
                        fragment.args.putInt("SMSCnt", cObj.getInt("smscnt"));
                    }
                }
                // For example, currpage 2 with lastpage 3 sets hasNextPage. currpage 3 with
                // lastpage 3 clears it, and CarUiHandler then hides the footer.
                if(lastPage > currentPage) hasNextPage = true;
                else hasNextPage = false;
                // The row count of this page only, not the running total.
                return jsonArray.length();
            }
        } else {
            ViewUtils.showTrimmedJsonToast(json, "errmsg", fragment.activity, Toast.LENGTH_LONG);
            return -1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only views and listeners are set up here. Loading starts in onResume, so args must
        // already hold MenuColor and Title.
        View rootView = inflater.inflate(R.layout.sm_carecarfragment, container, false);
        activity = (AppCompatActivity) getActivity();
        userSession = new PrefsStore(activity.getApplicationContext());
        carNameText = (TextView) rootView.findViewById(R.id.textview_CareCarFragment_CarName);
        // MenuColor must be a string that Color.parseColor accepts, otherwise creating the view
        // throws.
        carNameText.setTextColor(Color.parseColor(args.getString("MenuColor")));
        carAdapter = new CareCarListAdapter(activity);
        // The adapter forwards row button taps to carItemListener, which looks up the row by the
        // tag on the button.
        carAdapter.itemButtonListener = carItemListener;
        carList = (ListView) rootView.findViewById(R.id.carlist);
        footerView = getActivity().getLayoutInflater().inflate(R.layout.co_listfooter, null);
        // Tapping the footer starts a BackgroundWorker on a new thread and shows progress.
        // CarUiHandler dismisses the progress when it receives a result.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listLoader = new BackgroundWorker(CareCarFragment.this);
                new Thread(null, listLoader, "viewCarList_Background").start();
                UiUtils.showProgress(activity);
            }
        });
        carList.addFooterView(footerView);
        carList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                Bundle bundle = new Bundle();
                UiUtils.copyMenuArgs(bundle, args);
                bundle.putString("MenuTitle", "상세보기");
                // Opens CarDetail for the tapped car, passing the menu arguments, a fixed title
                // and the car id as DemoNo.
                bundle.putString("DemoNo", carAdapter.items.get(index).carId);
                Intent intent = new Intent(CareCarFragment.this.getActivity(), CarDetail.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // CarUiHandler and CarActionTask fill these count buttons from the matching count entries
        // in args.
        zzimButton = (Button) rootView.findViewById(R.id.button_CareCarFragment_ZZim);
        memoButton = (Button) rootView.findViewById(R.id.button_CareCarFragment_Memo);
        telButton = (Button) rootView.findViewById(R.id.button_CareCarFragment_Tel);
        smsButton = (Button) rootView.findViewById(R.id.button_CareCarFragment_SMS);

        emptyLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout_CareCarFragment_Empty);
        helpLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout_CareCarFragment_Help);
        helpCarNameText = (TextView) rootView.findViewById(R.id.textview_CareCarFragment_HelpCarName);
        helpCloseButton = (ImageButton) rootView.findViewById(R.id.imagebutton_CareCarFragment_HelpClose);
        helpZzimButton = (Button) rootView.findViewById(R.id.button_CareCarFragment_HelpZZim);
        helpMemoButton = (Button) rootView.findViewById(R.id.button_CareCarFragment_HelpMemo);
        helpUsedPriceButton = (Button) rootView.findViewById(R.id.button_CareCarFragment_HelpUsedPrice);
        helpMoveAmtButton = (Button) rootView.findViewById(R.id.button_CareCarFragment_HelpMoveAmt);
        helpSmsButton = (Button) rootView.findViewById(R.id.button_CareCarFragment_HelpSMS);
        helpTelButton = (Button) rootView.findViewById(R.id.button_CareCarFragment_HelpTel);

        // Every help panel button shares helpButtonListener, which tells them apart by id.
        helpCloseButton.setOnClickListener(helpButtonListener);
        helpZzimButton.setOnClickListener(helpButtonListener);
        helpMemoButton.setOnClickListener(helpButtonListener);
        helpUsedPriceButton.setOnClickListener(helpButtonListener);
        helpMoveAmtButton.setOnClickListener(helpButtonListener);
        helpSmsButton.setOnClickListener(helpButtonListener);
        helpTelButton.setOnClickListener(helpButtonListener);

        ViewUtils.setTextColorFromBundle(args, "MenuColor", helpCarNameText);
        // Loaded once and reused each time the help panel opens or closes.
        slideInAnimation =
                AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_topin);
        slideOutAnimation =
                AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_topout);

        return rootView;
    }

    @Override public void onResume() {
        // Skipped while a load is still in progress. loadRunning stays set until CarUiHandler
        // handles a result.
        if (!loadRunning) {
            loadRunning = true;
            // The adapter is detached and cleared first so the reload starts from an empty list.
            // CarUiHandler reattaches it when pageNo is 1.
            carList.setAdapter(null);
            carAdapter.clear();

            listLoader = new CarSearchRunner(CareCarFragment.this);
            new Thread(null, listLoader, "viewCarList_Background").start();
            UiUtils.showProgress(activity);
        }
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the empty Bundle created with the field. Every later read and write of args,
        // including the counts loadCars stores, then goes to the fragment's arguments.
        args = getArguments();
    }

    @Override
    public void onDetach() {
        // Empties the adapter before the fragment leaves its activity.
        carAdapter.clear();
        super.onDetach();
    }

    /**
     * Sends one save or delete request, then mirrors its effect on the local row. position is the
     * row index at creation time, action names which mark changes, and memoText is used only by
     * memoSave.
     */
    public class CarActionTask extends AsyncTask<String, Void, Integer> {
        public int position;
        public String action;
        public String memoText;

        public CarActionTask(int position, String action, String memoText) {
            super();
            this.position = position;
            this.action = action;
            this.memoText = memoText;
        }

        @Override public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * xml[0] is the procedure name and xml[1] is the parameter string. The response body is
         * not inspected: a request that completes gives 1, and any exception gives -1.
         */
        @Override public Integer doInBackground(String... xml) {
            try {
                ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, xml[0], xml[1]));
                return 1;
            } catch(Exception e) {
                return -1;
            }
        }

        @Override
        public void onPostExecute(Integer resultCode) {
            // Only a request that completed changes local state. A failure leaves the counts and
            // rows as they were.
            if(resultCode > 0) {
                // KK is the hour from 0 to 11, paired with the AM/PM marker from "a". The result
                // is stored as the mark's day field.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd a KK:mm:ss");
                String today = ViewUtils.formatCurrentDate(fmt);
                // A count changes only when a mark's day field flips between empty and set, so
                // repeating a save or a delete leaves it alone. For example, ZZimCnt 3 becomes 4
                // on the first zzimSave for a car and stays 4 on a second one.
                if (action.matches("zzimDelete")) {
                    if (!carAdapter.getCarItem(position).zzimDay.matches("")) {
                        args.putInt("ZZimCnt", args.getInt("ZZimCnt") - 1);
                        ViewUtils.setButtonTextFromBundle(args, "ZZimCnt", zzimButton);
                    }
                    carAdapter.getCarItem(position).zzimDay = "";
                } else if (action.matches("zzimSave")) {
                    if (carAdapter.getCarItem(position).zzimDay.matches("")) {
                        args.putInt("ZZimCnt", args.getInt("ZZimCnt") + 1);
                        ViewUtils.setButtonTextFromBundle(args, "ZZimCnt", zzimButton);
                    }
                    carAdapter.getCarItem(position).zzimDay = today;
                } else if (action.matches("memoDelete")) {
                    if (!carAdapter.getCarItem(position).memoDay.matches("")) {
                        args.putInt("MemoCnt", args.getInt("MemoCnt") - 1);
                        ViewUtils.setButtonTextFromBundle(args, "MemoCnt", memoButton);
                    }
                    // Deleting a memo clears both its day and its text. memoSave below stores the
                    // text that was passed in memoText.
                    carAdapter.getCarItem(position).memoDay = "";
                    carAdapter.getCarItem(position).memo = "";
                } else if (action.matches("memoSave")) {
                    if (carAdapter.getCarItem(position).memoDay.matches("")) {
                        args.putInt("MemoCnt", args.getInt("MemoCnt") + 1);
                        ViewUtils.setButtonTextFromBundle(args, "MemoCnt", memoButton);
                    }
                    carAdapter.getCarItem(position).memoDay = today;
                    carAdapter.getCarItem(position).memo = memoText;
                } else if (action.matches("smsDelete")) {
                    if (!carAdapter.getCarItem(position).smsDay.matches("")) {
                        args.putInt("SMSCnt", args.getInt("SMSCnt") - 1);
                        ViewUtils.setButtonTextFromBundle(args, "SMSCnt", smsButton);
                    }
                    carAdapter.getCarItem(position).smsDay = "";
                } else if (action.matches("smsSave")) {
                    if (carAdapter.getCarItem(position).smsDay.matches("")) {
                        args.putInt("SMSCnt", args.getInt("SMSCnt") + 1);
                        ViewUtils.setButtonTextFromBundle(args, "SMSCnt", smsButton);
                    }
                    carAdapter.getCarItem(position).smsDay = today;
                } else if (action.matches("telDelete")) {
                    if (!carAdapter.getCarItem(position).telDay.matches("")) {
                        args.putInt("TelCnt", args.getInt("TelCnt") - 1);
                        ViewUtils.setButtonTextFromBundle(args, "TelCnt", telButton);
                    }
                    carAdapter.getCarItem(position).telDay = "";
                } else if (action.matches("telSave")) {
                    if (carAdapter.getCarItem(position).telDay.matches("")) {
                        args.putInt("TelCnt", args.getInt("TelCnt") + 1);
                        ViewUtils.setButtonTextFromBundle(args, "TelCnt", telButton);
                    }
                    carAdapter.getCarItem(position).telDay = today;
                } else if (action.matches("currDelete")) {
                    // currDelete has no count button of its own. It only clears the day field.
                    carAdapter.getCarItem(position).currDay = "";
                }

                // A car with no remaining marks slides out of the list.
                if (carAdapter.getCarItem(position).zzimDay.matches("") &&
                        carAdapter.getCarItem(position).memoDay.matches("") &&
                        carAdapter.getCarItem(position).telDay.matches("") &&
                        carAdapter.getCarItem(position).smsDay.matches("") &&
                        carAdapter.getCarItem(position).currDay.matches("")) {
                    // A row whose five day fields are all empty slides left by its own full width
                    // over 500 ms. fillAfter keeps it there until DeleteAnimationListener handles
                    // the end. Any other row is just redrawn.
                    View v = UiUtils.getListItemView(position, carList);
                    TranslateAnimation anim = new TranslateAnimation(0.0f, -v.getWidth(), 0.0f, 0.0f);
                    anim.setDuration(500);
                    anim.setFillAfter(true);
                    anim.setAnimationListener(new DeleteAnimationListener(CareCarFragment.this, v, position));
                    v.startAnimation(anim);
                } else carAdapter.notifyDataSetChanged();

                // After an SMS or a call is recorded, the messaging app or the dialer opens with
                // the row's note as the number. An SMS gets a fixed greeting as its body.
                if (action.matches("smsSave")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("sms:" + carAdapter.getCarItem(position).note));
                    intent.putExtra("sms_body", "안녕하세요.... 중고차구입 문의합니다.");
                    startActivity(intent);
                } else if (action.matches("telSave")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + carAdapter.getCarItem(position).note));
                    startActivity(intent);
                }
            }
            super.onPostExecute(resultCode);
        }
    }

    /**
     * Static so that both helpButtonListener and carItemListener can open it for
     * fragment.selectedIndex. It fills the dialog from that row, including its current memo text.
     * It then wires the close, cancel and confirm buttons to listeners that receive the fragment.
     */
    public static void showMemoDialog(CareCarFragment fragment) {
        fragment.dialog = new Dialog(fragment.activity, R.style.myDialog);
        fragment.inflater = LayoutInflater.from(fragment.activity);
        fragment.dialogView = fragment.inflater.inflate(R.layout.co_dialogmemo, null);
        fragment.dialog.setContentView(fragment.dialogView);
        ViewUtils.setViewBackgroundFromBundle(fragment.args, "MenuColor", fragment.dialogView);
        ViewUtils.setTextColorFromBundle(fragment.args, "MenuColor", (TextView) fragment.dialogView.findViewById(R.id.textview_CoDialog_Title));
        ((TextView) fragment.dialogView.findViewById(R.id.textview_CoDialog_Title)).setText("메모");
        ((TextView) fragment.dialogView.findViewById(R.id.textview_CoDialog_CarName)).setText(fragment.carAdapter.getCarItem(fragment.selectedIndex).title);
        ((TextView) fragment.dialogView.findViewById(R.id.textview_CoDialog_Line1)).setText(fragment.carAdapter.getCarItem(fragment.selectedIndex).line1);
        ((TextView) fragment.dialogView.findViewById(R.id.textview_CoDialog_CarPrice)).setText(fragment.carAdapter.getCarItem(fragment.selectedIndex).price);
        ((EditText) fragment.dialogView.findViewById(R.id.edittext_CoDialog_Memo)).setText(fragment.carAdapter.getCarItem(fragment.selectedIndex).memo);

        fragment.dialogCloseButton = (ImageButton) fragment.dialogView.findViewById(R.id.imagebutton_CoDialog_Close);
        ViewUtils.setImageButtonBackgroundFromBundle(fragment.args, "MenuColor", fragment.dialogCloseButton);
        fragment.dialogCloseButton.setOnClickListener(new MemoDialogCloseListener(fragment));
        fragment.dialogCancelButton =  (Button) fragment.dialogView.findViewById(R.id.button_CoDialog_Cancel);
        fragment.dialogCancelButton.setOnClickListener(new DeleteClickListener(fragment));
        fragment.dialogConfirmButton =  (Button) fragment.dialogView.findViewById(R.id.button_CoDialog_Confirm);
        fragment.dialogConfirmButton.setOnClickListener(new MemoSaveListener(fragment));
        fragment.dialog.show();
    }
}
