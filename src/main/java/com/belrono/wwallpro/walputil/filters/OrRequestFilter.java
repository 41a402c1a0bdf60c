/*
 * Combines several request filters so a request matches when any one of them does, checking them
 * in the given order and stopping at the first hit.
 */
package com.belrono.wwallpro.walputil.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class OrRequestFilter implements RequestQueue.RequestFilter {
    private final RequestQueue.RequestFilter[] filters;

    public OrRequestFilter(RequestQueue.RequestFilter... filters) {
        this.filters = filters;
    }

    @Override
    public boolean apply(Request<?> request) {
        for (RequestQueue.RequestFilter filter : filters)
            if (filter.apply(request))
                return true;
        // An empty filter list matches nothing.
        return false;
    }
}
