/*
 * Holds the details returned for one wallpaper: its category id and name plus width and height.
 * Gson fills each field from the matching JSON key, and read-only getters expose them.
 */
package com.belrono.wwallpro.walpmodel.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InfoItemResponse implements Serializable {

    @SerializedName("category_id")
    private final int category_id;
    @SerializedName("category")
    private final String category;
    /**
     * Width is read as a string while height is read as an int, so callers must convert width
     * before doing arithmetic with both.
     */
    @SerializedName("width")
    private final String width;
    @SerializedName("height")
    private final int height;


    public InfoItemResponse(int category_id, String category, String width, int height) {
        this.category_id = category_id;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    public int getCategory_id() {
        return category_id;
    }

    public String getCategory() {
        return category;
    }

    public String getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
