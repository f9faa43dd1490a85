/*
 * Lists device images in a staggered grid of 3 or 5 columns. onCreateView queries MediaStore
 * newest first and skips paths containing "mcarman", which includes the camera directory
 * CameraFragment writes to. It wraps each remaining path in an unselected GalleryItem. The query
 * runs synchronously while the view is created. Tapping an unselected thumbnail inside PhotoMain
 * hands its path to PhotoMainFragment.startCrop.
 */
package app.photo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.photo.PhotoMain;

import app.ui.GridSpacingItemDecoration;
import app.ui.UiUtils;

import java.util.ArrayList;

public class GalleryFragment extends Fragment {

    public androidx.appcompat.app.AppCompatActivity activity;
    public RecyclerView recyclerView;
    public com.bumptech.glide.RequestManager requestManager;
    public StaggeredGridLayoutManager layoutManager;

    public GalleryAdapter adapter = null;
    public ArrayList<GalleryItem> items = new ArrayList<>();

    /**
     * Replaced in onCreateView by 5 on tablet or desktop and 3 otherwise, the same test
     * GalleryAdapter uses for its column width.
     */
    public int spanCount = 3;

    Bundle arguments = new Bundle();

    public GalleryAdapter.GalleryListener listener = new GalleryAdapter.GalleryListener() {

        // an unselected photo is handed to the crop screen of PhotoMain
        @Override
        public void onImageThumbClicked(GalleryItem item) {
            if (!item.selected) {
                // In any other host activity a tap does nothing.
                if (activity instanceof PhotoMain) {
                    ((PhotoMainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).startCrop(item.path);
                }
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.co_galleryfragment, container, false);

        activity = (androidx.appcompat.app.AppCompatActivity) this.getActivity();

        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("MCarManPref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        requestManager = com.bumptech.glide.Glide.with(activity);

        spanCount = UiUtils.isTabletOrDesktop(activity) ?  5 : 3;

        recyclerView = rootView.findViewById(R.id.recyclerView_GalleryFragment);
        layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        // switch the gap strategy (the manager relayouts only when it changes)
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        // Spacing is 1 dp, and it uses the same spanCount as the layout manager so the gaps line
        // up with the columns.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, (int) UiUtils.dpToPx(activity, 1), false, false));

        Cursor cursor = null;

        try {

            // DATA holds the file path of each image, which becomes the item path.
            String[] projection = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
            // Sorting by DATE_ADDED DESC puts the newest images first.
            cursor = getActivity().getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");

            // A null cursor or any read failure lands in the catch block, leaving items with
            // whatever was added so far, possibly none.
            while (cursor.moveToNext()) {

                String absolutePathOfImage = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                Uri uri = Uri.parse(absolutePathOfImage);

                // This substring test matches anywhere in the path, so any folder or file name
                // containing "mcarman" is excluded too.
                if (!uri.toString().contains("mcarman")) {

                    GalleryItem item = new GalleryItem();
                    item.path = uri.toString();
                    item.selected = false;
                    items.add(item);

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            // The cursor is closed in finally, whether the loop finishes or throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }

        // The adapter keeps this same list, so any later change to items needs an adapter notify
        // call to appear on screen.
        adapter = new GalleryAdapter(activity, items, requestManager);
        adapter.listener = listener;

        recyclerView.setAdapter(adapter);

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
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
