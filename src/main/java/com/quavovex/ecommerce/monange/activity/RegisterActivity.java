/*
 * Runs a customer sign-up screen: it wires the form fields, consent checkboxes and two
 * autocomplete pickers, checks the input, then sends it to a Prestashop web service through a
 * chain of asynchronous tasks. attemptRegister builds a Customer and its Address from the form and
 * starts RegisterCustomerTask. When that task reads back a single customer id, it starts
 * RegisterAddressTask, whose success path calls showLoginActionOnSuccess to save the credentials
 * and start a PrestashopUserLoginTask. The chosen city and bakery live in choosenCity and
 * choosenBakery. They are set when an autocomplete item is picked (for the bakery, also from the
 * stored current store), and validation reads them rather than the typed text. attemptRegister
 * ignores a submit while mRegisterTask is non-null.
 */
package com.quavovex.ecommerce.monange.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.adapter.AutocompleteCityArrayAdapter;
import com.quavovex.ecommerce.monange.adapter.AutocompleteStoreArrayAdapter;
import com.quavovex.ecommerce.monange.bean.Address;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.City;
import com.quavovex.ecommerce.monange.bean.Customer;
import com.quavovex.ecommerce.monange.bean.Store;
import com.quavovex.ecommerce.monange.event.RegisterCityAutocompleteTextChangedListener;
import com.quavovex.ecommerce.monange.event.RegisterStoreAutocompleteTextChangedListener;
import com.quavovex.ecommerce.monange.fonts.OmnesBoldCheckBox;
import com.quavovex.ecommerce.monange.fonts.OmnesRegularTextView;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;
import com.quavovex.ecommerce.monange.service.common.PrestashopUserLoginTask;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopCreateOrUpdate;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopRead;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopReadFilter;
import com.quavovex.ecommerce.monange.view.CityAutocompleteView;
import com.quavovex.ecommerce.util.UtilAnge;
import com.quavovex.ecommerce.util.UtilUiAnge;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class RegisterActivity extends AppCompatActivity {
	/**
	 * Tag used for the log lines written when the loyalty lookup fails.
	 */
	private static String TAG = "RegisterActivity";
	
	private SharedPreferences sharedPref;
	private Activity _self;
	private String destination;

	private EditText mMail;
	private EditText mPassword;
	private EditText mConfimPassword;
	private Button mRegisterButton;
	private EditText mFirstName;
	private EditText mLastName;
	private OmnesBoldCheckBox mGender1;
	private OmnesBoldCheckBox mGender2;
	private EditText mBirth;
	/**
	 * Static, so this refers to the loyalty field of the most recently created instance of this
	 * screen.
	 */
	public static EditText mRegisterLoyalty;
    private ViewGroup mRegisterLoyaltyContainer;
	
	private EditText mMobile;
	public CityAutocompleteView mPostCodeAndCity;
	public CityAutocompleteView mBakerySearch;
	
	private OmnesBoldCheckBox mAllowMail;
	private OmnesBoldCheckBox mAllowMobile;
	
	private OmnesBoldCheckBox mCreateFid;
	private ViewGroup mCreateFidContainer;
	private OmnesBoldCheckBox mAgreeRGPD;
	private ViewGroup mAgreeRGPDContainer;
	private TextView mRegisterRGPDMention;
	private OmnesBoldCheckBox mAgreeFid;
	private ViewGroup mAgreeFidContainer;
	private TextView mRegisterFidMention;
	
	private Calendar birthday;
	private ScrollView mRegisterForm;
	private RelativeLayout mProgressBar;

	/**
	 * Each time the matching field is cleared, this is replaced with a new empty adapter rather
	 * than emptied in place; being public, any code holding this activity can reach it.
	 */
	public ArrayAdapter<City> citiesArrayAdapter;
	public ArrayAdapter<Store> storesArrayAdapter;
	
	/**
	 * Null means no city has been picked from the suggestion list, and validateForm rejects the
	 * form in that case even when text has been typed in the field.
	 */
	public City choosenCity = null;
	/**
	 * Pre-filled from the stored current store in onCreate, and required by validateForm only when
	 * the loyalty-card option is checked.
	 */
	public Store choosenBakery = null;
    
	/**
	 * attemptRegister returns at once while this is non-null; the customer task sets it back to
	 * null when it finishes or is cancelled.
	 */
	private PrestashopCreateOrUpdate mRegisterTask = null;
	private PrestashopUserLoginTask mAuthTask = null;
	private View mActionBarView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this call has to come
		// before setContentView.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		//init action bar
		sharedPref = this.getApplicationContext().getSharedPreferences(
				this.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        mActionBarView = getLayoutInflater().inflate(R.layout.actionbar_ecommerce,null);
        UtilUiAnge.setCustomActionBar(getActionBar(),getSupportActionBar(),mActionBarView, true, false,false,false, sharedPref, this);
        UtilUiAnge.setActiveTab(mActionBarView, "profile");

        
		_self = this;
		// Falls back to "account" when the intent has no extras or the "destination" extra is
		// absent.
		if(getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().getString("destination") != null)
		{
			destination = getIntent().getExtras().getString("destination");
		} else {
			destination = "account";
		}
		mRegisterForm = (ScrollView) findViewById(R.id.register_form);
		mProgressBar = (RelativeLayout) findViewById(R.id.register_progress);
		 
		//profile

		mGender1 = (OmnesBoldCheckBox) findViewById(R.id.gender1);
		mGender2 = (OmnesBoldCheckBox) findViewById(R.id.gender2);
		
		// Both gender boxes go through doGender, which clears both before checking one, so they
		// behave like a single-choice pair.
		mGender1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doGender(1);
			}
		});
		mGender2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doGender(2);
			}
		});

		mFirstName = (EditText) findViewById(R.id.registerFirstname);
		mLastName = (EditText) findViewById(R.id.registerLastname);
		mBirth = (EditText) findViewById(R.id.registerBirth);

		//contact
		mMobile = (EditText) findViewById(R.id.registerMobilePhone);
		mPostCodeAndCity = (CityAutocompleteView) findViewById(R.id.registerZipCodeOrCity);
		mBakerySearch = (CityAutocompleteView) findViewById(R.id.registerBakery);
		
		//Compte
		mMail = (EditText) findViewById(R.id.registerEmail);
		mRegisterLoyalty = (EditText) findViewById(R.id.registerLoyalty);
        mRegisterLoyaltyContainer = (ViewGroup) findViewById(R.id.registerLoyaltyContainer);
		mPassword = (EditText) findViewById(R.id.registerPassword);
		mConfimPassword = (EditText) findViewById(R.id.registerConfirmPassword);
		mRegisterButton = (Button) findViewById(R.id.register_button);
		
		//Allow 
		mAllowMail = (OmnesBoldCheckBox) findViewById(R.id.allowMail);
		mAllowMobile = (OmnesBoldCheckBox) findViewById(R.id.allowMobile);

		//agree RGPD 
		mAgreeRGPD = (OmnesBoldCheckBox) findViewById(R.id.agreeRGPD);
		mAgreeRGPDContainer = (ViewGroup) findViewById(R.id.agreeRGPDContainer);
		mRegisterRGPDMention = (OmnesRegularTextView) findViewById(R.id.registerRGPDMention);
		// The consent row and its mention text both open the conditions screen, so a tap on either
		// shows the terms.
		mAgreeRGPDContainer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doOpenCGULink();
			}
		});
		// The consent mention starts hidden.
		mRegisterRGPDMention.setVisibility(View.GONE);
		mRegisterRGPDMention.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doOpenCGULink();
			}
		});
		
		//agree FID
		mCreateFid = (OmnesBoldCheckBox) findViewById(R.id.createFid);
		mAgreeFid = (OmnesBoldCheckBox) findViewById(R.id.agreeFid);
		mAgreeFidContainer = (ViewGroup) findViewById(R.id.agreeFidContainer);
		mRegisterFidMention = (OmnesRegularTextView) findViewById(R.id.registerFidMention);
		
		// The choice depends on the agreement row's current visibility, not on isChecked. Each
		// click shows the loyalty-terms row and hides the manual card-number row, or the reverse,
		// so the user either asks for a new card or types an existing one.
		mCreateFid.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mAgreeFidContainer.getVisibility()==View.GONE){
					mAgreeFidContainer.setVisibility(View.VISIBLE);
                    mRegisterLoyaltyContainer.setVisibility(View.GONE);
				} else {
					mAgreeFidContainer.setVisibility(View.GONE);
                    mRegisterLoyaltyContainer.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Hidden until the create-loyalty box is first clicked, which lines this up with the
		// toggle above.
		mAgreeFidContainer.setVisibility(View.GONE);
		// Tapping the agreement row shows or hides the loyalty terms text.
		mAgreeFidContainer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mRegisterFidMention.getVisibility()==View.GONE){
					mRegisterFidMention.setVisibility(View.VISIBLE);
				} else {
					mRegisterFidMention.setVisibility(View.GONE);
				}
			}
		});
		
		mRegisterFidMention.setVisibility(View.GONE);
		// An empty listener makes the mention text clickable, so it takes taps itself and they
		// don't reach the container row, which would otherwise collapse it.
		mRegisterFidMention.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		//bouton to validate form
		mRegisterButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				attemptRegister();
			}
		});
		
		// The lookup needs both the last name and the card number, so leaving either field tries
		// it; doCheckFidelityInfo itself returns without a request unless both values pass its
		// length checks.
		mLastName.setOnFocusChangeListener(new OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					doCheckFidelityInfo();
				}				
			}
		});
		
		mRegisterLoyalty.setOnFocusChangeListener(new OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					doCheckFidelityInfo();
				}				
			}
		});
		
		//init citiesAutocomplete
		doInitCityAutoComplete();
		//init storesAutocomplete
		Store currentStore = PrestashopStoresSharedRequest.getCurrentStore(_self);
		if(currentStore != null){
			mBakerySearch.setText(currentStore.getName());
			choosenBakery = currentStore;
		}
		doInitStoreAutoComplete();
		
		// Must run after mBirth is bound, because it attaches the touch listener to that field.
		addDatePickerOnBirthDayField();
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Refreshes the cart button whenever the screen comes back to the foreground, since the
		// cart may have changed elsewhere.
		UtilUiAnge.updateCartButton(mActionBarView, sharedPref, this);
	}
	
	
	
	/**
	 * Called before each validation pass so marks from an earlier attempt don't linger. The
	 * loyalty field gets its own background drawable back rather than the white one.
	 */
	private void resetErrors(){
		mFirstName.setError(null);
		mLastName.setError(null);
		mBirth.setError(null);
		mMobile.setError(null);
		mMail.setError(null);
		mPassword.setError(null);
		mConfimPassword.setError(null);
        mRegisterLoyalty.setError(null);
		mPostCodeAndCity.setError(null);
		mBakerySearch.setError(null);
		
		mFirstName.setBackgroundResource(R.drawable.white_edittext_bg); 
		mLastName.setBackgroundResource(R.drawable.white_edittext_bg); 
		mBirth.setBackgroundResource(R.drawable.white_edittext_bg); 
		mMobile.setBackgroundResource(R.drawable.white_edittext_bg); 
		mMail.setBackgroundResource(R.drawable.white_edittext_bg); 
		mRegisterLoyalty.setBackgroundResource(R.drawable.fidelity_edittext_bg);
		mPassword.setBackgroundResource(R.drawable.white_edittext_bg); 
		mConfimPassword.setBackgroundResource(R.drawable.white_edittext_bg);
		mPostCodeAndCity.setBackgroundResource(R.drawable.white_edittext_bg);
		mBakerySearch.setBackgroundResource(R.drawable.white_edittext_bg);
	}
	
	/**
	 * Marks the field only when _isError is true. It returns the passed focusView unchanged when
	 * that is already set, so chaining calls keeps the first failing field. For example, if the
	 * password fails and then the email fails, the password field is returned.
	 */
	public View setFieldError(boolean _isError, TextView field, int msgForError, View focusView){
		if(_isError){
			field.setError(getString(msgForError));
			field.setBackgroundResource(R.drawable.white_edittext_error_bg);
			if(focusView==null){
				focusView = field;
			}
		}
		return focusView;
	}
	
	//datepicker
	private void updateBirthday() {
	   // Uses UtilAnge.sdf, the same format attemptRegister parses the birth text back with.
	   mBirth.setText(UtilAnge.sdf.format(birthday.getTime()));
	}
	
	/**
	 * Assigned in addDatePickerOnBirthDayField and shared by every dialog opened from the birth
	 * field.
	 */
	private DatePickerDialog.OnDateSetListener datepicker;
	private void addDatePickerOnBirthDayField() {

		// Starts at today, so the first dialog opens on the current date; each pick updates this
		// calendar, so later dialogs reopen on the previous choice.
		birthday =  Calendar.getInstance();
		birthday.setTime(new Date());

		datepicker = new DatePickerDialog.OnDateSetListener() {

	    @Override
	    public void onDateSet(DatePicker view, int year, int month,
	            int day){
	    	birthday.set(Calendar.YEAR, year );
			// DatePicker and Calendar both count months from 0, so the value is stored without
			// adjustment.
			birthday.set(Calendar.MONTH, month);
			birthday.set(Calendar.DAY_OF_MONTH, day);
			updateBirthday();
	    }

		
	};
	mBirth.setOnTouchListener(new OnTouchListener() {
		
	   @Override
	   public boolean onTouch(View v, MotionEvent event) {
	       // The dialog opens only when the finger lifts. Returning true consumes that release so
	       // the field doesn't act on it, and every other touch action passes through with false.
	       if (event.getAction() == MotionEvent.ACTION_UP) {
	           new DatePickerDialog(v.getContext(), datepicker, birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH)).show();
	       return true;
	       }
	       return false;
	   }
	});
   
}	
	
	public void scanLoyaltyCard(View view) {
		// Opens the scanner screen without a transition animation, using plain startActivity, so
		// no result comes back through this call.
		Intent intent = new Intent(this, ScannerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	
	/**
	 * Any value other than 1 or 2 leaves both boxes unchecked.
	 */
	public void doGender(int gender) {
		mGender1.setChecked(false);
		mGender2.setChecked(false);
		switch (gender) {
		case 1:
			mGender1.setChecked(true);
			break;
		case 2:
			mGender2.setChecked(true);
			break;
		}
	}
	
	/**
	 * Returns 0 when neither box is checked; validateForm doesn't require a gender, so 0 can reach
	 * the Customer.
	 */
	public int getGender(){
		if(mGender1.isChecked()){
			return 1;
		}
		if(mGender2.isChecked()){
			return 2;
		}
		return 0;
	}
	
	/**
	 * Field checks run first and all failing fields get marked, but only the earliest failing one
	 * in this call order gets focus. Only when every field passes are the age and consent rules
	 * checked, each showing a dialog and returning false at the first failure.
	 */
	public boolean validateForm(){
		boolean valid = true;
		View firstWrongField = null;
		
		
		firstWrongField = setFieldError(!UtilAnge.isPasswordValid(mPassword.getText().toString()),mPassword, R.string.error_incorrect_password,firstWrongField);
		firstWrongField = setFieldError(!mConfimPassword.getText().toString().equals(mPassword.getText().toString()),mConfimPassword, R.string.error_incorrect_confirm_password,firstWrongField);
		firstWrongField = setFieldError( choosenCity == null, mPostCodeAndCity, R.string.error_invalid_city,firstWrongField);
		firstWrongField = setFieldError(!UtilAnge.isEmailValid(mMail.getText().toString()),mMail, R.string.error_invalid_email,firstWrongField);
        // The card number is optional: a blank value passes, and only a non-empty one is checked
        // with isLoyaltyCardValid.
        firstWrongField = setFieldError(!TextUtils.isEmpty(mRegisterLoyalty.getText()) && !UtilAnge.isLoyaltyCardValid(mRegisterLoyalty.getText().toString()), mRegisterLoyalty, R.string.error_invalid_loyalty,firstWrongField);
		firstWrongField = setFieldError(!UtilAnge.isPhoneValid(mMobile.getText().toString()),mMobile, R.string.error_incorrect_mobile,firstWrongField);
		firstWrongField = setFieldError(!UtilAnge.isNameValid(mLastName.getText().toString()),mLastName, R.string.error_invalid_lastname,firstWrongField);
		firstWrongField = setFieldError(!UtilAnge.isNameValid(mFirstName.getText().toString()),mFirstName, R.string.error_invalid_firstname,firstWrongField);
		
		// Birth date and bakery are required only when the user asks for a new loyalty card.
		if(mCreateFid.isChecked()){
			firstWrongField = setFieldError(!UtilAnge.isValidDate(mBirth.getText().toString()),mBirth, R.string.error_invalid_birth ,firstWrongField);
			firstWrongField = setFieldError(choosenBakery == null,mBakerySearch, R.string.error_invalid_bakery,firstWrongField);
		}
		
		if(firstWrongField != null){
			firstWrongField.requestFocus();
			return false;
		}
		
		// Age and loyalty-terms rules apply to loyalty sign-ups; otherwise the data-protection
		// consent box must be checked instead.
		if(mCreateFid.isChecked()){
			if(!UtilAnge.isMajeur(mBirth.getText().toString())){
				AlertDialog dialog = new AlertDialog.Builder(_self).setTitle(R.string.error_birth_title)
				.setMessage(R.string.error_birth_text)
				.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {

	                }
	            }).create();
				dialog.show();
				firstWrongField = mBirth;
				firstWrongField.requestFocus();
				return false;
			}
			
			if(!mAgreeFid.isChecked()){
				AlertDialog dialog = new AlertDialog.Builder(_self).setTitle(R.string.error_cgu_title)
				.setMessage(R.string.error_cgu_text)
				.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {

	                }
	            }).create();
				dialog.show();
				firstWrongField = mAgreeFid;
				return false;
			}
		} else {
			if(!mAgreeRGPD.isChecked()){
				AlertDialog dialog = new AlertDialog.Builder(_self).setTitle(R.string.error_rgpd_title)
				.setMessage(R.string.error_rgpd_text)
				.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {

	                }
	            }).create();
				dialog.show();
				firstWrongField = mAgreeRGPD;
				return false;
			}
		}
		
		if(firstWrongField!=null){
			valid = false;
		}
		
		return valid;
	}
	
	/**
	 * Runs on the register button; it clears old marks, validates, and only on success builds the
	 * entities and starts the network chain.
	 */
	public void attemptRegister() {
		if (mRegisterTask != null) {
			return;
		}

		resetErrors();
		if (validateForm()) {
			showProgress(true);
			Customer customer = new Customer();
			customer.setGender(getGender());
			customer.setFirstname(mFirstName.getText().toString());
			customer.setLastname(mLastName.getText().toString());
			customer.setEmail(mMail.getText().toString());
			try {
				// Birth is validated only for loyalty sign-ups, so the text may be empty or
				// malformed here; a parse failure just skips setBirthday.
				customer.setBirthday(UtilAnge.sdf.parse(mBirth.getText().toString()));
			} catch (ParseException e) {
			}
			// A non-empty number has already passed isLoyaltyCardValid in validateForm; 0 is
			// stored when the field is blank.
			if(!UtilAnge.isEmpty(mRegisterLoyalty.getText().toString())){
				customer.setLoyaltyCardNumber(Long.parseLong( mRegisterLoyalty.getText().toString() ));
			} else {
				customer.setLoyaltyCardNumber(0L);
			}
			customer.setPasswd(mPassword.getText().toString());
			Address address = new Address();
			address.setCity(choosenCity);
			address.setPhoneMobile(mMobile.getText().toString());
			customer.setAddress(address);
			// Links the address and customer both ways. RegisterCustomerTask later sets the new id
			// on this same Customer and sends customer.getAddress(), so the address task sees that
			// id through this link.
			address.setCustomer(customer);
			customer.setAllowMail(mAllowMail.isChecked());
			customer.setAllowMobile(mAllowMobile.isChecked());
			customer.setAgreeGDPR(mAgreeRGPD.isChecked());
			
			// The chosen bakery is saved as the current store before the request; the customer
			// task saves it again once the customer is created.
			PrestashopStoresSharedRequest.setCurrentStore(choosenBakery, _self);

			showProgress(true);
			// The create task is built with its SSL flag false and receives the customer built
			// above.
			mRegisterTask = new RegisterCustomerTask(getString(R.string.prestashop_url),
					false, getString(R.string.prestashop_apikey),
					customer);
			mRegisterTask.execute("");
		}
	}

	/**
	 * Saves the email and password under the app's login keys, then logs in with them. The
	 * destination tells the login task whether the user also asked for a loyalty card.
	 */
	public void showLoginActionOnSuccess() {
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(getString(R.string.app_user_login),mMail.getText().toString());		
		editor.putString(getString(R.string.app_user_password),mPassword.getText().toString());
		editor.commit();
		
		mAuthTask = 
				new PrestashopUserLoginTask(getString(R.string.prestashop_url), getString(R.string.prestashop_apikey), mMail.getText().toString(),
						 mPassword.getText().toString(), this);
		if(mCreateFid.isChecked()){
			mAuthTask.setDestination("registeredAndFid");
		} else {
			mAuthTask.setDestination("registered");
		}
		mAuthTask.execute("");
	}
	
	/**
	 * CLEAR_TOP reuses an existing conditions screen in the back stack instead of stacking another
	 * copy.
	 */
	public void doOpenCGULink() {
		Intent intent = new Intent(RegisterActivity.this, ConditionsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	startActivity(intent);
	}

	/**
	 * Shows the progress UI and hides the register form.
	 */
	public void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs,
		// which allow
		// for very easy animations. If available, use these APIs to
		// fade-in
		// the progress spinner.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			// The form and spinner switch visibility at once and then fade to alpha 0 or 1 over
			// the platform's short animation time; each end listener applies the same visibility
			// again.
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			mRegisterForm.setVisibility(show ? View.GONE : View.VISIBLE);
			mRegisterForm.animate()
					.setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mRegisterForm.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});

			mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressBar.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mProgressBar
									.setVisibility(show ? View.VISIBLE
											: View.GONE);
						}
					});
		} else {
			mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
			mRegisterForm.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Posts the Customer to the "customers" service. A response with exactly one id counts as
	 * success and starts the address task; any other response is read as an error.
	 */
	private class RegisterCustomerTask extends PrestashopCreateOrUpdate {

		public RegisterCustomerTask(String url, boolean useSSL,
				String apiKey, Customer entity) {
			super(url, useSSL, apiKey, entity);
			setServiceName("customers");
	    	setEntityName("customer");
		}
	
		@Override
		protected void readBlankSchema() {
			// Supplies the empty customer template that the base task fills from the entity.
			this.xmlSchema = Customer.getBlankSchema();
		}
		
		@Override
		protected void onPostExecute(final String result) {
	    	if(UtilAnge.isNotEmpty(result)){
	    		String[] fields = {"id"};
	    		List<HashMap<String, Object>> valuesList= this.getFieldValuesList(result,fields);
	    		// Exactly one id record means the customer was created; the id is set on the same
	    		// Customer so its linked Address carries it into the address request.
	    		if(valuesList != null && valuesList.size()==1){
	    			Customer customer = (Customer)getEntity();
	    			long id = Long.valueOf(valuesList.get(0).get("id")
	    							.toString());
	    			customer.setId(id);
	    			
	    			mRegisterTask = new RegisterAddressTask(getString(R.string.prestashop_url),
							false, getString(R.string.prestashop_apikey),customer.getAddress());
			    	mRegisterTask.execute("");
			    	
			    	PrestashopStoresSharedRequest.setCurrentStore(choosenBakery, _self);

	    		} else {
	    			// The service and entity names are switched to "errors" and "error" before the
	    			// same response is read again for code and message. If exactly one error is
	    			// found its message is shown; otherwise the raw response text is.
	    			String[] errorfieldNames = { "code", "message" };
	    			this.setServiceName("errors");
	    	    	this.setEntityName("error");
	    	    	
	    	    	List<HashMap<String, Object>> valuesErrorList= this.getFieldValuesList(result,errorfieldNames);
	    	    	String messageError = result;
	    	    	if(valuesErrorList != null && valuesErrorList.size()==1){
	    	    		messageError = (String) valuesErrorList.get(0).get("message");
	    	    	}
	    	    	showProgress(false);
	    			Toast.makeText(getApplicationContext(), messageError, Toast.LENGTH_SHORT).show();
	    		}
	    	}
	    	else {
				// An empty response gets the generic creation-error message and brings the form
				// back.
				showProgress(false);
				Toast.makeText(getApplicationContext(), getString(R.string.error_creating_user), Toast.LENGTH_SHORT).show();				
	    	}
	    	mRegisterTask = null;
		}
			
		@Override
		protected void onCancelled() {
			// A cancelled task clears the guard and brings the form back so the user can submit
			// again.
			mRegisterTask = null;
			showProgress(false);
		}
	}
	
	/**
	 * Posts the Address to the "addresses" service using the address template.
	 */
	private class RegisterAddressTask extends PrestashopCreateOrUpdate {

		public RegisterAddressTask(String url, boolean useSSL,
				String apiKey, Address entity) {
			super(url, useSSL, apiKey, entity);
			setServiceName("addresses");
	    	setEntityName("address");
		}

		@Override
		protected void readBlankSchema() {
			this.xmlSchema = Address.getBlankSchema();
		}
		
		@Override
		protected void onPostExecute(final String result) {
	    	if(UtilAnge.isNotEmpty(result)){
	    		String[] fields = {"id"};
	    		List<HashMap<String, Object>> valuesList= this.getFieldValuesList(result,fields);
	    		if(valuesList != null && valuesList.size()==1){
		    		// Exactly one id record means the address was created, so the flow goes on to
		    		// save the credentials and log in.
		    		showLoginActionOnSuccess();

	    		} else {
	    	    	showProgress(false);
	    			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
		    		showLoginActionOnSuccess();

	    		}
	    	}
	    	else {
				showProgress(false);
				Toast.makeText(getApplicationContext(), getString(R.string.error_creating_user), Toast.LENGTH_SHORT).show();	
	    		showLoginActionOnSuccess();

	    	}
			
		}
			
		@Override
		protected void onCancelled() {
			mRegisterTask = null;
			showProgress(false);
		}
	}
	
	/**
	 * Reads customers matching the email and the base64-encoded password through two filters. A
	 * match saves the account data in preferences and sets the cart's customer; no match opens the
	 * login screen with forcelogout set. This reader is built with its SSL flag true.
	 */
	public class PrestashopUserLoginRegisterTask extends PrestashopRead {

		private boolean checkLogin = false;
		private final String mEmail;
		private final String mPassword;
		private final Activity callerActivity;
		private Store store;

		public PrestashopUserLoginRegisterTask(String url, String apiKey,
				String email, String passwd, Activity callerActivity) {
			super(url, true, apiKey, Customer.FIELDS);
			setServiceName("customers");
	    	setEntityName("customer");
	    	mEmail = email;
	    	mPassword = passwd;
	    	this.callerActivity = callerActivity;
	    	this.addFilter(new PrestashopReadFilter("email",UtilAnge.getBasicUrlParamatersFilter(email)));
	    	this.addFilter(new PrestashopReadFilter("altpasswd",UtilAnge.getBase64Encoded(passwd)));
		}

		public void setStore(Store store){
			this.store = store;
		}
		
		/**
		 * Builds a Customer from the first record in the response and returns null when the
		 * response holds none.
		 */
		public Customer getCustomer(String result) throws XmlPullParserException, IOException{
	    	
	    	List<HashMap<String, Object>> valuesList= this.getFieldValuesList(result);
	    	if(valuesList != null && valuesList.size()>0){
	    		return (Customer)Customer.buildFromHashMap(valuesList.get(0));
	    	} else {
	    		return null;
	    	}
		}
		
		@Override
		protected URI getFilteredURL(String uristr){
			try {
				return new URI(uristr);
			} catch (URISyntaxException e) {
				Log.e("Error",e.getMessage());
				e.printStackTrace();
				return null;
			}
		}

	    @Override
		protected void onPostExecute(final String result) {
	    	try {
	    		SharedPreferences sharedPref = callerActivity.getApplicationContext().getSharedPreferences(
	    				callerActivity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
	    		SharedPreferences.Editor editor = sharedPref.edit();
	    		Customer customer = getCustomer(result);
	    		
	    		// A returned record means the email and password matched an account.
	    		if(customer != null){ // user & password ok
	    			checkLogin = true;
	    			editor.putString(callerActivity.getString(R.string.app_user_login),mEmail);		
	    			editor.putString(callerActivity.getString(R.string.app_user_password),mPassword);
	    			editor.putLong(callerActivity.getString(R.string.app_user_loyalty_card),customer.getLoyaltyCardNumber());
	    			editor.putString(callerActivity.getString(R.string.app_user_key),customer.getSecureKey());
	    			// The address id is saved only when the customer came back with an address.
	    			if(customer.getAddress()!=null){
	    				editor.putLong(callerActivity.getString(R.string.app_user_address_id),customer.getAddress().getId());
	    			}
	    			editor.putLong(callerActivity.getString(R.string.app_user_id),customer.getId());
	    			
	    			// Makes the logged-in customer the owner of the shared cart instance.
	    			Cart.getInstance().setCustomer(customer);
	    			
	    			editor.commit();
	    			
	    			long id_shop = sharedPref.getLong(callerActivity.getString(R.string.app_user_shop),0);
					editor.putLong(callerActivity.getString(R.string.app_user_shop),id_shop);
					
	    			
	    			// For a plain account a success dialog with yes and no buttons is built;
	    			// neither button does more than close it.
	    			if(mCreateFid.isChecked()){
	    				Toast.makeText(_self, "need to create Fid...", Toast.LENGTH_LONG);
	    			} else {
	    				Toast.makeText(_self, "account created & logged in success !", Toast.LENGTH_LONG);
	            		AlertDialog dialog = new AlertDialog.Builder(_self).setTitle(R.string.success_register_title)
	            		.setMessage(R.string.success_resgister_msg)
	            		.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                        }
	                    })
	            		.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                        }
	                    })
	                    .create();
	            			dialog.show();
	    			}		    			   				    			
	    		}else {
	    			 //user & password wrong
	    			Intent intent = new Intent(callerActivity, LoginActivity.class);
	    			intent.putExtra("forcelogout", true);
	    	    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	    	callerActivity.startActivity(intent);
	    		} 
			} catch (IOException e) {
				Log.e("Error",e.getMessage());
				e.printStackTrace();
	    		
			} catch (XmlPullParserException e) {
				Log.e("Error",e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs only when the last name has more than 2 characters and the card number has exactly 10.
	 * For example, "Li" with any number is skipped, while "Lee" with a 10-character number sends a
	 * request. Only empty fields are filled: the first name is capitalized and the email
	 * lowercased.
	 */
	private void doCheckFidelityInfo(){
		String lcnumber = mRegisterLoyalty.getText().toString();
		String lastname = mLastName.getText().toString();
		
		if(!UtilAnge.isEmpty(lcnumber) && !UtilAnge.isEmpty(lastname) && lastname.length()>2 && lcnumber.length()==10 ){
			//get loyalty info
			JSONObject jsonobject;
			try {
				// The last name is URL-encoded as UTF-8 and the card number goes in as typed. With
				// org.json, getString throws when a key is missing, so one absent contact field
				// aborts all the filling below.
				jsonobject = UtilAnge.getJSONObjectFromURL("https://"+getString(R.string.prestashop_url)+"/index.php?controller=Fidelity&op=identify&loyalty_card_number="+lcnumber+"&name="+URLEncoder.encode(lastname, "UTF-8")+"&ajax=true");
				String firstname =  jsonobject.getJSONObject("contact").getString("first_name");
				String postcode =  jsonobject.getJSONObject("contact").getString("postcode");
				String mobile =  jsonobject.getJSONObject("contact").getString("mobile");
				String mail =  jsonobject.getJSONObject("contact").getString("email");
				String birth =  jsonobject.getJSONObject("contact").getString("birthday");
				
				if( UtilAnge.isEmpty(mFirstName.getText().toString()) && !UtilAnge.isEmpty(firstname)){
					mFirstName.setText(UtilAnge.capitalize(firstname));
				}
				if( UtilAnge.isEmpty(mMail.getText().toString()) && !UtilAnge.isEmpty(mail)){
					mMail.setText(mail.toLowerCase());
				}
				if( UtilAnge.isEmpty(mMobile.getText().toString()) && !UtilAnge.isEmpty(mobile) ){
					mMobile.setText(mobile);
				}
			} catch (JSONException e) {
				Log.e(TAG,e.getLocalizedMessage());
			} catch (IOException e) {
				Log.e(TAG,e.getLocalizedMessage());
			}
		}
		
		
	}
	
	/**
	 * Picking a suggestion reads the City from the clicked row's view tag and stores it. Tapping
	 * the field clears the text, the adapter and the selection, so the user must pick again. It
	 * ends with an empty list.
	 */
	private void doInitCityAutoComplete(){
		
		mPostCodeAndCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long arg3) {
				UtilUiAnge.hideKeyboard(_self);
				
				City cachedcity = (City)v.getTag();
				mPostCodeAndCity.setText(cachedcity.getFullName());
				choosenCity = cachedcity;	
							
			}
		});
		mPostCodeAndCity.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doEmptyCityAutoComplete();
				mPostCodeAndCity.setText("");
				choosenCity = null;
			}
		});
		
		mPostCodeAndCity.addTextChangedListener(new RegisterCityAutocompleteTextChangedListener(this));
	
		doEmptyCityAutoComplete();
			
	}
	
	/**
	 * A new empty adapter is installed instead of clearing the current one, dropping any
	 * suggestions still shown.
	 */
	private void doEmptyCityAutoComplete(){
		final City[] cities = new City[]{};
		citiesArrayAdapter = new AutocompleteCityArrayAdapter (this,
				R.layout.view_city, cities, 0);
		mPostCodeAndCity.setAdapter(citiesArrayAdapter);
		citiesArrayAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Same wiring as the city picker, for bakeries: a pick reads the Store from the row's tag, and
	 * a tap empties the suggestions and the text.
	 */
	private void doInitStoreAutoComplete(){
		
		mBakerySearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long arg3) {
				UtilUiAnge.hideKeyboard(_self);
				
				Store cachedstore = (Store)v.getTag();
				mBakerySearch.setText(cachedstore.getName());
				choosenBakery = cachedstore;	
							
			}
		});
		mBakerySearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doEmptyStoreAutoComplete();
				mBakerySearch.setText("");
			}
		});
		
		mBakerySearch.addTextChangedListener(new RegisterStoreAutocompleteTextChangedListener(this));
	
		doEmptyStoreAutoComplete();
			
	}
	
	/**
	 * Installs a new empty store adapter, reusing the city row layout.
	 */
	private void doEmptyStoreAutoComplete(){
		final Store[] stores = new Store[]{};
		storesArrayAdapter = new AutocompleteStoreArrayAdapter(this,
				R.layout.view_city, stores, 0);
		mBakerySearch.setAdapter(storesArrayAdapter);
	}
}
