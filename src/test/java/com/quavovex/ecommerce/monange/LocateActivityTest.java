/*
 * Drives LocateActivity through Robolectric. Typing into the city field fills the autocomplete
 * adapter with proposals. Picking a proposal fills the bakery list, and tapping buttons on a store
 * row starts intents whose action, data and extras the tests check. The helpers share the activity
 * and started fields: type must run before pickCity because pickCity reads its row from
 * citiesArrayAdapter, and waitForStarted leaves the intent it pops in started for the assertions
 * that follow. Each test builds its own activity.
 */
package com.quavovex.ecommerce.monange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.activity.LocateActivity;
import com.quavovex.ecommerce.monange.activity.LoginActivity;
import com.quavovex.ecommerce.monange.activity.TakeAndLeaveActivity;
import com.quavovex.ecommerce.monange.activity.WayOfConsumingActivity;
import com.quavovex.ecommerce.monange.adapter.AutocompleteCityArrayAdapter;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.Shop;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LocateActivityTest extends AppTestBase {

    private LocateActivity activity;
    private Intent started;

    /**
     * Sets the search text and returns only once the autocomplete adapter's getToken() is above
     * zero, so the adapter count and items are read only after that point.
     */
    private void type(String text) throws InterruptedException {
        activity.locateBakeryByZipCodeOrCity.setText(text);
        waitUntil(() -> ((AutocompleteCityArrayAdapter) activity.citiesArrayAdapter).getToken() > 0);
    }

    /** Picks the city at this position in the proposals, as a tap on its row does. */
    private View[] pickCity(int position) throws InterruptedException {
        // Builds the proposal row with a throwaway FrameLayout parent and passes it to the field's
        // item click listener, with the position also used as the id, the same listener a tap on a
        // dropdown row reaches.
        View row = activity.citiesArrayAdapter.getView(position, null, new FrameLayout(activity));
        activity.locateBakeryByZipCodeOrCity.getOnItemClickListener().onItemClick(null, row, position, position);
        ListView list = activity.findViewById(R.id.listBakeries);
        // Both an adapter and VISIBLE must hold before any row is read, so the store rows belong
        // to the picked city.
        waitUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        ListAdapter stores = list.getAdapter();
        // Every store row is built up front with a null convertView, giving a fresh view per
        // position, so callers can read text and click buttons without a ListView layout pass.
        View[] rows = new View[stores.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = stores.getView(i, null, list);
        }
        return rows;
    }

    private void click(View row, int id) {
        row.findViewById(id).performClick();
    }

    private void waitForStarted() throws InterruptedException {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call waits
        // for a newly started activity rather than matching the previous one.
        waitUntil(() -> (started = shadowOf(activity).getNextStartedActivity()) != null);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void postcodeProposesCitiesAndTheCityPickedListsTheStoresByDistanceToCallMailReachOrOrder() throws Exception {
        activity = Robolectric.buildActivity(LocateActivity.class).setup().get();
        // The prefix "690" yields exactly two proposals, 69002 before 69003.
        type("690");
        assertEquals(2, activity.citiesArrayAdapter.getCount());
        assertEquals("Lyon (69002)", activity.citiesArrayAdapter.getItem(0).getFullName());
        assertEquals("Lyon (69003)", activity.citiesArrayAdapter.getItem(1).getFullName());

        View[] rows = pickCity(0);
        // Three stores, in the order République, Part-Dieu, Villeurbanne.
        assertEquals(3, rows.length);
        assertEquals("Ange Lyon République", text(rows[0], R.id.bakeryName));
        assertEquals("Ange Lyon Part-Dieu", text(rows[1], R.id.bakeryName));
        assertEquals("Ange Villeurbanne", text(rows[2], R.id.bakeryName));
        // The second row hides its order area while the first row keeps its order-related buttons.
        assertEquals(View.GONE, rows[1].findViewById(R.id.bakery_layout_order).getVisibility());

        click(rows[0], R.id.bakery_action_call);
        waitForStarted();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:0478000001", started.getDataString());
        click(rows[0], R.id.bakery_action_email);
        waitForStarted();
        // The email button's started intent carries the mail intent inside EXTRA_INTENT, so the
        // recipient list is read from that inner intent.
        Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"lyon-republique@ange.example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        click(rows[0], R.id.bakery_action_go);
        waitForStarted();
        // The maps URL carries the route's start point as saddr and its end point as daddr, each
        // as a latitude,longitude pair.
        assertEquals("http://maps.google.com/maps?saddr=45.7485,4.827&daddr=45.7606,4.8357", started.getDataString());

        // The seed customer is logged in first, and the select button then leads to
        // WayOfConsumingActivity.
        loginSeedCustomer();
        click(rows[0], R.id.bakery_select_button);
        waitForStarted();
        assertEquals(WayOfConsumingActivity.class.getName(), started.getComponent().getClassName());
        // Selecting store 1 writes its id, its name, address id 101 and a one-line withdrawal
        // address into preferences, and makes it the current store with a minimum delivery amount
        // of 15.
        assertEquals(1, prefs().getLong("app_user_shop", 0));
        assertEquals("Ange Lyon République", prefs().getString("app_user_shop_name", null));
        assertEquals(101, prefs().getLong("app_user_shop_address_id", 0));
        assertEquals("45 rue de la République 69002 Lyon", prefs().getString("withdrawal_address", null));
        assertEquals(1, PrestashopStoresSharedRequest.getCurrentStore(activity).getId());
        assertEquals(15f, PrestashopStoresSharedRequest.getCurrentStore(activity).getMinDeliveryAmount(), 0f);
    }

    @Test
    public void orderHereAsksAGuestToLogInAndTakesACustomerToTheTakeAwayDateOfATakeAwayStoreWithANewCart() throws Exception {
        activity = Robolectric.buildActivity(LocateActivity.class).setup().get();
        // "Villeur" gives a first proposal whose nearest store is Villeurbanne, listed in row 0.
        type("Villeur");
        View[] rows = pickCity(0);
        assertEquals("Ange Villeurbanne", text(rows[0], R.id.bakeryName));

        // While no customer is logged in, the order button leads to LoginActivity.
        click(rows[0], R.id.bakery_action_order);
        waitForStarted();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());

        loginSeedCustomer();
        // A cart with id 1 at shop 1 is seeded so the second order tap can be checked against it:
        // after ordering at store 2, the stored shop is 2 and the cart id is back to 0.
        Cart.getInstance().setId(1);
        Cart.getInstance().setShop(new Shop(1));
        click(rows[0], R.id.bakery_action_order);
        waitForStarted();
        assertEquals(TakeAndLeaveActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, prefs().getLong("app_user_shop", 0));
        assertEquals(0, Cart.getInstance().getId());
    }

    @Test
    public void aCityThatMatchesNothingProposesNothing() throws Exception {
        activity = Robolectric.buildActivity(LocateActivity.class).setup().get();
        // type still waits for the token to rise above zero, so the lookup completes even with no
        // match; the bakery list then never receives an adapter.
        type("Paris");
        assertEquals(0, activity.citiesArrayAdapter.getCount());
        assertTrue(((ListView) activity.findViewById(R.id.listBakeries)).getAdapter() == null);
    }
}
