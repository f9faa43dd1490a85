/*
 * List adapter for the estimate list in EstimateMainFragment. The fragment's loader appends rows
 * to items on a background thread and the fragment clears it, while getView binds each row's title
 * and line1 text. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package app.estimate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import java.util.ArrayList;

public class EstimateMainAdapter extends BaseAdapter {
    public ArrayList<EstimateItem> items = null;
    public LayoutInflater inflater;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The row position is the id, and EstimateMainFragment uses that position to index items
        // when a row is tapped.
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {

        View view = null;
        ViewHolder viewHolder = null;

        // A row is inflated only when no recycled view is offered; the holder saved in its tag
        // lets recycled rows skip findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            view = inflater.inflate(R.layout.st_estimatemainrow, parent, false);

            LinearLayout layoutBack = (LinearLayout)view.findViewById(R.id.linearlayout_EstimateMainRow_Back);

            viewHolder.titleView = (TextView)view.findViewById(R.id.textview_EstimateMainRow_Title);
            viewHolder.line1View = (TextView)view.findViewById(R.id.textview_EstimateMainRow_Line1);


            view.setTag(viewHolder);
        } else {

            view = convertView;
            viewHolder = (ViewHolder)view.getTag();
        }


        EstimateItem curItem = items.get(index);

        viewHolder.titleView.setText(curItem.title);
        viewHolder.line1View.setText(curItem.line1);

        return view;
    }

    public  EstimateMainAdapter(Context context, String color) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        items = new ArrayList<EstimateItem>();
    }

    /**
     * Inner class, so instances are created through an adapter instance as outer.adapter.new
     * EstimateItem(); estimateSeq is what a row tap passes to EstimateWrite.
     */
    public class EstimateItem {
        public String title;
        public String estimateSeq;
        public String line1;
    }

    public static class ViewHolder {
        public TextView titleView;
        public TextView line1View;
    }

    public interface EstimateSelectListener {

    }

}
