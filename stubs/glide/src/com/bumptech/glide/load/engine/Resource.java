/* Stand-in for Glide's Resource (see Glide.java). */
package com.bumptech.glide.load.engine;

public interface Resource<T> {
    T get();
}
