/*
 * Drives an Android screen for building a catalog of car rows: choosing how to add cars, listing
 * rows loaded from a mobile API, toggling row selection, editing each row's catalog price,
 * deleting selected rows and saving. Most shared state sits in the args bundle (CatalogSeq,
 * CatalogTitle, CatalogContent, NameCardType, SelectGbn), which the click handlers, the loader,
 * the tasks and onActivityResult all read and write. Loading runs fetchCarList on a plain thread
 * and passes a row count to ResultHandler, which fills the list and the edit fields on the main
 * thread. Saving runs SaveCatalogTask, then ModifyDetailTask, whose result either opens
 * CatalogView or returns the bundle to the calling activity. Each request is a string of session
 * fields and values, each ending in "|:|".
 */
package app.catalog.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.CarDetail;
import com.syvanor.mcarman.catalog.CatalogCarList;
import com.syvanor.mcarman.catalog.CatalogDemo;
import com.syvanor.mcarman.catalog.CatalogView;
import com.syvanor.mcarman.catalog.CatalogWrite;
import com.syvanor.mcarman.common.NotifyingScrollView;

import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;
import app.json.ViewUtils;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogWriteFragment extends Fragment {
    public AppCompatActivity activity;
    /**
     * Replaced by getArguments() in onCreate, so every later read of MenuColor, MenuTitle or
     * CatalogSeq depends on the bundle the host supplied.
     */
    public Bundle args = new Bundle();
    public PrefsStore session = null;
    /**
     * Id of the view or save button that started the current save. ModifyDetailTask.onPostExecute
     * reads it once the whole save chain finishes, so it must be set before SaveCatalogTask runs.
     */
    public int pendingButtonId;

    public NotifyingScrollView scrollView;
    public NotifyingScrollView.OnScrollChangedListener scrollListener;
    public LinearLayout blankLayout, nameLayout;

    public ImageButton addDemoButton, deleteDemoButton;
    public Button selectAllButton, viewButton, saveButton;
    public ImageButton closeButton;
    public Button cancelButton, confirmButton;

    /**
     * Action bar height and status bar height, which ResultHandler fills only after a non-empty
     * load. Until then both are 0, so the sticky line in the scroll listener sits at the very top
     * of the screen.
     */
    public float headerHeight, stickyOffset;

    public AlphaAnimation clickAnimation = new AlphaAnimation(1.0F, 0.6F);

    public final ResultHandler handler = new ResultHandler(this);

    public EditText titleEdit;
    public EditText contentEdit;

    public Runnable loadRunnable;

    public View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            v.startAnimation(CatalogWriteFragment.this.clickAnimation);

            // Opens the add-cars chooser. Three buttons open CatalogCarList with different
            // SelectGbn values, and the fourth opens CatalogDemo for direct entry.
            if (v.getId() == addDemoButton.getId()) {
                final Dialog dialog = new Dialog(activity, R.style.myDialog);
                LayoutInflater inflater = LayoutInflater.from(activity);
                View view = inflater.inflate(R.layout.st_dialogcatalog, null);
                view.setBackgroundColor(Color.parseColor(args.getString("MenuColor")));
                dialog.setContentView(view);
                dialog.setCancelable(false);

                TextView textview_CoDialog_Title = view.findViewById(R.id.textview_CoDialog_Title);
                String str = args.getString("MenuTitle");
                textview_CoDialog_Title.setText(str);
                textview_CoDialog_Title.setTextColor(Color.parseColor(args.getString("MenuColor")));

                ImageButton imageButton_CoDialog_Close = view.findViewById(R.id.imagebutton_CoDialog_Close);
                imageButton_CoDialog_Close.setBackgroundColor(Color.parseColor(args.getString("MenuColor")));
                imageButton_CoDialog_Close.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String str = args.getString("CatalogSeq");
                        // With no CatalogSeq nothing has been saved yet, so closing the chooser
                        // also ends the host activity instead of leaving an empty screen.
                        if ((str == null ? "" : str).matches("")) {
                            ((CatalogWrite) activity).finish();
                        }

                        dialog.cancel();
                    }
                });

                Button button_CoDialog_Search1 = view.findViewById(R.id.button_CoDialog_Search1);
                button_CoDialog_Search1.setBackgroundResource(UiUtils.getColorButtonRes(CatalogWriteFragment.this.args.getString("MenuColorText")));
                button_CoDialog_Search1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        openCarList(CatalogWriteFragment.this, "검색");

                        dialog.cancel();
                    }
                });

                Button button_CoDialog_Search2 = view.findViewById(R.id.button_CoDialog_Search2);
                button_CoDialog_Search2.setBackgroundResource(UiUtils.getColorButtonRes(CatalogWriteFragment.this.args.getString("MenuColorText")));
                button_CoDialog_Search2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        openCarList(CatalogWriteFragment.this, "광고");

                        dialog.cancel();
                    }
                });

                Button button_CoDialog_Search3 = view.findViewById(R.id.button_CoDialog_Search3);
                button_CoDialog_Search3.setBackgroundResource(UiUtils.getColorButtonRes(CatalogWriteFragment.this.args.getString("MenuColorText")));
                button_CoDialog_Search3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        openCarList(CatalogWriteFragment.this, "관심");

                        dialog.cancel();
                    }
                });

                Button button_CoDialog_Search4 = view.findViewById(R.id.button_CoDialog_Search4);
                button_CoDialog_Search4.setBackgroundResource(UiUtils.getColorButtonRes(CatalogWriteFragment.this.args.getString("MenuColorText")));
                button_CoDialog_Search4.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        // Builds a fresh bundle with only the menu fields, the Title and
                        // CatalogSeq, so the fragment's own args stay unchanged here, unlike in
                        // openCarList.
                        UiUtils.copyMenuArgs(bundle, args);
                        bundle.putString("Title", "직접등록");

                        String str = args.getString("CatalogSeq");
                        bundle.putString("CatalogSeq", str == null ? "" : str);

                        Intent intent = new Intent(getActivity(), CatalogDemo.class);
                        intent.putExtras(bundle);
                        str = CatalogWriteFragment.this.args.getString("CatalogSeq");
                        // Request code 1 marks a new catalog with an empty CatalogSeq, and 2 marks
                        // an existing one. onActivityResult treats a cancel differently for each.
                        startActivityForResult(intent, (str == null ? "" : str).matches("") ? 1 : 2);
                        dialog.cancel();
                    }
                });
                dialog.show();
            } else if (v.getId() == deleteDemoButton.getId()) {
                // Sends one delete request per selected row on a background task, then animates
                // those rows out.
                new DeleteDemoTask().execute();
            } else if (v.getId() == selectAllButton.getId()) {
                String str = selectAllButton.getText().toString();

                // The button label itself holds the toggle state: "전체선택" marks every row "Y" and
                // switches the label to "전체취소", and any other label marks every row "N" and
                // switches it back.
                if (str.matches("전체선택")) {
                    for (int i = 0; i < carAdapter.getCount(); i++) {
                        carAdapter.getItemAt(i).selected = "Y";
                    }
                    selectAllButton.setText("전체취소");
                } else {
                    for (int i = 0; i < carAdapter.getCount(); ++i) {
                        carAdapter.getItemAt(i).selected = "N";
                    }
                    selectAllButton.setText("전체선택");
                }

                carAdapter.notifyDataSetChanged();
            } else if (v.getId() == viewButton.getId() || v.getId() == saveButton.getId()) {
                // An empty title shows message 400 and stops, so no save request is sent for an
                // untitled catalog.
                if (ViewUtils.editTextMatches(titleEdit, "")) {
                    String str = args.getString("MenuTitle");
                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_400, str, CatalogWriteFragment.this.activity, CatalogWriteFragment.this.args.getString("MenuColor"));
                    return;
                }

                pendingButtonId = v.getId();
                // Copies the title and content into args before the task starts, because
                // SaveCatalogTask builds its request from args, not from the edit fields.
                ViewUtils.storeEditTextValue(titleEdit, args, "CatalogTitle");
                args.putString("CatalogContent", contentEdit.getText().toString());
                new SaveCatalogTask().execute();
            }
        }
    };

    /**
     * Static, so they are shared by every instance and used directly by the static fetchCarList
     * and ResultHandler. Each onCreateView replaces both.
     */
    public static ListView demoList;
    public static CatalogAdapter carAdapter;

    public CatalogAdapter.RowClickListener itemActionListener = new CatalogAdapter.RowClickListener() {
        @Override
        public void onRowClick(View view) {
            // The row index comes from the tapped view's tag and must be an Integer, or the cast
            // throws.
            final  int position = (int) view.getTag();

            if (view.getId() == R.id.button_carlistrow_selectyn) {
                String str = carAdapter.getItemAt(position).selected;

                // A null or any value other than "Y" counts as unselected, so one tap always makes
                // it "Y", and a second tap makes it "N".
                if ((str == null ? "" : str).matches("Y")) {
                    carAdapter.getItemAt(position).selected = ("N");
                } else {
                    carAdapter.getItemAt(position).selected = ("Y");
                }

                carAdapter.notifyDataSetChanged();
            } else if (view.getId() == R.id.button_carlistrow_modifyprice) {
                // Builds a new dialog and view on every tap and stores them in fields, so the
                // confirm listener below uses the dialog for this row.
                modifyDialog = new Dialog(activity, R.style.myDialog);
                inflater = LayoutInflater.from(activity);
                modifyView = inflater.inflate(R.layout.st_dialogmodify, null);
                modifyDialog.setContentView(modifyView);

                ViewUtils.setViewBackgroundFromBundle(args, "MenuColor", modifyView);
                TextView dialogTitle = modifyView.findViewById(R.id.textview_CoDialog_Title);
                ViewUtils.setTextColorFromBundle(args, "MenuColor", dialogTitle);

                ((TextView) modifyView.findViewById(R.id.textview_CoDialog_Title)).setText(args.getString("MenuTitle"));

                ((TextView) modifyView.findViewById(R.id.textview_CoDialog_CarName)).setText(carAdapter.getItemAt(position).title);
                ((TextView) modifyView.findViewById(R.id.textview_CoDialog_Line1)).setText(carAdapter.getItemAt(position).line1);
                ((TextView) modifyView.findViewById(R.id.textview_CoDialog_CarPrice)).setText(carAdapter.getItemAt(position).price);
                ((EditText) modifyView.findViewById(R.id.edittext_CoDialog_ModifyPrice)).setText(carAdapter.getItemAt(position).modifyPriceText);
                closeButton = (ImageButton) modifyView.findViewById(R.id.imagebutton_CoDialog_Close);
                ViewUtils.setImageButtonBackgroundFromBundle(args, "MenuColor", closeButton);

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modifyDialog.cancel();
                    }
                });

                cancelButton = modifyView.findViewById(R.id.button_CoDialog_Cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modifyDialog.cancel();
                    }
                });

                confirmButton = (Button) modifyView.findViewById(R.id.button_CoDialog_Confirm);
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saves the edited price only on the in-memory row. It reaches the server
                        // later, when ModifyDetailTask sends each row's modifyPriceText during a
                        // save.
                        carAdapter.getItemAt(position).modifyPriceText = ((EditText) modifyView.findViewById(R.id.edittext_CoDialog_ModifyPrice)).getText().toString();

                        carAdapter.notifyDataSetChanged();
                        modifyDialog.cancel();
                    }
                });
                modifyDialog.show();
            }
        }
    };

    public LayoutInflater inflater;
    public Dialog modifyDialog;
    public View modifyView;

    public CatalogWriteFragment() {
        // Keeps nameLayout pinned just below the action bar and status bar while the page scrolls.
        scrollListener = new NotifyingScrollView.OnScrollChangedListener() {
            @TargetApi(11)
            @Override
            public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
                // Index 1 of getLocationOnScreen is blankLayout's top edge in screen pixels.
                int[] location = new int[2] ;
                blankLayout.getLocationOnScreen(location);

                float boundary1 = location[1];
                float boundary2 = headerHeight + stickyOffset;

                // Example: with an action bar of 56 and a status bar of 24, the line is at 80. If
                // blankLayout's top has scrolled to y 30, nameLayout is moved down by 50 so it
                // stays at screen y 80. At y 80 or lower it goes back to offset 0.
                if (boundary1 < boundary2) {
                    nameLayout.setY(boundary2 - location[1]);
                } else {
                    nameLayout.setY(0);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.st_catalogwritefragment, container, false);

        // The fragment assumes its host is an AppCompatActivity, and elsewhere that it is a
        // CatalogWrite, because of the casts used to finish it.
        activity = (AppCompatActivity) getActivity();
        session = new PrefsStore(activity.getApplicationContext());

        scrollView = rootView.findViewById(R.id.scrollview_CatalogWriteFragment);
        scrollView.setOnScrollChangedListener(scrollListener);

        blankLayout = rootView.findViewById(R.id.linearlayout_CatalogWriteFragment_Blank);
        nameLayout = rootView.findViewById(R.id.linearlayout_CatalogWriteFragment_Name);

        TextView textview_CatalogWriteFragment_Name = rootView.findViewById(R.id.textview_CatalogWriteFragment_Name);
        addDemoButton = rootView.findViewById(R.id.imagebutton_CatalogWriteFragment_AddDemo);
        deleteDemoButton = rootView.findViewById(R.id.imagebutton_CatalogWriteFragment_DeleteDemo);
        // Color.parseColor throws if MenuColor is missing or not a valid color string, so the host
        // must pass it in the arguments.
        nameLayout.setBackgroundColor(Color.parseColor(args.getString("MenuColor")));
        addDemoButton.setOnClickListener(clickListener);
        deleteDemoButton.setOnClickListener(clickListener);

        titleEdit = rootView.findViewById(R.id.edittext_CatalogWriteFragment_Title);
        contentEdit = rootView.findViewById(R.id.edittext_CatalogWriteFragment_Content);
        selectAllButton = rootView.findViewById(R.id.button_CatalogWriteFragment_SelectAll);
        viewButton = rootView.findViewById(R.id.button_CatalogWriteFragment_View);
        saveButton = rootView.findViewById(R.id.button_CatalogWriteFragment_Save);
        selectAllButton.setOnClickListener(clickListener);
        viewButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);

        carAdapter = new CatalogAdapter(activity);
        carAdapter.rowClickListener = itemActionListener;
        demoList = rootView.findViewById(R.id.selectlist);
        demoList.setDivider(new ColorDrawable(0x99a0a0a0));
        demoList.setDividerHeight(1);
        demoList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // The blank footer counts as a list position past the adapter's rows, so the item click
        // handler ignores positions at or beyond items.size().
        View footerView = getActivity().getLayoutInflater().inflate(R.layout.co_listfooterblank, null);
        demoList.addFooterView(footerView);

        demoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Opens the car detail for the tapped row, passing that row's demoNo as DemoNo.
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (position >= carAdapter.items.size()) {
                    return;
                }
                Bundle bundle = new Bundle();
                UiUtils.copyMenuArgs(bundle, args);
                bundle.putString("MenuTitle", "상세보기");
                bundle.putString("DemoNo", carAdapter.items.get(position).demoNo);
                Intent intent = new Intent(getActivity(), CarDetail.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // A new catalog opens the add-cars chooser right away through performClick, which also
        // plays the click animation. An existing catalog loads its rows from the server.
        String str = args.getString("CatalogSeq");
        if ((str == null ? "" : str).matches("")) {
            addDemoButton.performClick();
        } else {
            reloadCarList();
        }

        return rootView;
    }

    public static void openCarList(CatalogWriteFragment catalogWriteFragment, String selectgbn) {
        // Writes SelectGbn into the fragment's own args, so the value stays there and is sent with
        // every later intent built from args.
        catalogWriteFragment.args.putString("SelectGbn", selectgbn);
        Intent intent = new Intent(catalogWriteFragment.activity, CatalogCarList.class);
        intent.putExtras(catalogWriteFragment.args);
        String str = catalogWriteFragment.args.getString("CatalogSeq");
        catalogWriteFragment.startActivityForResult(intent, (str == null ? "" : str).matches("") ? 1 : 2);
    }

    public void reloadCarList() {
        // Detaches and empties the adapter before the fetch thread starts adding rows, so old rows
        // are not shown next to new ones. The adapter is attached again only in ResultHandler when
        // rows arrive.
        demoList.setAdapter(null);
        carAdapter.clear();

        loadRunnable = new Runnable() {
            @Override
            public void run() {
                int numItemsLoaded;
                try {
                    numItemsLoaded = fetchCarList(CatalogWriteFragment.this);
                } catch (Exception e) {
                    // Any exception, including a JSONException for a missing key, is reported as
                    // arg1 -1 with its message in obj, and ResultHandler shows the generic failure
                    // toast for it.
                    Message msg = Message.obtain();
                    msg.arg1 = -1;
                    msg.obj = e.getMessage();
                    handler.sendMessage(msg);
                    return;
                }

                Message msg = Message.obtain();
                msg.arg1 = numItemsLoaded;
                handler.sendMessage(msg);
            }
        };

        // Starts the fetch on its own thread, then shows the progress indicator, which
        // ResultHandler dismisses when the message arrives.
        new Thread(null, loadRunnable, "viewCarList_Background").start();
        UiUtils.showProgress(activity);
    }

    /**
     * Runs on the background thread. It returns the number of rows added to carAdapter, 0 for an
     * empty result set, or -1 when errcode is not "0".
     */
    public static int fetchCarList(CatalogWriteFragment owner) throws JSONException {
        String urldata;
        StringBuilder builder = new StringBuilder();
        // Request body: two session segments, then CatalogSeq, each followed by "|:|". An absent
        // CatalogSeq is sent as an empty segment.
        ViewUtils.appendInfoAndSuffix(owner.session, builder, "|:|");
        ViewUtils.appendAltInfoAndSuffix(owner.session, builder, "|:|");
        String str = owner.args.getString("CatalogSeq");
        builder.append(str == null ? "" : str);
        builder.append("|:|");
        urldata = builder.toString();

        JSONObject jObject = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(owner.activity, "isp_MobileCatalogDetail_Q", urldata));

        int numItemsLoaded;

        if (ViewUtils.jsonValueMatches(jObject, "errcode", "0")) {
            JSONArray rssArray = ApiClient.extractRssArray(jObject);
            if (rssArray == null || rssArray.length() == 0) {
                numItemsLoaded = 0;
            } else {
                for (int i = 0; i < rssArray.length(); i++) {
                    JSONObject rssObject = rssArray.getJSONObject(i);
                    // Catalog-level fields are read only from the first row and copied into args.
                    // ResultHandler then puts the title and content into the edit fields.
                    if (i == 0) {
                        ViewUtils.putTrimmedJsonString(rssObject, "catalogtitle", owner.args, "CatalogTitle");
                        ViewUtils.putTrimmedJsonString(rssObject, "namecardtype", owner.args, "NameCardType");
                        ViewUtils.putTrimmedJsonString(rssObject, "catalogcontent", owner.args, "CatalogContent");
                    }

                    CatalogAdapter.CatalogItem currentItem = carAdapter.new CatalogItem();
                    currentItem.demoNo = rssObject.getString("demono").trim();
                    currentItem.title = rssObject.getString("car1").trim();
                    currentItem.line1 = rssObject.getString("car2").trim();
                    // The shown price comes from ViewUtils.getTrimmedJsonValue using the car3 and
                    // carprice keys, while the editable price starts from catalogprice.
                    currentItem.price = ViewUtils.getTrimmedJsonValue(rssObject, "car3", "carprice");
                    currentItem.modifyPriceText = rssObject.getString("catalogprice").trim();
                    currentItem.imageUrl = rssObject.getString("carimg").trim();
                    currentItem.bitmap = null;
                    currentItem.selected = rssObject.getString("selectyn").trim();

                    carAdapter.items.add(currentItem);
                }

                numItemsLoaded = rssArray.length();
            }
        } else {
            numItemsLoaded = -1;
            ViewUtils.showTrimmedJsonToast(jObject, "errmsg", owner.activity, Toast.LENGTH_LONG);
        }

        return numItemsLoaded;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle extras;

        switch (requestCode) {
            case 1:
                // For a new catalog, a cancel or missing result data finishes the whole screen,
                // since there is still no catalog to show. On success the returned CatalogSeq is
                // stored and the rows are reloaded.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    extras = data.getExtras();
                    args.putString("CatalogSeq", extras.getString("CatalogSeq"));
                    reloadCarList();
                } else {
                    ((CatalogWrite) activity).finish();
                }

                return;

            case 2:
                // For an existing catalog, a cancel keeps the screen as it is.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    extras = data.getExtras();
                    args.putString("CatalogSeq", extras.getString("CatalogSeq"));
                    reloadCarList();
                }

                return;

            default:
                return;
        }

    }

    public static class ResultHandler extends Handler {
        /**
         * A weak reference, so a queued load result does not keep a destroyed fragment alive. If
         * it has been collected, the message is dropped.
         */
        public final WeakReference<CatalogWriteFragment> fragmentRef;
        public ResultHandler(CatalogWriteFragment fragment) {
            fragmentRef = new WeakReference<CatalogWriteFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            CatalogWriteFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            UiUtils.dismissProgressDelayed();
            int rowCount = msg.arg1;

            // Both the failure case and the empty case clear the shared adapter and show different
            // toasts, and the title and content fields are left as they were.
            if (rowCount < 0) {
                //돌발상황 처리
                carAdapter.clear();
                Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
            } else if (rowCount == 0) {
                carAdapter.clear();
                Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
            } else {
                // Records the bar heights that the scroll listener needs to place the sticky name
                // bar.
                fragment.headerHeight = UiUtils.getActionBarHeight(fragment.activity);
                fragment.stickyOffset = UiUtils.getStatusBarHeight(fragment.activity);

                demoList.setAdapter(carAdapter);
                carAdapter.notifyDataSetChanged();
                // Runs after the adapter is attached and notified, so it works on the newly loaded
                // rows.
                UiUtils.setListViewHeight(demoList);

                fragment.titleEdit.setText(fragment.args.getString("CatalogTitle"));
                fragment.contentEdit.setText(fragment.args.getString("CatalogContent"));
            }
        }
    }

    public class DeleteDemoTask extends AsyncTask {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object... urls) {
            int result = 0;
            String urldata;

            // Rows are checked by their selected flag alone, and null counts as unselected. The
            // count rises for each request sent, whatever the server returns.
            for (int i = 0; i < carAdapter.getCount(); i++) {
                String selected = carAdapter.getItemAt(i).selected;
                if (selected == null) {
                    selected = "";
                }

                if (selected.matches("Y")) {
                    StringBuilder builder = new StringBuilder();
                    ViewUtils.appendInfoAndSuffix(session, builder, "|:|");
                    ViewUtils.appendAltInfoAndSuffix(session, builder, "|:|");
                    String str = args.getString("CatalogSeq");
                    builder.append(str == null ? "" : str);
                    builder.append("|:|");
                    builder.append(carAdapter.getItemAt(i).demoNo);
                    builder.append("|:|");
                    urldata = builder.toString();

                    ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, "isp_MobileCatalogDetailDelete_A", urldata));
                    result ++;
                }
            }

            return Integer.valueOf(result);
        }

        @Override
        public void onPostExecute(Object result) {
            int nSuccess = ((Integer)result).intValue();

            if (nSuccess > 0) {
                for (int i = 0; i < carAdapter.getCount(); i++) {
                    String selected = carAdapter.getItemAt(i).selected;
                    if (selected == null) {
                        selected = "";
                    }

                    if (selected.matches("Y")) {
                        View listItemView = UiUtils.getListItemView(i, demoList);
                        // Slides each selected row left by its own width over 500 ms. setFillAfter
                        // keeps it off-screen after the animation, and RowRemoveListener receives
                        // the row view and its index.
                        TranslateAnimation slideLeft = new TranslateAnimation(0.0F, -listItemView.getWidth(), 0.0F, 0.0F);
                        slideLeft.setDuration(500);
                        slideLeft.setFillAfter(true);
                        slideLeft.setAnimationListener(new RowRemoveListener(listItemView, i));
                        listItemView.startAnimation(slideLeft);
                    }
                }
            }

            super.onPostExecute(result);
        }
    }

    public class ModifyDetailTask extends AsyncTask {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object... urls) {
            // Sends every row, selected or not, with its CatalogSeq, row demoNo and edited
            // price text, each followed by "|:|".
            int result = 0;
            for (int i = 0; i < carAdapter.getCount(); i++) {
                StringBuilder builder = new StringBuilder();
                ViewUtils.appendInfoAndSuffix(session, builder, "|:|");
                ViewUtils.appendAltInfoAndSuffix(session, builder, "|:|");
                String str = args.getString("CatalogSeq");
                builder.append(str == null ? "" : str);
                builder.append("|:|");
                builder.append(carAdapter.getItemAt(i).demoNo);
                builder.append("|:|");
                builder.append(carAdapter.getItemAt(i).modifyPriceText);
                builder.append("|:|");
                String urldata = builder.toString();
                ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, "isp_MobileCatalogDetailModify_A", urldata));
                result++;
            }

            return Integer.valueOf(result);
        }

        @Override
        public void onPostExecute(Object result) {
            int nSuccess = ((Integer) result).intValue();

            // With zero rows no update is sent, the count is 0, and neither branch runs, so view
            // and save do nothing more.
            if (nSuccess > 0) {
                Intent intent;
                // pendingButtonId picks the end of the save chain: view opens CatalogView with the
                // saved args, and save returns args to the caller as RESULT_OK and closes the
                // screen.
                if (pendingButtonId == viewButton.getId()) {
                    intent = new Intent(activity, CatalogView.class);
                    intent.putExtras(args);
                    startActivity(intent);
                } else if (pendingButtonId == saveButton.getId()) {
                    intent = new Intent();
                    intent.putExtras(args);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            }

            super.onPostExecute(result);
        }
    }

    public class SaveCatalogTask extends AsyncTask {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object... urls) {
            String urldata;
            int result = 0;

            StringBuilder builder = new StringBuilder();
            ViewUtils.appendInfoAndSuffix(session, builder, "|:|");
            ViewUtils.appendAltInfoAndSuffix(session, builder, "|:|");
            // Request body: session segments, then CatalogSeq, title, NameCardType and content
            // from args, each ending in "|:|". For a new catalog, CatalogSeq goes as an empty
            // segment.
            String str = args.getString("CatalogSeq");
            builder.append(str == null ? "" : str);
            builder.append("|:|");
            str = args.getString("CatalogTitle");
            builder.append(str == null ? "" : str);
            builder.append("|:|");
            str = args.getString("NameCardType");
            builder.append(str == null ? "" : str);
            builder.append("|:|");
            str = args.getString("CatalogContent");
            builder.append(str == null ? "" : str);
            builder.append("|:|");
            urldata = builder.toString();

            JSONObject jObject = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, "isp_MobileCatalogSave_A", urldata));

            // 0: failure or empty result, 1: server error code, 2: saved
            try {
                String errcode = jObject.getString("errcode").trim();
                if (errcode.matches("0")) {
                    JSONArray rssArray = ApiClient.extractRssArray(jObject);
                    if (rssArray == null || rssArray.length() == 0) {
                        return Integer.valueOf(0);
                    }

                    JSONObject rssObject = rssArray.getJSONObject(0);
                    String catalogseq = rssObject.getString("catalogseq").trim();
                    // Stores the server's catalogseq so ModifyDetailTask and the screens opened
                    // after it refer to the saved catalog.
                    args.putString("CatalogSeq", catalogseq);

                    result ++;
                }
            } catch (Exception e) {
                result = -1;
            }

            // The +1 maps the internal result to the returned code. An exception gives -1 + 1 = 0,
            // a non-zero errcode leaves 0 and gives 1, and a saved row gives 1 + 1 = 2. The empty
            // result set returns 0 directly, above.
            return Integer.valueOf(result + 1);
        }

        @Override
        public void onPostExecute(Object result) {
            int nSuccess = ((Integer) result).intValue();

            // Only a saved catalog (2) goes on to the per-row price update; a non-zero errcode
            // (1) and 0 stop here.
            if (nSuccess > 1) {
                new ModifyDetailTask().execute();
            }

            super.onPostExecute(result);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the default bundle with the fragment arguments. Without arguments, args becomes
        // null, and the later getString calls fail.
        args = getArguments();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
