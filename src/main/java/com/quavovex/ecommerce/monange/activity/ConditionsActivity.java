/*
 * Shows the static terms-of-use layout and titles the action bar through setActivityTitleWithFont.
 * Unlike the other screens, it reads no preferences and has no cart button.
 */
package com.quavovex.ecommerce.monange.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.util.UtilUiAnge;

/**
 * The terms of use, as a scrolling text.
 */
public class ConditionsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conditions);
		UtilUiAnge.setActivityTitleWithFont(getActionBar(), getSupportActionBar(), getAssets(), getString(R.string.conditions_title));
	}
}
