/*
 * Handles a failed Volley request by printing the error's stack trace and, if the context still
 * exists, showing a short bad-connection toast.
 */
package com.belrono.wwallpro.walputil.listeners;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belrono.wwallpro.R;

import java.lang.ref.WeakReference;

public class ErrorListener implements Response.ErrorListener {
    /**
     * Held weakly so a pending request does not keep the context alive; it may be gone by the time
     * an error arrives.
     */
    private final WeakReference<Context> contextWeakReference;

    private final String tag;

    public ErrorListener(Context context, String tag) {
        this.contextWeakReference = new WeakReference<>(context);
        this.tag = tag;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (error != null) {
            error.printStackTrace();
        }
        Context context = contextWeakReference.get();
        if (context != null)
            Toast.makeText(context, R.string.bad_connection, Toast.LENGTH_SHORT).show();
    }
}
