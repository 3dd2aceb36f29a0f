/*
 * Order screen that lists product categories in a grid, with one fetes category shown as a
 * separate card. Each resume shows the spinner and reloads. When offline it shows a retry panel,
 * and when no shop is chosen it sends the user to locate one. Otherwise
 * PrestashopCategoriesRequest renders the cached XML at once and renders again only when the
 * fetched XML's hash differs from the request's stored hash. Parsing runs on a worker thread,
 * views are updated on the UI thread, and picking a category passes the full category array to
 * ProductsActivity.
 */
package com.quavovex.ecommerce.monange.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.adapter.CategoryAdapter;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.Category;
import com.quavovex.ecommerce.monange.fonts.OmnesBoldButton;
import com.quavovex.ecommerce.monange.service.common.ThumbnailTask;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopRead;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopReadFilter;
import com.quavovex.ecommerce.monange.view.CategoryView;
import com.quavovex.ecommerce.util.UtilAnge;
import com.quavovex.ecommerce.util.UtilUiAnge;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParserException;

public class MainEcommerceActivity extends AppCompatActivity {

	private MainEcommerceActivity _self;
	private View mFormView;
	private View mProgressView;

    private SharedPreferences sharedPref;
    
    private View mActionBarView;
    private RelativeLayout unavailableConnectionLayout;

    /**
     * Set during parsing when a kept category reports isFetes; while it is null the card is
     * hidden.
     */
    Category fetesCategory;
    View fetesCategoryView;
    ImageButton fetesCategoryButton;
	
	private GridView categoriesGridView;
	
	/**
	 * All kept categories, fetes included, as sent to ProductsActivity; the grid shows the same
	 * list without the fetes entry. It is written from the parsing thread.
	 */
	Category[] rootCategories;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_ecommerce);
		
		sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		  
		mActionBarView = getLayoutInflater().inflate(R.layout.actionbar_ecommerce, null);
        UtilUiAnge.setCustomActionBar(getActionBar(), getSupportActionBar(), mActionBarView, true, false, false, false, sharedPref, this);
        
        UtilUiAnge.setActiveTab(mActionBarView, "order");

		mFormView = findViewById(R.id.mainecommerce_form);
		mProgressView = findViewById(R.id.mainecommerce_progress);

		categoriesGridView = (GridView) findViewById(R.id.listCategories);
		unavailableConnectionLayout = (RelativeLayout) findViewById(R.id.unavailable_connection);
		fetesCategoryView = findViewById(R.id.card_category_fetes);
		fetesCategoryButton = (ImageButton) findViewById(R.id.button_category_fetes);
		
		_self = this;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The spinner stays until showCategories finishes on the UI thread or onPostExecute finds
		// the result unchanged.
		showProgress(true);
		getIntent().getExtras();
		UtilUiAnge.updateCartButton(mActionBarView, sharedPref, this); 
		loadCategoriesThenCart();
	}


	/**
	 * Cross-fades the form and the spinner over the system's short animation time. Visibility is
	 * set before the fade and again when it ends, so each view finishes in the state that show
	 * asks for. On older APIs the views are simply switched.
	 */
	@SuppressLint("NewApi")
	public void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            
            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } 
        
        else {
        	mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        	mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main_ecommerce, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Request code 1 is shared with listCategoryProducts, and both pass the full root array along
	 * with the chosen category.
	 */
	public void selectCategoryFetes(View view) {
		Intent intent = new Intent(this, ProductsActivity.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	intent.putExtra("category", fetesCategory);
    	intent.putExtra("categoryRootArray", rootCategories);
        startActivityForResult(intent, 1);
	}
	
	public void listCategoryProducts(Category selectedCategory) {
		Intent intent = new Intent(this, ProductsActivity.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	intent.putExtra("category", selectedCategory);
    	intent.putExtra("categoryRootArray", rootCategories);
        startActivityForResult(intent, 1);
	}

	/**
	 * The constructor configures the categories service and immediately shows any cached response.
	 * execute then fetches fresh XML, which onPostExecute checks against the stored hash.
	 */
	private class PrestashopCategoriesRequest extends PrestashopRead {

		public PrestashopCategoriesRequest(String url, boolean useSSL, String apiKey) {
			super(url, useSSL, apiKey, Category.FIELDS);

			setServiceName("categories");
			setEntityName("category");

			addFilter(new PrestashopReadFilter("active","1"));
			addFilter(new PrestashopReadFilter("id_parent","2"));
			// getShop is non-null here because loadCategoriesThenCart builds this request only
			// when a shop is set. The shop id and delivery mode are sent as query parameters.
			addParameter(new Pair<String, String>("id_shop", String.valueOf(Cart.getInstance().getShop().getId())));
			addParameter(new Pair<String, String>("delivery_mode", String.valueOf(Cart.getInstance().getDeliveryMode())));
			// Set before getCachedRequest below so that the cached response can be read from this
			// directory.
			setCachedDir(_self.getCacheDir());

			// The card is hidden and the fetes category cleared until a parse finds one again.
			// This runs on the UI thread, since the request is constructed in
			// loadCategoriesThenCart.
			fetesCategoryView.setVisibility(View.GONE);
			fetesCategory = null;
			
			// An empty cache renders nothing here, and the screen waits for the network result.
			String categoriesXML = getCachedRequest();
			showCategories(categoriesXML);

		}


		/**
		 * Returns null for an empty list, so the caller leaves the current display alone.
		 * Categories with no products (counted recursively) and no combos are dropped. The TreeSet
		 * orders the rest by Category's comparison and merges entries that compare equal. Example:
		 * A (3 products), B (0 products, 0 combos) and C (0 products, 2 combos) give A and C, in
		 * Category order.
		 */
		private Category[] toCategoriesBean(String categoriesXML) throws XmlPullParserException, IOException {
			
			List<HashMap<String, Object>> items = getFieldValuesList(categoriesXML);

			TreeSet<Category> categoriesTree = new TreeSet<Category>();
			
			if(UtilAnge.isNotEmpty(items)) {

				// A list without a fetes category drops the one an earlier parse found.
				fetesCategory = null;
				for(HashMap<String, Object> categoryMap : items) {

					Category category = (Category) Category.buildFromHashMap(categoryMap);

					// s'il y a au moins un produit, sinon ca dégage
					if(category.getNbProductsRecursive() > 0 || category.getNbCombos() > 0) {
						if (category.isFetes()) {
							fetesCategory = category;
						}
						categoriesTree.add(category);
					}
				}

				Category[] allCategories = new Category[categoriesTree.size()];
				return categoriesTree.toArray(allCategories);
			}

			return null;
		}
		
		
		private void showCategories(final String categoriesXML) {
			
			// Null or empty XML does nothing and leaves the spinner as it is. Otherwise the
			// parsing and the image loading run on a new thread, off the UI thread.
			if(UtilAnge.isNotEmpty(categoriesXML)) {
				
				new Thread(new Runnable() {
				
					@Override
					public void run() {
						try {
							
							Category[] categoriesArray = toCategoriesBean(categoriesXML);
							
							if(categoriesArray != null) {

								// Saved before the fetes entry is removed, so ProductsActivity
								// receives every kept category.
								rootCategories = categoriesArray;
								if(fetesCategory != null) {
									// Rebuilds the grid array without the fetes entry while
									// keeping the TreeSet order.
									TreeSet<Category> categoriesTree = new TreeSet<Category>();
									for (int i = 0; i < categoriesArray.length; i++) {
										if(!categoriesArray[i].isFetes()) {
											categoriesTree.add(categoriesArray[i]);
										}
									}
									Category[] allCategories = new Category[categoriesTree.size()];
									categoriesArray = categoriesTree.toArray(allCategories);
								}

								// loading thumbnail images asynchronously
								UtilAnge.loadAllImages(_self, categoriesArray);

								final Category[] orderedCategoriesFinal = categoriesArray;
								
								_self.runOnUiThread(new Runnable() {
									
									@Override
				                    public void run() {

										// The fetes card reuses a thumbnail that is already
										// loaded, or else starts a ThumbnailTask on the shared
										// thread pool so that it does not queue behind other
										// serial AsyncTasks.
										if(fetesCategory != null) {
											fetesCategoryView.setVisibility(View.VISIBLE);

											CategoryView fetesCategoryViewParams = new CategoryView();
											fetesCategoryViewParams.categoryPhoto = fetesCategoryButton;
											fetesCategoryViewParams.position = (int)fetesCategory.getId();

											if(fetesCategory.getThumbnail() == null) {
												// The cache filename is built from two resource
												// strings, the category id and the image version.
												// For example, id 7 with version 3 ends in "_7_v3",
												// so a new image version gets a new file.
												String thumbnailFilename = _self.getString(R.string.p_prestashop_category_abbvr)+"_"+_self.getString(R.string.p_prestashop_imglarge)+"_"+fetesCategory.getId()+"_v"+fetesCategory.getNumVersionImage();
												ThumbnailTask thumbnailTaskLoader = new ThumbnailTask(_self, fetesCategoryViewParams.position, fetesCategoryViewParams, fetesCategory,
														_self.getString(R.string.prestashop_apikey),
														thumbnailFilename, true);
												// The URL format is filled with the image server,
												// the category abbreviation, the id and an empty
												// last argument.
												thumbnailTaskLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.format(_self.getString(R.string.prestashop_image_url_format),
														_self.getString(R.string.prestashop_imgserver),
														_self.getString(R.string.p_prestashop_category_abbvr),
														fetesCategory.getId()+"", ""));
											}
											else {
												fetesCategoryViewParams.setImageBitmap(fetesCategory.getThumbnail());
											}
										}
										else {
											fetesCategoryView.setVisibility(View.GONE);
										}

										categoriesGridView.setAdapter(new CategoryAdapter(_self, orderedCategoriesFinal));
										showProgress(false);
				                    }
				                    
				                });
							}
						} catch (IOException e) {
							// Parse errors are only logged, and the spinner is not hidden on this
							// path.
							Log.e("Error", e.getMessage());
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							Log.e("Error", e.getMessage());
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
		
		@Override
		// Refreshes the categories only when the fetched result differs from the cached one.
		protected void onPostExecute(String categoriesXML) {
			// The result is the fetched categories XML, and it is passed on as XML when its hash
			// differs.
			if(categoriesXML.hashCode() != requestResultHash)
				showCategories(categoriesXML);
			else {
				// With an unchanged result the current rendering already stands, so only the
				// spinner needs hiding.
				showProgress(false);
			}
		}		
      
	}

	/**
	 * The early return means no request is made while offline. The retry button runs this whole
	 * method again, so the connection test, the shop check and the request all repeat.
	 */
	public void loadCategoriesThenCart() {
		if(!UtilAnge.isConnected(this)) {
			unavailableConnectionLayout.setVisibility(View.VISIBLE);
			OmnesBoldButton retryButton = (OmnesBoldButton) findViewById(R.id.retry_connect_button);
			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					unavailableConnectionLayout.setVisibility(View.GONE);
					loadCategoriesThenCart();
				}
			});
			return;
		}

		if(Cart.getInstance().getShop() != null) {
			new PrestashopCategoriesRequest(getString(R.string.prestashop_url), true, getString(R.string.prestashop_apikey)).execute("");
		}
		else {
			// The category request needs a shop id, so without a chosen shop the user is sent to
			// pick one.
			UtilUiAnge.goLocate(_self);
		}
	}

}
