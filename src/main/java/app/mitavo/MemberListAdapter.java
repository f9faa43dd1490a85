/*
 * Backs a ListView with rows built from the public items list. getView inflates the row layout
 * only when no recycled view is given, stores its child views in a ViewHolder kept as the view's
 * tag, and then binds name, day and memo. The button strip shows when either permission flag is
 * "Y". Both buttons carry the row position as their tag and pass clicks to the caller's
 * RowListener, which reads that tag to find the row.
 */
package app.mitavo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import java.util.ArrayList;

public class MemberListAdapter extends BaseAdapter {
	
	/**
	 * Callers add and remove MemberItem entries here directly. getCount and getView read the list
	 * live, so a change shows only after notifyDataSetChanged.
	 */
	public ArrayList<MemberItem> items = null;
	public LayoutInflater inflater;
	public RowListener listener;
	
	public MemberListAdapter(Context _context) {
		inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<MemberItem>();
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
		// The position doubles as the id, so an item's id changes when entries before it are added
		// or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.sm_mykbmemorow, parent, false);
			
			LinearLayout backLayout = (LinearLayout) convertView.findViewById(R.id.linearlayout_singrow_back);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.textview_singrow_name);
			viewHolder.dayView = (TextView) convertView.findViewById(R.id.textview_singrow_day);
			viewHolder.memoView = (TextView) convertView.findViewById(R.id.textview_singrow_memo);
			viewHolder.buttonsLayout = (LinearLayout) convertView.findViewById(R.id.linearlayout_singrow_button);
			viewHolder.updateButton = (Button) convertView.findViewById(R.id.button_singrow_update);
			viewHolder.deleteButton = (Button) convertView.findViewById(R.id.button_singrow_delete);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder)convertView.getTag();
		}
		
        // The listener field is read when the click happens, not when the row is bound, so a
        // RowListener set after rows are drawn still gets clicks. With none set, clicks do
        // nothing.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (listener != null) {
            		listener.onRowClick(v);
            	}
            }
        };
		
		viewHolder.updateButton.setOnClickListener(clickListener);
		viewHolder.deleteButton.setOnClickListener(clickListener);
		
		MemberItem mData = items.get(position);
		viewHolder.nameView.setText(mData.name);
		viewHolder.dayView.setText(mData.day);
		viewHolder.memoView.setText(mData.memo);
		
		// Both flags must be non-null, and matches needs the whole string to equal "Y", so "y" or
		// "Y " hides the strip. INVISIBLE keeps the strip's space, so the row height stays the
		// same.
		if (mData.updatable.matches("Y") || mData.deletable.matches("Y")) {
			viewHolder.buttonsLayout.setVisibility(View.VISIBLE);
		} else {
			viewHolder.buttonsLayout.setVisibility(View.INVISIBLE);
		}
		
		// The tags are reset on every bind because a recycled row still holds the previous row's
		// tags. A click on row 4 hands the listener a view whose getTag() is Integer 4.
		viewHolder.updateButton.setTag(position);
		viewHolder.deleteButton.setTag(position);
		
		return convertView;
	}
	
	public static class ViewHolder {
		public TextView nameView;
		public TextView dayView;
		public TextView memoView;
		public LinearLayout buttonsLayout;
		public Button updateButton;
		public Button deleteButton;
	}
	
    /**
     * This is a non-static inner class, so instances are made through an adapter, as in
     * adapter.new MemberItem().
     */
    public class MemberItem {
    	public String id;				// 1. id값
    	public String name;			// 2. 이름
        public String day;				// 3. 날짜
        public String memo;			// 4. 메모
        public String updatable;		// 5. 수정가능여부
        public String deletable;		// 6. 삭제가능여부
    }
	
	public interface RowListener{// 리스트 버튼
		void onRowClick(View v);
	}
	
}
