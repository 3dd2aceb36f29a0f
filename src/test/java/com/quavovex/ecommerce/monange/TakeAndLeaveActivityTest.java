/*
 * Runs the take-away day-and-time screen under Robolectric and checks what it preselects, how its
 * hour and minute buttons move and bound the time, and what validating stores. Each test first
 * saves a store id in preferences and lets the splash screen start before building
 * TakeAndLeaveActivity with intent extras. It then reads that store's planning so days can be
 * compared by identity. After validation, the chosen date is expected in the Cart singleton and in
 * the "deliveryDate" preference, and the catalogue activity is expected to start next.
 */
package com.quavovex.ecommerce.monange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quavovex.ecommerce.monange.activity.MainEcommerceActivity;
import com.quavovex.ecommerce.monange.activity.SplashScreenActivity;
import com.quavovex.ecommerce.monange.activity.TakeAndLeaveActivity;
import com.quavovex.ecommerce.monange.adapter.pager.DeliveryDatePagerAdapter;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.StorePlanningDay;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;
import com.quavovex.ecommerce.util.UtilAnge;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TakeAndLeaveActivityTest extends AppTestBase {

    /**
     * Set by open() and read by the view helpers, so every test must call open() before using
     * them.
     */
    private TakeAndLeaveActivity activity;

    /** The saved bakery is restored by the splash screen, then the take-away date screen opens. */
    private StorePlanningDay[] open(long storeId, Intent intent) throws InterruptedException {
        // commit() writes synchronously, so the saved shop id is in place before the splash screen
        // reads preferences.
        prefs().edit().putLong("app_user_shop", storeId).commit();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash screen starting its next activity is the only sign the test uses that it has
        // finished.
        waitUntil(() -> shadowOf(splash).getNextStartedActivity() != null);
        activity = Robolectric.buildActivity(TakeAndLeaveActivity.class, intent).setup().get();
        // The selected delivery is not yet known when setup() returns, so the test polls until it
        // is set.
        waitUntil(() -> activity.getSelectedDelivery() != null);
        // Returns the same planning array the activity uses, so tests can check the selected day
        // with assertSame.
        return PrestashopStoresSharedRequest.getCurrentStore(activity).getStorePlanning();
    }

    private String time() {
        // The hour and minute are two separate text views joined here, giving for example "10:00".
        return text(R.id.hourText) + ":" + text(R.id.minuteText);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each click runs synchronously on the activity, so after the loop the screen shows the result
     * of all the presses.
     */
    private void press(int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
    }

    @Test
    public void theProposedDayIsPreselectedAndTheDayAndTimeChosenGoToTheCartAndThePreferenceThenToTheCatalogue() throws Exception {
        // The proposed date is three days ahead at 10:00; seconds and milliseconds still carry the
        // current time until they are cleared before the final comparison.
        Calendar proposed = Calendar.getInstance();
        proposed.add(Calendar.DAY_OF_MONTH, 3);
        proposed.set(Calendar.HOUR_OF_DAY, 10);
        proposed.set(Calendar.MINUTE, 0);
        StorePlanningDay[] days = open(2, new Intent().putExtra("toPage", 1).putExtra("allowChangeBakery", true)
                .putExtra("proposedDeliveryDate", proposed.getTimeInMillis()));
        assertEquals("Ange Villeurbanne", text(R.id.deliveryStoreName));
        assertEquals("Choisissez le jour et l'heure de retrait", text(R.id.takeAndLeaveTitle));
        // The test expects planning index 3 to be the day three days ahead, since the planning
        // starts with today at index 0.
        assertSame(days[3], activity.getSelectedDelivery().getDeliveryDate());
        assertEquals("10:00", time());

        // One hour step and one minute step move 10:00 to 11:05, so a minute press adds five
        // minutes.
        press(R.id.hourPlus, 1);
        press(R.id.minutePlus, 1);
        assertEquals("11:05", time());
        // Visible because the intent passed allowChangeBakery as true; the closed-day test omits
        // it and sees GONE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.changeBakery).getVisibility());
        activity.findViewById(R.id.takeAndLeaveValidate).performClick();

        // Rebuilds the expected value as the proposed day at exactly 11:05:00.000, which must
        // equal both the cart date and the stored milliseconds.
        proposed.set(Calendar.HOUR_OF_DAY, 11);
        proposed.set(Calendar.MINUTE, 5);
        proposed.set(Calendar.SECOND, 0);
        proposed.set(Calendar.MILLISECOND, 0);
        assertEquals(proposed.getTime(), Cart.getInstance().getDeliveryDate());
        assertEquals(proposed.getTimeInMillis(), prefs().getLong("deliveryDate", 0));
        // The cart's shop is the store id saved in preferences by open().
        assertEquals(2, Cart.getInstance().getShop().getId());
        assertEquals(MainEcommerceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aProposedTimeRoundedUpIntoTheNextHourShowsThatHour() throws Exception {
        Calendar proposed = Calendar.getInstance();
        proposed.add(Calendar.DAY_OF_MONTH, 3);
        proposed.set(Calendar.HOUR_OF_DAY, 10);
        // A proposal at 10:57 is shown as 11:00, so rounding up the minutes also moves the hour.
        proposed.set(Calendar.MINUTE, 57);
        open(2, new Intent().putExtra("toPage", 1).putExtra("proposedDeliveryDate", proposed.getTimeInMillis()));
        assertEquals("11:00", time());
    }

    @Test
    public void aClosedDayCannotBePickedAndTheTimeStaysWithinTheOrderingHours() throws Exception {
        // Store 3 is opened without allowChangeBakery, so the change-bakery button is hidden.
        StorePlanningDay[] days = open(3, new Intent().putExtra("toPage", 3));
        assertEquals(View.GONE, activity.findViewById(R.id.changeBakery).getVisibility());
        DeliveryDatePagerAdapter adapter = (DeliveryDatePagerAdapter) ((ViewPager) activity.findViewById(R.id.takeAndLeavePager)).getAdapter();
        // Finds the first ordering-open day and the first closed day from index 1; store 3's
        // planning must hold both, or a loop runs past the end of the array.
        int open = 1;
        while (!days[open].isOrderOpened()) {
            open++;
        }
        int closed = 1;
        while (days[closed].isOrderOpened()) {
            closed++;
        }

        ((View) adapter.getDeliveryDateViews()[open].dateChooserLayout.getParent()).performClick();
        ((View) adapter.getDeliveryDateViews()[closed].dateChooserLayout.getParent()).performClick();
        // Clicking the closed day after the open one leaves the open day selected.
        assertSame(days[open], activity.getSelectedDelivery().getDeliveryDate());
        assertFalse(adapter.getDeliveryDateViews()[closed].isOrderOpen());

        // Twenty-four hour presses and twelve minute presses go past any ordering window, so the
        // time stops at the day's orderTo, formatted with UtilAnge.stf.
        press(R.id.hourPlus, 24);
        press(R.id.minutePlus, 12);
        assertEquals(UtilAnge.stf.format(days[open].getOrderTo().getTime()), time());
        // The same number of presses downward stops at orderFrom.
        press(R.id.hourMinus, 24);
        press(R.id.minuteMinus, 12);
        assertEquals(UtilAnge.stf.format(days[open].getOrderFrom().getTime()), time());
    }
}
