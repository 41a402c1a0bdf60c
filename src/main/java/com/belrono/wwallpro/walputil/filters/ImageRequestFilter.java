/*
 * Selects requests built as Volley ImageRequest objects, including subclasses, whatever their URL,
 * method or tag.
 */
package com.belrono.wwallpro.walputil.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;

public class ImageRequestFilter implements RequestQueue.RequestFilter {
    @Override
    public boolean apply(Request<?> request) {
        return request instanceof ImageRequest;
    }
}
