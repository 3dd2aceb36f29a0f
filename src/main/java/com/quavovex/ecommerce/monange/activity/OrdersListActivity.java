package com.quavovex.ecommerce.monange.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.adapter.OrderAdapter;
import com.quavovex.ecommerce.monange.bean.Order;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopRead;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopReadFilter;
import com.quavovex.ecommerce.util.UtilAnge;
import com.quavovex.ecommerce.util.UtilUiAnge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Lists the current user's orders, fetched from the "orders" service and filtered by the stored
 * user key. Shows the noOrderLayout panel instead when nothing comes back.
 */
public class OrdersListActivity extends AppCompatActivity {
	
	private OrdersListActivity activity;
	
	private PrestashopOrdersListsRequest mTask = null;

	// Save the custom ActionBar:
    private View mActionBarView;
	
    private SharedPreferences sharedPref;

	private ListView 	ordersListView;
	
	// UI references.
	private View mOrdersListFormView;
	private View mProgressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders_list);
		
		sharedPref = getApplicationContext()
				.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		activity=this;
		
		// Get and inflate the Utiliser custom action bar layout:
		mActionBarView = getLayoutInflater().inflate(R.layout.actionbar_ecommerce, null);
		UtilUiAnge.setCustomActionBar(getActionBar(), getSupportActionBar(), mActionBarView, true, true, true, true, sharedPref, this);

		UtilUiAnge.setActiveTab(mActionBarView, "profile");
	
		// Get the list view:
		ordersListView = (ListView) findViewById(R.id.listOrders);

		// Get the layout references:
		mOrdersListFormView = findViewById(R.id.orders_list_form);
		mProgressView = findViewById(R.id.orders_list_progress);
		
		findViewById(R.id.passAnOrderButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Open the main shopping page
		    	Intent intent = new Intent(OrdersListActivity.this, MainEcommerceActivity.class);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	startActivity(intent);	
			}
		});

		// The progress UI stays up until onPostExecute hides it, whatever the request's outcome.
		showProgress(true);
		loadData();
	}

	/**
	 * Comment to remove the "Settings" menu item
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		UtilUiAnge.updateCartButton(mActionBarView, sharedPref, this);
	}


	/**
	 * Reload orders data
	 */
	public void loadData()
	{
		// Each call builds a new request from the configured URL and API key and replaces the
		// previous mTask.
		mTask = new PrestashopOrdersListsRequest(getString(R.string.prestashop_url), getString(R.string.prestashop_apikey));
		mTask.execute("");
	}


	/**
	 * Open the detail of the selected order in the list.
	 */
	public void showOrderDetail(Order order)
	{
		// Open the order detail page.
    	Intent intent = new Intent(this, OrderDetailActivity.class);
    	// The key "order" must match the one OrderDetailActivity reads with getParcelableExtra.
    	intent.putExtra("order", order);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	startActivity(intent);	
	}
	
	public void doBack(View view) {
		finish();
	}


	/**
	 * Shows the progress UI and hides the orders list.
	 */
	public void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			mOrdersListFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			mOrdersListFormView.animate().setDuration(shortAnimTime)
			.alpha(show ? 0 : 1)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mOrdersListFormView.setVisibility(show ? View.GONE
							: View.VISIBLE);
				}
			});

			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime)
			.alpha(show ? 1 : 0)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mProgressView.setVisibility(show ? View.VISIBLE
							: View.GONE);
				}
			});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply
			// show
			// and hide the relevant UI components.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mOrdersListFormView.setVisibility(show ? View.GONE
					: View.VISIBLE);
		}
	}

	
	private class PrestashopOrdersListsRequest extends PrestashopRead
	{

		public PrestashopOrdersListsRequest(String url, String apikey)
		{
			super(url, true, apikey, Order.FIELDS);

			setServiceName("orders");
			setEntityName("order");

			// Restricts results to orders whose secure_key matches the key stored under
			// app_user_key in preferences.
			addFilter(new PrestashopReadFilter("secure_key", sharedPref.getString(OrdersListActivity.this.getString(R.string.app_user_key), "") ));
			// Orders come back sorted on delivery_date.
			addSort("delivery_date", true);

		}


		/**
		 * Get the orders from content XML in parameter.
		 */
		private Order[] toOrdersBean(String stringXml) throws XmlPullParserException, IOException
		{
			// Stays null when the response holds no entries, so the caller has to handle both null
			// and an empty array.
			Order[] result = null;

			// Get the list of HashMap
			List<HashMap<String, Object>> orderHashMaps = getFieldValuesList(stringXml);


			List<Order> ordersList = new ArrayList<Order>();

			// Create the orders from HashMap
			if(UtilAnge.isNotEmpty(orderHashMaps))
			{
				for(HashMap<String, Object> curOrder : orderHashMaps)
				{
					Order newOrder = (Order) Order.buildFromHashMap(curOrder);
					ordersList.add(newOrder);
				}

				// Convert ArrayList to Order[]
				result = ordersList.toArray(new Order[ordersList.size()]);
			}

			return result;
		}


		/**
		 * Get order datas and assign to the order list
		 */
		@Override
		protected void onPostExecute(final String content)
		{
			Order[] orders = null;
			try {

				orders = toOrdersBean(content);

				// A null or empty result hides the list and shows the empty-orders panel instead.
				if(orders!=null && orders.length>0)
				{
					ordersListView.setAdapter(new OrderAdapter(activity, orders));
				}
				else{
					ordersListView.setVisibility(View.GONE);
		 			((LinearLayout)findViewById(R.id.noOrderLayout)).setVisibility(View.VISIBLE);

				}
			}
			catch (IOException e)
			{
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			catch (XmlPullParserException e)
			{
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}

			// Runs after success, after an empty result and after a caught exception, so the
			// spinner never stays up once the request returns.
			showProgress(false);
	 			
		}
	}


}
