package com.belrono.wwallpro.walpmodel.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One wallpaper of a previews page; Gson maps the JSON keys of the same names onto these fields.
 */
public class Preview implements Serializable {

    @SerializedName("id")
    private final int id;
    @SerializedName("url")
    private final String url;
    @SerializedName("tags")
    private final String tags;
    @SerializedName("width")
    private final int width;
    @SerializedName("height")
    private final int height;

    public Preview(int id, String url, String tags, int width, int height) {
        this.id = id;
        this.url = url;
        this.tags = tags;
        this.width = width;
        this.height = height;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTags() {
        return tags;
    }

}
