/*
 * Models one cart line: a product, how many are ordered, how many of those belong to a menu, an
 * optional delivery address and its cart. Removal methods stop quantity at zero. Prices multiply
 * the product's tax-inclusive price by the quantity outside menus only.
 * getPopulatePrestashopEntity turns the row into key/value pairs to send, and Parcel round trips
 * carry only the address, product and quantity, in that order.
 */
package com.quavovex.ecommerce.monange.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.quavovex.ecommerce.util.UtilAnge;

import java.util.Date;
import java.util.List;

public class CartRow extends PrestashopEntity implements Parcelable {
    public static final String PRESTASHOP_SERVICE = "cart_rows";
    public static final String PRESTASHOP_ENTITY_NAME = "cart_row";
    private Product product;
    private int quantity;
    private int quantityInMenu;
    private int quantityAvailable;
    private Address addressDelivery;
    private Cart cart;
    private Date availableDate;
    public static String[] FIELDS = {
    };

    /**
     * Reads in the order writeToParcel writes: address, product, quantity. quantityInMenu and
     * quantityAvailable come back as 0, and cart and availableDate as null, because they are never
     * written.
     */
    public CartRow(Parcel in) {
        quantity = 0;
        quantityInMenu = 0;
        quantityAvailable= 0;
        addressDelivery = in.readParcelable(Address.class.getClassLoader());
        product = in.readParcelable(Product.class.getClassLoader());
        quantity = in.readInt();
    }

    public CartRow(Product product) {
        quantity = 0;
        quantityInMenu = 0;
        quantityAvailable= 0;
        this.product = product;
    }

    /**
     * Unlike the other constructors, takes the quantity as given, with no check for negative
     * values.
     */
    public CartRow(Product product, int quantity) {
        quantityInMenu = 0;
        quantityAvailable= 0;
        this.product = product;
        this.quantity = quantity;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    /**
     * No sign or upper-bound check, so a negative argument lowers the quantity without the zero
     * clamp that remove applies.
     */
    public void add (int quantity){
        this.quantity = this.quantity + quantity;
    }

    /**
     * Does nothing unless the quantity is positive, then clamps the result at zero: with quantity
     * 3, remove(5) gives -2, which becomes 0.
     */
    public void remove (int quantity){
        if (this.quantity > 0) {
            this.quantity = this.quantity - quantity;
            if (this.quantity < 0) {
                this.quantity = 0;
            }
        }
    }

    public void removeOne(){
        if (this.quantity > 0) {
            this.quantity--;
        }
    }

    public void removeAll(){
        if (this.quantity > 0) {
            this.quantity=0;
        }
    }

    public Address getAddressDelivery() {
        return addressDelivery;
    }

    public void setAddressDelivery(Address addressDelivery) {
        this.addressDelivery = addressDelivery;
    }

    public static final Creator<CartRow> CREATOR = new Creator<CartRow>() {
        public CartRow createFromParcel(Parcel in) {
            return new CartRow(in);
        }

        public CartRow[] newArray(int size) {
            return new CartRow[size];
        }
    };

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Part of the quantity that belongs to a menu
     * @param quantity  quantity
     */
    public void setQuantityInMenu(int quantity){
        this.quantityInMenu = quantity;
    }

    /**
     * Base for both price methods: quantity 5 with 2 in a menu gives 3. It is negative if
     * quantityInMenu is set higher than quantity.
     */
    public int getQuantityOutOfMenu (){
        return this.quantity - this.quantityInMenu;
    }

    /**
     * Quantity available
     * @param quantityAvailable quantity Available
     */
    public void setQuantityAvailable(int quantityAvailable) {
        this.quantityAvailable = quantityAvailable;
    }


    public int getQuantityAvailable() {
        return quantityAvailable;
    }

    public Date getAvailableDate() {
        return availableDate;
    }

    public void setAvailableDate(Date availableDate) {
        this.availableDate = availableDate;
    }

    @Override
    public List<Pair<String, Object>> getPopulatePrestashopEntity() {
        List<Pair<String, Object>> populate =
                super.getPopulatePrestashopEntity();
        // The product must be set here, while the delivery address is optional and left out when
        // null. Ids and quantity are sent as strings.
        populate.add(new Pair<String, Object>("id_product", String.valueOf(product.getId())));
        if (addressDelivery != null) {
            populate.add(new Pair<String, Object>("id_address_delivery", String.valueOf(addressDelivery.getId())));
        }
        populate.add(new Pair<String, Object>("quantity", String.valueOf(quantity)));

        return populate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay identical to the read order in the Parcel constructor, or
        // fields are read into the wrong slots.
        dest.writeParcelable(addressDelivery, flags);
        dest.writeParcelable(product, flags);
        dest.writeInt(quantity);
    }
    public String getFormattedPrice() {
        return UtilAnge.currencyFormatter.format(product.getPriceTTC() * getQuantityOutOfMenu());
    }


    public double getPriceTTC() {
        return product.getPriceTTC() * getQuantityOutOfMenu();
    }


    public Cart getCart() {
        return cart;
    }

    public void setCart(Cart cart) {
        this.cart = cart;
    }
}
