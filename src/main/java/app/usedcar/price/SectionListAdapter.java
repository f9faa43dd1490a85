package app.usedcar.price;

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

/**
 * Flat list of rows in which every position stored in headerPositions is drawn as a section header
 * and every other position as a year/price row.
 */
public class SectionListAdapter
extends BaseAdapter{

    public ArrayList<SectionRow> items;
    /**
     * Indexes into items, not row objects, so it must change together with items; clear() empties
     * both at once for that reason.
     */
    public TreeSet<Integer> headerPositions;
    public LayoutInflater inflater;

    public SectionListAdapter(Context ctx)
    {
        this.items = new ArrayList<SectionRow>();
        this.headerPositions = new TreeSet<Integer>();
        this.inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Remove all data from the adapter
     */
    public void clear()
    {
        this.items.clear();
        this.headerPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Get number of list rows.
     * (From BaseAdapter)
     */
    @Override
    public int getCount() {
        return this.items.size();
    }

    /**
     * Get data for list row data by position
     * (From BaseAdapter)
     */
    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Get the position for list row data
     * (From BaseAdapter)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Get the number (viewtype) of a list row by position
     * (From BaseAdapter)
     */
    @Override
    public int getItemViewType(int position) {
      // Header positions get view type 1 and price rows type 0; any new type must stay below
      // getViewTypeCount().
      return this.headerPositions.contains(position) ? 1 : 0;
    }

    /**
     * There are two viewtypes in the list
     * (From BaseAdapter)
     */
    @Override
    public int getViewTypeCount() {
      // Must match the number of distinct values getItemViewType returns, so ListView only hands
      // back a recycled view of the same type and its holder fits the row.
      return 2;
    }

    /**
     * Inflate and create a view for a list row and
     * add it to the list.
     * (From BaseAdapter)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int rowType = this.getItemViewType(position);
        SectionRowHolder holder = null;
        SectionRow rowData = null;
        rowData = this.items.get(position);

        // Views are built only here; a recycled view keeps the holder it was inflated with.
        if(convertView == null)
        {
            holder = new SectionRowHolder();
            switch(rowType)
            {
                case 0:
                    convertView = this.inflater.inflate(
                            R.layout.up_usedcardetailrow, parent, false);
                    holder.rowBackground = (LinearLayout)convertView.findViewById(
                            R.id.linearlayout_sectionrow_back);
                    holder.rowBackground.setBackgroundResource(R.drawable.singlelist_selector);
                    holder.yearView = (TextView)convertView.findViewById(
                            R.id.textview_sectionrow_year);
                    holder.highView = (TextView)convertView.findViewById(
                            R.id.textview_sectionrow_H);
                    holder.midView = (TextView)convertView.findViewById(
                            R.id.textview_sectionrow_M);
                    holder.lowView =  (TextView)convertView.findViewById(
                            R.id.textview_sectionrow_L);
                    break;
                case 1:
                    convertView = this.inflater.inflate(
                            R.layout.up_usedcardetailheaderrow, parent, false);
                    holder.rowBackground = (LinearLayout)convertView.findViewById(
                            R.id.linearlayout_sectionrow_back);
                    // backgroundColor must be a string Color.parseColor accepts, such as
                    // "#RRGGBB"; otherwise it throws. It is applied when the header view is
                    // inflated and again each time a header row is bound.
                    holder.rowBackground.setBackgroundColor(
                            Color.parseColor(rowData.backgroundColor));
                    holder.nameView = (TextView)convertView.findViewById(R.id.textview_sectionrow_name);
                    break;
            }
            convertView.setTag(holder);
        }
        else
        {
            holder = (SectionRowHolder)convertView.getTag();
        }

        // A header holder has only nameView and a price holder has only the year and price views,
        // so each row sets just the fields its layout owns.
        if(rowType == 1) holder.rowBackground.setBackgroundColor(
                Color.parseColor(rowData.backgroundColor));
        if(holder.nameView != null) holder.nameView.setText(rowData.title);
        if(holder.yearView != null) holder.yearView.setText(rowData.year);
        if(holder.highView != null) holder.highView.setText(rowData.highPrice);
        if(holder.midView != null) holder.midView.setText(rowData.midPrice);
        if(holder.lowView != null) holder.lowView.setText(rowData.lowPrice);

        return convertView;

     }

    /**
     * Data can be a title or a type of car price
     *
     */
    public class SectionRow{
        /**
         * Header rows use title and backgroundColor; price rows also fill year and the three
         * prices.
         */
        public String title;
        public String year;
        public String highPrice;
        public String midPrice;
        public String lowPrice;
        public String backgroundColor;
    }

    /**
     * List row holder
     * Contains views from one list row; used to speed up
     * the populating of list rows (adapter).
     *
     */
    public static class SectionRowHolder
    {
        public LinearLayout rowBackground;
        public TextView nameView;
        public TextView yearView;
        public TextView highView;
        public TextView midView;
        public TextView lowView;
    }

}
