/*
 * Lists a category's menus and products and puts the user's choices into the shared Cart, either
 * one product at a time or through a menu composed step by step. A category listing chains
 * asynchronous reads: the category gives product and cart rule ids, the cart rules are read only
 * when there are any, then the products are read, and showReadItems puts the rules before the
 * products. A menu step reads its product rule group and then every active product, keeping those
 * the group accepts. Each cart change is sent by PrestashopCreateOrUpdateCartTask, whose reply can
 * start a cross-sell offer. The menu fields are shared between the public step methods called from
 * the list and the request callbacks.
 */
package com.quavovex.ecommerce.monange.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.adapter.CategoryAdapter;
import com.quavovex.ecommerce.monange.adapter.ItemAdapter;
import com.quavovex.ecommerce.monange.adapter.pager.MenuProductPagerAdapter;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.CartRow;
import com.quavovex.ecommerce.monange.bean.CartRule;
import com.quavovex.ecommerce.monange.bean.Category;
import com.quavovex.ecommerce.monange.bean.Item;
import com.quavovex.ecommerce.monange.bean.Product;
import com.quavovex.ecommerce.monange.bean.ProductRuleGroup;
import com.quavovex.ecommerce.monange.service.common.PrestashopUserLoginTask;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopCreateOrUpdate;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopRead;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopReadFilter;
import com.quavovex.ecommerce.util.UtilAnge;
import com.quavovex.ecommerce.util.UtilUiAnge;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * A category's menus and products (ItemAdapter), its sub-categories (CategoryAdapter) and, while a
 * menu is composed, the products chosen so far (MenuProductPagerAdapter). Reads run one after the
 * other, because the XML service keeps the service and entity names in static fields.
 */
public class ProductsActivity extends AppCompatActivity {

    /**
     * Request code whose result onActivityResult checks before saving the cart.
     */
    public static final int PRODUCT_DETAIL_ACTIVITY_CODE = 1;
    /**
     * Passed with the cross-sell screen; onActivityResult has no branch for this code.
     */
    private static final int CROSS_SELL_ACTIVITY_CODE = 2;

    /**
     * Set by ItemAdapter on a tap; cleared once the tapped product is stored and the list shown again.
     */
    public boolean saveSelectionTaskRunning = false;

    /**
     * Gives the anonymous runnables and inner tasks a reference to this activity as a Context.
     */
    private ProductsActivity _self;
    private SharedPreferences sharedPref;
    private View mActionBarView;
    private View mFormView;
    private View mProgressView;
    private ListView productsListView;
    private View menuLayout;
    private TextView menuStepText;
    private ViewPager menuProductsPager;
    /**
     * Handed to each ItemAdapter; it holds the "deliveryDate" preference read in onCreate.
     */
    private Calendar selectedDeliveryDate;
    /**
     * Sent as the id_shop parameter on category, cart rule and product reads; it is 0 when the
     * preference is missing.
     */
    private long idShop;

    /**
     * Set by listCategoryProducts, then replaced by each row of the category read, so with several
     * rows the last one wins; its colours style every list.
     */
    private Category category;
    /** Menus then products of the listed category, shown again when a menu is finished or left. */
    private Item[] categoryItems;
    /**
     * Emptied before each product read; a menu step leaves it empty, so a step lists products
     * only.
     */
    private TreeSet<CartRule> cartRules;

    /** The menu being composed (null outside a menu), its current step and the products chosen. */
    private CartRule currentCartRule;
    /**
     * Index into the current rule's product rule groups, starting at 0.
     */
    private int currentStep;
    private ProductRuleGroup currentProductRuleGroup;
    /**
     * Quantity chosen so far in the current step, reset to 0 at every step and compared in
     * isLastProduct.
     */
    private int currentStepQuantity;
    /**
     * One row per product id across all steps of the current menu; a new list is made when step 0
     * starts.
     */
    private ArrayList<CartRow> menuCartRows = new ArrayList<CartRow>();

    /**
     * Id of the last product offered; 0 means none, so the same offer is not started again after
     * every save.
     */
    private long crossSellOfferedProductId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        _self = this;

        sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Defaults to 0 when no shop is stored.
        idShop = sharedPref.getLong(getString(R.string.app_user_shop), 0L);

        mActionBarView = getLayoutInflater().inflate(R.layout.actionbar_ecommerce, null);
        UtilUiAnge.setCustomActionBar(getActionBar(), getSupportActionBar(), mActionBarView, true, false, false, false, sharedPref, this);
        UtilUiAnge.setActiveTab(mActionBarView, "order");

        mFormView = findViewById(R.id.products_form);
        mProgressView = findViewById(R.id.products_progress);
        productsListView = (ListView) findViewById(R.id.listProducts);
        menuLayout = findViewById(R.id.menuLayout);
        menuStepText = (TextView) findViewById(R.id.menuStep);
        menuProductsPager = (ViewPager) findViewById(R.id.menuProductsPager);

        // Availability is checked against the chosen delivery date, as on the cart screen.
        selectedDeliveryDate = Calendar.getInstance();
        // With no saved date this is 0, which gives the epoch.
        selectedDeliveryDate.setTimeInMillis(sharedPref.getLong("deliveryDate", 0));

        Category selectedCategory = getIntent().getParcelableExtra("category");
        // The grid is only made visible when the category has sub-categories; otherwise it keeps
        // its layout visibility.
        if (UtilAnge.isNotEmpty(selectedCategory.getSubCategories())) {
            GridView subCategoriesGridView = (GridView) findViewById(R.id.listSubCategories);
            subCategoriesGridView.setVisibility(View.VISIBLE);
            subCategoriesGridView.setAdapter(new CategoryAdapter(this, selectedCategory.getSubCategories().toArray(new Category[0])));
        }
        // Starts the read chain, with the progress view shown until the list is ready.
        listCategoryProducts(selectedCategory);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UtilUiAnge.updateCartButton(mActionBarView, sharedPref, this);
        // Only redraws the rows of the current adapter; before the first list is set it does
        // nothing.
        refreshList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The details screen adds to the cart in memory only: the cart is saved here.
        if (requestCode == PRODUCT_DETAIL_ACTIVITY_CODE && resultCode == RESULT_OK && data != null && data.getBooleanExtra("reloadcart", false)) {
            saveCart();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving a menu shows the cached category list without a new read; rows chosen so far
        // stay in menuCartRows until another menu starts at step 0.
        if (isMenu()) {
            showCategoryItems();
        } else {
            super.onBackPressed();
        }
    }

    public boolean isMenu() {
        return currentCartRule != null;
    }

    /**
     * Outside a menu every product is the last one of the last step, so it goes to the cart.
     */
    public boolean isLastStep() {
        // With 3 steps and currentStep 2, 2 >= 3 - 1 is true, so that step is the last.
        return !isMenu() || currentStep >= currentCartRule.getStepCount() - 1;
    }

    public boolean isLastProduct(int quantity) {
        // If the group allows 2, one is already chosen and 1 more is added, 1 + 1 >= 2 is true.
        return !isMenu() || currentStepQuantity + quantity >= currentProductRuleGroup.getQuantity();
    }

    public void nextStep(Product product, int quantity) {
        // The product is counted before listCartRuleProducts resets currentStepQuantity for step
        // currentStep + 1.
        addProductInProductRule(product, quantity);
        listCartRuleProducts(currentCartRule, currentStep + 1);
    }

    public void addProductInProductRule(Product product, int quantity) {
        boolean found = false;
        for (CartRow cartRow : menuCartRows) {
            // Only the first row with the same product id grows; later matches are skipped through
            // found.
            if (!found && cartRow.getProduct().getId() == product.getId()) {
                cartRow.add(quantity);
                found = true;
            }
        }
        if (!found) {
            menuCartRows.add(new CartRow(product, quantity));
        }
        // Counts toward the step whether the product was merged or added as a new row.
        currentStepQuantity += quantity;
        // The pager adapter sizes its views once, so each change gets a new adapter on a copy.
        menuProductsPager.setAdapter(new MenuProductPagerAdapter(new ArrayList<CartRow>(menuCartRows)));
        // Shows the last row, which is the new product only when it was not merged into an earlier
        // row.
        menuProductsPager.setCurrentItem(menuCartRows.size() - 1);
    }

    /**
     * A finished menu puts all its products in the cart; then the cart is saved on the server,
     * which prices it and may name a product to offer with it.
     */
    public void addProductToCart(Product product, int quantity, boolean doAdd, View view) {
        // Cleared again by showItems, by saveCart when offline, or by the cart task's reply.
        saveSelectionTaskRunning = true;
        if (isMenu()) {
            addProductInProductRule(product, quantity);
            // The whole menu goes to the cart at once, including the final product added just
            // above.
            Cart.getInstance().addProducts(menuCartRows);
            showCategoryItems();
        } else {
            Cart.getInstance().addProduct(product, quantity);
        }
        UtilUiAnge.updateCartButton(mActionBarView, sharedPref, this);
        // The cart is saved whether a single product or a whole menu was added.
        saveCart();
    }

    /**
     * Lists the products of one step (product rule group) of the menu; step 0 starts the menu.
     */
    public void listCartRuleProducts(CartRule cartRule, int position) {
        // Step 0 starts a new menu, so earlier rows and the pager are cleared.
        if (position == 0) {
            menuCartRows = new ArrayList<CartRow>();
            menuProductsPager.setAdapter(new MenuProductPagerAdapter(new ArrayList<CartRow>(menuCartRows)));
        }
        currentCartRule = cartRule;
        currentStep = position;
        currentStepQuantity = 0;
        menuLayout.setVisibility(View.VISIBLE);
        showProgress(true);
        // Reads the group at this position; a position past the rule's groups makes get throw.
        new PrestashopProductRuleGroupRequest(getString(R.string.prestashop_url), false, getString(R.string.prestashop_apikey),
                cartRule.getProductRuleGroups().get(position).getId()).execute("");
    }

    public void listCategoryProducts(Category selectedCategory) {
        // Clearing the rule means the results of the reads below are treated as a category
        // listing.
        currentCartRule = null;
        menuLayout.setVisibility(View.GONE);
        category = selectedCategory;
        showProgress(true);
        new PrestashopCategoriesRequest(getString(R.string.prestashop_url), false, getString(R.string.prestashop_apikey),
                selectedCategory.getId()).execute("");
    }

    /**
     * Called by PrestashopUserLoginTask once the stored login is checked again after a failed
     * cart save: the order goes on from the categories.
     */
    public void processMainEcommerce() {
        Intent intent = new Intent(this, MainEcommerceActivity.class);
        // CLEAR_TOP brings back an existing categories screen and drops the screens above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // This screen is closed as well.
        finish();
    }

    private void showCategoryItems() {
        currentCartRule = null;
        menuLayout.setVisibility(View.GONE);
        // Reuses the array built by the last category listing.
        showItems(categoryItems);
    }

    private void refreshList() {
        if (productsListView.getAdapter() != null) {
            ((BaseAdapter) productsListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Images are fetched off the UI thread before the list is shown (loadAllImages waits for them).
     */
    private void showItems(final Item[] items) {
        // Images load on a worker thread; the adapter is only created on the UI thread once they
        // are done.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UtilAnge.loadAllImages(_self, items);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A menu step uses its rule's colour; a category listing uses the menus
                        // colour resource.
                        int selectedColor = isMenu() ? currentCartRule.getBackgroundColor() : ContextCompat.getColor(_self, R.color.angeMenusColor);
                        productsListView.setAdapter(new ItemAdapter(_self, items, selectedColor, selectedDeliveryDate,
                                category.getBackgroundColor(), category.getTextColor()));
                        showProgress(false);
                        // The list is shown again, so a tap can be accepted.
                        saveSelectionTaskRunning = false;
                    }
                });
            }
        }).start();
    }

    private void saveCart() {
        // Offline, the product stays in the in-memory Cart but nothing is sent to the server.
        if (!UtilAnge.isConnected(this)) {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            saveSelectionTaskRunning = false;
            return;
        }
        saveSelectionTaskRunning = true;
        new PrestashopCreateOrUpdateCartTask(getString(R.string.prestashop_url), getString(R.string.prestashop_apikey)).execute("");
    }

    private void offerCrossSell(Product product) {
        Intent intent = new Intent(this, CrossSellActivity.class);
        intent.putExtra("product", product);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, CROSS_SELL_ACTIVITY_CODE);
    }

    public void showProgress(final boolean show) {
        // From API 13 the form and progress views cross-fade; older versions only switch
        // visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set both before and after the fade, so the end state holds even if the
            // animation is cut short.
            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Reads the listed category for the ids of its menus and products.
     */
    private class PrestashopCategoriesRequest extends PrestashopRead {

        public PrestashopCategoriesRequest(String url, boolean useSSL, String apiKey, long categoryId) {
            super(url, useSSL, apiKey, Category.FIELDS);
            setServiceName("categories");
            setEntityName("category");
            addFilter(new PrestashopReadFilter("id", String.valueOf(categoryId)));
            // The shop and delivery mode are sent so the server can answer for this shop and this
            // mode.
            addParameter(new Pair<String, String>("id_shop", String.valueOf(idShop)));
            addParameter(new Pair<String, String>("delivery_mode", String.valueOf(Cart.getInstance().getDeliveryMode())));
        }

        @Override
        protected void onPostExecute(String result) {
            List<Long> productIds = new ArrayList<Long>();
            List<Long> cartRuleIds = new ArrayList<Long>();
            List<HashMap<String, Object>> items = getFieldValuesList(result);
            if (UtilAnge.isNotEmpty(items)) {
                for (HashMap<String, Object> item : items) {
                    // Overwrites the field for each row; the ids of every row are collected.
                    category = (Category) Category.buildFromHashMap(item);
                    for (Product product : category.getProducts()) {
                        productIds.add(product.getId());
                    }
                    for (CartRule cartRule : category.getCartRules()) {
                        cartRuleIds.add(cartRule.getId());
                    }
                }
            }
            // Reset here so that a category without rules does not list the rules of an earlier
            // read.
            cartRules = new TreeSet<CartRule>();
            // The cart rule read is only made when ids exist; it then calls loadProducts itself.
            if (!cartRuleIds.isEmpty()) {
                new PrestashopCartRulesRequest(getString(R.string.prestashop_url), false, getString(R.string.prestashop_apikey), cartRuleIds, productIds).execute("");
            } else {
                loadProducts(productIds);
            }
        }
    }

    private class PrestashopCartRulesRequest extends PrestashopRead {

        private List<Long> productIds;

        public PrestashopCartRulesRequest(String url, boolean useSSL, String apiKey, List<Long> cartRuleIds, List<Long> productIds) {
            super(url, useSSL, apiKey, CartRule.FIELDS);
            setServiceName("cart_rules");
            setEntityName("cart_rule");
            this.productIds = productIds;
            // Ids 4 and 7 give the filter value "[4|7]".
            addFilter(new PrestashopReadFilter("id", "[" + TextUtils.join("|", cartRuleIds) + "]"));
            addParameter(new Pair<String, String>("id_shop", String.valueOf(idShop)));
        }

        @Override
        protected void onPostExecute(String result) {
            List<HashMap<String, Object>> items = getFieldValuesList(result);
            if (UtilAnge.isNotEmpty(items)) {
                for (HashMap<String, Object> item : items) {
                    cartRules.add((CartRule) CartRule.buildFromHashMap(item));
                }
            }
            // Products are loaded even when no rule could be read.
            loadProducts(productIds);
        }
    }

    private void loadProducts(List<Long> productIds) {
        // With no ids no request is sent and the list is built from rules alone.
        if (productIds.isEmpty()) {
            showReadItems(new TreeSet<Product>());
        } else {
            new PrestashopProductsRequest(getString(R.string.prestashop_url), false, getString(R.string.prestashop_apikey),
                    new PrestashopReadFilter("id", "[" + TextUtils.join("|", productIds) + "]")).execute("");
        }
    }

    private void showReadItems(TreeSet<Product> products) {
        // Rules come first, then products, each in its TreeSet order.
        List<Item> items = new ArrayList<Item>(cartRules);
        items.addAll(products);
        Item[] itemsArray = items.toArray(new Item[0]);
        if (isMenu()) {
            // The step is shown counted from 1: step index 0 of a 3-step menu reads as step 1 of
            // 3.
            menuStepText.setText(getString(R.string.menu_step, currentCartRule.getName(), currentStep + 1,
                    currentCartRule.getStepCount(), currentProductRuleGroup.getName()));
        } else {
            // Only a category listing is cached, for showCategoryItems to show again.
            categoryItems = itemsArray;
        }
        showItems(itemsArray);
    }

    /**
     * Products are sorted by their position in the listed category or, in a menu step, in the
     * first of the step's categories they belong to. A step keeps the active products that its
     * rules accept (a supplement of 0 or more), priced with that supplement.
     */
    private class PrestashopProductsRequest extends PrestashopRead {

        public PrestashopProductsRequest(String url, boolean useSSL, String apiKey, PrestashopReadFilter filter) {
            super(url, useSSL, apiKey, Product.SEARCH_FIELDS);
            setServiceName("products");
            setEntityName("product");
            addFilter(filter);
            addParameter(new Pair<String, String>("id_shop", String.valueOf(idShop)));
        }

        @Override
        protected void onPostExecute(String result) {
            TreeSet<Product> products = new TreeSet<Product>();
            List<HashMap<String, Object>> items = getFieldValuesList(result);
            if (UtilAnge.isNotEmpty(items)) {
                for (HashMap<String, Object> item : items) {
                    Product product = (Product) Product.buildFromHashMap(item, Cart.getInstance().getDeliveryMode());
                    if (isMenu()) {
                        // In a step, the position of each product comes from the group's
                        // categories, not from the listed category.
                        product.setCurrentMainCategory(currentProductRuleGroup.getCategoriesId());
                        product.setPriceSupplement(currentProductRuleGroup);
                        // A negative supplement means the group's rules reject the product, so it
                        // is dropped.
                        if (product.getPriceSupplement() >= 0) {
                            products.add(product);
                        }
                    } else {
                        product.setCurrentMainCategory(new Long[]{category.getId()});
                        products.add(product);
                    }
                }
            }
            showReadItems(products);
        }
    }

    private class PrestashopProductRuleGroupRequest extends PrestashopRead {

        public PrestashopProductRuleGroupRequest(String url, boolean useSSL, String apiKey, long productRuleGroupId) {
            super(url, useSSL, apiKey, ProductRuleGroup.FIELDS);
            setServiceName("product_rule_groups");
            setEntityName("product_rule_group");
            addFilter(new PrestashopReadFilter("id", String.valueOf(productRuleGroupId)));
        }

        @Override
        protected void onPostExecute(String result) {
            HashMap<String, Object> fields = getFirstValuesList(result);
            // An empty reply gives a blank group, so the step still lists.
            currentProductRuleGroup = fields == null ? new ProductRuleGroup() : (ProductRuleGroup) ProductRuleGroup.buildFromHashMap(fields);
            cartRules = new TreeSet<CartRule>();
            // All active products are read and filtered locally against the group.
            new PrestashopProductsRequest(getString(R.string.prestashop_url), false, getString(R.string.prestashop_apikey),
                    new PrestashopReadFilter("active", "1")).execute("");
        }
    }

    /**
     * Reads the product that the cart names, so that the offer starts with it as the other
     * product screens do.
     */
    private class PrestashopCrossSellProductRequest extends PrestashopRead {

        private long productId;

        public PrestashopCrossSellProductRequest(String url, boolean useSSL, String apiKey, long productId) {
            super(url, useSSL, apiKey, Product.SEARCH_FIELDS);
            setServiceName("products");
            setEntityName("product");
            this.productId = productId;
            addFilter(new PrestashopReadFilter("id", String.valueOf(productId)));
            addParameter(new Pair<String, String>("id_shop", String.valueOf(idShop)));
        }

        @Override
        protected void onPostExecute(String result) {
            HashMap<String, Object> fields = getFirstValuesList(result);
            // If nothing comes back, the offer starts with a product that only has its id.
            offerCrossSell(fields == null ? new Product(productId) : (Product) Product.buildFromHashMap(fields, Cart.getInstance().getDeliveryMode()));
        }
    }

    /**
     * Saves the shared Cart; the server's reply (rows priced, menus, cross-sell) becomes the Cart,
     * keeping the addresses, customer, shop and secure key it does not send.
     */
    private class PrestashopCreateOrUpdateCartTask extends PrestashopCreateOrUpdate {

        public PrestashopCreateOrUpdateCartTask(String url, String apiKey) {
            super(url, false, apiKey, Cart.getInstance());
            setServiceName("carts");
            setEntityName("cart");
        }

        @Override
        protected void readBlankSchema() {
            // The blank XML schema comes from Cart rather than from a read.
            xmlSchema = Cart.getBlankSchema();
        }

        @Override
        protected void onPostExecute(String xml) {
            // Cleared first, so taps are accepted again whatever the reply.
            saveSelectionTaskRunning = false;
            // A reply counts as saved only if it is XML holding exactly one cart id.
            List<HashMap<String, Object>> cartIds = UtilAnge.isNotEmpty(xml) && xml.startsWith("<?xml") ? getFieldValuesList(xml, new String[]{"id"}) : null;
            if (cartIds != null && cartIds.size() == 1) {
                // The full cart field list is set before reading the whole reply.
                display = Cart.FIELDS;
                Cart actualCart = Cart.getInstance();
                Cart cart = (Cart) Cart.buildFromHashMap(getFirstValuesList(xml));
                cart.setAddressDelivery(actualCart.getAddressDelivery());
                cart.setAddressInvoice(actualCart.getAddressInvoice());
                cart.setCustomer(actualCart.getCustomer());
                cart.setShop(actualCart.getShop());
                // The secure key is taken from preferences, not from the previous cart.
                cart.setSecureKey(sharedPref.getString(getString(R.string.app_user_key), ""));
                UtilUiAnge.updateCartButton(mActionBarView, sharedPref, _self);
                refreshList();
                long crossSellProductId = Cart.getInstance().getCrossSellProductId();
                // Offers only a positive id that differs from the last one offered.
                if (crossSellProductId > 0 && crossSellProductId != crossSellOfferedProductId) {
                    crossSellOfferedProductId = crossSellProductId;
                    new PrestashopCrossSellProductRequest(getString(R.string.prestashop_url), false, getString(R.string.prestashop_apikey), crossSellProductId).execute("");
                }
            } else {
                // Any other reply shows an error and the stored login is checked again.
                Toast.makeText(_self, getString(R.string.cart_save_error), Toast.LENGTH_LONG).show();
                // The stored login is checked again: processMainEcommerce follows if it holds,
                // the login screen otherwise.
                new PrestashopUserLoginTask(getString(R.string.prestashop_url), getString(R.string.prestashop_apikey),
                        sharedPref.getString(getString(R.string.app_user_login), ""),
                        sharedPref.getString(getString(R.string.app_user_password), ""), _self).execute("");
            }
        }
    }
}
