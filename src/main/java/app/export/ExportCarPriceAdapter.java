/*
 * Shows a list of rows, each with ten price cells, reusing row views through a holder stored as
 * the view's tag. Callers add CarPriceRow objects to rows directly, and clear() empties the list
 * and refreshes it. In each cell, a value of exactly "0" is shown blank.
 */
package app.export;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import java.util.ArrayList;

public class ExportCarPriceAdapter extends BaseAdapter {
    // 시세표 목록 관련자료
    public ArrayList<CarPriceRow> rows = new ArrayList<>();
    public LayoutInflater inflater;

    // CarPriceRow 객체 선언
    public class CarPriceRow {
        /**
         * All ten fields start as null, and getView calls matches on each one. Every field must
         * therefore be set before the row is displayed, or binding throws a NullPointerException.
         */
        public String price0;
        public String price1;
        public String price2;
        public String price3;
        public String price4;
        public String price5;
        public String price6;
        public String price7;
        public String price8;
        public String price9;
        /**
         * This is a non-static inner class, so a row can only be created through an adapter
         * instance, for example adapter.new CarPriceRow().
         */
        public CarPriceRow() {};
    }

    /**
     * Holds the ten cell lookups for one row view so that a recycled view skips findViewById.
     */
    public static class CarPriceViewHolder {
        public TextView cellView0;
        public TextView cellView1;
        public TextView cellView2;
        public TextView cellView3;
        public TextView cellView4;
        public TextView cellView5;
        public TextView cellView6;
        public TextView cellView7;
        public TextView cellView8;
        public TextView cellView9;
    }

    public ExportCarPriceAdapter(Context context) {
        // The context is used only to obtain the inflater and is not kept.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void clear() {
        this.rows.clear();
        // Notifying after the clear makes the attached list redraw with no rows.
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.rows.size();
    }

    @Override
    public Object getItem(int position) {
        return this.rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever rows are inserted or cleared.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CarPriceViewHolder holder;
        CarPriceRow row = this.rows.get(position);
        // A null convertView means there is no recycled row. The row is inflated with parent and
        // false, so the parent's layout parameters apply but the list still does the attaching
        // itself.
        if (convertView == null) {
            holder = new CarPriceViewHolder();
            convertView =
                    inflater.inflate
                            (
                                    R.layout.ct_exportcarpricerow, parent, false);
            holder.cellView0 = (TextView) convertView.findViewById(R.id.textview_ExportCarPrice_P0);
            holder.cellView1 = (TextView) convertView.findViewById(R.id.textview_ExportCarPrice_P1);
            holder.cellView2 = (TextView) convertView.findViewById(R.id.textview_ExportCarPrice_P2);
            holder.cellView3 = (TextView) convertView.findViewById(R.id.textview_ExportCarPrice_P3);
            holder.cellView4 = (TextView) convertView.findViewById(R.id.textview_ExportCarPrice_P4);
            holder.cellView5 = (TextView) convertView.findViewById(R.id.textview_ExportCarPrice_P5);
            holder.cellView6 = (TextView) convertView.findViewById(R.id.textview_ExportCarPrice_P6);
            holder.cellView7 = (TextView) convertView.findViewById(R.id.textview_ExportCarPrice_P7);
            holder.cellView8 = (TextView) convertView.findViewById(R.id.textview_ExportCarPrice_P8);
            holder.cellView9 = (TextView) convertView.findViewById(R.id.textview_ExportCarPrice_P9);
            convertView.setTag(holder);
        } else {
            // A recycled view already carries the holder set when it was first inflated.
            holder = (CarPriceViewHolder) convertView.getTag();
        }
        // A value of exactly "0" is shown as an empty cell. matches compares the whole
        // string, so "00" or "0.0" is still shown.
        holder.cellView0.setText(row.price0.matches("0") ? "" : row.price0);
        holder.cellView1.setText(row.price1.matches("0") ? "" : row.price1);
        holder.cellView2.setText(row.price2.matches("0") ? "" : row.price2);
        holder.cellView3.setText(row.price3.matches("0") ? "" : row.price3);
        holder.cellView4.setText(row.price4.matches("0") ? "" : row.price4);
        holder.cellView5.setText(row.price5.matches("0") ? "" : row.price5);
        holder.cellView6.setText(row.price6.matches("0") ? "" : row.price6);
        holder.cellView7.setText(row.price7.matches("0") ? "" : row.price7);
        holder.cellView8.setText(row.price8.matches("0") ? "" : row.price8);
        holder.cellView9.setText(row.price9.matches("0") ? "" : row.price9);
        return convertView;
    }
}
