/*
 * Holds a category's id, name and picture URL in final fields that only the constructor sets. Gson
 * writes and reads these fields under the keys id, name and url, which is how BrowseTest decodes
 * one from an intent extra.
 */
package com.belrono.wwallpro.walpmodel.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One wallpaper category; it travels between screens as JSON of these fields.
 */
public class Category implements Serializable {

    @SerializedName("id")
    private final int id;
    @SerializedName("name")
    private final String name;
    @SerializedName("url")
    private final String url;

    public Category(int id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

}
