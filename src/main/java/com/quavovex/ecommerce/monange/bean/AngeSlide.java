/*
 * AngeSlide holds one slide: its id, position, link url, image address and active flag. Instances
 * come from buildFromHashMap, which reads string values under the keys in FIELDS, or from
 * buildFromJson, which takes the position from its caller. compareTo orders slides by position
 * then id, and equals matches on id alone.
 */
package com.quavovex.ecommerce.monange.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AngeSlide extends PrestashopEntity implements Comparable, Parcelable {

    public static final String PRESTASHOP_ENTITY_NAME = "slide";
    public static final String PRESTASHOP_SERVICE = "slides";
    public static final String FIELDS[] = {"id", "position", "url", "image", "active"};

    private int position;
    private String url;
    private String image;
    private boolean active;

    public AngeSlide() {
    }

    /**
     * Each value must be a String; an absent key leaves its field at the default, and a
     * non-numeric id or position throws NumberFormatException. Active is true only for exactly
     * "1", so "0" or "true" give false.
     */
    public static PrestashopEntity buildFromHashMap(HashMap<String, Object> map) {
        AngeSlide slide = new AngeSlide();

        if (map.containsKey("id")) {
            slide.id = Integer.parseInt((String) map.get("id"));
        }

        if (map.containsKey("position")) {
            slide.position = Integer.parseInt((String) map.get("position"));
        }

        if (map.containsKey("url")) {
            slide.url = (String) map.get("url");
        }

        if (map.containsKey("image")) {
            slide.image = (String) map.get("image");
        }

        if (map.containsKey("active")) {
            slide.active = map.get("active").equals("1");
        }

        return slide;
    }

    /**
     * Active is not read here and stays false. The id must be a JSON string, since a numeric value
     * fails the cast with ClassCastException.
     */
    public static AngeSlide buildFromJson(JSONObject jsonObject, int position) throws JSONException {
        AngeSlide slide = new AngeSlide();

        if (jsonObject.has("id")) {
            slide.id = Integer.parseInt((String) jsonObject.get("id"));
        }

        slide.position = position;

        // A JSON null `url` or `image` leaves it null instead of failing the cast.
        if (jsonObject.has("url") && !jsonObject.isNull("url")) {
            slide.url = (String) jsonObject.get("url");
        }

        if (jsonObject.has("image") && !jsonObject.isNull("image")) {
            slide.image = (String) jsonObject.get("image");
        }

        return slide;
    }

    /**
     * Ties on position fall back to id: position 2 id 7 against position 2 id 4 returns 1. An
     * object of another class compares as 0.
     */
    @Override
    public int compareTo(Object o) {
        if (o.getClass().getName().equals(getClass().getName())) {
            AngeSlide angeSlide = (AngeSlide) o;
            if (position > angeSlide.position) {
                return 1;
            }
            if (position < angeSlide.position) {
                return -1;
            }
            if (id > angeSlide.id) {
                return 1;
            }
            if (id < angeSlide.id) {
                return -1;
            }
            return 0;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if(!o.getClass().getName().equals(getClass().getName())) {
            return false;
        }
        return ((AngeSlide) o).id == id;
    }

    public String getImage() {
        return image;
    }

    public static final Creator<AngeSlide> CREATOR = new Creator<AngeSlide>() {
        @Override
        public AngeSlide createFromParcel(Parcel in) {
            return new AngeSlide(in);
        }

        @Override
        public AngeSlide[] newArray(int size) {
            return new AngeSlide[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel writes them; position is not carried and stays 0.
     */
    public AngeSlide(Parcel in) {
        id = in.readLong();
        url = in.readString();
        image = in.readString();
        active = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(url);
        dest.writeString(image);
        dest.writeByte((byte) (active ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
