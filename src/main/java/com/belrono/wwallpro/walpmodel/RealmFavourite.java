/*
 * Holds one favourite wallpaper as a Realm record with an id, an image url, a tags string and a
 * long time value, each read and written through plain getters and setters.
 */
package com.belrono.wwallpro.walpmodel;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RealmFavourite extends RealmObject {

    /**
     * Realm uses id as the primary key, so two favourites with the same id map to one stored
     * record.
     */
    @PrimaryKey
    private int id;
    private String url;
    private String tags;
    private long time;

    public RealmFavourite() {}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

}
