/*
 * Lets a list adapter report a tap or a long press along with the view touched and its adapter
 * position.
 */
package com.belrono.wwallpro.walputil;

import android.view.View;

public interface AdapterOnClickListener {

    void onClick(View view, int adapterPosition);
    void onLongClick(View view, int adapterPosition);

}
