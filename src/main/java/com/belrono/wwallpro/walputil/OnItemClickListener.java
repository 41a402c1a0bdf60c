/*
 * Passes the selected item to a listener as its string value.
 */
package com.belrono.wwallpro.walputil;

public interface OnItemClickListener {

    void onItemClick(String item);

}
