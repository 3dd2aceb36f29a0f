/*
 * Takes customer 1 from a filled cart at store 2 to the payment screen and beyond. The screen
 * shows the store and both totals, and paying saves the order comment on the server's cart and
 * opens PaylineActivity, whose answer sends the user back to the cart with a refused-payment
 * error. Pickup times the store does not serve send the user back to page 2 of
 * TakeAndLeaveActivity, and after server.reset() paying keeps the payment form on screen and
 * starts no activity. paymentFromTheCart sets up preferences, the current store and the Cart
 * singleton, then presses pay in CartActivity and returns the intent each PaymentActivity is built
 * from.
 */
package com.quavovex.ecommerce.monange;

import static com.quavovex.ecommerce.monange.CartActivityTest.daysFromNowAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.activity.CartActivity;
import com.quavovex.ecommerce.monange.activity.PaylineActivity;
import com.quavovex.ecommerce.monange.activity.PaymentActivity;
import com.quavovex.ecommerce.monange.activity.TakeAndLeaveActivity;
import com.quavovex.ecommerce.monange.bean.Address;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.Product;
import com.quavovex.ecommerce.monange.bean.Shop;
import com.quavovex.ecommerce.monange.bean.Store;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopReadFilter;
import com.quavovex.ecommerce.util.UtilAnge;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The payment screen, reached from the cart's pay button, against the webservice stand-in. */
public class PaymentActivityTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void storeAmountAndBonusAreShownTheCommentIsSavedAndTheBillingAnswersUnpaid() throws Exception {
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, paymentFromTheCart()).setup().get();
        assertEquals("Ange Villeurbanne", text(payment, R.id.deliveryStoreName));
        // The two totals differ by the 5.00 bonus: 11.70 − 5.00 = 6.70, both formatted as the app
        // formats prices.
        assertEquals("TOTAL " + price(11.70f) + " " + price(6.70f), text(payment, R.id.totalAmoutToPay));

        ((EditText) payment.findViewById(R.id.orderComment)).setText("Sans sucre glace");
        Intent payline = pay(payment);
        assertEquals(PaylineActivity.class.getName(), payline.getComponent().getClassName());
        // The comment typed before paying is found on the server's cart record matching the
        // singleton cart's id.
        assertEquals("Sans sucre glace", savedCart().get("cart_message"));

        Activity billing = Robolectric.buildActivity(PaylineActivity.class, payline).setup().get();
        // During setup PaylineActivity starts the cart intent and finishes, so the intent is
        // already queued.
        Intent back = shadowOf(billing).getNextStartedActivity();
        assertTrue(billing.isFinishing());
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, back).setup().get();
        assertTrue(cart.findViewById(R.id.cartError).isShown());
        // The error begins with the refused-payment text followed by " - " and further detail.
        assertTrue(text(cart, R.id.cartError).startsWith(app.getString(R.string.error_refused_payment) + " - "));
        assertEquals(3, server.list("orders").size());
    }

    @Test
    public void unservedTimesGoBackToTheDateChoiceAndTheFormComesBackWhenTheCartIsNotSaved() throws Exception {
        Intent fromTheCart = paymentFromTheCart();
        // Two unserved times are tried: five minutes from now, and tomorrow at 23:00.
        Calendar tooClose = Calendar.getInstance();
        tooClose.add(Calendar.MINUTE, 5);
        for (Calendar date : new Calendar[] {tooClose, daysFromNowAt(1, 23)}) {
            Cart.getInstance().setDeliveryDate(date.getTime());
            // A fresh PaymentActivity is built for each date from the same intent; the date is
            // read from the Cart singleton set just above.
            Intent back = pay(Robolectric.buildActivity(PaymentActivity.class, fromTheCart).setup().get());
            assertEquals(TakeAndLeaveActivity.class.getName(), back.getComponent().getClassName());
            assertEquals(2, back.getIntExtra("toPage", 0));
        }

        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, fromTheCart).setup().get();
        server.reset(); // the shop no longer knows this cart
        payment.findViewById(R.id.pay_my_order).performClick();
        waitUntil(() -> payment.findViewById(R.id.paymentForm).isShown());
        assertNull(shadowOf(payment).getNextStartedActivity());
    }

    /** Customer 1 (stored card, bonus 5.00) has three strawberry tarts for tomorrow noon at store 2 and presses pay in the cart. */
    private Intent paymentFromTheCart() throws Exception {
        loginSeedCustomer();
        // An anonymous subclass reads the store list with a filter on id 2 and keeps the first
        // parsed record in its store field, so the test can wait on that field.
        var read = new PrestashopStoresSharedRequest(app.getString(R.string.prestashop_url), true, app.getString(R.string.prestashop_apikey), app.getCacheDir()) {
            Store store;

            @Override
            protected void onPostExecute(String xml) {
                store = (Store) Store.buildFromHashMap(getFieldValuesList(xml).get(0));
            }
        };
        read.addFilter(new PrestashopReadFilter("id", "2"));
        read.execute("");
        // The request completes asynchronously, so the store field is polled until it is set.
        waitUntil(() -> read.store != null);
        // setCurrentStore is given a context from a bare built Activity that is never set up.
        PrestashopStoresSharedRequest.setCurrentStore(read.store, Robolectric.buildActivity(Activity.class).get());
        Calendar date = daysFromNowAt(1, 12);
        // These preferences hold the shop id, name and withdrawal address of store 2 plus the
        // pickup date in milliseconds, the same keys store selection writes.
        prefs().edit()
                .putLong(app.getString(R.string.app_user_shop), 2L)
                .putString(app.getString(R.string.app_user_shop_name), read.store.getName())
                .putString("withdrawal_address", read.store.getFullAddressOneLine())
                .putLong("deliveryDate", date.getTimeInMillis())
                .commit();
        // The Cart singleton gets shop 2, delivery mode 2, invoice address 1, the store's address
        // for delivery, the customer's key, the date and three of product 121.
        Cart cart = Cart.getInstance();
        cart.setShop(new Shop(2));
        cart.setDeliveryMode(2);
        cart.setAddressInvoice(new Address(1));
        cart.setAddressDelivery(read.store.getAddress());
        cart.setSecureKey("0123456789abcdef0123456789abcdef");
        cart.setDeliveryDate(date.getTime());
        cart.addProduct(new Product(121), 3);

        CartActivity activity = Robolectric.buildActivity(CartActivity.class).setup().get();
        // Pay is pressed only once the cart task is null and the progress indicator is hidden, so
        // it acts on a loaded cart.
        waitUntil(() -> activity.mCartTask == null && !activity.findViewById(R.id.search_product_progress).isShown());
        activity.findViewById(R.id.pay_my_order_button).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Clicks pay, waits until an activity is queued, then pops and returns that intent.
     */
    private Intent pay(PaymentActivity payment) throws InterruptedException {
        payment.findViewById(R.id.pay_my_order).performClick();
        waitUntil(() -> shadowOf(payment).peekNextStartedActivity() != null);
        return shadowOf(payment).getNextStartedActivity();
    }

    /**
     * Returns the server cart record whose id string equals the singleton cart's id, or throws
     * AssertionError so the test fails when no record matches.
     */
    private Map<String, String> savedCart() {
        for (Map<String, String> cart : server.list("carts")) {
            if (String.valueOf(Cart.getInstance().getId()).equals(cart.get("id"))) {
                return cart;
            }
        }
        throw new AssertionError("cart not saved");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Uses the app's currency formatter so the expected text has the same symbol, decimal comma
     * and spacing as the screen.
     */
    private static String price(float amount) {
        return UtilAnge.currencyFormatter.format(amount);
    }
}
