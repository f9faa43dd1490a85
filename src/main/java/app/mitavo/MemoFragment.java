/*
 * Shows a member's profile header from the arguments bundle and lists the memos returned by
 * isp_DealerMemoList. onCreateView fills the header, starts a photo download, resets memoAdapter,
 * and starts memoLoader on a background thread behind a progress indicator. loadMemoList appends
 * each memo to memoAdapter.items, and MemoHandler shows either the list or the empty layout
 * depending on the code in msg.arg1. A row button either opens MemoWriteFragment with the memo's
 * id and text, or asks for confirmation. After confirmation, DeleteMemoTask calls
 * isp_DealerMemoDelete and, on success, slides the row out before RowRemoveListener removes it.
 */
package app.mitavo;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.systemmore.MyKBMemo;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.TaggedConfirmDialog;
import app.ui.PrefsStore;
import app.ui.UiUtils;

public class MemoFragment extends Fragment
{
    public static final int DEFAULT_CODE;

    static
    {
        DEFAULT_CODE = 0;
    }

    public PrefsStore prefs = null;

    /**
     * Created in onCreateView. loadMemoList, the row listener, DeleteMemoTask and
     * RowRemoveListener all read or change its items list.
     */
    public MemberListAdapter memoAdapter = null;
    public Bundle arguments = new Bundle();

    public ImageView photoView;
    public TextView memberKindView, regiNameView, mobileNoView, areaView;
    public TextView shopNameView, emailView;

    public LinearLayout emptyLayout;
    public ListView memoList;

    public Runnable memoLoader;

    public AppCompatActivity activity;

    public final MemoHandler handler = new MemoHandler(this);
    /**
     * Holds the fragment weakly, so a queued message cannot keep a finished fragment reachable.
     * Messages that arrive after it is collected are dropped.
     */
    public static class MemoHandler extends Handler
    {
        public final WeakReference<MemoFragment> fragmentRef;

        public MemoHandler(MemoFragment fragment)
        {
            fragmentRef = new WeakReference<MemoFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // get the outer instance
            MemoFragment fragment = fragmentRef.get();
            if (fragment != null)
            {
                app.ui.UiUtils.dismissProgressDelayed();

                // Zero rows and failure both clear the list and show the empty layout. Only a
                // negative code also shows the failure toast.
                if (msg.arg1 <= 0)
                {
                    fragment.memoAdapter.items.clear();
                    // adapter에 새롭게 바뀐 data를 적용하라고 전달
                    fragment.memoAdapter.notifyDataSetChanged();
                    fragment.emptyLayout.setVisibility(View.VISIBLE);

                    // 실패시 메시지 처리
                    if (msg.arg1 < 0)
                    {
                        Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    fragment.emptyLayout.setVisibility(View.GONE);
                    // The adapter is attached here because onCreateView detached it, so rows
                    // appear only after a successful load.
                    fragment.memoList.setAdapter(fragment.memoAdapter);
                    fragment.memoAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    public MemberListAdapter.RowListener rowListener = new MemberListAdapter.RowListener()
    {
        public void onRowClick(View v)
        {
            Fragment fragment;
            TaggedConfirmDialog confirm;
            int position;

            // The clicked button's tag must hold the row position as an Integer. The cast throws
            // if the tag is missing or of another type.
            position = (Integer) v.getTag();

            if(v.getId() == R.id.button_singrow_update)
            {
                // MemoID and Memo are written into this fragment's arguments bundle, so
                // MemoWriteFragment receives them together with the profile fields.
                arguments.putString("MemoID", memoAdapter.items.get(position).id);
                arguments.putString("Memo", memoAdapter.items.get(position).memo);

                // The host must be a MyKBMemo, which displays the editor through showFragment.
                fragment = new MemoWriteFragment();
                fragment.setArguments(arguments);
                ((MyKBMemo) activity).showFragment(fragment);
            }
            else if(v.getId() == R.id.button_singrow_delete)
            {
                // The position is passed into the dialog and comes back as number in onResult,
                // where it selects the memo to delete.
                confirm = new TaggedConfirmDialog(activity, "선택한 메모를 삭제합니다.", arguments.getString("MenuTitle"), arguments.getString("MenuColor"), position);
                // The callback is assigned after construction, and confirmListener receives the
                // user's answer.
                confirm.callback = confirmListener;
            }
        }
    };

    public TaggedConfirmDialog.ConfirmCallback confirmListener = new TaggedConfirmDialog.ConfirmCallback()
    {
        @Override
        public void onResult(Boolean boolRetval, int number)
        {
            StringBuilder builder;
            String strSend;
            // Only a confirmed dialog sends the delete request. A declined dialog, or onClose,
            // does nothing.
            if(boolRetval == true)
            {
                builder = new StringBuilder();
                // prefs info is joined with "|:|", and appendTwoAndGet then adds the selected
                // memo's id.
                ViewUtils.appendInfoAndSuffix(prefs, builder, "|:|");
                strSend = ViewUtils.appendTwoAndGet(builder, memoAdapter.items.get(number).id, "|:|");
                // The params array holds the service name first and the send string second, the
                // order in which DeleteMemoTask.doInBackground reads them.
                new DeleteMemoTask(number).execute(new String[]{"isp_DealerMemoDelete", strSend});
            }
        }

        @Override
        public void onClose() {}
    };

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The profile fields read in onCreateView come from this bundle, so the fragment must be
        // created with arguments set. CalvovioName in particular must be present, because matches is
        // called on it directly.
        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v;

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        v = inflater.inflate(R.layout.sm_mykbmemofragment, container, false);
        activity = (AppCompatActivity) this.getActivity();

        prefs = new PrefsStore(activity.getApplicationContext());

        photoView = (ImageView) v.findViewById(R.id.imageview_PopupFragment_Photo);

        memberKindView = (TextView) v.findViewById(R.id.textview_PopupFragment_MemberKind);
        regiNameView = (TextView) v.findViewById(R.id.textview_PopupFragment_RegiName);
        mobileNoView = (TextView) v.findViewById(R.id.textview_PopupFragment_MobileNo);
        areaView = (TextView) v.findViewById(R.id.textview_PopupFragment_Area);
        shopNameView = (TextView) v.findViewById(R.id.textview_PopupFragment_ShopName);
        emailView = (TextView) v.findViewById(R.id.textview_PopupFragment_EMail);

        // Header fields come straight from arguments. A missing key gives null, which setText
        // shows as empty text.
        memberKindView.setText(arguments.getString("MemberKindName"));
        regiNameView.setText(arguments.getString("RegiName"));
        mobileNoView.setText(arguments.getString("MobileNo"));
        // When CalvovioName is empty, City and Area are shown instead, joined with " / ".
        if(arguments.getString("CalvovioName").matches(""))
        {
            StringBuilder builder = new StringBuilder();
            ViewUtils.appendBundleString(arguments, "City", builder, " / ");
            areaView.setText(ViewUtils.appendBundleValue(arguments, "Area", builder));
        }
        else
        {
            areaView.setText(arguments.getString("CalvovioName"));
        }

        shopNameView.setText(arguments.getString("ShopName"));
        emailView.setText(arguments.getString("EMail"));

        // The photo downloads on an AsyncTask, with PopupImgURL as the only element of its params
        // array.
        new ImageLoadTask(photoView).execute(new String[]{arguments.getString("PopupImgURL")});

        memoAdapter = new MemberListAdapter(activity);
        memoAdapter.listener = rowListener;

        memoList = (ListView) v.findViewById(R.id.memolist);
        emptyLayout = (LinearLayout) v.findViewById(R.id.linearlayout_MyKBMemoFragment_Empty);

        // 초기화
        memoList.setAdapter(null);
        // The list starts detached and empty, so a rebuilt view never shows rows from an earlier
        // load. MemoHandler reattaches the adapter on success.
        memoAdapter.items.clear();
        memoAdapter.notifyDataSetChanged();

        // StatusTask is built with this fragment and run on a thread named viewMemoList_Background
        // while the progress indicator is shown. MemoHandler dismisses the indicator.
        memoLoader = new StatusTask(this);

        // 스레드와 핸들러로 invoke
        new Thread(null, memoLoader, "viewMemoList_Background").start();

        // Progress를 보여준다.
        app.ui.UiUtils.showProgress(activity);

        return v;
    }

    /**
     * Requests the memo list and appends each row to memoAdapter.items. It returns the row count,
     * 0 for no rows, or -1 when errcode is not "0". The items list is changed here directly, while
     * notifyDataSetChanged is left to MemoHandler. A row missing any key read with getString
     * throws JSONException, and the rows before it stay added.
     */
    public static int loadMemoList(MemoFragment fragment) throws JSONException
    {
        JSONArray jsonResult;
        JSONObject jsonObj;
        MemberListAdapter.MemberItem item;
        StringBuilder builder;
        String strService, strSend = "", strMemoMobileIdx = "";
        int intRetCode = 0;
        boolean succeeded = true;

        // 파라미터 값 셋팅
        builder = new StringBuilder();
        ViewUtils.appendInfoAndSuffix(fragment.prefs, builder, "|:|");

        // A missing MemoMobileIdx is sent as an empty string.
        if(fragment.arguments.getString("MemoMobileIdx") == null) strMemoMobileIdx = "";
        else strMemoMobileIdx = fragment.arguments.getString("MemoMobileIdx");

        strSend = ViewUtils.appendTwoAndGet(builder, strMemoMobileIdx, "|:|");

        // isp_DealerMemoList 호출
        strService = "isp_DealerMemoList";

        // jsonData를 가져온다.
        jsonObj = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(fragment.activity, strService, strSend));

        // Any errcode other than "0" counts as failure and shows errmsg as a toast.
        if (ViewUtils.jsonValueMatches(jsonObj,"errcode","0"))
        {
            // 정상 응답일 경우
        }
        else
        {
            ViewUtils.showTrimmedJsonToast(jsonObj, "errmsg", fragment.activity, Toast.LENGTH_LONG);
            intRetCode = -1;
            succeeded = false;
        }

        // 가져온 jsonData가 null이 아니고 정상적일 경우 parsing 작업.
        if (succeeded)
        {
            // The row array is taken from the same response object whose errcode was just checked.
            jsonResult = ApiClient.extractRssArray(jsonObj);

            if (jsonResult == null || jsonResult.length() == 0)
            {
                // 총 갯수 0개
                intRetCode = 0;
            }
            else
            {
                for (int i = 0; i < jsonResult.length(); i++)
                {
                    jsonObj = jsonResult.getJSONObject(i);

                    // MemberItem is an inner class, so each item is created through the adapter
                    // instance.
                    item = fragment.memoAdapter.new MemberItem();

                    item.id = jsonObj.getString("memoid").trim();
                    item.name = jsonObj.getString("reginame").trim();
                    item.day = jsonObj.getString("regidate").trim();
                    // memo is read through getTrimmedJsonValue with both the memomobileidx and
                    // memo keys, unlike the other fields, which use getString and trim.
                    item.memo = ViewUtils.getTrimmedJsonValue(jsonObj, "memomobileidx", "memo");
                    item.updatable = jsonObj.getString("updateyn").trim();
                    item.deletable = jsonObj.getString("deleteyn").trim();
                    fragment.memoAdapter.items.add(item);
                }
                // 총 갯수 n개
                intRetCode = jsonResult.length();
            }
        }
        return intRetCode;
    }

    /**
     * This is a raw AsyncTask. execute receives a String[], which becomes the varargs array
     * itself, so args can be cast back to String[].
     */
    public class ImageLoadTask extends AsyncTask
    {
        public final WeakReference<ImageView> photoRef;

        public ImageLoadTask(ImageView imageView)
        {
            photoRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        public Object doInBackground(Object... args)
        {
            return app.image.ImageDownloader.downloadBitmap(((String[]) args)[0]);
        }

        @Override
        public void onPostExecute(Object objResult)
        {
            Bitmap bitmap = (Bitmap) objResult;

            // A cancelled task falls back to the placeholder image, just like a failed download.
            if (isCancelled()) bitmap = null;

            // The ImageView is held weakly. If it is collected before the download finishes, the
            // bitmap is discarded.
            if (photoRef != null)
            {
                ImageView imageView = photoRef.get();
                if (imageView != null)
                {
                    if (bitmap != null)
                    {
                        imageView.setImageBitmap(bitmap);
                    }
                    else
                    {
                        // A null bitmap, from cancellation or a failed download, shows ic_usercard
                        // instead.
                        ViewUtils.setImageFromResource(imageView, R.drawable.ic_usercard);
                    }
                }
            }
        }
    }

    public class DeleteMemoTask extends AsyncTask
    {
        /**
         * The row index captured at confirmation. It is used to find the row view and the item
         * after the server replies.
         */
        public int position;

        public DeleteMemoTask(int number)
        {
            position = number;
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object... params)
        {
            String[] strParam;
            JSONObject json;
            // Starts at -1, so any exception, such as a network failure, a missing key or a
            // non-numeric errcode, is reported as failure.
            int intRetCode = -1;

            strParam = (String[]) params;

            try
            {
                //Step 1. createUri, Step 2. get Json String
                json = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, strParam[0], strParam[1]));

                //Step 4. getErrCode
                arguments.putString("ErrMsg", json.getString("errmsg"));
                // errcode is trimmed and parsed. errmsg was stored in arguments first, so
                // onPostExecute can show the server's text when the code is positive.
                intRetCode = Integer.valueOf(json.getString("errcode").trim());

            } catch (Exception ex)
            {
            }

            return intRetCode;
        }

        @Override
        public void onPostExecute(Object objResult)
        {
            int errcode = (Integer) objResult;

            // A negative code means the request failed, 0 means the memo was deleted, and a
            // positive code is a server-reported error shown with ErrMsg.
            if (errcode < 0)
            {
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, arguments.getString("MenuTitle"), activity, arguments.getString("MenuColor"));
            }
            else if (errcode == 0) // If ErrCode == 0
            {
                View v;

                // Finds the on-screen view for position, since the animation needs its width.
                v = UiUtils.getListItemView(position, memoList);

                // Slides the row left by its full width over 500 ms. setFillAfter keeps it
                // off-screen until the listener removes the item.
                TranslateAnimation trans = new TranslateAnimation(0, -v.getWidth(), 0, 0);
                trans.setDuration(500);
                trans.setFillAfter(true);

                // RowRemoveListener captures the item at position now and removes it when the
                // animation ends.
                trans.setAnimationListener(new RowRemoveListener(MemoFragment.this, v, position));
                v.startAnimation(trans);

                // This refresh runs before the animation ends. The item is removed only later, in
                // RowRemoveListener.onAnimationEnd.
                memoAdapter.notifyDataSetChanged();
            }
            else
            {
                UiUtils.showAlertDialog(arguments.getString("ErrMsg"), arguments.getString("MenuTitle"), activity, arguments.getString("MenuColor"));
            }

            super.onPostExecute(objResult);
        }
    }
}
