/*
 * Exercises the profile screen against the server. loadedProfile logs in the seed customer and
 * waits until the form shows the loaded first name. Each test then edits, deletes or changes the
 * password, and checks both the server's records and the saved preferences. Dialogs are driven
 * through messageOfLatestDialog and answer, which clicks a button and idles the main looper so the
 * next dialog or started activity exists before the next assertion. Deletion is a chain of
 * dialogs: confirm, an offer to delete the card, a result message, then logout to the login
 * screen.
 */
package com.quavovex.ecommerce.monange;

import static com.quavovex.ecommerce.monange.ScreenActions.nextStarted;
import static com.quavovex.ecommerce.monange.ScreenActions.pickSuggestion;
import static com.quavovex.ecommerce.monange.ScreenActions.tapText;
import static com.quavovex.ecommerce.monange.ScreenActions.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.activity.LoginActivity;
import com.quavovex.ecommerce.monange.activity.ProfileActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ProfileActivityTest extends AppTestBase {

    private ProfileActivity loadedProfile() throws Exception {
        loginSeedCustomer();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TextView firstname = profile.findViewById(R.id.profileFirstname);
        // Waiting for the first name ensures the customer has been fetched before any test types
        // over the fields.
        waitUntil(() -> firstname.getText().toString().equals("Marie"));
        return profile;
    }

    private static String messageOfLatestDialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs the work the click posted, so the next dialog is already the latest one when
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void changedFieldsAreSavedToTheCustomerTheAddressAndTheCardAndTheLoginFollowsTheEmail() throws Exception {
        ProfileActivity profile = loadedProfile();
        assertEquals("Dupont", ((TextView) profile.findViewById(R.id.profileLastname)).getText().toString());
        assertEquals("1400000001", ((TextView) profile.findViewById(R.id.profileLoyalty)).getText().toString());
        assertEquals("Lyon (69002)", ((TextView) profile.findViewById(R.id.profileZipCodeOrCity)).getText().toString());

        type(profile, R.id.profileFirstname, "Maria");
        type(profile, R.id.profileEmail, "maria.dupont@example.com");
        type(profile, R.id.profileMobilePhone, "0611111111");
        // A partial city fills suggestions asynchronously; picking the single one sets the
        // postcode 69100 checked on the saved address.
        type(profile, R.id.profileZipCodeOrCity, "Villeur");
        AutoCompleteTextView city = profile.findViewById(R.id.profileZipCodeOrCity);
        waitUntil(() -> city.getAdapter().getCount() == 1);
        pickSuggestion(profile, R.id.profileZipCodeOrCity, 0);
        profile.findViewById(R.id.profile_save).performClick();

        // The success message embeds the card number through a format string, so the expected text
        // is built the same way.
        String saved = String.format(profile.getString(R.string.success_profile_fidelity_msg), "1400000001");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && messageOfLatestDialog().equals(saved));
        // The customer, address and card are each checked on the first record of their list, so
        // all three must carry the edits; the stored login also follows the new email.
        Map<String, String> customer = server.list("customers").get(0);
        assertEquals("Maria", customer.get("firstname"));
        assertEquals("maria.dupont@example.com", customer.get("email"));
        Map<String, String> address = server.list("addresses").get(0);
        assertEquals("0611111111", address.get("phone_mobile"));
        assertEquals("69100", address.get("postcode"));
        Map<String, String> card = server.list("fidelity_cards").get(0);
        assertEquals("maria.dupont@example.com", card.get("email"));
        assertEquals("0611111111", card.get("mobile"));
        assertEquals("maria.dupont@example.com", prefs().getString(profile.getString(R.string.app_user_login), null));
        assertEquals("Bonjour Maria", ((TextView) profile.findViewById(R.id.sign_in_title)).getText().toString());
    }

    @Test
    public void deleteAsksThenDeletesTheAccountAndTheCardAndLogsOut() throws Exception {
        ProfileActivity profile = loadedProfile();
        // The first dialog only asks; the account is deactivated and marked deleted after the
        // positive answer.
        profile.findViewById(R.id.profile_delete).performClick();
        assertEquals(profile.getString(R.string.delete_profile_msg), messageOfLatestDialog());
        answer(DialogInterface.BUTTON_POSITIVE);

        waitUntil(() -> messageOfLatestDialog().equals(profile.getString(R.string.delete_profile_fidelity_msg)));
        Map<String, String> customer = server.list("customers").get(0);
        assertEquals("0", customer.get("active"));
        assertEquals("1", customer.get("deleted"));
        // Only the shape is checked: DELETED, a group of 8 digits and a group of 6, then the old
        // address; the digits themselves are not compared.
        assertTrue(customer.get("email"), customer.get("email").matches("DELETED-\\d{8}-\\d{6}-marie\\.dupont@example\\.com"));
        // Accepting the card offer marks the card deleted and shows a result naming the card
        // number; answering that result logs out.
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals("1", server.list("fidelity_cards").get(0).get("deleted"));
        assertEquals(String.format(profile.getString(R.string.success_delete_fidelity_msg), "1400000001"), messageOfLatestDialog());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(nextStarted(profile, LoginActivity.class).getBooleanExtra("forcelogout", false));
        assertFalse(prefs().contains(profile.getString(R.string.app_user_login)));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void decliningToDeleteTheCardKeepsItAndStillLogsOutOfTheDeletedAccount() throws Exception {
        ProfileActivity profile = loadedProfile();
        profile.findViewById(R.id.profile_delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> messageOfLatestDialog().equals(profile.getString(R.string.delete_profile_fidelity_msg)));
        // Declining leaves the card undeleted, but the logout still follows: the login screen gets
        // forcelogout and the stored login is removed.
        answer(DialogInterface.BUTTON_NEGATIVE);

        assertEquals("0", server.list("fidelity_cards").get(0).get("deleted"));
        assertTrue(nextStarted(profile, LoginActivity.class).getBooleanExtra("forcelogout", false));
        assertFalse(prefs().contains(profile.getString(R.string.app_user_login)));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void changePasswordRefusesAWrongOldPasswordThenChangesItOnTheServer() throws Exception {
        ProfileActivity profile = loadedProfile();
        // The hash is kept for comparison: a refused change must leave it equal, and an accepted
        // one must change it.
        String storedHash = server.list("customers").get(0).get("passwd");
        tapText(profile, R.string.change_password);
        // Idling lets the change-password dialog show before its fields are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView oldPassword = dialog.findViewById(R.id.changeOldPassword);
        oldPassword.setText("motdepasse9");
        ((TextView) dialog.findViewById(R.id.changeNewPassword)).setText("nouveaumotdepasse");
        ((TextView) dialog.findViewById(R.id.changeNewPasswordConfirm)).setText("nouveaumotdepasse");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A wrong old password sets an error on its field and leaves the dialog open, so the same
        // dialog is reused for the retry.
        waitUntil(() -> oldPassword.getError() != null);
        assertEquals(profile.getString(R.string.error_invalid_old_password), oldPassword.getError().toString());
        assertEquals(storedHash, server.list("customers").get(0).get("passwd"));

        oldPassword.setText("motdepasse1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog closes only once the change succeeds, and the new plain password is then
        // stored in preferences.
        waitUntil(() -> !dialog.isShowing());
        assertFalse(storedHash.equals(server.list("customers").get(0).get("passwd")));
        assertEquals("nouveaumotdepasse", prefs().getString(profile.getString(R.string.app_user_password), null));
    }
}
