/*
 * Binds a list of ZalnoTraItem goods into a RecyclerView laid out by a StaggeredGridLayoutManager,
 * with one footer row holding a progress bar after the last good. Each good row shows category,
 * name, formatted price and an image loaded through the Glide RequestManager. Tapping a row packs
 * that good's fields and some of the hosting fragment's arguments into a Bundle and opens
 * ZalnoTraDetail. A scroll listener added in the constructor handles paging: near the end, and
 * while loading is false, it advances the fragment's currentPage, starts a CouponLoader on a new
 * thread and sets loading. The constructor does not assign itemClickListener or loadMoreListener,
 * and both are cast to ZalnoTraFragment handler types, so this adapter works only with that
 * fragment.
 */
package app.zalnotra;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import app.json.ViewUtils;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.zalnotra.ZalnoTraDetail;

import java.text.NumberFormat;
import java.util.ArrayList;

public class ZalnoTraAdapter extends RecyclerView.Adapter {
    /**
     * getItemViewType produces only these two ids, so the default branch in onCreateViewHolder is
     * not reached through it.
     */
    private static final int TYPE_FOOTER = 2;
    private static final int TYPE_ITEM = 1;
    public Context context;
    /**
     * When true, binding hides the footer's progress bar; when false, binding leaves the bar's
     * visibility as it is.
     */
    public boolean footerHidden = false;
    /**
     * How many positions before the end the scroll listener starts asking for the next page.
     */
    public int visibleThreshold = 4;
    public ItemClickListener itemClickListener;
    public ArrayList<ZalnoTraItem> items;
    public RequestManager requestManager;

    public interface ItemClickListener {
        void onClick(View view, int position);
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }

    /**
     * Set by the scroll listener once it fires; nothing in this class clears it, so another page
     * loads only after other code resets it to false.
     */
    public boolean loading;
    public LoadMoreListener loadMoreListener;
    public int totalItemCount;
    public int lastVisibleItem;

    @Override
    public int getItemViewType(int i) {
        // The position just past the last good is the footer: with 10 goods, positions 0 to 9 are
        // goods and 10 is the footer.
        return (i == items.size()) ? TYPE_FOOTER : TYPE_ITEM;
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public FooterViewHolder(View view) {
            super(view);
            this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView line1Text;
        public TextView line2Text;
        public TextView line3Text;
        public ImageView goodImage;

        public ItemViewHolder(View view) {
            super(view);
            this.line1Text = (TextView) view.findViewById(R.id.textview_ZalnoTra_Line1);
            this.line2Text = (TextView) view.findViewById(R.id.textview_ZalnoTra_Line2);
            this.line3Text = (TextView) view.findViewById(R.id.textview_ZalnoTra_Line3);
            this.goodImage = (ImageView) view.findViewById(R.id.imageview_ZalnoTra_GoodImage);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof FooterViewHolder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) viewHolder;
            if (this.footerHidden) {
                footerViewHolder.progressBar.setVisibility(View.GONE);
            }
        } else if (viewHolder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
            // Item holders are bound only at good positions, so i is a valid index into items
            // here.
            ZalnoTraItem item = items.get(i);
            itemViewHolder.line1Text.setText(item.catName);
            itemViewHolder.line2Text.setText(item.itemName);
            NumberFormat numberInstance = NumberFormat.getNumberInstance();
            // itemPrice must be an integer string, or Integer.valueOf throws; "12500" shows as
            // "12,500 P" under an English locale.
            itemViewHolder.line3Text.setText(numberInstance.format(Integer.valueOf(item.itemPrice)) + " P");
            RequestBuilder<Drawable> requestBuilder;
            // imageUrl holds the image URL and must not be null. An empty value or the literal
            // text "null" falls back to the bundled placeholder image.
            if (item.imageUrl.equals("") || item.imageUrl.equals("null")) {
                requestBuilder = requestManager.load(R.drawable.co_noimage_zalnotra);
            } else {
                requestBuilder = requestManager.load(item.imageUrl);
            }
            requestBuilder.into(itemViewHolder.goodImage);
            // A new listener is set on every bind, replacing the one left from the row's previous
            // position.
            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks work only when itemClickListener is a
                    // ZalnoTraFragment.ItemClickHandler; any other implementation throws
                    // ClassCastException.
                    ZalnoTraFragment fragment = ((ZalnoTraFragment.ItemClickHandler) itemClickListener).fragment;
                    // Pass the selected good's data on to the detail screen
                    Bundle bundle = new Bundle();
                    // Besides the fragment's arguments, the call gets SubTitle and Title keys,
                    // both given the same fixed string.
                    ViewUtils.mergeBundlesAndPut(bundle, fragment.arguments, "SubTitle", "\uc0c1\uc138\ubcf4\uae30", "Title",
                            "\uc0c1\uc138\ubcf4\uae30");
                    // Values come from fragment.items at the bound position, so that list must
                    // match items in order.
                    bundle.putString("ItemCode", fragment.items.get(i).itemCode);
                    bundle.putString("Line1", fragment.items.get(i).catName);
                    bundle.putString("Line2", fragment.items.get(i).itemName);
                    bundle.putString("Line3", fragment.items.get(i).itemPrice);
                    bundle.putString("GoodImgURL", fragment.items.get(i).imageUrl);
                    // expDay is turned into a string so that every extra the detail screen gets
                    // here is a string.
                    bundle.putString("ExpDay", String.valueOf(fragment.items.get(i).expDay));
                    String procId = fragment.arguments.getString("ProcID");
                    // A missing ProcID or KBGiftYN argument is passed on as an empty string rather
                    // than null.
                    bundle.putString("ProcID", procId == null ? "" : procId);
                    String kbGiftYn = fragment.arguments.getString("KBGiftYN");
                    bundle.putString("KBGiftYN", kbGiftYn != null ? kbGiftYn : "");
                    Intent intent = new Intent(fragment.activity, ZalnoTraDetail.class);
                    intent.putExtras(bundle);
                    fragment.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + 1; // extra row for the footer
    }

    public ZalnoTraAdapter(Context context, ArrayList<ZalnoTraItem> arrayList, RecyclerView recyclerView, RequestManager requestManager) {
        this.context = context;
        items = arrayList;
        this.requestManager = requestManager;
        // The RecyclerView must already have a StaggeredGridLayoutManager: another manager type
        // throws ClassCastException here, and a missing one leaves layoutManager null, so the
        // first scroll fails.
        StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int i, int i2) {
                // Includes the footer row. With 20 goods this is 21, so a last visible position of
                // 17 meets 21 <= 17 + 4 and a load starts.
                totalItemCount = layoutManager.getItemCount();
                // Only the first span's last visible position is used; passing null lets the
                // layout manager allocate the result array.
                lastVisibleItem = layoutManager.findLastVisibleItemPositions(null)[0];
                // The loading flag blocks further loads from later scroll events until something
                // clears it; with last visible 0 and threshold 4, this fires once the item
                // count is 4 or less.
                if (!loading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    LoadMoreListener loadMoreListener = ZalnoTraAdapter.this.loadMoreListener;
                    if (loadMoreListener != null) {
                        // The listener must be the fragment's LoadMoreHandler; any other
                        // implementation throws ClassCastException here.
                        ZalnoTraFragment.LoadMoreHandler loadMoreHandler = (ZalnoTraFragment.LoadMoreHandler) loadMoreListener;

                        ZalnoTraFragment fragment = loadMoreHandler.fragment;
                        int currentPage = fragment.currentPage;
                        // When currentPage already equals lastPage no thread starts, yet loading
                        // is still set below, so later scrolls request nothing.
                        if (currentPage != fragment.lastPage) {
                            // The page number is advanced before the loader is created and
                            // started.
                            fragment.currentPage = currentPage + 1;
                            fragment.loadRunnable = new CouponLoader(fragment);
                            // The loader runs on a new, named thread, not on the thread that
                            // delivers scroll events.
                            new Thread(null, fragment.loadRunnable, "viewGoodList_Background").start();
                        }
                    }
                    loading = true;
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case TYPE_FOOTER: {
                View footerView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.co_gridfooter, viewGroup, false);
                return new FooterViewHolder(footerView);
            }
            case TYPE_ITEM: {
                View itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.gs_giftshopgridrow, viewGroup, false);
                return new ItemViewHolder(itemView);
            }
            default:
                // Any view type other than the two defined above yields no holder.
                return null;
        }
    }
}
