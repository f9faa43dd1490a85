/*
 * Backs the sectioned list with one flat list in which header rows and data rows are interleaved;
 * headerPositions marks which indexes are headers. Headers and data rows use separate layouts and
 * view types, and a holder stored as each view's tag caches its text fields and background.
 */
package app.newcar;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class NewCarSectionAdapter extends BaseAdapter
{
    public LayoutInflater inflater;
    public ArrayList<SectionRow> items;
    /**
     * Indexes into items that are headers. They must stay in step with items, which is why
     * clearAll empties both.
     */
    public TreeSet<Integer> headerPositions;
    /**
     * Shared by headers and data rows; headers fill only label and color.
     */
    public class SectionRow
    {
        public String label;
        public String price;
        public String item;
        public String code;
        public String color;
    }

    public static class RowHolder
    {
        public TextView nameView;
        public TextView priceView;
        public android.widget.LinearLayout background;
    }

    public NewCarSectionAdapter(Context context)
    {
        items = new ArrayList<>();
        headerPositions = new TreeSet<>();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        // Two types, so the ListView recycles a header view only for a header position and a row
        // view only for a row position. getView relies on this when it reuses the tag's holder.
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        return headerPositions.contains(position) ? 1 : 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        NewCarSectionAdapter.RowHolder holder = null;
        boolean isHeader = headerPositions.contains(position);
        SectionRow item = items.get(position);
        if (view == null) {
            holder = new NewCarSectionAdapter.RowHolder();
            if (isHeader) {
                view = inflater.inflate(R.layout.np_newcarlistheaderrow, viewGroup, false);
                holder.background = (LinearLayout) view.findViewById(R.id.linearlayout_sectionrow_back);
                // The header color string from the row is applied only when the view is inflated,
                // so a recycled header keeps the color it was built with.
                holder.background.setBackgroundColor(Color.parseColor(item.color));
                holder.nameView = (TextView) view.findViewById(R.id.textview_sectionrow_name);
            }
            else {
                view = inflater.inflate(R.layout.np_newcarlistrow, viewGroup, false);
                holder.background = (LinearLayout) view.findViewById(R.id.linearlayout_sectionrow_back);
                holder.background.setBackgroundResource(R.drawable.singlelist_selector);
                holder.nameView = (TextView) view.findViewById(R.id.textview_sectionrow_name);
                holder.priceView = (TextView) view.findViewById(R.id.textview_sectionrow_price);
            }
            view.setTag(holder);
        }
        else {
            holder = (NewCarSectionAdapter.RowHolder) view.getTag();
        }
        holder.nameView.setText(item.label);
        // Only data-row holders have a price view, so headers skip this.
        if (holder.priceView != null) {
            holder.priceView.setText(item.price);
        }
        return view;
    }

    public void clearAll()
    {
        items.clear();
        headerPositions.clear();
        notifyDataSetChanged();
    }
}
