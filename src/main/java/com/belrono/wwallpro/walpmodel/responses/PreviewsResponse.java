/*
 * Wraps one page of wallpaper previews. Gson fills the previews array, the count and the paging
 * values from the same JSON object, and the getters hand them back unchanged.
 */
package com.belrono.wwallpro.walpmodel.responses;

import com.google.gson.annotations.SerializedName;
import com.belrono.wwallpro.walpmodel.entities.Paging;
import com.belrono.wwallpro.walpmodel.entities.Preview;

import java.io.Serializable;

public class PreviewsResponse implements Serializable {

    private static final String TAG = PreviewsResponse.class.getSimpleName();
    
    @SerializedName("count")
    private final int count;
    @SerializedName("paging")
    private final Paging paging;
    /**
     * If the JSON has no previews key this array is null rather than empty, and getPreviews
     * returns it as is.
     */
    @SerializedName("previews")
    private final Preview[] previews;

    public PreviewsResponse(Preview[] previews, Paging paging, int count) {
        this.previews = previews;
        this.paging = paging;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public Paging getPaging() {
        return paging;
    }

    public Preview[] getPreviews() {
        return previews;
    }

}
