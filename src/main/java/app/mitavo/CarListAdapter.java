/*
 * Adapter that draws CarItem rows in one of three row layouts chosen by viewType. getView inflates
 * a layout only for a new view, keeps its subviews in a CarViewHolder stored as the view's tag,
 * then binds the item's title, line, price and badge text. The badge background follows the badge
 * text, and the demo icon hides when demoFlag is empty. Callers fill the public items list
 * directly; clear() empties it and redraws.
 */
package app.mitavo;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

import java.util.ArrayList;
import java.util.Objects;

import app.placeholder.Placeholder;

public class CarListAdapter extends BaseAdapter{

    public LayoutInflater inflater;		                    /* Inflater */
    public ArrayList<CarItem> items = null;	                /* 상품조회 리스트 아이템 목록 */

    public BitmapDrawable defaultImage;	                    /* 기본 이미지 */
    public Placeholder helper;

    /**
     * Read only when a row view is inflated, so views recycled from before a change keep their old
     * layout.
     */
    public int viewType = 0;					                /* 출력 형식 (0=MiddleCarRow / 1=LargeCarRow / 2=SmallCarRow) */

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
            return position;
        }

    /* View 객체 얻기 */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CarViewHolder holder;

        // Subviews are looked up only once per new view; a recycled view brings its holder back
        // through the tag.
        if(convertView == null) {
            holder = new CarViewHolder();

            switch (viewType) {
                case 1:
                    convertView = inflater.inflate(R.layout.sm_mycarlistrow_large, parent, false);

                    LinearLayout carZone = (LinearLayout) convertView.findViewById(R.id.linearlayout_carlistrow_back);

                    holder.titleView = (TextView) convertView.findViewById(R.id.textview_carlistrow_title);
                    holder.line1View = (TextView) convertView.findViewById(R.id.textview_carlistrow_line1);
                    holder.priceView = (TextView) convertView.findViewById(R.id.textview_carlistrow_price);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_carlistrow_image);
                    holder.badgeView = (TextView) convertView.findViewById(R.id.textview_carlistrow_demogbn);
                    holder.demoTypeView = (ImageView) convertView.findViewById(R.id.textview_carlistrow_daumdemotype);
                    break;

            case 0:
                    convertView = inflater.inflate(R.layout.sm_mycarlistrow_middle, parent, false);

                    carZone = (LinearLayout) convertView.findViewById(R.id.linearlayout_carlistrow_back);

                    holder.titleView = (TextView) convertView.findViewById(R.id.textview_carlistrow_title);
                    holder.line1View = (TextView) convertView.findViewById(R.id.textview_carlistrow_line1);
                    holder.priceView = (TextView) convertView.findViewById(R.id.textview_carlistrow_price);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_carlistrow_image);
                    holder.badgeView = (TextView) convertView.findViewById(R.id.textview_carlistrow_demogbn);
                    holder.demoTypeView = (ImageView) convertView.findViewById(R.id.textview_carlistrow_daumdemotype);
                    break;

                // The small layout binds no image view, so holder.imageView stays null and the
                // image step below is skipped for these rows.
                case 2:
                    convertView = inflater.inflate(R.layout.sm_mycarlistrow_small, parent, false);

                    carZone = (LinearLayout) convertView.findViewById(R.id.linearlayout_carlistrow_back);

                    holder.titleView = (TextView) convertView.findViewById(R.id.textview_carlistrow_title);
                    holder.line1View = (TextView) convertView.findViewById(R.id.textview_carlistrow_line1);
                    holder.priceView = (TextView) convertView.findViewById(R.id.textview_carlistrow_price);
                    holder.badgeView = (TextView) convertView.findViewById(R.id.textview_carlistrow_demogbn);
                    holder.demoTypeView = (ImageView) convertView.findViewById(R.id.textview_carlistrow_daumdemotype);

                    break;
            }

            // Stored so the else branch can reuse the lookups instead of calling findViewById
            // again.
            convertView.setTag(holder);
        }

        else
            holder = (CarViewHolder) convertView.getTag();

        final CarItem item = items.get(position);

        /* 타이틀 */
        holder.titleView.setText(item.title);
        /* 라인1 */
        holder.line1View.setText(item.line1);
        /* 가격 */
        holder.priceView.setText(item.price);
        holder.badgeView.setText(item.demoType);

        // The badge text picks the color: the three known texts map to green, red and grey; any
        // other text leaves the background as it was.
        if(item.demoType.matches("광고중")) {	//	#689F39	689F39
            holder.badgeView.setBackgroundColor(Color.parseColor("#689F39"));
        }

        else if(item.demoType.matches("판매완료")) {	//	#C00000	C00000
            holder.badgeView.setBackgroundColor(Color.parseColor("#C00000"));
        }

        else if(item.demoType.matches("광고보류")) {	//	#595959	595959
            holder.badgeView.setBackgroundColor(Color.parseColor("#595959"));
        }

        // An empty demoFlag hides the icon but keeps its space, since INVISIBLE still takes part
        // in layout.
        if(item.demoFlag.matches(""))
            holder.demoTypeView.setVisibility(View.INVISIBLE);

        else
            holder.demoTypeView.setVisibility(View.VISIBLE);

        /* 대문 이미지 */
        if(holder.imageView != null) {
            // Every row that has an image view shows the shared default drawable.
            holder.imageView.setImageDrawable(defaultImage);

            Objects.requireNonNull(helper);
        }

        return convertView;
    }

    /* Clear 메서드 */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * The context supplies the inflater and decodes the large no-image drawable once, shared by
     * all rows.
     */
    public CarListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<>();

        helper = new Placeholder();
        defaultImage = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.co_noimage_large));
    }

    /* Car Row ViewHolder 클래스 */
    public static class CarViewHolder {
        public TextView titleView;		/* 타이틀 */
        public TextView line1View;		/* 라인1 */
        public TextView priceView; 	/* 가격 */

        public ImageView imageView; 	    /* 대문 이미지 */
        public TextView badgeView;		    /* 뱃지 */
        public ImageView demoTypeView;		    /* 데모타입 */
    }

    /* Car Row 아이템 클래스 */
    public class CarItem {
        public String carId;
        public String line1;
        public String title;
        public String price;
        public String demoType;
        public String demoFlag;

        public String imageUrl;
    }

}
