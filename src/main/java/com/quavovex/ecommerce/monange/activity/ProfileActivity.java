/*
 * Shows and edits the profile of the customer whose id and secure key are stored in shared
 * preferences. On creation it reads that customer record and fills the form, and only then are the
 * save and delete buttons wired. Saving validates the form and copies the fields onto the shared
 * customer object, then sends it. If the address or phone changed it then sends the address, and
 * finally it updates the loyalty card when one is set. Deleting sends the same customer flagged as
 * deleting, offers to delete the loyalty card, and ends by clearing the stored profile and opening
 * the login screen. A progress view replaces the form while any request runs.
 */
package com.quavovex.ecommerce.monange.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.adapter.AutocompleteCityArrayAdapter;
import com.quavovex.ecommerce.monange.bean.Address;
import com.quavovex.ecommerce.monange.bean.City;
import com.quavovex.ecommerce.monange.bean.Customer;
import com.quavovex.ecommerce.monange.dialog.ChangePasswordDialogFragment;
import com.quavovex.ecommerce.monange.event.RegisterCityAutocompleteTextChangedListener;
import com.quavovex.ecommerce.monange.fonts.OmnesBoldButton;
import com.quavovex.ecommerce.monange.fonts.OmnesBoldCheckBox;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopCreateOrUpdate;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopRead;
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

/**
 * The four inner task classes are non-static, so each reads and writes this activity's customer
 * field, change flags and views directly rather than receiving them as arguments.
 */
public class ProfileActivity extends AppCompatActivity {
    private static String TAG = "ProfileActivity";
    /**
     * Static, so it holds the loyalty field of the most recently created instance and can be
     * reached as ProfileActivity.mLoyalty without an instance. An empty value passes validation
     * and is saved as card number 0.
     */
    public static EditText mLoyalty;
    private View mActionBarView;
    /**
     * Kept so anonymous listeners and inner tasks can pass the activity where this would mean the
     * listener itself, e.g. when formatting the welcome text or clearing the profile.
     */
    private ProfileActivity _self;
    /**
     * Shared by the save and the delete task, whichever ran last; it is cleared only by
     * onCancelled, so a non-null value does not mean a request is still pending.
     */
    private PrestashopCreateOrUpdate mProfileTask = null;
    /**
     * Address request started after a successful customer save; cleared when it finishes or is
     * cancelled.
     */
    private PrestashopCreateOrUpdate mAddressTask = null;
    private PrestashopCustomerRequest mTask = null;
    private SharedPreferences sharedPref;
    private ScrollView mProfileForm;
    private RelativeLayout mProgressBar;
    private OmnesBoldButton mProfileSave, mProfileDelete;
    private TextView mWelcome, mConnectLoyalty;
    /**
     * Set in attemptSaveProfile, then read and cleared once the customer save succeeds (addressChanged
     * once the address save succeeds).
     */
    private boolean mailChanged = false, nameChanged = false, addressChanged = false;
    /**
     * Null until the read request parses a record. The save and delete buttons get their listeners
     * only after that, so the handlers they call can use customer without a null check; doBack
     * checks it itself.
     */
    private Customer customer;
    private EditText mFirstName, mLastName, mMobile, mMail, mBirth;
    private OmnesBoldCheckBox mGender1, mGender2, mAllowMobile, mAllowMail;
    public CityAutocompleteView mPostCodeAndCity;
    /**
     * City picked from the autocomplete list; null when nothing was picked since the field was
     * last tapped, in which case a save keeps the address's current city.
     */
    public City choosenCity = null;
    public ArrayAdapter<City> citiesArrayAdapter;
    /**
     * Backs the date picker: it starts at the stored birthday, or the current date when there is
     * none, and each pick overwrites its year, month and day.
     */
    private Calendar birthday;
    private DatePickerDialog.OnDateSetListener datepicker;
    /**
     * Intent extra that decides where showHomeActionOnSucess goes; only the value "loyalty"
     * changes the destination.
     */
    private String source;
    private String loyaltyValue = "";
    /**
     * Card number captured as text before the delete request, so the fidelity deletion message can
     * still show it after the customer was flagged as deleting.
     */
    private String loyaltyDeleted = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Private preferences file holding the stored user id, key, login and loyalty card that
        // the read request and the save handler use.
        sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        _self = this;

        // ActionBar customisée
        mActionBarView = getLayoutInflater().inflate(R.layout.actionbar_ecommerce, null);
        UtilUiAnge.setCustomActionBar(getActionBar(), getSupportActionBar(), mActionBarView, true, false, false, false, sharedPref, this);

        // Onglet profil actif
        UtilUiAnge.setActiveTab(mActionBarView, "profile");

        mProfileForm = findViewById(R.id.profile_form);
        mProgressBar = findViewById(R.id.profile_progress);
        mWelcome = findViewById(R.id.sign_in_title);

        mConnectLoyalty = findViewById(R.id.connect_loyalty);

        mFirstName = findViewById(R.id.profileFirstname);
        mLastName = findViewById(R.id.profileLastname);
        mGender1 = findViewById(R.id.gender1);
        mGender2 = findViewById(R.id.gender2);
        mGender1.setOnClickListener(new OmnesBoldCheckBox.OnClickListener() {
            public void onClick(View v) {
                doGender(1);
            }
        });
        mGender2.setOnClickListener(new OmnesBoldCheckBox.OnClickListener() {
            public void onClick(View v) {
                doGender(2);
            }
        });
        mBirth = findViewById(R.id.registerBirth);
        mMobile = findViewById(R.id.profileMobilePhone);
        mPostCodeAndCity = findViewById(R.id.profileZipCodeOrCity);
        mMail = findViewById(R.id.profileEmail);
        mLoyalty = findViewById(R.id.profileLoyalty);

        mProfileSave = findViewById(R.id.profile_save);
        mProfileDelete = findViewById(R.id.profile_delete);

        mAllowMail = findViewById(R.id.allowMail);
        mAllowMobile = findViewById(R.id.allowMobile);

        // getStringExtra returns null when the key is absent, so source stays null both with no
        // extras and with extras lacking "source".
        Bundle extras = getIntent().getExtras();
        source = null;
        if (extras != null)
            source = getIntent().getStringExtra("source");

        TextView mChangePassword = findViewById(R.id.changePasswordLink);
        mChangePassword.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View view) {
                showChangePassword(view);
            }
        });

        // The autocomplete is set up before loading, so the field already has an empty adapter and
        // its listeners when the loaded city name is written into it.
        doInitCityAutoComplete();
        // Without a network only a toast appears: the form stays empty and the save and delete
        // buttons stay without listeners.
        loadData();

    }

    protected void onResume() {
        super.onResume();
        // The cart button is refreshed each time the activity resumes, not only on creation.
        UtilUiAnge.updateCartButton(mActionBarView, sharedPref, this);
    }

    private void updateBirthday() {
        // Uses the same UtilAnge.sdf formatter that attemptSaveProfile uses to parse the field
        // back, so a picked date survives the save round trip.
        mBirth.setText(UtilAnge.sdf.format(birthday.getTime()));
    }

    /**
     * Must run after customer is loaded, since it reads the stored birthday; the read request's
     * onPostExecute calls it once the form is filled.
     */
    private void addDatePickerOnBirthDayField() {
        birthday = Calendar.getInstance();
        birthday.setTime(customer.getBirthday() != null ? customer.getBirthday() : new Date());

        datepicker = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                // monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged;
                // picking 14 March 1990 sets 1990, 2 and 14.
                birthday.set(Calendar.YEAR, year);
                birthday.set(Calendar.MONTH, monthOfYear);
                birthday.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateBirthday();
            }
        };

        mBirth.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the picker only on the finger-up event and consumes that event by
                // returning true; down and move events return false and reach the field's own
                // handling.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The dialog opens on the date currently held in birthday, so reopening it
                    // shows the last pick.
                    new DatePickerDialog(v.getContext(), datepicker, birthday.get(Calendar.YEAR),
                            birthday.get(Calendar.MONTH),
                            birthday.get(Calendar.DAY_OF_MONTH)).show();
                    return true;
                }
                return false;
            }

        });
    }

    private void loadData() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, hence the null check before
        // isConnected.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            showProgress(true);
            // The read request identifies the customer by the stored user id and secure key; its
            // onPostExecute fills the form and hides the progress view.
            mTask = new PrestashopCustomerRequest(getString(R.string.prestashop_url), getString(R.string.prestashop_apikey));
            mTask.execute("");
        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears error markers on every validated field; the loyalty field gets its own background
     * rather than the white one.
     */
    private void resetErrors() {

        mFirstName.setError(null);
        mLastName.setError(null);
        mMobile.setError(null);
        mMail.setError(null);
        mLoyalty.setError(null);
        mBirth.setError(null);

        mFirstName.setBackgroundResource(R.drawable.white_edittext_bg);
        mLastName.setBackgroundResource(R.drawable.white_edittext_bg);
        mMobile.setBackgroundResource(R.drawable.white_edittext_bg);
        mMail.setBackgroundResource(R.drawable.white_edittext_bg);
        mLoyalty.setBackgroundResource(R.drawable.fidelity_edittext_bg);
        mBirth.setBackgroundResource(R.drawable.white_edittext_bg);
    }

    /**
     * Marks v with the message and error background when error is true, and returns the focus
     * target. An existing target wins, so the first failing field in call order keeps the focus.
     * With no error the previous target is returned untouched.
     */
    public View setFieldError(boolean error, TextView v, int intMsg, View existingFocusView) {
        if (error) {
            v.setError(getString(intMsg));
            v.setBackgroundResource(R.drawable.white_edittext_error_bg);
            return (existingFocusView != null) ? existingFocusView : v;
        } else
            return existingFocusView;
    }

    /**
     * Makes the two check boxes behave like radio buttons: both are cleared first, then 1 or 2
     * checks one; any other value, such as 0, leaves both cleared.
     */
    public void doGender(int value) {
        mGender1.setChecked(false);
        mGender2.setChecked(false);
        switch (value) {
            case 1:
                mGender1.setChecked(true);
                break;
            case 2:
                mGender2.setChecked(true);
                break;
        }
    }

    /**
     * Returns 1 or 2 for the checked box and 0 when neither is; if both were checked, 1 wins
     * because it is tested first.
     */
    public int getGender() {
        if (mGender1.isChecked())
            return 1;
        if (mGender2.isChecked())
            return 2;
        return 0;
    }

    /**
     * Every check runs even after a failure, so all invalid fields are marked at once. The order
     * is e-mail, mobile, last name, first name, loyalty: with a bad mobile and a bad first name,
     * focus goes to the mobile field. The loyalty number is checked only when not empty.
     */
    public boolean validateForm() {

        View focusView = null;

        // Validation de l'email
        focusView = setFieldError(!UtilAnge.isEmailValid(mMail.getText().toString()), mMail, R.string.error_invalid_email, focusView);

        // Validation du téléphone mobile
        focusView = setFieldError(!UtilAnge.isPhoneValid(mMobile.getText().toString()), mMobile, R.string.error_incorrect_mobile, focusView);

        // Validation du nom
        focusView = setFieldError(!UtilAnge.isNameValid(mLastName.getText().toString()), mLastName, R.string.error_invalid_lastname, focusView);

        // Validation du prénom
        focusView = setFieldError(!UtilAnge.isNameValid(mFirstName.getText().toString()), mFirstName, R.string.error_invalid_firstname, focusView);

        // Validation du loyalty
        focusView = setFieldError(!TextUtils.isEmpty(mLoyalty.getText()) && !UtilAnge.isLoyaltyCardValid(mLoyalty.getText().toString()), mLoyalty, R.string.error_invalid_loyalty, focusView);

        // Any focus target means at least one field failed; focusing it and returning false stops
        // the save.
        boolean cancel = (focusView != null);
        if (cancel)
            focusView.requestFocus();

        return !cancel;
    }

    /**
     * Copies the validated form onto the loaded customer and records which changes need extra work
     * after the save. It then starts the customer request, whose handler continues with the
     * address and the loyalty card.
     */
    public void attemptSaveProfile() {

        resetErrors();

        if (!validateForm())
            return;

        try {
            // Only the first name is compared because it is the only name shown in the welcome
            // text that is refreshed after the save.
            if (!mFirstName.getText().toString().equals(customer.getFirstname()))
                nameChanged = true;

            customer.setGender(getGender());
            customer.setFirstname(mFirstName.getText().toString());
            customer.setLastname(mLastName.getText().toString());
            // The comparison must run before setEmail overwrites the old value; a changed e-mail
            // later replaces the stored login.
            if (!mMail.getText().toString().equals(customer.getEmail()))
                mailChanged = true;
            customer.setEmail(mMail.getText().toString());
            // An empty field clears the birthday. A text that sdf cannot parse throws
            // ParseException: nothing is sent and no progress view is shown, though the fields
            // copied above stay changed on customer.
            customer.setBirthday((!TextUtils.isEmpty(mBirth.getText().toString()) ? UtilAnge.sdf.parse(mBirth.getText().toString()) : null));

            // An empty field stores 0, which finishSaveProfile reads as no card, so the loyalty
            // update is skipped.
            if (!UtilAnge.isEmpty(mLoyalty.getText().toString()))
                customer.setLoyaltyCardNumber(Long.parseLong(mLoyalty.getText().toString()));
            else
                customer.setLoyaltyCardNumber(0L);

            // A customer without an address gets a new one, linked both ways, and the flag makes
            // the save send it.
            if (customer.getAddress() == null) {
                Address newCustAddress = new Address();
                customer.setAddress(newCustAddress);
                newCustAddress.setCustomer(customer);
                addressChanged = true;
            }

            if (choosenCity != null) {
                // A change is detected by city id, so picking the same city again does not resend
                // the address; an address with no city counts as changed.
                if (customer.getAddress().getCity() == null || choosenCity.getId() != customer.getAddress().getCity().getId())
                    addressChanged = true;

                customer.getAddress().setCity(choosenCity);
            }

            // The mobile number lives on the address, so editing it alone triggers the address
            // request.
            if (!mMobile.getText().toString().equals(customer.getAddress().getPhoneMobile()))
                addressChanged = true;
            customer.getAddress().setPhoneMobile(mMobile.getText().toString());

            customer.setAllowMail(mAllowMail.isChecked());
            customer.setAllowMobile(mAllowMobile.isChecked());

            // The same customer object goes to the delete task with this flag set to true, so it
            // is reset here before every save.
            customer.setDeleting(false);
            // Envoi de la requête de modification du profil sur Prestashop
            showProgress(true);

            // The task is handed the customer field as it is now; the constructor passes it to the
            // base class.
            mProfileTask = new SaveCustomerProfileTask(getString(R.string.prestashop_url), false, getString(R.string.prestashop_apikey));

            mProfileTask.execute("");

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void showSaveProfileSucess() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.success_profile_title)
                .setMessage(getResources().getString(R.string.success_profile_msg))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create()
                .show();
    }

    /**
     * Formats the card number into the message; the card is never 0 here, since finishSaveProfile
     * calls the update only for a non-zero card.
     */
    private void showSaveProfileFidelitySucess() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.success_profile_title)
                .setMessage(String.format(getResources().getString(R.string.success_profile_fidelity_msg), "" + customer.getLoyaltyCardNumber()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create()
                .show();
    }

    /**
     * Asks for confirmation first. Only the yes button flags the customer and starts the delete
     * request; no does nothing.
     */
    public void attemptDeleteProfile() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_profile_title)
                .setMessage(R.string.delete_profile_msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        customer.setDeleting(true);
                        // Read before the request so the number is still at hand for
                        // showDeleteFidelitySucess.
                        loyaltyDeleted = "" + customer.getLoyaltyCardNumber();
                        showProgress(true);
                        mProfileTask = new DeleteCustomerProfileTask(getString(R.string.prestashop_url), false, getString(R.string.prestashop_apikey));
                        mProfileTask.execute("");
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create()
                .show();
    }

    public void showDeleteProfileSucess() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.success_delete_profile_title)
                .setMessage(R.string.success_delete_profile_msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doLogout();
                    }
                })
                .create()
                .show();
    }

    /**
     * The profile is already deleted at this point, so choosing "no" logs out too, keeping the
     * card.
     */
    public void askDeleteFidelity() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.success_delete_profile_msg)
                .setMessage(R.string.delete_profile_fidelity_msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doDeleteFidelity();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // finishDeleteProfile leaves the progress view on while this dialog is
                        // open, so this path must hide it; the yes path hides it inside
                        // doDeleteFidelity.
                        showProgress(false);
                        doLogout();
                    }
                })
                .create()
                .show();
    }

    public void showDeleteFidelitySucess() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.success_delete_fidelity_title)
                .setMessage(String.format(getResources().getString(R.string.success_delete_fidelity_msg), loyaltyDeleted))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doLogout();
                    }
                })
                .create()
                .show();
        showProgress(false);
    }

    /**
     * Clears the stored profile, then opens the login screen with forcelogout set and finishes, so
     * this screen is removed from the back stack.
     */
    private void doLogout() {
        UtilUiAnge.clearProfile(_self, sharedPref);
        Intent intent = new Intent(_self, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("forcelogout", true);
        _self.startActivity(intent);
        finish();
    }

    /**
     * The View parameter fits the signature used for click handlers declared in layout XML; it
     * opens the scanner without animation.
     */
    public void scanLoyaltyCard(View view) {
        Intent intent = new Intent(ProfileActivity.this, ScannerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks the next screen. With source "loyalty" the stored card number decides: 0 goes to
     * MainActivity and any positive number to LoyaltyActivity. Any other source, including none,
     * goes to MainEcommerceActivity. This activity then finishes.
     */
    public void showHomeActionOnSucess() {
        Intent intent;
        if (source != null && source.equals("loyalty")) {
            Long loyality = sharedPref.getLong(getString(R.string.app_user_loyalty_card), 0L);
            if (loyality > 0)
                intent = new Intent(ProfileActivity.this, LoyaltyActivity.class);
            else
                intent = new Intent(ProfileActivity.this, MainActivity.class);
        } else
            intent = new Intent(ProfileActivity.this, MainEcommerceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    public void showChangePasswordDialog() {
        // Uses the platform fragment manager from getFragmentManager, not the support one.
        ChangePasswordDialogFragment dialog = new ChangePasswordDialogFragment();
        dialog.show(getFragmentManager(), "ChangePasswordDialog");
    }

    public void showChangePassword(View view) {
        showChangePasswordDialog();
    }

    public void doBack(View view) {
        // Only a loaded customer is returned with RESULT_OK; before the read completes the
        // activity simply finishes, leaving the default canceled result.
        if(customer != null){
            Intent result = new Intent();
            result.putExtra("customer", customer);
            setResult(RESULT_OK, result);
        }
        finish();
    }

    /**
     * Shows the progress UI and hides the profile form.
     */
    public void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The fade length comes from the platform's short animation duration resource.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and again in onAnimationEnd, so the final visibility
            // matches show whatever the fade does in between; the progress view below mirrors this
            // with the opposite state.
            mProfileForm.setVisibility(show ? View.GONE : View.VISIBLE);
            mProfileForm.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProfileForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressBar.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            mProfileForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void doInitCityAutoComplete() {
        // Choosing a suggestion takes the City from the clicked row's tag, shows its full name and
        // stores it as the pick that the next save sends.
        mPostCodeAndCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UtilUiAnge.hideKeyboard(_self);
                City city = (City) view.getTag();
                mPostCodeAndCity.setText(city.getFullName());
                choosenCity = city;
            }
        });

        // Tapping the field starts over: the suggestions, the text and the pick are all cleared,
        // so a save without a new pick keeps the old city.
        mPostCodeAndCity.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doEmptyCityAutoComplete();
                mPostCodeAndCity.setText("");
                choosenCity = null;
            }
        });

        // The listener receives this activity, whose city field, pick and adapter are public
        // fields.
        mPostCodeAndCity.addTextChangedListener(new RegisterCityAutocompleteTextChangedListener(this));

        doEmptyCityAutoComplete();
    }

    private void doEmptyCityAutoComplete() {
        // A new empty adapter replaces the old one each time, dropping any suggestions it held.
        City[] emptyCitiesList = new City[0];
        citiesArrayAdapter = new AutocompleteCityArrayAdapter(this, R.layout.view_city, emptyCitiesList, 0L);
        mPostCodeAndCity.setAdapter(citiesArrayAdapter);
        citiesArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a GET URL with the URL-encoded card number ("12 34" becomes "12+34") and the customer
     * id, then reads the card object and its qualifiee value. The value is not kept, so failures
     * only reach the log. It does nothing for an empty card or for id 0.
     */
    private void doCheckFidelityValidity(long idCustomer) {

        String tmpLoyaltyValue = mLoyalty.getText().toString();

        if (!UtilAnge.isEmpty(tmpLoyaltyValue) && idCustomer != 0L) {

            try {
                // URLEncoder.encode can throw UnsupportedEncodingException, a subclass of
                // IOException, so the IOException catch covers it.
                String url = "https://" + getString(R.string.prestashop_url) + "/index.php?controller=Fidelity&op=read&loyalty_card_number=" + URLEncoder.encode(tmpLoyaltyValue, "UTF-8") + "&id_customer=" + idCustomer + "&ajax=true";
                JSONObject jsonObject = UtilAnge.getJSONObjectFromURL(url);
                JSONObject card = jsonObject.getJSONObject("card");

                card.getInt("qualifiee");

            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    private void doUpdateFidelity() {
        // res starts true, and any missing member object, parse failure or exception turns it
        // false; msg stays null unless the reply carries an ApiReturn message.
        boolean res = true;
        String msg = null;
        showProgress(true);
        try {
            HashMap<String, String> params = new HashMap<>();

            // id_customer : identifiant Prestashop du client, token : sa secure_key
            params.put("id_customer", "" + customer.getId());
            // The secure key, sent as token, goes with the customer id; doDeleteFidelity sends the
            // same pair.
            params.put("token", "" + customer.getSecureKey());

            JSONObject jsonObject = UtilAnge.postJSONObjectFromURL("https://" + getString(R.string.prestashop_url) + "/index.php?controller=Fidelity&op=update&ajax=true", params);
            if (jsonObject != null && jsonObject.has("CompactFidelityMember") && jsonObject.getJSONObject("CompactFidelityMember") != null) {
                JSONObject card = jsonObject.getJSONObject("CompactFidelityMember");
                // The parsed number is discarded: parsing only checks that cardnumber is numeric,
                // and a NumberFormatException falls to the generic catch and marks failure.
                Long.parseLong(card.getString("cardnumber"));
            } else {
                res = false;
                if (jsonObject != null && jsonObject.has("ApiReturn") && jsonObject.getJSONObject("ApiReturn") != null) {
                    JSONObject apiReturn = jsonObject.getJSONObject("ApiReturn");
                    msg = apiReturn.getString("message");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
            res = false;
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
            res = false;
        } catch (Exception e) {
            // Catches every other exception, such as the NumberFormatException from the card
            // number check.
            Log.e(TAG, e.getLocalizedMessage());
            res = false;
        }

        if (res) {
            showProgress(false);
            showSaveProfileFidelitySucess();

        } else {
            showProgress(false);
            // A server message is shown through getErrorMessage; without one, a generic loyalty
            // error text is used.
            if (msg != null)
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error_update_loyalty_title)
                        .setMessage(getErrorMessage(msg))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .create()
                        .show();
            else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error_update_loyalty_title)
                        .setMessage(R.string.error_loyalty_text)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .create()
                        .show();
            }
        }

    }

    /**
     * Same request shape as doUpdateFidelity, with op=delete. On success a message is shown whose
     * OK button logs out. On failure only an error dialog appears and the screen stays open.
     */
    private void doDeleteFidelity() {
        boolean res = true;
        String msg = null;
        showProgress(true);
        try {
            HashMap<String, String> params = new HashMap<>();

            // id_customer : identifiant Prestashop du client, token : sa secure_key
            params.put("id_customer", "" + customer.getId());
            params.put("token", "" + customer.getSecureKey());

            JSONObject jsonObject = UtilAnge.postJSONObjectFromURL("https://" + getString(R.string.prestashop_url) + "/index.php?controller=Fidelity&op=delete&ajax=true", params);

            if (jsonObject != null && jsonObject.has("CompactFidelityMember") && jsonObject.getJSONObject("CompactFidelityMember") != null) {
                JSONObject card = jsonObject.getJSONObject("CompactFidelityMember");
                Long.parseLong(card.getString("cardnumber"));
            } else {
                res = false;
                if (jsonObject != null && jsonObject.has("ApiReturn") && jsonObject.getJSONObject("ApiReturn") != null) {
                    JSONObject apiReturn = jsonObject.getJSONObject("ApiReturn");
                    msg = apiReturn.getString("message");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
            res = false;
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
            res = false;
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            res = false;
        }

        if (res) {
            showProgress(false);
            showDeleteFidelitySucess();

        } else {
            showProgress(false);
            if (msg != null)
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error_delete_loyalty_title)
                        .setMessage(getErrorMessage(msg))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .create()
                        .show();
            else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error_delete_loyalty_title)
                        .setMessage(R.string.error_loyalty_text)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Maps the server's English error texts to French messages; any other text is returned
     * unchanged. For example "Member exists" becomes the message that a card already exists.
     */
    private static String getErrorMessage(String prestashopCode) {
        switch (prestashopCode) {
            case "Invalid email format":
                return "L'email de votre profil est incorrect.";
            case "birthday is not a valid date":
                return "Votre date de naissance est invalide.";
            case "password is empty":
                return "Le mot de passe renseign\u00e9 sur votre profil est incorrect.";
            case "Member exists":
                return "Une carte de fid\u00e9lit\u00e9 existe d\u00e9j\u00e0.";
            case "Invalid internal ref":
                return "La r\u00e9f\u00e9rence interne est incorrecte.";
            case "Invalid mobile number":
                return "Le num\u00e9ro de t\u00e9l\u00e9phone de votre profil est incorrect.";
            case "firstname: Only letters and white space allowed":
                return "Le nom renseign\u00e9 sur votre profil est incorrect.";
            case "lastname: Only letters and white space allowed":
                return "Le pr\u00e9nom renseign\u00e9 sur votre profil est incorrect.";
            case "zipcode is empty":
                return "La ville ou le code postal renseign\u00e9 sur votre profil est incorrect.";
        }
        return prestashopCode;
    }

    /**
     * Sends the customer object captured at construction to the customers service; readBlankSchema
     * supplies Customer's blank schema.
     */
    private class SaveCustomerProfileTask extends PrestashopCreateOrUpdate {

        public SaveCustomerProfileTask(String url, boolean useSSL, String apiKey) {
            super(url, useSSL, apiKey, customer);
            setServiceName("customers");
            setEntityName("customer");
        }

        @Override
        protected void readBlankSchema() {
            xmlSchema = Customer.getBlankSchema();
        }

        @Override
        protected void onPostExecute(final String result) {
            String errorMessage = getString(R.string.error_modifying_user);
            // An empty result shows the generic error. A result whose id list does not hold
            // exactly one record is shown as a server error instead.
            if (UtilAnge.isNotEmpty(result)) {
                String fieldNames[] = {"id"};
                List<HashMap<String, Object>> fieldValuesList = getFieldValuesList(result, fieldNames);
                if (fieldValuesList != null && fieldValuesList.size() == 1) {

                    // Reset du mail dans les préférences si il a changé
                    // The card number follows every saved profile, so a card added here shows on the
                    // loyalty screen and in the cart; the login follows a changed e-mail. commit
                    // writes synchronously.
                    SharedPreferences.Editor editor = sharedPref.edit();
                    if (mailChanged) {
                        editor.putString(getString(R.string.app_user_login), customer.getEmail());
                    }
                    editor.putLong(getString(R.string.app_user_loyalty_card), customer.getLoyaltyCardNumber());
                    editor.commit();

                    // Change du Welcome message si le nom a changé
                    if (nameChanged)
                        mWelcome.setText(String.format(_self.getString(R.string.my_profile_welcome), customer.getFirstname()));

                    if (addressChanged) {
                        // Modification de l'adresse
                        mAddressTask = new SaveCustomerAddressTask(getString(R.string.prestashop_url), false, getString(R.string.prestashop_apikey));
                        // The address request continues the chain: its handler calls
                        // finishSaveProfile, so the loyalty step runs after the address is saved,
                        // not alongside it.
                        mAddressTask.execute("");
                    } else
                        finishSaveProfile();

                    // The flags are cleared only on this success path, addressChanged only once the
                    // address is saved. After a failed save they stay set, so the next attempt still
                    // sends the address.
                    mailChanged = false;
                    nameChanged = false;
                } else {
                    showProgress(false);
                    try {
                        // Pulls the quoted text out of a validation error: for ...Validation
                        // error: "email is invalid"]]... the message becomes email is invalid.
                        if (result.contains("Validation error")) {
                            // If the marker appears without the colon and quote, split yields one
                            // part and index 1 throws, so the catch below shows the raw result.
                            String str = result.split("Validation error: \"")[1];
                            str = str.split("\"]]")[0];
                            errorMessage = str;
                        } else
                            errorMessage = result;
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                showProgress(false);
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the shared task reference and hides the progress view so the form is usable
            // again.
            mProfileTask = null;
            showProgress(false);
        }
    }

    /**
     * Sends the same customer as the save task, with deleting set to true by attemptDeleteProfile;
     * one returned id record counts as success and goes on to finishDeleteProfile.
     */
    private class DeleteCustomerProfileTask extends PrestashopCreateOrUpdate {

        public DeleteCustomerProfileTask(String url, boolean useSSL, String apiKey) {
            super(url, useSSL, apiKey, customer);
            setServiceName("customers");
            setEntityName("customer");
        }

        @Override
        protected void readBlankSchema() {
            xmlSchema = Customer.getBlankSchema();
        }

        @Override
        protected void onPostExecute(final String result) {
            String errorMessage = getString(R.string.error_modifying_user);
            if (UtilAnge.isNotEmpty(result)) {
                String fieldNames[] = {"id"};
                List<HashMap<String, Object>> fieldValuesList = getFieldValuesList(result, fieldNames);
                if (fieldValuesList != null && fieldValuesList.size() == 1) {
                    finishDeleteProfile();
                } else {
                    showProgress(false);
                    try {
                        if (result.contains("Validation error")) {
                            String str = result.split("Validation error: \"")[1];
                            str = str.split("\"]]")[0];
                            errorMessage = str;
                        } else
                            errorMessage = result;
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                showProgress(false);
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            mProfileTask = null;
            showProgress(false);
        }
    }

    private void finishSaveProfile() {
        // A non-zero card continues with doUpdateFidelity, which hides the progress view and shows
        // its own success or error dialog.
        if (customer.getLoyaltyCardNumber() != 0)
            doUpdateFidelity();
        else {
            showProgress(false);
            showSaveProfileSucess();
        }
    }

    private void finishDeleteProfile() {
        // With a card, the progress view stays on and askDeleteFidelity decides what happens next;
        // without one, the success dialog's OK button logs out.
        if (customer.getLoyaltyCardNumber() != 0)
            askDeleteFidelity();
        else {
            showProgress(false);
            showDeleteProfileSucess();
        }
    }

    /**
     * Sends customer.getAddress() to the addresses service with Address's blank schema; it is
     * started only from the customer save handler, when addressChanged is set.
     */
    private class SaveCustomerAddressTask extends PrestashopCreateOrUpdate {

        public SaveCustomerAddressTask(String url, boolean useSSL, String apiKey) {
            super(url, useSSL, apiKey, customer.getAddress());
            setServiceName("addresses");
            setEntityName("address");
        }

        @Override
        protected void readBlankSchema() {
            xmlSchema = Address.getBlankSchema();
        }

        @Override
        protected void onPostExecute(final String result) {
            if (UtilAnge.isNotEmpty(result)) {

                String fieldNames[] = {"id"};

                List<HashMap<String, Object>> fieldValuesList = getFieldValuesList(result, fieldNames);

                if (fieldValuesList != null && fieldValuesList.size() == 1) {
                    addressChanged = false;
                    // Success goes on to the loyalty step, so a card update only runs once the
                    // customer and the address are both saved.
                    finishSaveProfile();
                } else {
                    showProgress(false);
                    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                }
            } else {
                showProgress(false);
                Toast.makeText(getApplicationContext(), getString(R.string.error_modifying_user), Toast.LENGTH_SHORT).show();
            }
            // Cleared on both outcomes, unlike mProfileTask.
            mAddressTask = null;
        }

        @Override
        protected void onCancelled() {
            mAddressTask = null;
            showProgress(false);
        }
    }

    /**
     * Reads the Customer.FIELDS of the record whose id is stored in preferences, defaulting to 0,
     * and adds the stored secure key as a secure_key parameter. It is built with the SSL flag
     * true, unlike the save and delete tasks.
     */
    private class PrestashopCustomerRequest extends PrestashopRead {

        public PrestashopCustomerRequest(String url, String apiKey) {
            super(url, true, apiKey, Customer.FIELDS, sharedPref.getLong(getString(R.string.app_user_id), 0L));
            setServiceName("customers");
            setEntityName("customer");
            addParameter("secure_key", sharedPref.getString(getString(R.string.app_user_key), ""));
        }

        @Override
        protected URI getFilteredURL(String url) {
            URI result = null;
            try {
                result = new URI(url);
            } catch (URISyntaxException e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Only the first record is used; no records or a null list give null, which leaves the
         * form empty.
         */
        public Customer getCustomer(String xml) throws XmlPullParserException, IOException {
            List<HashMap<String, Object>> fieldValuesMapList = getFieldValuesList(xml);

            Customer result = null;
            if (fieldValuesMapList != null && fieldValuesMapList.size() > 0)
                result = (Customer) Customer.buildFromHashMap(fieldValuesMapList.get(0));

            return result;
        }

        @Override
        protected void onPostExecute(final String xml) {
            try {
                // The customer field is replaced here, so this is where the shared state for later
                // saves and deletes begins.
                customer = getCustomer(xml);

                if (customer != null) {
                    mWelcome.setText(String.format(_self.getString(R.string.my_profile_welcome), customer.getFirstname()));

                    doGender(customer.getGender());
                    mFirstName.setText(customer.getFirstname());
                    mLastName.setText(customer.getLastname());

                    // A positive number fills the loyalty field and hides the connect prompt; 0 or
                    // less shows the prompt instead.
                    if (customer.getLoyaltyCardNumber() > 0) {
                        mLoyalty.setText(String.valueOf(customer.getLoyaltyCardNumber()));
                        mConnectLoyalty.setVisibility(View.GONE);
                    } else {
                        mConnectLoyalty.setText(R.string.your_fidelity_card);
                        mConnectLoyalty.setVisibility(View.VISIBLE);
                    }

                    if (customer.getAddress() != null) {
                        mMobile.setText(customer.getAddress().getPhoneMobile());
                        // The city name is only displayed; choosenCity stays null, so saving
                        // without a new pick keeps this city.
                        if (customer.getAddress().getCity() != null)
                            mPostCodeAndCity.setText(customer.getAddress().getCity().getFullName());
                    }
                    mMail.setText(customer.getEmail());
                    mBirth.setText(customer.getBirthday() != null ? UtilAnge.sdf.format(customer.getBirthday()) : "");
                    addDatePickerOnBirthDayField();

                    mAllowMail.setChecked(customer.isAllowMail());
                    mAllowMobile.setChecked(customer.isAllowMobile());

                    mProfileSave.setOnClickListener(new OmnesBoldButton.OnClickListener() {
                        public void onClick(View v) {
                            attemptSaveProfile();
                        }
                    });

                    mProfileDelete.setOnClickListener(new OmnesBoldButton.OnClickListener() {
                        public void onClick(View v) {
                            attemptDeleteProfile();
                        }
                    });

                }
            } catch (IOException e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            // Hidden after a null customer and after both caught exception types too, so the form
            // comes back.
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            // Cancelling the read also restores the form, which then stays empty and without
            // button listeners.
            showProgress(false);
        }

    }
}
