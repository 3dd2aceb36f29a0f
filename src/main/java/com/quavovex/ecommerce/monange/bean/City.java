/*
 * Models a city returned by the cities service. buildFromHashMap reads id, name and postcode,
 * turns the active bakery and delivery counts into flags, and builds a Location only when both
 * coordinates are non-zero. Cities sort by their "name (postcode)" text and are equal by id.
 * Parcel round trips keep only id, name and postcode, and getPopulatePrestashopEntity returns null
 * instead of fields to send.
 */
package com.quavovex.ecommerce.monange.bean;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.HashMap;
import java.util.List;

public class City extends PrestashopEntity implements Comparable, Parcelable {
    public static final String PRESTASHOP_SERVICE = "cities";
    public static final String PRESTASHOP_ENTITY_NAME = "city";
    public static String[] FIELDS = {
            "id",
            "name",
            "postcode",
            "latitude",
            "longitude",
            "active_bakery_count",
            "active_delivery_count",
    };

    private String name;
    private boolean hasBakery;
    private boolean hasDelivery;
    private String postcode;
    private Location geoLocation;



    public City() {
    }

    public City(String name, String postcode) {
        this.name = name;
        this.postcode = postcode;
    }

    public static City buildFromHashMap(HashMap<String, Object> fields) {
        City city = new City();
        if (fields.containsKey("id")){
            city.id = Integer.parseInt((String) fields.get("id"));
        }
        if (fields.containsKey("name")){
            city.name = (String) fields.get("name");
        }
        if (fields.containsKey("postcode")){
            city.postcode = (String) fields.get("postcode");
        }
        // A missing coordinate stays 0, which the check below treats the same as no coordinate at
        // all.
        double latitude = 0;
        if (fields.containsKey("latitude")){
            latitude = Double.parseDouble( (String) fields.get("latitude"));
        }
        double longitude = 0;
        if (fields.containsKey("longitude")){
            longitude = Double.parseDouble( (String) fields.get("longitude"));
        }


        if (fields.containsKey("active_bakery_count")){
            // Only the count's sign is kept: "3" gives true and "0" gives false. A missing key
            // leaves the flag false.
            city.hasBakery = Integer.parseInt((String) fields.get("active_bakery_count")) > 0;
        }
        if (fields.containsKey("active_delivery_count")) {
            city.hasDelivery = Integer.parseInt((String) fields.get("active_delivery_count")) > 0;
        }


        // Both coordinates must be non-zero, so a point with either axis at exactly 0 leaves
        // geoLocation null.
        if (latitude != 0 && longitude != 0){
            city.geoLocation = new Location("");
            city.geoLocation.setLatitude(latitude);
            city.geoLocation.setLongitude(longitude);
        }

        return city;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    @Override
    public List<Pair<String, Object>> getPopulatePrestashopEntity() {
        return null;
    }

    public Location getGeoLocation() {
        return geoLocation;
    }

    /**
     * Name followed by the postcode in parentheses, such as "Paris (75001)". A null part prints as
     * "null".
     */
    public String getFullName(){
        return name + " (" + postcode + ")";
    }

    public boolean isHasBakery() {
        return hasBakery;
    }

    public boolean isHasDelivery() {
        return hasDelivery;
    }

    /**
     * Postcode first, such as "75001 Paris".
     */
    public String getCityAndPostCode(){
        return postcode + " " + name;
    }

    /**
     * Orders by full name using case-sensitive String comparison, so cities with the same name
     * sort by postcode text. Objects of another class compare as 0.
     */
    public int compareTo(Object o) {
        if (o.getClass().getName().equals(this.getClass().getName())){

            return getFullName().compareTo( ((City)o).getFullName());
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the id alone, so two cities parsed from the same id are equal even if
        // names differ.
        if (o.getClass().getName().equals(this.getClass().getName())){
            return ( ((City)o).id == id);
        }

        return false;
    }

    /**
     * Reads in writeToParcel order. The bakery and delivery flags and geoLocation are not carried,
     * so they come back false and null.
     */
    public City(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.postcode = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(postcode);
    }


    public final static Parcelable.Creator<City> CREATOR = new Creator<City>() {
        @Override
        public City createFromParcel(Parcel source) {
            return new City(source);
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };

}
