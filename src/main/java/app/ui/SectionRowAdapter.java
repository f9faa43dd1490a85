/*
 * Feeds a ListView with rows of five text fields, all drawn from one row layout. Each row appended
 * through addRow has its index recorded in sectionPositions, and getItemViewType and getView use
 * that set to pick the section background. clear empties both collections together so the indexes
 * stay in step with rows. Two view types keep a recycled view with one background from being
 * reused for the other.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class SectionRowAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public ArrayList<Row> rows = new ArrayList<>();
    /**
     * Holds indexes into rows in sorted order; it must be cleared along with rows, or stale
     * indexes would mark new rows as sections.
     */
    public TreeSet<Integer> sectionPositions = new TreeSet<>(); // 구분선 포지션 번호 모음

    /**
     * An inner, non-static class, so instances are created through an adapter instance, as in
     * adapter.new Row().
     */
    public class Row {
        public String sectionName;
        public String count;
        public String code;
        public String groupCode;
        public String groupName;
    }

    public static class RowViewHolder { // 서브타이틀과 그룹내용 뷰홀더
        public LinearLayout background;
        public TextView nameView;
        public TextView codeView;
        public TextView countView;
        public TextView groupCodeView;
        public TextView groupNameView;
    }

    public SectionRowAdapter(Context context) {
        super();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The new row's index is the size minus one: after three calls rows holds three items and
     * sectionPositions is {0, 1, 2}. Each call notifies the list, so adding many rows refreshes it
     * once per row.
     */
    public void addRow(Row row) {
        rows.add(row);
        sectionPositions.add(rows.size() - 1); // 그룹명 - 번호로 카운트되는 포지션번호 배열에 저장
        notifyDataSetChanged();
    }

    public void clear() {
        rows.clear();
        sectionPositions.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay stable across clear.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, here 0 and 1.
        return 2; // 서브카테고리 타입
    }

    @Override
    public int getItemViewType(int position) { // position이 구분선 정보인지 파악해서 그에 따른 리턴
        return sectionPositions.contains(position) ? 1 : 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        RowViewHolder holder;
        boolean isSection = sectionPositions.contains(position);
        // A recycled view only arrives for the same view type, so its holder's background already
        // fits; new views differ only in the selector drawable.
        if (v == null) {
            holder = new RowViewHolder();
            if (isSection) {
                v = inflater.inflate(R.layout.co_sectionrow, parent, false);
                holder.background = v.findViewById(R.id.linearlayout_sectionrow_back);
                holder.background.setBackgroundResource(R.drawable.singlelist_selector2);

                holder.nameView = v.findViewById(R.id.textview_sectionrow_name);
                holder.countView = v.findViewById(R.id.textview_sectionrow_count);
                holder.codeView = v.findViewById(R.id.textview_sectionrow_code);
                holder.groupCodeView = v.findViewById(R.id.textview_sectionrow_groupcode);
                holder.groupNameView = v.findViewById(R.id.textview_sectionrow_groupname);
            } else {
                v = inflater.inflate(R.layout.co_sectionrow, parent, false);
                holder.background = v.findViewById(R.id.linearlayout_sectionrow_back);
                holder.background.setBackgroundResource(R.drawable.singlelist_selector);

                holder.nameView = v.findViewById(R.id.textview_sectionrow_name);
                holder.countView = v.findViewById(R.id.textview_sectionrow_count);
                holder.codeView = v.findViewById(R.id.textview_sectionrow_code);
                holder.groupCodeView = v.findViewById(R.id.textview_sectionrow_groupcode);
                holder.groupNameView = v.findViewById(R.id.textview_sectionrow_groupname);
            }
            v.setTag(holder);
        } else {
            holder = (RowViewHolder) v.getTag();
        }
        // Text is set again on every call because a recycled view still shows the previous row's
        // values.
        Row rd = rows.get(position);
        holder.nameView.setText(rd.sectionName);
        holder.countView.setText(rd.count);
        holder.codeView.setText(rd.code);
        holder.groupCodeView.setText(rd.groupCode);
        holder.groupNameView.setText(rd.groupName);
        return v;
    }
}
