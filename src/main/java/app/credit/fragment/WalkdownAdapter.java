/*
 * Binds walkdown rows to list items. Each item shows the car number, the car name, a "jijumName /
 * shopName" line, a photo view visible only for walkdownYn "Y", and alternating backgrounds.
 * Callers fill the public rows list directly and then notify the adapter, while getView reuses
 * recycled views through a RowViewHolder kept in the view tag.
 */
package app.credit.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import app.json.ViewUtils;

import java.util.ArrayList;

public class WalkdownAdapter extends BaseAdapter {
   /**
    * Caches a row's child views in the inflated view's tag, so recycled views skip findViewById.
    */
   public class RowViewHolder {
      public LinearLayout backLayout;
      public TextView line1;
      public TextView line2;
      public TextView nameView;
      public ImageView photo;
   }

   /**
    * A non-static inner class, so instances are created through an adapter, as in adapter.new
    * WalkdownRow().
    */
   public class WalkdownRow {
      public String carName;
      public String carNo;
      public String jijumName;
      public String seq;
      public String shopName;
      public String walkdownYn;
   }

   public LayoutInflater inflater;
   public ArrayList<WalkdownRow> rows = null;

   public WalkdownAdapter(Context context) {
      this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.rows = new ArrayList<>();
   }

   public void clearRows() {
      this.rows.clear();
      notifyDataSetChanged();
   }

   @Override
   public int getCount() {
      return this.rows.size();
   }

   @Override
   public Object getItem(int position) {
      return this.rows.get(position);
   }

   @Override
   public long getItemId(int position) {
      // The position doubles as the id, so ids shift whenever rows change.
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      RowViewHolder holder;
      View view;
      if (convertView == null) {
         holder = new RowViewHolder();
         view = inflater.inflate(R.layout.ko_areawalkdownlistrow, parent, false);
         holder.backLayout = (LinearLayout) view.findViewById(R.id.linearlayout_ListRow_Back);
         holder.line1 = (TextView) view.findViewById(R.id.textview_ListRow_Line1);
         holder.line2 = (TextView) view.findViewById(R.id.textview_ListRow_Line2);
         holder.nameView = (TextView) view.findViewById(R.id.textview_ListRow_Name);
         holder.photo = (ImageView) view.findViewById(R.id.imageview_ListRow_Photo);
         view.setTag(holder);
      } else {
         holder = (RowViewHolder) convertView.getTag();
         view = convertView;
      }
      WalkdownRow row = rows.get(position);
      holder.line1.setText(row.carNo);
      holder.line2.setText(row.carName);
      TextView textView = holder.nameView;
      StringBuilder prefix = new StringBuilder();
      prefix.append(row.jijumName).append(" / ");
      // The prefix already holds jijumName and " / " when shopName and the name view are passed to
      // appendAndShowText.
      ViewUtils.appendAndShowText(prefix, row.shopName, textView);
      // walkdownYn must be non-null. matches("Y") is true only for exactly "Y".
      if (row.walkdownYn.matches("Y")) {
         holder.photo.setVisibility(View.VISIBLE);
      } else {
         holder.photo.setVisibility(View.GONE);
      }
      // Odd positions use singlelist_selector2 and even ones singlelist_selector; rows 0, 1, 2 get
      // selector, selector2, selector.
      if (position % 2 != 0) {
         holder.backLayout.setBackgroundResource(R.drawable.singlelist_selector2);
      } else {
         holder.backLayout.setBackgroundResource(R.drawable.singlelist_selector);
      }
      return view;
   }
}
