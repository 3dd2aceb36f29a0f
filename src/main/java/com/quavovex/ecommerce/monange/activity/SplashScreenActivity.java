/*
 * Startup screen that checks the network, loads the home slides, refreshes the cart when a user is
 * saved, resolves location permission and the saved store, then opens MainActivity with the slides
 * and closes itself. Both onResume and the retry button enter through tryConnect. It fetches
 * slides, then calls loadCart when a user id is saved and tryFindABakery otherwise; the cart
 * task's completion also calls tryFindABakery. tryFindABakery settles location, and loadBakery
 * then either queries stores when a store id is saved or calls goToMain. Later steps read fields
 * that earlier steps fill: storeId and wantLocation come from preferences in onCreate, and
 * userLocation and orderedSlides are set along the way.
 */
package com.quavovex.ecommerce.monange.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.bean.AngeSlide;
import com.quavovex.ecommerce.monange.bean.Store;
import com.quavovex.ecommerce.monange.fonts.OmnesBoldButton;
import com.quavovex.ecommerce.monange.service.common.PrestashopCartRequest;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopRead;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopReadFilter;
import com.quavovex.ecommerce.util.UtilAnge;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class SplashScreenActivity extends AppCompatActivity {
    private static String TAG = "SplashScreenActivity";
    private PrestashopStoresRequest mStoresTask;
    private PrestashopCartRequest mCartTask = null;

    /**
     * Rationale dialog built by checkLocationPermission; while it is showing, that method and
     * tryFindABakery both hold back, so the flow resumes only from the dialog's buttons or
     * onResume.
     */
    private AlertDialog locationDialog;

    /**
     * Request code passed to requestPermissions by the dialog's accept button.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    /**
     * Self reference that the inner task classes use as Context and as the owner of the current
     * store.
     */
    private SplashScreenActivity activity;
    private SharedPreferences sharedPref;
    /**
     * Saved store id: 0 means none chosen, and toBakeryPlaceBean sets -1 when the saved id matches
     * no fetched store, which parseBakeriesAndGoToMain turns back into 0.
     */
    private long storeId;

    private RelativeLayout mProgressBar;
    private LinearLayout connectionUnavailableLayout;

    private LocationManager locationManager;
    private Location userLocation;
    /**
     * Stays null until a choice is saved in preferences; tryFindABakery treats null like true.
     */
    private Boolean wantLocation;
    /**
     * Set in onCreate so goToMain can log how long the splash took.
     */
    private Date started;

    private String shopName;
    /**
     * Passed to MainActivity; keeps its previous value, null on a first attempt, when the slide
     * fetch throws.
     */
    private AngeSlide[] orderedSlides;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        started = new Date();
        mProgressBar = (RelativeLayout) findViewById(R.id.splash_progress);
        connectionUnavailableLayout = (LinearLayout) findViewById(R.id.splash_unavailable_connection);
        sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Activity.MODE_PRIVATE );
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        OmnesBoldButton retryBtn = (OmnesBoldButton) findViewById(R.id.splash_retry_connect_button);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry follows the same path as onResume, and showProgress hides the unavailable
                // layout again.
                tryConnect();
            }
        });

        activity = this;
        shopName  = sharedPref.getString(getString(R.string.app_user_shop_name), "");
        storeId = sharedPref.getLong(getString(R.string.app_user_shop), 0);
        // Read only when the key exists, so wantLocation stays null for a user with no saved
        // choice.
        if(sharedPref.contains(getString(R.string.preference_location_key)))
            wantLocation  = sharedPref.getBoolean(getString(R.string.preference_location_key), false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground restarts the whole chain, which is how the flow continues
        // after the system permission prompt closes.
        tryConnect();
    }

    private void tryConnect() {
        Log.i(TAG, "tryconnect");
        showProgress(true);
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            loadJSONSlidersThenCart();
        }
        else {
            // Progress is hidden first because showProgress itself sets the unavailable layout to
            // GONE.
            showProgress(false);
            connectionUnavailableLayout.setVisibility(View.VISIBLE);
        }
    }

    private void loadJSONSlidersThenCart() {
        try {
            // The TreeSet orders slides by AngeSlide's own ordering and drops any two that compare
            // as equal.
            TreeSet<AngeSlide> sortedSlides = new TreeSet<AngeSlide>();
            JSONObject sliders =  UtilAnge.getJSONObjectFromURL("https://"+getString(R.string.prestashop_slider_url));
            if(sliders != null && sliders.has("slides") && sliders.getJSONArray("slides") != null){
                JSONArray slides = sliders.getJSONArray("slides");
                for(int i = 0; i < slides.length(); i++){
                    sortedSlides.add(AngeSlide.buildFromJson(slides.getJSONObject(i), i));
                }
            }
            // Assigned only after parsing finishes, so an exception keeps the previous array.
            orderedSlides = sortedSlides.toArray(new AngeSlide[sortedSlides.size()]);
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        showProgress(false);
        // A non-zero saved user id sends the flow through loadCart, whose task then calls
        // tryFindABakery.
        if(sharedPref.getLong(getString(R.string.app_user_id), 0)!= 0){
            loadCart();
        }else{
            tryFindABakery();
        }
    }

    /**
     * Reads the slides service with an active=1 filter, a version parameter and full display; a
     * handled result is parsed and the flow continues to loadCart.
     */
    private class PrestashopSlidersRequest extends PrestashopRead {
        public PrestashopSlidersRequest(String url, String api_key) {
            super(url, true, api_key, AngeSlide.FIELDS);
            this.setServiceName("slides");
            this.setEntityName("slide");
            PrestashopReadFilter filter = new PrestashopReadFilter("active", "1");
            addParameter(new Pair<String, String>("version", "1.2"));
            addFilter(filter);
            setFullDisplay(true);
        }

        /**
         * Maps each field map to an AngeSlide; an empty list gives an empty array.
         */
        private AngeSlide[] toSlideBean(String result) throws XmlPullParserException, IOException {
            List<HashMap<String, Object>> valuesList =  getFieldValuesList(result);
            TreeSet<AngeSlide> sortedSlides = new TreeSet<AngeSlide>();
            if(UtilAnge.isNotEmpty(valuesList)){
                for(HashMap<String, Object> values : valuesList){
                    AngeSlide slide = (AngeSlide) AngeSlide.buildFromHashMap(values);
                    sortedSlides.add(slide);
                }
            }
            return sortedSlides.toArray(new AngeSlide[sortedSlides.size()]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs only when the result's hash differs from the inherited requestResultHash;
            // otherwise nothing more starts from here.
            if (result.hashCode() != requestResultHash) {
                try {
                    orderedSlides = toSlideBean(result);
                    loadCart();
                } catch (XmlPullParserException e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows or hides the progress UI and hides the connection unavailable layout.
     */

    public void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        connectionUnavailableLayout.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade so the view is drawn while fading in; the end
            // listener sets it again once alpha reaches 1 or 0.
            mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressBar.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }


    public void loadCart() {
        showProgress(true);
        // Missing preferences read as 0 or an empty key; the user address goes in as billing and
        // the shop address as delivery, and no view is passed.
        mCartTask = new LockedPrestashopCartRequest(getString(R.string.prestashop_url), getString(R.string.prestashop_apikey),
                sharedPref.getLong(getString(R.string.app_user_id), 0),
                sharedPref.getString(getString(R.string.app_user_key), ""),
                sharedPref.getLong(getString(R.string.app_user_shop), 0),
                sharedPref.getLong(getString(R.string.app_user_address_id), 0),
                sharedPref.getLong(getString(R.string.app_user_shop_address_id), 0),
                null);
        // The task's onPostExecute continues with tryFindABakery.
        mCartTask.execute("");

    }


    private void autoLocateUser(){
        try{
            // The GPS fix is preferred and the network fix is used only when GPS has none; both
            // can be null.
            userLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(userLocation == null)
                userLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }catch(SecurityException e){
            e.printStackTrace();
        }
    }

    public void tryFindABakery(){
        // A null choice counts as wanting location. The location is read only when the permission
        // is already granted. While the rationale dialog is showing, loadBakery waits for it: its
        // buttons start the chain again (refuse at once, accept when the system prompt gives this
        // screen back).
        if(wantLocation == null || wantLocation){
            if(checkLocationPermission()){
                autoLocateUser();
            }
            // Checked after checkLocationPermission, so a dialog shown by that very call also
            // defers loadBakery.
            if(locationDialog == null || !locationDialog.isShowing())
                loadBakery();
        }else
            loadBakery();


    }

    public void loadBakery(){
        showProgress(true);
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // With no saved store there is nothing to resolve, so MainActivity opens at once.
            if(storeId != 0) {
                mStoresTask = new PrestashopStoresRequest(getString(R.string.prestashop_url), true, getString(R.string.prestashop_apikey));
                mStoresTask.execute("");
            }else
                goToMain();
        }else{
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            // The progress view shown at the start of this method stays visible next to this
            // layout.
            connectionUnavailableLayout.setVisibility(View.VISIBLE);
        }
    }

    private class PrestashopStoresRequest extends PrestashopStoresSharedRequest {

        public PrestashopStoresRequest(String url, boolean useSSL, String api_key) {
            super(url, useSSL, api_key, activity.getCacheDir(), activity);
        }

        /**
         * Gives each store the user's location, which may be null, and keeps only stores with an
         * active shop. A store whose id equals storeId is recorded as current even when its shop
         * is inactive.
         */
        private Store[] toBakeryPlaceBean(String result) throws XmlPullParserException, IOException {
            List<HashMap<String, Object>> valuesList =  getFieldValuesList(result);
            TreeSet<Store> allBakeryPlaces = new TreeSet<Store>();
            if(UtilAnge.isNotEmpty(valuesList)){
                for(HashMap<String, Object> values : valuesList){
                    Store place = (Store) Store.buildFromHashMap(values);
                    place.setUserGeoLocation(userLocation);
                    if(place.getShop() != null && place.getShop().isActive()) {
                        allBakeryPlaces.add(place);
                    }
                    if(0 != storeId && place.getId() == storeId){
                        PrestashopStoresSharedRequest.setCurrentStore(place, activity);
                    }
                }
                // A saved id with no current store recorded after the loop marks storeId as -1;
                // this check is skipped when the list is empty.
                if(0 != storeId && PrestashopStoresSharedRequest.getCurrentStore(activity) == null){
                    storeId =-1;
                }
            }
            // The array is sized 0 when no store was kept and 1 otherwise.
            return (Store[]) UtilAnge.TreeSetTopN(allBakeryPlaces, 1).toArray(new Store[(allBakeryPlaces.size() <= 1) ? allBakeryPlaces.size() : 1]);
        }

        private void parseBakeriesAndGoToMain(String result) {
            try {
                toBakeryPlaceBean(result);
                // This condition amounts to storeId == -1, the marker set by toBakeryPlaceBean.
                if(storeId != 0 && storeId == -1){
                    storeId = 0;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.remove(activity.getString(R.string.app_user_shop));
                    editor.remove(activity.getString(R.string.app_user_shop_name));
                    editor.remove(activity.getString(R.string.app_user_shop_address_id));
                    editor.remove("withdrawal_address");
                    editor.remove(activity.getString(R.string.app_user_shop_obj));
                    // commit writes synchronously, so MainActivity started next no longer finds
                    // these keys.
                    editor.commit();
                }
                goToMain();

            } catch (IOException e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result starts nothing further.
            if (result != null) {
                parseBakeriesAndGoToMain(result);
            }
        }
    }

    public void goToMain(){

        Intent intent = new Intent(this, MainActivity.class);
        // orderedSlides may be null when no slide fetch has finished without an exception.
        intent.putExtra("orderedSlides", orderedSlides);
        Date now = new Date();
        // Integer division truncates, so 2500 ms logs as 2 seconds.
        long diffInSec = (now.getTime() - started.getTime())/ (1000);
        Log.e("Started", "completed in "+diffInSec+" seconds");
        startActivity(intent);
        // finish removes the splash, so Back from MainActivity does not return here.
        finish();
    }

    public boolean checkLocationPermission() {
        // While the dialog is showing, no permission check or preference write happens and false
        // is returned.
        if(locationDialog == null || !locationDialog.isShowing()){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // shouldShowRequestPermissionRationale is also false when the permission has never
                // been requested, so on that path the choice is saved as false without a system
                // prompt.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    locationDialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.title_location_permission)
                            .setMessage(R.string.text_location_permission)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    //Prompt the user once explanation has been shown
                                    ActivityCompat.requestPermissions(SplashScreenActivity.this,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            MY_PERMISSIONS_REQUEST_LOCATION);
                                }
                            })
                            .setNegativeButton(R.string.refuse, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putBoolean(getString(R.string.preference_location_key), false);
                                    editor.commit();
                                    wantLocation = false;
                                    // Refusal restarts from tryConnect; with wantLocation now
                                    // false, tryFindABakery goes straight to loadBakery.
                                    tryConnect();
                                }
                            })
                            .create();
                    // When the activity is finishing the dialog is not shown, so tryFindABakery
                    // sees no showing dialog and continues to loadBakery.
                    if(!isFinishing())
                        locationDialog.show();
                } else {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(getString(R.string.preference_location_key), false);
                    editor.commit();
                    wantLocation = false;
                }
                return false;
            } else{
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(getString(R.string.preference_location_key), true);
                editor.commit();
                wantLocation = true;
                // A granted permission is saved as wanting location.
                return true;
            }
        }else{
            return false;
        }
    }

    /**
     * Cart request that runs the parent's completion handling first, then moves on to location and
     * store resolution.
     */
    private class LockedPrestashopCartRequest extends PrestashopCartRequest {

        private LockedPrestashopCartRequest(String url, String api_key, long id_customer,
                                            String key, long store_id, long billing_address_id,
                                            long delivery_address_id, View view) {
            super(url, api_key, id_customer, key, store_id, billing_address_id, delivery_address_id, view, sharedPref);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            tryFindABakery();
        }
    }
}
