/*
 * Backs the recipient ListView. Each row shows one text field, a delete button and a count spinner
 * bound to a DealerEntry in `entries`. Recycled row views keep a ViewHolder in their tag, and
 * every bind refreshes the row position stored in the button tag, the spinner tag and the text
 * watcher, so user edits land on the right entry. Typing writes the hand value back through
 * HandTextWatcher, and the spinner writes the count. Delete taps go to `listener`, cast to
 * FragmentRowListener.
 */
package app.albevo;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import java.util.ArrayList;

public class DealerAdapter extends BaseAdapter {

    public LayoutInflater inflater = null;
    /**
     * Public and changed directly by the fragment and SlideOutListener; whoever changes it must
     * call notifyDataSetChanged for the list to follow.
     */
    public ArrayList<DealerEntry> entries = null;
    public Context context;

    public ArrayAdapter<String> dropdownAdapter;

    /**
     * Declares no methods, so the delete click casts `listener` to FragmentRowListener to reach
     * onItemDelete.
     */
    public interface RowSelectionListener {
    }

    public DealerAdapter.RowSelectionListener listener;

    /**
     * An inner class, so instances are created as `adapter.new DealerEntry()`. An empty hand marks
     * a blank row; a dealer index of "" or "0" marks a row the user may type into.
     */
    public class DealerEntry {
        public String dealerIdx;
        public String regiName;
        public String hand;
        public int count;
    }

    public DealerAdapter(Context ctx) {
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        entries = new ArrayList<DealerEntry>();
        context = ctx;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int pos) {
        return entries.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    public DealerEntry getEntry(int pos) {
        return entries.get(pos);
    }

    /**
     * A recycled view reuses its holder and its single watcher; everything that depends on
     * `position` is set again on each bind.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View theView = convertView;
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            theView = inflater.inflate(R.layout.dc_dbcarhistorygiftrow, parent, false);
            LinearLayout backLayout = (LinearLayout) theView.findViewById(R.id.linearlayout_dealerrow_back);

            holder.deleteButton = (ImageButton) theView.findViewById(R.id.imagebutton_dealerrow_delete);
            holder.handInput = (EditText) theView.findViewById(R.id.edittext_dealerrow_hand);
            holder.countSpinner = (Spinner) theView.findViewById(R.id.spinner_dealerrow_count);

            holder.watcher = new HandTextWatcher(holder.handInput);
            holder.handInput.addTextChangedListener(holder.watcher);

            theView.setTag(holder);
        } else {
            holder = (ViewHolder) theView.getTag();
        }

        // Reads the position from the button tag, which is set further down in this same bind.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    int position = (Integer) v.getTag();
                    ((FragmentRowListener) listener).onItemDelete(position);
                }
            }
        });

        DealerEntry de = entries.get(position);

        // Keep the watcher from writing back while the row is being rebound
        holder.watcher.active = false;

        // An empty regiName shows the bare hand value; otherwise the field shows name and hand
        // together, so "A" with "0101" appears as "A(0101)".
        if (de.regiName.matches("")) {
            holder.handInput.setText(de.hand);
        } else {
            holder.handInput.setText(de.regiName + "(" + de.hand + ")");
        }

        holder.watcher.position = position;

        holder.watcher.active = true;

        // Only rows without a registered dealer can be edited by hand
        if (de.dealerIdx.matches("") || de.dealerIdx.matches("0")) {
            holder.handInput.setFocusable(true);
            holder.handInput.setFocusableInTouchMode(true);
        } else {
            // On Android, setFocusable(false) also clears focusable-in-touch-mode, so the field
            // cannot be focused by touch either.
            holder.handInput.setFocusable(false);
        }

        holder.deleteButton.setTag(position);
        holder.countSpinner.setTag(position);

        // The stored count is shown by matching it to one of these strings; a count of 10 selects
        // position 4.
        String[] counts = {"1", "2", "3", "5", "10", "15", "20", "30", "40", "50"};

        dropdownAdapter = new ArrayAdapter<String>(context.getApplicationContext(),
                R.layout.ko_credit_spinner_item, counts);

        dropdownAdapter.setDropDownViewResource(R.layout.co_dropdown_item_34);
        // The row is found from the spinner's tag rather than the bind-time position, and the
        // picked string is parsed, so choosing "15" sets count 15.
        holder.countSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
                // The picked count comes from the adapter: the row view is null while the spinner has no layout yet.
                DealerEntry de = entries.get((Integer) arg0.getTag());
                de.count = Integer.valueOf(arg0.getItemAtPosition(position).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        holder.countSpinner.setAdapter(dropdownAdapter);
        int index = dropdownAdapter.getPosition(String.valueOf(de.count));
        holder.countSpinner.setSelection(index);

        return theView;
    }

    public static class ViewHolder {
        public ImageButton deleteButton;
        public EditText handInput;
        public Spinner countSpinner;
        public DealerAdapter.HandTextWatcher watcher;
    }

    /**
     * Writes typed text into `entries.get(position).hand` only while `active` is true; getView
     * turns it off around its own setText so binding never writes into the entry. The id check
     * limits it to the hand field.
     */
    public class HandTextWatcher implements TextWatcher {

        public int position;
        public boolean active;
        public EditText editText;

        public HandTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (active && editText.getId() == R.id.edittext_dealerrow_hand) {
                DealerEntry de = entries.get(position);
                de.hand = editable.toString();
            }
        }
    }
}
