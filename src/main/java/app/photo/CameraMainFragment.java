/*
 * Places a CameraFragment in R.id.webcontainer and hands it the same arguments bundle, restarting
 * its preview on every resume. It also receives the UCrop result that CameraFragment.resultHandler
 * launches. A successful crop returns the output URI to the calling activity under "ResultUri" and
 * finishes; failures show a toast and keep the screen open.
 */
package app.photo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;

import com.syvanor.mcarman.R;
import com.yalantis.ucrop.UCrop;

public class CameraMainFragment extends Fragment {

    public androidx.appcompat.app.AppCompatActivity activity;

    public Bundle arguments = new Bundle();

    /**
     * Set by CameraFragment.resultHandler to the crop source just before UCrop starts.
     */
    public Uri photoUri = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.co_cameramainfragment, container, false);

        activity = (androidx.appcompat.app.AppCompatActivity) this.getActivity();

        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("MCarManPref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        CameraFragment cameraFragment = new CameraFragment();

        // The same Bundle object is passed on, so CameraFragment reads the same "MenuTitle" this
        // fragment received.
        cameraFragment.setArguments(arguments);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.webcontainer, cameraFragment);
        fragmentTransaction.commit();

        return rootView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.arguments = this.getArguments();

    }

    @Override
    public void onResume() {
        super.onResume();

        // This relies on the CameraFragment added in onCreateView still being in
        // R.id.webcontainer; its own onPause stops the preview.
        CameraFragment cameraFragment = (CameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.webcontainer);
        cameraFragment.startPreview();

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both the request code and RESULT_OK must match, so other results fall through to the
        // error check.
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {

            Uri resultUri = UCrop.getOutput(data);

            if (resultUri != null) {

                Intent returnIntent = new Intent();
                Bundle bundle = new Bundle();

                bundle.putString("ResultUri", resultUri.toString());

                returnIntent.putExtras(bundle);

                activity.setResult(Activity.RESULT_OK, returnIntent);
                // The caller receives the cropped URI as a string extra and has to parse it back.
                activity.finish();

            } else {
                Toast.makeText(activity, "처리중 에러가 발생하였습니다.", Toast.LENGTH_SHORT).show();
            }

        }

        // This is checked separately from the request code, so any RESULT_ERROR shows a toast,
        // with the crop error's message when one exists.
        if (resultCode == UCrop.RESULT_ERROR) {

            final Throwable cropError = UCrop.getError(data);

            if (cropError != null) {
                Toast.makeText(activity, cropError.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, "처리중 에러가 발생하였습니다.", Toast.LENGTH_SHORT).show();
            }

        }

    }

}
