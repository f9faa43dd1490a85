/*
 * Backs a ListView of credit inquiry rows kept in items. It inflates one row layout per item and
 * attaches a RowHolder as the view's tag, so a recycled row reuses its looked-up views. Each row
 * shows the result, the name, the branch with its fax number and the registration day, and the
 * result text is colored according to its value. The fax button in each row reports its position
 * to the optional RowActionListener, and clear empties the list and redraws it.
 */
package app.credit.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.json.ViewUtils;

import com.syvanor.mcarman.R;

import java.util.ArrayList;

public class CreditListAdapter extends BaseAdapter {
    /**
     * Rows are appended directly by CreditListFragment, which then calls notifyDataSetChanged
     * itself.
     */
    public ArrayList<CreditListItem> items = null;
    public LayoutInflater inflater;
    public RowActionListener listener;

    public class CreditListItem {
        public String seq;
        public String regiName;
        public String branchName;
        public String faxNo;
        public String regiDay;
        public String resultName;
    }

    public CreditListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<>();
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
        // The id is simply the position, so ids are not stable when items are added or cleared.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        RowHolder holder;
        if (convertView == null) {
            holder = new RowHolder();
            view = inflater.inflate(R.layout.ko_creditlistrow, parent, false);
            view.findViewById(R.id.linearlayout_CreditListRow);
            holder.resultView = view.findViewById(R.id.textview_CreditListRow_Result);
            holder.line1View = view.findViewById(R.id.textview_CreditListRow_Line1);
            holder.line2View = view.findViewById(R.id.textview_CreditListRow_Line2);
            holder.line3View = view.findViewById(R.id.textview_CreditListRow_Line3);
            holder.faxButton = view.findViewById(R.id.button_CreditListRow_FaxSend);
            // The layout's colors are captured once, when the row is inflated, so a recycled row
            // that was painted red or green can be put back.
            holder.defaultResultColors = holder.resultView.getTextColors();
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (RowHolder) view.getTag();
        }
        CreditListItem item = items.get(position);
        holder.resultView.setText(item.resultName);
        holder.line1View.setText(item.regiName);
        StringBuilder branchText = new StringBuilder();
        // The branch name and " / " form the prefix that is passed to appendAndShowText with the
        // fax number for the second line.
        branchText.append(item.branchName).append(" / ");
        ViewUtils.appendAndShowText(branchText, item.faxNo, holder.line2View);
        holder.line3View.setText(item.regiDay);
        // Only these two result texts set a color. Any other result gets the layout's original
        // color back.
        if (item.resultName.matches("전송오류")) {
            holder.resultView.setTextColor(inflater.getContext().getResources().getColor(R.color.red));
        } else if (item.resultName.matches("전송중")) {
            holder.resultView.setTextColor(inflater.getContext().getResources().getColor(R.color.green));
        } else {
            holder.resultView.setTextColor(holder.defaultResultColors);
        }
        // The tag is read back on click, so a recycled button always reports the row it shows now;
        // each bind replaces the previous listener.
        holder.faxButton.setTag(position);
        holder.faxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, the click does nothing.
                if (listener != null) {
                    listener.onFaxButtonClicked((Integer) view.getTag());
                }
            }
        });
        return view;
    }

    public class RowHolder {
        public TextView resultView;
        public TextView line1View;
        public TextView line2View;
        public TextView line3View;
        public Button faxButton;
        public ColorStateList defaultResultColors;
    }

    public interface RowActionListener {
        void onFaxButtonClicked(int position);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }
}
