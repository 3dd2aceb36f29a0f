/*
 * Builds the account hub and keeps it current. onCreate sets up the action bar on the profile tab
 * and shows a welcome line when the launching intent marks a new registration. It also fills the
 * bakery search with the current store's name. Typing in the search goes to the external text
 * listener, while storesArrayAdapter starts with no stores. Picking a suggestion runs
 * chooseBakery, which writes the store to the shared current-store holder and to the preferences
 * file, then redraws the bakery view. Each onResume starts an asynchronous customer read whose
 * onPostExecute fills the greeting, and also refreshes the cart button.
 */
package com.quavovex.ecommerce.monange.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.adapter.AutocompleteStoreArrayAdapter;
import com.quavovex.ecommerce.monange.bean.Customer;
import com.quavovex.ecommerce.monange.bean.Store;
import com.quavovex.ecommerce.monange.event.AccountStoreAutocompleteTextChangedListener;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopRead;
import com.quavovex.ecommerce.monange.view.CityAutocompleteView;
import com.quavovex.ecommerce.util.UtilUiAnge;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;

/**
 * The account hub: a welcome after registering, a greeting, the favourite bakery (searched with
 * AccountStoreAutocompleteTextChangedListener) and the ways to the profile, the orders, the
 * loyalty card and out.
 */
public class AccountActivity extends AppCompatActivity {

	/**
	 * Lets the anonymous listeners pass the activity to hideKeyboard. It is set in onCreate before
	 * any listener is attached.
	 */
	private AccountActivity _self;
	/**
	 * Opened through the application context under preference_file_key, so it is the same file the
	 * other screens read. The user id, the secure key and the chosen shop come from here.
	 */
	private SharedPreferences sharedPref;
	/**
	 * Inflated with no parent and kept so onResume can refresh the cart button inside it.
	 */
	private View mActionBarView;
	private TextView mWelcome;

	/**
	 * The adapter is built in onCreate with an empty store array, so nothing is suggested until
	 * its content changes.
	 */
	public ArrayAdapter<Store> storesArrayAdapter;
	public CityAutocompleteView mBakerySearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android only accepts window features requested before the content is set, so this call
		// comes before super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		_self = this;

		sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		mActionBarView = getLayoutInflater().inflate(R.layout.actionbar_ecommerce, null);
		UtilUiAnge.setCustomActionBar(getActionBar(), getSupportActionBar(), mActionBarView, true, false, false, false, sharedPref, this);
		UtilUiAnge.setActiveTab(mActionBarView, "profile");

		// MainActivity.mainAction sets "registered" for both, and "registeredAndFid" as well when a
		// loyalty card was asked for.
		if (getIntent().getBooleanExtra("registered", false)) {
			TextView registeredMessage = (TextView) findViewById(R.id.account_registered_message);
			// Shows the loyalty-card welcome when registeredAndFid is also true and the plain
			// welcome otherwise. The view is made visible only on this branch.
			registeredMessage.setText(getIntent().getBooleanExtra("registeredAndFid", false) ? R.string.registered_fid_welcome : R.string.registered_welcome);
			registeredMessage.setVisibility(View.VISIBLE);
		}

		mWelcome = (TextView) findViewById(R.id.account_welcome);

		mBakerySearch = (CityAutocompleteView) findViewById(R.id.accountBakery);
		// May be null when no store has been chosen yet, and then the search stays empty.
		Store currentStore = PrestashopStoresSharedRequest.getCurrentStore(this);
		if (currentStore != null) {
			mBakerySearch.setText(currentStore.getName());
		}
		mBakerySearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
				UtilUiAnge.hideKeyboard(_self);
				// The tag of the clicked suggestion view is expected to carry its Store.
				chooseBakery((Store) v.getTag());
			}
		});
		mBakerySearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the field clears the current bakery name so a new search can be typed
				// straight away.
				mBakerySearch.setText("");
			}
		});
		mBakerySearch.addTextChangedListener(new AccountStoreAutocompleteTextChangedListener(this));
		storesArrayAdapter = new AutocompleteStoreArrayAdapter(this, R.layout.view_city, new Store[0], 0L);
		mBakerySearch.setAdapter(storesArrayAdapter);

		// Receives currentStore as read above, which may be null.
		UtilUiAnge.initBakeryView(this, currentStore);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// read each time the hub is shown, so the greeting follows a name saved in the profile
		new PrestashopCustomerRequest(getString(R.string.prestashop_url), getString(R.string.prestashop_apikey)).execute("");
		// Refreshed on every resume so the count reflects cart changes made on other screens.
		UtilUiAnge.updateCartButton(mActionBarView, sharedPref, this);
	}

	/**
	 * Stores the chosen bakery as the current one, with the same preferences as choosing a bakery
	 * to order from.
	 */
	private void chooseBakery(Store store) {
		mBakerySearch.setText(store.getName());
		// The store must have a shop and an address, since both ids are read below without a null
		// check.
		PrestashopStoresSharedRequest.setCurrentStore(store, this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong(getString(R.string.app_user_shop), store.getShop().getId());
		editor.putString(getString(R.string.app_user_shop_name), store.getName());
		editor.putLong(getString(R.string.app_user_shop_address_id), store.getAddress().getId());
		editor.putString("withdrawal_address", store.getFullAddressOneLine());
		// commit writes synchronously, so the new shop is saved before the bakery view is redrawn.
		editor.commit();
		UtilUiAnge.initBakeryView(this, store);
	}

	public void showProfile(View view) {
		startAccountPage(ProfileActivity.class);
	}

	public void showOrders(View view) {
		startAccountPage(OrdersListActivity.class);
	}

	public void showLoyaltyCard(View view) {
		startAccountPage(LoyaltyActivity.class);
	}

	/**
	 * Shared by the three account buttons, so each page opens without a transition animation.
	 */
	private void startAccountPage(Class<?> page) {
		Intent intent = new Intent(this, page);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	/**
	 * Clears the stored profile and starts again from the splash screen.
	 */
	public void logout(View view) {
		UtilUiAnge.clearProfile(this, sharedPref);
		Intent intent = new Intent(this, SplashScreenActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// With CLEAR_TOP, an existing splash screen in the task comes back to the top and the
		// activities above it are closed. finish then closes this screen in any case.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Reads the logged-in customer by the stored user id and secure key, to greet them.
	 */
	private class PrestashopCustomerRequest extends PrestashopRead {

		public PrestashopCustomerRequest(String url, String apiKey) {
			// The user id defaults to 0 when none is stored, and the secure key defaults to an
			// empty string.
			super(url, true, apiKey, Customer.FIELDS, sharedPref.getLong(getString(R.string.app_user_id), 0L));
			setServiceName("customers");
			setEntityName("customer");
			addParameter("secure_key", sharedPref.getString(getString(R.string.app_user_key), ""));
		}

		@Override
		protected URI getFilteredURL(String url) {
			// The URL is used as it stands, with no filter applied. A malformed URL is logged and
			// gives null.
			try {
				return new URI(url);
			} catch (URISyntaxException e) {
				Log.e("Error", e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(String xml) {
			List<HashMap<String, Object>> fieldValuesList = getFieldValuesList(xml);
			// A null or empty result leaves the greeting unchanged. Only the first customer
			// returned is used.
			if (fieldValuesList != null && fieldValuesList.size() > 0) {
				Customer customer = (Customer) Customer.buildFromHashMap(fieldValuesList.get(0));
				// my_profile_welcome is a format string, and the first name fills its placeholder.
				mWelcome.setText(String.format(getString(R.string.my_profile_welcome), customer.getFirstname()));
			}
		}
	}
}
