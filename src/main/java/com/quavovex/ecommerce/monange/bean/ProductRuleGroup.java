/*
 * Builds a rule group from nested string maps, turning each product_rule association entry into a
 * ProductRule, and answers price supplement lookups by rule type and item id.
 * Product.setPriceSupplement calls getPriceSupplementForId first with the products type and then
 * with the categories type. getCategoriesId gives the item ids of the category rules. Groups
 * travel as Parcelables; productCount and aloneProductId are not written to the parcel and come
 * back as 0.
 */
package com.quavovex.ecommerce.monange.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductRuleGroup extends PrestashopEntity implements Parcelable {

    private String name;
    /**
     * The defaults quantity 1, priority 999 and cartRuleId 1 remain when buildFromHashMap finds no
     * key for them.
     */
    private int quantity = 1;
    private int priority = 999;
    private long cartRuleId = 1L;
    /**
     * Rules stay in association order; getPriceSupplementForId returns the first match, so an
     * earlier rule wins over a later one with the same type and item.
     */
    private ArrayList<ProductRule> productRule = new ArrayList<>();

    /**
     * Nombre de produits
     */
    private int productCount;

    /*
     * id du produit si ce produit est le seul de la catégorie
     */
    private long aloneProductId;

    public ProductRuleGroup(long pId) {
        this.id = pId;
    }

    public ProductRuleGroup() {
        super();
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getCartRuleId() {
        return cartRuleId;
    }

    /**
     * Each top-level field is set only when its key is present. A rule entry is kept only if it
     * has id_product_rule, and then id_item and price_suppl must hold numbers or parsing throws.
     */
    public static PrestashopEntity buildFromHashMap(HashMap<String, Object> pProductRuleGroupHashMap) {
        ProductRuleGroup productRuleGroup = new ProductRuleGroup();
        if (pProductRuleGroupHashMap.containsKey("id"))
            productRuleGroup.id = Long.parseLong((String) pProductRuleGroupHashMap.get("id"));
        if (pProductRuleGroupHashMap.containsKey("id_cart_rule"))
            productRuleGroup.cartRuleId = Long.parseLong((String) pProductRuleGroupHashMap.get("id_cart_rule"));
        if (pProductRuleGroupHashMap.containsKey("quantity"))
            productRuleGroup.quantity = Integer.parseInt((String) pProductRuleGroupHashMap.get("quantity"));
        if (pProductRuleGroupHashMap.containsKey("priority"))
            productRuleGroup.priority = Integer.parseInt((String) pProductRuleGroupHashMap.get("priority"));
        if (pProductRuleGroupHashMap.containsKey("name"))
            productRuleGroup.name = (String) pProductRuleGroupHashMap.get("name");
        if (pProductRuleGroupHashMap.containsKey("associations")) {
            HashMap associations = (HashMap) pProductRuleGroupHashMap.get("associations");
            if (associations.get("product_rules") != null) {
                List<HashMap<String, HashMap<String, String>>> productRules =
                        (List<HashMap<String, HashMap<String, String>>>) associations.get("product_rules");
                for (int i = 0; i < productRules.size(); i++) {
                    HashMap<String, String> productRuleHashMap = productRules.get(i).get("product_rule");
                    if (productRuleHashMap != null) {
                        if (productRuleHashMap.containsKey("id_product_rule")) {
                            ProductRule productRule = new ProductRule(
                                    Long.parseLong(
                                            productRuleHashMap.get("id_product_rule")));
                            productRule.setType(productRuleHashMap.get("type"));
                            productRule.setIdItem(
                                    Long.parseLong(productRuleHashMap.get("id_item")));
                            productRule.setPriceSupplement(
                                    Double.parseDouble(
                                            productRuleHashMap.get("price_suppl")));
                            productRuleGroup.productRule.add(productRule);
                        }
                    }
                }
            }
        }
        return productRuleGroup;
    }

    /**
     * Reads id, quantity, name, rules, priority and cartRuleId in writeToParcel order.
     */
    public ProductRuleGroup(Parcel in) {
        this.id         = in.readLong();
        this.quantity   = in.readInt();
        this.name       = in.readString();
        // readList appends into the list created by the field initialiser, so the group holds
        // exactly the parcelled rules.
        in.readList(this.productRule , ProductRule.class.getClassLoader());
        this.priority   = in.readInt();
        this.cartRuleId = in.readLong();
    }

    public String getName() {
        return name;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.id);
        out.writeInt(this.quantity);
        out.writeString(this.name);
        out.writeList(this.productRule);
        out.writeInt(this.priority);
        out.writeLong(this.cartRuleId);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Collects the idItem of each rule whose type is "categories", keeping rule order and any
     * duplicates. Example: rules (categories, 4), (products, 10), (categories, 7) give [4, 7].
     */
    public Long[] getCategoriesId() {
        List<Long> categories = new ArrayList<>();
        for (int i = 0; i < this.productRule.size(); i++) {
            if (this.productRule.get(i).getType().equals("categories")) {
                categories.add(this.productRule.get(i).getIdItem());
            }
        }
        return categories.toArray(new Long[categories.size()]);
    }

    /**
     * Linear scan that stops at the first rule matching both type and idItem. Returns -1.0 when
     * none matches, which Product.setPriceSupplement reads as no rule; a real supplement of 0.0
     * comes back as 0.0.
     */
    public double getPriceSupplementForId(String type, long idItem) {
        ArrayList<Long> productIds = new ArrayList<>();
        boolean found = false;
        double price = -1.0;
        for (int i = 0; (i < this.productRule.size()) && (!found) ; i++) {
            if (this.productRule.get(i).getType().equals(type)) {
                if (this.productRule.get(i).getIdItem() == idItem) {
                    price = this.productRule.get(i).getPriceSupplement();
                    found = true;
                }
            }
        }
        return price;
    }

    public int getProductCount() {
        return productCount;
    }

    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }

    public long getAloneProductId() {
        return aloneProductId;
    }

    public void setAloneProductId(long aloneProductId) {
        this.aloneProductId = aloneProductId;
    }

    public static final Parcelable.Creator<ProductRuleGroup> CREATOR
            = new Parcelable.Creator<ProductRuleGroup>() {
        public ProductRuleGroup createFromParcel(Parcel in) {
            return new ProductRuleGroup(in);
        }

        public ProductRuleGroup[] newArray(int size) {
            return new ProductRuleGroup[size];
        }
    };

    public static final String PRESTASHOP_ENTITY_NAME    = "product_rule_group";
    public static final String PRESTASHOP_SERVICE        = "product_rule_groups";
    /**
     * Field names matching the keys buildFromHashMap reads; bracketed names are keys inside each
     * product_rule entry.
     */
    public static final String[] FIELDS   = {
            "id",
            "name",
            "id_cart_rule",
            "quantity",
            "priority",
            "product_rules[id_product_rule]",
            "product_rules[type]",
            "product_rules[price_suppl]",
            "product_rules[id_item]"
    };

}
