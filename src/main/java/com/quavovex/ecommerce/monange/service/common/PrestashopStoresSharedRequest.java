/*
 * Reads stores from the remote shop's stores service and keeps store state in static fields that
 * every instance shares. The three constructors choose what to fetch: the user's chosen store with
 * full fields, all stores or only active stores in short form, or the store saved in preferences.
 * getCurrentStore and setCurrentStore keep the chosen store in a static field and mirror it as
 * JSON in shared preferences. The third constructor also records the application context that the
 * first constructor reads later.
 */
package com.quavovex.ecommerce.monange.service.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.bean.Store;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopRead;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopReadFilter;
import com.quavovex.ecommerce.util.UtilAnge;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class PrestashopStoresSharedRequest extends PrestashopRead{
    private static String TAG = PrestashopStoresSharedRequest.class.getSimpleName();

    private static long lastCalltime = 0;
    /**
     * When this list holds data, refreshData reuses it instead of running a new request.
     */
    protected  static List<HashMap<String, Object>> listBakeries= null;
    protected  static TreeSet<Store> parsedBakeries = null;

    /** Application context used to read the user's store from the preferences */
    private static Context  appContext = null;

    /** Used to avoid call to preference API in this class */
    private static Store currentStore = null;


    public PrestashopStoresSharedRequest(String url, boolean isHTTPS, String apiKey, File cacheDir) {

        super(url, isHTTPS, apiKey, Store.FIELDS);
        this.setServiceName("stores");
        this.setEntityName("store");
        // Filters are chosen in this order: the in-memory store, then the id saved in preferences
        // once appContext has been recorded, and otherwise every active store. A saved id of 0
        // means no store has been chosen, so in that case no filter is added and all stores are
        // read.
        if(currentStore!= null){
            this.addFilter(new PrestashopReadFilter("id", ""+currentStore.getId()));
        } else if (appContext != null) {
            SharedPreferences sharedPref = appContext.getApplicationContext().getSharedPreferences(
                    appContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            long id_store = sharedPref.getLong(appContext.getApplicationContext().getString(R.string.app_user_shop), 0L);
            if(0L != id_store){
                this.addFilter(new PrestashopReadFilter("id", ""+id_store));
            }
        } else {
            this.addFilter(new PrestashopReadFilter("active", "1"));

        }
        // Asks for the full field list, unlike the short list that the other constructors may set.
        this.setFullDisplay(true);

        //Save output in cache
        this.setCachedDir(cacheDir);
    }


    public PrestashopStoresSharedRequest(String url, boolean isHTTPS, String apiKey, File cacheDir, boolean activeStore) {

        super(url, isHTTPS, apiKey, Store.FIELDS);
        this.setServiceName("stores");
        this.setEntityName("store");
        if(activeStore){
            this.addFilter(new PrestashopReadFilter("active", "1"));
        }
        // Uses the short field list. When activeStore is false, the read has no filter at all.
        this.display = Store.FIELDS_SHORT;

        //Save output in cache
        this.setCachedDir(cacheDir);
    }

    public PrestashopStoresSharedRequest(String url, boolean isHTTPS, String apiKey, File cacheDir,  Activity callerActivity) {

        super(url, isHTTPS, apiKey, Store.FIELDS);
        this.setServiceName("stores");
        this.setEntityName("store");


        // A saved store id fetches only that store with full fields. An id of 0 (none chosen)
        // fetches every store with the short field list.
        SharedPreferences sharedPref = callerActivity.getApplicationContext().getSharedPreferences(
                callerActivity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        long id_store = sharedPref.getLong(callerActivity.getApplicationContext().getString(R.string.app_user_shop), 0L);
        // The application context is stored rather than the activity, so that later instances
        // built with the first constructor can read preferences without holding this activity.
        appContext = callerActivity.getApplicationContext();
        if(0L != id_store){
            this.addFilter(new PrestashopReadFilter("id", ""+id_store));
            this.setFullDisplay(true);
        } else {
            this.display = Store.FIELDS_SHORT;
        }

        //Save output in cache
        this.setCachedDir(cacheDir);
    }

    /**
     * With no cached list, the request is run. Otherwise onPostExecute is called directly with an
     * empty string, which repeats the post-processing without a network call. If execute is called
     * on a task that has already run, it throws IllegalStateException, and that is only logged.
     */
    public void refreshData() {
        try {
            if(UtilAnge.isEmpty(listBakeries)) {
                this.execute("");
            } else {
                onPostExecute("");
            }
        }catch (IllegalStateException e){
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Returns the in-memory store when it is set. Otherwise it parses the JSON saved in
     * preferences, clears the thumbnail and keeps the result. A missing entry yields null and bad
     * JSON is caught, so currentStore stays null and the next call reads preferences again.
     */
    public static Store getCurrentStore(Activity callerActivity) {
        if(currentStore !=null){
            return currentStore;
        }
        SharedPreferences sharedPref = callerActivity.getApplicationContext().getSharedPreferences(
                callerActivity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        String storeContent = sharedPref.getString(callerActivity.getString(R.string.app_user_shop_obj), null);


        Type storeType = new TypeToken<Store>(){}.getType();
        Gson gson = new Gson();
        try {
            currentStore = gson.fromJson(storeContent, storeType);
            if (currentStore != null) {
                currentStore.setThumbnail(null);
            }
        } catch(Exception e){
            e.printStackTrace();
        }

        return currentStore;
    }


    /**
     * Sets the in-memory store first and then saves it as JSON under the key that getCurrentStore
     * reads. Because commit writes synchronously, this call blocks until the preference file has
     * been saved.
     */
    public static void setCurrentStore(Store store, Activity callerActivity) {
        currentStore = store;

        Type storeType = new TypeToken<Store>(){}.getType();
        Gson gson = new Gson();
        String storeContent = gson.toJson(store, storeType);

        SharedPreferences sharedPref = callerActivity.getApplicationContext().getSharedPreferences(
                callerActivity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(callerActivity.getString(R.string.app_user_shop_obj),  storeContent);
        editor.commit();
    }
}
