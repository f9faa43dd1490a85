/*
 * Runs one step of a credit application that captures a photo and then moves on to sending. The
 * tab and buttons take their colours from the menu arguments. If "SignFilePath" names a saved
 * image, that image is shown at once. The photo button starts the camera activity; an OK result
 * stores the returned URI in the shared args bundle under "PhotoFilePath" and shows it in the
 * preview. Send passes that same bundle to the fax fragment, so the photo path goes with it.
 * Cancel empties the host's back stack.
 */
package app.credit.fragment;

import static android.content.Context.MODE_PRIVATE;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.json.ViewUtils;
import app.ui.UiUtils;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.kbonly.CreditMain;
import com.syvanor.mcarman.photo.CameraMain;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class CreditPhotoFragment extends Fragment {
    public AppCompatActivity activity;
    public RequestManager requestManager;

    public Bundle args = new Bundle();

    public ImageView tagImage, photoImage;
    public Button photoButton, cancelButton, sendButton;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be given arguments before it is shown: this replaces the default empty
        // bundle, and every later step reads from it.
        this.args = getArguments();
    }

    @Override public void onDetach() {
        super.onDetach();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ko_creditphotofragment, container, false);
        activity = (AppCompatActivity)getActivity();

        SharedPreferences appPrefs = activity.getApplicationContext().getSharedPreferences("MCarManPref", MODE_PRIVATE);
        SharedPreferences.Editor ed = appPrefs.edit();

        requestManager = Glide.with(this);

        // 탭배경색
        tagImage = (ImageView)view.findViewById(R.id.imageview_CreditPhotoFragment_Tag);
        // "MenuColor" must be a string that Color.parseColor accepts, such as "#RRGGBB"; otherwise
        // it throws IllegalArgumentException while the view is built.
        tagImage.setBackgroundColor(Color.parseColor(args.getString("MenuColor")));

        photoImage = (ImageView)view.findViewById(R.id.imageview_CreditPhotoFragment_Photo);

        photoButton = (Button)view.findViewById(R.id.button_CreditPhotoFragment_Photo);
        photoButton.setBackgroundResource(UiUtils.getColorButtonRes(args.getString("MenuColorText")));
        cancelButton = (Button)view.findViewById(R.id.button_CreditPhotoFragment_Cancel);
        sendButton = (Button)view.findViewById(R.id.button_CreditPhotoFragment_Send);
        ViewUtils.setButtonBackgroundFromBundle(args, "MenuColorText", sendButton);

        photoButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        sendButton.setOnClickListener(clickListener);

        String signFilePath = args.getString("SignFilePath");
        // A missing path becomes empty, so the check below skips the preview instead of failing on
        // null.
        if (signFilePath == null) {
            signFilePath = "";
        }

        if (!signFilePath.matches("")) {
            Uri uri = null;
            // The path is appended straight to the Pictures directory name, so it needs a leading
            // separator: "/sign.jpg" resolves to the app's external files Pictures folder plus
            // "sign.jpg".
            String filePath = String.valueOf(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES + args.getString("SignFilePath")));

            // On Android N (API 24) and later the image is addressed through a content URI from
            // this FileProvider authority; older versions use a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(activity, "com.syvanor.mcarman.fileprovider", new File(filePath));
            } else {
                uri = Uri.fromFile(new File(filePath));
            }

            // Both Glide caches are turned off, so a file rewritten under the same path is read
            // again instead of an earlier copy being shown.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .priority(com.bumptech.glide.Priority.HIGH);

            requestManager
                    .asDrawable()
                    .load(uri)
                    .apply(options)
                    .into(photoImage);
        }

        return view;
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == photoButton.getId()) {
                Bundle args = new Bundle();
                UiUtils.copyMenuArgs(args, CreditPhotoFragment.this.args);
                // The title is set after the menu arguments are copied, so the camera screen shows
                // this value in place of the copied one.
                args.putString("MenuTitle", "고객신분증");

                Intent intent = new Intent(CreditPhotoFragment.this.activity, CameraMain.class);
                intent.putExtras(args);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Request code 1 is not checked in onActivityResult, which treats any OK result as
                // a photo.
                startActivityForResult(intent, 1);
            } else if (view.getId() == cancelButton.getId()) {
                // The host activity must be CreditMain; any other host fails this cast.
                FragmentManager manager = ((CreditMain)activity).getSupportFragmentManager();

                // Pops one entry at a time until none remain, so every fragment this flow stacked
                // is removed.
                while (manager.getBackStackEntryCount() != 0) {
                    // 중간 Fragment를 Stack에서 지우기
                    manager.popBackStackImmediate();
                }
            } else if (view.getId() == sendButton.getId()) {
                Fragment fragment = new CreditFaxFragment();
                // This passes the fragment's own bundle, not a copy, so "PhotoFilePath" from
                // onActivityResult reaches the fax step.
                fragment.setArguments(CreditPhotoFragment.this.args);
                ((CreditMain)activity).showFragment(fragment);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // An OK result must include a "ResultUri" string extra; the URI is kept in args before
            // the view is updated.
            final Uri uri = Uri.parse(data.getExtras().getString("ResultUri"));
            args.putString("PhotoFilePath", uri.toString());

            // The preview loads 200 ms later on a Handler bound to the calling thread's looper,
            // with caching off as in onCreateView.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .priority(com.bumptech.glide.Priority.HIGH);

                    requestManager
                            .asDrawable()
                            .load(uri)
                            .apply(options)
                            .into(photoImage);
                    }
                }, 200);

        }
    }
}
