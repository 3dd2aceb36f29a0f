/*
 * Lets the user pick a delivery address with Places autocomplete, shows it on a map, checks that
 * it lies within the current store's delivery perimeter, then saves it to the Prestashop web
 * service and opens the delivery tour screen. onCreate starts PrestashopCustomerRequest, which
 * fills the shared customer field, and asks for the map, which onMapReady stores in mMap. Each
 * place selection writes the parsed street, postcode, city and coordinates into the customer's
 * address and records addressLocation. processNextStep runs isDistanceValid and then saveAddress,
 * whose SaveCustomerAddressTask stores the returned id and calls processDeliveryTour. An address
 * outside the perimeter can instead go to take-and-leave with the store's own address.
 */
package com.quavovex.ecommerce.monange.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.bean.Address;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.City;
import com.quavovex.ecommerce.monange.bean.Customer;
import com.quavovex.ecommerce.monange.bean.Store;
import com.quavovex.ecommerce.monange.fonts.OmnesRegularEditText;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopCreateOrUpdate;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopRead;
import com.quavovex.ecommerce.util.UtilAnge;
import com.quavovex.ecommerce.util.UtilUiAnge;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate hands the map back to onMapReady.
 */
public class AddressActivity extends AppCompatActivity
        implements OnMapReadyCallback {

    private static String TAG = AddressActivity.class.getSimpleName();

    /**
     * Set in onCreate and read later by initMapDefaultLocation, processTakeAndLeave and
     * isDistanceValid, all of which run after onCreate.
     */
    private AddressActivity _self;
    /**
     * Stays null until onMapReady; the place listener adds its marker to it, so the map must be
     * ready before a selection is handled.
     */
    private GoogleMap mMap;

    /**
     * Id to identify the location permission request.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    /**
     * View definitions
     */
    private View mProgressView;
    /**
     * showProgress swaps this form with mProgressView.
     */
    private View mFormView;
    /**
     * Inflated action bar that holds the order and cart buttons; onResume refreshes its cart
     * count.
     */
    private View mActionBarView;

    /**
     * Read only in saveAddress, where its text becomes address2.
     */
    private OmnesRegularEditText addressComplement;

    private Location userLocation;

    public ArrayAdapter<City> citiesArrayAdapter;

    private Boolean wantLocation;
    private AlertDialog locationDialog;

    private LocationManager locationManager;

    /**
     * Shared preferences
     */
    private SharedPreferences sharedPref;

    /**
     * Marker for the last selected place; the listener removes it before adding a new one, so the
     * store marker stays and only one selection marker shows.
     */
    private Marker current;

    private boolean selectShopMode = false;

    /**
     * Null until PrestashopCustomerRequest parses a response; it stays null offline or when
     * parsing fails, which the place listener and saveAddress both check.
     */
    private Customer customer;

    private PrestashopCustomerRequest mCustomerTask = null;
    /**
     * Non-null while a save is running; saveAddress uses it to ignore repeated taps.
     */
    private PrestashopCreateOrUpdate mAddressTask = null;

    private static int MAX_BAKERIES = 10;

    /**
     * Coordinates of the last selected place, null until one is chosen; isDistanceValid refuses to
     * continue while it is null.
     */
    private Location addressLocation;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);

        // These preferences hold the user id and key read by the customer request, and the data
        // used by the cart button.
        sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        PrestashopStoresSharedRequest.getCurrentStore(this).isDelivery();

        mFormView = findViewById(R.id.address_form);
        mProgressView = findViewById(R.id.address_progress);

        mActionBarView = getLayoutInflater().inflate(R.layout.actionbar_ecommerce, null);
        UtilUiAnge.setCustomActionBar(getActionBar(), getSupportActionBar(), mActionBarView, true, false, false, false, sharedPref, this);
        // The order button inside the custom action bar is made visible explicitly.
        LinearLayout order = (LinearLayout) mActionBarView.findViewById(R.id.btn_order_active);
        order.setVisibility(View.VISIBLE);

        addressComplement = (OmnesRegularEditText) findViewById(R.id.addressComplement);

        _self = this;

        // Initialize the SDK
        if (!Places.isInitialized()) {
            // Places must be initialized with the API key before the autocomplete fragment can
            // search; the check avoids initializing twice when the activity is recreated.
            Places.initialize(getApplicationContext(), getString(R.string.google_maps_key));
        }

// Create a new PlacesClient instance
        Places.createClient(this);

        // LAT_LNG feeds the marker and addressLocation, and ADDRESS_COMPONENTS feeds the street,
        // postcode and city split below.
        AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);

        // Specify the types of place data to return.
        autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ADDRESS, Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS_COMPONENTS));

        // Set up a PlaceSelectionListener to handle the response.
        autocompleteFragment.setCountry("FR");
        // Results are limited to France by setCountry; each selection updates the map and, when a
        // customer is loaded, the customer's address.
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                Log.d(TAG, "Place selected: " + place.getName() + ", " + place.getId());
                LatLng geoLatLng = place.getLatLng();
                // The Location constructor takes a provider name, so the place name is used there.
                addressLocation = new Location(place.getName());
                addressLocation.setLatitude(geoLatLng.latitude);
                addressLocation.setLongitude(geoLatLng.longitude);

                // With no customer loaded only the map and addressLocation change.
                if (customer != null) {
                    // A customer without an address gets a new one here, to be filled below and
                    // created by saveAddress.
                    if (customer.getAddress() == null) {
                        customer.setAddress(new Address());
                        customer.getAddress().setCustomer(customer);
                    }
                    // Parts start empty so the joining code below can test them with "".equals.
                    String streetAddress = "";
                    String streetNumber = "";
                    String route = "";
                    // Save address customer
                    AddressComponents components = place.getAddressComponents();
                    if (components != null) {
                        List<AddressComponent> componentList = place.getAddressComponents().asList();
                        // Each component is matched against one type only, in this else-if order;
                        // postcode and city go straight into the address, street parts are joined
                        // afterwards.
                        for (AddressComponent component : componentList) {
                            List<String> types = component.getTypes();
                            if (types.contains("street_address")) {
                                streetAddress = component.getName();
                            } else if (types.contains("street_number")) {
                                streetNumber = component.getName();
                            } else if (types.contains("route")) {
                                route = component.getName();
                            } else if (types.contains("postal_code")) {
                                customer.getAddress().setPostcode(component.getName());
                            } else if (types.contains("locality")) {
                                customer.getAddress().setCityName(component.getName());
                            }
                        }
                    } else {
                        // With no components at all, the place name is used as the city name.
                        customer.getAddress().setCityName(place.getName());
                    }

                    // Joins number, route and street address with single spaces only between
                    // non-empty parts: "12" and "Rue Neuve" give "12 Rue Neuve", while an empty
                    // number gives "Rue Neuve" with no leading space.
                    String address = "";
                    address = address + streetNumber;
                    address = address + ("".equals(route) ? "" : ("".equals(address) ? "" : " ") + route);
                    address = address + ("".equals(streetAddress) ? "" : ("".equals(address) ? "" : " ") + streetAddress);
                    customer.getAddress().setAddress1(address);
                    // String.format uses the default locale, which can write a comma decimal
                    // separator that Double.parseDouble rejects, so commas become dots;
                    // 48.85661412345 becomes "48.85661412" and then 48.85661412.
                    customer.getAddress().setLatitude(Double.parseDouble(String.format("%.8f", geoLatLng.latitude).replace(",", ".")));
                    customer.getAddress().setLongitude(Double.parseDouble(String.format("%.8f", geoLatLng.longitude).replace(",", ".")));
                }

                if (current != null) {
                    current.remove();
                }
                LatLng latLng = place.getLatLng();
                current = mMap.addMarker(new MarkerOptions().position(latLng).title(place.getName()));
                // Zoom 10 matches the zoom used for the store marker.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
            }


            @Override
            public void onError(Status status) {
                // Errors are only logged; addressLocation and the marker keep their previous
                // values.
                Log.i(TAG, "An error occurred: " + status);
            }
        });

        // Get the SupportMapFragment and request notification
        // when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called back once the map is available.
        mapFragment.getMapAsync(this);

        // Get an instance of the LocationManager class
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Runs last so the views used by showProgress are already found.
        loadCustomer();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The default view is set only once mMap exists.
        initMapDefaultLocation();
    }

    private void initMapDefaultLocation() {
        // A null store leads to the fixed fallback view below.
        Store store = PrestashopStoresSharedRequest.getCurrentStore(_self);

        if (store != null) {
            LatLng storePos = new LatLng(store.getGeoLocation().getLatitude(), store.getGeoLocation().getLongitude());
            Marker storeMarker = mMap.addMarker(new MarkerOptions().position(storePos).title(store.getName()));
            // Shows the store name as the marker's info window without a tap.
            storeMarker.showInfoWindow();
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(storePos, 10));
        }
        else {
            // Fixed fallback point at zoom 4.5, wider than the zoom 10 used around a store.
            LatLng parisMinPos = new LatLng(48.856614, 2.3522219000000177);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(parisMinPos, 4.5f));
        }

    }

    @Override
    protected void onResume() {
        // Refreshes the cart count each time the screen comes back to the front.
        UtilUiAnge.updateCartButton(mActionBarView, sharedPref, this);
        super.onResume();
    }

    /**
     * Takes a View so a layout click can call it; saving starts only when a place is chosen and
     * lies inside the perimeter.
     */
    public void processNextStep(View vw) {
        if (isDistanceValid()){
            saveAddress();
        }
    }

    /**
     * Called by SaveCustomerAddressTask after the address has its id; NO_HISTORY and finish keep
     * Back from returning to this screen.
     */
    public void processDeliveryTour() {
        Cart.getInstance().setAddressDelivery(customer.getAddress());

        Intent intent = new Intent(this, DeliveryTourActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }
    /**
     * Also called from the perimeter dialog with a null view; the store's own address becomes the
     * delivery address.
     */
    public void processTakeAndLeave(View vw) {
        Cart.getInstance().setDeliveryMode(WayOfConsumingActivity.WOC_TAKE_N_LEAVE);
        Cart.getInstance().setAddressDelivery(PrestashopStoresSharedRequest.getCurrentStore(_self).getAddress());
        Intent intent = new Intent(_self, TakeAndLeaveActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    /**
     * Starts the customer request only with a connected network; otherwise customer stays null and
     * saveAddress later refuses to run.
     */
    private void loadCustomer() {

        // Check the network connectivity
        ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {

            showProgress(true);
            mCustomerTask = new PrestashopCustomerRequest(getString(R.string.prestashop_url), getString(R.string.prestashop_apikey));
            mCustomerTask.execute("");
        }
        else {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }

    }

    public void saveAddress() {
        // A save task that already exists makes further taps do nothing; the field is cleared once
        // it has its result, or in onCancelled.
        if (mAddressTask != null) {
            return;
        }
        // Without a customer (offline, or the customer request failed or found none) there is no
        // address to save.
        if (customer == null) {
            Toast.makeText(this, getString(R.string.error_modifying_user), Toast.LENGTH_SHORT).show();
            return;
        }

        // Creates the address here when no place selection created one earlier.
        showProgress(true);
        if (customer.getAddress() == null) {
            Address address = new Address();
            customer.setAddress(address);
            address.setCustomer(customer);
        }

        // The complement is read when saving, so edits made after choosing a place are kept.
        customer.getAddress().setAddress2(addressComplement.getText().toString());

        // The false argument is passed as useSSL, while the customer request passes true.
        mAddressTask = new SaveCustomerAddressTask(getString(R.string.prestashop_url), false, getString(R.string.prestashop_apikey));
        mAddressTask.execute("");

    }

    /**
     * Returns true only when a place is chosen and lies within the store's perimeter; each failing
     * case shows a dialog and returns false.
     */
    private boolean isDistanceValid() {
        if (addressLocation == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_address_search)
                    .setMessage(R.string.text_address_search)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // nothing to do
                        }
                    })
                    .create()
                    .show();
            return false;
        }
        Store store = PrestashopStoresSharedRequest.getCurrentStore(_self);
        // The store computes the distance from the location set here, so setUserGeoLocation must
        // come before getDistanceFromUser.
        store.setUserGeoLocation(addressLocation);
        // The distance is divided by 1000 before being compared with the perimeter: 12500 gives
        // 12.5, which fails against a perimeter of 10.
        float distanceFromUserInKm = store.getDistanceFromUser() / 1000f;
        // Only a strictly larger distance fails; a distance equal to the perimeter passes.
        if (store.getPerimeter() < distanceFromUserInKm) {
            String message = String.format(getString(R.string.text_address_perimeter),
                    distanceFromUserInKm,
                    store.getPerimeter());
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_address_perimeter)
                    .setMessage(message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        // Accepting switches the order to take-and-leave at the store.
                        public void onClick(DialogInterface dialog, int id) {
                            processTakeAndLeave(null);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // nothing to do
                        }
                    })
                    .create()
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Hides the form and shows the spinner when show is true, and the reverse when false; from
     * Honeycomb MR2 on, both views also fade over the short animation time.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and again when the fade ends, so the final state holds
            // even after the alpha animation.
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
            // Older versions just toggle visibility with no animation.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Represents an asynchronous customer search
     */
    private class PrestashopCustomerRequest extends PrestashopRead {

        /**
         * Reads the record whose id is the stored user id (0 when none is stored) and sends the
         * stored key as secure_key (empty when none).
         */
        public PrestashopCustomerRequest(String url, String apikey) {
            super(url, true, apikey, Customer.FIELDS,
                    sharedPref.getLong(getString(R.string.app_user_id), 0L));
            setServiceName("customers");
            setEntityName("customer");
            this.addParameter("secure_key", sharedPref.getString(getString(R.string.app_user_key), ""));
            Log.d("URL", this.getURL().toString());
        }

        @Override
        protected URI getFilteredURL(String url) {
            try {
                URI uri = new URI(url);
                Log.e("getFilteredURL", uri.toString());
                return uri;
            } catch (URISyntaxException e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Builds a Customer from the first record only; null when the response has no records.
         */
        public Customer getCustomer(String xmlResponse) throws XmlPullParserException, IOException{
            List<HashMap<String, Object>> valuesList = getFieldValuesList(xmlResponse);
            if (valuesList != null && valuesList.size() > 0) {
                HashMap<String, Object> customerFieldValues = valuesList.get(0);
                return (Customer) Customer.buildFromHashMap(customerFieldValues);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String xmlResponse) {
            // Progress is hidden before parsing; when parsing throws, customer keeps its previous
            // value.
            showProgress(false);

            // Check the result of the request
            try {
                customer =  getCustomer(xmlResponse);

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
            // Clears the field so that a later request can be made.
            mCustomerTask = null;
            showProgress(false);
        }


    }

    /**
     * Saves the customer address asynchronously
     */
    private class SaveCustomerAddressTask extends PrestashopCreateOrUpdate {

        /**
         * Sends customer.getAddress(), so the customer and its address must exist when this is
         * built; saveAddress ensures both.
         */
        public SaveCustomerAddressTask(String url, boolean useSSL,  String apikey) {
            super(url, useSSL, apikey, customer.getAddress());
            this.setServiceName("addresses");
            this.setEntityName("address");
        }

        @Override
        protected void onPostExecute(final String xmlResponse) {

            // An empty response gives the generic error toast.
            if (UtilAnge.isNotEmpty(xmlResponse)) {
                // Only the id field is read; exactly one record counts as success.
                List<HashMap<String, Object>> valuesList = getFieldValuesList(xmlResponse, new String[]{"id"});

                if (valuesList != null && valuesList.size()==1) {
                    // A created address gets its id here, before the cart takes it.
                    customer.getAddress().setId(Long.parseLong((String) valuesList.get(0).get("id")));
                    processDeliveryTour();
                }
                else {
                    showProgress(false);
                    // Any other result shows the raw response text.
                    Toast.makeText(getApplicationContext(), xmlResponse, Toast.LENGTH_SHORT).show();
                }
            }
            else {
                showProgress(false);
                Toast.makeText(getApplicationContext(), getString(R.string.error_modifying_user), Toast.LENGTH_SHORT).show();
            }
            // Cleared after every result, so a failed save can be tried again.
            mAddressTask = null;
        }

        /*
         * Get the blank schema
         */
        @Override
        protected void readBlankSchema() {
            // Uses Address's built-in blank schema as the base for the record being written.
            this.xmlSchema = Address.getBlankSchema();
        }

        @Override
        protected void onCancelled() {
            // Clears the guard and restores the form so that saving can be tried again.
            mAddressTask = null;
            showProgress(false);
        }
    }

}
