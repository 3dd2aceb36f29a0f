/*
 * Shows the payment step for the shared Cart singleton: pickup store, total due, loyalty points
 * earned and an order comment. Pressing the pay button while online stores the comment on the
 * cart, shows a progress view and runs an async create-or-update request that sends the cart to
 * the "carts" service. When that request returns XML, the delivery date is checked against the
 * preparation lead time and the store's opening hours. The user then goes to the payment screen or
 * back to pick a new delivery date. If the cart is not ready at creation, control passes to the
 * main action and no view is set up.
 */
package com.quavovex.ecommerce.monange.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.Store;
import com.quavovex.ecommerce.monange.fonts.OmnesBoldButton;
import com.quavovex.ecommerce.monange.fonts.OmnesBoldCheckBox;
import com.quavovex.ecommerce.monange.service.common.PrestashopCartRequest;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopCreateOrUpdate;
import com.quavovex.ecommerce.util.UtilAnge;
import com.quavovex.ecommerce.util.UtilUiAnge;

import java.util.concurrent.TimeUnit;

public class PaymentActivity extends AppCompatActivity {

    private static String TAG = "PaymentActivity";

    private SharedPreferences sharedPref;

    private View paymentForm;
    private View mProgressView;
    private TextView paymentStoreName;
    private TextView paymentStoreAddress;

    private static final String[] FIELDS =
            {"id", "opening_ranges"};

    private EditText orderComment;
    private EditText promoCode;
    private TextView totalAmoutToPay;
    /**
     * Read from the launching intent and false when there are no extras; it decides whether
     * showCart deducts loyaltyValue, and it is forwarded to the payment screen.
     */
    private boolean useFidelityBonus;
    private OmnesBoldCheckBox useMyBonus;
    /**
     * Total due before any loyalty deduction, set by showCart; the bonus checkbox listener reads
     * it, so it relies on showCart having run in onCreate.
     */
    private float amount;
    /**
     * Loyalty credit in money taken from the intent extras; it stays 0 when no extras were passed.
     */
    private float loyaltyValue = 0;
    private TextView refreshFidelityButton;
    private TextView updateFidelityButton;
    private LinearLayout updateFidelityLayout;

    private View mActionBarView;
    /**
     * Gives the anonymous listeners and the inner request task a Context reference to this
     * activity; it is set before any listener can fire.
     */
    private PaymentActivity _self;
    private PrestashopCartRequest mCartTask = null;

    private boolean saveMyCbOption = false;
    /**
     * Sent as the promoCode extra only when it is non-empty.
     */
    private String specialPromoCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        // When the cart singleton is not ready, the rest of the setup below is skipped and the
        // main action takes over.
        if (!Cart.getInstance().isCartReady()) {
            MainActivity.mainAction(this, "");
        } else {
            sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            mActionBarView = getLayoutInflater().inflate(R.layout.actionbar_ecommerce, null);
            UtilUiAnge.setCustomActionBar(getActionBar(), getSupportActionBar(), mActionBarView,
                    true, false, true, false,
                    sharedPref, this);
            UtilUiAnge.setActiveTab(mActionBarView, "cart");

            paymentStoreName = (TextView) findViewById(R.id.deliveryStoreName);
            paymentStoreAddress = (TextView) findViewById(R.id.deliveryStoreAddress);
            paymentStoreName.setText(sharedPref.getString(getString(R.string.app_user_shop_name), ""));
            paymentStoreAddress.setText(sharedPref.getString("withdrawal_address", ""));


            Bundle extras = this.getIntent().getExtras();
            // Without extras both the bonus flag and loyaltyValue keep their defaults, false and
            // 0.
            if (extras != null) {
                useFidelityBonus = extras.getBoolean("useFidelityBonus");
                loyaltyValue = extras.getFloat("loyaltyValue");
            }
            useMyBonus = (OmnesBoldCheckBox) findViewById(R.id.useMyBonus);
            // The checkbox stays hidden, but its checked state mirrors the intent flag so its
            // listener starts from the same choice as showCart.
            useMyBonus.setVisibility(View.GONE);
            useMyBonus.setChecked(useFidelityBonus);

            paymentForm = (ScrollView) findViewById(R.id.paymentForm);
            mProgressView = (RelativeLayout) findViewById(R.id.payment_progress);
            orderComment = (EditText) findViewById(R.id.orderComment);
            OmnesBoldButton saveMyPromoCode = (OmnesBoldButton) findViewById(R.id.saveMyPromoCode);
            saveMyPromoCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveMyPromoCode();
                }
            });

            _self = this;

            totalAmoutToPay = (TextView) findViewById(R.id.totalAmoutToPay);
            OmnesBoldButton pay_my_order = (OmnesBoldButton) findViewById(R.id.pay_my_order);
            pay_my_order.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The comment is written to the cart before the connectivity check, so it
                    // stays on the singleton even when offline and no request is sent.
                    Cart.getInstance().setCartMessage(orderComment.getText().toString());

                    ConnectivityManager connMgr = (ConnectivityManager)
                            getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        // The progress view stays up on the success path, because onPostExecute
                        // then leaves this screen; it is hidden again only when the response is
                        // not XML.
                        showProgress(true);
                        PrestashopUpdateCartCommentTask updateCartComment = new PrestashopUpdateCartCommentTask(getString(R.string.prestashop_url),
                                getString(R.string.prestashop_apikey));
                        updateCartComment.execute("");

                    } else {
                        showProgress(false);
                        Toast.makeText(_self, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    }
                }
            });

            useMyBonus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The discount is capped at amount so the total cannot go below zero: with
                    // amount 12.50 and loyaltyValue 20, the discount becomes 12.50 and the total
                    // shows 0. Neither branch shows the pre-discount price that showCart adds when
                    // the order has a discount.
                    if (useMyBonus.isChecked()) {
                        float discount = loyaltyValue;
                        if (loyaltyValue > amount) {
                            discount = amount;
                        }
                        totalAmoutToPay.setText(TextUtils.concat(Html.fromHtml(_self.getString(R.string.cart_total_uppercase)), " ",
                                UtilAnge.getSpannedPriceWithColor(amount - discount, Color.BLACK)
                        ));
                    } else {
                        totalAmoutToPay.setText(TextUtils.concat(Html.fromHtml(_self.getString(R.string.cart_total_uppercase)), " ",
                                UtilAnge.getSpannedPriceWithColor(amount, Color.BLACK)
                        ));
                    }

                }
            });

            // The bakery view is filled in only when a current store can be resolved.
            if (PrestashopStoresSharedRequest.getCurrentStore(_self) != null) {
                UtilUiAnge.initBakeryView(this, PrestashopStoresSharedRequest.getCurrentStore(_self), false);
            }
            // Must run after totalAmoutToPay and _self are assigned, since showCart writes the
            // total through both.
            showCart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the action bar cart button each time the screen returns to the foreground.
        UtilUiAnge.updateCartButton(mActionBarView, sharedPref, this);
    }

    @Override
    public void onBackPressed() {
        // Back goes to MainEcommerceActivity with CLEAR_TOP, so any activities above an existing
        // instance of it are cleared. This replaces the default back behaviour, which super is
        // never called for.
        Intent mainActivityIntent = new Intent(this, MainEcommerceActivity.class);
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(mainActivityIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_payment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    public void saveMyPromoCode() {

    }


    public void doPayment() {
        // Opens the payment screen with the same bonus choice and saveCb fixed to false; CLEAR_TOP
        // removes activities above an existing instance of it.
        Intent singleOrderIntent = new Intent(this, PaylineActivity.class);
        singleOrderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        singleOrderIntent.putExtra("useFidelityBonus", useFidelityBonus);
        singleOrderIntent.putExtra("saveCb", false);
        if (!UtilAnge.isEmpty(specialPromoCode)) {
            singleOrderIntent.putExtra("promoCode", specialPromoCode);
        }
        singleOrderIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(singleOrderIntent);
    }

    public void doChooseNewDeliveryDate() {
        Intent mapIntent = null;
        // Delivery mode reopens DeliveryTourActivity and any other mode reopens
        // TakeAndLeaveActivity; both receive toPage 2.
        if (Cart.getInstance().getDeliveryMode() == WayOfConsumingActivity.WOC_DELIVERY) {
            mapIntent = new Intent(this, DeliveryTourActivity.class);
            mapIntent.putExtra("toPage", 2);
        } else {
            mapIntent = new Intent(this, TakeAndLeaveActivity.class);
            mapIntent.putExtra("toPage", 2);
        }
        startActivity(mapIntent);
    }


    /**
     * Update the displayed information
     */
    private void showCart() {
        // Shipping fees count toward the amount only in delivery mode.
        if (Cart.getInstance().getDeliveryMode() == WayOfConsumingActivity.WOC_DELIVERY) {
            //collect from delivery tour option
            amount = Cart.getInstance().getOrderTotal() + Cart.getInstance().getOrderShippingFees();
        } else {
            amount = Cart.getInstance().getOrderTotal();
        }

        // Math.abs makes the stored sign of the discount irrelevant. When the discount is
        // non-zero, the pre-discount price amount + orderDiscount is rendered first with
        // getSpannedBadPriceWithColor. For example, total 18 and discount -2 show 20 followed by
        // 18.
        float orderDiscount = Math.abs(Cart.getInstance().getOrderDiscount());

        totalAmoutToPay.setText(TextUtils.concat(Html.fromHtml(_self.getString(R.string.cart_total_uppercase)), " ",
                (orderDiscount != 0 ? UtilAnge.getSpannedBadPriceWithColor(amount + orderDiscount, Color.BLACK) : ""),
                (orderDiscount != 0 ? " " : ""),
                UtilAnge.getSpannedPriceWithColor(amount, Color.BLACK)
        ));

        if (useFidelityBonus) {
            // The loyalty value used is capped at amount. The text is replaced only when that cap
            // actually lowers the total, and the old price shown is still amount + orderDiscount.
            // Example: amount 18, discount 2 and loyalty 5 give 20 followed by 13. With
            // loyaltyValue 0, the text from above stays.
            float loyaltyValueUsed = loyaltyValue;
            if (loyaltyValue > amount) {
                loyaltyValueUsed = amount;
            }
            if (amount != (amount - loyaltyValueUsed)) {
                totalAmoutToPay.setText(TextUtils.concat(Html.fromHtml(_self.getString(R.string.cart_total_uppercase)), " ",
                        UtilAnge.getSpannedBadPriceWithColor(amount + orderDiscount,
                                _self.getResources().getColor(R.color.angeBlackColor)),
                        " ",
                        UtilAnge.getSpannedPriceWithColor(amount - loyaltyValueUsed,
                                _self.getResources().getColor(R.color.angeBlackColor))
                ));
            }
        }

        LinearLayout cartLoyaltyPointsLayout = (LinearLayout) findViewById(R.id.cartLoyaltyPoints);
        // The points block appears only for a positive count; exactly 1 uses the singular label
        // and anything above 1 uses the plural one.
        if (Cart.getInstance().getLoyaltyPoints() > 0) {
            TextView loyaltyPointsInfos = (TextView) findViewById(R.id.loyaltyCartPoint);
            TextView loyaltyPointName = (TextView) findViewById(R.id.loyaltyPointText);
            loyaltyPointsInfos.setText(String.valueOf(Cart.getInstance().getLoyaltyPoints()));
            if (Cart.getInstance().getLoyaltyPoints() > 1) {
                loyaltyPointName.setText(getString(R.string.loyalty_points_cumulated));
            } else {
                loyaltyPointName.setText(getString(R.string.loyalty_point_cumulated));
            }
            cartLoyaltyPointsLayout.setVisibility(View.VISIBLE);
        } else {
            cartLoyaltyPointsLayout.setVisibility(View.GONE);
        }
    }

    public void showProgress(final boolean show) {
        // From API 13 the form and progress view cross-fade. Visibility is set both before the
        // animation and in onAnimationEnd, so the final state holds once the fade finishes. Older
        // versions only toggle visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            paymentForm.setVisibility(show ? View.GONE : View.VISIBLE);
            paymentForm.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    paymentForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE
                            : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            paymentForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Sends the Cart singleton to the "carts" service as a "cart" entity so the updated order
     * comment reaches the server.
     */
    private class PrestashopUpdateCartCommentTask extends
            PrestashopCreateOrUpdate {

        public PrestashopUpdateCartCommentTask(String url, String apiKey) {
            super(url, false, apiKey, Cart.getInstance());
            setServiceName("carts");
            setEntityName("cart");
        }

        @Override
        protected void readBlankSchema() {
            // Uses the cart's blank schema as the XML template the base request fills in.
            this.xmlSchema = Cart.getBlankSchema();
        }

        @Override
        protected void onPostExecute(final String lIdOrResponse) {
            // Only a response starting with an XML declaration continues the flow. Any other
            // response, empty included, shows the form again.
            if (UtilAnge.isNotEmpty(lIdOrResponse)
                    && lIdOrResponse.startsWith("<?xml")) {
                Store currentStore = PrestashopStoresSharedRequest.getCurrentStore(_self);
                // delai is the delivery time minus the server time, in milliseconds. A missing
                // delivery date counts as 0, which makes delai negative and leads to choosing a
                // new date.
                long delai = (Cart.getInstance().getDeliveryDate() != null ? Cart.getInstance().getDeliveryDate().getTime() : 0) - getServerDateTime().getTime().getTime();
                // The lead time is the larger of the store minimum and the cart preparation time,
                // and toMinutes truncates before a strict comparison. Example: delivery 90 minutes
                // after server time, store minimum 30 and cart preparation 45 give a threshold of
                // 45; since 90 > 45, the store opening check runs. Exactly 45 minutes would go to
                // choosing a new date.
                if (TimeUnit.MILLISECONDS.toMinutes(delai) > ((currentStore.getMinimumPreparingTime() > Cart.getInstance().getPreparationTime()) ? currentStore.getMinimumPreparingTime() : Cart.getInstance().getPreparationTime())) {
                    // The delivery time is far enough ahead, but payment continues only if the
                    // store is open for that date; otherwise the user picks another date.
                    if (currentStore.isStoreOpenedForDeliveryDate(Cart.getInstance().getDeliveryDate())) {
                        doPayment();
                    } else {
                        doChooseNewDeliveryDate();
                    }
                } else {
                    doChooseNewDeliveryDate();
                }
            } else {
                showProgress(false);
            }
        }
    }

}
