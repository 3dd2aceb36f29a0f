/*
 * Holds a product promotion: MenuItem's label, price, tax and colours, plus a quantity, and passes
 * between screens as a Parcelable. The parcel constructor reads the fields in the order
 * writeToParcel writes them: quantity, short name, price, tax, then each colour.
 */
package com.quavovex.ecommerce.monange.bean;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Getter;
import lombok.Setter;

/**
 * A product's promotion: a price for a given quantity, with its short label and colours.
 */
public class Promo extends MenuItem implements Parcelable {
    @Getter
    @Setter
    private int quantity;

    public Promo() {
    }

    public static final Parcelable.Creator<Promo> CREATOR = new Parcelable.Creator<Promo>() {
        public Promo createFromParcel(Parcel in) {
            return new Promo(in);
        }

        public Promo[] newArray(int size) {
            return new Promo[size];
        }
    };

    public Promo(Parcel in) {
        this.quantity = in.readInt();
        this.shortName = in.readString();
        this.price = in.readDouble();
        this.taux = in.readParcelable(Tva.class.getClassLoader());
        // Each colour is preceded by a 1/0 flag; its value follows only after a 1.
        if (in.readInt() == 1) {
            setBackGroundColor(in.readInt());
        }
        if (in.readInt() == 1) {
            setTextColor(in.readInt());
        }
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(quantity);
        out.writeString(shortName);
        out.writeDouble(price);
        out.writeParcelable(taux, flags);
        // A set background writes 1 and then the colour; an unset one writes only 0, which keeps
        // the order the reader expects.
        out.writeInt(backGroundColorSet ? 1 : 0);
        if (backGroundColorSet) {
            out.writeInt(backGroundColor);
        }
        out.writeInt(textColorSet ? 1 : 0);
        if (textColorSet) {
            out.writeInt(textColor);
        }
    }

    public int describeContents() {
        return 0;
    }
}
