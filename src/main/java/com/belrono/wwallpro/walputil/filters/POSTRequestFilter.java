/*
 * Selects requests sent with the HTTP POST method by comparing Volley's method constant.
 */
package com.belrono.wwallpro.walputil.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class POSTRequestFilter implements RequestQueue.RequestFilter {
    @Override
    public boolean apply(Request<?> request) {
        return request.getMethod() == Request.Method.POST;
    }
}
