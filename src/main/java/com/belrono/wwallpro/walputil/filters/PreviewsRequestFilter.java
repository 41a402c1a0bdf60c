/*
 * Selects Volley requests whose URL contains the previews action text; a plain substring test, so
 * longer values containing it match too.
 */
package com.belrono.wwallpro.walputil.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class PreviewsRequestFilter implements RequestQueue.RequestFilter {
    private static final String ACTION_PREVIEWS = "action=previews";
    @Override
    public boolean apply(Request<?> request) {
        return request.getUrl().contains(ACTION_PREVIEWS);
    }
}
