/*
 * Builds a list of point-gift recipients, shows the user's point balance, and saves the recipients
 * to the server one row at a time. Rows are added blank with the Add button, from the dealer
 * picker (MemberList, request 100) or from the phone's contact picker (request 0). They are held
 * in DealerAdapter and edited in place by the list rows. Next puts row 0's values into the shared
 * `arguments` Bundle and starts SaveHistoryThread. Each successful saveCallback loads the next row
 * and starts the thread again, and after the last row it opens DBPriviRaList. Network callbacks
 * parse on OkHttp's background thread and post all view and list changes through `uiHandler` to
 * the main thread. onCreate must run before onCreateView, which must run before onResume, because
 * each one reads what the previous one set.
 */
package app.albevo;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.MemberList;
import com.syvanor.mcarman.dbcarhistory.DBPriviRaList;
import com.robinhood.ticker.TickerView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbPriviRaGiftFragment extends Fragment {
    /**
     * Replaced in onCreate by getArguments(). It then serves as the request and response
     * scratchpad shared by the threads and callbacks: request keys MobileIdx, UUID, ProcID,
     * DealerIdx, Hand and Count, and response keys ErrCode, ErrMsg and ProcID.
     */
    public Bundle arguments = new Bundle();
    /**
     * Stays null until onCreateView creates it; onResume and the Next button both read the mobile
     * index from it.
     */
    public PrefsStore deviceInfo = null;

    public AppCompatActivity activity;

    public Button dealerListButton;
    public Button phoneBookButton;
    public Button addButton;
    public Button nextButton;
    public TickerView pointsView;
    public ListView dealerListView;
    public DealerAdapter dealerAdapter;
    public ScrollView scrollView;

    /**
     * Index of the row whose save request is in flight. Next resets it to 0 and saveCallback
     * advances it after each successful response.
     */
    public int dealerIndex = 0;
    /**
     * Sum of the pointcnt values returned by the save responses of one Next run. If it is still
     * zero after the last row, an alert is shown instead of opening the list screen.
     */
    public int totalPoints = 0;

    public View.OnClickListener buttonListener;
    public DealerAdapter.RowSelectionListener rowListener;

    public ApiClient apiClient = ApiClient.instance;
    /**
     * Bound to the main looper because OkHttp runs Callback methods on its own worker threads, and
     * views may only be touched on the main thread.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads nothing from the rows itself: SaveHistoryThread takes MobileIdx, ProcID, DealerIdx,
     * Hand and Count from `arguments`, so callers must put the current row's values there first. A
     * progress dialog is shown only when none is already up, so chained saves reuse one dialog.
     */
    public static void startSaving(DbPriviRaGiftFragment dbf) {
        if (UiUtils.isProgressNull()) {
            UiUtils.showProgress(dbf.activity);
        }

        new SaveHistoryThread(dbf).start();
    }

    /**
     * Slides the row left by its own width over 500 ms; a 300 px wide row moves from x 0 to x
     * -300. fillAfter keeps it off-screen until SlideOutListener removes the entry at `position`
     * when the animation ends.
     */
    public static void slideOutRow(DbPriviRaGiftFragment dbf, View row, int position) {
        TranslateAnimation anim = new TranslateAnimation(0.0f, -row.getWidth(), 0.0f, 0.0f);
        anim.setDuration(500);
        anim.setFillAfter(true);
        anim.setAnimationListener(new SlideOutListener(dbf, row, position));
        row.startAnimation(anim);
    }

    /**
     * Fills the first row whose hand is empty, or else appends a new row with count 1. A blank
     * request (hand "") always appends. With rows [hand "0101", hand ""], adding hand "0102"
     * overwrites row 1 and keeps its count, while adding "" creates a third row.
     */
    public final void addDealerEntry(String dealerIdx, String regiName, String hand) {
        int emptyRow = -1;

        // Reuse the first row that has no phone number yet
        for (int index = 0; index < dealerAdapter.getCount(); index++) {
            if (dealerAdapter.getEntry(index).hand.matches("")) {
                emptyRow = index;
                break;
            }
        }

        // An empty hand takes this branch even when a blank row exists, so Add always produces one
        // more row.
        if (hand.matches("") || emptyRow == -1) {
            DealerAdapter.DealerEntry de = dealerAdapter.new DealerEntry();
            de.dealerIdx = dealerIdx;
            de.regiName = regiName;
            de.hand = hand;
            de.count = 1;

            dealerAdapter.entries.add(de);
        } else {
            dealerAdapter.getEntry(emptyRow).dealerIdx = dealerIdx;
            dealerAdapter.getEntry(emptyRow).regiName = regiName;
            dealerAdapter.getEntry(emptyRow).hand = hand;
        }

        // After the data change the list height is recomputed for the new row count. The scroll to
        // the bottom is delayed by 200 ms so it comes after the list has laid out the new row.
        dealerAdapter.notifyDataSetChanged();
        UiUtils.setListViewHeight(dealerListView);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        };

        new Handler().postDelayed(r, 200L);
    }

    /**
     * Parses only the first record of the response into a fresh Bundle, leaving `arguments`
     * untouched. With ErrCode "0" the view shows dbpoint with locale grouping, so 12345 becomes
     * "12,345" in an English locale; any other code shows "0".
     */
    public final Callback memberInfoCallback = new Callback() {
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String body = response.body().string();
            String host = ApiClient.host;

            final Bundle result = new Bundle();
            try {
                JSONObject root = new JSONObject(body);
                JSONArray records = ApiClient.extractRssArray(root);
                if (records == null || records.length() == 0) {
                    ApiClient.putNetworkError(result);
                } else {
                    JSONObject rec = records.getJSONObject(0);

                    Bundle args = result;
                    // org.json's getString and getInt throw JSONException when a key is missing,
                    // so a record without errcode, errmsg or dbpoint takes the catch path.
                    String value = rec.getString("errcode");
                    args.putString("ErrCode", value == null ? "" : value);
                    value = rec.getString("errmsg");
                    args.putString("ErrMsg", value == null ? "" : value);
                    args.putInt("DBPoint", rec.getInt("dbpoint"));
                }
            } catch (JSONException e) {
                ApiClient.putNetworkError(result);
            }

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String value = result.getString("ErrCode");
                    if ((value == null ? "" : value).equals("0")) {
                        NumberFormat numberFormat = NumberFormat.getNumberInstance();
                        pointsView.setText(numberFormat.format(result.getInt("DBPoint")));
                    } else {
                        pointsView.setText("0");
                    }
                }
            });
        }

        // The points view keeps its last value; only an alert is shown.
        @Override
        public void onFailure(Call call, IOException e) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showAlert(ApiClient.networkErrorMessage("MemberInfo"), activity);
                }
            });
        }
    };

    /**
     * Reads errcode and errmsg from the root object, and procid and pointcnt from the first
     * record. Each response's ProcID overwrites the previous one in `arguments`. The next request
     * sends that value, so only the first row of a run goes out with the empty ProcID set by Next.
     */
    public final Callback saveCallback = new Callback() {
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String body = response.body().string();
            String host = ApiClient.host;

            try {
                JSONObject root = new JSONObject(body);

                Bundle args = arguments;
                String value = root.getString("errcode");
                args.putString("ErrCode", value == null ? "" : value);
                value = root.getString("errmsg");
                args.putString("ErrMsg", value == null ? "" : value);

                JSONArray records = ApiClient.extractRssArray(root);
                if (records == null || records.length() == 0) {
                    ApiClient.putNetworkError(args);
                } else {
                    JSONObject rec = records.getJSONObject(0);
                    args.putString("ProcID", rec.getString("procid"));
                    // Accumulates over the run; responses with pointcnt 10, 0 and 5 leave
                    // totalPoints at 15.
                    totalPoints += rec.getInt("pointcnt");
                }
            } catch (JSONException e) {
                ApiClient.putNetworkError(arguments);
            }

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String value = arguments.getString("ErrCode");
                    if ((value == null ? "" : value).equals("0")) {
                        // Rows are saved one request at a time until all are done
                        if (++dealerIndex < dealerAdapter.getCount()) {
                            arguments.putString("MobileIdx", deviceInfo.getMobileIdx());
                            arguments.putString("DealerIdx", dealerAdapter.getEntry(dealerIndex).dealerIdx);
                            arguments.putString("Hand", dealerAdapter.getEntry(dealerIndex).hand);
                            arguments.putString("Count", String.valueOf(dealerAdapter.getEntry(dealerIndex).count));

                            startSaving(DbPriviRaGiftFragment.this);
                        } else {
                            UiUtils.dismissProgressDelayed();

                            if (totalPoints == 0) {
                                UiUtils.showAlert("받는사람의 정보를 입력하세요.", activity);
                            } else {
                                Bundle args = new Bundle();
                                // The list screen receives the menu arguments plus the ProcID from
                                // the last save response.
                                UiUtils.copyMenuArgs(args, arguments);
                                args.putString("MenuTitle", "포인트선물");
                                args.putString("ProcID", arguments.getString("ProcID"));
                                Intent intent = new Intent(activity, DBPriviRaList.class);
                                intent.putExtras(args);
                                startActivity(intent);
                            }
                        }
                    } else {
                        // A failed response stops the chain at the current row, so later rows are
                        // not sent.
                        UiUtils.dismissProgressDelayed();
                        UiUtils.showAlert(arguments.getString("ErrMsg"), activity);
                    }
                }
            });
        }

        @Override
        public void onFailure(Call call, IOException e) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.dismissProgressDelayed();
                    UiUtils.showAlert(ApiClient.networkErrorMessage("PriviRaTempSave"), activity);
                }
            });
        }
    };

    /**
     * Turns every record into a row with dealer index, hand and count, parsing count from the
     * goodcnt string. The rows are handed to the main thread, because the adapter's list may only
     * change there.
     */
    public final Callback searchCallback = new Callback() {
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String body = response.body().string();
            final ArrayList<DealerAdapter.DealerEntry> loaded = new ArrayList<>();
            String host = ApiClient.host;

            try {
                JSONObject root = new JSONObject(body);

                Bundle args = arguments;
                String value = root.getString("errcode");
                args.putString("ErrCode", value == null ? "" : value);
                value = root.getString("errmsg");
                args.putString("ErrMsg", value == null ? "" : value);

                JSONArray records = ApiClient.extractRssArray(root);
                if (records == null || records.length() == 0) {
                    ApiClient.putNetworkError(args);
                } else {
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject rec = records.getJSONObject(i);

                        DealerAdapter.DealerEntry de = dealerAdapter.new DealerEntry();
                        String procSeq = rec.getString("procseq");

                        de.dealerIdx = rec.getString("dealeridx");
                        de.hand = rec.getString("custhand");
                        de.count = Integer.valueOf(rec.getString("goodcnt"));
                        loaded.add(de);
                    }
                }
            } catch (JSONException e) {
                ApiClient.putNetworkError(arguments);
            }

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    dealerAdapter.entries.addAll(loaded);
                    String value = arguments.getString("ErrCode");
                    if ((value == null ? "" : value).equals("0")) {
                        dealerAdapter.notifyDataSetChanged();
                        UiUtils.setListViewHeight(dealerListView);

                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        };

                        new Handler().postDelayed(r, 200L);
                    } else {
                        UiUtils.showAlert(arguments.getString("ErrMsg"), activity);
                    }
                }
            });
        }

        @Override
        public void onFailure(Call call, IOException e) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showAlert(ApiClient.networkErrorMessage("PriviRaTempSearch"), activity);
                }
            });
        }
    };

    /**
     * Listeners are built before any view exists; onClick compares `v.getId()` with the buttons'
     * ids, so it depends on onCreateView having assigned all four buttons.
     */
    public DbPriviRaGiftFragment() {
        buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == nextButton.getId()) {
                    // Starting with an empty ProcID makes the first save of each run begin fresh
                    // rather than reuse a ProcID from an earlier run.
                    arguments.putString("ProcID", "");

                    dealerIndex = 0;
                    totalPoints = 0;

                    arguments.putString("MobileIdx", deviceInfo.getMobileIdx());
                    arguments.putString("DealerIdx", dealerAdapter.getEntry(dealerIndex).dealerIdx);
                    arguments.putString("Hand", dealerAdapter.getEntry(dealerIndex).hand);
                    arguments.putString("Count", String.valueOf(dealerAdapter.getEntry(dealerIndex).count));

                    startSaving(DbPriviRaGiftFragment.this);
                } else if (v.getId() == dealerListButton.getId()) {
                    Bundle args = new Bundle();
                    UiUtils.copyMenuArgs(args, arguments);
                    args.putString("MenuTitle", "My딜러");
                    Intent intent = new Intent(getActivity(), MemberList.class);
                    intent.putExtras(args);
                    // The result comes back in onActivityResult under request 100, with extras
                    // MobileIdx, RegiName and MobileNo.
                    startActivityForResult(intent, 100);
                } else if (v.getId() == phoneBookButton.getId()) {
                    // Request code 200 is answered in onRequestPermissionsResult, which opens the
                    // same contact picker once the permission is granted.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 200);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                        // onActivityResult treats any RESULT_OK whose request code is not 100 as a
                        // contact pick.
                        startActivityForResult(intent, 0);
                    }
                } else if (v.getId() == addButton.getId()) {
                    addDealerEntry("", "", "");
                }
            }
        };

        rowListener = new FragmentRowListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dc_dbcarhistorygiftfragment, container, false);

        activity = (AppCompatActivity) getActivity();
        deviceInfo = new PrefsStore(activity.getApplicationContext());

        UiUtils.progressDialog = null;

        scrollView = view.findViewById(R.id.scrollView_DBPriviRaGiftFragment);

        pointsView = view.findViewById(R.id.textView_DBPriviRaGiftFragment_DBPoint);
        // TickerView animates only characters in this list; others, such as a grouping comma,
        // change without the rolling animation.
        pointsView.setCharacterLists("0123456789");
        dealerAdapter = new DealerAdapter(activity);
        // Set before the adapter is attached, so delete taps on the very first rows already reach
        // FragmentRowListener.
        dealerAdapter.listener = rowListener;
        dealerListView = view.findViewById(R.id.dealerlist);
        dealerListView.setAdapter(dealerAdapter);
        dealerListButton = view.findViewById(R.id.button_DBPriviRaGiftFragment_DealerList);
        phoneBookButton = view.findViewById(R.id.button_DBPriviRaGiftFragment_PhoneBook);
        addButton = view.findViewById(R.id.button_DBPriviRaGiftFragment_Add);
        dealerListButton.setOnClickListener(buttonListener);
        phoneBookButton.setOnClickListener(buttonListener);
        addButton.setOnClickListener(buttonListener);
        nextButton = view.findViewById(R.id.button_DBPriviRaGiftFragment_Next);
        nextButton.setOnClickListener(buttonListener);

        String value = arguments.getString("ProcID");

        // Without a ProcID the screen starts with one blank row; otherwise ZalnoTraSearchThread is
        // started with this fragment instead.
        if ((value == null ? "" : value).matches("")) {
            addDealerEntry("", "", "");
        } else {
            new ZalnoTraSearchThread(this).start();
        }

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 200) {
            // Only READ_CONTACTS entries are checked. An empty result leaves ok false.
            Boolean ok = permissions.length > 0 && grantResults.length > 0;

            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.READ_CONTACTS)) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        ok = false;
                        break;
                    }
                }
            }

            // A grant opens the picker at once, so the user does not have to tap the phone-book
            // button again.
            if (ok) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(intent, 0);
            }
        }
    }

    /**
     * Refreshes the balance each time the fragment resumes, including on return from the pickers
     * or the list screen. MobileIdx and UUID are put into `arguments` first because the request is
     * built from them.
     */
    @Override
    public void onResume() {
        super.onResume();

        arguments.putString("MobileIdx", deviceInfo.getMobileIdx());
        arguments.putString("UUID", deviceInfo.getUuid());

        (new FetchMemberInfoThread(this)).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Bundle bundle = data.getExtras();
                // A picked dealer fills the row with its mobile index as dealer index and its
                // phone number as hand, which also makes the row read-only in DealerAdapter.
                addDealerEntry(bundle.getString("MobileIdx"), bundle.getString("RegiName"), bundle.getString("MobileNo"));
            }
        } else if (resultCode == Activity.RESULT_OK) {
            ContentResolver contentResolver = activity.getContentResolver();
            // Only the first row of the picked contact is read, with column 0 as the display name
            // and column 1 as the number. The dealer index stays empty, so the row remains
            // editable.
            Cursor cursor = contentResolver.query(data.getData(), new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            cursor.moveToFirst();
            addDealerEntry("", cursor.getString(0), cursor.getString(1));
            cursor.close();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, which reads ProcID from this Bundle.
        arguments = getArguments();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
