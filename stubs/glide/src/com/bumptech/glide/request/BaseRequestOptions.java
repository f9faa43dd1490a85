/* Stand-in for Glide's BaseRequestOptions (see Glide.java): placeholder, error and transformations. */
package com.bumptech.glide.request;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRequestOptions<T extends BaseRequestOptions<T>> {
    protected int placeholderId;
    protected int errorId;
    protected final List<Transformation<Bitmap>> transformations = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    protected void copyFrom(BaseRequestOptions<?> other) {
        if (other.placeholderId != 0) placeholderId = other.placeholderId;
        if (other.errorId != 0) errorId = other.errorId;
        transformations.addAll(other.transformations);
    }

    public T placeholder(int resourceId) {
        placeholderId = resourceId;
        return self();
    }

    public T error(int resourceId) {
        errorId = resourceId;
        return self();
    }

    public T transform(Transformation<Bitmap> transformation) {
        // Each call appends to the list, unlike Glide, where each transform call replaces the
        // transformations set before it.
        transformations.add(transformation);
        return self();
    }

    public T circleCrop() {
        return transform(new CircleCrop());
    }

    /** The stand-in keeps no cache, so these only keep the call chain. */
    public T diskCacheStrategy(DiskCacheStrategy strategy) {
        return self();
    }

    public T skipMemoryCache(boolean skip) {
        return self();
    }

    public T priority(Priority priority) {
        return self();
    }
}
