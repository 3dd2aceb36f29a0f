/*
 * Represents a shop built from a string map holding id, name and active, and tells whether it is
 * the default shop by comparing its id with DEFAULT_SHOP_ID. Only the id is written to a Parcel,
 * so a Shop read back has a null name and active false.
 */
package com.quavovex.ecommerce.monange.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class Shop extends PrestashopEntity implements Parcelable {

    private String name;
    private boolean active;

    public Shop(long id) {
        this.id = id;
    }

    public Shop() {
        super();
    }

    public static PrestashopEntity buildFromHashMap(HashMap<String, Object> pShopHashMap) {
        Shop shop = new Shop();
        if (pShopHashMap.containsKey("id"))
            shop.id = Integer.parseInt((String) pShopHashMap.get("id"));
        if (pShopHashMap.containsKey("name"))
            shop.name = (String) pShopHashMap.get("name");
        if (pShopHashMap.containsKey("active"))
            shop.active = pShopHashMap.get("active").equals("1");
        return shop;
    }

    public boolean isDefaultShop() {
        return this.id == Shop.DEFAULT_SHOP_ID;
    }

    public boolean isActive() {
        return active;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public static final Parcelable.Creator<Shop> CREATOR
            = new Parcelable.Creator<Shop>() {
        public Shop createFromParcel(Parcel in) {
            return new Shop(in);
        }

        public Shop[] newArray(int size) {
            return new Shop[size];
        }
    };

    public Shop(Parcel in) {
        this.id            = in.readLong();
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.id);
    }

    public int describeContents() {
        return 0;
    }

    public static final String PRESTASHOP_ENTITY_NAME    = "shop";
    public static final String PRESTASHOP_SERVICE        = "shops";
    public static final long   DEFAULT_GROUP_SHOP_ID     = 2;
    public static final long   DEFAULT_SHOP_ID           = 12;
    public static final String[] FIELDS                  = {
            "id",
            "name",
            "active"
    };
}
