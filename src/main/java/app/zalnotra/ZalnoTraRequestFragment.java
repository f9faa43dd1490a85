/*
 * Collects gift recipients in a list and saves them to the server row by row before submitting.
 * onCreateView fills the header from the argument bundle. It then either starts with one blank row
 * or reloads the rows saved under an existing ProcID through SearchTask. Rows come from the add
 * button, the contacts picker or that reload, and deletion goes through a confirm dialog. Pressing
 * confirm starts a chain of SaveTempTask runs, each started from the previous one's onPostExecute,
 * which share the args bundle, itemIndex and totalCount. After the last row the request goes to
 * SaveRequestTask or to ZalnoTraConfirm, chosen by the SubTitle argument.
 */
package app.zalnotra;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.WebOnlyCommon;
import com.syvanor.mcarman.zalnotra.ZalnoTraConfirm;

import app.image.ImageDownloader;
import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.TaggedConfirmDialog;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the user build a list of gift recipients. On confirm, each row is saved to the server in
 * turn under one shared ProcID. Then the request is either submitted directly (subtitle "KB선물신청")
 * or handed to ZalnoTraConfirm.
 */
public class ZalnoTraRequestFragment extends Fragment {
    //region Properties
    public AppCompatActivity currentActivity = null;
    /**
     * Built from the application context in onCreateView; supplies the user name, shop name and
     * the kind codes that pick the sender line, and is passed to ViewUtils when the direct request
     * string is built.
     */
    public PrefsStore userInfo = null;

    /**
     * Outer scroll container; scrolled to the bottom 200 ms after rows change so the newest row is
     * in view.
     */
    public ScrollView scrollView;
    public ImageView imageView;
    public TextView line1Text;
    public TextView line2Text;
    public TextView line3Text;
    public EditText messageEdit;
    public TextView fromText;
    public Button confirmButton;

    public Button bookButton;
    public Button addButton;
    public ListView listView;
    /**
     * Created in onCreateView in mode 1 or 2 depending on SubTitle; its items list is read and
     * changed directly by this fragment, the search task and RemoveAnimationListener.
     */
    public ZalnoTraCustomerAdapter adapter;
    public FrameLayout cancelLayout;
    public FrameLayout confirmLayout;
    /**
     * Replaced by the fragment arguments in onCreate and also used as shared state: the click
     * handler writes Message and ProcID, and the background tasks write ProcID and ErrMsg for
     * later steps to read.
     */
    public Bundle args = new Bundle();
    /**
     * Position of the row being saved by the current SaveTempTask; reset to 0 on confirm and
     * advanced after each successful save.
     */
    public int itemIndex = 0;
    /**
     * Sum of the goodcnt values returned for each saved row; if it is still 0 after the last row,
     * nothing is submitted and message 831 is shown.
     */
    public int totalCount = 0;
    //endregion

    //region Event Handlers
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are told apart by view id, and each branch returns, so only one action runs
            // per click.
            if (v.getId() == cancelLayout.getId()) {
                currentActivity.finish();
                return;
            }

            if (v.getId() == confirmLayout.getId()) {
                // The message is copied into args before the empty-list check, so the Message key
                // is set even when nothing is saved.
                ViewUtils.storeEditTextValue(messageEdit, args, "Message");

                if (adapter.getCount() == 0) {
                    return;
                }

                // Each confirm starts a fresh save chain: the first row goes out with an empty
                // ProcID, and the procid from each response is stored here and sent with the next
                // row, so all rows are saved under one id.
                args.putString("ProcID", "");
                itemIndex = 0;
                totalCount = 0;

                String procId = args.getString("ProcID");
                // Fields are joined with "|:|" and the string also ends with one; an empty ProcID
                // and a row with member number m, name n, phone p, car number c and count 2 give
                // "|:|m|:|n|:|p|:|c|:|2|:|".
                String saveData = (procId != null ? procId : "") + "|:|" +
                        adapter.getRow(itemIndex).memberNo + "|:|" +
                        adapter.getRow(itemIndex).name + "|:|" +
                        adapter.getRow(itemIndex).phone + "|:|" +
                        adapter.getRow(itemIndex).carNo + "|:|" +
                        adapter.getRow(itemIndex).count + "|:|";

                // Only the first row is sent here; SaveTempTask.onPostExecute sends the remaining
                // rows one at a time.
                new SaveTempTask().execute("isp_ZalnoTraTempSave", saveData);

                return;
            }

            if (v.getId() == bookButton.getId()) {
                // Without contacts permission the picker is not opened; the request uses code 200,
                // which onRequestPermissionsResult checks before opening the picker itself.
                if (ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, 200);
                } else {
                    Intent contact = new Intent(Intent.ACTION_PICK);
                    contact.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    // The picker is limited to phone entries, so the returned URI can be queried
                    // for a display name and a number in onActivityResult.
                    startActivityForResult(contact, 0);
                }

                return;
            }

            if (v.getId() == addButton.getId()) {
                // An empty phone number makes addRow always append a new blank row.
                addRow("", "");
            }
        }
    };

    /**
     * Assigned to the adapter in onCreateView. A row's delete button asks first; the last row left
     * is blanked in place, any other row slides out and is removed.
     */
    public ZalnoTraCustomerAdapter.RowListener itemListener = new ZalnoTraCustomerAdapter.RowListener() {
        // The callback is chosen when the dialog is created: with more than one row the row slides
        // out and is removed, while a single row is cleared in place so the list keeps one
        // editable row.
        @Override public void onRequestDeleteCustomer(int position) {
            // The row position is handed to the dialog and comes back in onResult, so the
            // callbacks know which row to act on.
            new TaggedConfirmDialog(currentActivity, "선택한 고객정보를 삭제합니다.", args.getString("MenuTitle"),
                    args.getString("MenuColor"), position).callback = adapter.getCount() > 1 ? confirmCallback : deleteCallback;
        }
    };

    public TaggedConfirmDialog.ConfirmCallback confirmCallback = new TaggedConfirmDialog.ConfirmCallback() {
        @Override public void onResult(Boolean delete, int position) {
            if(delete) {
                // The row's on-screen view is animated first; its adapter entry is removed by
                // RemoveAnimationListener only after the 500 ms slide ends.
                View rowView = UiUtils.getListItemView(position, listView);
                slideOutAndRemove(ZalnoTraRequestFragment.this, rowView, position);
            }
        }
        @Override public void onClose() { }
    };

    public TaggedConfirmDialog.ConfirmCallback deleteCallback = new TaggedConfirmDialog.ConfirmCallback() {
        @Override public void onResult(Boolean delete, int position) {
            if(delete) {
                // Fields are reset to the same defaults addRow gives a new row, with count 1
                // rather than 0.
                ZalnoTraRequestFragment.this.adapter.items.get(position).number = "";
                ZalnoTraRequestFragment.this.adapter.items.get(position).memberNo = "";
                ZalnoTraRequestFragment.this.adapter.items.get(position).name = "";
                ZalnoTraRequestFragment.this.adapter.items.get(position).phone = "";
                ZalnoTraRequestFragment.this.adapter.items.get(position).carNo = "";
                ZalnoTraRequestFragment.this.adapter.items.get(position).count = 1;

                ZalnoTraRequestFragment.this.adapter.notifyDataSetChanged();
            }
        }

        @Override public void onClose() { }
    };
    //endregion

    //region Fragment Lifecycle
    /** Creates a new view for this fragment. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.gs_giftshoprequestfragment, container, false);

        // Provide common data
        currentActivity = (AppCompatActivity)getActivity();
        userInfo = new PrefsStore(currentActivity.getApplicationContext());

        // Get the toolbar of this activity
        Toolbar toolbar = (Toolbar)currentActivity.findViewById(R.id.toolbar);

        // Initialize all views
        scrollView = (ScrollView)view.findViewById(R.id.scrollview_ZalnoTraRequestFragment_CustomInfo);
        imageView = (ImageView)view.findViewById(R.id.imageview_ZalnoTraRequestFragment_GoodImage);
        line1Text = (TextView)view.findViewById(R.id.textview_ZalnoTraRequestFragment_Line1);
        line2Text = (TextView)view.findViewById(R.id.textview_ZalnoTraRequestFragment_Line2);
        line3Text = (TextView)view.findViewById(R.id.textview_ZalnoTraRequestFragment_Line3);
        TextView line4Text = (TextView)view.findViewById(R.id.textview_ZalnoTraRequestFragment_Line4);

        messageEdit = (EditText)view.findViewById(R.id.edittext_ZalnoTraRequestFragment_Message);
        // Enter key-down events are consumed so Enter does not add a line to the message; all
        // other key events pass through.
        messageEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Check if the event this EditText brings in is about a key entered down
                if(keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // Check if that key is the Enter key
                    if(keyCode == KeyEvent.KEYCODE_ENTER) {
                        return true;
                    }
                }
                // Any other key event is not consumed
                return false;
            }}
        );

        fromText = (TextView)view.findViewById(R.id.textview_ZalnoTraRequestFragment_From);
        confirmButton = (Button)view.findViewById(R.id.button_ZalnoTraRequestFragment_Confirm);

        bookButton = (Button)view.findViewById(R.id.button_ZalnoTraRequestFragment_Book);
        addButton = (Button)view.findViewById(R.id.button_ZalnoTraRequestFragment_Add);
        listView = (ListView)view.findViewById(R.id.customlist);
        cancelLayout = (FrameLayout)view.findViewById(R.id.framelayout_ZalnoTraRequestFragment_Cancel);
        confirmLayout = (FrameLayout)view.findViewById(R.id.framelayout_ZalnoTraRequestFragment_Confirm);

        // Set separated item contents
        line1Text.setText(args.getString("Line1"));
        line2Text.setText(args.getString("Line2"));

        NumberFormat numberFormat1 = NumberFormat.getNumberInstance();
        // Line3 must hold a decimal integer string, since Integer.valueOf throws otherwise; it is
        // shown with locale grouping, so "12000" becomes "12,000 P" in a locale that groups with
        // commas.
        line3Text.setText(numberFormat1.format(Integer.valueOf(args.getString("Line3"))) + " P");

        // Show who the gift is sent from
        if (userInfo.getAppKind().matches("00004000")) {
            // These literal codes hold no regex metacharacters, so matches acts as an exact
            // equality test; the app kind code and, for one app kind, the member kind code decide
            // which name, if any, appears in parentheses after the user name.
            if (userInfo.getMemberKind().matches("00001000") || userInfo.getMemberKind().matches("00002000")) {
                fromText.setText("From. 누리금융 " + userInfo.getUsername() + "(" + userInfo.prefs.getString("jehyuname", "") + ")");
            } else {
                fromText.setText("From. " + userInfo.getUsername() + "(" + userInfo.getShopName() + ")");
            }
        } else {
            if (userInfo.getAppKind().matches("00001000") || userInfo.getAppKind().matches("00002000")) {
                fromText.setText("From. " + userInfo.getUsername() + "(" + userInfo.getShopName() + ")");
            } else {
                fromText.setText("From. " + userInfo.getUsername());
            }
        }

        // Depend on gift kind activity
        if (this.args.getString("SubTitle").matches("KB선물신청")) {

            // SubTitle must be present because matches is called on it; the same test later
            // decides whether confirm submits the request directly or opens ZalnoTraConfirm.
            adapter = new ZalnoTraCustomerAdapter(currentActivity, 1);

            // Set the button label to KB선물신청
            confirmButton.setText("KB선물신청");

        } else {
            adapter = new ZalnoTraCustomerAdapter(currentActivity, 2);

            // Set the button label to Next
            confirmButton.setText("다음");
        }
        // Delete requests from the rows reach itemListener through this field.
        adapter.listener = itemListener;
        listView.setAdapter(adapter);
        View footerView = getActivity().getLayoutInflater().inflate(R.layout.co_listfooterblank, null);
        listView.addFooterView(footerView);

        // Set some listeners for buttons
        bookButton.setOnClickListener(clickListener);
        addButton.setOnClickListener(clickListener);

        cancelLayout.setOnClickListener(clickListener);
        confirmLayout.setOnClickListener(clickListener);

        // No ProcID means a new request that starts with one blank row; otherwise the rows saved
        // under that id are reloaded, with the search condition built as the id followed by "|:|".
        String procId = this.args.getString("ProcID");
        if ((procId == null ? "" : procId).matches("")) {
            addRow("", "");
        } else {
            String searchCondition = (procId != null ? procId : "") + "|:|";
            new SearchTask().execute("isp_ZalnoTraTempSearch", searchCondition);
        }

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 200) {
            // Empty arrays, which Android passes when the request is interrupted, leave
            // loadContact false; otherwise it stays true unless the READ_CONTACTS entry was not
            // granted.
            Boolean loadContact = permissions.length > 0 && grantResults.length > 0;
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.READ_CONTACTS) && (grantResults[i] != PackageManager.PERMISSION_GRANTED)) {
                    loadContact = false;
                }
            }

            if (loadContact) {
                Intent contact = new Intent(Intent.ACTION_PICK);
                contact.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(contact, 0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the result code is checked; the returned URI is queried for display name and
        // number, read as columns 0 and 1 in the order of the projection.
        if (resultCode == Activity.RESULT_OK) {
            Cursor cursor = currentActivity.getContentResolver().query(intent.getData(), new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            cursor.moveToFirst();

            // A picked contact fills the first row with an empty phone, or is appended when no
            // such row exists.
            addRow(cursor.getString(0), cursor.getString(1));

            cursor.close();
        }
    }

    /** Passes the bundle from activity or previous fragment. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments replace the default empty bundle before onCreateView runs and reads them.
        args = getArguments();
    }

    @Override
    public void onDetach() { super.onDetach(); }

    /** Makes the image area square and loads the gift image. */
    @Override
    public void onResume() {
        // Pop out the gift image found from URL
        Handler mHandler = new Handler();
        // The 500 ms delay gives the image view time to be laid out, so getWidth returns its
        // measured width and the height can be set to match it, making the image area square.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imageView.getLayoutParams().height = imageView.getWidth();
                imageView.requestLayout();

                String imageUrl = args.getString("GoodImgURL");
                // No image is requested when GoodImgURL is missing or empty.
                if (!(imageUrl == null ? "" : imageUrl).matches("")) {
                    new ImageLoadTask(imageView, 0).execute(args.getString("GoodImgURL"));
                }
            }
        }, 500);

        super.onResume();
    }
    //endregion


    /** Fills the first row without a phone number, or appends a new row. */
    public final void addRow(String name, String hand) {
        // idx ends as the first row whose phone is empty, or -1; with rows [A with phone, blank]
        // and a picked contact, idx is 1 and that blank row is filled instead of a third row being
        // added.
        int idx = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getRow(i).phone.matches("")) {
                idx = i;
                break;
            }
        }

        // An empty hand, as from the add button, always appends; so does a contact when every row
        // already has a phone.
        if (hand.matches("") || idx == -1) {
            ZalnoTraCustomerAdapter.RowItem rowItem = adapter.new RowItem();
            rowItem.number = "";
            rowItem.memberNo = "";
            rowItem.name = name;
            rowItem.phone = hand;
            rowItem.carNo = "";
            rowItem.count = 1;

            adapter.items.add(rowItem);
        } else {
            adapter.getRow(idx).name = name;
            adapter.getRow(idx).phone = hand;
        }

        adapter.notifyDataSetChanged();

        // The list height is recalculated after the change, and the scroll to the bottom is posted
        // 200 ms later so it runs after the new layout.
        UiUtils.setListViewHeight(listView);
        Runnable scrollDown = new Runnable() {
            @Override public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        };
        (new Handler()).postDelayed(scrollDown, 200);
    }


    //region Background Tasks
    /** Async task for gift image provided from GiftShops. */
    public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        public ImageLoadTask(ImageView imageView, int unused) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageReference = new WeakReference<ImageView>(imageView);
        }

        // Load the image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            return ImageDownloader.downloadBitmap(params[0]);
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task is treated like a failed download, and either way the placeholder
            // drawable is shown; nothing is set if the view has been collected.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageReference != null) {
                ImageView imageView = imageReference.get();
                if (imageView != null) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        ViewUtils.setImageFromResource(imageView, R.drawable.co_noimage_zalnotra);
                    }
                }
            }
        }

        public final WeakReference<ImageView> imageReference;
    }

    /** Async task for loading the temporarily saved recipients from server. */
    public class SearchTask extends AsyncTask<String, Void, Integer> {
        /**
         * Exposes the owning fragment to ScrollDownRunnable, which scrolls its scrollView.
         */
        public final ZalnoTraRequestFragment fragment = ZalnoTraRequestFragment.this;

        /** Rows read in the background; added to the adapter on the main thread. */
        private final ArrayList<ZalnoTraCustomerAdapter.RowItem> loadedRows = new ArrayList<ZalnoTraCustomerAdapter.RowItem>();

        @Override
        protected Integer doInBackground(String... params) {
            // params[0] is the server procedure name and params[1] its "|:|"-joined argument
            // string.
            String functionName = params[0];
            String information = params[1];

            JSONArray arrayData;

            // Result codes: 0 when the server returns errcode 0 with at least one row; -1 when it
            // returns 0 with no rows or when any exception occurs, such as a network or JSON
            // failure; otherwise the server's own errcode.
            int errcode = -1;
            try {
                JSONObject responseJSON = ApiClient.fetchJsonObject(
                        ApiClient.buildMobileUri(currentActivity, functionName, information));

                // The code is trimmed before comparison, so " 0" counts as success.
                if (responseJSON.getString("errcode").trim().matches("0")) {
                    arrayData = ApiClient.extractRssArray(responseJSON);

                    if (arrayData != null && arrayData.length() != 0) {
                        for(int i = 0; i < arrayData.length(); i++) {
                            JSONObject item = arrayData.getJSONObject(i);

                            ZalnoTraCustomerAdapter.RowItem rowItem = adapter.new RowItem();
                            rowItem.number = item.getString("procseq");
                            rowItem.memberNo = item.getString("custidx");
                            rowItem.name = item.getString("custname");
                            rowItem.phone = item.getString("custhand");
                            rowItem.carNo = item.getString("carno");
                            // goodcnt arrives as a string and is parsed here; a parse failure
                            // jumps to the catch, and the rows already collected are then ignored
                            // because the result is -1.
                            rowItem.count = Integer.valueOf(item.getString("goodcnt"));
                            rowItem.paymentNo = "";

                            loadedRows.add(rowItem);
                        }
                    } else {
                        return -1;
                    }
                }

                // The server message is stored in args so onPostExecute can show it for nonzero
                // codes.
                args.putString("ErrMsg", responseJSON.getString("errmsg"));
                errcode = Integer.valueOf(responseJSON.getString("errcode").trim());
            } catch (Exception e) {
                // Errors keep the error code at -1
            }

            return errcode;
        }

        @Override
        protected void onPreExecute() {
            // The list is emptied before the request starts, so after a failure it stays empty
            // rather than showing old rows.
            adapter.items.clear();
            adapter.notifyDataSetChanged();

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer errcode) {
            if (errcode < 0) {
                UiUtils.showAlertDialogRes(
                        R.string.DIALOG_MESSAGE_901,
                        args.getString("MenuTitle"),
                        currentActivity,
                        args.getString("MenuColor")
                );
            } else if (errcode == 0) {
                // Rows reach the adapter only here, on the main thread, after the whole response
                // has been read.
                adapter.items.addAll(loadedRows);
                adapter.notifyDataSetChanged();
                UiUtils.setListViewHeight(listView);

                // Posted 200 ms later so the scroll runs after the resized list has been laid out.
                Runnable scrollDown = new ScrollDownRunnable(SearchTask.this);
                (new Handler()).postDelayed(scrollDown, 200);
            } else {
                UiUtils.showAlertDialog(
                        args.getString("ErrMsg"),
                        args.getString("MenuTitle"),
                        currentActivity,
                        args.getString("MenuColor")
                );
            }

            super.onPostExecute(errcode);
        }
    }

    /** Async task saving the recipient rows one at a time on server. */
    public class SaveTempTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            String functionName = params[0];
            String information = params[1];

            JSONArray arrayData;

            int errcode = -1;
            try {
                JSONObject responseJSON = ApiClient.fetchJsonObject(
                        ApiClient.buildMobileUri(currentActivity, functionName, information));

                if (responseJSON.getString("errcode").trim().matches("0")) {
                    arrayData = ApiClient.extractRssArray(responseJSON);

                    if (arrayData != null && arrayData.length() != 0) {
                        JSONObject item = arrayData.getJSONObject(0);
                        // The procid of the first returned element replaces ProcID, and the next
                        // row's save string starts with it.
                        args.putString("ProcID", item.getString("procid"));
                        // Updated on the background thread; the save tasks run strictly one after
                        // another, because each next task is started from the previous one's
                        // onPostExecute.
                        totalCount += item.getInt("goodcnt");
                    } else {
                        return -1;
                    }
                }

                args.putString("ErrMsg", responseJSON.getString("errmsg"));
                errcode = Integer.valueOf(responseJSON.getString("errcode").trim());
            } catch (Exception e) {
                // Errors keep the error code at -1
            }

            return errcode;
        }

        @Override
        protected void onPreExecute() {
            // The progress indicator is shown for each row save and dismissed with a delay in
            // onPostExecute.
            UiUtils.showProgress(currentActivity);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer errcode) {
            UiUtils.dismissProgressDelayed();

            InputMethodManager imm = (InputMethodManager)currentActivity.getSystemService(currentActivity.INPUT_METHOD_SERVICE);

            // ViewUtils.hideKeyboardAndReturn receives messageEdit, the input method manager and
            // errcode, and its result, not errcode itself, is tested for the failure branch.
            if (ViewUtils.hideKeyboardAndReturn(messageEdit, imm, 0, errcode) < 0) {
                UiUtils.showAlertDialogRes(
                        R.string.DIALOG_MESSAGE_901,
                        args.getString("MenuTitle"),
                        currentActivity,
                        args.getString("MenuColor")
                );
            } else if (errcode == 0) {
                // After each successful save the next row is sent, so three rows take three
                // SaveTempTask runs before the final step.
                ++itemIndex;

                if (itemIndex < adapter.getCount()) {
                    String procId = args.getString("ProcID");
                    String saveData = (procId != null ? procId : "") + "|:|" +
                            adapter.getRow(itemIndex).memberNo + "|:|" +
                            adapter.getRow(itemIndex).name + "|:|" +
                            adapter.getRow(itemIndex).phone + "|:|" +
                            adapter.getRow(itemIndex).carNo + "|:|" +
                            adapter.getRow(itemIndex).count + "|:|";

                    new SaveTempTask().execute("isp_ZalnoTraTempSave", saveData);
                } else if (totalCount == 0) {
                    UiUtils.showAlertDialogRes(
                            R.string.DIALOG_MESSAGE_831,
                            args.getString("MenuTitle"),
                            currentActivity,
                            args.getString("MenuColor")
                    );
                } else {
                    // The direct path builds one "|:|"-separated request from the user info,
                    // ProcID, item code, Line2, Line3, image URL, ExpDay and finally Message,
                    // whose helper returns the finished string.
                    if (args.getString("SubTitle").matches("KB선물신청")) {
                        StringBuilder requestBuilder = new StringBuilder();
                        ViewUtils.appendInfoAndSuffix(userInfo, requestBuilder, "|:|");
                        String procId = args.getString("ProcID");
                        requestBuilder.append(procId != null ? procId : "");
                        requestBuilder.append("|:|");
                        ViewUtils.appendBundleString(args, "ItemCode", requestBuilder, "|:|");
                        ViewUtils.appendBundleString(args, "Line2", requestBuilder, "|:|");
                        ViewUtils.appendBundleString(args, "Line3", requestBuilder, "|:|");
                        ViewUtils.appendBundleString(args, "GoodImgURL", requestBuilder, "|:|");
                        ViewUtils.appendBundleString(args, "ExpDay", requestBuilder, "|:|");
                        String saveData = ViewUtils.appendBundleValueWithSuffix(args, "Message", requestBuilder, "|:|");

                        new SaveRequestTask().execute("isp_ZalnoTraGoodUseReqSave", saveData);
                    } else {
                        // Otherwise the menu arguments, item details, ProcID and Message are
                        // passed on to ZalnoTraConfirm; this activity is not finished on this
                        // path.
                        Bundle nextBundle = new Bundle();
                        UiUtils.copyMenuArgs(nextBundle, args);
                        nextBundle.putString("SubTitle", args.getString("SubTitle"));
                        nextBundle.putString("ItemCode", args.getString("ItemCode"));
                        nextBundle.putString("Line1", args.getString("Line1"));
                        nextBundle.putString("Line2", args.getString("Line2"));
                        nextBundle.putString("Line3", args.getString("Line3"));
                        nextBundle.putString("GoodImgURL", args.getString("GoodImgURL"));
                        nextBundle.putString("ExpDay", args.getString("ExpDay"));
                        nextBundle.putString("ProcID", args.getString("ProcID"));
                        nextBundle.putString("Message", args.getString("Message"));

                        Intent nextPage = new Intent(currentActivity, ZalnoTraConfirm.class);
                        nextPage.putExtras(nextBundle);
                        startActivity(nextPage);
                    }
                }
            } else {
                UiUtils.showAlertDialog(
                        args.getString("ErrMsg"),
                        args.getString("MenuTitle"),
                        currentActivity,
                        args.getString("MenuColor")
                );
            }

            super.onPostExecute(errcode);
        }
    }

    /** Async task for submitting the gift use request to server. */
    public class SaveRequestTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            String functionName = params[0];
            String information = params[1];

            JSONArray arrayData;

            int errcode = -1;
            try {
                JSONObject responseJSON = ApiClient.fetchJsonObject(
                        ApiClient.buildMobileUri(currentActivity, functionName, information));

                if (responseJSON.getString("errcode").trim().matches("0")) {
                    arrayData = ApiClient.extractRssArray(responseJSON);

                    // Success also requires a non-empty result array, though its contents are not
                    // read.
                    if (arrayData == null || arrayData.length() == 0) {
                        return -1;
                    }
                }

                args.putString("ErrMsg", responseJSON.getString("errmsg"));
                errcode = Integer.valueOf(responseJSON.getString("errcode").trim());
            } catch (Exception e) {
                // Errors keep the error code at -1
            }

            return errcode;
        }

        @Override
        protected void onPreExecute() {
            UiUtils.showProgress(currentActivity);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer errcode) {
            UiUtils.dismissProgressDelayed();

            if (errcode < 0) {
                UiUtils.showAlertDialogRes(
                        R.string.DIALOG_MESSAGE_901,
                        args.getString("MenuTitle"),
                        currentActivity,
                        args.getString("MenuColor")
                );
            } else if (errcode == 0) {
                // The current activity is finished before the follow-up page is started, so this
                // form is closed once the request is accepted.
                currentActivity.finish();

                Bundle nextBundle = new Bundle();
                // nextBundle is filled by ViewUtils.mergeBundlesAndPut from args and the given
                // MenuTitle and Title values, and then the item code is added.
                ViewUtils.mergeBundlesAndPut(nextBundle, args, "MenuTitle", "기프트샵", "Title", "KB선물신청");
                nextBundle.putString("ItemCode", args.getString("ItemCode"));

                Intent nextPage = new Intent(currentActivity, WebOnlyCommon.class);
                nextPage.putExtras(nextBundle);
                startActivity(nextPage);
            } else {
                UiUtils.showAlertDialog(
                        args.getString("ErrMsg"),
                        args.getString("MenuTitle"),
                        currentActivity,
                        args.getString("MenuColor")
                );
            }

            super.onPostExecute(errcode);
        }
    }
    //endregion

    //region Local functions for additional handlers
    public static void slideOutAndRemove(final ZalnoTraRequestFragment fragment, View view, final int listIndex) {
        // Slides the row left by its own width over 500 ms; fillAfter keeps it off-screen until
        // RemoveAnimationListener clears the animation and removes the row at listIndex.
        TranslateAnimation animation = new TranslateAnimation(0.0f, -view.getWidth(), 0.0f, 0.0f);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setAnimationListener(new RemoveAnimationListener(fragment, view, listIndex));
        view.startAnimation(animation);
    }
    //endregion
}
