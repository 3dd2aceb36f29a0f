/*
 * Pairs a product id with a quantity and an available quantity. Only the id and quantity are
 * written to a Parcel, so a row read back from one has quantityAvailable 0.
 */
package com.quavovex.ecommerce.monange.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ProductAndQuantityRow implements Parcelable {
    private long productId;
    private int quantity;

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public ProductAndQuantityRow(long productId, int quantity, int quantityAvailable) {
        this.productId = productId;
        this.quantity = quantity;
        this.quantityAvailable = quantityAvailable;
    }

    public static final Creator<ProductAndQuantityRow> CREATOR
            = new Creator<ProductAndQuantityRow>() {
        public ProductAndQuantityRow createFromParcel(Parcel in) {
            return new ProductAndQuantityRow(in);
        }

        public ProductAndQuantityRow[] newArray(int size) {
            return new ProductAndQuantityRow[size];
        }
    };

    /**
     * Reads the id and then the quantity, the order writeToParcel writes them.
     */
    public ProductAndQuantityRow(Parcel in) {
        this.productId = in.readLong();
        this.quantity = in.readInt();
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.productId);
        out.writeInt(this.quantity);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Set only by the three-argument constructor; no setter exists.
     */
    private int quantityAvailable;
    public int getQuantityAvailable() {
        return quantityAvailable;
    }


}
