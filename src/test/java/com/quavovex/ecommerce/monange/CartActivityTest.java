package com.quavovex.ecommerce.monange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.activity.CartActivity;
import com.quavovex.ecommerce.monange.activity.MainEcommerceActivity;
import com.quavovex.ecommerce.monange.activity.PaymentActivity;
import com.quavovex.ecommerce.monange.activity.ProfileActivity;
import com.quavovex.ecommerce.monange.activity.TakeAndLeaveActivity;
import com.quavovex.ecommerce.monange.bean.Address;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.Customer;
import com.quavovex.ecommerce.monange.bean.Product;
import com.quavovex.ecommerce.monange.bean.Shop;
import com.quavovex.ecommerce.monange.bean.Store;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopReadFilter;
import com.quavovex.ecommerce.util.UtilAnge;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The cart screen against the webservice stand-in: sync and display, edits, loyalty bonus, pay checks. */
@Config(qualifiers = "h1200dp")
public class CartActivityTest extends AppTestBase {

    /**
     * Application context, used for resources, preferences and system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void cartIsSavedAndShownBackWithMenuTotalsDiscountFeesPointsAndInstruction() throws Exception {
        loginSeedCustomer();
        // Store 1 with mode 3, whose delivery address is the customer's own (see
        // chooseBakeryAndDate), tomorrow at 12:00.
        chooseBakeryAndDate(1, 3, daysFromNowAt(1, 12));
        Cart.getInstance().addProduct(new Product(101), 7);
        Cart.getInstance().addProduct(new Product(141), 1);
        Cart.getInstance().addProduct(new Product(1101), 1);

        CartActivity activity = openCart();

        assertEquals(List.of("Formule Petit-déjeuner 1", "Croissant 6", "Bûche pâtissière 6 parts 1"), shownRows(activity));
        Map<String, String> saved = savedCart();
        assertEquals("3", saved.get("delivery_mode"));
        assertEquals("7", server.associations("carts", Cart.getInstance().getId(), "cart_rows").get(0).get("quantity"));
        // The total shown includes the 3.50 shipping fee on top of 36.10.
        assertTrue(text(activity, R.id.cartTotal).endsWith(price(36.10f + 3.50f)));
        assertTrue(text(activity, R.id.cartDiscount).endsWith(price(1.80f)));
        assertTrue(text(activity, R.id.cartShippingFees).endsWith(price(3.50f)));
        // The points value and its label are two separate views, joined here with a space.
        assertEquals("33 points cumulés", text(activity, R.id.loyaltyCartPoint) + " " + text(activity, R.id.loyaltyPointText));
        assertEquals(saved.get("specialInstruction"), text(activity, R.id.specialOrderText));
        assertEquals("Ange Lyon République", text(activity, R.id.deliveryStoreName));

        // Removing the formula row and the croissant row leaves only the bûche, so after syncing
        // the order discount is 0 and its view is hidden.
        row(activity, "Formule Petit-déjeuner").findViewById(R.id.productCartTrash).performClick();
        row(activity, "Croissant").findViewById(R.id.productCartTrash).performClick();
        activity.findViewById(R.id.updateCart).performClick();
        waitUntilSynced(activity);
        assertEquals(0f, Cart.getInstance().getOrderDiscount(), 0f);
        assertFalse(activity.findViewById(R.id.cartDiscount).isShown());
    }

    @Test
    public void plusMinusAndBinChangeRowsUpdateSyncsThemAndEmptyingReturnsToTheCategories() throws Exception {
        loginSeedCustomer();
        // Store 2 with mode 2, which delivers to the store's own address.
        chooseBakeryAndDate(2, 2, daysFromNowAt(1, 12));
        Cart.getInstance().addProduct(new Product(101), 2);
        Cart.getInstance().addProduct(new Product(111), 2);
        Cart.getInstance().addProduct(new Product(102), 1);
        CartActivity activity = openCart();

        row(activity, "Croissant").findViewById(R.id.cartProductAddOne).performClick();
        row(activity, "Baguette tradition").findViewById(R.id.cartProductRemoveOne).performClick();
        row(activity, "Pain au chocolat").findViewById(R.id.productCartTrash).performClick();
        assertEquals(List.of("Croissant 3", "Baguette tradition 1"), shownRows(activity));
        // Pay stays hidden while edits are still unsynced and comes back once the update has been
        // synced.
        assertFalse(activity.findViewById(R.id.pay_my_order_button).isShown());

        activity.findViewById(R.id.updateCart).performClick();
        waitUntilSynced(activity);
        assertTrue(activity.findViewById(R.id.pay_my_order_button).isShown());
        assertEquals(Map.of("101", "3", "111", "1"), savedRows());

        activity.findViewById(R.id.emptyCart).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainEcommerceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(0, Cart.getInstance().getProductsCount());
        waitUntil(() -> savedRows().isEmpty());
    }

    @Test
    public void storedCardShowsTheServersBonusWhichGoesToPayment() throws Exception {
        loginSeedCustomer();
        chooseBakeryAndDate(2, 2, daysFromNowAt(1, 12));
        Cart.getInstance().addProduct(new Product(101), 2);
        CartActivity activity = openCart();

        // Seed customer 1 holds a qualified card with a 5 € bonus. The bonus checkbox starts
        // checked and the card-validation block is hidden.
        assertEquals("Utiliser ma cagnotte " + price(5f), text(activity, R.id.bonusText));
        assertTrue(((CheckBox) activity.findViewById(R.id.useMyBonus)).isChecked());
        assertFalse(activity.findViewById(R.id.loyalty_validate).isShown());

        Intent payment = pay(activity);
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertTrue(payment.getBooleanExtra("useFidelityBonus", false));
        assertEquals(5f, payment.getFloatExtra("loyaltyValue", 0f), 0f);
    }

    @Test
    public void cardNotYetQualifiedIsValidatedWithTheProfilesMobile() throws Exception {
        // Paul Martin with card 1400000002, which the seed leaves not qualified once it is
        // attached to him.
        loginPaulMartin(1400000002L);
        giveCardToPaulMartin(1400000002L);
        chooseBakeryAndDate(2, 2, daysFromNowAt(1, 12));
        Cart.getInstance().addProduct(new Product(101), 2);
        CartActivity activity = openCart();
        // An unqualified card shows the validation block and hides the bonus.
        assertTrue(activity.findViewById(R.id.loyalty_validate).isShown());
        assertFalse(activity.findViewById(R.id.bonusLayout).isShown());

        activity.findViewById(R.id.validate_card_button).performClick();
        assertEquals("Un code de validation va être envoyé au 0687654321.", shadowOf(latestDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(app.getString(R.string.success_validate_loyalty_msg), shadowOf(latestDialog()).getMessage().toString());
        assertTrue(activity.findViewById(R.id.bonusLayout).isShown());
        assertEquals("1", card(1400000002L).get("qualifiee"));
    }

    @Test
    public void withoutCardTheDialogsLeadToTheProfileOrAddTheCardProduct() throws Exception {
        // A card number of 0 means the customer has no loyalty card.
        loginPaulMartin(0);
        chooseBakeryAndDate(2, 2, daysFromNowAt(1, 12));
        Cart.getInstance().addProduct(new Product(101), 2);
        CartActivity activity = openCart();

        // Positive on both dialogs leads to the profile screen.
        activity.findViewById(R.id.button_loyalty).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Negative on the first dialog and then positive adds the card product, id 145, to the
        // cart and syncs it.
        activity.findViewById(R.id.button_loyalty).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntilSynced(activity);
        assertEquals(List.of("Croissant 2", "Carte de fidélité 1"), shownRows(activity));
        assertEquals(Map.of("101", "2", "145", "1"), savedRows());
    }

    @Test
    public void totalsUnderTheMinimumOrOverTheMaximumAreRefused() throws Exception {
        loginSeedCustomer();
        // Store 1 in mode 3 with a single croissant is refused with a 15 € minimum.
        chooseBakeryAndDate(1, 3, daysFromNowAt(3, 12));
        Cart.getInstance().addProduct(new Product(101), 1);
        assertEquals(app.getString(R.string.warn_price_incorrect_inf, 15f), refusal(openCart()));

        // Store 2 in mode 2 with only the card product is refused with a 0.50 € minimum. The cart
        // is cleared first so that no croissant is left in it.
        chooseBakeryAndDate(2, 2, daysFromNowAt(3, 12));
        Cart.getInstance().clear();
        Cart.getInstance().addProduct(Product.getFidelityCardProduct());
        assertEquals(app.getString(R.string.warn_price_incorrect_inf, 0.50f), refusal(openCart()));

        // Eleven bûches on top of the card go over the maximum.
        Cart.getInstance().addProduct(new Product(1101), 11);
        assertEquals(app.getString(R.string.warn_price_incorrect_supp), refusal(openCart()));
    }

    @Test
    public void unavailableProductsAreOfferedForRemoval() throws Exception {
        loginSeedCustomer();
        chooseBakeryAndDate(1, 3, daysFromNowAt(3, 12));
        // Products 112 and 1102 cannot be delivered to store 1 on that date; only 121 stays after
        // the removal offer is accepted.
        Cart.getInstance().addProduct(new Product(112), 1);
        Cart.getInstance().addProduct(new Product(1102), 1);
        Cart.getInstance().addProduct(new Product(121), 5);
        CartActivity activity = openCart();
        // Only the Pain de campagne row's label is checked here, but the later removal shows that
        // 1102 was also flagged.
        assertEquals(app.getString(R.string.product_undeliverable), text(row(activity, "Pain de campagne"), R.id.notAvailable));

        activity.findViewById(R.id.pay_my_order_button).performClick();
        assertEquals(app.getString(R.string.warn_unavailable_product), shadowOf(latestDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntilSynced(activity);
        assertEquals(List.of("Tarte aux fraises 5"), shownRows(activity));
        assertEquals(Map.of("121", "5"), savedRows());
    }

    @Test
    public void takeAwayTimesTheBakeryCannotServeGoBackToTheDateChoice() throws Exception {
        loginSeedCustomer();
        Cart.getInstance().addProduct(new Product(101), 2);
        // A time 5 minutes away and 23:00 tomorrow both send the user back to page 2 of the date
        // screen. The same cart is reused, and chooseBakeryAndDate replaces its date on each pass.
        Calendar tooClose = Calendar.getInstance();
        tooClose.add(Calendar.MINUTE, 5);
        for (Calendar date : new Calendar[] {tooClose, daysFromNowAt(1, 23)}) {
            chooseBakeryAndDate(2, 2, date);
            Intent back = pay(openCart());
            assertEquals(TakeAndLeaveActivity.class.getName(), back.getComponent().getClassName());
            assertEquals(2, back.getIntExtra("toPage", 0));
        }

        // A date 20 days ahead is past the bakery's planning. Its warning lets the user stay on
        // the cart (negative) or go back to the date choice (positive).
        chooseBakeryAndDate(2, 2, daysFromNowAt(20, 12));
        CartActivity activity = openCart();
        beyondThePlanning(activity, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.findViewById(R.id.productDetailsView).isShown());
        beyondThePlanning(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(TakeAndLeaveActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void payingOfflineKeepsTheCartShown() throws Exception {
        loginSeedCustomer();
        chooseBakeryAndDate(2, 2, daysFromNowAt(1, 12));
        Cart.getInstance().addProduct(new Product(101), 2);
        CartActivity activity = openCart();
        // Removing the active network makes the app see no connection, so pay neither leaves the
        // cart nor shows the progress view.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        activity.findViewById(R.id.pay_my_order_button).performClick();
        assertTrue(activity.findViewById(R.id.productDetailsView).isShown());
        assertFalse(activity.findViewById(R.id.search_product_progress).isShown());
    }

    // ---------------------------------------------------------------- helpers

    /** Presses pay for a date beyond the bakery's planning, then a button of the warning. */
    private void beyondThePlanning(CartActivity activity, int button) throws InterruptedException {
        // Clears the earlier dialogs so that the wait below only ends once this click's warning
        // has appeared.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.pay_my_order_button).performClick();
        waitUntil(() -> latestDialog() != null);
        assertEquals("Attention", shadowOf(latestDialog()).getTitle().toString());
        press(button);
    }

    private CartActivity openCart() throws InterruptedException {
        // Resets dialogs so that latestDialog cannot return one from an earlier opening of the
        // cart.
        ShadowAlertDialog.reset();
        // setup takes the activity through create, start and resume, which launches the cart sync.
        CartActivity activity = Robolectric.buildActivity(CartActivity.class).setup().get();
        waitUntilSynced(activity);
        return activity;
    }

    private void waitUntilSynced(CartActivity activity) throws InterruptedException {
        // Both conditions are needed: the task field is cleared and the progress view is hidden,
        // so the sync is over and its results are shown.
        waitUntil(() -> activity.mCartTask == null && !activity.findViewById(R.id.search_product_progress).isShown());
    }

    /** Presses pay and returns the screen it leads to. */
    private Intent pay(CartActivity activity) throws InterruptedException {
        activity.findViewById(R.id.pay_my_order_button).performClick();
        // peek leaves the intent in place, so get can take it afterwards.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Presses pay and returns the message that refuses it. */
    private String refusal(CartActivity activity) {
        activity.findViewById(R.id.pay_my_order_button).performClick();
        // No waiting here: the refusal is expected straight from the click, with no screen
        // started. getNextStartedActivity also consumes any intent left over.
        assertNull(shadowOf(activity).getNextStartedActivity());
        return shadowOf(latestDialog()).getMessage().toString();
    }

    private static void press(int button) {
        latestDialog().getButton(button).performClick();
        // Runs whatever the button click posted to the main looper before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The rows the list shows: name and quantity. */
    private static List<String> shownRows(CartActivity activity) {
        // Idling first lets pending adapter changes be laid out, so the children match the cart's
        // current content.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.listCartProducts);
        List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.productCartName) + " " + text(list.getChildAt(i), R.id.productCartQuantity));
        }
        return rows;
    }

    private static View row(CartActivity activity, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.listCartProducts);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.productCartName))) {
                return list.getChildAt(i);
            }
        }
        // The message lists the rows that are shown, so a failure shows what the list held.
        throw new AssertionError("no row " + name + " in " + shownRows(activity));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String price(float amount) {
        // Uses the app's own formatter, so expected amounts match the screen's format, such as
        // "2,50€".
        return UtilAnge.currencyFormatter.format(amount);
    }

    private Map<String, String> savedCart() {
        for (Map<String, String> cart : server.list("carts")) {
            if (String.valueOf(Cart.getInstance().getId()).equals(cart.get("id"))) {
                return cart;
            }
        }
        throw new AssertionError("cart not saved");
    }

    /** The saved cart's rows: product id to quantity. */
    private Map<String, String> savedRows() {
        Map<String, String> rows = new HashMap<>();
        // A product that appears in two rows would keep only its last quantity in this map.
        for (Map<String, String> row : server.associations("carts", Cart.getInstance().getId(), "cart_rows")) {
            rows.put(row.get("id_product"), row.get("quantity"));
        }
        return rows;
    }

    private Map<String, String> card(long number) {
        for (Map<String, String> card : server.list("fidelity_cards")) {
            if (String.valueOf(number).equals(card.get("id"))) {
                return card;
            }
        }
        throw new AssertionError("no card " + number);
    }

    /**
     * For example, daysFromNowAt(1, 12) gives tomorrow at 12:00:00.000 local time. add carries
     * over into the next month or year where needed.
     */
    static Calendar daysFromNowAt(int days, int hour) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, days);
        date.set(Calendar.HOUR_OF_DAY, hour);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date;
    }

    /** Customer 2 of the seed (Paul Martin) logged in, as the login task leaves it. */
    private void loginPaulMartin(long loyaltyCard) {
        // Same preference keys as loginSeedCustomer, for customer 2, with the card number given by
        // the caller.
        prefs().edit()
                .putString(app.getString(R.string.app_user_login), "paul.martin@example.com")
                .putString(app.getString(R.string.app_user_password), "motdepasse2")
                .putLong(app.getString(R.string.app_user_loyalty_card), loyaltyCard)
                .putString(app.getString(R.string.app_user_key), "fedcba9876543210fedcba9876543210")
                .putLong(app.getString(R.string.app_user_address_id), 2L)
                .putLong(app.getString(R.string.app_user_id), 2L)
                .commit();
        Cart.getInstance().setCustomer(new Customer(2L));
    }

    /**
     * The seed has no customer with a card that is not qualified: Paul Martin enters the seed's
     * card in his profile, which sends the customer's card number, then Fidelity op=update.
     */
    private void giveCardToPaulMartin(long card) throws Exception {
        // A PUT on the REST customers resource, using Basic auth with the API key as user name and
        // an empty password, hence the trailing ":".
        HttpURLConnection put = (HttpURLConnection) new URL("http://" + app.getString(R.string.prestashop_url) + "/api/customers/2").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((app.getString(R.string.prestashop_apikey) + ":").getBytes(StandardCharsets.UTF_8)));
        put.getOutputStream().write(("<prestashop><customer><id>2</id><loyalty_card_number>" + card + "</loyalty_card_number></customer></prestashop>").getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request, and it must succeed before the card update
        // is asked for.
        assertEquals(200, put.getResponseCode());
        HashMap<String, String> profile = new HashMap<>();
        profile.put("id_customer", "2");
        profile.put("token", "fedcba9876543210fedcba9876543210");
        // Sends the customer id and token so the shop picks up the new card number.
        UtilAnge.postJSONObjectFromURL("https://" + app.getString(R.string.prestashop_url) + "/index.php?controller=Fidelity&op=update&ajax=true", profile);
    }

    /** The bakery, the way of consuming and the date, as the locate, way-of-consuming and date screens leave them. */
    private void chooseBakeryAndDate(long storeId, int deliveryMode, Calendar date) throws Exception {
        // An anonymous subclass keeps the first store parsed from the response. onPostExecute runs
        // on the main looper, so waitUntil has to idle before store is set.
        var read = new PrestashopStoresSharedRequest(app.getString(R.string.prestashop_url), true, app.getString(R.string.prestashop_apikey), app.getCacheDir()) {
            Store store;

            @Override
            protected void onPostExecute(String xml) {
                store = (Store) Store.buildFromHashMap(getFieldValuesList(xml).get(0));
            }
        };
        // Filters on the store id, so the first parsed entry is the wanted bakery.
        read.addFilter(new PrestashopReadFilter("id", String.valueOf(storeId)));
        read.execute("");
        waitUntil(() -> read.store != null);
        // A throwaway activity serves as the context for setting the current store.
        PrestashopStoresSharedRequest.setCurrentStore(read.store, Robolectric.buildActivity(Activity.class).get());
        // deliveryDate is stored in milliseconds, and the withdrawal address is written as one
        // line.
        prefs().edit()
                .putLong(app.getString(R.string.app_user_shop), storeId)
                .putString(app.getString(R.string.app_user_shop_name), read.store.getName())
                .putLong(app.getString(R.string.app_user_shop_address_id), read.store.getAddress().getId())
                .putString("withdrawal_address", read.store.getFullAddressOneLine())
                .putLong("deliveryDate", date.getTimeInMillis())
                .commit();
        Cart cart = Cart.getInstance();
        Address customerAddress = new Address(prefs().getLong(app.getString(R.string.app_user_address_id), 0));
        cart.setShop(new Shop(storeId));
        cart.setDeliveryMode(deliveryMode);
        cart.setAddressInvoice(customerAddress);
        // Mode 3 delivers to the customer's address; every other mode uses the bakery's address.
        cart.setAddressDelivery(deliveryMode == 3 ? customerAddress : read.store.getAddress());
        // Falls back to an empty key if no customer is logged in.
        cart.setSecureKey(prefs().getString(app.getString(R.string.app_user_key), ""));
        cart.setDeliveryDate(date.getTime());
    }
}
