/*
 * Checks the screen where the customer chooses delivery or take-away, after a seeded customer logs
 * in and a shop is saved in preferences. The screen shows the saved store name and withdrawal
 * address. The delivery button creates a cart on the server and then opens the address screen. The
 * take-away button changes the delivery mode of that same cart and then opens the date screen.
 */
package com.quavovex.ecommerce.monange;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.activity.AddressActivity;
import com.quavovex.ecommerce.monange.activity.TakeAndLeaveActivity;
import com.quavovex.ecommerce.monange.activity.WayOfConsumingActivity;
import com.quavovex.ecommerce.monange.bean.Cart;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WayOfConsumingActivityTest extends AppTestBase {

    /**
     * A field, because the lambdas passed to waitUntil cannot assign a local variable.
     */
    private Intent started;

    /**
     * Searches the server's "carts" list by comparing string ids, and fails the test with the id
     * if the cart is missing.
     */
    private Map<String, String> serverCart(long id) {
        for (Map<String, String> cart : server.list("carts")) {
            if (cart.get("id").equals(String.valueOf(id))) {
                return cart;
            }
        }
        throw new AssertionError("no cart " + id);
    }

    @Test
    public void deliveryCreatesTheCartThenAsksTheAddressAndTakeAwayChangesItsModeThenAsksTheDate() throws Exception {
        loginSeedCustomer();
        prefs().edit().putLong("app_user_shop", 1).putString("app_user_shop_name", "Ange Lyon République")
                .putLong("app_user_shop_address_id", 101).putString("withdrawal_address", "45 rue de la République 69002 Lyon").commit();
        WayOfConsumingActivity activity = Robolectric.buildActivity(WayOfConsumingActivity.class).setup().get();
        assertEquals("Ange Lyon République", ((TextView) activity.findViewById(R.id.deliveryStoreName)).getText().toString());
        assertEquals("45 rue de la République 69002 Lyon", ((TextView) activity.findViewById(R.id.deliveryStoreAddress)).getText().toString());

        activity.findViewById(R.id.bt_action_delivery).performClick();
        waitUntil(() -> (started = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(AddressActivity.class.getName(), started.getComponent().getClassName());
        long cartId = Cart.getInstance().getId();
        Map<String, String> cart = serverCart(cartId);
        // Delivery sets mode "3"; the customer id "1" comes from the seeded login and the shop id
        // "1" from the saved preference.
        assertEquals("3", cart.get("delivery_mode"));
        assertEquals("1", cart.get("id_customer"));
        assertEquals("1", cart.get("id_shop"));

        activity.findViewById(R.id.bt_action_takenleave).performClick();
        waitUntil(() -> (started = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(TakeAndLeaveActivity.class.getName(), started.getComponent().getClassName());
        // Take-away updates the cart created by the delivery click instead of creating a new one,
        // and its mode becomes "2".
        assertEquals(cartId, Cart.getInstance().getId());
        assertEquals("2", serverCart(cartId).get("delivery_mode"));
    }
}
