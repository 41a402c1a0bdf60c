/*
 * Selects Volley requests whose URL contains the categories action text; a plain substring test,
 * so longer parameter values containing it match too.
 */
package com.belrono.wwallpro.walputil.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class CategoriesRequestFilter implements RequestQueue.RequestFilter {
    public static final String ACTION_CATEGORIES = "action=categories";
    @Override
    public boolean apply(Request<?> request) {
        return request.getUrl().contains(ACTION_CATEGORIES);
    }
}
