/*
 * Shows a car photo list in a ListView, taking its rows from whichever of six host activity types
 * the fragment is attached to. onCreateView builds a CarPhotoAdapter over that activity's list
 * field and attaches it to the view with id photolist. When that view is a DragNDropListView, it
 * also registers the drop, remove and drag callbacks declared as fields.
 */
package app.mitavo;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.board.BoardWrite;
import com.syvanor.mcarman.catalog.CatalogDemo;
import com.syvanor.mcarman.estimate.EstimateDemo;
import com.syvanor.mcarman.systemmore.DragNDropListView;
import com.syvanor.mcarman.systemmore.MyCarRegi;
import com.syvanor.mcarman.systemmore.MyCarWrite;

public class MyCarPhotoOrderFragment extends Fragment {

    /**
     * List view from the inflated layout; its concrete type is checked before the drag callbacks
     * are attached.
     */
    public ListView photoList;
    /**
     * Adapter over the host activity's row list, set by the activity-type chain in onCreateView.
     */
    public CarPhotoAdapter photoAdapter;

    public AppCompatActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.sm_mycarphotoorderfragment, container, false);

        // Kept so the type checks below can reach the list field of the specific host activity.
        activity = (AppCompatActivity) getActivity();

        activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE).edit();

        // The first matching type wins. photoAdapter is only set when the host is one of these six
        // types, and setAdapter below relies on it being set.
        if (activity instanceof BoardWrite) //만들어진 전체 리스트를 넣어주기 위함
            photoAdapter = new CarPhotoAdapter(activity, ((BoardWrite)activity).rows);
        else if (activity instanceof CatalogDemo) //만들어진 전체 리스트를 넣어주기 위함
            photoAdapter = new CarPhotoAdapter(activity, ((CatalogDemo)activity).items);
        else if (activity instanceof EstimateDemo) //만들어진 전체 리스트를 넣어주기 위함
            photoAdapter = new CarPhotoAdapter(activity, ((EstimateDemo)activity).items);
        else if (activity instanceof MyCarRegi) //만들어진 전체 리스트를 넣어주기 위함
            photoAdapter = new CarPhotoAdapter(activity, ((MyCarRegi)activity).items);
        else if (activity instanceof MyCarActivity) //만들어진 전체 리스트를 넣어주기 위함
            photoAdapter = new CarPhotoAdapter(activity, ((MyCarActivity)activity).itemList);
        else if (activity instanceof MyCarWrite) //만들어진 전체 리스트를 넣어주기 위함
            photoAdapter = new CarPhotoAdapter(activity, ((MyCarWrite)activity).items);

        photoList = (ListView) returnView.findViewById(R.id.photolist);
        // Rows are separated by a one-pixel divider. The colour is ARGB, and its alpha byte is
        // below full, so the divider is partly transparent.
        photoList.setDivider(new ColorDrawable(0x99A0A0A0));
        photoList.setDividerHeight(1);
        photoList.setAdapter(photoAdapter);
        // Called right after setAdapter so the list draws the rows the activity already holds.
        photoAdapter.notifyDataSetChanged();

        // The cast above accepts any ListView. Only when the layout supplies a DragNDropListView
        // are the three callbacks attached.
        if (photoList instanceof DragNDropListView) {
            ((DragNDropListView) photoList).setDropListener(dropListener); //해당 값이 이동이되고 리스트를 새롭게 재배치할때의 리스너!!
            ((DragNDropListView) photoList).setRemoveListener(removeListener);
            ((DragNDropListView) photoList).setDragListener(dragListener);
        }

        return returnView;
    }

    /**
     * drag and drop 수정되었을때의 리스너
     */
    public Marker dropListener = new Marker() {
        // Receives the source and target row positions when a dragged row is dropped.
        public void onDrop(int from, int to) {
        }
    };

    /**
     * Given to setRemoveListener on a DragNDropListView; receives the position of the row being
     * removed.
     */
    public OnCarSelectListener removeListener = new OnCarSelectListener() {
        @Override
        public void onRemove(int which) {
        }
    };

    /**
     * Given to setDragListener; receives the row position when a drag starts and again when it
     * stops.
     */
    public ActionCallback dragListener = new ActionCallback() {
        @Override
        public void onStartDrag(int itemPosition) {
        }

        @Override
        public void onStopDrag(int itemPosition) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getArguments();
    }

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

}
