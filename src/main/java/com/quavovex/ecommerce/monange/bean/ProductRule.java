/*
 * Holds one rule of a ProductRuleGroup: a type string, the id of the item it targets and a price
 * supplement. All four fields, id included, pass through a Parcel in a fixed order.
 */
package com.quavovex.ecommerce.monange.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ProductRule extends PrestashopEntity implements Parcelable {

    /**
     * ProductRuleGroup lookups compare it with strings such as "products" and "categories", which
     * Product.setPriceSupplement passes in.
     */
    private String type;
    private long   idItem;
    protected double priceSupplement;

    public ProductRule(long pId) {
        this.id = pId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getIdItem() {
        return idItem;
    }

    public void setIdItem(long idItem) {
        this.idItem = idItem;
    }

    public double getPriceSupplement() {
        return priceSupplement;
    }

    public void setPriceSupplement(double priceSupplement) {
        this.priceSupplement = priceSupplement;
    }

    /**
     * Reads id, type, idItem and priceSupplement in the order writeToParcel writes them; changing
     * one side requires the same change on the other.
     */
    public ProductRule(Parcel in) {
        this.id            = in.readLong();
        this.type          = in.readString();
        this.idItem        = in.readLong();
        this.priceSupplement   = in.readDouble();
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.id);
        out.writeString(this.type);
        out.writeLong(this.idItem);
        out.writeDouble(this.priceSupplement);
    }

    public int describeContents() {
        return 0;
    }


    public static String[] FIELDS = {};

    public static final Parcelable.Creator<ProductRule> CREATOR
            = new Parcelable.Creator<ProductRule>() {
        public ProductRule createFromParcel(Parcel in) {
            return new ProductRule(in);
        }

        public ProductRule[] newArray(int size) {
            return new ProductRule[size];
        }
    };

    public static final String PRESTASHOP_ENTITY_NAME = "product_rule";
    public static final String PRESTASHOP_SERVICE     = "product_rules";

}
