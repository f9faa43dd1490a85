package app.usedcar.price;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;

import java.util.ArrayList;

/**
 * One row per model, showing the model name, a space, and autoType.
 */
public class ModelListAdapter
        extends BaseAdapter{

    public LayoutInflater inflater;
    /**
     * Filled by loadYearGrid from the loader thread while modelList is detached; it is attached
     * again by the fragment's handler.
     */
    public ArrayList<ModelRow> items;

    /**
     * Create a ModelListAdapter with a Context to inflate the list rows.
     *
     * @param ctx
     */
    public ModelListAdapter(
            final Context ctx) {
        this.items = new ArrayList<ModelRow>();
        this.inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Remove all data from the adapter. It also has to be directed to notify
     * a change in data to make the adapter update its list display.
     */
    public void clear() {
        this.items.clear();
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
    public Object getItem(
            final int position) {
        return this.items.get(position);
    }



    /**
     * Get the position for list row data
     * (From BaseAdapter)
     */
    @Override
    public long getItemId(
            final int position) {
        return position;
    }


    /**
     * Inflate and create a view for a list row and
     * add it to the list.
     * (From BaseAdapter)
     */
    @Override
    public View getView(
            final int position, final View convertView, final ViewGroup parent) {

        // There is a single view type, so any recycled view carries a ModelRowHolder set at
        // inflate time.
        View view = convertView;
        ModelRowHolder holder = null;
        ModelRow rowData = this.items.get(position);

        if (view == null) {
            holder = new ModelRowHolder();
            view = this.inflater.inflate(R.layout.up_usedcarmodelrow, parent, false);
            LinearLayout modelLayout = (LinearLayout)view.findViewById(R.id.linearlayout_UsedCarModel);
            holder.nameView = (TextView)view.findViewById(
                    R.id.textview_UsedCarModel_ModelName);
            view.setTag(holder);
        } else {
            holder = (ModelRowHolder)view.getTag();
        }

        // The text is rewritten on every bind so a recycled view never shows the previous row.
        ViewUtils.appendAndShowText(
                new StringBuilder().append(rowData.modelName).append(" "),
                rowData.autoType, holder.nameView);

        return view;

    }

    //Data structure for the list rows:
    public class ModelRow{
        /**
         * Filled from "pricecodename" and "autogbn", in the same order as the grid adapter's rows.
         */
        public String modelName;
        public String autoType;
    }

    //Holder of views:
    public static class ModelRowHolder
    {
        public TextView nameView;
    }
}
