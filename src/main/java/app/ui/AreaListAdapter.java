/*
 * Backs a two-level expandable list. groups holds the group labels, and children holds, at the
 * same index, the labels of that group's children. Group rows and child rows inflate the same row
 * layout and hide the part they don't use. Group rows hide the child text and show an expand or
 * collapse icon. Child rows hide the group text and the icon. Each inflated row keeps its widget
 * holder in its tag, so a recycled row skips the findViewById lookups. The lists are filled from
 * outside, so groups and children must stay the same length.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import java.util.ArrayList;

public class AreaListAdapter extends BaseExpandableListAdapter
{
    public ArrayList<String> groups;
    /**
     * children.get(i) belongs to groups.get(i). getChildrenCount and getChild throw
     * IndexOutOfBoundsException if a group has no list at its index.
     */
    public ArrayList<ArrayList<String>> children;
    public LayoutInflater inflater;
    /**
     * Shared field that every getGroupView or getChildView call overwrites. It only points at the
     * last bound row and holds no per-row state.
     */
    public AreaViewHolder holder;

	public AreaListAdapter(Context context)
	{
		groups = new ArrayList<String>();
		// 기본 3단 구조는 ArrayList<ArrayList<String>>이겠지만
		// ArrayList<String>이 자식
		children = new ArrayList<ArrayList<String>>();
		// 기본 레이아웃 풀어주기 위해 인플레이터 객체 생성
		inflater = null;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		holder = null;
    }

    @Override
    public String getChild(int groupPosition, int childPosition)
    {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // The id is the position inside the group only, so the third child of any group gets id 2.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent)
    {
        // A null convertView means there is no recycled row to reuse. Otherwise the row was built
        // here and already carries its holder in the tag.
        if(convertView == null)
        {
            holder = new AreaViewHolder();
            // 레이아웃을 풀어줌
            convertView = inflater.inflate(R.layout.co_arealistrow, null);
            // 각 레이아웃 안에 있는 그림이나 텍스트를 동적처리 하기 위해서
            // 객체 생성
            holder.groupText = (TextView)convertView.findViewById(R.id.textview_group);
            holder.childText = (TextView)convertView.findViewById(R.id.textview_child);
            holder.thumbnail = (ImageView)convertView.findViewById(R.id.imageview_image);
            // 처리한 레이아웃에 Tag로 관련 데이터를 연결함 일종에 꼬리표
            convertView.setTag(holder);
        }
        else
        {
            holder = (AreaViewHolder)convertView.getTag();
        }

        holder.childText.setText(getChild(groupPosition, childPosition));
        // The row layout holds both group and child widgets, so a child row must hide the group
        // label and the icon each time it is bound.
        holder.groupText.setVisibility(View.GONE);	// 자식(지역)으로 들어왔을 때는 부모(시,도)를 지운다
        holder.thumbnail.setVisibility(View.GONE);	// 이미지도 역시 지운다

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Each count is the size of that group's own child list, including any fixed leading entry
        // the loader added.
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    // 부모의 구현함수
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent)
    {
        if(convertView == null)
        {
            holder = new AreaViewHolder();
            // 레이아웃을 풀어줌
            convertView = inflater.inflate(R.layout.co_arealistrow, parent, false);
            
            // 흰색으로 강제로 지정하기
            LinearLayout backLayout = (LinearLayout)convertView.findViewById(R.id.linearlayout_back);
			// The white background is set only when the row is inflated. Recycled group rows keep
			// it from that first inflation.
			backLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            
            holder.groupText = (TextView)convertView.findViewById(R.id.textview_group);
            holder.childText = (TextView)convertView.findViewById(R.id.textview_child);
            holder.thumbnail = (ImageView)convertView.findViewById(R.id.imageview_image);
            convertView.setTag(holder);
        }
        else
        {
            holder = (AreaViewHolder)convertView.getTag();
        }

        // The icon is reset on every bind so that a recycled row never shows the expanded state of
        // the group it showed before.
        if(isExpanded)
		{
			holder.thumbnail.setImageResource(R.drawable.ic_action_collapse_inverse);
		}
		else
		{
			holder.thumbnail.setImageResource(R.drawable.ic_action_expand_inverse);
		}

        holder.childText.setVisibility(View.GONE);
        holder.groupText.setText(groups.get(groupPosition));
        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    /**
     * Holds the three widgets looked up once for each inflated row.
     */
    public class AreaViewHolder
    {
        public ImageView thumbnail;
        public TextView groupText;
        public TextView childText;
    }

}
