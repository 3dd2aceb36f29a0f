/*
 * Models a shop category. buildFromHashMap parses server fields, pulls a background image URL out
 * of the description HTML, marks one fixed id as the fetes category, and fills three association
 * lists: sub-categories, which are kept only when they have a positive product count, products,
 * and cart rules, the last two holding only ids. Each list has a flag that records whether the
 * server sent it non-empty, so an empty list can be told apart from one never sent. Categories
 * sort by position. Parcel round trips keep id, name, flags, lists, isFetes, the image and colors,
 * but not position, the counts or numVersionImage.
 */
package com.quavovex.ecommerce.monange.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Category extends Item implements  Comparable, Parcelable {
    public static final String PRESTASHOP_SERVICE = "categories";
    public static final String PRESTASHOP_ENTITY_NAME = "category";
    private int position;
    private int nbProductsRecursive;
    private int nbCombos;
    private List<Category> subCategories;
    private List<Product> products;
    private List<CartRule> cartRule;
    private boolean subCategoriesSet;
    private boolean productsSet;
    private boolean cartRuleSet;
    private String backgroundColor;
    private String backgroundImage;
    private String textColor;
    private long numVersionImage;
    private boolean isFetes;
    /**
     * Only a category whose parsed id equals this value gets isFetes set by buildFromHashMap.
     */
    static final long fetesCategoryId = 110;

    public static final String[] FIELDS = {
            "id",
            "name",
            "active",
            "position",
            "description",
            "background_color",
            "text_color",
            "nb_products_recursive",
            "nb_combos",
            "products[id]",
            "cart_rules[id]",
            "categories[id]",
            "categories[name]",
            "categories[nb_product_recursive]",
            "img_v"
    };

    /**
     * The leading .* is greedy and . does not cross line breaks, so find captures the src of the
     * last img tag on the first line holding one. A description containing <img src="a.jpg">
     * yields a.jpg.
     */
    private static Pattern backgroundImageRegexp = Pattern.compile(".*<img src=\"([^\"]*)\"");


    /**
     * Both counts default to 1000 rather than 0, so a category whose data lacks them still counts
     * as having products.
     */
    public Category(){
        nbProductsRecursive = 1000;
        nbCombos = 1000;
        subCategories = new ArrayList<Category>();
        products = new ArrayList<Product>();
        cartRule = new ArrayList<CartRule>();
        subCategoriesSet = false;
        productsSet = false;
        cartRuleSet = false;
        numVersionImage = 0;
        isFetes = false;
    }

    public Category(long id){
        nbProductsRecursive = 1000;
        nbCombos = 1000;
        subCategories = new ArrayList<Category>();
        products = new ArrayList<Product>();
        cartRule = new ArrayList<CartRule>();
        subCategoriesSet = false;
        productsSet = false;
        cartRuleSet = false;
        numVersionImage = 0;
        isFetes = false;
        this.id = id;
    }

    /**
     * Resets every field to the constructor defaults first, then reads in writeToParcel order.
     * Because position and numVersionImage are not carried, they stay 0, and the counts go back to
     * 1000.
     */
    public Category (Parcel in){
        nbProductsRecursive = 1000;
        nbCombos = 1000;
        subCategories = new ArrayList<Category>();
        products = new ArrayList<Product>();
        cartRule = new ArrayList<CartRule>();
        subCategoriesSet = false;
        productsSet = false;
        cartRuleSet = false;
        numVersionImage = 0;
        isFetes = false;
        id = in.readLong();
        name = in.readString();
        subCategoriesSet = in.readByte() != 0;
        productsSet = in.readByte() != 0;
        cartRuleSet = in.readByte() != 0;
        in.readList(subCategories, Category.class.getClassLoader());
        in.readList(products, Product.class.getClassLoader());
        in.readList(cartRule, CartRule.class.getClassLoader());
        isFetes = in.readInt() == 1;
        backgroundImage = in.readString();
        backgroundColor = in.readString();
        textColor = in.readString();
    }

    public int getNbCombos() {
        return nbCombos;
    }

    public static PrestashopEntity buildFromHashMap(HashMap<String, Object> fields) {
        Category category = new Category();

        if (fields.containsKey("id")){
            // Parsed with Integer.parseInt and widened, so an id outside int range throws even
            // though the field is a long.
            category.id = Integer.parseInt( (String) fields.get("id"));
        }

        // Runs after the id is parsed. With no id key, the id stays at its default and cannot
        // match 110.
        if (category.id == fetesCategoryId) {
            category.isFetes = true;
        }

        if (fields.containsKey("name")){
            category.name = (String) fields.get("name");
        }

        if (fields.containsKey("position")){
            category.position = Integer.parseInt( (String) fields.get("position"));
        }

        if (fields.containsKey("nb_products_recursive")){
            // Unparseable counts become 0 instead of throwing, unlike position, which has no such
            // guard.
            try {
                category.nbProductsRecursive = Integer.parseInt( (String) fields.get("nb_products_recursive"));
            } catch (NumberFormatException nfe){
                category.nbProductsRecursive = 0;
            }
        }

        if (fields.containsKey("nb_combos")){
            try {
                category.nbCombos = Integer.parseInt( (String) fields.get("nb_combos"));
            } catch (NumberFormatException nfe){
                category.nbCombos = 0;
            }
        }

        // Empty descriptions are skipped, and a description without an img tag leaves
        // backgroundImage null.
        if (fields.containsKey("description") && ! "".equals (fields.get("description"))){
            Matcher result = backgroundImageRegexp.matcher((String)fields.get("description"));
            if (result.find()){
                category.backgroundImage = result.group(1);
            }
        }
        // Colors are kept as raw strings here, unlike CartRule, which parses them into ints.
        if (fields.containsKey("background_color") && ! "".equals (fields.get("background_color"))){
            category.backgroundColor = (String) fields.get("background_color");
        }

        if (fields.containsKey("text_color") && ! "".equals (fields.get("text_color"))){
            category.textColor = (String) fields.get("text_color");
        }

        if (fields.containsKey("img_v")){
            try {
                category.numVersionImage = Integer.parseInt((String) fields.get("img_v"));
            } catch (NumberFormatException nfe){
                category.numVersionImage = 0;
            }

        }

        if (fields.containsKey("associations")){
            HashMap<String, Object> associations = (HashMap<String, Object>) fields.get("associations");

            List subCategories = (List) associations.get("categories");
            // The flag is set as soon as the server list is non-empty, even if every entry is
            // later dropped by the product-count filter.
            if (subCategories != null){
                if (subCategories.size() > 0 ){
                    category.subCategoriesSet = true;
                    for (int i = 0; i < subCategories.size(); i++) {
                        HashMap<String, Object> c = (HashMap<String, Object>) subCategories.get(i);
                        HashMap<String, Object> f = (HashMap<String, Object>) c.get("category");
                        if (f != null && f.containsKey("id")){
                            Category subCategory = new Category(Long.parseLong((String) f.get("id")));
                            subCategory.name = (String)f.get("name");
                            if (f.containsKey("nb_product_recursive")){
                                // Unlike nb_products_recursive on the parent, this value has no
                                // NumberFormatException guard. When the key is missing, the
                                // sub-category keeps the 1000 default and is therefore kept.
                                subCategory.nbProductsRecursive = Integer.parseInt((String)f.get("nb_product_recursive"));
                            }
                            // Sub-categories reporting zero products are left out, so the list can
                            // be shorter than what the server sent.
                            if (subCategory.nbProductsRecursive > 0){
                                category.subCategories.add(subCategory);
                            }
                        }
                    }
                }
            }

            List products = (List) associations.get("products");
            if (products != null){
                if (products.size() > 0 ){
                    for (int i = 0; i < products.size(); i++) {
                        // Set on each pass, but since the list is non-empty this has the same
                        // result as setting it once before the loop.
                        category.productsSet = true;
                        HashMap<String, Object> c = (HashMap<String, Object>) products.get(i);
                        HashMap<String, Object> f = (HashMap<String, Object>) c.get("product");
                        if (f != null && f.containsKey("id")){
                            // Products are stubs that carry only their id, and other product data
                            // must be loaded separately.
                            category.products.add(new Product(Long.parseLong((String) f.get("id"))));
                        }
                    }
                }
            }

            List cartRules = (List) associations.get("cart_rules");
            if (cartRules != null){
                if (cartRules.size() > 0 ){
                    category.cartRuleSet = true;
                    for (int i = 0; i < cartRules.size(); i++) {
                        HashMap<String, Object> c = (HashMap<String, Object>) cartRules.get(i);
                        HashMap<String, Object> f = (HashMap<String, Object>) c.get("cart_rule");
                        if (f != null && f.containsKey("id")){
                            // Cart rules are stubs built with the id-only constructor, with empty
                            // groups and priority 0.
                            category.cartRule.add(new CartRule(Long.parseLong((String) f.get("id"))));
                        }
                    }
                }
            }
        }

        return category;
    }

    // null mean that it was never set.
    public int getExpectedProductCount() {
        if (products != null) {
            return products.size();
        } else {
            return -1;
        }
    }

    // null mean that it was never set.
    public int getExpectedSubCategorieCount(){
        if (subCategories != null) {
            return subCategories.size();
        } else {
            return -1;
        }
    }
    // null mean that it was never set.
    public int getExpectedCartRuleCount(){
        if (cartRule != null){
            return cartRule.size();
        } else {
            return -1;
        }
    }

    /**
     * Lets callers tell that the server sent products apart from an empty list, which
     * getExpectedProductCount alone cannot do.
     */
    public boolean isProductListSet() {
        return productsSet;
    }

    public boolean isSubCategorieListSet(){
        return subCategoriesSet;
    }

    public boolean isCartRuleListSet(){
        return cartRuleSet;
    }

    /**
     * Sorts ascending by position, and objects of another class compare as 0. Categories restored
     * from a Parcel all have position 0, so they tie.
     */
    public int compareTo(Object o) {
        if (o.getClass().getName().equals(this.getClass().getName())){
            Integer myPos = new Integer(position);
            Integer hisPos = new Integer( ((Category)o).position );
            return myPos.compareTo(hisPos);
        } else {
            return 0;
        }
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public List<Category> getSubCategories() {
        return subCategories;
    }

    public List<Product> getProducts() {
        return products;
    }

    public List<CartRule> getCartRules() {
        return cartRule;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeByte((byte) (subCategoriesSet ? 1 : 0));
        dest.writeByte((byte) (productsSet ? 1 : 0));
        dest.writeByte((byte) (cartRuleSet ? 1 : 0));
        dest.writeList(subCategories);
        dest.writeList(products);
        dest.writeList(cartRule);
        dest.writeInt(isFetes ? 1 : 0);
        dest.writeString(backgroundImage);
        dest.writeString(backgroundColor);
        dest.writeString(textColor);
    }


    public int getNbProductsRecursive() {
        return nbProductsRecursive;
    }

    public boolean isFetes() {
        return isFetes;
    }

    public void setFetes(boolean fetes) {
        isFetes = fetes;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public long getNumVersionImage() {
        return numVersionImage;
    }

    public void setNumVersionImage(long numVersionImage) {
        this.numVersionImage = numVersionImage;
    }
}
