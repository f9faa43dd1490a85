/*
 * Adapter for a sticky-header menu list, built over the caller's list of RegionRecord entries.
 * getView binds each row's icon, title, subtitle and lock icon, while getHeaderView and
 * getHeaderId read the group fields of the record at the same position. Both row kinds recycle
 * views through holder objects stored in each view's tag.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import java.util.ArrayList;

/**
 * Header rows (getHeaderView) and item rows (getView) both read items by the same position. A
 * header shows the item's groupName, and getHeaderId returns that item's groupIdx.
 */
public class NavigationMenuAdapter extends BaseAdapter implements
se.emilsjolander.stickylistheaders.StickyListHeadersAdapter {

	public Context context;
	/**
	 * Holds the same list object passed to the constructor, so changes the caller makes show up
	 * after notifyDataSetChanged.
	 */
	public ArrayList<RegionRecord> items;

	@Override
	public View getHeaderView(int section, View convertView, ViewGroup parent) {
		GroupRowViewHolder groupRowViewHolder;
		LayoutInflater inflater = LayoutInflater.from(context);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.co_navigationmenumainrow,
					parent, false);

			groupRowViewHolder = new GroupRowViewHolder(convertView);
			convertView.setTag(groupRowViewHolder);
		} else {
			groupRowViewHolder = (GroupRowViewHolder) convertView.getTag();
		}

		String headerTitle = items.get(section).groupName;
		groupRowViewHolder.groupName.setText(headerTitle);

		return convertView;
	}

	public class GroupRowViewHolder {
		public TextView groupName;

		public GroupRowViewHolder(View view) {
			groupName = (TextView) view
					.findViewById(R.id.textView_MenuListRow_GroupName);
		}
	}

	@Override
	public long getHeaderId(int section) {
		// Rows with equal groupIdx return the same header id, and the list uses that id to place
		// them under one header.
		return items.get(section).groupIdx;
	}

	public class SubRowViewHolder {
		public ImageView icon;
		public TextView name;
		public TextView subName;

		public ImageView lockIcon;

		public SubRowViewHolder(View view) {
			LinearLayout back = (LinearLayout) view
					.findViewById(R.id.linearlayout_MenuListRow_Back);

			icon = (ImageView) view
					.findViewById(R.id.imageview_MenuListRow_MenuIcon);
			name = (TextView) view
					.findViewById(R.id.textview_MenuListRow_MenuName);
			subName = (TextView) view
					.findViewById(R.id.textview_MenuListRow_SubName);
			lockIcon = (ImageView) view
					.findViewById(R.id.imageview_MenuListRow_LockYN);

		}
	}

	@Override
	public long getItemId(int rowPosition) {
		RegionRecord record = items.get(rowPosition);
		// indexOf returns the first position holding an equal record, so with duplicates the id
		// can differ from the position; with equal records at 2 and 5, position 5 reports id 2.
		return items.indexOf(record);
	}

	@Override
	public View getView(int rowPosition, View convertView, ViewGroup parent) {
		SubRowViewHolder subRowViewHolder;
		LayoutInflater inflater = LayoutInflater.from(context);

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.co_navigationmenusubrow,
					parent, false);

			// Looks up the four child views once; recycled rows reuse them through the tag.
			subRowViewHolder = new SubRowViewHolder(convertView);

			convertView.setTag(subRowViewHolder);

		} else {
			subRowViewHolder = (SubRowViewHolder) convertView.getTag();
		}

		RegionRecord entry = items.get(rowPosition);

		// iconResId is used directly as a drawable resource id.
		subRowViewHolder.icon.setImageResource(entry.iconResId);
		subRowViewHolder.name.setText(entry.menuTitle);
		subRowViewHolder.subName.setText(entry.menuSubTitle);

		// lockYn must not be null; only exactly "Y" shows the lock.
		if (entry.lockYn.equals("Y")) {

			/* set secure icon */
			int id = context.getResources().getIdentifier(
					"drawable/ic_action_secure", null,
					context.getPackageName());
			// id is 0 when getIdentifier finds no drawable of that name, and setImageResource(0)
			// then shows no image.
			subRowViewHolder.lockIcon.setImageResource(id);

		} else {
			// Resource id 0 clears any lock image left on a recycled row.
			subRowViewHolder.lockIcon.setImageResource(0);
		}

		return convertView;
	}

	public NavigationMenuAdapter(ArrayList<RegionRecord> viewableNodes,
			Context aContext, com.bumptech.glide.RequestManager aLoader) {

		context = aContext;
		LayoutInflater inflater = LayoutInflater.from(context);

		items = viewableNodes;

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int rowPosition) {
		return items.get(rowPosition);
	}
}
