/*
 * Displays the shared Cart singleton, keeps it in step with the shop web service and decides when
 * checkout may start. At creation, and whenever the user asks for a refresh,
 * PrestashopUpdateCartTask sends the cart. Its result starts PrestashopCustomerRequest, which
 * loads the customer; when that customer has a loyalty card, doCheckFidelityValidity fills in the
 * bonus controls. The pay button runs local amount checks first, then PrestashopCheckPlanning
 * reloads the store and either calls processPayment or sends the user back to choose another date
 * or tour. mCartTask holds the running cart task, and showProgress swaps the spinner and the cart
 * views around each request.
 */
package com.quavovex.ecommerce.monange.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.adapter.ProductCartAdapter;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.CartRow;
import com.quavovex.ecommerce.monange.bean.Customer;
import com.quavovex.ecommerce.monange.bean.Product;
import com.quavovex.ecommerce.monange.bean.Shop;
import com.quavovex.ecommerce.monange.bean.Store;
import com.quavovex.ecommerce.monange.bean.StorePlanningDay;
import com.quavovex.ecommerce.monange.bean.Tour;
import com.quavovex.ecommerce.monange.fonts.OmnesBoldButton;
import com.quavovex.ecommerce.monange.fonts.OmnesBoldCheckBox;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopCreateOrUpdate;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopRead;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopReadFilter;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopRequester;
import com.quavovex.ecommerce.monange.view.ProductCartView;
import com.quavovex.ecommerce.util.UtilAnge;
import com.quavovex.ecommerce.util.UtilUiAnge;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class CartActivity extends AppCompatActivity {
    private static String TAG = "CartActivity";

    /**
     * Checked by the pay button. Because it starts false, paying before the first sync result
     * shows the unavailable-products dialog. PrestashopUpdateCartTask.onPostExecute sets it to
     * true at the start of every result it handles.
     */
    public boolean allProductIsOK;
    private View mProgressView;
    private LinearLayout productDetailsView;
    /**
     * The activity itself, assigned in onCreate. Anonymous listeners and dialog builders use it
     * because inside them "this" is the listener. It is null before onCreate runs.
     */
    private CartActivity _self;
    /**
     * The running cart sync, or null when none is running. doEmptyCart and
     * doRemoveUnavailablesFromCart do nothing while it is set. Only
     * PrestashopUpdateCartTask.onPostExecute sets it back to null.
     */
    public PrestashopRequester mCartTask = null;
    /**
     * Set after the first successful cart sync. onResume re-renders only once it is true, so a
     * resumed screen never draws a cart that has not been through a sync.
     */
    private boolean optimisationFinished = false;
    /**
     * True from setCartModified until the next successful sync. onBackPressed starts a new sync
     * while it is set.
     */
    private boolean cartModified = false;
    @SuppressWarnings("FieldCanBeLocal")
    private long lDeliveryDate;
    /**
     * Calendar holding the same instant as lDeliveryDate. PrestashopCheckPlanning uses it to find
     * the planning day and to pass the date to processPayment.
     */
    private Calendar selectedDeliveryDate;
    private ListView productsCartListView;
    private TextView cartTotal;
    private TextView cartDiscount;
    private TextView cartShippingFees;
    private TextView specialOrderText;
    private RelativeLayout specialOrderTextLayer;
    private TextView cartError;
    private TextView cartEmpty;
    private LinearLayout cartTotalsLayout;
    private LinearLayout cartActionsLayout;
    private LinearLayout layoutSeparator;
    private Button refreshCartButton;
    private Button payOrderButton;
    private Button modifyButton;
    private TextView modifyText;
    private ImageView modifyImage;
    /**
     * Current store. onCreate sets it from the shared store, and PrestashopCheckPlanning replaces
     * it with the freshly read store. While it is null, renderCart leaves the preparation text as
     * it is.
     */
    private Store bakery;
    private TextView preparationText;

    /**
     * Shop id from preferences, 0 when absent. It filters the store read in
     * PrestashopCheckPlanning and is set on the rebuilt cart in toCartBean.
     */
    private long idShop;
    private ArrayList<CartRow> cartRowsWaitingToBeAdded;
    private ArrayList<CartRow> productRuleGroupRows;
    private SharedPreferences sharedPref;
    private View mActionBarView;
    private LinearLayout bonusLayout;
    private OmnesBoldCheckBox useMyBonusCheck;
    private TextView bonusText;
    /**
     * Bonus amount parsed from the loyalty card reply. processPayment passes it as the
     * "loyaltyValue" extra. If parsing fails it keeps its previous value, which starts at 0.
     */
    private float loyaltyValue= 0f;
    private ViewGroup loyaltyValidate;
    private Button mValidateCardButton;
    private Button mValidateRefreshCardButton;
    /**
     * Set by PrestashopCustomerRequest after a sync. doCheckFidelityValidity, askValidateFidelity
     * and doValidateFidelity read it without a null check.
     */
    private Customer customer;

    public CartActivity() {
        cartRowsWaitingToBeAdded = new ArrayList<CartRow>();
        productRuleGroupRows = new ArrayList<CartRow>();
    }

    /**
     * Binds the views and reads the shop id and delivery date from preferences. It then wires the
     * buttons, shows any payment error passed in the intent extras and starts the first cart sync.
     * The bonus and validation panels are hidden at the end, so only doCheckFidelityValidity can
     * make them appear.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        mProgressView = findViewById(R.id.search_product_progress);
        productDetailsView = (LinearLayout) findViewById(R.id.productDetailsView);
        sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        LayoutInflater inflator = getLayoutInflater();
        mActionBarView = inflator.inflate(R.layout.actionbar_ecommerce, null);
        this.idShop = sharedPref.getLong(getString(R.string.app_user_shop), 0);
        UtilUiAnge.setCustomActionBar(getActionBar(), getSupportActionBar(), mActionBarView, true, false, true, true, sharedPref, this);
        UtilUiAnge.setActiveTab(mActionBarView, "cart");
        _self = this;
        productsCartListView = (ListView) findViewById(R.id.listCartProducts);
        cartTotal = (TextView) findViewById(R.id.cartTotal);
        cartDiscount = (TextView) findViewById(R.id.cartDiscount);
        cartShippingFees = (TextView) findViewById(R.id.cartShippingFees);
        specialOrderTextLayer = (RelativeLayout)findViewById(R.id.specialOrderTextLayer);
        specialOrderText = (TextView) findViewById(R.id.specialOrderText);
        cartEmpty = (TextView) findViewById(R.id.no_product_in_cart);
        cartTotalsLayout = (LinearLayout) findViewById(R.id.cartTotalsLayout);
        cartActionsLayout = (LinearLayout) findViewById(R.id.cartActionsLayout);
        layoutSeparator = (LinearLayout) findViewById(R.id.layoutSeparator);
        modifyText = (TextView) findViewById(R.id.modify_my_order_text);
        modifyImage = (ImageView) findViewById(R.id.modify_my_order_image);
        modifyButton = (Button) findViewById(R.id.modify_my_order_button);
        preparationText = (TextView) findViewById(R.id.preparation_time_text);
        sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // An absent key gives 0, which puts selectedDeliveryDate at the epoch.
        lDeliveryDate = sharedPref.getLong("deliveryDate", 0);
        selectedDeliveryDate = Calendar.getInstance();
        selectedDeliveryDate.setTimeInMillis(lDeliveryDate);

        payOrderButton = (OmnesBoldButton) findViewById(R.id.pay_my_order_button);
        payOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unavailable rows block payment. The positive choice prunes them and resyncs; the
                // negative choice closes the dialog and leaves the cart for the user to edit.
                if (!allProductIsOK) {
                    new AlertDialog.Builder(_self)
                            .setTitle(CartActivity.this.getString(R.string.unavailable_products))
                            .setMessage(CartActivity.this.getString(R.string.warn_unavailable_product))
                            .setPositiveButton(R.string.remove_unavailable_product, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    doRemoveUnavailablesFromCart();
                                }
                            }).setNegativeButton(R.string.change_my_cart, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // nothing
                        }
                    }).create().show();

                } else {
                    // Reads the shared current store again rather than the field, so the minimum
                    // amount comes from whatever store is stored right now.
                    Store bakery = PrestashopStoresSharedRequest.getCurrentStore(_self);
                    // Vérification du montant minimum de la boutique
                    if (Cart.getInstance().getDeliveryMode() == WayOfConsumingActivity.WOC_DELIVERY) {
                        if (bakery != null && Cart.getInstance().getOrderTotal() < bakery.getMinDeliveryAmount()) {
                            new AlertDialog.Builder(_self)
                                    .setMessage(getString(R.string.warn_price_incorrect_inf, bakery.getMinDeliveryAmount()))
                                    .setNeutralButton("OK", null).show();
                            return;
                        }
                    } else {
                        if (Cart.getInstance().getOrderTotal() < 0.5){
                            new AlertDialog.Builder(_self)
                                    .setMessage(getString(R.string.warn_price_incorrect_inf, 0.50f))
                                    .setNeutralButton("OK", null).show();
                            return;
                        }
                    }
                    // Vérification du montant maximum
                    if (Cart.getInstance().getOrderTotal() > 250) {
                        new AlertDialog.Builder(_self)
                                .setMessage(getString(R.string.warn_price_incorrect_supp))
                                .setNeutralButton("OK", null).show();
                        return;
                    }
                    // Progress is shown before the connectivity check, so the offline branch must
                    // hide it again.
                    showProgress(true);
                    // Vérification de la connectivité internet
                    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        // On vérifie si la boutique est encore ouverte... et si c'est possible de livrer, le cas échéant
                        new PrestashopCheckPlanning(getString(R.string.prestashop_url), true, getString(R.string.prestashop_apikey)).execute("");
                    } else {
                        showProgress(false);
                        Toast.makeText(_self, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        ((ImageButton)findViewById(R.id.button_loyalty)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long loyaltyCardNumber  = sharedPref.getLong(getString(R.string.app_user_loyalty_card), 0);
                if(loyaltyCardNumber == 0){
                    new AlertDialog.Builder(_self).setTitle("Votre carte de fidélité").setMessage("Avez-vous une carte de fidélité ?")
                            .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    new AlertDialog.Builder(_self).setTitle("Carte de fidélité non renseigné").setMessage("Voulez-vous la renseigner afin de bénéficier du bonus de point sur votre commande?")
                                            .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    Intent profileIntent = new Intent(_self , ProfileActivity.class);
                                                    profileIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                    startActivity(profileIntent);
                                                }
                                            })
                                            .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            }).create().show();
                                }
                            })
                            .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    new AlertDialog.Builder(_self).setTitle("Carte de fidélité non renseigné").setMessage("Voulez-vous une carte de fidélité afin de bénéficier de remise sur vos prochaines commandes ?")
                                            .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // The card product is added to the local cart first,
                                                    // then the whole cart is sent. This path does not
                                                    // check connectivity or show progress, unlike
                                                    // syncOnlineAndOptimizeCart.
                                                    Cart.getInstance().addProduct(Product.getFidelityCardProduct());
                                                    mCartTask = new PrestashopUpdateCartTask(getString(R.string.prestashop_url), getString(R.string.prestashop_apikey));
                                                    mCartTask.execute("");
                                                }
                                            })
                                            .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            }).create().show();
                                }
                            }).create().show();
                }
            }
        });

        TextView removeLink = (TextView) findViewById(R.id.emptyCart);
        removeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doEmptyCart();
            }
        });
        // Hidden until setCartModified shows it in place of the pay button.
        refreshCartButton = (Button) findViewById(R.id.updateCart);
        refreshCartButton.setVisibility(View.GONE);
        refreshCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any payment error shown earlier before resyncing.
                cartError.setVisibility(View.GONE);
                syncOnlineAndOptimizeCart();
            }
        });
        // A stored current store fills the bakery header and the field that renderCart uses for
        // the preparation time.
        if(PrestashopStoresSharedRequest.getCurrentStore(_self) != null){
            UtilUiAnge.initBakeryView(this, PrestashopStoresSharedRequest.getCurrentStore(_self));
            bakery = PrestashopStoresSharedRequest.getCurrentStore(_self);
        }

        // The delivery mode is read once at creation. The header shows delivery or take-away
        // visuals, and the preparation time is visible only for take-away.
        if (Cart.getInstance().getDeliveryMode() == WayOfConsumingActivity.WOC_DELIVERY) {
            modifyText.setText(R.string.cart_do_deliver);
            modifyImage.setImageResource(R.drawable.livraison_boulangerie_500x195px);
            preparationText.setVisibility(View.GONE);
        } else {
            modifyText.setText(R.string.cart_do_takeway);
            modifyImage.setImageResource(R.drawable.click_and_collect_500x324px_trans);
            preparationText.setVisibility(View.VISIBLE);
        }

        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToWoc();
            }
        });

        // Starts hidden and unchecked; only doCheckFidelityValidity shows it. Its checked state is
        // sent as "useFidelityBonus" by processPayment.
        useMyBonusCheck = (OmnesBoldCheckBox) findViewById(R.id.useMyBonus);
        useMyBonusCheck.setVisibility(View.GONE);
        useMyBonusCheck.setChecked(false);

        bonusLayout = (LinearLayout) findViewById(R.id.bonusLayout);
        bonusText = (TextView) findViewById(R.id.bonusText);
        bonusText.setVisibility(View.GONE);

        loyaltyValidate = (ViewGroup) findViewById(R.id.loyalty_validate);
        mValidateCardButton = (Button)findViewById(R.id.validate_card_button);
        mValidateRefreshCardButton = (Button)findViewById(R.id.validate_refresh_card_button);
        loyaltyValidate.setVisibility(View.INVISIBLE);

        mValidateCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askValidateFidelity();
            }
        });

        mValidateRefreshCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCheckFidelityValidity();
            }
        });

        // Bound after the refresh listener that reads it. That listener only uses it on click,
        // once onCreate has returned.
        cartError = (TextView) findViewById(R.id.cartError);

        // Vérification présence d'une erreur du paiement Payline
        if (getIntent().getExtras() != null) {
            // Payment screens return here with a return code extra. Any code other than the single
            // value compared below shows the refused-payment text with the code appended.
            String returnCode = getIntent().getExtras().getString("paylineReturnCode");
            // Affichage de l'erreur si le code est différent de "02319"
            if (!returnCode.equals("02319")) {
                cartError.setText(getString(R.string.error_refused_payment) + " - " + returnCode);
                cartError.setVisibility(View.VISIBLE);
            }
        }
        // First sync. Rendering happens in the task's onPostExecute, not here.
        syncOnlineAndOptimizeCart();

        UtilUiAnge.updateCartButton(mActionBarView, sharedPref, this);

        // Both loyalty panels stay hidden until the customer and card checks that follow the first
        // sync.
        this.bonusLayout.setVisibility(View.GONE);
        this.loyaltyValidate.setVisibility(View.GONE);
    }

    /**
     * After a sync has completed, returning to this screen redraws it from the Cart singleton, so
     * changes made on other screens show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (optimisationFinished) {
            renderCart();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cart, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts PrestashopUpdateCartTask only when a network is connected, and keeps it in mCartTask.
     * Offline it shows a toast and leaves the progress state unchanged.
     */
    public void syncOnlineAndOptimizeCart() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            showProgress(true);
            mCartTask = new PrestashopUpdateCartTask(getString(R.string.prestashop_url), getString(R.string.prestashop_apikey));
            mCartTask.execute("");
        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Re-renders, then replaces the pay button with the refresh button, so the user must resync
     * before paying.
     */
    public void setCartModified() {
        renderCart();
        refreshCartButton.setVisibility(View.VISIBLE);
        payOrderButton.setVisibility(View.GONE);
        cartModified = true;
    }

    /**
     * Restores the pay button and clears the modified flag. PrestashopUpdateCartTask calls it
     * after a successful save.
     */
    public void setCartSynchronised() {
        refreshCartButton.setVisibility(View.GONE);
        payOrderButton.setVisibility(View.VISIBLE);
        cartModified = false;
    }

    /**
     * Fetches the customer's card from the Fidelity read operation using the card number and
     * customer id. It reads "current_bonus" and "qualifiee" from the "card" object. A qualified
     * card (value 1) shows the bonus panel with the checkbox enabled and checked; any other value
     * shows the validate panel instead. A missing card object, or an I/O or JSON failure, leaves
     * the loyalty views unchanged.
     */
    private void doCheckFidelityValidity() {
        JSONObject cardObject;
        try {
            cardObject = UtilAnge.getJSONObjectFromURL("https://" + getString(R.string.prestashop_url) + "/index.php?controller=Fidelity&op=read&loyalty_card_number=" + customer.getLoyaltyCardNumber() + "&id_customer="+customer.getId()+ "&ajax=true");
            if (cardObject != null && cardObject.has("card") && cardObject.getJSONObject("card") != null) {
                try {
                    // A non-numeric bonus keeps the previous loyaltyValue, and that value is still
                    // written into the bonus text below.
                    loyaltyValue = Float.parseFloat(cardObject.getJSONObject("card").getString("current_bonus"));
                } catch(NumberFormatException nfe) {
                }
                bonusText.setText(TextUtils.concat(_self.getString(R.string.use_my_bonus) + " ", UtilAnge.getSpannedPriceWithColor(loyaltyValue, getResources().getColor(R.color.angeOrangeColor))));
                // If "qualifiee" is missing, getInt throws, and the catch skips all visibility
                // changes even though the bonus text has already been set.
                boolean qualifiee = cardObject.getJSONObject("card").getInt("qualifiee") == 1;
                if (!qualifiee) {
                    loyaltyValidate.setVisibility(View.VISIBLE);
                    bonusLayout.setVisibility(View.GONE);
                } else {
                    loyaltyValidate.setVisibility(View.GONE);
                    bonusLayout.setVisibility(View.VISIBLE);
                    useMyBonusCheck.setEnabled(true);
                    useMyBonusCheck.setChecked(true);
                }
                useMyBonusCheck.setVisibility(View.VISIBLE);
                bonusText.setVisibility(View.VISIBLE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the profile's mobile number in the confirmation message before doValidateFidelity
     * registers the card with it.
     */
    private void askValidateFidelity(){
        new AlertDialog.Builder(this).setTitle(R.string.validate_loyalty_title).setMessage(String.format(getResources().getString(R.string.validate_loyalty_msg),
                "" + customer.getAddress().getPhoneMobile()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doValidateFidelity();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create().show();
    }

    /**
     * Posts the mobile number and card number to the Fidelity register operation. Success requires
     * ApiReturn.code to equal "OK" exactly, and then the card is checked again so the bonus panel
     * updates. Any other reply uses ApiReturn.message, translated by getErrorMessage. A missing
     * reply or any exception falls back to the generic error text.
     */
    private void doValidateFidelity() {
        boolean success = false;
        String errorMessage = null;
        showProgress(true);
        try {
            HashMap<String, String> args = new HashMap<>();
            args.put("mobile", customer.getAddress().getPhoneMobile());
            args.put("loyalty_card_number", "" + customer.getLoyaltyCardNumber());
            JSONObject result = UtilAnge.postJSONObjectFromURL("https://" + getString(R.string.prestashop_url) + "/index.php?controller=Fidelity&op=register&ajax=true", args);
            // Each key is tested before it is read, so a reply without ApiReturn or without a code
            // counts as a failure instead of throwing.
            if(result != null && result.has("ApiReturn")
                    && result.getJSONObject("ApiReturn").has("code")
                    && "OK".equals(result.getJSONObject("ApiReturn").getString("code"))) {
                success = true;
                doCheckFidelityValidity();
            } else {
                if(result != null && result.has("ApiReturn") && result.getJSONObject("ApiReturn") != null) {
                    errorMessage = result.getJSONObject("ApiReturn").getString("message");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage() );
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage() );
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage() );
        }
        showProgress(false);
        if (success) {
            new AlertDialog.Builder(this).setTitle(R.string.success_validate_loyalty_title)
                    .setMessage(R.string.success_validate_loyalty_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Nothing..
                        }
                    })
                    .create().show();
        } else {
            showProgress(false);
            if (errorMessage != null) {
                new AlertDialog.Builder(this).setTitle(R.string.error_validate_loyalty_title)
                        .setMessage(getErrorMessage(errorMessage))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Nothing..
                            }
                        })
                        .create().show();
            } else {
                new AlertDialog.Builder(this).setTitle(R.string.error_validate_loyalty_title)
                        .setMessage(R.string.error_validate_loyalty_text)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Nothing..
                            }
                        })
                        .create().show();
            }
        }
    }

    /**
     * Maps the known English server messages to French texts for the user. Matching is exact and
     * case-sensitive. Any other wording, including a small change to a known message, is shown
     * unchanged through the default branch.
     */
    private static String getErrorMessage(String errorMessage) {
        switch(errorMessage) {
            case "Invalid mobile number":
                return "Le numéro de téléphone de votre profil est incorrect.";
            case "Invalid email format":
                return "L'email de votre profil est incorrect.";
            case "zipcode is empty":
                return "La ville ou le code postal renseigné sur votre profil est incorrect.";
            case "Member exists":
                return "Une carte de fidélité existe déjà.";
            case "Invalid internal ref":
                return "La référence interne est incorrecte.";
            case "password is empty":
                return "Le mot de passe renseigné sur votre profil est incorrect.";
            case "firstname: Only letters and white space allowed":
                return "Le nom renseigné sur votre profil est incorrect.";
            case "lastname: Only letters and white space allowed":
                return "Le prénom renseigné sur votre profil est incorrect.";
            case "birthday is not a valid date":
                return "Votre date de naissance est invalide.";
            default:
                return errorMessage;
        }
    }

    /**
     * Rebuilds the list adapter and every total label from the Cart singleton. It makes no network
     * call and can be called repeatedly, for example by onResume and setCartModified.
     */
    public void renderCart() {
        productsCartListView.setAdapter(new ProductCartAdapter(_self, lDeliveryDate));

        float totalAmount;
        // En livraison, les frais de port sont ajoutés au total

        if (Cart.getInstance().getDeliveryMode() == WayOfConsumingActivity.WOC_DELIVERY) {
            totalAmount = Cart.getInstance().getOrderTotal() + Cart.getInstance().getOrderShippingFees();
        } else {
            totalAmount = Cart.getInstance().getOrderTotal();
        }

        float discountAmount = Cart.getInstance().getOrderDiscount();
        // The discount is displayed as a positive amount whatever sign it is stored with. When it
        // is nonzero, the total plus the discount is shown as the "bad price" before the real
        // total. Example: total 23 and discount -5 shows 28, then 23.
        discountAmount = Math.abs(discountAmount);
        cartTotal.setText(TextUtils.concat(Html.fromHtml(_self.getString(R.string.cart_total_uppercase)), " ",
                (discountAmount != 0 ? UtilAnge.getSpannedBadPriceWithColor(totalAmount + discountAmount, Color.BLACK) : ""),
                (discountAmount != 0 ? " " : ""),
                UtilAnge.getSpannedPriceWithColor(totalAmount, Color.BLACK)));
        cartTotal.setVisibility(View.VISIBLE);

        LinearLayout loyaltyPoints = (LinearLayout) findViewById(R.id.cartLoyaltyPoints);
        // Exactly one point uses the singular string and more than one the plural. Zero or a
        // negative value hides the whole row.
        if (Cart.getInstance().getLoyaltyPoints()>0) {
            TextView loyaltyCartPoints = (TextView) findViewById(R.id.loyaltyCartPoint);
            TextView loyaltyCartPointsText = (TextView) findViewById(R.id.loyaltyPointText);
            loyaltyCartPoints.setText(String.valueOf(Cart.getInstance().getLoyaltyPoints()));
            if (Cart.getInstance().getLoyaltyPoints()>1) {
                loyaltyCartPointsText.setText(getString(R.string.loyalty_points_cumulated));
            } else {
                loyaltyCartPointsText.setText(getString(R.string.loyalty_point_cumulated));
            }
            loyaltyPoints.setVisibility(View.VISIBLE);
        } else {
            loyaltyPoints.setVisibility(View.GONE);
        }

        if (discountAmount != 0) {
            cartDiscount.setText(TextUtils.concat(Html.fromHtml(_self.getString(R.string.discount_uppercase)), " ", UtilAnge.getSpannedPriceWithColor(discountAmount, getResources().getColor(R.color.angeOrangeColor))));
            cartDiscount.setVisibility(View.VISIBLE);
        } else {
            cartDiscount.setVisibility(View.GONE);
        }
        if (Cart.getInstance().getOrderShippingFees() > 0) {
            cartShippingFees.setText(TextUtils.concat(Html.fromHtml(_self.getString(R.string.discount_shippingfees)), " ", UtilAnge.getSpannedPriceWithColor(Cart.getInstance().getOrderShippingFees(), Color.BLACK)));
            cartShippingFees.setVisibility(View.VISIBLE);
        } else {
            cartShippingFees.setVisibility(View.GONE);
        }

        // A null instruction leaves the view as it already was. A color of 0 keeps the view's
        // current color. The single-line, selected marquee with a repeat limit of -1 scrolls long
        // text without end.
        if(Cart.getInstance().getSpecialOrderInstruction() != null){
            specialOrderText.setText(Cart.getInstance().getSpecialOrderInstruction());
            if(Cart.getInstance().getSpecialOrderInstructionBgColor() != 0){
                specialOrderTextLayer.setBackgroundColor(Cart.getInstance().getSpecialOrderInstructionBgColor());
            }
            if(Cart.getInstance().getSpecialOrderInstructionTextColor() != 0){
                specialOrderText.setTextColor(Cart.getInstance().getSpecialOrderInstructionTextColor());
            }
            specialOrderText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            specialOrderText.setFocusableInTouchMode(true);
            specialOrderText.setFreezesText(true);
            specialOrderText.setSingleLine(true);
            specialOrderText.setMarqueeRepeatLimit(-1);
            specialOrderText.setFocusable(true);
            specialOrderText.setSelected(true);
            specialOrderText.setHorizontallyScrolling(true);
        }

        useMyBonusCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        if(this.bakery != null) {
            int prepTime;
            // Shows the larger of the store minimum and the cart's own preparation time. For
            // example, store 30 and cart 45 shows "45 mins". PrestashopCheckPlanning applies the
            // same rule when checking take-away timing.
            if(bakery.getMinimumPreparingTime() > Cart.getInstance().getPreparationTime()){
                prepTime = bakery.getMinimumPreparingTime();
            } else {
                prepTime = Cart.getInstance().getPreparationTime();
            }
            preparationText.setText(String.format("%s %s mins", _self.getString(R.string.cart_preparation_time), "" + prepTime));
        }
        UtilUiAnge.updateCartButton(mActionBarView, sharedPref, this);
    }

    /**
     * Hides the cart sections and shows the spinner while show is true, and does the reverse
     * otherwise. On API 13 and above the detail view and spinner also fade, and each end listener
     * applies the final visibility again once the fade completes.
     */
    public void showProgress(final boolean show) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            cartActionsLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            cartTotalsLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            layoutSeparator.setVisibility(show ? View.GONE : View.VISIBLE);
            productDetailsView.setVisibility(show ? View.GONE : View.VISIBLE);
            productDetailsView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    productDetailsView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            productDetailsView.setVisibility(show ? View.GONE : View.VISIBLE);
            cartTotalsLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            cartActionsLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            layoutSeparator.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        // The empty-cart message appears only when progress is off and the cart has no rows, so it
        // never shows behind the spinner.
        if (!show && Cart.getInstance().getCartRows().isEmpty()) {
            cartEmpty.setVisibility(View.VISIBLE);
        } else {
            cartEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Hands off to PaymentActivity with the date formatted by UtilAnge.sdtfJson, the bonus
     * checkbox state and loyaltyValue. It then finishes this activity, removing it from the back
     * stack.
     */
    private void processPayment(Date date) {
        Intent paymentIntent = new Intent(this, PaymentActivity.class);
        paymentIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        paymentIntent.putExtra("deliveryDate" , UtilAnge.sdtfJson.format(date));
        paymentIntent.putExtra("useFidelityBonus", useMyBonusCheck.isChecked());
        paymentIntent.putExtra("loyaltyValue", loyaltyValue);
        startActivity(paymentIntent);
        finish();
    }

    /**
     * Does nothing while a cart task runs. On confirmation it clears the Cart singleton, starts a
     * sync of the empty cart and goes straight to the main screen. goToMain finishes this activity
     * while that sync is still pending.
     */
    public void doEmptyCart() {
        if (mCartTask == null) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            showProgress(true);
                            Cart.getInstance().clear();
                            syncOnlineAndOptimizeCart();
                            goToMain();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };
            new AlertDialog.Builder(this).setMessage(getString(R.string.empty_cart_confirmation))
                    .setPositiveButton(getString(R.string.empty_cart_yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.empty_cart_no), dialogClickListener).show();
        }
    }

    /**
     * Removes rows with less than 1 available and rows not yet available at the cart's date. In
     * delivery mode it also removes products that cannot be delivered. An emptied cart goes to
     * the main screen, otherwise the cart is re-synced. Ignored while a sync runs.
     */
    public void doRemoveUnavailablesFromCart() {
        if (mCartTask == null) {
            for (CartRow cartRow : Cart.getInstance().getCartRows()) {
                // The delivery-date test is strict: a delivery one hour before a row's available
                // time removes the row, while equal times keep it. If either date is null, that
                // test does not apply.
                if (cartRow.getQuantityAvailable() < 1 ||
                        (cartRow.getAvailableDate() != null && Cart.getInstance().getDeliveryDate() != null && Cart.getInstance().getDeliveryDate().getTime() < cartRow.getAvailableDate().getTime()) ||
                        (Cart.getInstance().getDeliveryMode() == WayOfConsumingActivity.WOC_DELIVERY && !cartRow.getProduct().isDeliverable())) {
                    cartRow.removeAll();
                }
            }
            if (Cart.getInstance().getProductsCount() > 0) {
                syncOnlineAndOptimizeCart();
            } else {
                goToMain();
            }
        }
    }

    /**
     * CLEAR_TOP brings an existing main activity forward and drops the activities above it. finish
     * then ends this screen.
     */
    public void goToMain() {
        Intent intent = new Intent(this, MainEcommerceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    /**
     * The default handler is never called. A modified cart is resynced, and the screen leaves for
     * main only while the detail view is visible. Pressing back while the spinner replaces the
     * details therefore stays on this screen.
     */
    @Override
    public void onBackPressed() {
        if (cartModified) {
            syncOnlineAndOptimizeCart();
        }
        if (productDetailsView.getVisibility() == View.VISIBLE) {
            goToMain();
        }
    }

    /**
     * Stores that deliver open WayOfConsumingActivity and other stores open TakeAndLeaveActivity,
     * both at page 4. NO_HISTORY keeps that screen off the back stack once it is left. A current
     * store must be stored.
     */
    public void goToWoc() {
        Class activity;
        activity = PrestashopStoresSharedRequest.getCurrentStore(_self).isDelivery() ? WayOfConsumingActivity.class : TakeAndLeaveActivity.class;
        Intent wocIntent = new Intent(this, activity);
        wocIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        wocIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        wocIntent.putExtra("toPage", 4);
        startActivity(wocIntent);
    }

    /**
     * Sends the Cart singleton to the "carts" service as a create-or-update. readBlankSchema
     * supplies the cart's blank XML schema as the request template.
     */
    private class PrestashopUpdateCartTask extends PrestashopCreateOrUpdate {

        private ProductCartView productCartView;

        public PrestashopUpdateCartTask(String host, String apikey) {
            super(host, false, apikey, Cart.getInstance());
            setServiceName("carts");
            setEntityName("cart");
        }

        @Override
        protected void readBlankSchema() {
            xmlSchema = Cart.getBlankSchema();
        }

        @Override
        protected void onPostExecute(String returnXml) {
            // Each result resets availability to OK before any checks, so an earlier unavailable
            // state does not carry over.
            CartActivity.this.allProductIsOK = true;
            // Success needs a body starting with an XML declaration and exactly one "id" record.
            // Anything else skips saving, leaves mCartTask cleared and still re-renders.
            boolean test = UtilAnge.isNotEmpty(returnXml) && returnXml.startsWith("<?xml");
            if (test) {
                List<HashMap<String, Object>> resList = getFieldValuesList(returnXml, new String[]{"id"});
                test = resList != null && resList.size() == 1;
                if (test) {
                    saveCartInMemory(returnXml);
                    setCartSynchronised();
                    optimisationFinished = true;
                    cartModified = false;
                    // With a customer on the cart, the spinner stays on while
                    // PrestashopCustomerRequest runs, and that task hides it. With no customer, or
                    // when offline, test becomes false so the spinner is hidden below.
                    if (Cart.getInstance().getCustomer() != null) {
                        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.isConnected()) {
                            CartActivity.this.showProgress(true);
                            new PrestashopCustomerRequest(getString(R.string.prestashop_url), getString(R.string.prestashop_apikey)).execute("");
                        } else {
                            Toast.makeText(CartActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                            test = false;
                        }
                    } else {
                        test = false;
                    }
                }
            }
            // Renders whether the sync succeeded or not, then frees mCartTask so emptying and
            // pruning work again.
            renderCart();
            if (!test) {
                showProgress(false);
            }
            mCartTask = null;
        }

        /**
         * Parses the first record with Cart.FIELDS. It then copies the delivery and invoice
         * addresses and the customer from the current cart, and the shop id and secure key from
         * this activity and preferences.
         */
        private void toCartBean(String returnXml) throws XmlPullParserException, IOException {
            display = Cart.FIELDS;
            HashMap<String, Object> fieldValues = getFirstValuesList(returnXml);
            Cart actualCart = Cart.getInstance();
            Cart cart = (Cart) Cart.buildFromHashMap(fieldValues);
            cart.setAddressDelivery(actualCart.getAddressDelivery());
            cart.setAddressInvoice(actualCart.getAddressInvoice());
            cart.setCustomer(actualCart.getCustomer());
            cart.setShop(new Shop(idShop));
            cart.setSecureKey(sharedPref.getString(getString(R.string.app_user_key), ""));
        }

        /**
         * Parse failures are logged only. The rest of onPostExecute carries on as a success.
         */
        private void saveCartInMemory(String returnXml) {
            if (UtilAnge.isNotEmpty(returnXml)) {
                try {
                    toCartBean(returnXml);
                } catch (IOException e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        /**
         * Hides the spinner; mCartTask keeps its value.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            CartActivity.this.showProgress(false);
        }
    }

    /**
     * Reads the store with id idShop in full display, passing the cart id as an extra parameter.
     * onPostExecute then decides whether payment may proceed.
     */
    private class PrestashopCheckPlanning extends PrestashopRead {

        public PrestashopCheckPlanning(String host, boolean useSSL, String apikey) {
            super(host, useSSL, apikey, Store.FIELDS);
            setServiceName("stores");
            setEntityName("store");
            addFilter(new PrestashopReadFilter("id", String.valueOf(idShop)));
            addParameter(new Pair<String, String>("id_cart", String.valueOf(Cart.getInstance().getId())));
            setFullDisplay(true);
            Log.d("URL",this.getURL().toString());
        }

        private Store toStoreBean(String returnXml) throws XmlPullParserException, IOException {
            List<HashMap<String, Object>> fieldsList = getFieldValuesList(returnXml);
            return UtilAnge.isNotEmpty(fieldsList) ? (Store) Store.buildFromHashMap(fieldsList.get(0)) : null;
        }

        @Override
        protected void onPostExecute(String returnXml) {
            // The spinner is hidden before the outcome, so any dialog or navigation below appears
            // over the restored cart.
            CartActivity.this.showProgress(false);
            try {
                // The fresh store replaces both the field and the shared current store. A reply
                // with no record sets the field to null and nothing else happens.
                bakery = toStoreBean(returnXml);
                if (bakery != null) {
                    PrestashopStoresSharedRequest.setCurrentStore(bakery, CartActivity.this._self);
                    UtilUiAnge.initBakeryView(CartActivity.this, bakery);
                    Date last = new Date();
                    // Milliseconds from now until the stored date; the value is negative once that
                    // date has passed. Dividing by 86,400,000 gives whole days, truncated toward
                    // zero.
                    long diffTime = lDeliveryDate - last.getTime();
                    Log.w("BAKERY PREPARE: ", ""+ bakery.getMinimumPreparingTime());
                    Log.w("CART PREPARE: ", ""+ Cart.getInstance().getPreparationTime());
                    Log.w("DIFF: ", ""+ diffTime);
                    long diffDay = diffTime / (1000 * 60 * 60 * 24);
                    StorePlanningDay lastDay = bakery.getStorePlanningLast();
                    if(lastDay == null || lastDay.getOrderTo() == null){
                        Log.w("null last day: ", ""+ bakery.getId());
                    }
                    // Dates at or after the ordering limit of the last planning day are refused,
                    // and OK reopens the choice screen at page 2. Example: if that limit is 10.5
                    // days away, the message shows 10 days.
                    if (lastDay != null && lastDay.getOrderTo() != null
                            && lDeliveryDate >= lastDay.getOrderTo().getTimeInMillis()) {
                        diffDay = (lastDay.getOrderTo().getTimeInMillis() - new Date().getTime()) / (1000 * 60 * 60 * 24);

                        new AlertDialog.Builder(_self)
                                .setTitle("Attention")
                                .setMessage("Vous ne pouvez pas passer de commande dans un délai supérieur à "+ lastDay.getOrderTo().getTime() + " - " + diffDay + "jours .")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(_self, PrestashopStoresSharedRequest.getCurrentStore(_self).isDelivery() ? WayOfConsumingActivity.class : TakeAndLeaveActivity.class );
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        intent.putExtra("toPage", 2);
                                        startActivity(intent);
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // No
                            }
                        }).create().show();
                    } else {
                        // Delivery orders are checked against the chosen tour's cut-off. Take-away
                        // orders are checked against the preparation time and the store's opening
                        // hours.
                        if (Cart.getInstance().getDeliveryMode() == WayOfConsumingActivity.WOC_DELIVERY) {
                            Calendar calendar = new GregorianCalendar();
                            calendar.setTime(selectedDeliveryDate.getTime());
                            StorePlanningDay currentDay = bakery.getPlanningDay(calendar.getTime());
                            boolean failCmd = false;
                            // The cut-off is checked only when the selected day is today. Moving
                            // the current time to 1 January 1970 keeps only the time of day, which
                            // is then compared with each tour top's milliseconds.
                            if (currentDay != null && currentDay.isToday()) {
                                // Récupération de l'heure actuelle
                                Date dateBefore = new Date();
                                Calendar calendarNow = new GregorianCalendar();
                                calendarNow.setTime(dateBefore);
                                calendarNow.set(1970, Calendar.JANUARY, 1);
                                java.util.Date dateCompare = calendarNow.getTime();
                                for (int i=0; i<currentDay.getTourList().size(); i++) {
                                    Tour tour = currentDay.getTourList().get(i);
                                    // Only the tour whose id matches the cart's delivery period is
                                    // compared. If no tour matches, failCmd stays false.
                                    if (tour.getId() == Cart.getInstance().getIdDeliveryPeriod()) {
                                        // The payment is blocked when the chosen tour's top time
                                        // (order before) has passed. Only the tour whose id
                                        // matches the cart's delivery period counts.
                                        if (tour.getTop().getTime() < dateCompare.getTime()) {
                                            failCmd = true;
                                        }
                                    }
                                }
                            }

                            // A passed cut-off sends the user to DeliveryTourActivity at page 2.
                            // Otherwise payment starts with the selected date.
                            if (failCmd) {
                                Intent intent = new Intent(_self, DeliveryTourActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.putExtra("toPage", 2);
                                startActivity(intent);
                            } else {
                                processPayment(selectedDeliveryDate.getTime());
                            }
                        } else {
                            // Take-away needs at least the larger of the store and cart
                            // preparation times between now and pickup. Example: pickup in 40
                            // minutes with times of 30 and 45 gives a prepTime of 45, and since 40
                            // is less than 45 the user goes back to TakeAndLeaveActivity. Integer
                            // division drops seconds, so 44 min 59 s counts as 44.
                            long diffTimeMinute = diffTime / 60000;
                            int prepTime;
                            if (bakery.getMinimumPreparingTime() > Cart.getInstance().getPreparationTime()) {
                                prepTime = bakery.getMinimumPreparingTime();
                            } else {
                                prepTime = Cart.getInstance().getPreparationTime();
                            }
                            if (diffTimeMinute >= prepTime) {
                                // Even with enough time, payment proceeds only if the store
                                // reports being open for the selected date.
                                if (bakery.isStoreOpenedForDeliveryDate(selectedDeliveryDate.getTime())) {
                                    processPayment(selectedDeliveryDate.getTime());
                                } else {
                                    Intent intent = new Intent(_self, TakeAndLeaveActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    intent.putExtra("toPage", 2);
                                    startActivity(intent);
                                }
                            } else {
                                Intent intent = new Intent(_self, TakeAndLeaveActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.putExtra("toPage", 2);
                                startActivity(intent);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            CartActivity.this.showProgress(false);
        }
    }

    /**
     * Reads the customer whose id is stored in preferences (0 when absent), passing the stored
     * secure key as the "secure_key" parameter.
     */
    private class PrestashopCustomerRequest extends PrestashopRead {

        public PrestashopCustomerRequest(String host, String apikey) {
            super(host, true, apikey, Customer.FIELDS, (sharedPref.getLong(getString(R.string.app_user_id), 0)));
            setServiceName("customers");
            setEntityName("customer");
            addParameter("secure_key", sharedPref.getString(getString(R.string.app_user_key), ""));
        }

        /**
         * Returns the base URL unchanged, with no filter appended. A malformed URL is logged and
         * gives null.
         */
        protected URI getFilteredURL(String baseUrl) {
            try {
                return new URI(baseUrl);
            } catch (URISyntaxException e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Returns the first record as a Customer, or null when the reply holds none.
         */
        public Customer getCustomer(String returnXml) throws XmlPullParserException, IOException {
            List<HashMap<String, Object>> resList = getFieldValuesList(returnXml);
            return (resList != null && resList.size() > 0) ? (Customer) Customer.buildFromHashMap(resList.get(0)) : null;
        }

        /**
         * Stores the customer and checks the loyalty card only when its number is positive.
         * Progress is then hidden in every case, including parse errors, which ends the spinner
         * that PrestashopUpdateCartTask left on.
         */
        @Override
        protected void onPostExecute(String pResult) {
            try {
                CartActivity.this.customer = getCustomer(pResult);
                if (CartActivity.this.customer != null && CartActivity.this.customer.getLoyaltyCardNumber() > 0) {
                    CartActivity.this.doCheckFidelityValidity();
                }
            } catch (IOException e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            CartActivity.this.showProgress(false);
        }

        /**
         * Hides the spinner that the cart task left visible for this request.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            CartActivity.this.showProgress(false);
        }

    }
}
