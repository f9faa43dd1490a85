/*
 * A ScrollView that forwards every scroll-position change to one optional listener, passing itself
 * with the new and previous offsets after the base class has handled the change.
 */
package com.syvanor.mcarman.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class NotifyingScrollView extends ScrollView {

    public interface OnScrollChangedListener
    {
        void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    /**
     * Only one listener is held; setting another replaces it, and null stops forwarding.
     */
    public OnScrollChangedListener scrollListener;

    public NotifyingScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onScrollChanged(final int left, final int top, final int oldLeft, final int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (this.scrollListener != null)
        {
            scrollListener.onScrollChanged(this, left, top, oldLeft, oldTop);
        }
    }

    public void setOnScrollChangedListener(NotifyingScrollView.OnScrollChangedListener listener)
    {
        this.scrollListener = listener;
    }

}
