/*
 * Models a delivery period entry for a shop: its day, start, end and top times, a perimeter and a
 * latitude/longitude point, along with the entity name, service name and field list used with the
 * Prestashop service. Instances are built from a parsed HashMap by buildFromHashMap, passed
 * between Android components through Parcel, and turned into display text with the shared
 * UtilAnge.sdfTour formatter.
 */
package com.quavovex.ecommerce.monange.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavovex.ecommerce.util.UtilAnge;

import java.util.Date;
import java.util.HashMap;

public class Tour extends PrestashopEntity implements Parcelable{

    public static final String PRESTASHOP_ENTITY_NAME = "delivery_period";
    public static final String PRESTASHOP_SERVICE = "delivery_periods";
    /**
     * These are the keys the service deals in, but buildFromHashMap reads only id_delivery_period
     * back.
     */
    public static final String[] FIELDS = new String[]{"id_delivery_period","id_shop","day","start_time_of_tour","end_time_of_tour","perimeter","top_order_schedule","latitude","longitude"};

    public static PrestashopEntity buildFromHashMap(HashMap<String,Object> data) {

        Tour tour = new Tour();

        // Only id_delivery_period is copied. Its value must be a String of decimal digits (for
        // example "12" gives id 12), or the cast or Integer.parseInt throws. An absent key leaves
        // id as the superclass constructor set it.
        if(data.containsKey("id_delivery_period")){
            tour.id = Integer.parseInt((String) data.get("id_delivery_period"));
        }

        return tour;
    }


    private long idShop;
    private int day;
    private Date start;
    private Date end;
    private Date top;
    private float perimeter;
    private double lat;
    private double lon;

    public Tour(long idShop) {
        super();
        this.idShop = idShop;
    }

    public Tour() {
        super();
    }

    // Parcelling part
    public Tour(Parcel in){
        // Fields are read in exactly the order writeToParcel writes them; changing the order or
        // adding a field in one method without the other shifts every later value.
        this.id = in.readLong();
        this.idShop = in.readLong();
        this.day = in.readInt();
        // Dates travel as Serializable, so a null Date written here comes back as null.
        this.start = (Date) in.readSerializable();
        this.end = (Date) in.readSerializable();
        this.top = (Date) in.readSerializable();
        this.perimeter = in.readFloat();
        this.lat = in.readDouble();
        this.lon = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.idShop);
        dest.writeInt(this.day);
        dest.writeSerializable(this.start);
        dest.writeSerializable(this.end);
        dest.writeSerializable(this.top);
        dest.writeFloat(this.perimeter);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lon);
    }

    public static final Parcelable.Creator<Tour> CREATOR
            = new Parcelable.Creator<Tour>() {
        public Tour createFromParcel(Parcel in) {
            return new Tour(in);
        }

        public Tour[] newArray(int size) {
            return new Tour[size];
        }
    };

    public long getIdShop() {
        return idShop;
    }

    public void setIdShop(long idShop) {
        this.idShop = idShop;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public Date getTop() {
        return top;
    }

    public void setTop(Date top) {
        this.top = top;
    }

    public float getPerimeter() {
        return perimeter;
    }

    public void setPerimeter(float perimeter) {
        this.perimeter = perimeter;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    /**
     * Formats start with the shared UtilAnge.sdfTour formatter, so start must have been set before
     * this is called; getEndString and getTopString do the same for end and top.
     */
    public String getStartString() {
        return UtilAnge.sdfTour.format(start);
    }

    public String getEndString() {
        return UtilAnge.sdfTour.format(end);
    }

    public String getTopString() {
        return UtilAnge.sdfTour.format(top);
    }

    /**
     * Shows the period as "start - end", with both times formatted through sdfTour, so any list
     * built on toString displays the time range.
     */
    @Override
    public String toString() {
        return UtilAnge.sdfTour.format(start) + " - " + UtilAnge.sdfTour.format(end);
    }
}
