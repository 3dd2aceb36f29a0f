package com.quavovex.ecommerce.monange.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.bean.Address;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.Customer;
import com.quavovex.ecommerce.monange.bean.Shop;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopCreateOrUpdate;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopRequester;
import com.quavovex.ecommerce.util.UtilAnge;
import com.quavovex.ecommerce.util.UtilUiAnge;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class WayOfConsumingActivity extends AppCompatActivity {



    /**
     * Delivery mode codes stored in the Cart and compared with its getDeliveryMode(); any mode
     * other than WOC_DELIVERY leads to TakeAndLeaveActivity.
     */
    public final static int WOC_DELIVERY = 3;
    public final static int WOC_TAKE_N_LEAVE = 2;

    /**
     * Stays null unless the launching intent carries a non-empty deliveryDate extra.
     */
    private String deliveryDate;


    // SharedPreferences
    private SharedPreferences sharedPref;

    // Elements de la page
    private TextView wocStoreName;
    private TextView wocStoreAddress;

    // Element du progressbar "Waiting"
    private View mProgressView;
    private View mFormView;
    /**
     * Non-null while a cart request is running; doUpdateCartCall does nothing until onPostExecute
     * or onCancelled sets it back to null, so repeated taps start only one request.
     */
    public PrestashopRequester mCartTask = null;


    /**
     * Evenement de creation du layout
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_way_of_consuming);

        // Le formulaire et le progressbar
        mFormView = findViewById(R.id.woc_form);
        mProgressView = findViewById(R.id.woc_progress);

        // SharedPreferences
        sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Les preferences qui nous interessent
        // les preferences commence par app_user_
        // On initialise l'action bar avec le menu
        View mCustomView = getLayoutInflater().inflate(R.layout.actionbar_ecommerce, null);
        UtilUiAnge.setCustomActionBar(getActionBar(), getSupportActionBar(), mCustomView, true, false, false, false, sharedPref, this);
        UtilUiAnge.setActiveTab(mCustomView, "order");


        // On associe les textes
        wocStoreName = (TextView) findViewById(R.id.deliveryStoreName);
        wocStoreAddress = (TextView) findViewById(R.id.deliveryStoreAddress);
        wocStoreName.setText(sharedPref.getString(getString(R.string.app_user_shop_name), ""));
        wocStoreAddress.setText(sharedPref.getString("withdrawal_address", ""));


        // On associe les boutons
        final ImageButton buttonDelivery = (ImageButton) findViewById(R.id.bt_action_delivery);
        final ImageButton buttonTakeAndLeave = (ImageButton) findViewById(R.id.bt_action_takenleave);

        // On recupere les params de l'activite
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (UtilAnge.isNotEmpty(b.getString("deliveryDate")))
                deliveryDate = b.getString("deliveryDate");
        }

        // On associe les evenements
        buttonDelivery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setWayOfConsuming(WOC_DELIVERY);
            }
        });
        buttonTakeAndLeave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setWayOfConsuming(WOC_TAKE_N_LEAVE);
            }
        });

        fixGoogleMapBug();


    }

    /**
     * Evenement de reprise du layout
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Le bug de google map qui plante toute l'appli.<br/>
     * On supprime le cache a la premiere connexion
     */
    private void fixGoogleMapBug() {
        SharedPreferences googleBug = getSharedPreferences("google_bug", Context.MODE_PRIVATE);
        // The flag lives in its own "google_bug" preferences file and only its presence is
        // checked, so the cache file is deleted at most once; the flag is written even when
        // delete() finds no file.
        if (!googleBug.contains("fixed")) {
            File corruptedZoomTables = new File(getFilesDir(),
                    "ZoomTables.data");
            corruptedZoomTables.delete();
            googleBug.edit().putBoolean("fixed", true).apply();
        }
    }

    /**
     * Affiche la barre de progession et masque le formulaire.
     *
     * @param show le flag de l'affichage ou non
     */
    public void showProgress(boolean show) {
        // From API 13 the form and the progress view cross-fade over the system short animation
        // time; older versions just swap visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is applied at once and again at the end of each fade, so both views end
            // in the state given by show.
            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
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
            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_way_of_consuming, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }


    /**
     * Permet de fixer le mode de delivery.
     * <p/>
     */
    private void setWayOfConsuming(int deliveryMode) {
        // Si le panier existe et que l'utilisateur n'a pas change de mode de retirer un produit,
        // on se contente de reactiver le panier.
        // Sinon, on cree le panier avec la cle par defaut dans les preferences
        boolean restoreInsteadCreateCart = false;

        // Restoring needs a cart already known to the server (id not 0) with the same mode; a new
        // mode or a cart without id goes through the web service.
        if ((Cart.getInstance().getId() != 0) && (Cart.getInstance().getDeliveryMode() == deliveryMode))
            restoreInsteadCreateCart = true;

        if (restoreInsteadCreateCart) {
            Cart.getInstance().setDeliveryMode(deliveryMode);
            // The delivery period is reset to 0 on both paths, so a period chosen earlier is
            // always dropped when a mode is picked.
            Cart.getInstance().setIdDeliveryPeriod(0);

            processDeliveryAfterChangeCart();

        } else {

            // ici on change le magasin
            Cart.getInstance().setDeliveryMode(deliveryMode);
            Cart.getInstance().setIdDeliveryPeriod(0);
            // Invoice address is the user's address and delivery address is the shop's; each
            // missing preference gives id 0 or an empty key.
            Cart.getInstance().setAddressInvoice(new Address(sharedPref.getLong(getString(R.string.app_user_address_id), 0)));
            Cart.getInstance().setAddressDelivery(new Address(sharedPref.getLong(getString(R.string.app_user_shop_address_id), 0)));
            Cart.getInstance().setShop(new Shop(sharedPref.getLong(getString(R.string.app_user_shop), 0)));
            Cart.getInstance().setSecureKey(sharedPref.getString(getString(R.string.app_user_key), ""));
            Cart.getInstance().setCustomer(new Customer(sharedPref.getLong(getString(R.string.app_user_id), 0)));

            // Navigation only follows a successful response; with no network or a request still
            // running, the cart keeps these local changes and the screen stays.
            doUpdateCartCall();
        }

    }


    /**
     * Apres la creation / mise a jour du panier
     */
    private void processDeliveryAfterChangeCart() {
        Intent intent;
        if (Cart.getInstance().getDeliveryMode() == WOC_DELIVERY) {
            intent = new Intent(WayOfConsumingActivity.this,
                    AddressActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else {
            intent = new Intent(WayOfConsumingActivity.this,
                    TakeAndLeaveActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }


    /**
     * Met a jour le panier au niveau du web service si on change le delivery mode
     */
    public void doUpdateCartCall() {

        if (mCartTask == null) {
            NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                // on lance la requete ajax
                showProgress(true);
                mCartTask = new PrestashopCreateOrUpdateCartTask(getString(R.string.prestashop_url), getString(R.string.prestashop_apikey));
                mCartTask.execute("");
            } else {
                Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * PersoPrestashopRequester si on change le mode de delivery
     */
    private class PrestashopCreateOrUpdateCartTask extends PrestashopCreateOrUpdate {

        // Les attributs interessants a recuperer
        private String[] codes = {"id", "delivery_mode"};

        public PrestashopCreateOrUpdateCartTask(String url, String apiKey) {
            // The Cart singleton is handed to the base class as the entity of the carts service.
            super(url, false, apiKey, Cart.getInstance());
            setServiceName("carts");
            setEntityName("cart");
        }

        @Override
        protected void readBlankSchema() {
            // Parse le schema XML
            xmlSchema = Cart.getBlankSchema();
        }

        @Override
        protected void onPostExecute(final String resultPost) {
            // Cleared first so the next tap can start a new request whatever the outcome.
            mCartTask = null;

            // Only a body starting with "<?xml" is taken as success; any other text is shown as a
            // toast.
            if (UtilAnge.isNotEmpty(resultPost) && resultPost.startsWith("<?xml")) {
                // on recupere les valeurs importantes retournees par Prestashop
                // et on set le panier
                List<HashMap<String, Object>> valuesListToUpdate = getFieldValuesList(resultPost, codes);

                // On compare ce qui a ete envoye et ce qui a ete retournee
                if (valuesListToUpdate != null && valuesListToUpdate.size() == 1) {
                    // Id 0 means the cart was just created: it is rebuilt from the returned id and
                    // delivery_mode, then customer and shop data are put back from preferences. An
                    // existing cart keeps its local fields.
                    if (Cart.getInstance().getId() == 0) {
                        Cart.buildFromHashMap(valuesListToUpdate.get(0));

                        // Update des infos sur le magasin
                        Cart.getInstance().setAddressInvoice(new Address(sharedPref.getLong(getString(R.string.app_user_address_id), 0)));
                        Cart.getInstance().setAddressDelivery(new Address(sharedPref.getLong(getString(R.string.app_user_shop_address_id), 0)));
                        Cart.getInstance().setShop(new Shop(sharedPref.getLong(getString(R.string.app_user_shop), 0)));
                        Cart.getInstance().setSecureKey(sharedPref.getString(getString(R.string.app_user_key), ""));
                        Cart.getInstance().setCustomer(new Customer(sharedPref.getLong(getString(R.string.app_user_id), 0)));
                    }

                    // Reached only when exactly one cart came back; zero or several skip
                    // navigation, but the progress is still hidden below.
                    processDeliveryAfterChangeCart();

                }
            } else {

                Toast.makeText(WayOfConsumingActivity.this, resultPost, Toast.LENGTH_LONG).show();
            }
            // On interrompt la barre de progression
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            // On cancel no navigation happens; the form comes back and a new request may start.
            mCartTask = null;
            showProgress(false);
        }
    }
}
