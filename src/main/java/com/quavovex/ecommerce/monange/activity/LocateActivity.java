package com.quavovex.ecommerce.monange.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.adapter.AutocompleteCityArrayAdapter;
import com.quavovex.ecommerce.monange.adapter.StoreAdapter;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.City;
import com.quavovex.ecommerce.monange.bean.Store;
import com.quavovex.ecommerce.monange.event.LocateCityAutocompleteTextChangedListener;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;
import com.quavovex.ecommerce.monange.service.common.PrestashopUserLoginTask;
import com.quavovex.ecommerce.monange.view.CityAutocompleteView;
import com.quavovex.ecommerce.util.UtilAnge;
import com.quavovex.ecommerce.util.UtilUiAnge;

import java.util.HashMap;
import java.util.TreeSet;

/**
 * Finds a bakery: a city or postcode typed in locateBakeryByZipCodeOrCity proposes cities, and the
 * city picked lists the active stores nearest to it. Each store can be called, mailed, reached or
 * chosen for an order.
 */
public class LocateActivity extends AppCompatActivity {

    private static int MAX_BAKERIES = 10;

    public ArrayAdapter<City> citiesArrayAdapter;
    public CityAutocompleteView locateBakeryByZipCodeOrCity;

    private SharedPreferences sharedPref;
    private View mActionBarView;
    private View mProgressView;
    private View mFormView;
    private ListView bakeriesListView;

    /**
     * Set by the "selectShopMode" extra, given as the string "true" by the action bar.
     */
    private boolean selectShopMode = false;

    /**
     * Position of the city picked; the stores are sorted by their distance from it.
     */
    private Location cityLocation;

    /**
     * The store chosen with "order here", kept until the login check calls processDeliveryActivity.
     */
    private Store chosenStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locate);

        sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        mActionBarView = getLayoutInflater().inflate(R.layout.actionbar_ecommerce, null);
        UtilUiAnge.setCustomActionBar(getActionBar(), getSupportActionBar(), mActionBarView, true, false, false, false, sharedPref, this);
        UtilUiAnge.setActiveTab(mActionBarView, "bakery");

        mFormView = findViewById(R.id.listBakeries);
        mProgressView = findViewById(R.id.locate_progress);
        bakeriesListView = (ListView) findViewById(R.id.listBakeries);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            selectShopMode = "true".equals(b.getString("selectShopMode"));
        }

        locateBakeryByZipCodeOrCity = (CityAutocompleteView) findViewById(R.id.locateBakeryByZipCodeOrCity);
        locateBakeryByZipCodeOrCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                UtilUiAnge.hideKeyboard(LocateActivity.this);
                City city = (City) v.getTag();
                locateBakeryByZipCodeOrCity.setText(city.getFullName());
                listBakeriesAround(city);
            }
        });
        locateBakeryByZipCodeOrCity.addTextChangedListener(new LocateCityAutocompleteTextChangedListener(this));
        citiesArrayAdapter = new AutocompleteCityArrayAdapter(this, R.layout.view_city, new City[0], 0);
        locateBakeryByZipCodeOrCity.setAdapter(citiesArrayAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UtilUiAnge.updateCartButton(mActionBarView, sharedPref, this);
    }

    private void listBakeriesAround(City city) {
        cityLocation = city.getGeoLocation();
        if (UtilAnge.isConnected(this)) {
            showProgress(true);
            new PrestashopStoresRequest().refreshData();
        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }

    public void callAngelBakery(String storePhone) {
        UtilUiAnge.callAngelBakery(storePhone, this);
    }

    public void mailAngelBakery(String storeMail) {
        UtilUiAnge.mailAngelBakery(storeMail, this);
    }

    /**
     * The route starts from the city picked, or from the store itself when that city has no
     * position.
     */
    public void itineraryToAngelBakery(Location storeLocation) {
        UtilUiAnge.itineraryToAngelBakery(storeLocation, cityLocation != null ? cityLocation : storeLocation, this);
    }

    /**
     * A logged-in customer is checked again with the store attached: the login task stores the
     * bakery preferences and calls processDeliveryActivity. Anyone else goes to log in first.
     */
    public void orderAngelBakery(Store store) {
        chosenStore = store;
        String login = sharedPref.getString(getString(R.string.app_user_login), null);
        String password = sharedPref.getString(getString(R.string.app_user_password), null);
        if (UtilAnge.isNotEmpty(login) && UtilAnge.isNotEmpty(password)) {
            PrestashopUserLoginTask loginTask = new PrestashopUserLoginTask(getString(R.string.prestashop_url), getString(R.string.prestashop_apikey), login, password, this);
            loginTask.setStore(store);
            loginTask.execute("");
        } else {
            MainActivity.mainAction(this, null);
        }
    }

    /**
     * Makes the chosen store the current one and goes on to the way of consuming for a delivering
     * store, to the take-away date otherwise. A cart of another shop is emptied so that a new one
     * is made for this shop.
     */
    public void processDeliveryActivity() {
        if (Cart.getInstance().getShop() != null && Cart.getInstance().getShop().getId() != chosenStore.getShop().getId()) {
            Cart.getInstance().empty();
        }
        PrestashopStoresSharedRequest.setCurrentStore(chosenStore, this);

        Intent intent = new Intent(this, chosenStore.isDelivery() ? WayOfConsumingActivity.class : TakeAndLeaveActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("allowChangeBakery", true);
        intent.putExtra("toPage", 1);
        startActivity(intent);
    }

    public void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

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
    }

    /**
     * Reads the active stores once per process (the shared list) and shows the nearest ones. The
     * whole display is asked for, and read, because the store chosen becomes the current store,
     * whose planning, delivery periods, preparation time and order minimum the next screens read.
     */
    private class PrestashopStoresRequest extends PrestashopStoresSharedRequest {

        public PrestashopStoresRequest() {
            super(getString(R.string.prestashop_url), true, getString(R.string.prestashop_apikey), getCacheDir(), true);
            setFullDisplay(true);
            display = Store.FIELDS;
        }

        @Override
        protected void onPostExecute(String result) {
            // refreshData passes an empty result when the shared list is already filled.
            if (UtilAnge.isEmpty(listBakeries)) {
                listBakeries = getFieldValuesList(result);
            }
            TreeSet<Store> stores = new TreeSet<Store>();
            if (UtilAnge.isNotEmpty(listBakeries)) {
                for (HashMap<String, Object> values : listBakeries) {
                    Store store = (Store) Store.buildFromHashMap(values);
                    store.setUserGeoLocation(cityLocation);
                    stores.add(store);
                }
            }
            TreeSet<Store> nearest = UtilAnge.TreeSetTopN(stores, MAX_BAKERIES);
            bakeriesListView.setAdapter(new StoreAdapter(LocateActivity.this, nearest.toArray(new Store[nearest.size()]), selectShopMode));
            showProgress(false);
        }
    }
}
