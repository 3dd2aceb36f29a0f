/*
 * Turns a product record, given as nested string maps, into a Product with prices, stock,
 * per-category positions, up to three promos and allergen and nutritional lists. Delivery prices
 * replace base prices when the product is deliverable and the mode is WOC_DELIVERY. After
 * building, currentCategoryId holds the default category; setCurrentMainCategory can move it to a
 * category the product has a position in, and compareTo then sorts by that category, the position
 * in it and the name. setPriceSupplement reads a ProductRuleGroup, trying a product rule before a
 * category rule, and products travel between components as Parcelables carrying a subset of their
 * fields.
 */
package com.quavovex.ecommerce.monange.bean;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.Log;

import com.quavovex.ecommerce.monange.activity.WayOfConsumingActivity;
import com.quavovex.ecommerce.util.UtilAnge;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class Product extends Item
        implements Comparable, Parcelable {

    /**
     * quantity available
     */
    private long quantityAvailable;
    /**
     * Category used by compareTo and by the category fallback in setPriceSupplement;
     * buildFromHashMap sets it to idCategoryDefault and setCurrentMainCategory may replace it.
     */
    private long currentCategoryId;
    private boolean active;
    private double deliveryPrice;
    private boolean deliverable;
    private String productAdvantages;
    /**
     * True when any product feature has id HOT_PRODUCT_FEATURE_ID; buildFromHashMap resets it to
     * false whenever a product_features block is present.
     */
    private boolean hotProduct = false;
    /**
     * Stays null when the key is absent and becomes 999 when the value does not parse as an int.
     */
    private Integer positionInCategory;
    /**
     * Maps each category id to this product's position in that category, filled from the
     * categories association; compareTo looks up currentCategoryId here.
     */
    private HashMap<Long, Integer> positionIncategories = new HashMap<>();
    private String allergens;
    private String ingredients;
    private long idCategoryDefault;
    private Date availableDate;

    /**
     * Holds -1.0 after setPriceSupplement when neither a product rule nor a category rule matched.
     */
    private double priceSupplement;   // Supplément de prix si le produit est lié à une règle produit
    /**
     * Holds at most three entries when filled by buildFromHashMap.
     */
    private List<Promo> promos = new ArrayList<>();


    /**
     * Field names matching the keys buildFromHashMap reads; a bracketed entry names a key inside
     * one association entry.
     */
    public static final String[] FIELDS = {"id", "active", "name", "description", "allergens",
            "ingredients", "product_advantages", "id_category_default", "price", "delivery_price",
            "loyalty_point", "deliverable", "id_tax_rules_group", "images[id]", "available_date",
            "stock_availables[quantity]", "product_features[id]", "position_in_category",
            "categories[id]", "categories[position_in_category]",
            "product_promos[background_color]", "product_promos[text_color]", "product_promos[name_short]",
            "product_promos[price]", "product_promos[delivery_price]", "product_promos[quantity]"};

    /**
     * Same list as FIELDS without allergens, ingredients and product_advantages.
     */
    public static final String[] SEARCH_FIELDS = {"id", "active", "name", "description",
            "id_category_default", "price", "delivery_price",
            "loyalty_point", "deliverable", "id_tax_rules_group", "images[id]", "available_date",
            "stock_availables[quantity]", "product_features[id]", "position_in_category",
            "categories[id]", "categories[position_in_category]",
            "product_promos[background_color]", "product_promos[text_color]", "product_promos[name_short]",
            "product_promos[price]", "product_promos[delivery_price]", "product_promos[quantity]"};

    /**
     * Feature id that marks a product as hot in buildFromHashMap.
     */
    private static final int HOT_PRODUCT_FEATURE_ID = 8;
    /**
     * Id given to the product built by getFidelityCardProduct.
     */
    private static final int FIDELITY_PRODUCT = 145;    // Carte de fidelité

    /**
     * Both lists stay null unless the associations block carries product_allergens or
     * product_nutritionals; each kept entry is the raw string map of one item.
     */
    List<HashMap<String, String>> allergensList;        // Liste des allergènes
    List<HashMap<String, String>> nutritionalsList;     // Liste des nutritionnals

    public Product() {
        super();
    }

    public Product(long id) {
        super();
        this.id = id;
    }



    /**
     * Builds a standalone product with id FIDELITY_PRODUCT, active and priced at 0.0, without
     * reading any map.
     */
    public static Product getFidelityCardProduct() {
        Product product = new Product();
        product.setId(FIDELITY_PRODUCT);
        product.name = "Carte de fidelité";
        product.active = true;
        product.price = 0.0;
        return product;
    }


    public long getQuantityAvailable() {
        return quantityAvailable;
    }

    public void setQuantityAvailable(long quantityAvailable) {
        this.quantityAvailable = quantityAvailable;
    }

    /**
     * Le produit est disponible si la quantité disponible est > 0 ou si la date proposée
     * n'est pas aujourd'hui => disponible à la vente sous réserve !
     *
     * @param quantityProposedDate : date proposée
     * @return true si disponible sinon false
     */
    public boolean isQuantityAvailable(long quantityProposedDate) {
        // Stays false if isToday throws, so a failure counts as not today and the method then
        // returns true.
        boolean todayDate = false;
        try {
            todayDate = DateUtils.isToday(quantityProposedDate);
        } catch (Exception e) {
            Log.e("Parse error: ", "Unable to parse date: " + e.getMessage());
        }
        // Example: quantity 0 with a proposed date of tomorrow gives true, quantity 0 with today's
        // date gives false, and any positive quantity gives true.
        return getQuantityAvailable() > 0 || (!todayDate);
    }

    /**
     * Le produit est disponible si la date available_date est null ou si la date du jour
     * est supérieure à available_date
     *
     * @param dateofDay : date du jour
     * @return true si disponible sinon false
     */
    public boolean isDateAvailable(long dateofDay) {
        // The comparison is strict: a dateofDay equal to the available instant in milliseconds
        // still returns false.
        return getAvailableDate() == null || dateofDay > getAvailableDate().getTime();
    }

    public boolean isHotProduct() {
        return hotProduct;
    }

    /**
     * Every value is expected as a String, and parse failures throw except where caught below.
     * When pDeliveryMode is WOC_DELIVERY, deliverable products take their delivery prices.
     */
    public static PrestashopEntity buildFromHashMap(HashMap<String, Object> pProductHashMap, int pDeliveryMode) {
        // Each field is set only when its key is present, so absent keys leave the Java defaults
        // and field initialisers in place.
        Product product = new Product();
        if (pProductHashMap.containsKey("id"))
            product.id = Long.parseLong((String) pProductHashMap.get("id"));
        if (pProductHashMap.containsKey("name"))
            product.name = (String) pProductHashMap.get("name");
        if (pProductHashMap.containsKey("description"))
            product.description = (String) pProductHashMap.get("description");
        if (pProductHashMap.containsKey("product_advantages"))
            product.productAdvantages = (String) pProductHashMap.get("product_advantages");
        if (pProductHashMap.containsKey("id_category_default"))
            product.idCategoryDefault = Long.parseLong((String) pProductHashMap.get("id_category_default"));
        if (pProductHashMap.containsKey("price"))
            product.price = Double.parseDouble((String) pProductHashMap.get("price"));
        if (pProductHashMap.containsKey("delivery_price"))
            product.deliveryPrice = Double.parseDouble((String) pProductHashMap.get("delivery_price"));
        if (pProductHashMap.containsKey("loyalty_point"))
            product.loyaltyPoint = Integer.parseInt((String) pProductHashMap.get("loyalty_point"));
        // Only the exact string "1" counts as true; "0", "true" or any other value gives false.
        if (pProductHashMap.containsKey("active"))
            product.active = pProductHashMap.get("active").equals("1");
        // deliverable is parsed here, before the associations block, because the promo prices and
        // the price replacement below both test it.
        if (pProductHashMap.containsKey("deliverable"))
            product.deliverable = pProductHashMap.get("deliverable").equals("1");
        // When the isNotEmpty check fails or the date does not parse, availableDate stays null,
        // which isDateAvailable treats as available.
        if (pProductHashMap.containsKey("available_date") && (UtilAnge.isNotEmpty((String) pProductHashMap.get("available_date"))))
            try {
                product.setAvailableDate(UtilAnge.sdfJson.parse((String) pProductHashMap.get("available_date")));
            } catch (ParseException e) {
                // pass
            }
        if (pProductHashMap.containsKey("id_tax_rules_group"))
            product.setTaux(Integer.parseInt((String) pProductHashMap.get("id_tax_rules_group")));
        if (pProductHashMap.containsKey("allergens"))
            product.allergens = (String) pProductHashMap.get("allergens");
        if (pProductHashMap.containsKey("ingredients"))
            product.ingredients = (String) pProductHashMap.get("ingredients");
        // A non-numeric position falls back to 999 instead of throwing.
        if (pProductHashMap.containsKey("position_in_category")) {
            try {
                product.positionInCategory = Integer.parseInt((String) pProductHashMap.get("position_in_category"));
            } catch (NumberFormatException e) {
                product.positionInCategory = 999;
            }
        }

        if (pProductHashMap.containsKey("associations")) {
            HashMap m = (HashMap) pProductHashMap.get("associations");
            if (m.get("images") != null) {
                List<HashMap<String, HashMap<String, String>>> images = (List<HashMap<String, HashMap<String, String>>>) m.get("images");
                // Takes the id of the first image entry that has one; the loop stops as soon as
                // mainImageId is nonzero.
                for (int i = 0; (i < images.size()) && (product.mainImageId == 0); i++) {
                    HashMap thisImage = (HashMap) images.get(i).get("image");
                    if (thisImage != null)
                        if ((thisImage.containsKey("id")))
                            product.mainImageId = Long.parseLong((String) thisImage.get("id"));
                }
            }
            if (m.get("stock_availables") != null) {
                List<HashMap<String, HashMap<String, String>>> stocks = (List<HashMap<String, HashMap<String, String>>>) m.get("stock_availables");
                // Only the first stock entry is read; any others are ignored.
                if (stocks.size() > 0) {
                    HashMap stock = (HashMap) stocks.get(0).get("stock_available");
                    if (stock != null)
                        if (stock.containsKey("quantity"))
                            product.quantityAvailable = Long.parseLong((String) stock.get("quantity"));
                }
            }
            if (m.get("product_features") != null) {
                List<HashMap<String, HashMap<String, String>>> features = (List<HashMap<String, HashMap<String, String>>>) m.get("product_features");
                product.hotProduct = false;
                // Stops at the first feature whose id equals HOT_PRODUCT_FEATURE_ID, so a later
                // non-matching feature cannot reset the flag.
                for (int i = 0; (i < features.size()) && (!product.hotProduct); i++) {
                    HashMap feature = (HashMap) features.get(i).get("product_feature");
                    if (feature != null)
                        if (feature.containsKey("id"))
                            product.hotProduct = Integer.parseInt((String) feature.get("id")) == HOT_PRODUCT_FEATURE_ID;
                }
            }
            if (m.get("categories") != null) {
                List<HashMap<String, HashMap<String, String>>> categories = (List<HashMap<String, HashMap<String, String>>>) m.get("categories");
                for (int i = 0; (i < categories.size()); i++) {
                    HashMap category = (HashMap) categories.get(i).get("category");
                    // Categories missing either key are skipped; a repeated category id keeps the
                    // last position read.
                    if (category.containsKey("id") && category.containsKey("position_in_category")) {
                        Integer position;
                        try {
                            position = Integer.parseInt((String) category.get("position_in_category"));
                        } catch (NumberFormatException e) {
                            // Same 999 fallback as the top-level position, e.g. an empty string
                            // maps the category to 999.
                            position = 999;
                        }
                        product.positionIncategories.put(Long.parseLong((String) category.get("id")), position);
                    }
                }
            }
            if (m.get("product_promos") != null) {
                List<HashMap<String, HashMap<String, String>>> promos = (List<HashMap<String, HashMap<String, String>>>) m.get("product_promos");
                // Stops after three promos and ignores the rest. quantity and the chosen price key
                // must be present and numeric, or parsing throws.
                for (int i = 0; (i < promos.size()) && (product.promos.size() < 3); i++) {
                    HashMap aPromo = (HashMap) promos.get(i).get("product_promo");
                    Promo promo = new Promo();
                    promo.setQuantity(Integer.parseInt(((String) aPromo.get("quantity"))));
                    if ((aPromo.containsKey("name_short") && UtilAnge.isNotEmpty((String) aPromo.get("name_short")))) {
                        promo.setShortName((String) aPromo.get("name_short"));
                    } else {
                        // The default label is an HTML fragment: for quantity 2 it yields a red x
                        // followed by 2.
                        promo.setShortName("<font color=\"#d0121a\">x</font>" + promo.getQuantity());
                    }
                    if ((aPromo.containsKey("background_color") && UtilAnge.isNotEmpty((String) aPromo.get("background_color")))) {
                        // Color.parseColor throws IllegalArgumentException on a string it cannot
                        // read.
                        promo.setBackGroundColor(Color.parseColor((String) aPromo.get("background_color")));
                    }
                    if ((aPromo.containsKey("text_color") && UtilAnge.isNotEmpty((String) aPromo.get("text_color")))) {
                        promo.setTextColor(Color.parseColor((String) aPromo.get("text_color")));
                    }
                    // Uses the same rule as the product price below: delivery with a deliverable
                    // product uses the delivery price.
                    if ((product.isDeliverable()) && (pDeliveryMode == WayOfConsumingActivity.WOC_DELIVERY)) {
                        promo.setPriceHt(Double.parseDouble((String) aPromo.get("delivery_price")));
                    } else {
                        promo.setPriceHt(Double.parseDouble((String) aPromo.get("price")));
                    }
                    // The promo tax rate is set to 0 whatever id_tax_rules_group the product
                    // carries.
                    promo.setTaux(0);
                    product.promos.add(promo);
                }
            }
            // This replacement happens only when an associations block is present. Without one,
            // price stays the base price even for delivery.
            if ((product.isDeliverable()) && (pDeliveryMode == WayOfConsumingActivity.WOC_DELIVERY)) {
                // Example: price 5.00 and delivery_price 6.50 on a deliverable product in delivery
                // mode leaves price at 6.50; in any other mode it stays 5.00.
                product.price = product.deliveryPrice;
            }
            // Allergènes
            if (m.get("product_allergens") != null) {
                List<HashMap<String, HashMap<String, String>>> allergens = (List<HashMap<String, HashMap<String, String>>>) m.get("product_allergens");
                // The list is created only when the key is present; entries without
                // id_product_allergen are dropped.
                product.allergensList = new ArrayList<>();
                for (int i = 0; (i < allergens.size()); i++) {
                    HashMap<String, String> allergen = (HashMap) allergens.get(i).get("product_allergen");
                    if (allergen != null)
                        if (allergen.containsKey("id_product_allergen")) {
                            product.allergensList.add(allergen);
                        }
                }
            }
            // Nutritionals
            if (m.get("product_nutritionals") != null) {
                List<HashMap<String, HashMap<String, String>>> nutritionals = (List<HashMap<String, HashMap<String, String>>>) m.get("product_nutritionals");
                // Entries without id_product_nutritional are dropped.
                product.nutritionalsList = new ArrayList<>();
                for (int i = 0; (i < nutritionals.size()); i++) {
                    HashMap<String, String> nutritional = (HashMap) nutritionals.get(i).get("product_nutritional");
                    if (nutritional != null)
                        if (nutritional.containsKey("id_product_nutritional")) {
                            product.nutritionalsList.add(nutritional);
                        }
                }
            }
        }
        // Runs whether or not associations were present; with no id_category_default key the value
        // is 0, which makes compareTo fall back to name order.
        product.currentCategoryId = product.idCategoryDefault;
        return product;
    }

    @Override
    public int compareTo(Object pObject) {
        // Compares only objects of exactly the same runtime class; anything else is reported as
        // equal with 0.
        if (pObject.getClass().getName().equals(this.getClass().getName()))
            if (currentCategoryId > 0 && (((Product) pObject).currentCategoryId > 0)) {
                if (currentCategoryId == ((Product) pObject).currentCategoryId) {
                    // Example: two products both in category 5 at positions 3 and 7 give -1; equal
                    // positions fall through to name order.
                    int position = positionIncategories.get(currentCategoryId);
                    int pPosition = ((Product) pObject).positionIncategories.get(currentCategoryId);
                    if (position > pPosition) {
                        return 1;
                    } else if (position < pPosition) {
                        return -1;
                    } else
                        return this.getName().compareTo(((Product) pObject).getName());
                } else if (currentCategoryId > ((Product) pObject).currentCategoryId) {
                    return 1;
                } else if (currentCategoryId < ((Product) pObject).currentCategoryId) {
                    return -1;
                } else
                    return this.getName().compareTo(((Product) pObject).getName());
            } else
                return this.getName().compareTo(((Product) pObject).getName());
        else {
            return 0;
        }
    }

    /**
     * Picks the first id in array order that this product has a position for; if none matches,
     * currentCategoryId keeps its previous value. Example: with positions for 4 and 9 and an array
     * [7, 9, 4], it selects 9.
     */
    public void setCurrentMainCategory(Long categories[]) {
        boolean found = false;
        for (int i = 0; (i < categories.length) && (!found); i++)
            if (positionIncategories.containsKey(categories[i])) {
                currentCategoryId = categories[i];
                found = true;
            }

    }


    /**
     * Looks up a rule of type "products" (PRESTASHOP_SERVICE) for this id; a negative result means
     * no match and, when currentCategoryId is positive, triggers a lookup of type "categories" for
     * it. Example: no product rule and a category rule of 1.5 for category 7 gives 1.5; with no
     * match either way the value stays -1.0.
     */
    public void setPriceSupplement(ProductRuleGroup productRuleGroup) {
        this.priceSupplement = productRuleGroup.getPriceSupplementForId(Product.PRESTASHOP_SERVICE, id);
        // Recherche sur la catégorie
        if (priceSupplement < 0) {
            if (currentCategoryId > 0) {
                this.priceSupplement = productRuleGroup.getPriceSupplementForId("categories", this.currentCategoryId);
            }
        }
    }

    public double getPriceSupplement() {
        return this.priceSupplement;
    }

    /**
     * Prefixes a plus sign to the value formatted by UtilAnge.currencyFormatter.
     */
    public String getFormattedPriceSupplement() {
        return "+" + UtilAnge.currencyFormatter.format(this.priceSupplement);
    }

    public boolean isActive() {
        return active;
    }

    public boolean isDeliverable() {
        return deliverable;
    }

    public void setDeliverable(boolean deliverable) {
        this.deliverable = deliverable;
    }

    public List<Promo> getPromos() {
        return promos;
    }

    public String getProductAdvantages() {
        return productAdvantages;
    }

    public String getAllergens() {
        return allergens;
    }

    public void setAllergens(String allergens) {
        this.allergens = allergens;
    }

    public List<HashMap<String, String>> getAllergensList() {
        return allergensList;
    }

    public List<HashMap<String, String>> getNutritionalsList() {
        return nutritionalsList;
    }

    public String getIngredients() {
        return ingredients;
    }

    public void setIngredients(String pIngredients) {
        ingredients = pIngredients;
    }

    public Date getAvailableDate() {
        return availableDate;
    }

    public void setAvailableDate(Date pDate) {
        // A Date holds an instant, so the stored value has the same milliseconds as pDate and the
        // time zone only affects the Calendar's fields. getTime returns a new Date, so later
        // changes to pDate do not reach the product.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
        c.setTime(pDate);
        this.availableDate = c.getTime();
    }

    /**
     * Rebuilds products from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<Product> CREATOR
            = new Parcelable.Creator<Product>() {
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    /**
     * Must read in the exact order writeToParcel writes. Fields not in the parcel, such as
     * deliveryPrice, deliverable, active, positionIncategories and currentCategoryId, come back at
     * their defaults.
     */
    public Product(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.description = in.readString();
        this.allergens = in.readString();
        this.ingredients = in.readString();
        this.idCategoryDefault = in.readLong();
        this.price = in.readDouble();
        this.mainImageId = in.readLong();
        this.quantityAvailable = in.readLong();
        this.promos = in.readArrayList(Promo.class.getClassLoader());
        long date = in.readLong();
        // 0 is the marker written for a null availableDate, so a date exactly at the epoch instant
        // also reads back as null.
        this.availableDate = (date == 0 ? null : new Date(date));
        this.setThumbnail((Bitmap) in.readValue(Bitmap.class.getClassLoader()));
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(this.name);
        out.writeString(this.description);
        out.writeString(this.allergens);
        out.writeString(this.ingredients);
        out.writeLong(this.idCategoryDefault);
        out.writeDouble(this.price);
        out.writeLong(this.mainImageId);
        out.writeLong(this.quantityAvailable);
        out.writeList(this.promos);
        out.writeLong((this.availableDate == null ? 0 : this.availableDate.getTime()));
        // writeValue accepts a null thumbnail, and the Parcel constructor reads it back with
        // readValue.
        out.writeValue(this.getThumbnail());
    }

    public int describeContents() {
        return 0;
    }

    public static final String PRESTASHOP_ENTITY_NAME = "product";
    public static final String PRESTASHOP_SERVICE = "products";
}
