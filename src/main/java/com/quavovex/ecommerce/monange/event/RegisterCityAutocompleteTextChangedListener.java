/*
 * Drives city autocomplete for the mPostCodeAndCity field of either a RegisterActivity or a
 * ProfileActivity, picking the target by instanceof checks. Every text change first clears the
 * activity's chosen city. From two characters on it starts a PrestaShop "cities" query, and
 * shorter input installs an empty adapter. No request is kept or cancelled, so overlapping replies
 * are settled only by the token comparison in onPostExecute. There, newer requests replace the
 * adapter and older ones are dropped.
 */
package com.quavovex.ecommerce.monange.event;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.activity.ProfileActivity;
import com.quavovex.ecommerce.monange.activity.RegisterActivity;
import com.quavovex.ecommerce.monange.adapter.AutocompleteCityArrayAdapter;
import com.quavovex.ecommerce.monange.bean.City;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopRead;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopReadFilter;
import com.quavovex.ecommerce.util.UtilAnge;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParserException;

public class RegisterCityAutocompleteTextChangedListener implements TextWatcher {
	public final static String TAG = "RegisterCityAutocompleteTextChangedListener";
	/**
	 * Typed as Activity so one listener can serve both screens. An activity of any other type
	 * still gets requests sent but receives no UI updates.
	 */
	Activity context;

	public RegisterCityAutocompleteTextChangedListener(Activity context) {
		this.context = context;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		try {
			if(this.context instanceof RegisterActivity) {
				RegisterActivity registerActivity = (RegisterActivity) this.context;
				registerActivity.citiesArrayAdapter.notifyDataSetChanged();
				// Any edit drops a previously picked city by setting choosenCity to null.
				registerActivity.choosenCity = null;
			} else if(this.context instanceof ProfileActivity) {
				ProfileActivity profileActivity = (ProfileActivity) this.context;
				profileActivity.citiesArrayAdapter.notifyDataSetChanged();
				profileActivity.choosenCity = null;
			}
			
			// Two characters such as "Pa" already send a query; one character or empty text resets
			// the list.
			if (s.length() > 1) {
				// The request is not stored, so earlier requests keep running. The shown adapter
				// only moves to a larger token, except when short input resets it to 0.
				new PrestashopCitiesRequest(
						context.getString(R.string.prestashop_url), true,
						context.getString(R.string.prestashop_apikey),
						context, s)
						// Execute async query for autocomplete results
						.execute("");

			} else {
				if(this.context instanceof RegisterActivity) {
					RegisterActivity registerActivity = (RegisterActivity) context;
					// Resets to an adapter with token 0. Since no request was cancelled, a reply
					// still in flight from before will replace this empty list.
					registerActivity.citiesArrayAdapter = new AutocompleteCityArrayAdapter(
							registerActivity, R.layout.view_city, new City[0], 0L);
					registerActivity.mPostCodeAndCity
							.setAdapter(registerActivity.citiesArrayAdapter);
					registerActivity.citiesArrayAdapter.notifyDataSetChanged();
				} else if(this.context instanceof ProfileActivity) {
					ProfileActivity profileActivity = (ProfileActivity) context;
					profileActivity.citiesArrayAdapter = new AutocompleteCityArrayAdapter(
							profileActivity, R.layout.view_city, new City[0], 0L);
					profileActivity.mPostCodeAndCity
							.setAdapter(profileActivity.citiesArrayAdapter);
					profileActivity.citiesArrayAdapter.notifyDataSetChanged();
				}
			}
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

	private class PrestashopCitiesRequest extends PrestashopRead {
		/**
		 * Creation time in milliseconds, stored in the adapter this request installs and compared
		 * against the shown adapter's token.
		 */
		private long token = new Date().getTime();
		/**
		 * Either screen type; onPostExecute checks it again to find the adapter and field to
		 * update.
		 */
		private Activity activity = null;

		/**
		 * Instantiates a new prestashop request.
		 *
		 * @param baseUrl
		 *            the base url
		 * @param https
		 *            the https
		 * @param apiKey
		 *            the api key
		 * @param activity
		 *            the activity whose adapter is updated
		 * @param s
		 *            the typed text
		 */
		public PrestashopCitiesRequest(String baseUrl, boolean https,
				String apiKey, Activity activity, CharSequence s) {
			super(baseUrl, https, apiKey, City.FIELDS);
			this.setServiceName("cities");
			this.setEntityName("city");
			this.activity = activity;
			// Numeric input such as "35000" filters postcode by prefix, and text such as "Le Mans"
			// is sent as the name prefix "Le-Mans".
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
		 * Converts the XML response into a sorted array of cities.
		 */
		public City[] toCitiesBean(String xmlString)
				throws XmlPullParserException, IOException {
			List<HashMap<String, Object>> fieldValuesList = getFieldValuesList(xmlString);
			if (fieldValuesList != null) {
				// Build a bean for each object in an array
				TreeSet<City> sortedCities = new TreeSet<City>();
				for (HashMap<String, Object> fieldValues : fieldValuesList) {
					sortedCities.add(City.buildFromHashMap(fieldValues));
				}
				return sortedCities.toArray(new City[sortedCities.size()]);
			} else {
				return new City[0];
			}
		}

		@Override
		protected void onPostExecute(String xmlString) {
			try {
				City[] cities = toCitiesBean(xmlString);
				// Both branches run the same newer-token check on their own activity's adapter and
				// field.
				if(this.activity instanceof RegisterActivity) {
					RegisterActivity registerActivity = (RegisterActivity) this.activity;
					// Example: a reply with token 1500 replaces an adapter holding 1200 or the
					// reset 0, but not one holding 1800.
					if (token > ((AutocompleteCityArrayAdapter) registerActivity.citiesArrayAdapter)
							.getToken()) {
						final AutocompleteCityArrayAdapter adapter = new AutocompleteCityArrayAdapter(
								registerActivity, R.layout.view_city, cities, token);
						registerActivity.mPostCodeAndCity.setAdapter(adapter);
						registerActivity.citiesArrayAdapter = adapter;

						adapter.notifyDataSetChanged();
					}
				} else if(this.activity instanceof ProfileActivity) {
					ProfileActivity profileActivity = (ProfileActivity) this.activity;
					if (token > ((AutocompleteCityArrayAdapter) profileActivity.citiesArrayAdapter)
							.getToken()) {
						final AutocompleteCityArrayAdapter adapter = new AutocompleteCityArrayAdapter(
								profileActivity, R.layout.view_city, cities, token);
						profileActivity.mPostCodeAndCity.setAdapter(adapter);
						profileActivity.citiesArrayAdapter = adapter;

						adapter.notifyDataSetChanged();
					}
				}
			} catch (IOException e) {
				// Failures are logged and the current suggestions stay.
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
