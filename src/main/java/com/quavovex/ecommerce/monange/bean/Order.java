/*
 * Models a shop order that is built from a parsed web-service response map and passed between
 * Android components as a Parcelable. buildFromHashMap reads the scalar keys first. It then walks
 * the "associations" map, turning each order_rows entry into an OrderRow and each order_menus
 * entry into a Menu, and updates productCount as it goes. Each OrderRow keeps a back-reference to
 * its Order, which is set both when the order is built and when it is read from a Parcel.
 * getMenuAndProductRows merges the menus with the rows that still have units outside any menu.
 */
package com.quavovex.ecommerce.monange.bean;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.quavovex.ecommerce.util.UtilAnge;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order extends PrestashopEntity implements Parcelable {

    // short description des champs
    public static String[] FIELDS = {"id", "id_shop", "id_customer", "reference", "secure_key", "shop_name", "id_address_delivery", "id_address_invoice",
            "current_state", "delivery_date", "total_paid_real", "loyalty", "date_add", "order_rows[product_id],order_rows[product_quantity],order_rows[product_name],order_rows[id_default_image]",
            "order_rows[unit_price_tax_incl]", "order_rows[quantity_in_menu]",
            "order_menus[id_menu]", "order_menus[text_color]", "order_menus[background_color]", "order_menus[id_image]", "order_menus[name]", "order_menus[description]", "order_menus[products]", "order_menus[price]"};
    public static final String PRESTASHOP_ENTITY_NAME = "order";
    public static final String PRESTASHOP_SERVICE = "orders";

    /**
     * Product lines filled by buildFromHashMap or by the Parcel constructor; getOrderRows hands
     * out this same list, not a copy.
     */
    protected List<OrderRow> orderRows = new ArrayList<OrderRow>();
    protected List<Menu> menuRows = new ArrayList<Menu>();

    private Date orderDate;
    private Address addressDelivery;
    private Address addressInvoice;
    private Customer customer;
    private Shop shop;
    private String secureKey;
    /**
     * Sum of each row's out-of-menu quantity plus one per menu, as computed in buildFromHashMap.
     */
    private int productCount = 0;
    private float orderTotal;
    private float orderLoyalty;


    private Date deliveryDate;
    private String reference;
    private long currentState;

    public Order() {
        super();
    }

    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        public Order createFromParcel(Parcel source) {
            return new Order(source);
        }

        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    /**
     * Reads must follow exactly the order used by writeToParcel; any change to one must be
     * mirrored in the other.
     */
    public Order(Parcel in) {
        this.id = in.readLong();
        this.addressDelivery = in.readParcelable(Address.class.getClassLoader());
        this.addressInvoice = in.readParcelable(Address.class.getClassLoader());
        this.customer = in.readParcelable(Customer.class.getClassLoader());
        this.shop = in.readParcelable(Shop.class.getClassLoader());
        this.secureKey = in.readString();
        this.productCount = in.readInt();
        this.orderTotal = in.readFloat();
        this.orderLoyalty = in.readFloat();
        // Rows come out of the parcel without their order reference, so the following loop
        // restores the back-link for each row.
        in.readList(this.orderRows, OrderRow.class.getClassLoader());
        for (OrderRow orderRow : this.orderRows) {
            orderRow.setOrder(this);
        }
        in.readList(this.menuRows, Menu.class.getClassLoader());
        // The delivery date travels as epoch milliseconds and is rebuilt here.
        this.deliveryDate = new Date(in.readLong());
        this.reference = in.readString();
    }

    /**
     * Every key is optional and a missing key leaves the field at its default (0 or null). Present
     * values are cast to String, so a non-numeric id throws NumberFormatException, which is not
     * caught here.
     */
    public static PrestashopEntity buildFromHashMap(HashMap<String, Object> data) {
        Order order = new Order();

        if (data.containsKey("id"))
            order.id = Long.parseLong((String) data.get("id"));
        // The shop name is applied only when id_shop is present, because the Shop object is
        // created only in that branch.
        if (data.containsKey("id_shop")) {
            order.shop = new Shop(Long.parseLong((String) data.get("id_shop")));
            if (data.containsKey("shop_name"))
                order.shop.setName((String) data.get("shop_name"));
        }

        if (data.containsKey("id_customer"))
            order.customer = new Customer(Long.parseLong((String) data.get("id_customer")));
        if (data.containsKey("id_address_delivery"))
            order.addressDelivery = new Address(Long.parseLong((String) data.get("id_address_delivery")));
        if (data.containsKey("id_address_invoice"))
            order.addressInvoice = new Address(Long.parseLong((String) data.get("id_address_invoice")));
        if (data.containsKey("current_state"))
            order.currentState = Long.parseLong((String) data.get("current_state"));
        if (data.containsKey("secure_key"))
            order.secureKey = (String) data.get("secure_key");
        if (data.containsKey("reference"))
            order.reference = (String) data.get("reference");

        // Both dates share one try block: if delivery_date fails to parse, date_add is never read
        // and orderDate stays null. The error is only printed.
        try {
            if (data.containsKey("delivery_date"))
                order.deliveryDate = UtilAnge.sdtfMysql.parse((String) data.get("delivery_date"));
            if (data.containsKey("date_add"))
                order.orderDate = UtilAnge.sdtfMysql.parse((String) data.get("date_add"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Empty totals are skipped and leave the float at 0.
        if (data.containsKey("total_paid_real") && UtilAnge.isNotEmpty((String) data.get("total_paid_real")))
            order.orderTotal = Float.parseFloat((String) data.get("total_paid_real"));
        if (data.containsKey("loyalty") && UtilAnge.isNotEmpty((String) data.get("loyalty")))
            order.orderLoyalty = Float.parseFloat((String) data.get("loyalty"));

        // Expected shape: associations holds lists of wrapper maps, each wrapping its payload
        // under "order_row" or "order_menu".
        if (data.containsKey("associations")) {
            HashMap<String, Object> associations = (HashMap<String, Object>) data.get("associations");

            if (associations.get("order_rows") != null) {
                List<HashMap<String, Object>> listLinkedProducts = (List<HashMap<String, Object>>) associations.get("order_rows");
                for (int i = 0; i < listLinkedProducts.size(); i++) {
                    HashMap<String, Object> linkedProduct = listLinkedProducts.get(i);
                    // Unwraps the "order_row" payload; entries without one or without product_id
                    // are skipped below.
                    linkedProduct = (HashMap<String, Object>) linkedProduct.get("order_row");
                    if (linkedProduct != null && linkedProduct.containsKey("product_id")) {
                        Product p = new Product(Long.parseLong((String) linkedProduct.get("product_id")));
                        p.setName((String) linkedProduct.get("product_name"));

                        if (linkedProduct.containsKey("id_default_image") && UtilAnge.isNotEmpty((String) linkedProduct.get("id_default_image")))
                            p.setMainImageId(Long.valueOf((String) linkedProduct.get("id_default_image")));
                        OrderRow orderRow = new OrderRow(p);
                        orderRow.setOrder(order);
                        // unit_price_tax_incl and product_quantity are required once product_id is
                        // present; a missing value makes the parse throw.
                        orderRow.setUnitPriceTaxIncl(Double.parseDouble((String) linkedProduct.get("unit_price_tax_incl")));
                        orderRow.setQuantity(Integer.parseInt((String) linkedProduct.get("product_quantity")));
                        // An empty quantity_in_menu means no units of this row belong to a menu.
                        if (UtilAnge.isNotEmpty((String) linkedProduct.get("quantity_in_menu")))
                            orderRow.setQuantityInMenu(Integer.parseInt((String) linkedProduct.get("quantity_in_menu")));
                        else
                            orderRow.setQuantityInMenu(0);
                        // Only units outside menus are counted here; for example, quantity 3 with
                        // quantityInMenu 2 adds 1.
                        order.productCount = order.productCount + orderRow.getQuantityOutOfMenu();
                        order.orderRows.add(orderRow);
                    }
                }
            }

            if (associations.get("order_menus") != null) {
                List<HashMap<String, Object>> listLinkedMenus = (List<HashMap<String, Object>>) associations.get("order_menus");
                for (int i = 0; i < listLinkedMenus.size(); i++) {
                    HashMap<String, Object> linkedMenu = listLinkedMenus.get(i);
                    linkedMenu = (HashMap<String, Object>) linkedMenu.get("order_menu");
                    if (linkedMenu != null && linkedMenu.containsKey("id_menu")) {
                        Menu m = new Menu(Long.parseLong((String) linkedMenu.get("id_menu")));
                        // Color.parseColor accepts forms such as "#RRGGBB" and throws
                        // IllegalArgumentException on an unknown value.
                        if (linkedMenu.containsKey("background_color") && UtilAnge.isNotEmpty((String) linkedMenu.get("background_color")))
                            m.setBackGroundColor(Color.parseColor((String) linkedMenu.get("background_color")));
                        if (linkedMenu.containsKey("text_color") && UtilAnge.isNotEmpty((String) linkedMenu.get("text_color")))
                            m.setTextColor(Color.parseColor((String) linkedMenu.get("text_color")));
                        m.setName((String) linkedMenu.get("name"));
                        m.setDescription((String) linkedMenu.get("description"));
                        m.setPriceHt(Double.parseDouble((String) linkedMenu.get("price")));
                        m.setTaux(0);
                        if (linkedMenu.containsKey("id_image") && UtilAnge.isNotEmpty((String) linkedMenu.get("id_image")))
                            m.setMainImageId(Long.valueOf((String) linkedMenu.get("id_image")));
                        try {
                            // The products value is itself a JSON string holding an object with a
                            // "products" array whose items carry id_product and quantity as
                            // strings.
                            JSONObject jsonObject = new JSONObject((String) linkedMenu.get("products"));
                            JSONArray jsonArray = jsonObject.getJSONArray("products");
                            for (int j = 0; j < jsonArray.length(); j++) {
                                jsonObject = jsonArray.getJSONObject(j);
                                m.addProduct(Long.parseLong(jsonObject.optString("id_product")), Integer.parseInt(jsonObject.optString("quantity")), 1000);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Each menu counts as one, whatever it contains; for example, rows of 3 (1
                        // in menu) and 2 (0 in menu) plus one menu give 2 + 2 + 1 = 5.
                        order.productCount++;
                        order.menuRows.add(m);
                    }
                }
            }
        }

        return order;
    }

    public int getProductsCount() {
        return this.productCount;
    }

    /**
     * Keeps only rows with at least one unit outside a menu; a row fully covered by menus is
     * dropped.
     */
    private List<OrderRow> filterOutOfMenuOrderRows() {
        List<OrderRow> tmpList = new ArrayList<OrderRow>();
        for (OrderRow orderRow : orderRows) {
            if (orderRow.getQuantityOutOfMenu() > 0)
                tmpList.add(orderRow);
        }
        return tmpList;
    }


    /**
     * Menus come first in the returned list, followed by the filtered order rows.
     */
    public List<PrestashopEntity> getMenuAndProductRows() {
        List<PrestashopEntity> list = new ArrayList<PrestashopEntity>();
        list.addAll(menuRows);
        list.addAll(this.filterOutOfMenuOrderRows());
        return list;
    }

    public Shop getShop() {
        return shop;
    }

    public void setShop(Shop shop) {
        this.shop = shop;
    }

    public List<OrderRow> getOrderRows() {
        return orderRows;
    }

    public float getOrderTotal() {
        return orderTotal;
    }

    public float getOrderLoyalty() {
        return orderLoyalty;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public String getReference() {
        return reference;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeParcelable(this.addressDelivery, flags);
        dest.writeParcelable(this.addressInvoice, flags);
        dest.writeParcelable(this.customer, flags);
        dest.writeParcelable(this.shop, flags);
        dest.writeString(this.secureKey);
        dest.writeInt(this.productCount);
        dest.writeFloat(this.orderTotal);
        dest.writeFloat(this.orderLoyalty);
        dest.writeList(this.orderRows);
        dest.writeList(this.menuRows);
        // deliveryDate must be set before parceling, since getTime is called on it directly.
        dest.writeLong(this.deliveryDate.getTime());
        dest.writeString(this.reference);
    }
}
