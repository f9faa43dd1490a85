/*
 * Feeds a staggered grid of dealer cards followed by one footer row, and asks for more rows as the
 * user nears the end. The constructor hooks a scroll listener that calls the load-more listener
 * and raises isLoading; the owner appends to the shared items list, clears isLoading and notifies
 * the adapter. Each card's text, image and click are bound per position, with images loaded
 * through the supplied request manager.
 */
package app.dealer.detail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.syvanor.mcarman.R;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import app.ui.RoundedCornersTransformation;

import java.util.ArrayList;

public class DealerGridAdapter extends RecyclerView.Adapter {
    private static final int viewItem = 1;
    private static final int viewFooter = 2;
    //-----------------------------
    public Context context;
    public ArrayList<DealerItem> items;
    /**
     * Rows of slack before the end at which the next page is requested.
     */
    public int visibleThreshold = 4;
    /**
     * Refreshed from the layout manager on every scroll event.
     */
    public int totalItems, lastVisibleItem;
    /**
     * Raised here on a load request and cleared by the owner; while it stays true no further pages
     * are requested.
     */
    public boolean isLoading;
    /**
     * When true, binding the footer hides its progress bar.
     */
    public boolean hideFooter = false;              //바닥글 감추기
    public ItemClickListener clickListener;
    public LoadMoreListener loadMoreListener;
    public RequestManager imageLoader;
    //-----------------------------


    @Override
    public int getItemViewType(int position) {
        // The footer sits one past the last dealer, e.g. with 20 items position 20 is the footer
        // and 0 to 19 are cards.
        boolean isFooter = position == items.size();
        if (isFooter) {
            return viewFooter;
        } else {
            return viewItem;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof FooterViewHolder) {
            FooterViewHolder footer = (FooterViewHolder) holder;
            if (hideFooter)
                //바닥글 감추기
                footer.progressBar.setVisibility(View.GONE);
        } else if (holder instanceof ItemViewHolder) {
            ItemViewHolder item = (ItemViewHolder) holder;
            // position is below items.size() here, since only the footer takes that position.
            DealerItem i = items.get(position);
            item.line1.setText(i.line1);
            item.line2.setText(i.line2);
            item.desc.setText(i.line3);
            // matches("") is true only for an empty string, so an empty third line removes the
            // whole bottom strip.
            if (i.line3.matches("")) {
                item.bottom.setVisibility(View.GONE);
            } else {
                item.bottom.setVisibility(View.VISIBLE);
            }

            RequestBuilder<Drawable> requestBuilder;

            // An empty URL or the literal text "null" falls back to a bundled placeholder image
            // with no transformation.
            if (i.imageUrl.equals("") || i.imageUrl.equals("null")) {
                requestBuilder = imageLoader.load(R.drawable.ic_usercard);
            } else {
                // Corner radius is 4 dp converted to pixels, e.g. density 2.0 gives 8.
                float density = context.getResources().getDisplayMetrics().density;
                requestBuilder = imageLoader.load(i.imageUrl).transform(new MultiTransformation<>(new CenterCrop(), new RoundedCornersTransformation(context, (int) (4 * density), 0, 6)));
            }
            requestBuilder.into(item.photo);


            // The listener captures the position from this bind and passes it to the owner's click
            // handler.
            item.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onStartActivity(position);
                }
            });
        }
    }


    public DealerGridAdapter(Context context, ArrayList<DealerItem> items, RecyclerView recyclerView, RequestManager imageLoader) {
        this.context = context;
        this.items = items;
        this.imageLoader = imageLoader;
        // The cast requires the recycler view to already have a StaggeredGridLayoutManager when
        // the adapter is built.
        StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                totalItems = layoutManager.getItemCount();
                // Only the first span's last visible position is used, so a longer neighbouring
                // column is not considered.
                lastVisibleItem = layoutManager.findLastVisibleItemPositions(null)[0];
                // A page is requested when totalItems is within visibleThreshold (4) of
                // lastVisibleItem, e.g. last visible 10 and total 14 triggers but total 15 does not.
                // isLoading blocks repeat requests until the fragment's handler clears it.
                if (!isLoading && totalItems <= lastVisibleItem + visibleThreshold) {
                    if (loadMoreListener != null) {
                        loadMoreListener.onLoadMore();
                    }
                    isLoading = true;
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        // One extra row for the footer, so an empty list still shows it.
        return items.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == viewFooter) {
            View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.co_gridfooter, parent, false);
            viewHolder = new FooterViewHolder(footerView);
        } else if (viewType == viewItem) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ds_dealergridrow, parent, false);
            viewHolder = new ItemViewHolder(itemView);
        }
        // getItemViewType only produces the two types handled above.
        return viewHolder;
    }



    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView line1, line2, desc;
        public ImageView photo;
        public LinearLayout bottom;

        public ItemViewHolder(View itemView) {
            super(itemView);
            line1 = (TextView) itemView.findViewById(R.id.textview_dealergrid_line1);
            line2 = (TextView) itemView.findViewById(R.id.textview_dealergrid_line2);
            desc = (TextView) itemView.findViewById(R.id.textview_dealergrid_desc);
            photo = (ImageView) itemView.findViewById(R.id.imageview_dealergrid_photo);
            bottom = (LinearLayout) itemView.findViewById(R.id.linearlayout_dealergrid_bottom);
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public FooterViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }

    /**
     * Called from the scroll listener when the end is near; the implementation decides whether a
     * page is actually fetched.
     */
    public interface LoadMoreListener {
        void onLoadMore();
    }

    public interface ItemClickListener {
        /**
         * Receives the adapter position of the tapped card, which is also its index in items.
         */
        void onStartActivity(int position);
    }

}
