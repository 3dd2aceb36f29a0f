/*
 * Shows one product passed in the intent under "product" and fills the screen from its full
 * record, fetched from the PrestaShop "products" service by product id and the shop id stored in
 * preferences. The record supplies the description, image, availability notice, price rows,
 * promos, allergens and nutrition columns. Every price row shares one click listener. It checks
 * the product against the cart's delivery date, then either offers to change the date or merges
 * the row's tagged quantity into the singleton Cart. A progress view covers the details until the
 * request ends. Back returns RESULT_OK with a "reloadcart" extra.
 */
package com.quavovex.ecommerce.monange.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.CartRow;
import com.quavovex.ecommerce.monange.bean.CartRule;
import com.quavovex.ecommerce.monange.bean.Category;
import com.quavovex.ecommerce.monange.bean.Product;
import com.quavovex.ecommerce.monange.bean.Promo;
import com.quavovex.ecommerce.monange.service.common.LargePictureTask;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopRead;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopReadFilter;
import com.quavovex.ecommerce.util.UtilAnge;
import com.quavovex.ecommerce.util.UtilUiAnge;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class ProductDetailsActivity extends AppCompatActivity {

    /**
     * Product read from the intent; its id drives the request and the cache key, and its
     * availability dates are checked in the click listener and after loading.
     */
    private Product p;
    /**
     * Shop id taken from preferences; it is 0 when none was stored and is sent as the id_shop
     * parameter.
     */
    private long idShop;
    private SharedPreferences sharedPref;
    private Context context;
    private TextView productLoyaltyPoint;
    private RelativeLayout productCartButtonLayout;
    /**
     * Lets the anonymous listeners reach this activity, for the alert dialog, the cart button
     * refresh and the picture task.
     */
    private ProductDetailsActivity _self;
    /**
     * Set by addProductToCart and read by onBackPressed to choose between the saving path and a
     * plain return.
     */
    private boolean cartUpdated = false;
    private boolean addingInCart = false;
    /**
     * Makes back act only once, so a second press cannot start a second return.
     */
    private boolean backPressed = false;
    private View mActionBarView;
    private LinearLayout productDetailsView;
    private View mProgressView;
    private Category mainCategory;
    private int cartRuleCurrentStep = -1;
    private CartRule currentCartRule;

    /**
     * Shared click handler for every quantity row; the quantity to add is read from the clicked
     * view's cart_quantity tag.
     */
    private View.OnClickListener productAction;

    /**
     * Staging list: rows collect here, are handed to the cart in one addProducts call, then
     * cleared.
     */
    private ArrayList<CartRow> cartRowsWaitingToBeAdded = new ArrayList<>();
    /**
     * Group rows that populateWaitingProduct copies into the staging list ahead of the clicked
     * product on each add.
     */
    private ArrayList<CartRow> productRuleGroupRows = new ArrayList<>();


    private TextView productDetailName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);

        _self = this;

        Intent intent = getIntent();

        // The product extra is used without a null check, so the caller must always put a
        // parcelable Product under "product".
        p = intent.getParcelableExtra("product");
        Log.d("product",""+p.getId());

        sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Default 0L applies when the shop key is absent from the preference file.
        idShop = sharedPref.getLong(getString(R.string.app_user_shop), 0L);

        mActionBarView = getLayoutInflater().inflate(R.layout.actionbar_ecommerce, null);
        // Installs the custom action bar view, which later calls to updateCartButton refresh.
        UtilUiAnge.setCustomActionBar(getActionBar(), getSupportActionBar(), mActionBarView, true, true, true, false, sharedPref, this);

        UtilUiAnge.setActiveTab(mActionBarView, "order");

        mProgressView = findViewById(R.id.search_product_progress);
        productDetailsView = (LinearLayout) findViewById(R.id.productDetailsView);
        context = getApplicationContext();
        productCartButtonLayout = (RelativeLayout) findViewById(R.id.cartButtonLayoutProduct);

        productDetailName = (TextView) findViewById(R.id.productDetailName);
        productDetailName.setText(p.getName());

        productLoyaltyPoint = (TextView) findViewById(R.id.productLoyaltyPoint);
        // The details stay hidden behind the progress view until the description request finishes
        // or is cancelled; offline they are shown again at once.
        showProgress(true);

        // action clique sur produit
        productAction = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays 0 when there is no cart or no delivery date, and that 0 is what the
                // availability checks receive.
                long deliveryDateMillis = 0;
                if (Cart.getInstance() != null && Cart.getInstance().getDeliveryDate() != null) {
                    deliveryDateMillis = Cart.getInstance().getDeliveryDate().getTime();
                }

                // An unavailable date wins over any quantity: the dialog shows the first available
                // date and offers to move the cart's delivery date to it.
                if (!p.isDateAvailable(deliveryDateMillis)) {
                    AlertDialog alertDialog = new AlertDialog.Builder(_self)
                            .setTitle(getString(R.string.product_soon_available))
                            .setMessage(getString(R.string.product_unavailable_change_cart_date, UtilAnge.sdfNumber.format(p.getAvailableDate()))).setNegativeButton("Fermer", null).setPositiveButton("Modifier", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Builds "<available date> 11:00" with the MySQL date format
                                    // and parses it back with sdtfJson into epoch millis. If
                                    // parsing fails, the value stays 0, so processDeliveryActivity
                                    // sends no proposed date.
                                    String strDeliveryDate = UtilAnge.sdfMysql.format(p.getAvailableDate().getTime()) + " " + "11:00";
                                    long timeDeliveryTime=0;
                                    try {
                                        timeDeliveryTime = UtilAnge.sdtfJson.parse(strDeliveryDate).getTime();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    processDeliveryActivity(timeDeliveryTime);
                                }
                            }).show();
                } else if (p.isQuantityAvailable(deliveryDateMillis) && p.isDateAvailable(deliveryDateMillis)) {
                    int quantity = 0;
                    boolean doAdd = false;
                    // A view without a cart_quantity tag yields quantity 0, which is still passed
                    // to addProductToCart.
                    if (view.getTag(R.string.cart_quantity) != null) {
                        quantity = (Integer) view.getTag(R.string.cart_quantity);
                    }
                    if (view.getTag(R.string.cart_do_add) != null) {
                        doAdd = (Boolean) view.getTag(R.string.cart_do_add);
                    }

                    addProductToCart(p, quantity);

                }

                // Runs after both branches so the action bar badge matches the cart after any add.
                UtilUiAnge.updateCartButton(mActionBarView, sharedPref, _self);

            }
        };

        // Without an active connected network no request is started.
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Without a connection no request runs, so the progress view is hidden again and back
        // leaves the screen.
        if (networkInfo != null && networkInfo.isConnected()) {

            // get produit description
            PrestashopProductDescriptionRequest pt = new PrestashopProductDescriptionRequest(getString(R.string.prestashop_url), false, getString(R.string.prestashop_apikey));
            // The request takes a single empty string argument; what it reads is set up in its
            // constructor.
            pt.execute(new String[] {""});
        } else {
            showProgress(false);
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the cart badge when the screen returns, for example from the delivery screen
        // opened by the dialog.
        UtilUiAnge.updateCartButton(mActionBarView, sharedPref, this);
    }

    /**
     * The intent is not started; it only carries the "reloadcart" extra back to the caller through
     * setResult before finish closes this screen.
     */
    private void backToCaller() {
        Intent intent = new Intent(this, ProductsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("reloadcart", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Opens WayOfConsumingActivity when the current store delivers and TakeAndLeaveActivity
     * otherwise, at page 1 with bakery change allowed. The proposed date is attached only when
     * positive, so a failed parse (0) opens the screen without one.
     */
    public void processDeliveryActivity(long timeDeliveryTime) {
        Intent intent;
        if(PrestashopStoresSharedRequest.getCurrentStore(this).isDelivery()) {
            intent = new Intent(this, WayOfConsumingActivity.class);
        }else{
            intent = new Intent(this, TakeAndLeaveActivity.class);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("allowChangeBakery", true);
        intent.putExtra("toPage", 1);
        if (timeDeliveryTime > 0){
            intent.putExtra("proposedDeliveryDate", timeDeliveryTime);
        }
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the progress view hides the details and after the first accepted
        // press. The system back is never called, so the screen closes only through backToCaller.
        if (productDetailsView.getVisibility() == View.VISIBLE && !backPressed) {
            backPressed = true;
            if (cartUpdated) {
                // Shows progress before saveCart so the details are hidden while the screen
                // closes.
                showProgress(true);
                saveCart();
            }else{
                backToCaller();
            }
        }
    }

    /**
     * Takes a View so it can be used as a click handler, and routes the click through the same
     * back rules.
     */
    public void doBack(View v)
    {
        onBackPressed();
    }

    /**
     * ajouter un produit dans la liste en attente
     */
    public void addWaitingProductToList(ArrayList<CartRow> listCartRow, Product productToAdd, int inQuantity) {
        // Merges by Product.equals. A matching row gets the quantity through CartRow.add and the
        // loop stops at the first match; otherwise a new row is appended. For example, with
        // [(A,2)], adding A×3 updates that row and adding B×1 appends (B,1).
        boolean productAdded = false;

        // on verifie que ce produit n'est pas dans la liste
        for (Iterator<CartRow> iterator = listCartRow.iterator(); iterator.hasNext() && !productAdded; ) {
            CartRow cartRow = iterator.next();
            Product product = cartRow.getProduct();
            if (product.equals(productToAdd)) {
                cartRow.add(inQuantity);
                productAdded = true;
            }
        }

        // si non on l'ajoute
        if (!productAdded) {
            CartRow newCartRow = new CartRow(productToAdd, inQuantity);
            listCartRow.add(newCartRow);
        }
    }

    public void addWaitingProduct(Product p, int quantity) {
        addWaitingProductToList(cartRowsWaitingToBeAdded, p, quantity);
    }

    /**
     * Copies each group row, with its own quantity, into the staging list through the same merge.
     */
    public void populateWaitingProduct() {
        if (productRuleGroupRows != null) {
            for (Iterator<CartRow> iterator = productRuleGroupRows.iterator() ; iterator.hasNext(); ) {
                CartRow cartRow = iterator.next();
                addWaitingProduct(cartRow.getProduct(), cartRow.getQuantity());
            }
        }
    }

    /**
     * Order matters: group rows are staged first, then the product is merged into them, so a
     * product already in the group is summed into one row. The whole list goes to the cart in one
     * call and is cleared afterwards, so the next click does not send it again.
     */
    public void addProductToCart(Product productToAdd, int quantity) {
        addingInCart = true;
        cartUpdated = true;

        populateWaitingProduct();
        addWaitingProduct(productToAdd, quantity);


        Cart.getInstance().addProducts(cartRowsWaitingToBeAdded);

        // Display quantity
        if (productCartButtonLayout != null && Cart.getInstance().getProductQuantity(productToAdd) > 0) {
            productCartButtonLayout.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.quantityInCartProduct)).setText(String.valueOf(Cart.getInstance().getProductQuantity(productToAdd)));
        }

        cartRowsWaitingToBeAdded.clear();

        addingInCart = false;
    }

    /**
     * Saving here consists of returning to the caller with the reload flag.
     */
    public void saveCart() {
        backToCaller();
    }

    /**
     * On API 13 and above, visibility is set at once and again at animation end, while alpha fades
     * between 0 and 1. This keeps the final state right even if the fade is cut short. Older
     * versions only toggle visibility.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Details and progress view are always given opposite states: show=true hides the
            // details and shows the spinner.
            productDetailsView.setVisibility(show ? View.GONE : View.VISIBLE);
            productDetailsView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    productDetailsView.setVisibility(show ? View.GONE : View.VISIBLE);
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
            productDetailsView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * @param allergenId
     *            string - id allergen
     * @param values
     *            hashmap
     */
    private void renderAllergen(String allergenId, HashMap<String, String> values) {
        // Maps allergen ids "1" to "14" onto fixed pairs of text and layout views; any other id
        // returns without changing the screen.
        TextView allergen = null;
        LinearLayout allergenLayout = null;
        if ("1".equals(allergenId)) {
            allergen = (TextView) findViewById(R.id.product_allergen_1_text);
            allergenLayout = (LinearLayout) findViewById(R.id.product_allergen_1);
        } else if ("2".equals(allergenId)) {
            allergen = (TextView) findViewById(R.id.product_allergen_2_text);
            allergenLayout = (LinearLayout) findViewById(R.id.product_allergen_2);
        } else if ("3".equals(allergenId)) {
            allergen = (TextView) findViewById(R.id.product_allergen_3_text);
            allergenLayout = (LinearLayout) findViewById(R.id.product_allergen_3);
        } else if ("4".equals(allergenId)) {
            allergen = (TextView) findViewById(R.id.product_allergen_4_text);
            allergenLayout = (LinearLayout) findViewById(R.id.product_allergen_4);
        } else if ("5".equals(allergenId)) {
            allergen = (TextView) findViewById(R.id.product_allergen_5_text);
            allergenLayout = (LinearLayout) findViewById(R.id.product_allergen_5);
        } else if ("6".equals(allergenId)) {
            allergen = (TextView) findViewById(R.id.product_allergen_6_text);
            allergenLayout = (LinearLayout) findViewById(R.id.product_allergen_6);
        } else if ("7".equals(allergenId)) {
            allergen = (TextView) findViewById(R.id.product_allergen_7_text);
            allergenLayout = (LinearLayout) findViewById(R.id.product_allergen_7);
        } else if ("8".equals(allergenId)) {
            allergen = (TextView) findViewById(R.id.product_allergen_8_text);
            allergenLayout = (LinearLayout) findViewById(R.id.product_allergen_8);
        } else if ("9".equals(allergenId)) {
            allergen = (TextView) findViewById(R.id.product_allergen_9_text);
            allergenLayout = (LinearLayout) findViewById(R.id.product_allergen_9);
        } else if ("10".equals(allergenId)) {
            allergen = (TextView) findViewById(R.id.product_allergen_10_text);
            allergenLayout = (LinearLayout) findViewById(R.id.product_allergen_10);
        } else if ("11".equals(allergenId)) {
            allergen = (TextView) findViewById(R.id.product_allergen_11_text);
            allergenLayout = (LinearLayout) findViewById(R.id.product_allergen_11);
        } else if ("12".equals(allergenId)) {
            allergen = (TextView) findViewById(R.id.product_allergen_12_text);
            allergenLayout = (LinearLayout) findViewById(R.id.product_allergen_12);
        } else if ("13".equals(allergenId)) {
            allergen = (TextView) findViewById(R.id.product_allergen_13_text);
            allergenLayout = (LinearLayout) findViewById(R.id.product_allergen_13);
        } else if ("14".equals(allergenId)) {
            allergen = (TextView) findViewById(R.id.product_allergen_14_text);
            allergenLayout = (LinearLayout) findViewById(R.id.product_allergen_14);
        } else {
            return;
        }

        // si allergen trouvé
        if (allergen != null && allergenLayout != null) {
            // on applique le style
            String allergenValue = values.get("value");
            // A "Y" value gets the orange background and "T" the green one. Any other value keeps
            // the layout's background but still gets the black text and full opacity below.
            if ("Y".equals(allergenValue)) {
                allergenLayout.setBackgroundResource(R.drawable.background_orange_allergen);
            }else if ("T".equals(allergenValue)) {
                allergenLayout.setBackgroundResource(R.drawable.background_vert_allergen);
            }
            allergen.setTextColor(getResources().getColor(R.color.angeBlackColor));
            // Setting alpha to 1 shows the entry fully opaque once an id from the record matches
            // it.
            allergenLayout.setAlpha(1);
        }

    }

    /**
     * Read request for a single product; results come back on the UI thread through onPostExecute
     * or onCancelled.
     */
    private class PrestashopProductDescriptionRequest extends PrestashopRead {

        public PrestashopProductDescriptionRequest(String url, boolean useSSL, String authKey) {
            // Passes Product.FIELDS so the parsed records carry the fields
            // Product.buildFromHashMap reads.
            super(url, useSSL, authKey, Product.FIELDS);
            // Configuration de la requette
            setServiceName("products");
            setEntityName("product");
            // Filters on the intent product's id and sends the shop id, so the record reflects
            // that shop; full display asks for complete records.
            addFilter(new PrestashopReadFilter("id", String.valueOf(p.getId())));
            addParameter(new Pair<String, String>("id_shop", String.valueOf(idShop)));
            setFullDisplay(true);
            Log.d("URL", getURL().toString());
        }

        /**
         * Only the first parsed record is used. An empty or missing list gives null, and the
         * screen then stays unfilled. The bean is built with the cart's current delivery mode.
         */
        private Product toProductBean(String xmlString) throws XmlPullParserException, IOException {
            List<HashMap<String, Object>> products = getFieldValuesList(xmlString);
            return UtilAnge.isNotEmpty(products) ? (Product) Product.buildFromHashMap(products.get(0), Cart.getInstance().getDeliveryMode()) : null;
        }

        @Override
        protected void onPostExecute(String result) {
            // On deserialise les produits
            Product loadedProduct = null;
            try {
                // A parse exception skips all rendering below, but progress is still hidden after
                // the catches.
                loadedProduct = toProductBean(result);

                // On met a jour la liste graphiquement
                if (loadedProduct != null) {

                    // Loyalty points are written as plain text through string concatenation.
                    productLoyaltyPoint.setText(loadedProduct.getLoyaltyPoint() + "");

                    // The badge uses the loaded product, so an item already in the cart shows its
                    // count as soon as the page opens.
                    if (productCartButtonLayout != null && Cart.getInstance().getProductQuantity(loadedProduct) > 0) {
                        productCartButtonLayout.setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.quantityInCartProduct)).setText(String.valueOf(Cart.getInstance().getProductQuantity(loadedProduct)));
                    }

                    // Version courte
                    TextView textViewDescription = (TextView) findViewById(R.id.textViewDescription);
                    // The short text comes from getProductAdvantages, rendered as HTML; when
                    // empty, the view is cleared and hidden.
                    if (UtilAnge.isEmpty(loadedProduct.getProductAdvantages())) {
                        textViewDescription.setText("");
                        textViewDescription.setVisibility(View.GONE);
                    } else {
                        textViewDescription.setVisibility(View.VISIBLE);
                        textViewDescription.setText(Html.fromHtml(loadedProduct.getProductAdvantages()));
                    }


                    ImageView imageView = (ImageView) findViewById(R.id.imageView);

                    // A large picture already on the loaded product is used directly. Otherwise
                    // LargePictureTask runs on the thread pool when there is a main image, and the
                    // default photo is used when there is none.
                    if (loadedProduct.getLargePicture() == null) {
                        // If an image is available for the product we launch the dedicated task
                        if (loadedProduct.hasMainImage()) {
                            // The cache key joins the large-image size string with the intent
                            // product's id and main image id, so each image size and image gets
                            // its own entry.
                            String cacheKey = "product_" + context.getString(R.string.p_prestashop_imglarge) + "_" + p.getId() + "_" + p.getMainImageId();
                            LargePictureTask t = new LargePictureTask(_self, imageView, p, context.getString(R.string.prestashop_apikey), cacheKey, false);
                            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.format(context.getString(R.string.prestashop_product_image_url_format), context.getString(R.string.prestashop_imgserver), String.valueOf(p.getId()), String.valueOf(p.getMainImageId()), context.getString(R.string.p_prestashop_imglarge)));
                        }else{
                            imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_default_product_photo_c8d32d));
                        }
                    } else {
                        imageView.setImageBitmap(loadedProduct.getLargePicture());
                    }

                    final LinearLayout allergenBlock = (LinearLayout) findViewById(R.id.layoutAllergens);
                    final LinearLayout nutritionalBlocks = (LinearLayout) findViewById(R.id.layoutValeurNutrition);
                    final LinearLayout ingredientBlock = (LinearLayout) findViewById(R.id.layoutIngredient);

                    /**
                     * Action des produits
                     */
                    final LinearLayout productActionCart, productActionNoCart;
                    productActionCart = (LinearLayout) findViewById(R.id.product_cart_action);
                    productActionNoCart = (LinearLayout) findViewById(R.id.product_no_promo_action);
                    final LinearLayout promoBlock1 = (LinearLayout) findViewById(R.id.promoBlock1);
                    final LinearLayout promoBlock2 = (LinearLayout) findViewById(R.id.promoBlock2);
                    final LinearLayout promoBlock3 = (LinearLayout) findViewById(R.id.promoBlock3);
                    final LinearLayout noPromoAdd = (LinearLayout) findViewById(R.id.product_no_promo_add);
                    // The no-promo add button adds exactly one unit.
                    noPromoAdd.setTag(R.string.cart_quantity, 1);
                    noPromoAdd.setOnClickListener(productAction);

                    // Default layout: the no-promo action is visible and the promo rows are
                    // hidden; a first promo switches to the cart action layout.
                    promoBlock2.setVisibility(View.GONE);
                    promoBlock3.setVisibility(View.GONE);
                    productActionCart.setVisibility(View.GONE);
                    productActionNoCart.setVisibility(View.VISIBLE);

                    // Blocks are only hidden here when empty and never made visible again, so they
                    // keep their layout visibility when data exists.
                    if (UtilAnge.isEmpty(loadedProduct.getAllergens())) {
                        allergenBlock.setVisibility(View.GONE);
                    }
                    if (UtilAnge.isEmpty(loadedProduct.getIngredients())) {
                        ingredientBlock.setVisibility(View.GONE);
                    }
                    // Affichage des ingredients
                    TextView textViewIngredient = (TextView) findViewById(R.id.textViewIngredient);
                    textViewIngredient.setText(loadedProduct.getIngredients());
                    TextView textViewNotAvailable = (TextView) findViewById(R.id.textViewNotAvailable);
                    long deliveryDateMillis=0;

                    if(Cart.getInstance() != null && Cart.getInstance().getDeliveryDate() != null){
                        deliveryDateMillis=Cart.getInstance().getDeliveryDate().getTime();
                    }
                    // Uses the cart's delivery date (0 when none) to decide whether the
                    // "unavailable until" notice is shown with the formatted available date.
                    if (!p.isDateAvailable(deliveryDateMillis)) {
                        SpannableString productUnavailable = new SpannableString(context.getString(R.string.product_unavailable_until, UtilAnge.sdfNumber.format(p.getAvailableDate())));
                        textViewNotAvailable.setText(productUnavailable);
                        textViewNotAvailable.setVisibility(View.VISIBLE);
                    } else {
                        textViewNotAvailable.setVisibility(View.GONE);
                    }

                    // Unitaire
                    TextView product_action_desc_1 = (TextView) findViewById(R.id.product_action_desc_1);
                    TextView product_action_normalprice_2 = (TextView) findViewById(R.id.product_action_normalprice_2);

                    product_action_desc_1.setText(Html.fromHtml("<font color='#ffffff'>x1</font>"));
                    TextView product_action_price_1 = (TextView) findViewById(R.id.product_action_price_1);
                    product_action_price_1.setText(loadedProduct.getSpannedPrice());

                    TextView product_no_promo_price = (TextView) findViewById(R.id.product_no_promo_price);
                    product_no_promo_price.setText(loadedProduct.getSpannedPrice());

                    TextView product_header_price = (TextView) findViewById(R.id.product_header_price);
                    product_header_price.setText(loadedProduct.getSpannedPrice());

                    // The unit row's three views each add one unit. product_action_normalprice_2
                    // is also tagged 1 here, then hidden below, and retagged with the promo
                    // quantity if a first promo exists.
                    product_action_desc_1.setTag(R.string.cart_quantity, 1);
                    product_action_desc_1.setOnClickListener(productAction);
                    product_action_normalprice_2.setTag(R.string.cart_quantity, 1);
                    product_action_normalprice_2.setOnClickListener(productAction);
                    product_action_price_1.setTag(R.string.cart_quantity, 1);
                    product_action_price_1.setOnClickListener(productAction);

                    // Promos
                    TextView product_action_desc_2 = (TextView) findViewById(R.id.product_action_desc_2);
                    TextView product_action_desc_3 = (TextView) findViewById(R.id.product_action_desc_3);

                    TextView product_action_normalprice_3 = (TextView) findViewById(R.id.product_action_normalprice_3);
                    TextView product_action_price_2 = (TextView) findViewById(R.id.product_action_price_2);
                    TextView product_action_price_3 = (TextView) findViewById(R.id.product_action_price_3);
                    // Both promo rows start hidden so that a product with fewer promos shows only
                    // what it has.
                    product_action_desc_2.setVisibility(View.GONE);
                    product_action_normalprice_2.setVisibility(View.GONE);
                    product_action_price_2.setVisibility(View.GONE);
                    product_action_desc_3.setVisibility(View.GONE);
                    product_action_normalprice_3.setVisibility(View.GONE);
                    product_action_price_3.setVisibility(View.GONE);

                    // promoIndex counts promos: the first fills row 2 and the second fills row 3, and any
                    // further promos are ignored. Rows are only filled when the read product has a
                    // non-zero id.
                    int promoIndex = 0;
                    for (Iterator<Promo> iterator = loadedProduct.getPromos().iterator(); iterator.hasNext(); promoIndex++) {
                        Promo promo = iterator.next();
                        Log.d("promo",""+promo.getQuantity());
                        if (promoIndex == 0) {
                            if (loadedProduct.getId() != 0) {
                                promoBlock2.setVisibility(View.VISIBLE);
                                productActionCart.setVisibility(View.VISIBLE);
                                productActionNoCart.setVisibility(View.GONE);
                                product_action_desc_2.setVisibility(View.VISIBLE);
                                product_action_normalprice_2.setVisibility(View.VISIBLE);
                                product_action_price_2.setVisibility(View.VISIBLE);
                                // Promo names are HTML; that one font color is swapped for white
                                // before rendering.
                                product_action_desc_2.setText(Html.fromHtml(promo.getShortName().replace("color=\"#d0121a\"", "color=\"#ffffff\"")));
                                // The reference price is the unit TTC price times the promo
                                // quantity. For example, 1.20 × 3 gives 3.60, shown through
                                // getSpannedBadPrice next to the promo price, and clicking any of
                                // the three views adds 3 units.
                                product_action_normalprice_2.setText(UtilAnge.getSpannedBadPrice(loadedProduct.getPriceTTC() * promo.getQuantity()));
                                product_action_price_2.setText(promo.getSpannedPrice());
                                product_action_desc_2.setTag(R.string.cart_quantity, promo.getQuantity());
                                product_action_desc_2.setOnClickListener(productAction);
                                product_action_normalprice_2.setTag(R.string.cart_quantity, promo.getQuantity());
                                product_action_normalprice_2.setOnClickListener(productAction);
                                product_action_price_2.setTag(R.string.cart_quantity, promo.getQuantity());
                                product_action_price_2.setOnClickListener(productAction);
                            }
                        }
                        if (promoIndex == 1) {
                            if (loadedProduct.getId() != 0) {
                                promoBlock3.setVisibility(View.VISIBLE);
                                product_action_desc_3.setVisibility(View.VISIBLE);
                                product_action_normalprice_3.setVisibility(View.VISIBLE);
                                product_action_price_3.setVisibility(View.VISIBLE);
                                product_action_desc_3.setText(Html.fromHtml(promo.getShortName().replace("color=\"#d0121a\"", "color=\"#ffffff\"")));
                                product_action_normalprice_3.setText(UtilAnge.getSpannedBadPrice(loadedProduct.getPriceTTC() * promo.getQuantity()));
                                product_action_price_3.setText(promo.getSpannedPrice());
                                product_action_desc_3.setTag(R.string.cart_quantity, promo.getQuantity());
                                product_action_desc_3.setOnClickListener(productAction);
                                product_action_normalprice_3.setTag(R.string.cart_quantity, promo.getQuantity());
                                product_action_normalprice_3.setOnClickListener(productAction);
                                product_action_price_3.setTag(R.string.cart_quantity, promo.getQuantity());
                                product_action_price_3.setOnClickListener(productAction);
                            }
                        }
                    }
                    // Allergens
                    List<HashMap<String, String>> allergens = loadedProduct.getAllergensList();
                    // Only entries with a non-empty id_product_allergen are passed to
                    // renderAllergen.
                    Iterator<HashMap<String, String>> itr = allergens.iterator();

                    while (itr.hasNext()) {
                        HashMap<String, String> allergen = itr.next();
                        String allergenId = allergen.get("id_product_allergen");
                        if (allergenId != null && !"".equals(allergenId)) {
                            renderAllergen(allergenId, allergen);
                        }
                    }

                    final TextView nutriCol1 = (TextView) findViewById(R.id.nutriCol1);
                    final TextView nutriCol2 = (TextView) findViewById(R.id.nutriCol2);
                    final TextView nutriCol3 = (TextView) findViewById(R.id.nutriCol3);

                    // Without nutrition entries, all three columns are hidden, header text
                    // included.
                    if (loadedProduct.getNutritionalsList() == null || loadedProduct.getNutritionalsList().isEmpty()) {
                        nutriCol1.setVisibility(View.GONE);
                        nutriCol2.setVisibility(View.GONE);
                        nutriCol3.setVisibility(View.GONE);
                    } else {
                        String nutriCol1Content, nutriCol2Content, nutriCol3Content;
                        // Each column starts with its current layout text as a colored header;
                        // rows are appended below it with <br>.
                        nutriCol1Content = "<font color=\"#C8D32D\">" + nutriCol1.getText().toString() + "</font>";
                        nutriCol2Content = "<font color=\"#C8D32D\">" + nutriCol2.getText().toString() + "</font>";
                        nutriCol3Content = "<font color=\"#C8D32D\">" + nutriCol3.getText().toString() + "</font>";

                        for (HashMap nutritional : loadedProduct.getNutritionalsList()) {
                            String nutritionalId = (String) nutritional.get("id_product_nutritional");
                            if (nutritionalId == null || "".equals(nutritionalId)) {
                                continue;
                            }
                            // Each entry with an id adds one line per column. For example, title
                            // "Sugars", default "12" and portion "3" with unit "g" add "Sugars",
                            // "12 g" and "3 g". Entries without an id are skipped.
                            nutriCol1Content += "<br>" + (String) nutritional.get("title");
                            nutriCol2Content += "<br>" + (String) nutritional.get("default_value") + " " + (String) nutritional.get("unit");
                            nutriCol3Content += "<br>" + (String) nutritional.get("portion_value") + " " + (String) nutritional.get("unit");
                        }

                        nutriCol1.setText(Html.fromHtml(nutriCol1Content));
                        nutriCol2.setText(Html.fromHtml(nutriCol2Content));
                        nutriCol3.setText(Html.fromHtml(nutriCol3Content));
                    }

                }

            } catch (IOException e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            // Reached after success, an empty result or a parse exception, so the details always
            // come back out from behind the progress view.
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            // A cancelled request still hides the progress view, leaving whatever details are
            // already shown.
            super.onCancelled();
            showProgress(false);
        }
    }

}
