/*
 * Offers store suggestions in the registration screen's mBakerySearch field as the user types.
 * Every change cancels the outstanding lookup. At three or more characters it starts a new
 * PrestaShop "stores" query filtered on active = 1 plus a postcode or name prefix, while shorter
 * input installs an empty adapter. onPostExecute parses the XML into Store beans and installs a
 * new adapter only when this request's token exceeds the one shown.
 */
package com.quavovex.ecommerce.monange.event;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.activity.RegisterActivity;
import com.quavovex.ecommerce.monange.adapter.AutocompleteStoreArrayAdapter;
import com.quavovex.ecommerce.monange.bean.Store;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopRead;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopReadFilter;
import com.quavovex.ecommerce.util.UtilAnge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class RegisterStoreAutocompleteTextChangedListener implements TextWatcher {
	public final static String TAG = "RegisterStoreAutocompleteTextChangedListener";
	/**
	 * Two characters reset the list, and three start a query.
	 */
	private static final int MIN_NUM_CHARS = 3;
	/**
	 * Only the newest request is referenced, so only it can be cancelled on the next change.
	 */
	PrestashopStoresRequest mStoresRequest = null;
	Context context;

    public RegisterStoreAutocompleteTextChangedListener(Context context) {
		this.context = context;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {

		try {
			// Requires a RegisterActivity. Another context type throws ClassCastException, which
			// is caught and logged below, so nothing updates.
			final RegisterActivity registerActivity = (RegisterActivity) this.context;
			if (mStoresRequest != null) {
				mStoresRequest.cancel(true);
				mStoresRequest = null;
			}
			
			if (s.length() >= MIN_NUM_CHARS) {
				mStoresRequest = new PrestashopStoresRequest(
						context.getString(R.string.prestashop_url), true,
						context.getString(R.string.prestashop_apikey),
						registerActivity, s);
				// Execute async query for autocomplete results
				mStoresRequest.execute("");

			} else {
				// Reset the adapter
				registerActivity.storesArrayAdapter = new AutocompleteStoreArrayAdapter(
						registerActivity, R.layout.view_city, new Store[0], 0L);
				// Token 0 lets the reply of any later request replace this empty adapter.
				registerActivity.mBakerySearch
						.setAdapter(registerActivity.storesArrayAdapter);
			}

			// Runs on both branches. After a query starts it refreshes the old adapter, because
			// the new one arrives later.
			registerActivity.storesArrayAdapter.notifyDataSetChanged();
		} catch (NullPointerException e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// No action.
	}

	private class PrestashopStoresRequest extends PrestashopRead {
		/**
		 * Milliseconds at creation. With requests at 2000 and 2300, if the 2300 reply lands first,
		 * the 2000 reply then fails 2000 > 2300 and is ignored.
		 */
		private long token = new Date().getTime();
		private RegisterActivity registerActivity = null;

		/**
		 * Instantiates a new prestashop request.
		 *
		 * @param baseUrl
		 *            the base url
		 * @param https
		 *            the https
		 * @param apiKey
		 *            the api key
		 * @param registerActivity
		 *            the activity whose adapter is updated
		 * @param s
		 *            the typed text
		 */
		public PrestashopStoresRequest(String baseUrl, boolean https,
				String apiKey, RegisterActivity registerActivity, CharSequence s) {
			super(baseUrl, https, apiKey, Store.FIELDS);
			this.setServiceName("stores");
			this.setEntityName("store");
			this.registerActivity = registerActivity;
			// Created with the typed text and then set to "1", adding an active = 1 condition to
			// every query.
			PrestashopReadFilter filter = new PrestashopReadFilter("active", s.toString());
			filter.setValue("1");
			addFilter(filter);
            // Numeric input, e.g. "44", filters postcode by prefix. Other text filters name by
            // prefix, with "Le Mans" sent as "Le-Mans".
            if (UtilAnge.isNumeric(s.toString())) {
                PrestashopReadFilter zipcode_filter = new PrestashopReadFilter(
                        "postcode", s.toString());
                zipcode_filter.setStartWith(true);
                addFilter(zipcode_filter);
            } else {
                PrestashopReadFilter location_filter = new PrestashopReadFilter(
                        "name", s.toString().replaceAll(" ", "-"));
                location_filter.setStartWith(true);
                addFilter(location_filter);
            }
			setLimit(10);
		}

		/*
		 * Converts the XML response into an array of stores.
		 */
		public Store[] toStoresBean(String xmlString)
				throws XmlPullParserException, IOException {
			List<HashMap<String, Object>> fieldValuesList = getFieldValuesList(xmlString);
			// Returns an empty array for a null field list, otherwise one Store per entry in
			// parsed order.
			if (fieldValuesList != null) {
				// Build a bean for each object in an array
				ArrayList<Store> array = new ArrayList<Store>();
				for (HashMap<String, Object> fieldValues : fieldValuesList) {
					array.add((Store) Store.buildFromHashMap(fieldValues));
				}
				return array.toArray(new Store[array.size()]);
			} else {
				return new Store[0];
			}
		}

		@Override
		protected void onPostExecute(String xmlString) {
			try {
				Store[] stores = toStoresBean(xmlString);

				// The shown adapter's token decides, so only a newer request installs its results.
				if (token > ((AutocompleteStoreArrayAdapter) registerActivity.storesArrayAdapter)
						.getToken()) {
					final AutocompleteStoreArrayAdapter adapter = new AutocompleteStoreArrayAdapter(
							registerActivity, R.layout.view_city, stores, token);
					registerActivity.mBakerySearch.setAdapter(adapter);
					registerActivity.storesArrayAdapter = adapter;

					adapter.notifyDataSetChanged();
				}
			} catch (IOException e) {
				// Failures are logged and the current suggestions remain.
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
