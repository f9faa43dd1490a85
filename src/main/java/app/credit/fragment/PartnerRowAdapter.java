/*
 * Binds partner rows to a list layout with a checkbox, a rounded photo and three text lines.
 * getView reuses row views through RowViewHolder and writes each checkbox change back to the row's
 * checked field as "1" or "0". A missing photo is loaded by ThumbnailTask, which caches the bitmap
 * on the row. Tapping the photo reaches a fragment through rowCallback, sets its selectedIndex,
 * and picks the slide-out or slide-in animation depending on whether the popup is visible.
 */
package app.credit.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.RoundedImageView;

import app.image.ImageDownloader;
import app.json.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PartnerRowAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    /**
     * Created in the constructor; getCount, getItem and getPartnerItem read it directly.
     */
    public ArrayList<PartnerRow> items = null;
    public RowCallback rowCallback;

    public class PartnerRow {
        public String goodUseId;
        public String mobileIdx;
        public String title;
        public String line1;
        public String line2;
        // Image URL
        public String imageUrl;
        /**
         * Cached download result; while it is null, getView starts a new download whenever the row
         * is bound.
         */
        public Bitmap photo;

        public String regiName;
        public String mobileNo;
        public String city;
        public String area;
        public String calvovioName;
        public String shopName;
        public String email;
        public String memberKind;
        public String toMobileIdx;
        public String toTitle;

        /**
         * Holds "1" or "0". getView calls matches on it, so it must be non-null before the row is
         * shown.
         */
        public String checked;
        public String couponId;
        public String custHand;
        public String goodCnt;
        public String itemCode;
        public String orderNo;
        public String useMessage;
    }

    public PartnerRowAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<PartnerRow>();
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
        // The position doubles as the item ID, so IDs change when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        RowViewHolder holder;

        // Inflates only when there is no recycled view; recycled views bring their holder back
        // through the tag.
        if (convertView == null) {
            holder = new RowViewHolder();
            v = inflater.inflate(R.layout.ko_partnerlistselectrow, parent, false);

            LinearLayout layout = (LinearLayout)v.findViewById(R.id.linearlayout_singrow_back);
            holder.checkBox = (CheckBox)v.findViewById(R.id.checkbox_singrow_check);
            holder.photoImage = (RoundedImageView)v.findViewById(R.id.roundedimageview_singrow_photo);
            holder.titleView = (TextView)v.findViewById(R.id.textview_singrow_title);
            holder.line1View = (TextView)v.findViewById(R.id.textview_singrow_line1);
            holder.line2View = (TextView)v.findViewById(R.id.textview_singrow_line2);

            v.setTag(holder);
        } else {
            holder = (RowViewHolder)v.getTag();
        }

        PartnerRow partnerRow = items.get(position);
        // The tag is reset to the current position on each bind, and the listener is replaced
        // before setChecked. The callback from setChecked therefore writes the row's own value
        // back, so binding never moves a check onto another row.
        holder.checkBox.setTag(position);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (buttonView.getId() == R.id.checkbox_singrow_check) {
                    items.get((Integer)buttonView.getTag()).checked = isChecked ? "1" : "0";
                }
            }
        });
        holder.checkBox.setChecked(partnerRow.checked.matches("1"));

        holder.titleView.setText(partnerRow.title);
        holder.line1View.setText(partnerRow.line1);
        holder.line2View.setText(partnerRow.line2);

        // A layout without the photo view skips the click and image handling.
        if (holder.photoImage != null) {
            holder.photoImage.setTag(position);
            holder.photoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // rowCallback must be a PartnerListSelectFragment.PhotoClickCallback, because
                    // the cast reaches the fragment through it. A null callback ignores the tap.
                    RowCallback callback = rowCallback;
                    if (callback != null) {
                        // Opens the popup for the tapped row, swapping it out first when already shown.
                        PartnerListSelectFragment fragment =
                                ((PartnerListSelectFragment.PhotoClickCallback) callback).fragment;
                        fragment.selectedIndex = (Integer) v.getTag();

                        LinearLayout popupLayout;
                        Animation animation;
                        // A visible popup gets popupOutAnimation. A hidden one is shown first and
                        // gets slideInAnimation.
                        Boolean popupVisible = fragment.popupLayout.getVisibility() == View.VISIBLE;
                        if (popupVisible) {
                            popupLayout = fragment.popupLayout;
                            animation = fragment.popupOutAnimation;
                        } else {
                            fragment.popupLayout.setVisibility(View.VISIBLE);
                            popupLayout = fragment.popupLayout;
                            animation = fragment.slideInAnimation;
                        }
                        popupLayout.startAnimation(animation);
                    }
                }
            });

            // A cached bitmap is shown directly. An empty URL shows the default icon; any other
            // URL starts a download.
            final Bitmap photo = partnerRow.photo;
            if (photo == null) {

                if (! partnerRow.imageUrl.matches("")) {
                    new ThumbnailTask(holder.photoImage, position).
                            execute(new String[]{partnerRow.imageUrl});
                } else {
                    holder.photoImage.setImageResource(R.drawable.ic_user_round);
                }
            } else {
                holder.photoImage.setImageBitmap(photo);
            }
        }

        return v;
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public PartnerRow getPartnerItem(int position) {
        return this.items.get(position);
    }

    public interface RowCallback {}

    public static class RowViewHolder {
        public CheckBox checkBox;
        public RoundedImageView photoImage;
        public TextView titleView;
        public TextView line1View;
        public TextView line2View;
    }

    /**
     * Remembers the row object at construction. onPostExecute applies the image only if the view's
     * tag still equals position and that slot still holds the same row. For example, a view
     * started for position 3 but rebound to 7 has tag 7, so the result is neither shown nor
     * cached.
     */
    public class ThumbnailTask extends AsyncTask {

        public final WeakReference<ImageView> imageViewRef;
        public int position;
        private final PartnerRow row;

        public ThumbnailTask(ImageView view, int position) {

            this.imageViewRef = new WeakReference<ImageView>(view);
            this.position = position;
            // Out-of-range positions leave row null, which then never equals a list entry.
            this.row = position >= 0 && position < items.size() ? items.get(position) : null;
        }

        @Override
        public Object doInBackground(Object[] params) {

            return ImageDownloader.downloadBitmap(((String[])params)[0]);
        }

        @Override
        public void onPostExecute(Object image) {

            // A cancelled task is treated like a failed download, so the default icon is shown.
            if (isCancelled()) {
                image = null;
            }

            if (imageViewRef != null) {
                ImageView imageView = imageViewRef.get();

                if (imageView != null && Integer.valueOf(position).equals(imageView.getTag())
                        && position < items.size() && items.get(position) == row) {
                    if (image != null) {
                        imageView.setImageBitmap((Bitmap)image);

                        // The bitmap is cached on the row the download was started for.
                        try {
                            row.photo = (Bitmap)image;
                        } catch (Exception e) {
                        }
                    } else {
                        // A failed download shows the default icon and leaves photo null, so the
                        // next bind retries the download.
                        ViewUtils.setImageFromResource(imageView, R.drawable.ic_user_round);
                    }
                }
            }
        }
    }
}
