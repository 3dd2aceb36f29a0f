package com.quavovex.ecommerce.monange.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.adapter.OrderItemAdapter;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.Order;
import com.quavovex.ecommerce.monange.bean.OrderRow;
import com.quavovex.ecommerce.util.UtilAnge;
import com.quavovex.ecommerce.util.UtilUiAnge;

/**
 * Shows one order received as the "order" Intent extra: reference, total with any loyalty
 * deduction, pickup date, its products, and a button that adds the same products to the cart
 * again.
 */
public class OrderDetailActivity extends AppCompatActivity {
	private OrderDetailActivity activity;

	// Save the custom ActionBar:
	private View mActionBarView;
	
    private SharedPreferences sharedPref ;
    private Order order;

	// Layout Components
	private ListView 	orderProductListView;
	private TextView 	orderDetailTitle;
	private TextView 	orderDetailTotal;
	private TextView 	orderDetailLoyalty;
	private TextView 	orderDetailRetrait;
	private Button 		doTheSameOrderButton;

	
	// UI references.
	private View mOrderDetailFormView;
	private View mProgressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		
		// setup preference:
		sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		activity=this;
		
		// Get and inflate the Utiliser custom action bar layout:
		mActionBarView = getLayoutInflater().inflate(R.layout.actionbar_ecommerce, null);
		UtilUiAnge.setCustomActionBar(getActionBar(), getSupportActionBar(), mActionBarView, true, true, true, true, sharedPref, this);

		UtilUiAnge.setActiveTab(mActionBarView, "profile");
		
		// Get the list view:
		orderProductListView = (ListView) findViewById(R.id.orderProductListView);
		
		// Set components:
		orderDetailTitle = (TextView)findViewById(R.id.order_detail_title);
		orderDetailTotal = (TextView)findViewById(R.id.orderDetailTotal);
		orderDetailLoyalty = (TextView)findViewById(R.id.orderDetailLoyalty);
		orderDetailRetrait = (TextView)findViewById(R.id.orderDetailRetrait);
		
		// Get Add the same order to cart button:
		doTheSameOrderButton = (Button) findViewById(R.id.doTheSameOrderButton);
		
		// Get the layout references:
		mOrderDetailFormView = findViewById(R.id.order_detail_form);
		mProgressView = findViewById(R.id.order_detail_progress);

		// Get the order in Intent:
		order = getIntent().getParcelableExtra("order");
		
		// The reference format string gets an empty argument, and the reference itself is appended
		// after it in the orange color.
		orderDetailTitle.setText(TextUtils.concat(String.format(getString(R.string.order_reference_with_text), ""), 
									UtilAnge.getSpannedTextWithColor(order.getReference(), activity.getResources().getColor(R.color.angeOrangeColor)))
									);

	  	// A positive loyalty amount shows the total followed by the total minus loyalty. For
	  	// example, total 50 and loyalty 5 show 50, then 45, and the loyalty line shows -5. Zero or
	  	// negative loyalty takes the other branch.
	  	if(order.getOrderLoyalty()>0)
	  	{
	  		orderDetailTotal.setText(TextUtils.concat(Html.fromHtml(activity.getString(R.string.cart_total_uppercase)), " ", 
	  				UtilAnge.getSpannedBadPriceWithColor(order.getOrderTotal(), Color.BLACK),
	  				" ", 
	  				UtilAnge.getSpannedPriceWithColor(order.getOrderTotal()-order.getOrderLoyalty(),Color.BLACK)
					 ));
	  		// Negated so the loyalty line reads as a deduction from the total.
	  		orderDetailLoyalty.setText(UtilAnge.getSpannedPrice(-order.getOrderLoyalty()));
	  		orderDetailLoyalty.setVisibility(View.VISIBLE);
		}
	  	else
	  	{
	  		orderDetailTotal.setText(TextUtils.concat(Html.fromHtml(activity.getString(R.string.cart_total_uppercase)), " ", 
	  				UtilAnge.getSpannedPriceWithColor(order.getOrderTotal(), Color.BLACK)
	  				));
		  	// GONE rather than INVISIBLE, so the hidden loyalty line takes no space in the layout.
		  	orderDetailLoyalty.setVisibility(View.GONE);

	  	}
	  	
	  	
	  	
		// Set adapter for list of order:
		orderProductListView.setAdapter(new OrderItemAdapter(activity, order));

		// The pickup date is formatted with UtilAnge.sdtf and becomes the single argument of the
		// order_pickup string.
		orderDetailRetrait.setText(String.format(getString(R.string.order_pickup), UtilAnge.sdtf.format(order.getDeliveryDate())));
		
		doTheSameOrderButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doTheSameOrder();
			}
		});
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		UtilUiAnge.updateCartButton(mActionBarView, sharedPref, this);	
	}

	/**
	 * Comment to remove the "Settings" menu item
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returning false means no options menu is shown for this activity.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the progress UI and hides the order detail form.
	 */
	public void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			// Visibility is set before the fade so the fade is seen, and set again when the fade
			// ends so the final state holds.
			mOrderDetailFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			mOrderDetailFormView.animate().setDuration(shortAnimTime)
			.alpha(show ? 0 : 1)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mOrderDetailFormView.setVisibility(show ? View.GONE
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
			mOrderDetailFormView.setVisibility(show ? View.GONE
					: View.VISIBLE);
		}
	}

	public void doBack(View view) {
		finish();
	}

	/**
	 * Open the cart and flush the activity stack
	 */
	private void gotoCart()
	{
		Intent intent = new Intent(this, CartActivity.class);
		// CLEAR_TOP removes any activities above an existing CartActivity, and finish() removes
		// this one as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
	}

	/**
	 * Open the main activity and flush the activity stack
	 */
	private void gotoMain()
	{
		Intent intent = new Intent(this, MainEcommerceActivity.class);
		// Same stack handling as gotoCart, returning to the main shopping page instead.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
	}

	/**
	 * Add the compatible quantity of Order products in the cart 
	 * And redirect to the cart or continue shopping according to user choice.
	 */
	private void doTheSameOrder()
	{
		// With no order there is nothing to add, so the progress UI is hidden and the
		// no-connection message is shown.
		if(order!=null)
		{
			// Each row is added to the shared Cart with its own quantity, before the user is asked
			// where to go next.
			for(OrderRow orderRow : order.getOrderRows())
				Cart.getInstance().addProduct(orderRow.getProduct(), orderRow.getQuantity());

			// Question for continue browsing the catalog
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Check the answer and choose if user must stay in the activity or go to the main:
					switch (which){
					// Positive means continue shopping and negative means show the cart.
					// Dismissing the dialog any other way leaves the user on this page.
					case DialogInterface.BUTTON_POSITIVE:
						gotoMain();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						gotoCart();
						break;
					}
				}
			};


			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.continue_shopping)).setPositiveButton(getString(R.string.continue_shpping_button), dialogClickListener)
			.setNegativeButton(getString(R.string.show_cart_button), dialogClickListener).show();
		}
		else // No order available:
		{
			showProgress(false);
			Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
		}
	}
}
