/*
 * Shows one product fetched from the PrestaShop "products" service by the id passed in the intent,
 * with its large picture, a single-unit offer and up to two promotional quantity offers. Tapping
 * any offer view goes through one shared click listener, which merges the tapped quantity into a
 * waiting list and hands that list to the singleton Cart. On back, an unchanged cart just finishes
 * with RESULT_OK. A changed cart is first posted to the "carts" service, and only a reply carrying
 * exactly one id finishes the activity. The fields updateCartTask and backPressed keep back
 * presses and cart additions from overlapping a save that is still running.
 */
package com.quavovex.ecommerce.monange.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.bean.Address;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.CartRow;
import com.quavovex.ecommerce.monange.bean.CartRule;
import com.quavovex.ecommerce.monange.bean.Category;
import com.quavovex.ecommerce.monange.bean.Customer;
import com.quavovex.ecommerce.monange.bean.Product;
import com.quavovex.ecommerce.monange.bean.Promo;
import com.quavovex.ecommerce.monange.bean.Shop;
import com.quavovex.ecommerce.monange.service.common.LargePictureTask;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopCreateOrUpdate;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopRead;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopReadFilter;
import com.quavovex.ecommerce.util.UtilAnge;
import com.quavovex.ecommerce.util.UtilUiAnge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class CrossSellActivity extends AppCompatActivity {

	/**
	 * Shop id from the preferences, 0 when none is stored; it is sent as the id_shop parameter of
	 * the product request.
	 */
	private long idShop;
	/**
	 * Product passed in the intent under "product"; its id selects what to fetch, and its id and
	 * main image id build the image cache name and download URL.
	 */
	private Product p;
	private Category mainCategory;
	private View mProgressView;
	private LinearLayout productDetailsView;
	private TextView productDetailName;
	private View mActionBarView;
	private Context context;
	private SharedPreferences sharedPref;
	private Calendar selectedDeliveryDate;
	/**
	 * Delivery date in milliseconds from the "deliveryDate" preference; a missing value gives 0.
	 * Every availability check on a click uses this value.
	 */
	private long lDeliveryDate;
	/**
	 * Activity reference handed to LargePictureTask from inside the request callback.
	 */
	private CrossSellActivity _self;
	private CartRule currentCartRule;
	/**
	 * Single listener attached to every offer view; the quantity it adds comes from each view's
	 * cart_quantity tag.
	 */
	private View.OnClickListener productAction;
	/**
	 * Non-null only while a cart save is running; addProductToCart and saveCart do nothing while
	 * it is set, and every completion or cancellation path sets it back to null.
	 */
	public PrestashopCreateOrUpdateCartTask updateCartTask = null;
	/**
	 * Set by the first successful add; onBackPressed uses it to decide between saving first and
	 * leaving at once.
	 */
	private boolean cartUpdated = false;
	private boolean addingInCart = false;
	/**
	 * Set on the first handled back press so later presses are ignored until the save ends or
	 * fails.
	 */
	private boolean backPressed = false;
	private int cartRuleCurrentStep = -1;

	/**
	 * Rows collected during one add and passed to Cart in a single addProducts call, then cleared
	 * so the next add does not send them again.
	 */
	private ArrayList<CartRow> cartRowsWaitingToBeAdded = new ArrayList<CartRow>();
	/**
	 * Rows copied into the waiting list at the start of every add, merged with any row for the
	 * same product.
	 */
	private ArrayList<CartRow> productRuleGroupRows = new ArrayList<CartRow>();

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the action bar cart button from the preferences each time the screen returns,
		// so counts changed elsewhere are shown.
		UtilUiAnge.updateCartButton(this.mActionBarView, this.sharedPref, this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cross_sell);
		_self = this;
		// The caller must supply a Product under "product"; the next line dereferences it.
		p = getIntent().getParcelableExtra("product");

		Log.d("product", "" + p.getId());

		// retrieve user's saved value
		sharedPref = getApplicationContext().getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		this.idShop = sharedPref.getLong(getString(R.string.app_user_shop), 0);

		// define the custom action bar
		mActionBarView = getLayoutInflater().inflate(
				R.layout.actionbar_ecommerce, null);
		UtilUiAnge.setCustomActionBarWithOutCart(this.getActionBar(),
				this.getSupportActionBar(), mActionBarView,
				true, false, true, false, sharedPref);

		mProgressView = findViewById(R.id.crossSell_search_product_progress);
		productDetailsView = (LinearLayout) findViewById(R.id.crossSell_productDetailsView);
		context = getApplicationContext();

		productDetailName = (TextView) findViewById(R.id.crossSell_productDetailName);
		productDetailName.setText(p.getName());

		lDeliveryDate = sharedPref.getLong("deliveryDate", 0);
		selectedDeliveryDate = Calendar.getInstance();
		// With no stored date the calendar holds 0 milliseconds, which is what the click listener
		// checks against.
		selectedDeliveryDate.setTimeInMillis(lDeliveryDate);

		this.productAction = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A tap adds nothing unless the product passes both the quantity and date
				// availability checks for the delivery date.
				if (p.isQuantityAvailable(lDeliveryDate) && p.isDateAvailable(lDeliveryDate)) {
					int quantity = 0;
					// A view without a quantity tag adds 0 units; the views set up in
					// onPostExecute carry 1 or a promo quantity.
					if (view.getTag(R.string.cart_quantity) != null) {
						quantity = (Integer) view.getTag(R.string.cart_quantity);
					}
					boolean doAdd = true;
					if (view.getTag(R.string.cart_do_add) != null) {
						doAdd = (Boolean) view.getTag(R.string.cart_do_add);
					}

					addProductToCart(p, quantity);
				}
			}
		};

		// check internet connection
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// The product is requested only when a network is connected; otherwise only a toast is
		// shown.
		if (networkInfo != null && networkInfo.isConnected()) {
			new PrestashopProductDescriptionRequest(
					getString(R.string.prestashop_url), false,
					getString(R.string.prestashop_apikey)).execute("");
		} else {
			Toast.makeText(this, getString(R.string.no_internet_connection),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns RESULT_OK with a no-history intent whether or not the cart changed, then finishes.
	 */
	private void backToCaller() {
		Intent intent = new Intent(CrossSellActivity.this, ProductsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		CrossSellActivity.this.setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Acts only while the details are visible and no back press is already being handled;
		// while the spinner shows, the details are GONE and the press is ignored. The system
		// default is never called, so this method alone decides when the screen closes.
		if (productDetailsView.getVisibility() == View.VISIBLE && !backPressed) {
			backPressed = true;
			// Unsaved additions go through saveCart, which finishes the activity only on a good
			// reply; with no additions the screen closes at once.
			if (cartUpdated) {
				showProgress(true);
				saveCart();
			} else {
				backToCaller();
			}
		}
	}

	/**
	 * Merges by Product.equals and stops at the first match, so each product has at most one row.
	 * Example: with (A,2) in the list, adding A with 3 gives (A,5), and adding B with 1 appends
	 * (B,1).
	 */
	public void addWaitingProductToList(ArrayList<CartRow> list, Product p, int qte) {
		boolean found = false;
		Iterator<CartRow> it = list.iterator();
		while (it.hasNext() && !found) {
			final CartRow cartRow = it.next();
			final Product product = cartRow.getProduct();

			if (product.equals(p)) {
				// in case product is added multiple times
				cartRow.add(qte);
				found = true;
			}
		}

		if (!found) {
			list.add(new CartRow(p, qte));
		}
	}

	public void addWaitingProduct(Product p, int qte) {
		addWaitingProductToList(cartRowsWaitingToBeAdded, p, qte);
	}

	/**
	 * Copies every group row into the waiting list through the same merge, so a product in both
	 * the group rows and the tap ends up with its quantities summed.
	 */
	public void populateWaitingProduct() {
		if (this.productRuleGroupRows != null) {
			for (CartRow cartRow : this.productRuleGroupRows) {
				final Product p = cartRow.getProduct();
				final int qte = cartRow.getQuantity();
				addWaitingProduct(p, qte);
			}
		}
	}

	/**
	 * Ignored while a save runs or an add is in progress. Group rows go in first, then the tapped
	 * product, and the list is cleared after Cart receives it. Example: tapping a 3-unit promo
	 * twice calls Cart.addProducts twice, each time with (p,3) plus the group rows.
	 */
	public void addProductToCart(final Product p, int qte) {
		if (updateCartTask == null && !addingInCart) {
			addingInCart = true;
			cartUpdated = true;
			populateWaitingProduct();
			addWaitingProduct(p, qte);
			Cart.getInstance().addProducts(this.cartRowsWaitingToBeAdded);
			this.cartRowsWaitingToBeAdded.clear();
			addingInCart = false;
			
		}
	}

	public void saveCart() {
		// A save already running makes this call do nothing.
		if (updateCartTask == null) {
			// Check internet connection
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				updateCartTask = new PrestashopCreateOrUpdateCartTask(
						getString(R.string.prestashop_url),
						getString(R.string.prestashop_apikey));
				updateCartTask
						.execute("");
			} else {
				// With no network the spinner is hidden and backPressed is reset, so a later back
				// press can try the save again.
				Toast.makeText(this,
						getString(R.string.no_internet_connection),
						Toast.LENGTH_LONG).show();
				showProgress(false);
				backPressed = false;
			}
		}
	}

	/**
	 * Cross-fades the spinner and the details. Visibility is set both before the fade and in
	 * onAnimationEnd, so each view ends in the right state even after an interrupted animation.
	 */
	public void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			productDetailsView.setVisibility(show ? View.GONE : View.VISIBLE);
			productDetailsView.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							productDetailsView.setVisibility(show ? View.GONE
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
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			productDetailsView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Reads a single product filtered by id, with the shop id as a parameter and the full field
	 * display.
	 */
	private class PrestashopProductDescriptionRequest extends PrestashopRead {

		public PrestashopProductDescriptionRequest(String URL, boolean useSSL,
				String apiKey) {
			super(URL, useSSL, apiKey, Product.FIELDS);
			setServiceName("products");
			setEntityName("product");
			addFilter(new PrestashopReadFilter("id", String.valueOf(p.getId())));
			addParameter(new Pair<String, String>("id_shop", String
					.valueOf(idShop)));
			this.setFullDisplay(true);
			Log.d("URL", this.getURL().toString());
		}

		/**
		 * Returns null when the parsed list is empty; only the first entry is used, built with the
		 * cart's current delivery mode.
		 */
		private Product toProductBean(String fullContent)
				throws XmlPullParserException, IOException {
			// Build Object List from XML
			List<HashMap<String, Object>> list = getFieldValuesList(fullContent);

			Product p = null;
			if (UtilAnge.isNotEmpty(list)) {
				p = (Product) Product.buildFromHashMap(list.get(0), Cart.getInstance().getDeliveryMode());
			}

			return p;
		}

		@Override
		protected void onPostExecute(String fullContent) {
			try {
				// This local product, read from the server, shadows the field. Prices and promos
				// come from it, while the image name and URL use the ids of the product from the
				// intent.
				Product p = toProductBean(fullContent);
				if (p != null) {
					ImageView imageView = (ImageView) findViewById(R.id.crossSell_imageView);

					// The picture is downloaded only when the fetched product has a main image and
					// no bitmap yet; otherwise whatever bitmap it already holds is set.
					if (p.hasMainImage() && p.getLargePicture() == null) {
						String fileName = "product_"
								+ context
										.getString(R.string.p_prestashop_imglarge)
								+ "_" + CrossSellActivity.this.p.getId() + "_"
								+ CrossSellActivity.this.p.getMainImageId();
						LargePictureTask largeTask = new LargePictureTask(
								_self, imageView,
								CrossSellActivity.this.p,
								context.getString(R.string.prestashop_apikey),
								fileName, false);
						// Runs on the thread pool so the download does not wait behind other
						// AsyncTasks on the default serial executor.
						largeTask
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR, String
												.format(context
														.getString(R.string.prestashop_product_image_url_format),
														context.getString(R.string.prestashop_imgserver),
														CrossSellActivity.this.p
																.getId(),
														CrossSellActivity.this.p
																.getMainImageId(),
														context.getString(R.string.p_prestashop_imglarge)));
					} else {
						imageView.setImageBitmap(p.getLargePicture());
					}

					LinearLayout productCartAction = (LinearLayout) CrossSellActivity.this
							.findViewById(R.id.crossSell_product_cart_action);
					LinearLayout productNoButtonContainer = (LinearLayout) CrossSellActivity.this
							.findViewById(R.id.crossSell_product_no_action);
					Button productNoButton = (Button) CrossSellActivity.this
							.findViewById(R.id.crossSell_product_no);
					// Tagged with quantity 1, so tapping this button adds one unit through the
					// same listener as the single-unit row.
					productNoButton.setTag(R.string.cart_quantity, Integer.valueOf(1));
					productNoButton.setOnClickListener(CrossSellActivity.this.productAction);
					
					LinearLayout promo1 = (LinearLayout) CrossSellActivity.this
							.findViewById(R.id.crossSell_promoBlock1);
					LinearLayout promo2 = (LinearLayout) CrossSellActivity.this
							.findViewById(R.id.crossSell_promoBlock2);
					LinearLayout promo3 = (LinearLayout) CrossSellActivity.this
							.findViewById(R.id.crossSell_promoBlock3);

					// Both promo blocks start hidden and are shown only when the loop below finds
					// matching promos.
					promo2.setVisibility(View.GONE);
					promo3.setVisibility(View.GONE);

					// The cart action area stays hidden unless a first promo is found.
					productCartAction.setVisibility(View.GONE);
					productNoButtonContainer.setVisibility(View.VISIBLE);
					TextView oneProductDesc = (TextView) CrossSellActivity.this
							.findViewById(R.id.product_action_desc_1);
					TextView oneProductNormalPrice = (TextView) CrossSellActivity.this
							.findViewById(R.id.crossSell_product_action_normalprice_2);

					oneProductDesc
							.setText(Html
									.fromHtml("<font color='#d0121a'>x</font><font color='black'>1</font>"));

					TextView oneProductPrice = (TextView) CrossSellActivity.this
							.findViewById(R.id.crossSell_product_action_price_1);
					oneProductPrice.setText(p.getFormattedPrice());

					// The single-unit row's description, price and struck price views all add one
					// unit when tapped.
					oneProductDesc.setTag(R.string.cart_quantity, Integer.valueOf(1));
					oneProductDesc
							.setOnClickListener(CrossSellActivity.this.productAction);

					oneProductNormalPrice.setTag(R.string.cart_quantity, Integer.valueOf(1));
					oneProductNormalPrice
							.setOnClickListener(CrossSellActivity.this.productAction);

					oneProductPrice.setTag(R.string.cart_quantity, Integer.valueOf(1));
					oneProductPrice
							.setOnClickListener(CrossSellActivity.this.productAction);

					TextView productDesc1 = (TextView) CrossSellActivity.this
							.findViewById(R.id.crossSell_product_action_desc_2);
					TextView productDesc2 = (TextView) CrossSellActivity.this
							.findViewById(R.id.crossSell_product_action_desc_3);
					TextView productNormalPrice1 = (TextView) CrossSellActivity.this
							.findViewById(R.id.crossSell_product_action_normalprice_2);
					TextView productNormalPrice2 = (TextView) CrossSellActivity.this
							.findViewById(R.id.crossSell_product_action_normalprice_3);
					TextView productPrice1 = (TextView) CrossSellActivity.this
							.findViewById(R.id.crossSell_product_action_price_2);
					TextView productPrice2 = (TextView) CrossSellActivity.this
							.findViewById(R.id.crossSell_product_action_price_3);

					// All promo text views start hidden, so a product with no promos shows only
					// the single-unit offer.
					productDesc1.setVisibility(View.GONE);
					productNormalPrice1.setVisibility(View.GONE);
					productPrice1.setVisibility(View.GONE);

					productDesc2.setVisibility(View.GONE);
					productNormalPrice2.setVisibility(View.GONE);
					productPrice2.setVisibility(View.GONE);

					// The first promo fills the second block and the second promo fills the third;
					// promoIndex grows on every pass, so a third or later promo shows nothing. A
					// product with id 0 shows no promos.
					int promoIndex = 0;
					for (Promo promo : p.getPromos()) {
						Log.d("promo", promo.getQuantity() + "");
						if (promoIndex == 0 && p.getId() != 0) {
							promo2.setVisibility(View.VISIBLE);
							productCartAction.setVisibility(View.VISIBLE);

							productDesc1.setVisibility(View.VISIBLE);
							productNormalPrice1.setVisibility(View.VISIBLE);
							productPrice1.setVisibility(View.VISIBLE);

							productDesc1.setText(Html.fromHtml(promo
									.getShortName()));
							// The struck-out normal price is the promo quantity times the unit
							// price with tax. Example: quantity 3 at 2.50 shows 7.50 crossed out
							// beside the promo price.
							productNormalPrice1.setText(Html
									.fromHtml("<del><i>"
											+ UtilAnge.currencyFormatter
													.format(promo
															.getQuantity()
															* p.getPriceTTC()) + "</i></del>"));
							// Adds the strike-through paint flag on top of the HTML del tag, so
							// the line shows however the span is rendered.
							productNormalPrice1.setPaintFlags(productNormalPrice1
									.getPaintFlags()
									| Paint.STRIKE_THRU_TEXT_FLAG);
							productPrice1.setText(promo.getFormattedPrice());

							// Each of the three views of this promo carries the promo quantity, so
							// a tap anywhere on it adds that many units.
							productDesc1.setTag(R.string.cart_quantity,
									Integer.valueOf(promo.getQuantity()));
							productDesc1
									.setOnClickListener(CrossSellActivity.this.productAction);

							productNormalPrice1.setTag(R.string.cart_quantity,
									Integer.valueOf(promo.getQuantity()));
							productNormalPrice1
									.setOnClickListener(CrossSellActivity.this.productAction);

							productPrice1.setTag(R.string.cart_quantity,
									Integer.valueOf(promo.getQuantity()));
							productPrice1
									.setOnClickListener(CrossSellActivity.this.productAction);
						}
						if (promoIndex == 1 && p.getId() != 0) {
							promo3.setVisibility(View.VISIBLE);

							productDesc2.setVisibility(View.VISIBLE);
							productNormalPrice2.setVisibility(View.VISIBLE);
							productPrice2.setVisibility(View.VISIBLE);

							productDesc2.setText(Html.fromHtml(promo
									.getShortName()));
							productNormalPrice2.setText(Html
									.fromHtml("<del><i>"
											+ UtilAnge.currencyFormatter
													.format(promo
															.getQuantity()
															* p.getPriceTTC())
											+ "</i></del>"));
							productNormalPrice2.setPaintFlags(productNormalPrice2
									.getPaintFlags()
									| Paint.STRIKE_THRU_TEXT_FLAG);
							productPrice2.setText(promo.getFormattedPrice());

							productDesc2.setTag(R.string.cart_quantity,
									Integer.valueOf(promo.getQuantity()));
							productDesc2
									.setOnClickListener(CrossSellActivity.this.productAction);

							productNormalPrice2.setTag(R.string.cart_quantity,
									Integer.valueOf(promo.getQuantity()));
							productNormalPrice2
									.setOnClickListener(CrossSellActivity.this.productAction);

							productPrice2.setTag(R.string.cart_quantity,
									Integer.valueOf(promo.getQuantity()));
							productPrice2
									.setOnClickListener(CrossSellActivity.this.productAction);
						}
						promoIndex++;
					}
				}
			} catch (IOException e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			showProgress(false);
		}

		/**
		 * Cancelling the request hides the spinner so the details become visible again.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			showProgress(false);
		}
	}

	/**
	 * Creates or updates the singleton Cart on the "carts" service; onPostExecute and both
	 * onCancelled overloads clear updateCartTask and backPressed.
	 */
	private class PrestashopCreateOrUpdateCartTask extends
			PrestashopCreateOrUpdate {

		public PrestashopCreateOrUpdateCartTask(String URL, String apiKey) {
			super(URL, false, apiKey, Cart.getInstance());
			setServiceName("carts");
			setEntityName("cart");
		}

		@Override
		protected void readBlankSchema() {
			// The XML template for the upload comes from Cart rather than being read from the
			// server.
			xmlSchema = Cart.getBlankSchema();
		}

		@Override
		protected void onPostExecute(final String xml) {
			// A good reply must be non-empty and start with an XML declaration; anything else
			// shows a save error and leaves the user on this screen.
			if (UtilAnge.isNotEmpty(xml) && xml.startsWith("<?xml")) {
				// parse to get the id
				List<HashMap<String, Object>> cartIds = getFieldValuesList(
						xml, new String[] { "id" });

				// Only a reply with exactly one id closes the screen; any other count just resets
				// the state below, with no message.
				if (cartIds != null && cartIds.size() == 1) {
					// Only a new cart, with id 0, takes the id from the reply and gets its invoice
					// address, delivery address, shop, secure key and customer from the
					// preferences. Missing preferences give 0 or an empty key.
					if (Cart.getInstance().getId() == 0) {
						Cart.buildFromHashMap(cartIds.get(0));
						Cart.getInstance().setAddressInvoice(
								new Address(sharedPref.getLong(
										getString(R.string.app_user_address_id),
										0)));
						Cart.getInstance().setAddressDelivery(
								new Address(sharedPref.getLong(
										getString(R.string.app_user_shop_address_id),
										0)));
						Cart.getInstance().setShop(
								new Shop(sharedPref.getLong(
										getString(R.string.app_user_shop), 0)));
						Cart.getInstance().setSecureKey(
								sharedPref.getString(
										getString(R.string.app_user_key), ""));
						Cart.getInstance().setCustomer(
								new Customer(sharedPref.getLong(
										getString(R.string.app_user_id), 0)));
					}

					 // Drops any rows still waiting, since the saved cart now holds them.
					 CrossSellActivity.this.cartRowsWaitingToBeAdded
					 .clear();

					// Finishes the activity; the state resets below still run on this path.
					backToCaller();
					
				}
			}else{
				Toast.makeText(context, getString(R.string.cart_save_error), Toast.LENGTH_LONG).show();
			}

			// Resetting these lets a later back press start a new save after an error.
			showProgress(false);
			backPressed = false;
			updateCartTask = null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			showProgress(false);
			backPressed = false;
			updateCartTask = null;
		}

		@Override
		protected void onCancelled(String xml) {
			super.onCancelled(xml);
			showProgress(false);
			backPressed = false;
			updateCartTask = null;
		}
	}
}
