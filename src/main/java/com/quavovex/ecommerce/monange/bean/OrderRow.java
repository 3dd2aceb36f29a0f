/*
 * Holds one product line of an order: the product, the quantity, the unit price including tax and
 * the number of units that belong to menus. It can be parcelled, but the back-reference to its
 * Order is not written; Order's Parcel constructor sets it again after reading.
 */
package com.quavovex.ecommerce.monange.bean;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.quavovex.ecommerce.util.UtilAnge;

public class OrderRow extends PrestashopEntity implements Parcelable {

    // short description des champs
    public static String[] FIELDS = {"id", "product_id", "product_quantity", "product_name", "id_default_image", "unit_price_tax_incl"};
    public static final String PRESTASHOP_ENTITY_NAME = "order_row";
    public static final String PRESTASHOP_SERVICE = "order_rows";
    public static final Parcelable.Creator<OrderRow> CREATOR = new Parcelable.Creator<OrderRow>() {
        public OrderRow createFromParcel(Parcel source) {
            return new OrderRow(source);
        }

        public OrderRow[] newArray(int size) {
            return new OrderRow[size];
        }
    };

    private double unitPriceTaxIncl;
    private Product product;
    /**
     * A new row starts with one unit and none of its units in a menu.
     */
    private int quantity = 1;
    private int quantityInMenu = 0;

    /**
     * Back-reference set by Order; not included in the parcel.
     */
    private Order order;

    public OrderRow(Product product) {
        super();
        this.product = product;
    }
    /**
     * Field order mirrors writeToParcel; the thumbnail is read back as a generic value and cast to
     * Bitmap.
     */
    public OrderRow(Parcel in) {
        this.product = in.readParcelable(Product.class.getClassLoader());
        this.quantity = in.readInt();
        this.quantityInMenu = in.readInt();
        this.unitPriceTaxIncl = in.readDouble();
        this.setThumbnail((Bitmap) in.readValue(Bitmap.class.getClassLoader()));
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Line total, not unit price: quantity 2 at 4.5 gives 9.0, formatted by the shared currency
     * formatter.
     */
    public String getFormattedPrice() {
        return UtilAnge.currencyFormatter.format(quantity * unitPriceTaxIncl);
    }

    public double getPriceTTC() {
        return quantity * unitPriceTaxIncl;
    }

    public void setUnitPriceTaxIncl(double unitPriceTaxIncl) {
        this.unitPriceTaxIncl = unitPriceTaxIncl;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    /**
     * Units sold outside menus: quantity 3 with quantityInMenu 2 gives 1; the result is negative
     * if quantityInMenu exceeds quantity.
     */
    public int getQuantityOutOfMenu() {
        return quantity - quantityInMenu;
    }

    public void setQuantityInMenu(int quantityInMenu) {
        this.quantityInMenu = quantityInMenu;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.product, flags);
        dest.writeInt(this.quantity);
        dest.writeInt(this.quantityInMenu);
        dest.writeDouble(this.unitPriceTaxIncl);
        // writeValue also accepts a null thumbnail, which readValue returns as null.
        dest.writeValue(this.getThumbnail());
    }
}
