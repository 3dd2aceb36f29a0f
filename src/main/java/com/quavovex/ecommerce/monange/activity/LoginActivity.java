/*
 * Collects an email and password and checks them locally. It then hands them to
 * PrestashopUserLoginTask with this activity and a destination that defaults to "account". While
 * the task runs, showProgress swaps the form for a spinner and a non-null mAuthTask blocks any
 * second attempt. setIncorrectLoginOrPassword is the way back on failure and resets both. onStop
 * closes the form once a login is found in preferences.
 */
package com.quavovex.ecommerce.monange.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.dialog.LostPasswordDialogFragment;
import com.quavovex.ecommerce.monange.service.common.PrestashopUserLoginTask;
import com.quavovex.ecommerce.util.UtilAnge;
import com.quavovex.ecommerce.util.UtilUiAnge;

/**
 * Log-in form. PrestashopUserLoginTask stores the customer and routes to the "destination" extra
 * through MainActivity.mainAction, or calls setIncorrectLoginOrPassword.
 */
public class LoginActivity extends AppCompatActivity {

	private SharedPreferences sharedPref;
	private View mActionBarView;
	/**
	 * Passed both to the login task and to the register screen, so either route ends at the same
	 * place.
	 */
	private String destination;

	private EditText mEmail;
	private EditText mPassword;
	private TextView mLoginError;
	private ScrollView mLoginForm;
	private RelativeLayout mProgressBar;

	/**
	 * Non-null while a login is in flight. Only setIncorrectLoginOrPassword sets it back to null.
	 */
	private PrestashopUserLoginTask mAuthTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate because window features cannot be added once content is
		// set.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		mActionBarView = getLayoutInflater().inflate(R.layout.actionbar_ecommerce, null);
		UtilUiAnge.setCustomActionBar(getActionBar(), getSupportActionBar(), mActionBarView, true, false, false, false, sharedPref, this);
		UtilUiAnge.setActiveTab(mActionBarView, "profile");

		// The login task sends here with "forcelogout" when the stored login no longer works.
		if (getIntent().getBooleanExtra("forcelogout", false)) {
			// Clearing the profile here also removes the stored login that onStop checks.
			UtilUiAnge.clearProfile(this, sharedPref);
		}
		destination = getIntent().getStringExtra("destination");
		if (destination == null) {
			destination = "account";
		}

		mLoginForm = (ScrollView) findViewById(R.id.login_form);
		mProgressBar = (RelativeLayout) findViewById(R.id.login_progress);
		mEmail = (EditText) findViewById(R.id.email);
		mPassword = (EditText) findViewById(R.id.password);
		mLoginError = (TextView) findViewById(R.id.login_error);

		((Button) findViewById(R.id.sign_in_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		UtilUiAnge.updateCartButton(mActionBarView, sharedPref, this);
	}

	/**
	 * Once the task has stored a login and opened the next screen, this form leaves the back stack.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// A successful login stores app_user_login, so the form leaves the back stack. A failed or
		// abandoned attempt leaves it in place.
		if (UtilAnge.isNotEmpty(sharedPref.getString(getString(R.string.app_user_login), null))) {
			finish();
		}
	}

	public void attemptLogin() {
		if (mAuthTask != null) {
			return;
		}
		// Errors from the previous attempt are cleared before the new checks run.
		mEmail.setError(null);
		mPassword.setError(null);
		mLoginError.setVisibility(View.GONE);

		// The email is trimmed, but the password is taken as typed, so spaces in it are kept.
		String email = mEmail.getText().toString().trim();
		String password = mPassword.getText().toString();
		// The email is checked first. When both fields are bad, only the email error shows.
		if (!UtilAnge.isEmailValid(email)) {
			mEmail.setError(getString(R.string.error_invalid_email));
			mEmail.requestFocus();
			return;
		}
		// The password is only checked for being non-empty, and the server decides whether it is
		// correct.
		if (TextUtils.isEmpty(password)) {
			mPassword.setError(getString(R.string.error_incorrect_password));
			mPassword.requestFocus();
			return;
		}

		UtilUiAnge.hideKeyboard(this);
		showProgress(true);
		// This activity is handed to the task so it can call back setIncorrectLoginOrPassword.
		mAuthTask = new PrestashopUserLoginTask(getString(R.string.prestashop_url), getString(R.string.prestashop_apikey), email, password, this, destination);
		mAuthTask.execute("");
	}

	public void setIncorrectLoginOrPassword() {
		// Resetting the task is what allows attemptLogin to run again.
		mAuthTask = null;
		showProgress(false);
		mLoginError.setVisibility(View.VISIBLE);
		mPassword.requestFocus();
	}

	public void showLostPasswordDialog(View view) {
		LostPasswordDialogFragment dialog = new LostPasswordDialogFragment();
		// Uses the platform fragment manager, not the support one.
		dialog.show(getFragmentManager(), "LostPasswordDialog");
	}

	public void showRegister(View view) {
		Intent intent = new Intent(this, RegisterActivity.class);
		intent.putExtra("destination", destination);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	public void showProgress(final boolean show) {
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

		// Visibility is set at once, then again by each listener when its fade ends. alpha moves
		// between 0 and 1 over the short animation time.
		mLoginForm.setVisibility(show ? View.GONE : View.VISIBLE);
		mLoginForm.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mLoginForm.setVisibility(show ? View.GONE : View.VISIBLE);
			}
		});

		mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		mProgressBar.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}
}
