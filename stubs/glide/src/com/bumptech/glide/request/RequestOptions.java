/* Stand-in for Glide's RequestOptions (see Glide.java). */
package com.bumptech.glide.request;

public class RequestOptions extends BaseRequestOptions<RequestOptions> {
}
