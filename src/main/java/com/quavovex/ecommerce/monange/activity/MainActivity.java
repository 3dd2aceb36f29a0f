/*
 * Home screen with a self-advancing slide carousel, entry points to ordering, account and login,
 * and a check for a newer app version. Slides arrive once as an intent extra and are kept in a
 * static field, so later resumes and new instances can rebuild the carousel without that extra.
 * onResume builds the pager or restarts the auto-advance timer, and onPause cancels it, so the
 * timer runs only between resume and pause. The static mainAction holds the routing rules and
 * works from any Context, reading login and shop state from the shared preferences file.
 */
package com.quavovex.ecommerce.monange.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.adapter.pager.PubPagerAdapter;
import com.quavovex.ecommerce.monange.bean.AngeSlide;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopRead;
import com.quavovex.ecommerce.util.UtilAnge;
import com.quavovex.ecommerce.util.UtilUiAnge;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

	private MainActivity _self;
	private SharedPreferences sharedPref;
	
	private View mActionBarView;

	private ViewPager adPager;
	private Timer timer;
	/**
	 * Index of the next carousel page, advanced by the timer. It is not reset on resume, so the
	 * carousel continues from where it stopped.
	 */
	private int count = 0;
	
	/**
	 * Static so the slides outlive this activity instance; it is replaced only when an intent
	 * supplies a non-null array.
	 */
	private static AngeSlide[] orderedSlides;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this comes before
		// super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		_self = this;

		UtilUiAnge.setActivityTitleWithFont(getActionBar(), getSupportActionBar(), getAssets(), getString(R.string.angel_bakery));
		sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		mActionBarView = getLayoutInflater().inflate(R.layout.actionbar_ecommerce, null);
		UtilUiAnge.setCustomActionBar(getActionBar(), getSupportActionBar(), mActionBarView, true, false, false, false, sharedPref, this);


		if(getIntent().getExtras() != null) {
			// The extra comes back typed as Parcelable[], so arraycopy fills a real AngeSlide[]
			// element by element; casting the array itself would fail at runtime. An element that
			// is not an AngeSlide makes arraycopy throw ArrayStoreException.
			Parcelable[] orderedSlidesTemp = getIntent().getParcelableArrayExtra("orderedSlides");
			if(orderedSlidesTemp != null) {
				AngeSlide[] orderedSlidesNew = new AngeSlide[orderedSlidesTemp.length];
				System.arraycopy(orderedSlidesTemp, 0, orderedSlidesNew, 0, orderedSlidesTemp.length);
				orderedSlides = orderedSlidesNew;
			}
		}

		UtilUiAnge.initBakeryView(this, PrestashopStoresSharedRequest.getCurrentStore(_self), true);
		
		new VersionChecker(getString(R.string.prestashop_url), getString(R.string.prestashop_apikey)).execute();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		UtilUiAnge.updateCartButton(mActionBarView, sharedPref, this); 
		sharedPref.getString(getString(R.string.app_user_shop_name), "");
	
		// An existing but empty pager is rebuilt, and a pager with pages only needs the timer that
		// onPause cancelled. With no pager yet but known slides, the pager is built for the first
		// time; with neither, nothing is shown.
		if(adPager != null) {
			if(adPager.getAdapter().getCount() == 0) {
				showSlides(true);
			}
			else {
				startTimer();
			}
		}
		else if(orderedSlides != null) {
			showSlides(true);
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume creates a fresh Timer, because a cancelled Timer cannot be scheduled again.
		stopTimer();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}
	
	public void accountAngeAction(View view) {
		mainAction(this, "account");
	}
	
	public void locateForOrderAngeAction() {
		Intent intent = new Intent(this, LocateActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	public void orderOrSignInAction(View view) {
		// Ordering needs a selected store whose shop is active; otherwise the user is sent to pick
		// one. The null check comes first so getShop is never called on a missing store.
		if(PrestashopStoresSharedRequest.getCurrentStore(_self) != null && PrestashopStoresSharedRequest.getCurrentStore(_self).getShop().isActive()) {
			processDeliveryActivity();
		}
		else {
			locateForOrderAngeAction();
		}
	}
	
	/**
	 * The rules apply in order. An empty or null login or password opens LoginActivity, which
	 * carries the destination, and account destinations open AccountActivity. A saved shop id of 0
	 * opens LocateActivity, and otherwise the cart's delivery mode picks the tour or
	 * take-and-leave screen until a delivery date is set. Example: logged in, shop 12, a
	 * non-delivery mode, date set and destination "cart" opens CartActivity, while the same state
	 * with destination "order" starts nothing.
	 */
	public static void mainAction(Context context, String destination)  {
		SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		String login = sharedPref.getString(context.getString(R.string.app_user_login), null);
		String password = sharedPref.getString(context.getString(R.string.app_user_password), null);
		// is connected ?
		if(UtilAnge.isNotEmpty(login) && UtilAnge.isNotEmpty(password)) {
			long shopId = sharedPref.getLong(context.getString(R.string.app_user_shop), 0);
			
			if("account".equals(destination) || "registered".equals(destination) || "registeredAndFid".equals(destination)) {
				Intent intent = new Intent(context, AccountActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				if("registered".equals(destination)) {
					intent.putExtra("registered", true);
				}
				if("registeredAndFid".equals(destination)) {
					intent.putExtra("registered", true);
					intent.putExtra("registeredAndFid", true);
				}
				context.startActivity(intent);
			}
			else if(shopId == 0) {
				Intent intent = new Intent(context, LocateActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				context.startActivity(intent);
			}
			// mode tour
			else if(Cart.getInstance().getDeliveryMode() == WayOfConsumingActivity.WOC_DELIVERY) {
				if(Cart.getInstance().getDeliveryDate() == null) {
					Intent intent = new Intent(context, DeliveryTourActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					context.startActivity(intent);
				}
				else {
					if("cart".equals(destination)) {
						Intent intent =  new Intent(context, CartActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						context.startActivity(intent);
					}
				}
			}
			// autres modes
			else {
				if(Cart.getInstance().getDeliveryDate() == null) {
					Intent intent = new Intent(context, TakeAndLeaveActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					context.startActivity(intent);
				}
				else {
					if("cart".equals(destination)) {
						Intent intent =  new Intent(context, CartActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						context.startActivity(intent);
					}
				}
			}
		}
		else {
			Intent myIntent = new Intent(context, LoginActivity.class);
			myIntent.putExtra("destination", destination);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity( myIntent );
		}
	}
	
	/**
	 * The current store is dereferenced without a check, so it must exist; the caller shown here
	 * checks this first. Stores that deliver go to the way-of-consuming choice and the others go
	 * straight to take-and-leave; both receive page 1 and permission to change bakery.
	 */
	public void processDeliveryActivity() {
		Intent intent = new Intent(this, PrestashopStoresSharedRequest.getCurrentStore(_self).isDelivery() ? WayOfConsumingActivity.class : TakeAndLeaveActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("allowChangeBakery", true);
		intent.putExtra("toPage", 1);
		startActivity(intent);
	}
	
	private void startTimer(){
		timer = new Timer();
		// The first tick comes after 500 ms and then one every 3000 ms. TimerTask runs on a
		// background thread, so the pager update is posted to the UI thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {         
				runOnUiThread(new Runnable() {
					public void run() {

						if(orderedSlides == null || orderedSlides.length == 0 || adPager == null) {
							return;
						}

						if (count <= orderedSlides.length){ 
							adPager.setCurrentItem(count);
							count++; 
						}
						else { 
							count = 0; 
							adPager.setCurrentItem(count);
						} 

					}
				});
			}
		},500,3000);
	}
	
	private void stopTimer() {
		if(timer != null) {
			timer.cancel();
		}
	}
	
	private void showSlides(boolean xmlCache) {
		PubPagerAdapter pagerAdapter = new PubPagerAdapter();
		pagerAdapter.setSlides(orderedSlides);
		adPager = (ViewPager) findViewById(R.id.angeCarouselPager);
		adPager.setAdapter(pagerAdapter);
		
		startTimer();
	}
	
	private class VersionChecker extends PrestashopRead {
		
		public VersionChecker(String url, String apiKey) {
			// No field list is passed here, unlike the categories request.
			super(url, true, apiKey, null);
			requestType = "GET";
		}

		
		@Override
		/*
		 * Receives the latest version number returned by the request.
		 */
		protected void onPostExecute(String latestVersion) {
			try {
				Log.d("MainActivity", "CURRENT VERSION " + "3.27" );
				Log.d("MainActivity", "LATEST VERSION " + latestVersion );
				// Both versions are parsed as floats. For example, a server value "3.5" gives 3.5
				// > 3.27 and shows the dialog, while "3.27" or a null result shows nothing. A
				// value that cannot be parsed ends in the NumberFormatException handler.
				if(latestVersion != null && Float.parseFloat("3.27") <  Float.parseFloat(latestVersion)) {
					// new version available
					final AlertDialog dialog = new AlertDialog.Builder(_self)
	                .setTitle(_self.getString(R.string.update_title))
	                .setMessage(_self.getString(R.string.update_mon_ange))
	                .setPositiveButton(R.string.update_app, null)
	                .setNegativeButton(android.R.string.no, null)
	                .create();

					// The positive button's listener is attached once the dialog is shown,
					// replacing the default one, so the dialog stays open while the store opens.
					// The negative button keeps the default dismiss.
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialogInterface) {

							Button vButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
							vButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
									// The store app's market: scheme is tried first. If no app
									// handles it, the ActivityNotFoundException falls back to the
									// web page for the same package.
									try {
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
									} catch (ActivityNotFoundException anfe) {
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
									}
								}
							});
						}
					});

					dialog.show();
				}
			}
			catch(NumberFormatException e) {
				Log.d("MainActivity", "Bad version number !");
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected URI getURL() {
			// The URL is the format resource filled with the base shop URL, then passed through
			// the superclass's filtering.
			return getFilteredURL(String.format(getString(R.string.prestashop_appversion_url_format),
					getString(R.string.prestashop_url)));
		}
		
	}

}
