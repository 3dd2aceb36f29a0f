/*
 * Feeds store suggestions to the account screen's mBakerySearch field as the user types. Each text
 * change cancels the pending lookup. It then either starts a filtered query on the PrestaShop
 * "stores" service or, below three characters, installs an empty adapter. The nested request turns
 * the XML reply into Store beans. In onPostExecute it swaps in a new adapter only if its
 * creation-time token is newer than the installed adapter's.
 */
package com.quavovex.ecommerce.monange.event;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.activity.AccountActivity;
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

public class AccountStoreAutocompleteTextChangedListener implements TextWatcher {
	public final static String TAG = "AccountStoreAutocompleteTextChangedListener";
	/**
	 * Input of "ab" resets the list, while "abc" sends a query.
	 */
	private static final int MIN_NUM_CHARS = 3;
	/**
	 * Latest request started here, or null; it is kept only so the next keystroke can cancel it.
	 */
	PrestashopStoresRequest mStoresRequest = null;
	Context context;


    public AccountStoreAutocompleteTextChangedListener(Context context) {
		this.context = context;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {

		try {
			// Any context other than an AccountActivity throws ClassCastException here, which the
			// catch below logs, so the keystroke is ignored.
			final AccountActivity accountActivity = (AccountActivity) this.context;
			// Cancelling first leaves only the query for the newest text pending.
			if (mStoresRequest != null) {
				mStoresRequest.cancel(true);
				mStoresRequest = null;
			}
			
			if (s.length() >= MIN_NUM_CHARS) {
				mStoresRequest = new PrestashopStoresRequest(
						context.getString(R.string.prestashop_url), true,
						context.getString(R.string.prestashop_apikey),
						accountActivity, s);
				// Execute async query for autocomplete results
				mStoresRequest.execute("");

			} else {
				// Reset the adapter
				accountActivity.storesArrayAdapter = new AutocompleteStoreArrayAdapter(
						accountActivity, R.layout.view_city, new Store[0], 0L);
				// The empty adapter carries token 0, so any later reply, whose token is a time in
				// milliseconds, will replace it.
				accountActivity.mBakerySearch
						.setAdapter(accountActivity.storesArrayAdapter);
			}

			// After starting a query this refreshes the adapter that is still installed, because
			// the new results arrive only in onPostExecute.
			accountActivity.storesArrayAdapter.notifyDataSetChanged();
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
		 * Creation time in milliseconds. Say request A (1000) and B (1200) overlap and B answers
		 * first, so its adapter holds 1200. A's later reply then fails 1000 > 1200 and is dropped.
		 */
		private long token = new Date().getTime();
		private AccountActivity accountActivity = null;

		/**
		 * Instantiates a new prestashop request.
		 *
		 * @param baseUrl
		 *            the base url
		 * @param https
		 *            the https
		 * @param apiKey
		 *            the api key
		 * @param accountActivity
		 *            the activity whose adapter is updated
		 * @param s
		 *            the typed text
		 */
		public PrestashopStoresRequest(String baseUrl, boolean https,
				String apiKey, AccountActivity accountActivity, CharSequence s) {
			super(baseUrl, https, apiKey, Store.FIELDS);
			this.setServiceName("stores");
			this.setEntityName("store");
			this.accountActivity = accountActivity;
			// The filter is built with the typed text but then given the value "1", so every query
			// also requires active = 1.
			PrestashopReadFilter filter = new PrestashopReadFilter("active",
					s.toString());
			filter.setValue("1");
			addFilter(filter);

			// Input that UtilAnge.isNumeric accepts, like "350", is matched as a postcode prefix.
			// Other text is matched as a name prefix with spaces made hyphens, so "Saint Malo"
			// becomes "Saint-Malo".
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
			// A null field list gives an empty array, never null; otherwise the stores keep the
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

				if (token > ((AutocompleteStoreArrayAdapter) accountActivity.storesArrayAdapter)
						.getToken()) {
					final AutocompleteStoreArrayAdapter adapter = new AutocompleteStoreArrayAdapter(
							accountActivity, R.layout.view_city, stores, token);
					accountActivity.mBakerySearch.setAdapter(adapter);
					accountActivity.storesArrayAdapter = adapter;

					adapter.notifyDataSetChanged();
				}
			} catch (IOException e) {
				// Read or parse failures are logged and leave the shown suggestions unchanged.
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
