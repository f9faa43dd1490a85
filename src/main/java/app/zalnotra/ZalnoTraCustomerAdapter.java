/*
 * Backs an Android list of editable customer rows whose edits are written straight back into the
 * shared items list. getView either inflates a row layout or reuses a recycled view through its
 * ViewHolder, then binds one RowItem to it. While binding, the RowWatchers are switched off and
 * pointed at the new position, so each later keystroke updates the right RowItem. The count
 * spinner and the delete button find their row through view tags set on each bind, and deletion is
 * handed to an optional RowListener.
 */
package app.zalnotra;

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

public class ZalnoTraCustomerAdapter extends BaseAdapter {

	/**
	 * Cached on each row view with setTag; carNoEdit and carNoWatcher stay null unless the row was
	 * inflated with layoutMode 1.
	 */
	public static class ViewHolder {
		public ImageButton deleteButton;
		public EditText nameEdit;
		public EditText phoneEdit;
		public EditText carNoEdit;
		public Spinner countSpinner;
		public RowWatcher nameWatcher;
		public RowWatcher phoneWatcher;
		public RowWatcher carNoWatcher;
	}

	/**
	 * memberNo must be non-null because getView calls matches on it, and count should be 1 to 10
	 * so the spinner can find it.
	 */
	public class RowItem {
		public String number;
		public String memberNo;
		public String name;
		public String phone;
		public String carNo;
		public int count;
		public String paymentNo;
	}

	/**
	 * One watcher per EditText, reused with its view; rowIndex is moved to the bound row on every
	 * getView, and enabled gates writes while the adapter itself sets the text.
	 */
	public class RowWatcher implements TextWatcher {
		public int rowIndex;
		public boolean enabled;
		public EditText field;

		public RowWatcher(EditText f) {
			field = f;
		}

		public void afterTextChanged(Editable s) {
			if (enabled) {
				// The target field is chosen by the EditText's id, not by which watcher fires, so
				// a field with any other id writes nothing.
				if (field.getId() == R.id.edittext_customrow_name) {
					// set name
					items.get(rowIndex).name = s.toString();
				} else if (field.getId() == R.id.edittext_customrow_hand) {
					// set hand
					items.get(rowIndex).phone = s.toString();
				} else if (field.getId() == R.id.edittext_customrow_carno) {
					// set carno
					items.get(rowIndex).carNo = s.toString();
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	public LayoutInflater inflater;
	public ArrayList<RowItem> items = null;

	public ArrayAdapter<String> countAdapter;
	public Context context;
	/**
	 * 1 selects the request row with a car-number field; any other value selects the buy row
	 * without one.
	 */
	public int layoutMode = 1;

	public interface RowListener {
		void onRequestDeleteCustomer(int position);
	}

	public RowListener listener;

	public ZalnoTraCustomerAdapter(Context context, int layoutMode) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = new ArrayList<RowItem>();
		this.context = context;
		this.layoutMode = layoutMode;
	}

	public RowItem getRow(int position) {
		return this.items.get(position);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int i) {
		return this.items.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is just the position, so ids shift when rows are removed.
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View listRow = null;

		ViewHolder holder;
		LinearLayout layout;
		boolean editableName = true;
		boolean editableHP = true;
		if (convertView == null) {

			holder = new ViewHolder();
			if (this.layoutMode == 1) {
				listRow = this.inflater.inflate(R.layout.gs_giftshoprequestrow, parent, false);
				layout = (LinearLayout) listRow.findViewById(R.id.linearlayout_customrow_back);
				holder.deleteButton = (ImageButton) listRow.findViewById(R.id.imagebutton_customrow_delete);
				holder.nameEdit = (EditText) listRow.findViewById(R.id.edittext_customrow_name);
				holder.phoneEdit = (EditText) listRow.findViewById(R.id.edittext_customrow_hand);
				holder.carNoEdit = (EditText) listRow.findViewById(R.id.edittext_customrow_carno);
				holder.countSpinner = (Spinner) listRow.findViewById(R.id.spinner_customrow_count);

				holder.nameWatcher = new RowWatcher(holder.nameEdit);
				holder.nameEdit.addTextChangedListener(holder.nameWatcher);

				holder.phoneWatcher = new RowWatcher(holder.phoneEdit);
				holder.phoneEdit.addTextChangedListener(holder.phoneWatcher);

				holder.carNoWatcher = new RowWatcher(holder.carNoEdit);
				holder.carNoEdit.addTextChangedListener(holder.carNoWatcher);
			} else {
				listRow = this.inflater.inflate(R.layout.gs_giftshopbuyrow, parent, false);
				layout = (LinearLayout) listRow.findViewById(R.id.linearlayout_customrow_back);
				holder.deleteButton = (ImageButton) listRow.findViewById(R.id.imagebutton_customrow_delete);
				holder.nameEdit = (EditText) listRow.findViewById(R.id.edittext_customrow_name);
				holder.phoneEdit = (EditText) listRow.findViewById(R.id.edittext_customrow_hand);
				holder.countSpinner = (Spinner) listRow.findViewById(R.id.spinner_customrow_count);

				holder.nameWatcher = new RowWatcher(holder.nameEdit);
				holder.nameEdit.addTextChangedListener(holder.nameWatcher);

				holder.phoneWatcher = new RowWatcher(holder.phoneEdit);
				holder.phoneEdit.addTextChangedListener(holder.phoneWatcher);
			}

			listRow.setTag(holder);
		} else {
			listRow = convertView;
			holder = (ViewHolder) listRow.getTag();
		}

		// The position is read from the button's tag at click time, set further down on each bind,
		// so a recycled button reports the row it currently shows.
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a listener the delete button does nothing.
				if (listener != null) {
					listener.onRequestDeleteCustomer(
							(Integer) view.getTag());
				}
			}
		});

		RowItem item = this.items.get(position);

		// 먼저 리스너 끄고..
		holder.nameWatcher.enabled = false;
		holder.phoneWatcher.enabled = false;
		// setText fires afterTextChanged. If the watcher were still on, a view that last showed
		// row 0, now reused for row 5, would copy row 5's name into items[0].
		holder.nameEdit.setText(item.name);
		holder.phoneEdit.setText(item.phone);
		// Null in any layout mode other than 1.
		if (holder.carNoEdit != null) {
			holder.carNoWatcher.enabled = false;
			holder.carNoEdit.setText(item.carNo);
			holder.carNoWatcher.rowIndex = position;
			holder.carNoWatcher.enabled = true;
		}
		holder.nameWatcher.rowIndex = position;
		holder.phoneWatcher.rowIndex = position;
		holder.nameWatcher.enabled = true;
		holder.phoneWatcher.enabled = true;

		// matches("") is true only for an empty string. So an empty memberNo or "0" leaves the
		// name editable, while "1234" makes it unfocusable.
		editableName = item.memberNo.matches("") || item.memberNo.matches("0");
		holder.nameEdit.setFocusable(editableName);
		holder.nameEdit.setFocusableInTouchMode(editableName);

		editableHP = item.memberNo.matches("") || item.memberNo.matches("0");
		holder.phoneEdit.setFocusable(editableHP);
		holder.phoneEdit.setFocusableInTouchMode(editableHP);

		holder.deleteButton.setTag(position);
		holder.countSpinner.setTag(position);

		String[] spinnerStrs = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };
		// A new adapter is built on every bind, so the countAdapter field always holds the one
		// from the most recently bound row.
		countAdapter = new ArrayAdapter<String>(context.getApplicationContext(), R.layout.ko_credit_spinner_item,
				spinnerStrs);
		countAdapter.setDropDownViewResource(R.layout.co_34_dropdown_item);
		holder.countSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View itemViw, int position, long id) {
				// parent is the spinner, and its tag was set to this row's position above, so a
				// recycled spinner updates the row it now shows.
				int i = (Integer) parent.getTag();
				// The selected label is parsed back to a number, so choosing "4" stores count 4.
				items.get(i).count = Integer.valueOf(parent.getItemAtPosition(position).toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});
		holder.countSpinner.setAdapter(countAdapter);

		// The count is looked up by its label: count 3 gives "3" at index 2. Only counts 1 to 10
		// are found; any other value gives -1.
		int pos = countAdapter.getPosition(String.valueOf(item.count));
		holder.countSpinner.setSelection(pos);

		return listRow;

	}
}
