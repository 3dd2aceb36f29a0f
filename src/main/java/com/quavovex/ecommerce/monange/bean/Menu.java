/*
 * Represents a cart menu as a MenuItem plus a list of component product rows, each row holding an
 * id, a requested quantity and an available quantity. The Parcel constructor and writeToParcel
 * have to read and write the fields in exactly the same order. isAllProductAvailable reports
 * whether every row still has stock available.
 */
package com.quavovex.ecommerce.monange.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Menu extends MenuItem implements Parcelable {
    public static final String PRESTASHOP_ENTITY_NAME = "cart_menu";
    public static final Creator<Menu> CREATOR = new Creator<Menu>() {
        @Override
        public Menu createFromParcel(Parcel in) {
            return new Menu(in);
        }

        @Override
        public Menu[] newArray(int size) {
            return new Menu[size];
        }
    };
    public static final String PRESTASHOP_SERVICE = "cart_menus";

    /**
     * Initialized before any constructor body runs, so the Parcel constructor's readList appends
     * into an empty list.
     */
    private List<ProductAndQuantityRow> products = new ArrayList<>();

    public Menu(long id) {
        this.id = id;
    }

    /**
     * Reads in the same order writeToParcel writes, ending with the product list.
     */
    public Menu(Parcel in) {
        this.id = in.readLong();
        this.backGroundColor = in.readInt();
        this.backGroundColorSet = in.readByte() != 0;
        this.textColor = in.readInt();
        this.textColorSet = in.readByte() != 0;
        this.shortName = in.readString();
        this.price = in.readDouble();
        this.taux = in.readParcelable(Tva.class.getClassLoader());
        this.name = in.readString();
        this.description = in.readString();
        this.mainImageId = in.readLong();
        in.readList(products, ProductAndQuantityRow.class.getClassLoader());
    }

    public void addProduct(long id, int quantity, int quantityAvailable) {
        products.add(new ProductAndQuantityRow(id, quantity, quantityAvailable));
    }

    /**
     * Returns the live list, so changes by callers alter the menu's contents.
     */
    public List<ProductAndQuantityRow> getProducts() {
        return products;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeInt(this.backGroundColor);
        dest.writeByte((byte) (backGroundColorSet ? 1 : 0));
        dest.writeInt(this.textColor);
        dest.writeByte((byte) (textColorSet ? 1 : 0));
        dest.writeString(this.shortName);
        dest.writeDouble(this.price);
        dest.writeParcelable(getTaux(), flags);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeLong(mainImageId);
        dest.writeList(products);
    }

    /**
     * Stops at the first row whose available quantity is 0 or less and returns false; an empty
     * list returns true.
     */
    public boolean isAllProductAvailable() {
        boolean allAvailable = true;
        for (Iterator<ProductAndQuantityRow> iterator = products.iterator(); iterator.hasNext() && allAvailable; ) {
            final ProductAndQuantityRow row = iterator.next();
            allAvailable = allAvailable && row.getQuantityAvailable() > 0;

        }
        return allAvailable;
    }

    @Override
    public int describeContents() {
        return 0;
    }


}
