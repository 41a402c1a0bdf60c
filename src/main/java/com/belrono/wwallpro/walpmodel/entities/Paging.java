/*
 * Carries the next and prev paging values that Gson maps from JSON keys of the same names; both
 * stay fixed after construction.
 */
package com.belrono.wwallpro.walpmodel.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Paging implements Serializable {

    @SerializedName("next")
    private final String next;
    @SerializedName("prev")
    private final String prev;

    public Paging(String next, String prev) {
        this.next = next;
        this.prev = prev;
    }

}
