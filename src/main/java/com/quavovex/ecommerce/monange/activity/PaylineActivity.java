package com.quavovex.ecommerce.monange.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.util.UtilUiAnge;

/**
 * Hands the payment prepared by PaymentActivity to the billing provider, then brings the user back
 * to CartActivity with the provider's return code in "paylineReturnCode".
 * The billing part is a stand-in: no billing provider can be reached from here, so it answers
 * every payment as unpaid, and CartActivity shows its code as a refused payment. Nothing here
 * creates an order or marks one paid.
 */
public class PaylineActivity extends AppCompatActivity {

    /**
     * The only answer of the billing stand-in: the payment was not made.
     */
    private static final String UNPAID_RETURN_CODE = "unpaid";

    private SharedPreferences sharedPref;
    private View mActionBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payline);
        sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        mActionBarView = getLayoutInflater().inflate(R.layout.actionbar_ecommerce, null);
        UtilUiAnge.setCustomActionBar(getActionBar(), getSupportActionBar(), mActionBarView,
                true, false, true, false,
                sharedPref, this);
        UtilUiAnge.setActiveTab(mActionBarView, "cart");

        returnToCart(requestBilling());
    }

    /**
     * Billing stand-in: whatever the cart, the bonus or the promo code, the answer is unpaid.
     */
    private String requestBilling() {
        return UNPAID_RETURN_CODE;
    }

    private void returnToCart(String returnCode) {
        Intent cartIntent = new Intent(this, CartActivity.class);
        cartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        cartIntent.putExtra("paylineReturnCode", returnCode);
        startActivity(cartIntent);
        finish();
    }
}
