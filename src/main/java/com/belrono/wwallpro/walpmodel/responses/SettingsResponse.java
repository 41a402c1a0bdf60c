/*
 * Carries the remote settings object: whether ads are shown and their unit ids, four numeric
 * limits, and force-update details (a flag, title, version number, url and message). Gson fills
 * each field from the JSON key named in its annotation, and the getters return the values
 * unchanged with no checks or defaults of their own.
 */
package com.belrono.wwallpro.walpmodel.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SettingsResponse implements Serializable {

    @SerializedName("adShown")
    private final boolean adShown;
    /**
     * The JSON key is spelled interstital_ad_id, so the annotation must keep that exact spelling
     * or the value is not read.
     */
    @SerializedName("interstital_ad_id")
    private final  String interstital_ad_id;
    @SerializedName("banner_ad_id")
    private final String banner_ad_id;
    /**
     * The four limits are declared as int, so a JSON value that cannot be read as a number makes
     * Gson fail the whole parse instead of skipping the field.
     */
    @SerializedName("category_limit")
    private final int category_limit;
    @SerializedName("wallpaper_limit")
    private final int wallpaper_limit;
    @SerializedName("recent_limit")
    private final int recent_limit;
    @SerializedName("trend_limit")
    private final int trend_limit;

    @SerializedName("force_update")
    private final boolean force_update;

    @SerializedName("update_title")
    private final String update_title;
    /**
     * update_version is an int, so it can be compared numerically against a version code rather
     * than as text.
     */
    @SerializedName("update_version")
    private final int update_version;
    @SerializedName("update_url")
    private final String update_url;
    @SerializedName("update_msg")
    private final String update_msg;

    /**
     * The constructor takes twelve arguments in the order the fields are declared, so a new field
     * has to be added to both in the same position.
     */
    public SettingsResponse(boolean adShown, String interstital_ad_id, String banner_ad_id, int category_limit,
                            int wallpaper_limit, int recent_limit, int trend_limit, boolean force_update,
                            String update_title, int update_version, String update_url, String update_msg) {
        this.adShown = adShown;
        this.interstital_ad_id = interstital_ad_id;
        this.banner_ad_id = banner_ad_id;
        this.category_limit = category_limit;
        this.wallpaper_limit = wallpaper_limit;
        this.recent_limit = recent_limit;
        this.trend_limit = trend_limit;

        this.force_update = force_update;

        this.update_title = update_title;
        this.update_version = update_version;
        this.update_url = update_url;
        this.update_msg = update_msg;
    }



    public boolean isAdShown() {
        return adShown;
    }

    public String getInterstital_ad_id() {
        return interstital_ad_id;
    }

    public String getBanner_ad_id() {
        return banner_ad_id;
    }

    public int getCategory_limit() {
        return category_limit;
    }

    public int getWallpaper_limit() {
        return wallpaper_limit;
    }

    public int getRecent_limit() {
        return recent_limit;
    }

    public int getTrend_limit() {
        return trend_limit;
    }

    public String getUpdate_title() {
        return update_title;
    }

    public int getUpdate_version() {
        return update_version;
    }

    public String getUpdate_url() {
        return update_url;
    }

    public String getUpdate_msg() {
        return update_msg;
    }

    public boolean isForce_update() {
        return force_update;
    }

}
