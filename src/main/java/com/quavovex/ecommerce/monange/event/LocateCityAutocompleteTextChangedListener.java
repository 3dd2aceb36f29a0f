/*
 * Supplies city suggestions to the locate screen's locateBakeryByZipCodeOrCity field as the user
 * types. Each change cancels the pending lookup. From three characters on it queries the
 * PrestaShop "cities" service by postcode or name prefix, and shorter input installs an empty
 * adapter. Replies are parsed into a sorted City array and replace the adapter only when the
 * request's token is newer than the installed one.
 */
package com.quavovex.ecommerce.monange.event;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.activity.LocateActivity;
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

public class LocateCityAutocompleteTextChangedListener implements TextWatcher {
	public final static String TAG = "LocateCityAutocompleteTextChangedListener";
	private static final int MIN_NUM_CHARS = 3;
	/**
	 * Latest request started here, held so the next change can cancel it; it is nulled when input
	 * drops below three characters.
	 */
	PrestashopCitiesRequest mCitiesRequest = null;
	Context context;

	public LocateCityAutocompleteTextChangedListener(Context context) {
		this.context = context;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		try {
			// A context that is not a LocateActivity fails this cast; the catch below logs the
			// exception and the change is ignored.
			final LocateActivity locateActivity = (LocateActivity) this.context;
			if (mCitiesRequest != null) {
				mCitiesRequest.cancel(true);
				mCitiesRequest = null;
			}
			
			// Two characters such as "Pa" clear the suggestions, while "Par" starts a query.
			if (s.length() >= MIN_NUM_CHARS) {
				mCitiesRequest = new PrestashopCitiesRequest(
						context.getString(R.string.prestashop_url), true,
						context.getString(R.string.prestashop_apikey),
						locateActivity, s);
				// Execute async query for autocomplete results
				mCitiesRequest.execute("");

			} else {
				// Reset the adapter
				locateActivity.citiesArrayAdapter = new AutocompleteCityArrayAdapter(
						locateActivity, R.layout.view_city, new City[0], 0L);
				// Token 0 on the empty adapter lets the reply of any later request replace it.
				locateActivity.locateBakeryByZipCodeOrCity
						.setAdapter(locateActivity.citiesArrayAdapter);
			}

			// This is also called after starting a query, when it refreshes the still-installed
			// adapter rather than the coming one.
			locateActivity.citiesArrayAdapter.notifyDataSetChanged();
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
		 * Creation time in milliseconds, carried into the adapter this request installs. A request
		 * created before the one whose adapter is shown has a smaller token, so its reply is
		 * discarded.
		 */
		private long token = new Date().getTime();
		private LocateActivity locateActivity = null;

		/**
		 * Instantiates a new prestashop request.
		 *
		 * @param baseUrl
		 *            the base url
		 * @param https
		 *            the https
		 * @param apiKey
		 *            the api key
		 * @param locateActivity
		 *            the activity whose adapter is updated
		 * @param s
		 *            the typed text
		 */
		public PrestashopCitiesRequest(String baseUrl, boolean https,
				String apiKey, LocateActivity locateActivity, CharSequence s) {
			super(baseUrl, https, apiKey, City.FIELDS);
			this.setServiceName("cities");
			this.setEntityName("city");
			this.locateActivity = locateActivity;
			// Only one filter is added. Input passing UtilAnge.isNumeric, e.g. "75", becomes a
			// postcode prefix, and other text becomes a name prefix with spaces replaced by
			// hyphens.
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
				TreeSet<City> array = new TreeSet<City>();
				for (HashMap<String, Object> fieldValues : fieldValuesList) {
					array.add((City) City.buildFromHashMap(fieldValues));
				}
				return array.toArray(new City[array.size()]);
			} else {
				return new City[0];
			}
		}

		@Override
		protected void onPostExecute(String xmlString) {
			try {
				City[] cities = toCitiesBean(xmlString);

				// Compares against the token of the adapter now shown; an older reply leaves that
				// adapter in place.
				if (token > ((AutocompleteCityArrayAdapter) locateActivity.citiesArrayAdapter)
						.getToken()) {
					final AutocompleteCityArrayAdapter adapter = new AutocompleteCityArrayAdapter(
							locateActivity, R.layout.view_city, cities, token);
					locateActivity.locateBakeryByZipCodeOrCity
							.setAdapter(adapter);
					locateActivity.citiesArrayAdapter = adapter;

					adapter.notifyDataSetChanged();
				}
			} catch (IOException e) {
				// Read or parse errors are logged and the current list stays.
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
