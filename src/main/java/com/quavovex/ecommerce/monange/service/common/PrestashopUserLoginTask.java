/*
 * Checks a customer's email and password by reading the "customers" resource with both values as
 * filters. onPostExecute then acts on the result according to which screen started the task. A
 * returned customer means success: the splash screen saves only the loyalty card number, the login
 * and registration screens save the credentials and ids and open the main screen, the locate
 * screen saves the chosen store, and the products screen resumes. With no customer, the login
 * screen shows an error and any other non-splash screen is sent to login. Call setStore before the
 * task runs when the caller is a LocateActivity.
 */
package com.quavovex.ecommerce.monange.service.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.activity.LocateActivity;
import com.quavovex.ecommerce.monange.activity.LoginActivity;
import com.quavovex.ecommerce.monange.activity.MainActivity;
import com.quavovex.ecommerce.monange.activity.ProductsActivity;
import com.quavovex.ecommerce.monange.activity.RegisterActivity;
import com.quavovex.ecommerce.monange.activity.SplashScreenActivity;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.Customer;
import com.quavovex.ecommerce.monange.bean.Store;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopRead;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopReadFilter;
import com.quavovex.ecommerce.util.UtilAnge;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class PrestashopUserLoginTask extends PrestashopRead {

	/**
	 * Chosen pickup store, read only in the LocateActivity branch of onPostExecute, where a null
	 * value would throw a NullPointerException.
	 */
	private Store store;
	/**
	 * Becomes true once the server returns a matching customer.
	 */
	private boolean checkLogin = false;
	private final String mEmail;
	private final String mPassword;
	private final Activity callerActivity;
	/**
	 * Passed to MainActivity.mainAction after a login or registration. It stays null with the
	 * first constructor unless setDestination is called.
	 */
	private String destination ;

	public PrestashopUserLoginTask( String url, String apiKey, String email, String password, Activity callerActivity) {
		super( url, true, apiKey, Customer.FIELDS); 
		setServiceName("customers");
		setEntityName("customer");
		this.mEmail = email;
		this.mPassword = password;
		this.callerActivity = callerActivity;
		this.destination = null;
		// Both credentials become query filters, so only customers whose email and password match
		// are returned. Each value first goes through UtilAnge.getBasicUrlParamatersFilter.
		addFilter(new PrestashopReadFilter("email", UtilAnge.getBasicUrlParamatersFilter(email)));
		addFilter(new PrestashopReadFilter("passwd", UtilAnge.getBasicUrlParamatersFilter(password)));
	} 
	
	/**
	 * Same as the other constructor, but also sets the destination of the screen opened after a
	 * successful login or registration.
	 */
	public PrestashopUserLoginTask( String url, String apiKey, String email, String password, Activity callerActivity, String destination) {
		super( url, true, apiKey, Customer.FIELDS); 
		setServiceName("customers");
		setEntityName("customer");
		this.mEmail = email;
		this.mPassword = password;
		this.callerActivity = callerActivity;
		this.destination = destination;
		addFilter(new PrestashopReadFilter("email", UtilAnge.getBasicUrlParamatersFilter(email)));
		addFilter(new PrestashopReadFilter("passwd", UtilAnge.getBasicUrlParamatersFilter(password)));
	}
	
	/**
	 * @param destination the destination to set
	 */
	public void setDestination(String destination) {
		this.destination = destination;
	}
	
	/**
	 * @param store the store to set
	 */
	public void setStore(Store store) {
		this.store = store;
	}

	/**
	 * Parses the XML response into field maps and builds a Customer from the first entry only. It
	 * returns null when the list is null or empty, and onPostExecute treats that as a failed
	 * login.
	 */
	public Customer getCustomer(String xmlResponse) throws XmlPullParserException, IOException {
		List<HashMap<String, Object>> result = getFieldValuesList(xmlResponse);
		Customer customer = null; 
		if (result != null && result.size() > 0) {
			customer = (Customer)Customer.buildFromHashMap(result.get(0));
		}
		return customer;
	}

	@Override
	protected URI getFilteredURL(String url) {
		try {
			URI uri = new URI(url);
			Log.e("getFilteredURL",uri.toString());
			return uri;
		} catch (URISyntaxException e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String response) {
        try {
			// Every branch below writes to the private preferences file named by the
			// preference_file_key resource.
			SharedPreferences sharedPref = callerActivity.getApplicationContext().getSharedPreferences(
		            callerActivity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = sharedPref.edit();
	        Customer customer = getCustomer(response);
	        // The splash screen always moves on to the main screen, whether or not a customer came
	        // back; on success it saves only the loyalty card number.
	        if (callerActivity instanceof SplashScreenActivity) {
	        	SplashScreenActivity splashScreen  = (SplashScreenActivity)callerActivity;
				if ( customer != null ) {
					checkLogin = true;
		        	editor.putLong(callerActivity.getString(R.string.app_user_loyalty_card), customer.getLoyaltyCardNumber());
			        editor.commit();
				}
				splashScreen.goToMain();
	        } else {
				if ( customer != null ) {
					checkLogin = true;
					// Saves the email, password, loyalty card, secure key, customer id and, if
					// present, address id. It also attaches the customer to the shared Cart before
					// opening the main screen.
					if ( (callerActivity instanceof LoginActivity) || (callerActivity instanceof RegisterActivity) ) {
				        editor.putString(callerActivity.getString(R.string.app_user_login), mEmail);
				        editor.putString(callerActivity.getString(R.string.app_user_password), mPassword);
				        editor.putLong(callerActivity.getString(R.string.app_user_loyalty_card), customer.getLoyaltyCardNumber());	        	
				        editor.putString(callerActivity.getString(R.string.app_user_key), customer.getSecureKey());
				        if (customer.getAddress() != null) {
				        	editor.putLong(callerActivity.getString(R.string.app_user_address_id), customer.getAddress().getId());
				        }
				        editor.putLong(callerActivity.getString(R.string.app_user_id), customer.getId());
				        Cart.getInstance().setCustomer(customer);
				        editor.commit();
				        long shop = sharedPref.getLong(callerActivity.getString(R.string.app_user_shop), 0);
				        editor.putLong(callerActivity.getString(R.string.app_user_shop), shop);
				        MainActivity.mainAction(callerActivity, destination);
				        // changer le lieu de retrait
					} else if (callerActivity instanceof LocateActivity) {
						LocateActivity locateActivity  = (LocateActivity)callerActivity;
				        // Saves the pickup shop id, name, address id and one-line address, then
				        // continues to delivery.
				        editor.putLong(callerActivity.getString(R.string.app_user_shop), store.getShop().getId());
				        editor.putString(callerActivity.getString(R.string.app_user_shop_name), store.getName());
				        editor.putLong(callerActivity.getString(R.string.app_user_shop_address_id), store.getAddress().getId());
				        editor.putString("withdrawal_address", store.getFullAddressOneLine());
				        editor.commit();
				        locateActivity.processDeliveryActivity();
					} else if (callerActivity instanceof ProductsActivity) {
						ProductsActivity productsActivity  = (ProductsActivity)callerActivity;
						// Nothing is saved for the products screen; it just resumes its flow.
						productsActivity.processMainEcommerce();
					}
					 
				} else {
					// On a failed login, only the login screen shows the error in place.
					if ((callerActivity instanceof LoginActivity) ) {
						LoginActivity loginActivity  = (LoginActivity)callerActivity;
						loginActivity.setIncorrectLoginOrPassword();
						 
					} else {
						// force le login car erreur sur authentification
						Intent connectionIntent = new Intent(callerActivity,LoginActivity.class);
						// Marks the restart with forcelogout set to true and skips the transition
						// animation.
						connectionIntent.putExtra("forcelogout", true);
						connectionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						callerActivity.startActivity(connectionIntent);
					}
				}
	        }
		} catch (IOException e) {
			// A parse error is only logged, so no screen transition happens; the splash screen
			// then never reaches goToMain.
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		}
	}
	
	
}
