/*
 * Holds a shopping cart for a PrestaShop-style web service and keeps one shared instance behind
 * synchronized static factories. It also converts between that cart and the service's data.
 * buildFromHashMap turns a parsed key map into a fresh Cart with product rows and menus, and makes
 * it the shared instance. getPopulatePrestashopEntity goes the other way, producing key/value
 * pairs that fit the blank XML schema. The product-editing methods match rows by product id and
 * change quantities in place, and a cart counts as ready once shop, both addresses and a delivery
 * date are set.
 */
package com.quavovex.ecommerce.monange.bean;

import android.graphics.Color;
import android.os.Parcel;
import android.util.Pair;

import com.quavovex.ecommerce.util.UtilAnge;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cart contents live in two lists: cartRows, with one row per product id when built through
 * addProduct, and menuRows, which only buildFromHashMap fills and removeMenu shrinks.
 */
public class Cart extends PrestashopEntity {
    /**
     * Shared cart returned by getInstance. getEmptyInstance and buildFromHashMap both replace it,
     * so references obtained earlier keep pointing at the old object.
     */
    private static Cart mInstance = null;

    public static final String PRESTASHOP_ENTITY_NAME = "cart";
    public static final String PRESTASHOP_SERVICE = PRESTASHOP_ENTITY_NAME + "s";

    /**
     * These three ids and id_currency are never changed here and are sent unconditionally by
     * getPopulatePrestashopEntity.
     */
    private int id_lang = 1;
    private long id_shop_group = 2L;
    private int id_carrier = 2;

    protected List<CartRow> cartRows = new ArrayList<CartRow>();
    protected List<Menu> menuRows = new ArrayList<Menu>();
    private int id_currency = 1;
    private int loyalty_points = 0;
    private String cart_message = "";
    /**
     * Carts made by getInstance or getEmptyInstance get "global"; carts built from a map or a
     * Parcel keep this default.
     */
    private String nature = "dynamic";

    private Address addressDelivery;
    private Address addressInvoice;
    private Customer customer;
    private Shop shop;
    private String secureKey;

    /**
     * Totals, discount, shipping fees and the special instruction come only from the server map,
     * some also from a Parcel; nothing here computes or sends them.
     */
    private float orderTotal;
    private float orderDiscount;
    private float orderShippingFees;
    private int specialOrderInstructionTextColor;
    private int specialOrderInstructionBgColor;
    private String specialOrderInstruction;
    private long crossSellProductId = 0;
    private String crossSellMessage = "";

    private int deliveryMode;

    private long idDeliveryPeriod;

    private Date deliveryDate;

    private int preparationTime = 0;

    /**
     * Field names covered by a cart fetch. Parsing in buildFromHashMap reads the same keys, plus
     * cart_menus[text_color].
     */
    public static String FIELDS[] = {"id",
                                    "cart_message",
                                    "delivery_date",
                                    "delivery_mode",
                                    "id_delivery_period",
                                    "preparation_time",
                                    "orderTotal",
                                    "orderDiscount",
                                    "orderShippingFees",
                                    "loyalty_points",
                                    "specialInstruction",
                                    "specialInstructionColor",
                                    "specialInstructionBgColor",
                                    "crossSell_product",
                                    "crossSell_message",
                                    "cart_rows[id_product]",
                                    "cart_rows[id_address_delivery]",
                                    "cart_rows[quantity]",
                                    "cart_rows[available_date]",
                                    "cart_rows[available_quantity]",
                                    "cart_rows[name]",
                                    "cart_rows[price]",
                                    "cart_rows[quantity_in_menu]",
                                    "cart_rows[loyalty_points]",
                                    "cart_rows[deliverable]",
                                    "cart_rows[id_tax_rules_group]",
                                    "cart_rows[id_image]",
                                    "cart_menus[id_menu]",
                                    "cart_menus[background_color]",
                                    "cart_menus[id_image]",
                                    "cart_menus[name]",
                                    "cart_menus[description]",
                                    "cart_menus[products]",
                                    "cart_menus[price]"
    };

    /**
     * Empty XML skeleton of a cart resource with one empty cart_row under associations; its
     * element names include every key that getPopulatePrestashopEntity emits.
     */
    public static String getBlankSchema(){
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><prestashop xmlns:xlink=\"http://www.w3.org/1999/xlink\"><cart>" +
                "\t<id></id>" +
                "\t<id_address_delivery></id_address_delivery>" +
                "\t<id_address_invoice></id_address_invoice>" +
                "\t<id_currency></id_currency>" +
                "\t<id_customer></id_customer>" +
                "\t<id_guest></id_guest>" +
                "\t<id_lang></id_lang>" +
                "\t<id_shop_group></id_shop_group>" +
                "\t<id_shop></id_shop>" +
                "\t<id_carrier></id_carrier>" +
                "\t<recyclable></recyclable>" +
                "\t<gift></gift>" +
                "\t<gift_message></gift_message>" +
                "\t<mobile_theme></mobile_theme>" +
                "\t<delivery_option></delivery_option> " +
                "<delivery_mode></delivery_mode>" +
                "\t<delivery_date></delivery_date> " +
                "<id_delivery_period></id_delivery_period> " +
                "<secure_key></secure_key> " +
                "<cart_message></cart_message>" +
                "\t<allow_seperated_package></allow_seperated_package>" +
                "\t<date_add></date_add>" +
                "\t<date_upd></date_upd>" +
                "<associations><cart_rows>" +
                "\t<cart_row>" +
                "\t<id_product></id_product>" +
                "\t<name></name>" +
                "\t<price></price>" +
                "\t<id_image></id_image>" +
                "\t<id_tax_rules_group></id_tax_rules_group>" +
                "\t<id_product_attribute></id_product_attribute>" +
                "\t<id_address_delivery></id_address_delivery>" +
                "    <quantity></quantity>" +
                "\t</cart_row>" +
                "</cart_rows></associations>" +
                "</cart></prestashop>";
    }

    /**
     * Protected, so code outside the package gets carts from the static factories or the Parcel
     * constructor.
     */
    protected Cart(){}

    /**
     * Lazily creates the shared cart on the first call and returns that same object afterwards;
     * synchronization keeps two threads from each creating one.
     */
    public static synchronized Cart getInstance(){
        if(mInstance == null){
            mInstance = new Cart();
            mInstance.nature = "global";
        }
        return mInstance;
    }

    /**
     * Unlike getInstance, always discards the current shared cart and installs a new empty one.
     */
    public static synchronized Cart getEmptyInstance(){
        mInstance = new Cart();
        mInstance.nature = "global";
        return mInstance;
    }

    /**
     * Builds a new cart from a parsed key map and also stores it as the shared instance. Values
     * are strings, and each optional one is parsed only when present and non-empty, so absent keys
     * keep the field defaults. A present but non-numeric value throws NumberFormatException. For
     * example {"id":"42","orderTotal":"19.90"} gives id 42 and a total of 19.9 with no rows.
     */
    public static synchronized PrestashopEntity buildFromHashMap(HashMap<String, Object> data){
        mInstance = new Cart();
        // Unlike the keys below, id is not checked for emptiness, so when present it must be a
        // numeric string.
        if(data.containsKey("id")){
            mInstance.id = Long.parseLong((String) data.get("id"));
        }
        if(data.containsKey("orderTotal") && UtilAnge.isNotEmpty((String) data.get("orderTotal"))) mInstance.orderTotal = Float.parseFloat((String) data.get("orderTotal"));
        if(data.containsKey("orderDiscount") && UtilAnge.isNotEmpty((String) data.get("orderDiscount"))) mInstance.orderDiscount = Float.parseFloat((String) data.get("orderDiscount"));
        if(data.containsKey("orderShippingFees") && UtilAnge.isNotEmpty((String) data.get("orderShippingFees"))) mInstance.orderShippingFees = Float.parseFloat((String) data.get("orderShippingFees"));
        if(data.containsKey("loyalty_points") && UtilAnge.isNotEmpty((String) data.get("loyalty_points"))) mInstance.loyalty_points = Integer.parseInt((String) data.get("loyalty_points"));
        if(data.containsKey("crossSell_product") && UtilAnge.isNotEmpty((String) data.get("crossSell_product"))) mInstance.crossSellProductId = Long.parseLong((String)data.get("crossSell_product"));
        if(data.containsKey("crossSell_message") && UtilAnge.isNotEmpty((String) data.get("crossSell_message"))) mInstance.crossSellMessage = (String) data.get("crossSell_message");
        // Color.parseColor accepts forms like "#RRGGBB" and throws IllegalArgumentException on
        // other text, which is not caught here.
        if(data.containsKey("specialInstructionColor") && UtilAnge.isNotEmpty((String) data.get("specialInstructionColor"))) mInstance.specialOrderInstructionTextColor = Color.parseColor((String) data.get("specialInstructionColor"));
        if(data.containsKey("specialInstructionBgColor") && UtilAnge.isNotEmpty((String) data.get("specialInstructionBgColor"))) mInstance.specialOrderInstructionBgColor = Color.parseColor((String) data.get("specialInstructionBgColor"));
        if(data.containsKey("specialInstruction") && UtilAnge.isNotEmpty((String) data.get("specialInstruction"))) mInstance.specialOrderInstruction = (String) data.get("specialInstruction");
        // Only this date failure is swallowed. An unparsable value leaves deliveryDate null, so
        // isCartReady returns false until a date is set.
        if(data.containsKey("delivery_date") && UtilAnge.isNotEmpty((String) data.get("delivery_date"))){
            try {
                mInstance.setDeliveryDate(UtilAnge.sdtfMysql.parse((String)data.get("delivery_date")));
            } catch (ParseException e) {
                // invalid date ignore
            }
        }
        if(data.containsKey("delivery_mode") && UtilAnge.isNotEmpty((String) data.get("delivery_mode"))) mInstance.deliveryMode = Integer.parseInt((String) data.get("delivery_mode"));
        if(data.containsKey("id_delivery_period") && UtilAnge.isNotEmpty((String) data.get("id_delivery_period"))) mInstance.idDeliveryPeriod = Long.parseLong((String) data.get("id_delivery_period"));
        if(data.containsKey("preparation_time") && UtilAnge.isNotEmpty((String) data.get("preparation_time"))) mInstance.preparationTime = Integer.parseInt((String) data.get("preparation_time"));
        if(data.containsKey("cart_message") && UtilAnge.isNotEmpty((String) data.get("cart_message"))) mInstance.cart_message = (String) data.get("cart_message");
        // cart_menus is read only inside the cart_rows branch; without it the cart has no menus.
        if(data.containsKey("associations")) {
            // Each element of cart_rows is itself a map that wraps the row under the "cart_row"
            // key, matching the nested XML shape.
            HashMap<String, Object> associations = (HashMap<String, Object>) data.get("associations");
            if(associations.get("cart_rows") != null){
                List<HashMap<String, Object>> childs = (List<HashMap<String, Object>>) associations.get("cart_rows");
                for(int i = 0 ; i < childs.size() ; i++){
                    HashMap<String, Object> leaf = (HashMap<String, Object>) childs.get(i).get(PRESTASHOP_ENTITY_NAME + "_row");
                    // Rows without id_product are skipped. For kept rows, name, price,
                    // deliverable, id_address_delivery and quantity are read without checks, so
                    // they must be present, and numeric where parsed, or this call throws.
                    if(leaf != null && leaf.containsKey("id_product")){
                        Product product = new Product(Long.parseLong((String) leaf.get("id_product")));
                        product.setName((String) leaf.get("name"));
                        product.setPriceHt(Double.parseDouble((String) leaf.get("price")));
                        // deliverable is true only for the exact string "1"; "true" or "0" both
                        // give false.
                        product.setDeliverable(((String) leaf.get("deliverable")).equals("1"));
                        if(leaf.containsKey("id_tax_rules_group")){
                            product.setTaux(Integer.parseInt((String) leaf.get("id_tax_rules_group")));
                        }
                        if(leaf.containsKey("id_image") && UtilAnge.isNotEmpty((String) leaf.get("id_image"))){
                            product.setMainImageId(Long.valueOf((String)leaf.get("id_image")));
                        }

                        CartRow row = new CartRow(product);
                        row.setCart(mInstance);
                        // Each row gets its own Address object carrying just the id, not the
                        // cart's delivery address object.
                        Address address = new Address(Long.parseLong((String) leaf.get("id_address_delivery")));
                        row.setAddressDelivery(address);
                        row.setQuantity(Integer.parseInt((String) leaf.get("quantity")));

                        // A missing or empty quantity_in_menu or available_quantity defaults to 0.
                        if(UtilAnge.isNotEmpty((String) leaf.get("quantity_in_menu"))){
                            row.setQuantityInMenu(Integer.parseInt((String) leaf.get("quantity_in_menu")));
                        } else {
                            row.setQuantityInMenu(0);
                        }

                        if(UtilAnge.isNotEmpty((String) leaf.get("available_quantity"))){
                            row.setQuantityAvailable(Integer.parseInt((String)leaf.get("available_quantity")));
                        } else {
                            row.setQuantityAvailable(0);
                        }

                        // The row date uses a different formatter from the cart's delivery_date. A
                        // missing or unparsable value falls back to the current time rather than
                        // null.
                        if(UtilAnge.isNotEmpty((String) leaf.get("available_date"))){
                            try {
                                row.setAvailableDate(UtilAnge.sdfMysql.parse((String) leaf.get("available_date")));
                            } catch (ParseException e) {
                                row.setAvailableDate(new Date());
                            }
                        } else {
                            row.setAvailableDate(new Date());
                        }

                        mInstance.cartRows.add(row);
                    }
                }
                // Menus are added after rows; a null cart_menus list ends the loop at once.
                List<HashMap<String, Object>> menusAndProducts = (List<HashMap<String, Object>>) associations.get("cart_menus");
                for(int i = 0 ; menusAndProducts != null && i < menusAndProducts.size() ; i++){
                    // just a Menu
                    HashMap<String, Object> leaf = (HashMap<String, Object>) menusAndProducts.get(i).get("cart_menu");
                    if(leaf != null && leaf.containsKey("id_menu")){
                        // A menu needs id_menu and a price string, while colours and image are
                        // optional. The tax rate is forced to 0 for menus.
                        Menu menu = new Menu(Long.parseLong((String) leaf.get("id_menu")));
                        if(leaf.containsKey("background_color") && UtilAnge.isNotEmpty((String) leaf.get("background_color"))){
                            menu.setBackGroundColor(Color.parseColor((String) leaf.get("background_color")));
                        }
                        if(leaf.containsKey("text_color") && UtilAnge.isNotEmpty((String) leaf.get("text_color"))){
                            menu.setTextColor(Color.parseColor((String) leaf.get("text_color")));
                        }
                        menu.setName((String) leaf.get("name"));
                        menu.setDescription((String) leaf.get("description"));
                        menu.setPriceHt(Double.parseDouble((String) leaf.get("price")));
                        menu.setTaux(0);

                        if(leaf.containsKey("id_image") && UtilAnge.isNotEmpty((String) leaf.get("id_image"))){
                            menu.setMainImageId(Long.valueOf((String)leaf.get("id_image")));
                        }

                        // the menu's products come as a JSON string
                        try {
                            // Expected shape:
                            // {"products":[{"id_product":"12","quantity":"2","quantity_available":"5"}]},
                            // which gives product 12 with quantity 2 and 5 available.
                            JSONObject jsonObject = new JSONObject((String) leaf.get("products"));
                            JSONArray jsonArray = jsonObject.getJSONArray("products");
                            for(int j = 0 ; j < jsonArray.length() ; j++){
                                JSONObject productObj = jsonArray.getJSONObject(j);
                                // optString returns an empty string for a missing key, and
                                // Long.parseLong or Integer.parseInt rejects it with a
                                // NumberFormatException that the JSONException handler does not
                                // catch.
                                menu.addProduct(Long.parseLong(productObj.optString("id_product")), Integer.parseInt(productObj.optString("quantity")), Integer.parseInt(productObj.optString("quantity_available")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A menu whose products JSON is malformed is still added, with whatever
                        // products were read before the failure.
                        mInstance.menuRows.add(menu);
                    }
                }
            }
        }
        return mInstance;
    }

    /**
     * Shop, delivery address, invoice address and delivery date must all be set. Rows are not
     * checked, so an empty cart can be ready.
     */
    public boolean isCartReady(){
        return (shop != null && addressDelivery != null && addressInvoice != null && deliveryDate != null);
    }

    @Override
    public List<Pair<String, Object>> getPopulatePrestashopEntity() {
        List<Pair<String, Object>> data = super.getPopulatePrestashopEntity();

        // An id of 0 means the cart has not been created on the server yet, so the id pair is left
        // out; empty() resets to that state.
        if(id > 0)
            data.add(new Pair<String, Object>("id", String.valueOf(id)));

        if(addressDelivery != null)
            data.add(new Pair<String, Object>("id_address_delivery", String.valueOf(addressDelivery.getId())));
        if(addressInvoice != null)
            data.add(new Pair<String, Object>("id_address_invoice", String.valueOf(addressInvoice.getId())));

        data.add(new Pair<String, Object>("id_currency", String.valueOf(id_currency)));

        if(customer != null)
            data.add(new Pair<String, Object>("id_customer", String.valueOf(customer.getId())));

        data.add(new Pair<String, Object>("id_lang", String.valueOf(id_lang)));
        data.add(new Pair<String, Object>("id_shop_group", String.valueOf(id_shop_group)));

        if(shop != null)
            data.add(new Pair<String, Object>("id_shop", String.valueOf(shop.getId())));

        data.add(new Pair<String, Object>("id_carrier", String.valueOf(id_carrier)));

        // secure_key is sent even while null, unlike the address, customer and shop ids, which are
        // omitted when unset.
        data.add(new Pair<String, Object>("secure_key", secureKey));
        data.add(new Pair<String, Object>("allow_seperated_package", "0"));

        data.add(new Pair<String, Object>("delivery_mode", String.valueOf(deliveryMode)));
        if(deliveryDate != null){
            data.add(new Pair<String, Object>("delivery_date", UtilAnge.sdtfMysql.format(deliveryDate)));
        }
        data.add(new Pair<String, Object>("id_delivery_period", String.valueOf(idDeliveryPeriod)));
        data.add(new Pair<String, Object>("cart_message", String.valueOf(cart_message)));

        // Rows with a quantity of zero or less, which removeProduct leaves in the list, are left
        // out here.
        data.add(new Pair("cart_rows", filterPositiveCartRows()));

        return data;
    }

    private List<CartRow> filterPositiveCartRows(){
        List<CartRow> ret = new ArrayList<CartRow>();
        for(CartRow cartRow : cartRows){
           if(cartRow.getQuantity() > 0){
               ret.add(cartRow);
           }
        }

        return ret;
    }

    /**
     * Keeps rows that still have units beyond those counted inside menus; getCartMenuAndRows uses
     * it.
     */
    private List<CartRow> filterOutOfMenuCartRows(){
        List<CartRow> ret = new ArrayList<CartRow>();
        for(CartRow cartRow : cartRows){
            if(cartRow.getQuantityOutOfMenu() > 0){
                ret.add(cartRow);
            }
        }

        return ret;
    }

    /**
     * Sums quantities over every row, including rows at zero; rows of 2 and 3 units give 5.
     */
    public int getProductsCount(){
        int count = 0;
        for(CartRow cartRow : cartRows){
            count += cartRow.getQuantity();
        }
        return count;
    }

    public void addProduct(Product product){
        addProduct(product, 1);
    }

    /**
     * Finds the first row with the same product id and adds to it; otherwise it appends a new row.
     * Adding product 7 twice, with quantities 1 and 2, leaves one row of 3, not two rows.
     */
    public void addProduct(Product product, int quantity){
        boolean success = false;
        CartRow fetch = null;
        Iterator<CartRow> iterator = cartRows.iterator();
        while (!success && iterator.hasNext()) {
            fetch = iterator.next();
            if (fetch.getProduct().getId() == product.getId()) {
                success = true;
            }
        }
        if(success){
            fetch.add(quantity);
        } else {
            CartRow row = new CartRow(product);
            row.setCart(this);
            row.add(quantity);
            // New rows take the cart's current invoice address as their delivery address, and a
            // later setAddressInvoice does not update rows already created.
            row.setAddressDelivery(addressInvoice);
            cartRows.add(row);
        }
    }

    /**
     * Unknown product ids are ignored. The row stays in the list even if its quantity reaches
     * zero, and filterPositiveCartRows leaves it out when sending.
     */
    public void removeProduct(long productId,int quantity){
        boolean success = false;
        CartRow fetch = null;
        Iterator<CartRow> iterator = cartRows.iterator();
        while (!success && iterator.hasNext()) {
            fetch = iterator.next();
            if (fetch.getProduct().getId() ==  productId) {
                success = true;
            }
        }
        if(success){
            fetch.remove(quantity);
        }
    }

    /**
     * Returns 0 for a product with no row.
     */
    public int getProductQuantity(Product product){
        boolean success = false;
        CartRow fetch = null;
        Iterator<CartRow> iterator = cartRows.iterator();
        while (!success && iterator.hasNext()) {
            fetch = iterator.next();
            if (fetch.getProduct().getId() == product.getId()) {
                success = true;
            }
        }
        int quantity = 0;
        if(success){
            quantity = fetch.getQuantity();
        }
        return quantity;
    }

    /**
     * Merges through addProduct, so rows sharing a product id, with existing rows or with each
     * other, are combined. The argument's CartRow objects themselves are not stored.
     */
    public void addProducts(List<CartRow> cartRows){
        for(int i = 0 ; i < cartRows.size() ; i++){
            addProduct(cartRows.get(i).getProduct(), cartRows.get(i).getQuantity());
        }
    }

    public void setAddressInvoice(Address addressInvoice) {
        this.addressInvoice = addressInvoice;
    }

    public void setAddressDelivery(Address addressDelivery) {
        this.addressDelivery = addressDelivery;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Customer getCustomer() {
        return customer;
    }

    public Address getAddressDelivery() {
        return addressDelivery;
    }

    public Address getAddressInvoice() {
        return addressInvoice;
    }

    public Shop getShop() {
        return shop;
    }

    public void setShop(Shop shop) {
        this.shop = shop;
    }

    public void setSecureKey(String secureKey) {
        this.secureKey = secureKey;
    }

    public List<CartRow> getCartRows() {
        return cartRows;
    }

    /**
     * Menus come first, then the individual rows that still have units outside menus, giving one
     * mixed list of menus and products.
     */
    public List<PrestashopEntity> getCartMenuAndRows(){
        List<PrestashopEntity> ret = new ArrayList<PrestashopEntity>();
        ret.addAll(menuRows);
        ret.addAll(filterOutOfMenuCartRows());

        return ret;
    }

    public float getOrderTotal() {
        return orderTotal;
    }

    public float getOrderDiscount() {
        return orderDiscount;
    }

    public float getOrderShippingFees() {
        return orderShippingFees;
    }

    public int getLoyaltyPoints(){
        return loyalty_points;
    }

    /**
     * Subtracts each menu product's quantity from the matching row before dropping the menu;
     * removeProduct skips a product with no row.
     */
    public void removeMenu(Menu menu){
        Iterator<ProductAndQuantityRow> iterator = menu.getProducts().iterator();
        while (iterator.hasNext()){
            ProductAndQuantityRow row = iterator.next();
            removeProduct(row.getProductId(),row.getQuantity());
        }
        // List.remove matches by equals, so the menu passed in must equal one held in menuRows for
        // it to be dropped.
        menuRows.remove(menu);

    }

    public String getSpecialOrderInstruction() {
        return specialOrderInstruction;
    }

    public int getSpecialOrderInstructionTextColor() {
        return specialOrderInstructionTextColor;
    }

    public int getSpecialOrderInstructionBgColor() {
        return specialOrderInstructionBgColor;
    }

    public void setDeliveryMode(int deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    public int getDeliveryMode() {
        return deliveryMode;
    }

    /**
     * Copying through a Calendar gives the field its own Date with the same instant, so later
     * changes to the caller's Date do not reach it. A null argument would throw, which is why
     * empty() assigns null directly.
     */
    public void setDeliveryDate(Date deliveryDate) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
        cal.setTime(deliveryDate);
        this.deliveryDate = cal.getTime();
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public long getIdDeliveryPeriod() {
        return idDeliveryPeriod;
    }

    public void setIdDeliveryPeriod(long idDeliveryPeriod) {
        this.idDeliveryPeriod = idDeliveryPeriod;
    }

    public int getPreparationTime() {
        return preparationTime;
    }

    public String getCartMessage() {
        return cart_message;
    }

    public void setCartMessage(String cart_message) {
        this.cart_message = cart_message;
    }

    public long getCrossSellProductId() {
        return crossSellProductId;
    }

    /**
     * Always true for a cart.
     */
    public boolean exists() {
        return true;
    }

    /**
     * Returns the cart to an unsent state with no id, no rows or menus, and no delivery choice.
     * Addresses, customer, shop and key are kept.
     */
    public void empty() {
        this.id = 0;
        this.clear();
        this.deliveryMode = 0;
        this.deliveryDate = null;
        this.idDeliveryPeriod = 0;
    }

    /**
     * Replaces the lists instead of clearing them, so a list previously returned by getCartRows
     * keeps its old contents.
     */
    public void clear(){
        cartRows = new ArrayList<CartRow>();
        menuRows = new ArrayList<Menu>();
    }

    /**
     * Reads values in a fixed order, so the writing side must write the same fields in the same
     * order and types. Menus, shipping fees, loyalty points, preparation time and messages are not
     * read and keep their defaults.
     */
    public Cart(Parcel in){
        this.id = in.readLong();
        this.addressDelivery = in.readParcelable(Address.class.getClassLoader());
        this.addressInvoice = in.readParcelable(Address.class.getClassLoader());
        this.customer = in.readParcelable(Customer.class.getClassLoader());
        this.shop = in.readParcelable(Shop.class.getClassLoader());
        this.secureKey = in.readString();
        this.orderTotal = in.readFloat();
        this.orderDiscount = in.readFloat();
        this.specialOrderInstructionTextColor = in.readInt();
        this.specialOrderInstructionBgColor = in.readInt();
        this.specialOrderInstruction = in.readString();
        this.crossSellProductId = in.readLong();
        this.deliveryMode = in.readInt();
        this.idDeliveryPeriod = in.readLong();

        // The delivery date travels as a string. An empty string gives null, and a parse failure
        // also leaves it null.
        String date = in.readString();
        try {
            deliveryDate = UtilAnge.isNotEmpty(date) ? UtilAnge.sdtfJson.parse(date) : null;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // readList appends into the still-empty list, and each restored row is then pointed back
        // at this cart.
        in.readList(this.cartRows, CartRow.class.getClassLoader());
        Iterator<CartRow> iterator = this.cartRows.iterator();
        while (iterator.hasNext()){
            iterator.next().setCart(this);
        }
    }
}
