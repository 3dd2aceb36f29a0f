/*
 * Checks the delivery-tour screen for store 1. The splash screen loads the store and its planning,
 * and the test then removes every tour from one Saturday in that planning. The delivery-tour
 * screen reads the same planning objects, so that emptied Saturday must show as closed while every
 * other day follows its own order-open flag. The test picks the first Tuesday or Thursday after
 * the first day, which has two tours, and checks their labels and order deadlines. It then
 * validates the second tour and checks that the cart's delivery period, the cart date and the
 * deliveryDate preference all carry that day at 17:00. It finally checks that the main ecommerce
 * screen is started next.
 */
package com.quavovex.ecommerce.monange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quavovex.ecommerce.monange.activity.DeliveryTourActivity;
import com.quavovex.ecommerce.monange.activity.MainEcommerceActivity;
import com.quavovex.ecommerce.monange.activity.SplashScreenActivity;
import com.quavovex.ecommerce.monange.adapter.pager.DeliveryTourDatePagerAdapter;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.StorePlanningDay;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DeliveryTourActivityTest extends AppTestBase {

    @Test
    public void onlyDaysWithToursArePickedAndTheTourChosenGoesWithItsDayToTheCartAndThePreference() throws Exception {
        // Store 1 is chosen by writing its preference key directly.
        prefs().edit().putLong("app_user_shop", 1).commit();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash screen starts its next activity once the store is loaded, so from here
        // getCurrentStore returns store 1 with its planning.
        waitUntil(() -> shadowOf(splash).getNextStartedActivity() != null);
        // Store 1 has tours every day, two on Tuesdays and Thursdays; a Saturday left without
        // tours here cannot be picked.
        StorePlanningDay[] days = PrestashopStoresSharedRequest.getCurrentStore(splash).getStorePlanning();
        // The search starts at index 1, so the first planning day is never the one emptied.
        int withoutTours = 1;
        while (days[withoutTours].getDeliveryDate().get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
            withoutTours++;
        }
        // Clearing the list in place changes the planning the delivery-tour screen will read,
        // because both work on the same current store.
        days[withoutTours].getTourList().clear();
        DeliveryTourActivity activity = Robolectric.buildActivity(DeliveryTourActivity.class).setup().get();
        // The screen sets a default selection once its pager has been built, so waiting for it
        // means the date views exist.
        waitUntil(() -> activity.getSelectedDelivery() != null);
        DeliveryTourDatePagerAdapter adapter = (DeliveryTourDatePagerAdapter) ((ViewPager) activity.findViewById(R.id.deliveryTourPager)).getAdapter();

        int tuesdayOrThursday = 0;
        for (int i = 0; i < days.length; i++) {
            int weekday = days[i].getDeliveryDate().get(Calendar.DAY_OF_WEEK);
            // Each day's view is open only when the planning says orders are open and it is not
            // the emptied Saturday.
            assertEquals(i != withoutTours && days[i].isOrderOpened(), adapter.getDeliveryDateViews()[i].isOrderOpen());
            // Records the first Tuesday or Thursday after index 0; store 1 has two tours on those
            // days.
            if (tuesdayOrThursday == 0 && i > 0 && (weekday == Calendar.TUESDAY || weekday == Calendar.THURSDAY)) {
                tuesdayOrThursday = i;
            }
        }

        ((View) adapter.getDeliveryDateViews()[tuesdayOrThursday].dateChooserLayout.getParent()).performClick();
        // The selection holds the very same planning day object, not a copy.
        assertSame(days[tuesdayOrThursday], activity.getSelectedDelivery().getDeliveryDate());
        RadioGroup tours = activity.findViewById(R.id.deliveryTourList);
        assertEquals(2, tours.getChildCount());
        assertEquals("11h30 - 13h30", ((RadioButton) tours.getChildAt(0)).getText().toString());
        TextView timeLimit = activity.findViewById(R.id.deliveryTourTimeLimit);
        // The deadline shown follows the selected tour: 09h30 for the first tour and 14h00 for the
        // second.
        assertEquals("Commandez avant 09h30", timeLimit.getText().toString());
        tours.getChildAt(1).performClick();
        assertEquals("Commandez avant 14h00", timeLimit.getText().toString());

        activity.findViewById(R.id.deliveryTourValidate).performClick();
        Calendar expected = (Calendar) days[tuesdayOrThursday].getDeliveryDate().clone();
        // The second tour is expected to give 17:00 on that day; the other date fields stay as the
        // planning day has them.
        expected.set(Calendar.HOUR_OF_DAY, 17);
        boolean tuesday = expected.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY;
        // The delivery period id is 6 on a Tuesday and 7 on a Thursday.
        assertEquals(tuesday ? 6 : 7, Cart.getInstance().getIdDeliveryPeriod());
        assertEquals(expected.getTime(), Cart.getInstance().getDeliveryDate());
        assertEquals(expected.getTimeInMillis(), prefs().getLong("deliveryDate", 0));
        assertEquals(MainEcommerceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
