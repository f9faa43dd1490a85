/*
 * Feeds an expandable list from two parallel lists: groups holds one AreaItem per group row, and
 * children holds, at the same index, the AreaItems shown under that group. Group and child rows
 * inflate the same row layout and differ only in which of its views they show. The view holder
 * stored in each row's tag is reused when a row is recycled. The search button of every row
 * carries its position as a tag and forwards clicks to clickListener, which is read at click time.
 */
package app.area;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import java.util.ArrayList;

public class AreaExpandableAdapter extends BaseExpandableListAdapter {
	/**
	 * Index i of children must exist for every index i of groups, because getChildrenCount and
	 * getGroupView read children.get(groupPosition) and throw IndexOutOfBoundsException otherwise.
	 */
	public ArrayList<AreaItem> groups = null;
	public ArrayList<ArrayList<AreaItem>> children = null;
	public LayoutInflater inflater = null;
	/**
	 * Holds the holder of whichever row was bound last; each getChildView or getGroupView call
	 * replaces it before using it.
	 */
	public AreaViewHolder viewHolder = null;
	
	/**
	 * Read when a button is pressed, not when the row is bound, so it can be assigned or cleared
	 * after rows are already on screen.
	 */
	public AreaClickListener clickListener = null;
	
    public interface AreaClickListener {
        void onAreaClick(View view);
    }
	
	/**
	 * Inner non-static class, so instances are created through an adapter, as adapter.new
	 * AreaItem(). count is shown as text unchanged.
	 */
	public class AreaItem {
		public String type;
		public String title;
		public String count;
		public String note;
		public String id;
		public String detail;
        public String extra;
	}
	
    public class AreaViewHolder {
    	public TextView groupText;
    	public TextView childText;
    	public TextView countText;
    	public ImageButton searchButton;
    	public ImageView imageView;
    }
    
	public AreaExpandableAdapter(Context context) {
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.groups = new ArrayList<AreaItem>();
    	this.children  = new ArrayList<ArrayList<AreaItem>>();
	}

	public AreaItem getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	/**
	 * Ids are plain positions, which hasStableIds reports as stable; a row's id changes when items
	 * are inserted or removed before it.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new AreaViewHolder();
			convertView = inflater.inflate(R.layout.as_areaexpandablerow, null);

			viewHolder.groupText = (TextView) convertView.findViewById(R.id.textview_group);
			viewHolder.childText = (TextView) convertView.findViewById(R.id.textview_child);
			viewHolder.countText = (TextView) convertView.findViewById(R.id.textview_count);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageview_image);
			viewHolder.searchButton = (ImageButton) convertView.findViewById(R.id.imagebutton_search);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (AreaViewHolder) convertView.getTag();
		}

		viewHolder.childText.setText(getChild(groupPosition, childPosition).title);
		
		// matches requires the whole string to fit the pattern, so only a type of exactly "web"
		// hides the count; a null type throws NullPointerException.
		if (getChild(groupPosition, childPosition).type.matches("web")) {
			viewHolder.countText.setVisibility(View.GONE);
		}
		else {
			viewHolder.countText.setVisibility(View.VISIBLE);
			viewHolder.countText.setText(getChild(groupPosition, childPosition).count);
		}

		// The icon is made INVISIBLE rather than GONE, so it keeps its space in the row, while the
		// group text is removed entirely.
		viewHolder.groupText.setVisibility(View.GONE);
		viewHolder.imageView.setVisibility(View.INVISIBLE);
		
	 	// Child tags join group and child position with a dash, such as "2-5" for the sixth child
	 	// of the third group, so a listener can tell them from group tags, which hold one number.
	 	viewHolder.searchButton.setTag(String.valueOf(groupPosition) + "-" + String.valueOf(childPosition));
		// A new listener is set on every bind, so a recycled button reports the tag of the row it
		// currently shows.
		viewHolder.searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				if (clickListener != null) {
                    clickListener.onAreaClick(v);
				}
			}
		});

		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new AreaViewHolder();
			convertView = inflater.inflate(R.layout.as_areaexpandablerow, parent, false);

			LinearLayout rowLayout = (LinearLayout) convertView.findViewById(R.id.linearlayout_back);
			// Set only when the row is first inflated; recycled group rows keep the background
			// they already have.
			rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));

			viewHolder.groupText = (TextView) convertView.findViewById(R.id.textview_group);
			viewHolder.childText = (TextView) convertView.findViewById(R.id.textview_child);
			viewHolder.countText = (TextView) convertView.findViewById(R.id.textview_count);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageview_image);
			viewHolder.searchButton = (ImageButton) convertView.findViewById(R.id.imagebutton_search);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (AreaViewHolder) convertView.getTag();
		}
		
		// A group with an empty child list shows the hold icon whatever isExpanded is; otherwise
		// minus when expanded and plus when collapsed.
		if (children.get(groupPosition).size() == 0) {
			viewHolder.imageView.setImageResource(R.drawable.ic_expand_hold);
		} else {
			if (isExpanded) {
				viewHolder.imageView.setImageResource(R.drawable.ic_expand_minus);
			} 
			else {
				viewHolder.imageView.setImageResource(R.drawable.ic_expand_plus);
			}
		}
		
		viewHolder.childText.setVisibility(View.GONE);

		viewHolder.groupText.setText(groups.get(groupPosition).title);
		
		if (groups.get(groupPosition).type.matches("web")) {
			viewHolder.countText.setVisibility(View.GONE);
		}
		else {
			viewHolder.countText.setVisibility(View.VISIBLE);
			viewHolder.countText.setText(groups.get(groupPosition).count);
		}
		 			    	
	 	// Group tags hold only the group position, such as "2".
	 	viewHolder.searchButton.setTag(String.valueOf(groupPosition));
		viewHolder.searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				if (clickListener != null) {
                    clickListener.onAreaClick(v);
				}
			}
		});
		
		return convertView;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}
}
