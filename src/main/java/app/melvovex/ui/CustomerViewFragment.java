/*
 * Shows a customer's vehicle and contact details, with SMS and dial shortcuts to the customer's
 * phone. Each onResume builds a "|:|"-separated request from the stored prefix, BookSeq and
 * CustGbn and runs CarSearchTask. The task parses the first returned row into its own Bundle off
 * the UI thread, then on the UI thread merges it into the fragment arguments and fills the text
 * views. If a car image URL came back, PhotoLoadTask downloads it into the photo view. The buttons
 * read the phone number from the same arguments, so after a search they use the number it
 * returned.
 */
package app.melvovex.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 고객 차량정보 조회
 *
 */
public class CustomerViewFragment extends Fragment {
    /**
     * Set in onCreateView and used by the search task for the request URI and dialogs.
     */
    public AppCompatActivity activity;
    public Bundle args = new Bundle();
    /**
     * Passed to ViewUtils.appendInfoAndSuffix to write the leading part of each search request.
     */
    public PrefsStore store = null;

    public TextView stateView;
    public TextView regiDayView;
    public TextView carNoView;
    public TextView carNameView;
    public TextView line1View;
    public TextView carPriceView;

    public TextView nameView;
    public TextView telView;
    public TextView emailView;
    public TextView memoView;

    public Button smsButton;
    public Button telButton;

    public ImageView photoView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments supply BookSeq, CustGbn and the menu title and colors, and later receive
        // the search results.
        args = getArguments();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.cb_carcustomerviewfragment, container, false);

        // The host activity must be a AppCompatActivity, or this cast throws ClassCastException.
        activity = (AppCompatActivity) getActivity();
        store = new PrefsStore(activity.getApplicationContext());

        photoView = (ImageView) view.findViewById(R.id.imageview_CarCustomerViewFragment_Photo);

        stateView = (TextView) view.findViewById(R.id.textview_CarCustomerViewFragment_State);
        regiDayView = (TextView) view.findViewById(R.id.textview_CarCustomerViewFragment_RegiDay);
        carNoView = (TextView) view.findViewById(R.id.textview_CarCustomerViewFragment_CarNo);
        carNameView = (TextView) view.findViewById(R.id.textview_CarCustomerViewFragment_CarName);
        line1View = (TextView) view.findViewById(R.id.textview_CarCustomerViewFragment_Line1);
        carPriceView = (TextView) view.findViewById(R.id.textview_CarCustomerViewFragment_CarPrice);

        nameView = (TextView) view.findViewById(R.id.textview_CarCustomerViewFragment_Name);
        telView = (TextView) view.findViewById(R.id.textview_CarCustomerViewFragment_Tel);
        emailView = (TextView) view.findViewById(R.id.textview_CarCustomerViewFragment_EMail);
        memoView = (TextView) view.findViewById(R.id.textview_CarCustomerViewFragment_Memo);

        smsButton = (Button) view.findViewById(R.id.button_CarCustomerViewFragment_SMS);
        telButton = (Button) view.findViewById(R.id.button_CarCustomerViewFragment_Tel);

        // Both buttons share one listener, which tells them apart by view id.
        smsButton.setOnClickListener(clickListener);
        telButton.setOnClickListener(clickListener);

        smsButton.setOnTouchListener(UiUtils.pressFeedbackListener);
        telButton.setOnTouchListener(UiUtils.pressFeedbackListener);

        return view;
    }//end onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)

    @Override
    public void onDetach() {

        super.onDetach();
    }//end onDetach()

    @Override
    public void onResume() {

        //	조회
        StringBuilder sb = new StringBuilder();
        // Request layout: the stored prefix, then BookSeq and CustGbn, each followed by "|:|"; a
        // missing value goes out as an empty field.
        ViewUtils.appendInfoAndSuffix(store, sb, "|:|");

        String bookSeq = args.getString("BookSeq");
        sb.append(bookSeq == null ? "" : bookSeq).append("|:|");
        String custGbn = args.getString("CustGbn");
        sb.append(custGbn != null ? custGbn : "").append("|:|");

        // Runs on every resume, so coming back to this screen reloads the data from the server.
        new CarSearchTask().execute("isp_BookCarCustomerSearch", sb.toString());

        super.onResume();
    }//end onResume()

    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Stays null when the view is neither button, and then nothing is started.
            Intent intent = null;

            if (view.getId() == smsButton.getId()) {
                intent = new Intent(Intent.ACTION_SENDTO);	//전송
                // An sms: URI with ACTION_SENDTO opens a messaging app addressed to the customer's
                // phone, with a greeting prefilled through sms_body.
                intent.setData(Uri.parse("sms:" + args.getString("CustHand")));
                intent.putExtra("sms_body", "안녕하세요.");

            } else if (view.getId() == telButton.getId()) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + args.getString("CustHand")));

            }

            if (intent == null) {
            } else {
                startActivity(intent);
            }
        }
    };//end clickListener

    //	조회정보 (CarSearchTask)
    public class CarSearchTask extends AsyncTask <String, Void, Integer>  {

        // Filled on the background thread and copied into the fragment's Bundle on the UI thread.
        private final Bundle loaded = new Bundle();

        @Override
        public void onPreExecute() {

            super.onPreExecute();
        }//end onPreExecute()

        @Override
        public Integer doInBackground(String... param) {
            int errcode = -1;
            // This local name shadows the fragment's args, so every put below goes to the task's
            // own Bundle and not to the one the UI thread reads.
            final Bundle args = loaded;

            try {
                java.net.URI uri = ApiClient.buildMobileUri(activity, param[0], param[1]);

                JSONObject response = ApiClient.fetchJsonObject(uri);

                if (response.getString("errcode").trim().matches("0") ) {
                    JSONArray rows = ApiClient.extractRssArray(response);
                    // A "0" reply with no rows returns -1, which shows the generic error.
                    if (rows == null || rows.length() == 0) {
                        return errcode;
                    }

                    // Only the first row is used. Each JSON key is copied under the capitalised
                    // name the rest of the fragment reads, and a missing key throws and leaves
                    // errcode at -1.
                    JSONObject json = rows.getJSONObject(0);

                    //	테이블 정보.
                    args.putString("CarNo", json.getString("carno"));
                    args.putString("DemoNo", json.getString("demono"));
                    args.putString("DemoType", json.getString("demotype"));
                    args.putString("RegiDay", json.getString("regiday"));

                    args.putString("CarImg", json.getString("carimg"));
                    args.putString("CarName", json.getString("carname"));
                    args.putString("CarPrice", json.getString("carprice"));
                    args.putString("Line1", json.getString("line1"));

                    // CustSeq and the contact fields replace the values the fragment was opened
                    // with once merged, so the SMS and dial buttons use the reloaded phone number.
                    args.putString("CustSeq", json.getString("custseq"));
                    args.putString("CustName", json.getString("custname"));
                    args.putString("CustHand", json.getString("custhand"));
                    args.putString("CustEMail", json.getString("custemail"));
                    args.putString("CustMemo", json.getString("custmemo"));
                }

                // The message is kept for the error dialog when the code is nonzero.
                args.putString("ErrMsg", response.getString("errmsg"));

                // A non-numeric code throws here, and the catch leaves errcode at -1.
                errcode = Integer.valueOf(response.getString("errcode").trim());
            }
            catch (Exception e) {
            }

            return errcode;
        }//end doInBackground(String... param)

        @Override
        public void onPostExecute(Integer errcode) {
            // The merge runs on the UI thread. Keys found in both Bundles take the loaded value
            // and the rest keep their originals. A search that failed partway still merges
            // whatever was put before the exception.
            args.putAll(loaded);

            // Negative codes, meaning no usable reply, show the generic DIALOG_MESSAGE_901 alert.
            if (errcode < 0) {
                UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, args.getString("MenuTitle"), activity, args.getString("MenuColor"));

            } else {
                if (errcode == 0) {
                    stateView.setText(args.getString("DemoType"));
                    regiDayView.setText(args.getString("RegiDay"));
                    carNoView.setText(args.getString("CarNo"));
                    carNameView.setText(args.getString("CarName"));
                    line1View.setText(args.getString("Line1"));
                    carPriceView.setText(args.getString("CarPrice"));

                    nameView.setText(args.getString("CustName"));
                    telView.setText(args.getString("CustHand"));
                    emailView.setText(args.getString("CustEMail"));
                    memoView.setText(args.getString("CustMemo"));

                    // An empty CarImg skips the download and leaves whatever the photo view
                    // already shows.
                    if (!args.getString("CarImg").matches("")) {
                        new PhotoLoadTask(photoView, 0).execute(args.getString("CarImg"));
                    }

                } else {
                    UiUtils.showAlertDialog(args.getString("ErrMsg"), args.getString("MenuTitle"), activity, args.getString("MenuColor"));

                }

            }

            super.onPostExecute(errcode);
        }//end onPostExecute(Integer errcode)

    }//end CarSearchTask

    //	이미지 로딩
    public class PhotoLoadTask extends AsyncTask <String, Void, Bitmap> {

        /**
         * Weak, so a pending download does not keep a destroyed fragment's view alive.
         */
        public final WeakReference <ImageView> imageRef;

        public PhotoLoadTask(ImageView imageView, int pos) {

            imageRef = new WeakReference <ImageView>(imageView);
        }

        @Override
        public Bitmap doInBackground(String... param) {

            return app.image.ImageDownloader.downloadBitmap(param[0]);
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {

            // A cancelled task is handled like a failed download.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageRef != null) {
                ImageView imageView = imageRef.get();

                // There is no tag check here. Each resume with a non-empty CarImg starts another
                // download, and the last one to finish sets the image.
                if (imageView != null) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        // A failed download shows the placeholder image.
                        ViewUtils.setImageFromResource(imageView, R.drawable.co_noimage);
                    }
                }
            }
        }
    }//end PhotoLoadTask

}//end CustomerViewFragment
