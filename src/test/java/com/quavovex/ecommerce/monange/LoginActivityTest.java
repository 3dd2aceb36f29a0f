/*
 * Exercises LoginActivity reached from the home screen's account button. A right password stores
 * the customer's login, password, ids, loyalty card and key in preferences and opens
 * AccountActivity. A wrong password shows the error, keeps the form and stores nothing. The
 * lost-password dialog copies the entered email into the login field and makes the server record a
 * new password-generation time for that customer, and a forcelogout extra clears the stored
 * profile. The ScreenActions helpers tap by string resource and pop the next started intent after
 * checking its target class.
 */
package com.quavovex.ecommerce.monange;

import static com.quavovex.ecommerce.monange.ScreenActions.nextStarted;
import static com.quavovex.ecommerce.monange.ScreenActions.tapText;
import static com.quavovex.ecommerce.monange.ScreenActions.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.activity.AccountActivity;
import com.quavovex.ecommerce.monange.activity.LoginActivity;
import com.quavovex.ecommerce.monange.activity.MainActivity;
import com.quavovex.ecommerce.monange.activity.RegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends AppTestBase {

    /**
     * Starting from MainActivity makes the login intent the one the account button really sends;
     * LoginActivity is then built from that intent.
     */
    private LoginActivity loginFromHomeAccountButton() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapText(main, R.string.my_account);
        return Robolectric.buildActivity(LoginActivity.class, nextStarted(main, LoginActivity.class)).setup().get();
    }

    @Test
    public void rightPasswordStoresTheCustomerAndOpensTheAccount() throws Exception {
        LoginActivity login = loginFromHomeAccountButton();
        type(login, R.id.email, "marie.dupont@example.com");
        type(login, R.id.password, "motdepasse1");
        login.findViewById(R.id.sign_in_button).performClick();

        // peek leaves the intent queued, so nextStarted can still pop it and check that it targets
        // AccountActivity.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        nextStarted(login, AccountActivity.class);
        // Preference keys are string resources, so they are read through getString, the same names
        // the activity writes.
        assertEquals("marie.dupont@example.com", prefs().getString(login.getString(R.string.app_user_login), null));
        assertEquals("motdepasse1", prefs().getString(login.getString(R.string.app_user_password), null));
        assertEquals(1L, prefs().getLong(login.getString(R.string.app_user_id), 0));
        assertEquals(1L, prefs().getLong(login.getString(R.string.app_user_address_id), 0));
        assertEquals(1400000001L, prefs().getLong(login.getString(R.string.app_user_loyalty_card), 0));
        assertEquals("0123456789abcdef0123456789abcdef", prefs().getString(login.getString(R.string.app_user_key), null));
    }

    @Test
    public void wrongPasswordShowsTheMessageAndStoresNothing() throws Exception {
        LoginActivity login = loginFromHomeAccountButton();
        type(login, R.id.email, "marie.dupont@example.com");
        type(login, R.id.password, "motdepasse2");
        login.findViewById(R.id.sign_in_button).performClick();

        TextView error = login.findViewById(R.id.login_error);
        // Login runs asynchronously, so the test waits for the error view before checking the
        // form, the started activities and the preferences.
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.error_incorrect_login_or_password), error.getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(prefs().contains(login.getString(R.string.app_user_login)));
        assertFalse(prefs().contains(login.getString(R.string.app_user_id)));
    }

    @Test
    public void lostPasswordSendsTheEmailToThePasswordControllerAndFillsTheLogin() throws Exception {
        LoginActivity login = loginFromHomeAccountButton();
        tapText(login, R.string.lost_password);
        // Idling the main looper lets the dialog opened by the tap be created before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.lostPasswordEmail)).setText("paul.martin@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The email reaches the login field as soon as the positive button is clicked; the server
        // update arrives later, hence the wait below.
        assertEquals("paul.martin@example.com", ((TextView) login.findViewById(R.id.email)).getText().toString());
        // Only the second customer record, the one whose email was entered, gets a non-empty
        // last_passwd_gen; the first keeps an empty value.
        waitUntil(() -> !server.list("customers").get(1).get("last_passwd_gen").isEmpty());
        assertEquals("", server.list("customers").get(0).get("last_passwd_gen"));
    }

    @Test
    public void forceLogoutClearsTheStoredProfileAndRegisterKeepsTheDestination() {
        // Logging in first gives forcelogout a stored profile to clear.
        loginSeedCustomer();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("forcelogout", true).putExtra("destination", "cart")).setup().get();

        assertFalse(prefs().contains(login.getString(R.string.app_user_login)));
        assertFalse(prefs().contains(login.getString(R.string.app_user_password)));
        assertFalse(prefs().contains(login.getString(R.string.app_user_id)));
        assertFalse(prefs().contains(login.getString(R.string.app_user_key)));

        // The destination extra "cart" from the login intent is passed on to RegisterActivity.
        tapText(login, R.string.no_account_register);
        assertEquals("cart", nextStarted(login, RegisterActivity.class).getStringExtra("destination"));
    }
}
