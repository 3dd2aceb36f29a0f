/*
 * Lets the user pick a delivery day and tour, with selectedDelivery and selectedTour as the shared
 * state between steps. onCreate clears every day's selection flag, finds the earliest open day
 * with tours, and gives the planning, that day and the time-limit view to the pager adapter.
 * setSelectedDelivery rebuilds the tour radio buttons for a day and checks the first one. That
 * check fires the group listener, which sets selectedTour and the order-before text.
 * validateDeliveryTour merges the day's date with the tour's start time and asks the store whether
 * the tour is still valid. Only after that check does it write the Cart and the preference and
 * open the catalogue.
 */
package com.quavovex.ecommerce.monange.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.adapter.pager.DeliveryTourDatePagerAdapter;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.Store;
import com.quavovex.ecommerce.monange.bean.StorePlanningDay;
import com.quavovex.ecommerce.monange.bean.Tour;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;
import com.quavovex.ecommerce.monange.view.DeliveryTourDateView;
import com.quavovex.ecommerce.util.UtilUiAnge;

import java.util.Calendar;

/**
 * Delivery day and tour at the current store: only days with tours can be picked, the tours of the
 * day picked are listed, and the tour chosen shows the time to order before. The tour goes to the
 * Cart as its delivery period, its day and start time to the Cart and the "deliveryDate"
 * preference, then to the catalogue.
 */
public class DeliveryTourActivity extends AppCompatActivity {

    private SharedPreferences sharedPref;
    private View mActionBarView;

    private Store store;
    private RadioGroup deliveryTourList;
    private TextView deliveryTourTimeLimit;

    /**
     * Set by setSelectedDelivery. validateDeliveryTour reads its date, so a day must be set before
     * a tour is validated.
     */
    private DeliveryTourDateView selectedDelivery;
    /**
     * Set only by the radio group listener. It stays null until a tour button is checked, and
     * until then validateDeliveryTour does nothing.
     */
    private Tour selectedTour;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_tour);

        sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        mActionBarView = getLayoutInflater().inflate(R.layout.actionbar_ecommerce, null);
        UtilUiAnge.setCustomActionBar(getActionBar(), getSupportActionBar(), mActionBarView, true, false, false, false, sharedPref, this);
        UtilUiAnge.setActiveTab(mActionBarView, "order");

        deliveryTourTimeLimit = (TextView) findViewById(R.id.deliveryTourTimeLimit);
        deliveryTourList = (RadioGroup) findViewById(R.id.deliveryTourList);
        deliveryTourList.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The buttons are added without ids, and RadioGroup generates one for each added
                // child, so checkedId finds the button whose tag is its Tour.
                selectedTour = (Tour) group.findViewById(checkedId).getTag();
                deliveryTourTimeLimit.setText(getString(R.string.delivery_tour_order_before, selectedTour.getTopString()));
            }
        });

        // Walking back from the last day clears the selection flags left on the store's days and
        // ends on the first day that has tours, which is preselected.
        store = PrestashopStoresSharedRequest.getCurrentStore(this);
        StorePlanningDay[] storePlanning = store.getStorePlanning();
        Calendar firstTourDay = null;
        // Example: with five days where days 1 and 3 are open and have tours, the loop visits 4,
        // then 3 (firstTourDay becomes day 3), and so on down to 1, which ends as firstTourDay.
        for (int i = storePlanning.length - 1; i >= 0; i--) {
            storePlanning[i].setCurrentSelectedDeliveryDate(false);
            if (storePlanning[i].isOrderOpened() && storePlanning[i].getTourList().size() > 0) {
                firstTourDay = storePlanning[i].getDeliveryDate();
            }
        }

        ViewPager pager = (ViewPager) findViewById(R.id.deliveryTourPager);
        // All pages are kept built, so no day view is destroyed while the pager scrolls.
        pager.setOffscreenPageLimit(storePlanning.length);
        pager.setAdapter(new DeliveryTourDatePagerAdapter(storePlanning, firstTourDay, deliveryTourTimeLimit));
        // Every flag was cleared above, so a day is found only if building or attaching the
        // adapter flagged one. When several are flagged the last one wins, and when none is
        // flagged the pager stays on page 0.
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

    public DeliveryTourDateView getSelectedDelivery() {
        return selectedDelivery;
    }

    /**
     * Lists the tours of the day picked, the first one chosen.
     */
    public void setSelectedDelivery(DeliveryTourDateView selectedDelivery, int position) {
        this.selectedDelivery = selectedDelivery;
        // Removing the previous day's buttons first means the group only ever holds the tours of
        // one day.
        deliveryTourList.removeAllViews();
        for (Tour tour : selectedDelivery.getDeliveryDate().getTourList()) {
            RadioButton tourButton = new RadioButton(this);
            tourButton.setText(tour.toString());
            tourButton.setTag(tour);
            deliveryTourList.addView(tourButton);
        }
        ((RadioButton) deliveryTourList.getChildAt(0)).setChecked(true);
    }

    /**
     * The tour is refused when the store no longer accepts it for that day.
     */
    public void validateDeliveryTour(View view) {
        if (selectedTour == null) {
            return;
        }
        Calendar tourStart = Calendar.getInstance();
        tourStart.setTime(selectedTour.getStart());
        Calendar deliveryDate = Calendar.getInstance();
        // The millis are copied into a new Calendar so the planning day's own Calendar is not
        // changed by the hour and minute set below.
        deliveryDate.setTimeInMillis(selectedDelivery.getDeliveryDate().getDeliveryDate().getTimeInMillis());
        // Example: a delivery day at midnight and a tour starting at 11:30 give that day at 11:30.
        // Seconds and milliseconds are kept from the delivery day.
        deliveryDate.set(Calendar.HOUR_OF_DAY, tourStart.get(Calendar.HOUR_OF_DAY));
        deliveryDate.set(Calendar.MINUTE, tourStart.get(Calendar.MINUTE));

        // Checked before anything is written, so a refused tour leaves the Cart and the
        // preferences unchanged.
        if (!store.isDeliveryPeriodValidForDate(selectedTour.getId(), deliveryDate.getTime())) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.delivery_tour_unavailable)
                    .setNeutralButton(R.string.ok, null)
                    .show();
            return;
        }

        Cart.getInstance().setIdDeliveryPeriod(selectedTour.getId());
        Cart.getInstance().setDeliveryDate(deliveryDate.getTime());
        // Stored in epoch millis under the literal key deliveryDate. commit writes it
        // synchronously before the catalogue opens.
        sharedPref.edit().putLong("deliveryDate", deliveryDate.getTimeInMillis()).commit();

        // This screen is not finished, so going back returns to the day and tour choice.
        Intent intent = new Intent(this, MainEcommerceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }
}
