package app.dealer.detail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

/**
 * Adapter positions: header at 0 only when headerView is set, then the rows, then one footer. With
 * 10 items and headerView set there are 12 positions: 0 header, 1..10 rows (items 0..9), 11
 * footer.
 */
public class DemoGridAdapter extends RecyclerView.Adapter {

    public Context context;
    public ArrayList<DemoItem> items;

    public View headerView;
    /**
     * With loadThreshold 4 and totalItems 20, onLoadMore fires once lastVisibleItem reaches 16.
     */
    public int loadThreshold = 4; // When to call loadMore event
    public int totalItems, lastVisibleItem;
    /**
     * onLoadMore fires only while this is false. Nothing in this class sets it back to false, so
     * whoever handles onLoadMore must clear it before another page can be requested.
     */
    public boolean loading; // True if loading next page
    /**
     * When true, the footer progress bar is set to GONE on bind. Binding never sets it visible
     * again.
     */
    public boolean hideProgress = false; // Used for hiding the progressbar manually
    public LoadMoreListener loadMoreListener;
    public DemoClickListener clickListener;
    public RequestManager imageLoader;

    public DemoGridAdapter(
            Context context, ArrayList<DemoItem> items, RecyclerView recyclerView, RequestManager imageLoader)
    {
        this.context = context;
        this.items = items;
        this.imageLoader = imageLoader;
        final StaggeredGridLayoutManager layoutManager = ((StaggeredGridLayoutManager)recyclerView.getLayoutManager());

        // Detect when to load more items
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                totalItems = layoutManager.getItemCount();

                lastVisibleItem = layoutManager.findLastVisibleItemPositions(null)[0];

                if (!loading && totalItems <= (lastVisibleItem + loadThreshold)) {
                    if (loadMoreListener != null) {
                        loadMoreListener.onLoadMore(); // Call the loadMore event
                    }
                    // This is set even when no listener is attached, which blocks further triggers
                    // until loading is cleared.
                    loading = true; // We are now loading
                }
            }
        });
    }

    public void setDemoClickListener(DemoClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setHideProgress(boolean hideProgress) {
        this.hideProgress = hideProgress;
    }

    @Override
    public int getItemCount() {
        // headerView is placed as the leading header, so it adds one slot on top of the fixed
        // footer.
        if(this.headerView == null)
            return this.items.size() + 1; // Just one footer
        else
            return this.items.size() + 2; // Both footer and header
    }

    @Override
    public int getItemViewType(int position) {
        // The header check must come first because position 0 would otherwise be taken as a row.
        if(this.headerView != null && position == 0)
            return 0;
        else if(this.headerView == null ? position == this.items.size() : position == this.items.size() + 1)
            return 2;
        else
            return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof HeaderHolder) { }
        else if(holder instanceof FooterHolder) {
            FooterHolder footer = (FooterHolder)holder;
            if(this.hideProgress)
                footer.progressBar.setVisibility(View.GONE);
        }
        else if(holder instanceof ItemHolder) {
            ItemHolder demoHolder = (ItemHolder)holder;
            // Subtracts the header slot so that position 1 maps to items[0] when headerView is
            // set.
            int index = position - (this.headerView == null ? 0 : 1);

            DemoItem item = this.items.get(index);
            demoHolder.titleView.setText(item.car1Name);
            demoHolder.line1View.setText(item.car2Name);
            demoHolder.priceView.setText(item.price);

            RequestBuilder<Drawable> req;
            // imageUrl must be non-null because equals is called on it. Both the empty string and
            // the literal text "null" get the placeholder drawable.
            if(item.imageUrl.equals("") || item.imageUrl.equals("null")) {
                req = this.imageLoader.load(R.drawable.co_noimage_large);
            }
            else {
                // The corner radius is 4 dp converted to pixels. At density 2.0 it is 8 px, and
                // the int cast truncates fractions.
                float density = this.context.getResources().getDisplayMetrics().density;
                req = this.imageLoader.load(item.imageUrl)
                        .transform(new MultiTransformation<>(
                                new CenterCrop(),
                                new RoundedCornersTransformation(this.context, (int)(4.0F * density), 0, 6)
                        ));
            }

            req.into(demoHolder.photoView);

            // The listener captures the bound item. clickListener must be set before any row is
            // tapped.
            demoHolder.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickListener.onDemoClick(item);
                    }
                }
            );
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp != null && lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams sglm = (StaggeredGridLayoutManager.LayoutParams) lp;
            // True only when the view type is 0 or 2, the values getItemViewType returns for
            // header and footer positions.
            sglm.setFullSpan(holder.getItemViewType() == 0 || holder.getItemViewType() == 2);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(this.headerView != null && viewType == 0)
            return new HeaderHolder(this.headerView);
        else if(viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.co_gridfooter, parent, false);
            return new FooterHolder(view);
        }
        else if(viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ds_demogridrow, parent, false);
            return new ItemHolder(view);

        }
        // Reached for view type 0 when headerView is null. getItemViewType never returns 0 in that state.
        return null;
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        public TextView titleView, line1View, priceView;
        public ImageView photoView;
        public ItemHolder(View v) {
            super(v);

            this.titleView = (TextView)v.findViewById(R.id.textview_demogrid_title);
            this.line1View = (TextView)v.findViewById(R.id.textview_demogrid_line1);
            this.priceView = (TextView)v.findViewById(R.id.textview_demogrid_price);
            this.photoView = (ImageView)v.findViewById(R.id.imageview_demogrid_photo);
        }
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {
        public HeaderHolder(View v) {
            super(v);
        }
    }

    // The ViewHolder for the footer view which contains the ProgressBar
    public class FooterHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public FooterHolder(View v) {
            super(v);
            progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
        }
    }

    // The interface that receives onLoadMore events
    public interface LoadMoreListener {
        void onLoadMore();
    }

    // The interface that receives onClick events
    public interface DemoClickListener {
        void onDemoClick(DemoItem item);
    }
}
