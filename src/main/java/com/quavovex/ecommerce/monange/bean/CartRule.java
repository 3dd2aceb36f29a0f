/*
 * Models a cart discount rule. buildFromHashMap reads a map of string values, including the nested
 * product_rule_groups association, into a priority, a fixed reduction kept as price, colors, an
 * image version and an ordered list of ProductRuleGroup steps. Rules sort by priority and then id,
 * and are equal when their ids match. Parcel round trips keep id, name, price, colors and groups,
 * but priority and numVersionImage are not written, so they come back as 0.
 */
package com.quavovex.ecommerce.monange.bean;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.quavovex.ecommerce.util.UtilAnge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CartRule extends Item implements  Comparable, Parcelable{
    public static final String PRESTASHOP_SERVICE = "cart_rules";
    public static final String PRESTASHOP_ENTITY_NAME = "cart_rule";
    private int priority;
    private List<ProductRuleGroup> productRuleGroups;
    private long numVersionImage;
    private int backgroundColor;
    private int textColor;
    public static final String[] FIELDS = {
            "id",
            "name",
            "description",
            "text_color",
            "background_color",
            "priority",
            "reduction_fixed_amount",
            "product_rule_groups[id_product_rule_group]",
            "product_rule_groups[quantity]",
            "product_rule_groups[priority]",
            "product_rule_groups[product_count]",
            "product_rule_groups[first_product_id]",
            "img_v",
    };


    public CartRule(){
        productRuleGroups = new ArrayList<ProductRuleGroup>();
        numVersionImage = 0;
    }

    public CartRule(long id){
        productRuleGroups = new ArrayList<ProductRuleGroup>();
        numVersionImage = 0;
        this.id = id;
    }

    /**
     * Each key is optional, but a present value must be a String in the expected format. Bad id,
     * reduction or priority text throws NumberFormatException, while a bad img_v falls back to 0.
     */
    public static PrestashopEntity buildFromHashMap(HashMap<String, Object> fields) {
        CartRule cartRule = new CartRule();

        if (fields.containsKey("id")){
            cartRule.id = Long.parseLong((String) fields.get("id"));
        }

        if (fields.containsKey("name")){
            cartRule.name = (String) fields.get("name");
        }

        if (fields.containsKey("description")){
            cartRule.description = (String) fields.get("description");
        }

        if (fields.containsKey("reduction_fixed_amount")){
            cartRule.price = Double.parseDouble((String) fields.get("reduction_fixed_amount"));
        }
        // Empty color strings are skipped before Color.parseColor, which accepts forms such as
        // #RRGGBB or a color name, so the int stays 0 when no color is given.
        if(fields.containsKey("background_color") && UtilAnge.isNotEmpty((String) fields.get("background_color"))){
            cartRule.backgroundColor = Color.parseColor((String) fields.get("background_color"));
        }

        if(fields.containsKey("text_color") && UtilAnge.isNotEmpty((String) fields.get("text_color"))){
            cartRule.textColor = Color.parseColor((String) fields.get("text_color"));
        }

        if (fields.containsKey("priority")){
            cartRule.priority = Integer.parseInt((String) fields.get("priority"));
        }

        if (fields.containsKey("img_v")){
            try {
                // Parsed as an int and widened to the long field, so a version beyond int range
                // counts as unparseable and becomes 0.
                cartRule.numVersionImage = Integer.parseInt((String) fields.get("img_v"));
            } catch (NumberFormatException nfe){
                cartRule.numVersionImage = 0;
            }

        }

        // Each association entry wraps its fields under product_rule_group. Entries without that
        // map or without an id are skipped, but once an id is present, priority, quantity and
        // product_count must all parse.
        if (fields.containsKey("associations")){
            HashMap<String, Object> associations = (HashMap<String, Object>) fields.get("associations");
            List productRuleGroups = (List) associations.get("product_rule_groups");
            HashMap<String, Object> fieldsProductRuleGroup;
            if (productRuleGroups != null){
                for (int i = 0; i < productRuleGroups.size(); i++) {
                    HashMap<String, Object> rule = (HashMap<String, Object>) productRuleGroups.get(i);
                    fieldsProductRuleGroup = (HashMap<String, Object>) rule.get("product_rule_group");
                    if (fieldsProductRuleGroup != null && fieldsProductRuleGroup.containsKey("id_product_rule_group")){
                        ProductRuleGroup productRuleGroup = new ProductRuleGroup(Long.parseLong((String) fieldsProductRuleGroup.get("id_product_rule_group")));
                        productRuleGroup.setPriority(Integer.parseInt((String) fieldsProductRuleGroup.get("priority")));
                        productRuleGroup.setQuantity(Integer.parseInt((String) fieldsProductRuleGroup.get("quantity")));
                        productRuleGroup.setProductCount(Integer.parseInt((String) fieldsProductRuleGroup.get("product_count")));
                        // first_product_id is read only when the group holds exactly one product,
                        // so a group of 2 leaves the alone product id unset.
                        if (productRuleGroup.getProductCount() == 1){
                            productRuleGroup.setAloneProductId(Long.parseLong((String) fieldsProductRuleGroup.get("first_product_id")));
                        }
                        cartRule.productRuleGroups.add(productRuleGroup);
                    }
                }
            }
        }


        return cartRule;
    }

    /**
     * Reads in writeToParcel order. description is never written, so it is not restored.
     */
    public CartRule (Parcel in){
        productRuleGroups = new ArrayList<ProductRuleGroup>();
        id = in.readLong();
        name = in.readString();
        price = in.readDouble();
        backgroundColor = in.readInt();
        textColor = in.readInt();
        in.readList(productRuleGroups, ProductRuleGroup.class.getClassLoader());

    }

    /**
     * One step per product rule group, so a rule with three groups reports 3.
     */
    public int getStepCount(){
        return productRuleGroups.size();
    }

    /**
     * Lower priority sorts first, and ties fall back to id. Priority 1 against 2 gives -1, and
     * equal priorities with ids 7 and 3 give 1. Objects of another class compare as 0.
     */
    public int compareTo(Object o) {
        if (o.getClass().getName().equals(this.getClass().getName())){
            if ( priority > ((CartRule)o).priority){
                return 1;
            } else if (priority < ((CartRule)o).priority){
                return -1;
            } else {
                if (id > ((CartRule)o).id){
                    return 1;
                } else if (id < ((CartRule)o).id){
                    return -1;
                } else {
                    return 0;
                }
            }
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o.getClass().getName().equals(this.getClass().getName())){
            return ( ((CartRule)o).id == id);
        }

        return false;
    }

    public static final Parcelable.Creator<CartRule> CREATOR = new Parcelable.Creator<CartRule>() {
        public CartRule createFromParcel(Parcel in) {
            return new CartRule(in);
        }

        public CartRule[] newArray(int size) {
            return new CartRule[size];
        }
    };

    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public double getPriceTTC() {
        return price;
    }

    public int getTextColor() {
        return textColor;
    }

    public List<ProductRuleGroup> getProductRuleGroups() {
        return productRuleGroups;
    }

    public long getNumVersionImage() {
        return numVersionImage;
    }

    public void setNumVersionImage(long numVersionImage) {
        this.numVersionImage = numVersionImage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeDouble(price);
        dest.writeInt(backgroundColor);
        dest.writeInt(textColor);
        dest.writeList(productRuleGroups);
    }
}
