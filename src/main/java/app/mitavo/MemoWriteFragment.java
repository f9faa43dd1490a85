/*
 * Shows a member's profile from the fragment arguments and lets the user write and save a memo.
 * The save button copies the memo text into arguments and refuses an empty memo with an alert.
 * Otherwise it builds a "|:|"-separated query and runs MemoSaveTask, which calls the server off
 * the main thread and stores the returned memo id and error text in the same bundle. On code 0
 * onPostExecute empties the host MyKBMemo activity's back stack; otherwise it shows a generic or
 * server alert. ImageLoadTask downloads the profile photo and falls back to a default icon.
 */
package app.mitavo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.systemmore.MyKBMemo;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

import app.json.ViewUtils;
import app.image.ImageDownloader;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

public class MemoWriteFragment extends Fragment {
    public androidx.appcompat.app.AppCompatActivity activity;

    public EditText memoEdit;			                        /* 메모 작성 내용 */
    public ImageView photoView;		                        /* 사진 */
    public Button saveButton;			                        /* 메모 작성 버튼 */

    public TextView memberKindView;                            /* MemberKind */
    public TextView regiNameView;                              /* RegiName */
    public TextView mobileNoView;                              /* MobileNo */
    public TextView areaView;	                                /* Area */
    public TextView shopNameView;                              /* ShopName */
    public TextView emailView; 	                            /* EMail */

    public Bundle arguments = new Bundle();			        /* Arguments */

    public PrefsStore userInfo = null;			                /* User Information */

    /* 버튼 클릭 리스너 */
    public View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String title, color;

            if(view.getId() == saveButton.getId()) {
                ViewUtils.storeEditTextValue(memoEdit, arguments, "Memo");

                // An empty memo only raises the DIALOG_MESSAGE_420 alert; nothing is sent.
                if(arguments.getString("Memo").matches("")) {
                    title = arguments.getString("MenuTitle");
                    color = arguments.getString("MenuColor");

                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_420, title, activity, color);
                    return;
                }

                /*	메모 저장	*/
                StringBuilder params = new StringBuilder();
                // Query fields are user info, MemoID, MemoMobileIdx and Memo; a missing id becomes
                // an empty field, so a memo without a stored id sends an empty MemoID.
                ViewUtils.appendInfoAndSuffix(userInfo, params, "|:|");
                String memoId = arguments.getString("MemoID");
                params.append(memoId == null ? "" : memoId).append("|:|");
                String mobileIdx = arguments.getString("MemoMobileIdx");
                params.append(mobileIdx != null ? mobileIdx : "").append("|:|");
                String query = ViewUtils.appendBundleValueWithSuffix(arguments, "Memo", params, "|:|");

                // The procedure name and query go in a two-element array that doInBackground reads
                // by position.
                new MemoSaveTask().execute(new String[]{"isp_DealerMemoSave", query});
            }
        }
    };

    /* 메모 저장 Async Task */
    public class MemoSaveTask extends AsyncTask {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] objects) {
            String[] strings = (String[]) objects;
            // Stays -1 when any step throws, since the catch ignores the exception, so
            // onPostExecute treats a failure like an error code.
            int retid = -1;

            try {
                java.net.URI uri = ApiClient.buildMobileUri(activity, strings[0], strings[1]);

                JSONObject json = ApiClient.fetchJsonObject(uri);
                String retcode = json.getString("errcode").trim();

                // On success the first row's memoid is kept in arguments, so a later save from
                // this fragment sends it as MemoID.
                if (retcode.matches("0")) {
                    JSONArray rows = ApiClient.extractRssArray(json);
                    if (rows == null || rows.length() == 0) {
                        // A success code with no rows is still reported as -1.
                        return -1;
                    }

                    JSONObject row = rows.getJSONObject(0);

                    arguments.putString("MemoID", row.getString("memoid"));
                }

                // Stored for every parsed response so the error branch can show the server's own
                // message.
                arguments.putString("ErrMsg", json.getString("errmsg"));
                // The errcode text becomes the result; a non-numeric code throws here and the
                // result stays -1.
                retid = Integer.valueOf(retcode);
            }
            catch (Exception ignored) {

            }

            return retid;
        }

        @Override
        public void onPostExecute(Object object) {
            Integer result = (Integer) object;
            final InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            // A negative value from ViewUtils.hideKeyboardAndReturn, called with memoEdit, the
            // input manager, 0 and result, shows the generic DIALOG_MESSAGE_901 alert.
            if (ViewUtils.hideKeyboardAndReturn(memoEdit, inputManager, 0, result) < 0) {
                String title = arguments.getString("MenuTitle");
                String color = arguments.getString("MenuColor");

                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, title, activity, color);
            }

            else if (result == 0) {
                // On 0, the host must be a MyKBMemo. The loop runs until fm.getBackStackEntryCount() returns 0, then
                // memoMenuItem is shown again.
                MyKBMemo memoActivity = (MyKBMemo) activity;
                androidx.fragment.app.FragmentManager fm = memoActivity.getSupportFragmentManager();
                while (fm.getBackStackEntryCount() != 0)
                    fm.popBackStackImmediate();

                memoActivity.memoMenuItem.setVisible(true);
            } else {
                // Any other nonzero code shows the errmsg saved in doInBackground.
                String errmsg = arguments.getString("ErrMsg");
                String title = arguments.getString("MenuTitle");
                String color = arguments.getString("MenuColor");

                UiUtils.showAlertDialog(errmsg, title, activity, color);
            }

            super.onPostExecute(result);
        }
    }

    /* 사진 내려받는 Async Task */
    public class ImageLoadTask extends AsyncTask {
        /**
         * Weak so a pending download does not keep the ImageView alive; if it is gone, the bitmap
         * is dropped.
         */
        public final WeakReference<ImageView> imageReference;

        public ImageLoadTask(ImageView view) {
            imageReference = new WeakReference<>(view);
        }

        @Override
        public Object doInBackground(Object[] objects) {
            String[] strings = (String[]) objects;
            String photoUrl = strings[0];
            /* Download bitmap here */
            return ImageDownloader.downloadBitmap(photoUrl);
        }

        @Override
        public void onPostExecute(Object object) {
            Bitmap bitmap = (Bitmap) object;
            // A cancelled task is treated like a failed download, so the placeholder icon is
            // shown.
            if (isCancelled())
                bitmap = null;

            if (imageReference != null) {
                ImageView view = imageReference.get();

                if (view != null) {
                    /* Change bitmap ImageView here */
                    if(bitmap != null) {
                        view.setImageBitmap(bitmap);
                    }

                    else {
                        // A null bitmap from the download falls back to the ic_usercard drawable.
                        ViewUtils.setImageFromResource(view, R.drawable.ic_usercard);
                    }
                }
            }
        }
    }

    /* Fragment 생성 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the empty default bundle; every later read of arguments, including CalvovioName
        // in onCreateView, depends on it being supplied.
        arguments = getArguments();

    }

    /* Fragment View 생성 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sm_mykbmemowritefragment, container, false);

        activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        userInfo = new PrefsStore(activity.getApplicationContext());

        photoView = (ImageView) view.findViewById(R.id.imageview_PopupFragment_Photo);
        memberKindView = (TextView) view.findViewById(R.id.textview_PopupFragment_MemberKind);
        regiNameView = (TextView) view.findViewById(R.id.textview_PopupFragment_RegiName);
        mobileNoView = (TextView) view.findViewById(R.id.textview_PopupFragment_MobileNo);
        areaView = (TextView) view.findViewById(R.id.textview_PopupFragment_Area);
        shopNameView = (TextView) view.findViewById(R.id.textview_PopupFragment_ShopName);
        emailView = (TextView) view.findViewById(R.id.textview_PopupFragment_EMail);

        memberKindView.setText(arguments.getString("MemberKindName"));
        regiNameView.setText(arguments.getString("RegiName"));
        mobileNoView.setText(arguments.getString("MobileNo"));

        // CalvovioName must be present. When it is empty, the area shows "City / Area" instead.
        if(arguments.getString("CalvovioName").matches("")) {
            // Builds the text as the City value, the " / " separator, then the Area value.
            StringBuilder area = new StringBuilder();
            ViewUtils.appendBundleString(arguments, "City", area, " / ");
            areaView.setText(ViewUtils.appendBundleValue(arguments, "Area", area));
        }

        else
            areaView.setText(arguments.getString("CalvovioName"));

        shopNameView.setText(arguments.getString("ShopName"));
        emailView.setText(arguments.getString("EMail"));

        // The photo arrives asynchronously; ImageLoadTask reads its URL from the first array
        // element.
        new ImageLoadTask(photoView).execute(new String[]{arguments.getString("PopupImgURL")});

        memoEdit = (EditText) view.findViewById(R.id.edittext_MyKBMemoWriteFragment_Memo);

        saveButton = (Button) view.findViewById(R.id.button_MyKBMemoWriteFragment_Save);
        // The save button's background comes from the MenuColorText argument.
        ViewUtils.setButtonBackgroundFromBundle(arguments, "MenuColorText", saveButton);

        saveButton.setOnClickListener(saveClickListener);

        /* Memo Text */
        memoEdit.setText(arguments.getString("Memo"));

        return view;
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
