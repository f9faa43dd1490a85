/*
 * Shows the name of each CodeItem in a spinner. It reads the list it was given by reference, so
 * the owner changes entries by editing that list and calling notifyDataSetChanged.
 */
package app.payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CodeSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    public Context context;

    public ArrayList<CodeItem> items;

    public CodeSpinnerAdapter(Context context, ArrayList<CodeItem> items) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are list positions, not codes.
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new view on every call and ignores convertView; only the drop-down rows are
        // recycled.
        TextView view = (TextView) View.inflate(context, android.R.layout.simple_spinner_item, null);
        view.setText(items.get(position).name);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, and only its text changes.
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        TextView textView = (TextView) convertView;
        textView.setText(items.get(position).name);
        return convertView;
    }
}
