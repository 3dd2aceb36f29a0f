/*
 * Shows the stored loyalty card number, or a layout offering to add one in the profile, and
 * refreshes both each time the screen resumes.
 */
package com.quavovex.ecommerce.monange.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.util.UtilUiAnge;

/**
 * Shows the loyalty card stored under app_user_loyalty_card, or the way to add one in the profile.
 */
public class LoyaltyActivity extends AppCompatActivity {

	private SharedPreferences sharedPref;
	private View mActionBarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loyalty);

		sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		mActionBarView = getLayoutInflater().inflate(R.layout.actionbar_ecommerce, null);
		UtilUiAnge.setCustomActionBar(getActionBar(), getSupportActionBar(), mActionBarView, true, false, false, false, sharedPref, this);
		UtilUiAnge.setActiveTab(mActionBarView, "profile");
	}

	/**
	 * Read again on each resume, so a card just added in the profile shows on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		UtilUiAnge.updateCartButton(mActionBarView, sharedPref, this);

		// Defaults to 0 when no card is stored. Any value of 0 or less hides the number and shows
		// the add-card layout.
		long loyaltyCard = sharedPref.getLong(getString(R.string.app_user_loyalty_card), 0);
		TextView cardNumber = (TextView) findViewById(R.id.loyaltyCardNumber);
		cardNumber.setText(loyaltyCard > 0 ? String.valueOf(loyaltyCard) : "");
		cardNumber.setVisibility(loyaltyCard > 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.noLoyaltyCardLayout).setVisibility(loyaltyCard > 0 ? View.GONE : View.VISIBLE);
	}

	public void addLoyaltyCard(View view) {
		Intent intent = new Intent(this, ProfileActivity.class);
		// The profile screen is opened with source set to "loyalty". Because onResume reads the
		// card again, a card added there shows on return.
		intent.putExtra("source", "loyalty");
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
}
