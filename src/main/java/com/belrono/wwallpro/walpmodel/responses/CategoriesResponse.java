package com.belrono.wwallpro.walpmodel.responses;

import com.google.gson.annotations.SerializedName;
import com.belrono.wwallpro.walpmodel.entities.Category;
import com.belrono.wwallpro.walpmodel.entities.Paging;

import java.io.Serializable;

/**
 * Gson reads the JSON array "categories" into the categories field; count and paging come from the
 * same object.
 */
public class CategoriesResponse implements Serializable {

    private static final String TAG = CategoriesResponse.class.getSimpleName();
    
    @SerializedName("count")
    private final int count;
    @SerializedName("paging")
    private final Paging paging;
    /**
     * Stays null when the key is absent, so callers of getCategories should check before iterating.
     */
    @SerializedName("categories")
    private final Category[] categories;

    public CategoriesResponse(Category[] categories, Paging paging, int count) {
        this.categories = categories;
        this.paging = paging;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public Paging getPaging() {
        return paging;
    }

    public Category[] getCategories() {
        return categories;
    }

}
