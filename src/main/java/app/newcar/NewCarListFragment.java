/*
 * Shows new-car price listings for the maker, class and car codes in the fragment arguments, in
 * two views: a sectioned list, and a year list paired with a model list. The search button
 * switches between them. Three fetch methods send the same remote procedure a request on worker
 * threads and append the results to the adapters. Each worker posts a Message whose arg2 names the
 * stage and whose arg1 holds the row count; the handler then chains the loads: sections, then
 * years, then models. The shared arguments bundle carries the codes into every request and, after
 * a tap, into the detail screen.
 */
package app.newcar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.newcarprice.NewCarDetail;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.UiUtils;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewCarListFragment extends Fragment
{
    /**
     * Set in onCreateView and used by the handler and fetch methods for toasts, progress and
     * building the request URI.
     */
    public AppCompatActivity activity;

    /**
     * Replaced in onCreate by getArguments(). From then on, the click listeners write to this same
     * bundle and every request and openDetail read it, so the last tapped codes carry into later
     * loads.
     */
    public Bundle arguments = new Bundle();

    public LinearLayout carNameLayout;
    public TextView carNameText;
    public ImageButton searchButton;

    public LinearLayout listLayout;
    public LinearLayout tableLayout;

    public ListView sectionList;
    public NewCarSectionAdapter sectionAdapter;

    public ListView yearList;
    public HeaderSectionAdapter yearAdapter;

    public ListView modelList;
    public RowAdapter modelAdapter;

    /**
     * arg2 value of the section stage; the year and model stages use the literals 1 and 2.
     */
    public static final int sectionStage = 0x00;
    /**
     * Built when the fragment is constructed, so it is bound to that thread's Looper; all three
     * workers post their results here.
     */
    public final LoadResultHandler handler = new LoadResultHandler(this);
    /**
     * Applies worker results on the handler's thread. It holds the fragment weakly so queued
     * messages do not keep it alive, and it drops a message once the fragment is gone.
     */
    public static class LoadResultHandler extends Handler {
        public final WeakReference<NewCarListFragment> fragmentRef;
        public LoadResultHandler(NewCarListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            NewCarListFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            // Within each stage, arg1 of -1 means the request failed or threw, 0 means no rows,
            // and a positive value is the number of data rows appended.
            switch (msg.arg2) {
                case sectionStage:
                    if (msg.arg1 >= 0) {
                        if (msg.arg1 == 0) {
                            fragment.sectionAdapter.clearAll();
                            UiUtils.dismissProgressDelayed();
                            Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
                        } else {
                            fragment.sectionList.setAdapter(fragment.sectionAdapter);
                            fragment.sectionAdapter.notifyDataSetChanged();
                            UiUtils.dismissProgressDelayed();

                            // The year list is detached and emptied before its worker starts,
                            // because fetchYearRows only appends.
                            fragment.yearList.setAdapter(null);
                            fragment.yearAdapter.clearItems();
                            // Only a section load that returns rows starts the year load, so the
                            // year and model lists stay empty after a failed or empty section
                            // load.
                            fragment.yearLoadRunnable = new NewCarYearLoader(fragment);
                            new Thread(null, fragment.yearLoadRunnable, "viewNewYearList_Background").start();
                            UiUtils.showProgress(fragment.activity);
                        }
                    } else {
                        fragment.sectionAdapter.clearAll();
                        UiUtils.dismissProgressDelayed();
                        Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 1:
                    if (msg.arg1 >= 0) {
                        if (msg.arg1 == 0) {
                            fragment.yearAdapter.clearItems();
                            UiUtils.dismissProgressDelayed();
                            Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
                        } else {
                            fragment.yearList.setAdapter(fragment.yearAdapter);
                            fragment.yearAdapter.notifyDataSetChanged();
                            UiUtils.dismissProgressDelayed();

                            // The year entry from getSection(0) supplies the initial NewCode, so
                            // the model list loads without a tap.
                            HeaderSectionAdapter.SectionItem firstYear = fragment.yearAdapter.getSection(0);
                            fragment.arguments.putString("NewCode", firstYear.code);
                            fragment.startModelLoad();
                        }
                    } else {
                        fragment.yearAdapter.clearItems();
                        UiUtils.dismissProgressDelayed();
                        Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 2:
                    if (msg.arg1 >= 0) {
                        if (msg.arg1 == 0) {
                            fragment.modelAdapter.clearItems();
                            UiUtils.dismissProgressDelayed();
                            Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
                        } else {
                            fragment.modelList.setAdapter(fragment.modelAdapter);
                            fragment.modelAdapter.notifyDataSetChanged();
                            UiUtils.dismissProgressDelayed();
                        }
                    } else {
                        fragment.modelAdapter.clearItems();
                        UiUtils.dismissProgressDelayed();
                        Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    /**
     * Each field keeps the most recent task handed to a thread; every new load replaces it.
     */
    public Runnable carListRunnable;
    public Runnable yearLoadRunnable;
    public Runnable modelListRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The caller must supply arguments with MakerCode, ClassCode and CarCode strings;
        // onCreateView reads them without null checks.
        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup vg, Bundle icicle)
    {
        View localView = li.inflate(R.layout.np_newcarlistfragment, vg, false);

        activity = (AppCompatActivity)getActivity();

        final Toolbar toolbar = activity.findViewById(R.id.toolbar);

        carNameLayout = (LinearLayout)ViewUtils.findViewWithPrefs(activity, "MCarManPref", Context.MODE_PRIVATE, localView, R.id.linearlayout_NewCarListFragment_CarName);
        carNameText = localView.findViewById(R.id.textview_NewCarListFragment_CarName);

        searchButton = localView.findViewById(R.id.button_NewCarListFragment_Search);
        searchButton.setOnClickListener(searchClickListener);

        carNameLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        ViewUtils.setTextColorFromBundle(arguments,"MenuColor",carNameText);
        String carName = "";
        // matches("") is true only for an empty string. The caption gains the maker name, then "＞"
        // and the class name, then "＞" and the car name. Each level is added only when its code
        // and every code above it are non-empty; with no MakerCode the caption stays empty.
        if (!arguments.getString("MakerCode").matches("")) {
            StringBuilder captionBuilder = ViewUtils.newStringBuilder("");
            carName = ViewUtils.appendBundleValue(arguments,"MakerName",captionBuilder);
            if (!arguments.getString("ClassCode").matches("")) {
                captionBuilder = ViewUtils.buildTwoStrings(carName, "＞");
                carName = ViewUtils.appendBundleValue(arguments,"ClassName",captionBuilder);
                if (!arguments.getString("CarCode").matches("")) {
                    captionBuilder = ViewUtils.buildTwoStrings(carName, "＞");
                    carName = ViewUtils.appendBundleValue(arguments,"CarName",captionBuilder);
                }
            }
        }
        carNameText.setText(carName);

        listLayout = localView.findViewById(R.id.linearlayout_NewCarListFragment_Type1);
        tableLayout = localView.findViewById(R.id.linearlayout_NewCarListFragment_Type2);

        sectionAdapter = new NewCarSectionAdapter(activity);
        sectionList = localView.findViewById(R.id.sectionlist);
        sectionList.setDivider(new ColorDrawable(0x99A0A0A0));
        sectionList.setDividerHeight(1);
        sectionList.setOnItemClickListener(new SectionItemClickListener());
        sectionList.setOnItemLongClickListener(new SectionLongClickListener());

        yearAdapter = new HeaderSectionAdapter(activity);
        modelAdapter = new RowAdapter(activity);

        yearList = localView.findViewById(R.id.singlelist_year);
        yearList.setDivider(new ColorDrawable(0x99FFFFFF));
        yearList.setDividerHeight(1);

        modelList = localView.findViewById(R.id.singlelist_model);
        modelList.setDivider(new ColorDrawable(0x99A0A0A0));
        modelList.setDividerHeight(1);

        yearList.setOnItemClickListener(new YearItemClickListener());
        modelList.setOnItemClickListener(new ModelItemClickListener());

        // Emptied before the first worker starts because fetchSectionRows appends rows and header
        // indexes to this adapter.
        sectionList.setAdapter(null);
        sectionAdapter.clearAll();

        // Starts the chain: the section result triggers the year load, and the year result
        // triggers the model load.
        carListRunnable = new NewCarModelLoader(this);
        new Thread(null, carListRunnable, "viewNewCarList_Background").start();
        UiUtils.showProgress(activity);

        return localView;
    }

    @Override
    public void onDetach()
    {
        // Empties all three adapters when the fragment leaves its activity.
        sectionAdapter.clearAll();
        yearAdapter.clearItems();
        modelAdapter.clearItems();
        super.onDetach();
    }

    /**
     * Passes every entry of the shared arguments to the detail screen, including the NewCode and
     * NewItem written by the tap that led here.
     */
    public final void openDetail()
    {
        Intent intent = new Intent(getActivity(), NewCarDetail.class);
        intent.putExtras(arguments);
        startActivity(intent);
    }

    /**
     * Reloads models for the NewCode currently in arguments; runs after the first year arrives and
     * again on each year tap.
     */
    public void startModelLoad()
    {
        // Detached and cleared first because fetchModelRows appends to the adapter's list.
        modelList.setAdapter(null);
        modelAdapter.clearItems();

        modelListRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                int result;

                // An exception from the fetch becomes arg1 -1 with its message in obj, which the
                // handler treats like a server error.
                try {
                    result = fetchModelRows(NewCarListFragment.this);
                } catch (Exception e) {
                    Message msg = Message.obtain();
                    msg.arg1 = -1;
                    msg.arg2 = 2;
                    msg.obj = e.getMessage();
                    handler.sendMessage(msg);
                    return;
                }

                Message msg = Message.obtain();
                msg.arg1 = result;
                msg.arg2 = 2;
                handler.sendMessage(msg);
            }
        };
        new Thread(null, modelListRunnable, "viewNewModelList_Background").start();
        UiUtils.showProgress(activity);
    }

    /**
     * Swaps which of the two layouts is visible and sets the button icon to match; clicks from any
     * other view id do nothing.
     */
    public View.OnClickListener searchClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == searchButton.getId()) {
                if (listLayout.getVisibility() == View.VISIBLE) {
                    listLayout.setVisibility(View.GONE);
                    tableLayout.setVisibility(View.VISIBLE);
                    searchButton.setImageResource(R.drawable.ic_carlist_table2);
                } else {
                    listLayout.setVisibility(View.VISIBLE);
                    tableLayout.setVisibility(View.GONE);
                    searchButton.setImageResource(R.drawable.ic_carlist_list2);
                }
            }
        }
    };

    public class SectionItemClickListener implements AdapterView.OnItemClickListener
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // headerPositions holds the indexes in items that are headers. Headers have no codes,
            // so taps on them open nothing.
            if (!sectionAdapter.headerPositions.contains(position)) {
                NewCarSectionAdapter.SectionRow row = sectionAdapter.items.get(position);
                arguments.putString("NewCode", row.code);
                arguments.putString("NewItem", row.item);
                openDetail();
            }
        }
    }

    public class SectionLongClickListener implements AdapterView.OnItemLongClickListener
    {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Returning false leaves long presses unconsumed.
            return false;
        }
    }

    public class YearItemClickListener implements AdapterView.OnItemClickListener
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The new selection is stored before notifying, so the redraw uses it.
            yearAdapter.selectedIndex = position;
            yearAdapter.notifyDataSetChanged();

            HeaderSectionAdapter.SectionItem year = yearAdapter.list.get(position);
            // Overwrites the shared NewCode, which fetchModelRows sends as its last request field.
            arguments.putString("NewCode", year.code);
            startModelLoad();
        }
    }

    public class ModelItemClickListener implements AdapterView.OnItemClickListener
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            RowAdapter.RowItem itemInfo = modelAdapter.list.get(position);
            // groupCode holds the server's newcode and code holds newitem, so this writes the same
            // keys as the section list for the detail screen.
            arguments.putString("NewCode", itemInfo.groupCode);
            arguments.putString("NewItem", itemInfo.code);
            openDetail();
        }
    }

    /**
     * Appends the sectioned list to sectionAdapter. It returns the number of data rows, 0 when the
     * rss array is null or empty, and -1 after toasting errmsg when errcode is not "0". Example:
     * rows with newcode A, A, B give header, row, row, header, row: five items, headerPositions
     * {0, 3}, and a return of 3, since headers are not counted.
     */
    public static int fetchSectionRows(NewCarListFragment fragment) throws InterruptedException, JSONException
    {
        // 출력갯수
        int resultCount = 0;

        StringBuilder queryBuilder = new StringBuilder();
        // The request is a "|:|"-separated string: the kind, an empty field, then the maker, class
        // and car codes from the arguments.
        queryBuilder.append("newcarmodel" + "|:|" + "|:|");
        ViewUtils.appendBundleString(fragment.arguments,"MakerCode",queryBuilder,"|:|");
        ViewUtils.appendBundleString(fragment.arguments,"ClassCode",queryBuilder,"|:|");
        String rawQuery = ViewUtils.appendBundleValueWithSuffix(fragment.arguments,"CarCode",queryBuilder,"|:|");
        JSONObject response = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(fragment.activity, "isp_CarModel_Q", rawQuery));

        if (ViewUtils.jsonValueMatches(response,"errcode","0")) {
            JSONArray rssJsonArray = ApiClient.extractRssArray(response);
            if ((rssJsonArray == null) || (rssJsonArray.length() == 0)) {
                resultCount = 0;
            }
            else {
                // Empty at first, so the first row opens a header unless its own newcode is empty.
                String lastCode = "";
                for (int i = 0; i < rssJsonArray.length(); i++) {
                    JSONObject jsonObject = rssJsonArray.getJSONObject(i);
                    {
                        // newcode가 바뀌면 헤더 행을 추가한다
                        if (!jsonObject.getString("newcode").matches(lastCode)) {
                            NewCarSectionAdapter.SectionRow header = fragment.sectionAdapter.new SectionRow();
                            // A header is labelled with the saleyymm of the first row in its
                            // group.
                            header.label = jsonObject.getString("saleyymm").trim();
                            header.color = fragment.arguments.getString("MenuColor");
                            fragment.sectionAdapter.items.add(header);
                            // Stored as the header's index in items, which getItemViewType,
                            // getView and SectionItemClickListener rely on.
                            fragment.sectionAdapter.headerPositions.add(fragment.sectionAdapter.items.size() - 1);
                            fragment.sectionAdapter.notifyDataSetChanged();
                            lastCode = jsonObject.getString("newcode");
                        }
                        {
                            NewCarSectionAdapter.SectionRow row = fragment.sectionAdapter.new SectionRow();
                            row.label = jsonObject.getString("modelname").trim();
                            row.price = jsonObject.getString("newprice").trim();
                            row.item = jsonObject.getString("newitem").trim();
                            row.code = jsonObject.getString("newcode").trim();
                            row.color = fragment.arguments.getString("MenuColor");

                            fragment.sectionAdapter.items.add(row);
                            fragment.sectionAdapter.notifyDataSetChanged();
                        }
                    }
                    // Counted once per JSON row, whether or not a header was inserted before it.
                    resultCount += 1;
                }
                Thread.sleep(0);
            }
        } else {
            ViewUtils.showTrimmedJsonToast(response,"errmsg",fragment.activity,Toast.LENGTH_LONG);
            resultCount = -1;
        }

        return resultCount;
    }

    /**
     * Sends the same codes with the kind "newcaryear" and appends one year entry per JSON row,
     * with its saleyymm as title and newcode as code. It returns -1, 0 or the count by the same
     * rule as fetchSectionRows.
     */
    public static int fetchYearRows(NewCarListFragment fragment) throws InterruptedException, JSONException
    {
        // 출력갯수
        int resultCount = 0;

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("newcaryear" + "|:|" + "|:|");
        ViewUtils.appendBundleString(fragment.arguments,"MakerCode",queryBuilder,"|:|");
        ViewUtils.appendBundleString(fragment.arguments,"ClassCode",queryBuilder,"|:|");
        String rawQuery = ViewUtils.appendBundleValueWithSuffix(fragment.arguments,"CarCode",queryBuilder,"|:|");
        JSONObject response = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(fragment.activity, "isp_CarModel_Q", rawQuery));

        if (ViewUtils.jsonValueMatches(response,"errcode","0")) {
            JSONArray rssJsonArray = ApiClient.extractRssArray(response);
            if ((rssJsonArray == null) || (rssJsonArray.length() == 0)) {
                resultCount = 0;
            }
            else {
                for (int i = 0; i < rssJsonArray.length(); i++) {
                    JSONObject jsonObject = rssJsonArray.getJSONObject(i);
                    HeaderSectionAdapter.SectionItem year = fragment.yearAdapter.new SectionItem();
                    year.title = jsonObject.getString("saleyymm").trim();
                    year.code = jsonObject.getString("newcode").trim();
                    year.color = fragment.arguments.getString("MenuColor");
                    fragment.yearAdapter.list.add(year);
                    fragment.yearAdapter.notifyDataSetChanged();
                    resultCount += 1;
                }
                Thread.sleep(0);
            }
        } else {
            ViewUtils.showTrimmedJsonToast(response,"errmsg",fragment.activity,Toast.LENGTH_LONG);
            resultCount = -1;
        }

        return resultCount;
    }

    /**
     * Adds NewCode after the car code, so only models of the selected year come back. It returns
     * -1, 0 or the count like the other fetch methods.
     */
    public static int fetchModelRows(NewCarListFragment fragment) throws InterruptedException, JSONException
    {
        // 출력갯수
        int resultCount = 0;

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("newcaryearmodel" + "|:|" + "|:|");
        ViewUtils.appendBundleString(fragment.arguments,"MakerCode",queryBuilder,"|:|");
        ViewUtils.appendBundleString(fragment.arguments,"ClassCode",queryBuilder,"|:|");
        ViewUtils.appendBundleString(fragment.arguments,"CarCode",queryBuilder,"|:|");
        String rawQuery = ViewUtils.appendBundleValueWithSuffix(fragment.arguments,"NewCode",queryBuilder,"|:|");
        JSONObject response = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(fragment.activity, "isp_CarModel_Q", rawQuery));
        if (ViewUtils.jsonValueMatches(response,"errcode","0")) {
            JSONArray rssJsonArray = ApiClient.extractRssArray(response);
            if ((rssJsonArray == null) || (rssJsonArray.length() == 0)) {
                resultCount = 0;
            }
            else {
                for (int i = 0; i < rssJsonArray.length(); i++) {
                    JSONObject jsonObject = rssJsonArray.getJSONObject(i);
                    RowAdapter.RowItem model = fragment.modelAdapter.new RowItem();
                    model.name = jsonObject.getString("modelname").trim();
                    model.price = jsonObject.getString("newprice").trim();
                    model.groupCode = jsonObject.getString("newcode").trim();
                    // code takes newitem and groupCode takes newcode; ModelItemClickListener
                    // writes them back as NewItem and NewCode.
                    model.code = jsonObject.getString("newitem").trim();
                    fragment.modelAdapter.list.add(model);
                    fragment.modelAdapter.notifyDataSetChanged();
                    resultCount += 1;
                }
                Thread.sleep(0);
            }
        } else {
            ViewUtils.showTrimmedJsonToast(response,"errmsg",fragment.activity,Toast.LENGTH_LONG);
            resultCount = -1;
        }

        return resultCount;
    }
}
