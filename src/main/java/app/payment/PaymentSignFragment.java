/*
 * Collects a drawn signature for a card payment, uploads it as a JPEG and then requests card
 * approval. The user draws in SignatureView; once something was drawn, the confirm button asks for
 * confirmation, writes the bitmap to Sign.jpg, stores a timestamped SignFileName in args and
 * starts SignImageUploadThread. Its reply reaches signCallback, which on "0" starts
 * ApprovalRequestThread, whose reply reaches cardCallback and, on "0000", a success dialog handled
 * by resultListener. Network callbacks post their UI work through handler, and args carries the
 * state between these steps.
 */
package app.payment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.json.ViewUtils;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.privira.PriviRaMain;

import app.ui.AlertDialogView;
import app.ui.TaggedConfirmDialog;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import app.net2.ApiClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentSignFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        args = getArguments();
    }

    public Bundle args = new Bundle();
    public androidx.appcompat.app.AppCompatActivity activity;
    public PrefsStore mobileInfo = null;
    /**
     * Set to true by the first move event in SignatureView; nothing in this class sets it back to
     * false.
     */
    public Boolean signed = false;

    public ImageView tagImage;
    public EditText cardNoEdit;
    public EditText amountEdit;
    public EditText planEdit;
    public Button confirmButton;
    public SignatureView signatureView;
    public LinearLayout paintContainer;
    public TextView descText;
    /**
     * Stroke paint used both for the live path and for strokes committed to the bitmap; it is
     * created after SignatureView is built but before the view is added, so it exists by the first
     * draw.
     */
    public Paint paint;

    /**
     * Inner class that reads the fragment's activity, paint, descText and signed. The bitmap holds
     * finished strokes and path holds the stroke in progress.
     */
    public class SignatureView extends View {
        public Path path;
        public Bitmap bitmap;
        public Canvas canvas;
        public Paint penPaint;

        /**
         * Moves shorter than 4 px on both axes do not extend the path, which drops jitter between
         * touch samples.
         */
        private static final float TOUCH_TOLERANCE = 4;
        public float lastX;
        public float lastY;

        public SignatureView(Context context) {
            super(context);

            DisplayMetrics metrics = new DisplayMetrics();

            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // The bitmap size is fixed here from the screen width and is not changed by
            // onSizeChanged, so it does not follow the view's actual size.
            bitmap = Bitmap.createBitmap(
                    (int) (UiUtils.getScreenWidth(activity) - UiUtils.dpToPx(activity, 52)),
                    (int) UiUtils.dpToPx(activity, 200),
                    Bitmap.Config.ARGB_8888);

            canvas = new Canvas(bitmap);
            path = new Path();
            penPaint = new Paint(Paint.DITHER_FLAG);

            // The white fill becomes the background of the saved JPEG.
            canvas.drawColor(Color.WHITE);
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // The gray shows only where the view is larger than the opaque white bitmap drawn over
            // it.
            canvas.drawColor(0xffe0e0e0);

            canvas.drawBitmap( bitmap, 0, 0, penPaint);
            // The stroke in progress is drawn live here and only enters the bitmap on ACTION_UP.
            canvas.drawPath( path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            // Other actions, such as cancel or extra pointers, match no case and leave the drawing
            // as it is.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.reset();
                    path.moveTo(x, y);
                    lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = Math.abs(x - lastX);
                    float dy = Math.abs(y - lastY);
                    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                        // Uses the previous point as control and the midpoint as end, e.g. from
                        // (10,10) to (20,10) the curve ends at (15,10), which rounds corners
                        // between samples.
                        path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                        lastX = x;
                        lastY = y;
                    }

                    // Runs on every move, even one under the tolerance, so a tap without movement
                    // does not count as a signature.
                    descText.setVisibility(View.GONE);
                    signed = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // Ends the stroke at the last accepted point, draws it into the bitmap
                    // permanently and clears the path for the next stroke.
                    path.lineTo(lastX, lastY);
                    canvas.drawPath(path, paint);
                    path.reset();
                    break;
            }
            invalidate();
            // Returning true keeps the view receiving the move and up events that follow a down.
            return true;
        }
    }


    public View.OnClickListener confirmClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (v.getId() == confirmButton.getId()) {

                if (signed) {
                    // The user's answer to this dialog is delivered to signConfirmListener.
                    TaggedConfirmDialog confirmDialog = new TaggedConfirmDialog(activity, "결제금액을 승인하시겠습니까?", "카드결제", args.getString("MenuColor"), 0);
                    confirmDialog.callback = signConfirmListener;
                } else {
                    UiUtils.showAlertDialog("서명을 입력하셔야 결제할수 있습니다.", "카드결제", activity, args.getString("MenuColor"));
                }
            }
        }
    };

    public TaggedConfirmDialog.ConfirmCallback signConfirmListener = new TaggedConfirmDialog.ConfirmCallback() {
        
        @Override
        public void onResult(Boolean result, int index) {
            if (result) {
                // SignImageUploadThread builds the same directory and file name to read this
                // image, so both must change together.
                File sign = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/mcarman/image"), "Sign.jpg");
                OutputStream out = null;
                try {
                    // FileOutputStream truncates an existing file, so each confirmation replaces
                    // the earlier signature image.
                    sign.createNewFile();
                    out = new FileOutputStream(sign);
                    // Failures are logged and reported, and the upload does not start.
                    if (!signatureView.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                        throw new IOException();
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    UiUtils.showAlert("사인전송중 에러가 발생하였습니다.", activity);
                    return;
                } finally {
                    // Closes the stream on every path, including the early return after a failure.
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The "00" pattern pads each part to two digits and MONTH is zero-based, hence +1;
                // the name is "PriviraApprovalSign_", CardNo, "_", the year and then month, day,
                // hour, minute and second, e.g. month 3 gives "03", and ".jpg".
                DecimalFormat format = new DecimalFormat("00");
                Calendar now = Calendar.getInstance();
                args.putString("SignFileName", "PriviraApprovalSign_" + args.getString("CardNo") + "_" + Integer.toString(now.get(Calendar.YEAR)) + format.format(now.get(Calendar.MONTH) + 1) + format.format(now.get(Calendar.DAY_OF_MONTH)) + format.format(now.get(Calendar.HOUR_OF_DAY)) + format.format(now.get(Calendar.MINUTE)) + format.format(now.get(Calendar.SECOND)) + ".jpg");

                // SignFileName must be in args before this start, because the thread uses it as
                // the upload name and the approval form sends it later.
                new SignImageUploadThread(PaymentSignFragment.this).start();
            }
        }
        
        @Override
        public void onClose() {
        }
    };

    public final Callback signCallback = new Callback() {

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // OkHttp runs this on a background thread, so the body is stored in args and the UI
            // work is posted to the main thread.
            final String body = response.body().string();
            
            final String method = ApiClient.host;
            args.putString("ErrCode", body);
            
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    // matches needs the whole body to equal "0", with no trimming. The progress
                    // dialog opened here is dismissed later by cardCallback.
                    if (args.getString("ErrCode").matches("0")) {
                        progressDialog = ProgressDialog.show(activity, null, "카드결제를 승인중입니다.", true);
                        new ApprovalRequestThread(PaymentSignFragment.this).start();
                    } else {
                        UiUtils.showAlert("사인전송중 에러가 발생하였습니다.", activity);
                    }
                }
            });
        }

        @Override
        public void onFailure(Call call, IOException e) {
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    UiUtils.showAlert(ApiClient.networkErrorMessage("SignSend"), activity);
                }
            });
        }
        
    };

    public final Callback cardCallback = new Callback() {

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            final String body = response.body().string();

            final String method = ApiClient.host;
            try {
                JSONObject jsonBody = new JSONObject(body);
                JSONArray elements = ApiClient.extractRssArray(jsonBody);
                if (elements != null) {
                    if (elements.length() != 0) {
                        // Only the first element is read. A missing errcode or errmsg key throws
                        // JSONException and reaches the same fallback as an empty or absent array.
                        JSONObject root = elements.getJSONObject(0);

                        String errCode = root.getString("errcode");
                        if (errCode == null) errCode = "";
                        args.putString("ErrCode", errCode);

                        String errMsg = root.getString("errmsg");
                        if (errMsg == null) errMsg = "";
                        args.putString("ErrMsg", errMsg);
                    } else {
                        ApiClient.putNetworkError(args);
                    }
                } else {
                    ApiClient.putNetworkError(args);
                }
            } catch (JSONException e) {
                ApiClient.putNetworkError(args);
            }

            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Closes the dialog opened in signCallback and clears the field so a later
                    // check cannot dismiss it twice.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    // Only an exact "0000" counts as approval; any other code shows the server's
                    // trimmed ErrMsg.
                    if (args.getString("ErrCode").matches("0000")) {
                        AlertDialogView alertView = new AlertDialogView(activity, "결제가 정상적으로 승인되었습니다.", "카드결제", args.getString("MenuColor"), 0);
                        // Confirming the success dialog goes to resultListener, which leaves this
                        // screen.
                        alertView.listener = resultListener;
                    } else {
                        String errMsg = args.getString("ErrMsg").trim();
                        UiUtils.showAlertDialog(errMsg, "카드승인 에러", activity, args.getString("MenuColor"));
                    }
                }
            });
        }

        @Override
        public void onFailure(Call call, IOException e) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    UiUtils.showAlert(ApiClient.networkErrorMessage("SendCard"), activity);
                }
            });
        }
    };

    public AlertDialogView.AlertListener resultListener = new AlertDialogView.AlertListener() {
        
        @Override
        public void onConfirm(int which) {
            // Every branch ends by finishing the activity. GroupItemID 20000001 first opens
            // PriviRaMain, and CLEAR_TOP reuses an instance already in the stack.
            if (which == 0) {
                // Only which == 0 acts, so other values leave the activity open. MenuSeq and
                // GroupItemID must be present, as matches is called on them.
                if (args.getString("MenuSeq").matches("1044")) {
                    // menu 1044 only closes this screen
                } else if (args.getString("GroupItemID").matches("20000001")) {
                    Bundle newArgs = new Bundle();
                    UiUtils.copyMenuArgs(newArgs, args);

                    newArgs.putString("MenuTitle", "사고이력조회");
                    newArgs.putString("Title", "사고이력조회");
                    
                    Intent intent = new Intent(activity, PriviRaMain.class);
                    intent.putExtras(newArgs);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (args.getString("GroupItemID").matches("10000001")) {
                }
                activity.finish();
            }
        }
        
        @Override
        public void onClose() {
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.pm_paymentsignfragment, container, false);

        activity = (androidx.appcompat.app.AppCompatActivity) getActivity();

        mobileInfo = new PrefsStore(activity.getApplicationContext());
        // Stored before any request so ApprovalRequestThread can read and trim them.
        args.putString("MobileIdx", mobileInfo.getMobileIdx());
        args.putString("MobileNo", mobileInfo.getMobileNo());

        tagImage = (ImageView) fragmentView.findViewById(R.id.imageView_PaymentSignFragment_Tag);

        cardNoEdit = (EditText) fragmentView.findViewById(R.id.editText_PaymentSignFragment_CardNo);
        amountEdit = (EditText) fragmentView.findViewById(R.id.editText_PaymentSignFragment_Amount);
        planEdit = (EditText) fragmentView.findViewById(R.id.editText_PaymentSignFragment_Plan);

        tagImage.setBackgroundColor(Color.parseColor(args.getString("MenuColor")));

        paintContainer = (LinearLayout) fragmentView.findViewById(R.id.linearLayout_PaymentSignFragment_Paint);

        descText = (TextView) fragmentView.findViewById(R.id.textView_PaymentSignFragment_Desc);

        // Built after activity is set because the SignatureView constructor reads it to size its
        // bitmap.
        signatureView = new SignatureView(activity);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5);

        paintContainer.addView(signatureView);

        NumberFormat currencyInstance = NumberFormat.getNumberInstance();

        // Shows the first eight digits, masks the next four and keeps the rest, e.g.
        // "1111222233334444" becomes "1111 2222 **** 4444"; CardNo needs at least 12 characters.
        cardNoEdit.setText(args.getString("CardNo").subSequence(0, 4) + " " + args.getString("CardNo").subSequence(4, 8) + " **** " + args.getString("CardNo").substring(12));
        amountEdit.setText(currencyInstance.format(args.getInt("Amount")));
        planEdit.setText(args.getString("MonthlyName"));

        confirmButton = (Button) fragmentView.findViewById(R.id.button_PaymentSignFragment_Confirm);

        ViewUtils.setButtonBackgroundFromBundle(args, "MenuColorText", confirmButton);

        confirmButton.setOnClickListener(confirmClickListener);

        return fragmentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    public ApiClient serverApi = ApiClient.instance;
    /**
     * Bound to the main looper so runnables posted from network callbacks can touch views and
     * dialogs.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by signCallback, which opens it, and cardCallback, which closes it.
     */
    public ProgressDialog progressDialog = null;

}
