/*
 * Carries a tax entry as an id plus a taux value and can be sent between Android components
 * through Parcel; five preset instances use ids 0 to 4.
 */
package com.quavovex.ecommerce.monange.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Tva implements Parcelable{

    /**
     * Each preset pairs a fixed id with its taux; for example, TVA_5_5 has id 2 and taux 5.5.
     */
    public static Tva TVA_0 = new Tva(0,0);
    public static Tva TVA_20 = new Tva(1,20);
    public static Tva TVA_5_5 = new Tva(2,5.5);
    public static Tva TVA_10 = new Tva(3,10);
    public static Tva TVA_2_1 = new Tva(4,2.1);

    private long id;
    private double taux;

    public Tva(long id, double taux) {
        this.id = id;
        this.taux = taux;
    }

    public double getTaux() {
        return taux;
    }

    public void setTaux(double taux) {
        this.taux = taux;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    // Parcelling part
    public Tva(Parcel in){
        // Reads id and then taux, matching the order in writeToParcel; the two methods must stay
        // in step.
        this.id = in.readLong();
        this.taux = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeDouble(this.taux);
    }

    public static final Parcelable.Creator<Tva> CREATOR
            = new Parcelable.Creator<Tva>() {
        public Tva createFromParcel(Parcel in) {
            return new Tva(in);
        }

        public Tva[] newArray(int size) {
            return new Tva[size];
        }
    };
}
