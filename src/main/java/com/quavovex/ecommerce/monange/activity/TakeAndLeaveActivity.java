package com.quavovex.ecommerce.monange.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.adapter.pager.DeliveryDatePagerAdapter;
import com.quavovex.ecommerce.monange.bean.Address;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.Customer;
import com.quavovex.ecommerce.monange.bean.Shop;
import com.quavovex.ecommerce.monange.bean.Store;
import com.quavovex.ecommerce.monange.bean.StorePlanningDay;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;
import com.quavovex.ecommerce.monange.view.DeliveryDateView;
import com.quavovex.ecommerce.util.UtilUiAnge;

import java.util.Calendar;

/**
 * Take-away day and time at the current store: one page per day of its planning, days closed to
 * orders cannot be picked, and the time moves by hour and by five minutes within the ordering
 * hours. The choice goes to the Cart and to the "deliveryDate" preference, then to the catalogue.
 */
public class TakeAndLeaveActivity extends AppCompatActivity {

    private SharedPreferences sharedPref;
    private View mActionBarView;

    private TextView hourText;
    private TextView minuteText;

    /**
     * The day shown as selected; set by the day views themselves through setSelectedDelivery.
     */
    private DeliveryDateView selectedDelivery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_and_leave);

        sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        mActionBarView = getLayoutInflater().inflate(R.layout.actionbar_ecommerce, null);
        UtilUiAnge.setCustomActionBar(getActionBar(), getSupportActionBar(), mActionBarView, true, false, false, false, sharedPref, this);
        UtilUiAnge.setActiveTab(mActionBarView, "order");

        Store store = PrestashopStoresSharedRequest.getCurrentStore(this);
        UtilUiAnge.initBakeryView(this, store);

        // toPage: 1 start, 2 choose the date again, 3 cart not ready, 4 modify the order.
        int toPage = getIntent().getIntExtra("toPage", 1);
        ((TextView) findViewById(R.id.takeAndLeaveTitle)).setText(getResources().getStringArray(R.array.take_and_leave_titles)[toPage - 1]);
        findViewById(R.id.changeBakery).setVisibility(getIntent().getBooleanExtra("allowChangeBakery", false) ? View.VISIBLE : View.GONE);

        // The day proposed by the caller, else the cart's date, else now is preselected.
        Calendar currentCalendar = Calendar.getInstance();
        long proposedDeliveryDate = getIntent().getLongExtra("proposedDeliveryDate", 0);
        if (proposedDeliveryDate > 0) {
            currentCalendar.setTimeInMillis(proposedDeliveryDate);
        } else if (Cart.getInstance().getDeliveryDate() != null) {
            currentCalendar.setTime(Cart.getInstance().getDeliveryDate());
        }

        hourText = (TextView) findViewById(R.id.hourText);
        minuteText = (TextView) findViewById(R.id.minuteText);

        // The selection flag lives on the store's days, which outlive this screen: cleared first.
        StorePlanningDay[] storePlanning = store.getStorePlanning();
        for (StorePlanningDay day : storePlanning) {
            day.setCurrentSelectedDeliveryDate(false);
        }
        DeliveryDatePagerAdapter adapter = new DeliveryDatePagerAdapter(storePlanning,
                (Button) findViewById(R.id.hourPlus), (Button) findViewById(R.id.hourMinus),
                (Button) findViewById(R.id.minutePlus), (Button) findViewById(R.id.minuteMinus),
                hourText, minuteText, currentCalendar);

        // Every day gets its page at once, so the selected one binds the time buttons on display.
        ViewPager pager = (ViewPager) findViewById(R.id.takeAndLeavePager);
        pager.setOffscreenPageLimit(storePlanning.length);
        pager.setAdapter(adapter);
        for (int i = 0; i < storePlanning.length; i++) {
            if (storePlanning[i].isCurrentSelectedDeliveryDate()) {
                pager.setCurrentItem(i);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UtilUiAnge.updateCartButton(mActionBarView, sharedPref, this);
    }

    public DeliveryDateView getSelectedDelivery() {
        return selectedDelivery;
    }

    public void setSelectedDelivery(DeliveryDateView selectedDelivery, int position) {
        this.selectedDelivery = selectedDelivery;
    }

    public void changeBakery(View view) {
        UtilUiAnge.goLocate(this);
    }

    /**
     * The selected day at the time shown becomes the take-away date of the cart, which is set for
     * take-away at the user's bakery as WayOfConsumingActivity does.
     */
    public void validateDeliveryDate(View view) {
        if (selectedDelivery == null) {
            return;
        }
        Calendar deliveryDate = Calendar.getInstance();
        deliveryDate.setTimeInMillis(selectedDelivery.getDeliveryDate().getDeliveryDate().getTimeInMillis());
        deliveryDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourText.getText().toString()));
        deliveryDate.set(Calendar.MINUTE, Integer.parseInt(minuteText.getText().toString()));
        deliveryDate.set(Calendar.SECOND, 0);
        deliveryDate.set(Calendar.MILLISECOND, 0);

        Cart.getInstance().setDeliveryMode(WayOfConsumingActivity.WOC_TAKE_N_LEAVE);
        Cart.getInstance().setAddressInvoice(new Address(sharedPref.getLong(getString(R.string.app_user_address_id), 0)));
        Cart.getInstance().setAddressDelivery(new Address(sharedPref.getLong(getString(R.string.app_user_shop_address_id), 0)));
        Cart.getInstance().setShop(new Shop(sharedPref.getLong(getString(R.string.app_user_shop), 0)));
        Cart.getInstance().setSecureKey(sharedPref.getString(getString(R.string.app_user_key), ""));
        Cart.getInstance().setCustomer(new Customer(sharedPref.getLong(getString(R.string.app_user_id), 0)));
        Cart.getInstance().setDeliveryDate(deliveryDate.getTime());
        sharedPref.edit().putLong("deliveryDate", deliveryDate.getTimeInMillis()).commit();

        Intent intent = new Intent(this, MainEcommerceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }
}
