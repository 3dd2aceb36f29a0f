/*
 * Robolectric tests that drive the account screen through its links, its bakery search and its
 * post-registration welcome, checking what it shows, which activity it starts, what it leaves in
 * the shared preferences and what reaches the server's records. Each test first logs in the seed
 * customer, and values the app fills in later are polled with waitUntil.
 */
package com.quavovex.ecommerce.monange;

import static com.quavovex.ecommerce.monange.ScreenActions.nextStarted;
import static com.quavovex.ecommerce.monange.ScreenActions.pickSuggestion;
import static com.quavovex.ecommerce.monange.ScreenActions.tapText;
import static com.quavovex.ecommerce.monange.ScreenActions.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.activity.AccountActivity;
import com.quavovex.ecommerce.monange.activity.LoyaltyActivity;
import com.quavovex.ecommerce.monange.activity.MainActivity;
import com.quavovex.ecommerce.monange.activity.OrdersListActivity;
import com.quavovex.ecommerce.monange.activity.ProfileActivity;
import com.quavovex.ecommerce.monange.activity.SplashScreenActivity;
import com.quavovex.ecommerce.monange.bean.Store;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AccountActivityTest extends AppTestBase {

    /**
     * Reaches the account screen the way a user does, by tapping My account on the home screen;
     * the intent MainActivity started is replayed, so its extras reach the account activity.
     */
    private ActivityController<AccountActivity> accountFromHomeAccountButton() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapText(main, R.string.my_account);
        return Robolectric.buildActivity(AccountActivity.class, nextStarted(main, AccountActivity.class)).setup();
    }

    @Test
    public void greetsTheCustomerByTheNameLastSavedAndItsLinksOpenProfileOrdersLoyaltyCardAndLogOut() throws Exception {
        loginSeedCustomer();
        ActivityController<AccountActivity> shown = accountFromHomeAccountButton();
        AccountActivity account = shown.get();
        TextView welcome = account.findViewById(R.id.account_welcome);
        // The greeting is filled in after the screen appears, so it is polled until it shows the
        // seed customer's first name.
        waitUntil(() -> welcome.getText().toString().equals("Bonjour Marie"));
        assertEquals(View.GONE, account.findViewById(R.id.account_registered_message).getVisibility());

        tapText(account, R.string.my_profile);
        // Paused and stopped as the system would while the profile covers it, so that restart and
        // resume below run the callbacks through which the greeting must pick up the edited name.
        shown.pause().stop();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, nextStarted(account, ProfileActivity.class)).setup().get();
        TextView firstname = profile.findViewById(R.id.profileFirstname);
        waitUntil(() -> firstname.getText().toString().equals("Marie"));
        type(profile, R.id.profileFirstname, "Maria");
        profile.findViewById(R.id.profile_save).performClick();
        // The save counts only once the server's first customer record holds the new name, which
        // the greeting check below depends on.
        waitUntil(() -> server.list("customers").get(0).get("firstname").equals("Maria"));
        profile.doBack(null);
        shown.restart().resume();
        waitUntil(() -> welcome.getText().toString().equals("Bonjour Maria"));

        tapText(account, R.string.my_orders);
        // No new account activity is built, so each following tap still lands on the same screen.
        nextStarted(account, OrdersListActivity.class);
        tapText(account, R.string.my_loyalty_card);
        nextStarted(account, LoyaltyActivity.class);
        // Logging out must open the splash screen, finish the account and remove both the stored
        // login and the user id.
        tapText(account, R.string.account_logout);
        nextStarted(account, SplashScreenActivity.class);
        assertTrue(account.isFinishing());
        assertFalse(prefs().contains(account.getString(R.string.app_user_login)));
        assertFalse(prefs().contains(account.getString(R.string.app_user_id)));
    }

    @Test
    public void bakerySearchProposesActiveStoresAndStoresTheOneChosen() throws Exception {
        loginSeedCustomer();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        type(account, R.id.accountBakery, "690");
        AutoCompleteTextView bakery = account.findViewById(R.id.accountBakery);
        // Suggestions are fetched from the server, so the adapter count is polled until both
        // active stores are listed.
        waitUntil(() -> bakery.getAdapter().getCount() == 2);
        assertEquals("Ange Lyon Part-Dieu", ((Store) bakery.getAdapter().getItem(1)).getName());
        // Picking row 0 must store store id 1, its name and its address id 101, make it the
        // current store and show it as the delivery store.
        pickSuggestion(account, R.id.accountBakery, 0);

        assertEquals("Ange Lyon République", bakery.getText().toString());
        assertEquals(1L, prefs().getLong(account.getString(R.string.app_user_shop), 0));
        assertEquals("Ange Lyon République", prefs().getString(account.getString(R.string.app_user_shop_name), null));
        assertEquals(101L, prefs().getLong(account.getString(R.string.app_user_shop_address_id), 0));
        assertEquals("Ange Lyon République", PrestashopStoresSharedRequest.getCurrentStore(account).getName());
        assertEquals("Ange Lyon République", ((TextView) account.findViewById(R.id.deliveryStoreName)).getText().toString());
    }

    /**
     * The registered and registeredAndFid extras decide which welcome text fills the registration
     * message.
     */
    @Test
    public void registeringWelcomesTheNewCustomer() {
        loginSeedCustomer();
        AccountActivity registered = Robolectric.buildActivity(AccountActivity.class,
                new Intent().putExtra("registered", true)).setup().get();
        AccountActivity registeredAndFid = Robolectric.buildActivity(AccountActivity.class,
                new Intent().putExtra("registered", true).putExtra("registeredAndFid", true)).setup().get();

        assertEquals(registered.getString(R.string.registered_welcome),
                ((TextView) registered.findViewById(R.id.account_registered_message)).getText().toString());
        assertEquals(registered.getString(R.string.registered_fid_welcome),
                ((TextView) registeredAndFid.findViewById(R.id.account_registered_message)).getText().toString());
    }
}
