/*
 * Covers the registration screen. register builds it with the destination extra set to account,
 * and fillValidForm sets every required field, selects the city suggestion and ticks the consent
 * box. The city and bakery autocomplete fields load suggestions asynchronously, so each pick waits
 * until exactly one suggestion is listed. A successful submit creates a customer and an address,
 * stores the login, id and shop, and opens the account screen. Refused input marks fields, shows a
 * toast or an alert, and creates nothing.
 */
package com.quavovex.ecommerce.monange;

import static com.quavovex.ecommerce.monange.ScreenActions.nextStarted;
import static com.quavovex.ecommerce.monange.ScreenActions.pickSuggestion;
import static com.quavovex.ecommerce.monange.ScreenActions.tapText;
import static com.quavovex.ecommerce.monange.ScreenActions.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.activity.AccountActivity;
import com.quavovex.ecommerce.monange.activity.ConditionsActivity;
import com.quavovex.ecommerce.monange.activity.RegisterActivity;
import com.quavovex.ecommerce.monange.activity.ScannerActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends AppTestBase {

    private RegisterActivity register() {
        return Robolectric.buildActivity(RegisterActivity.class, new Intent().putExtra("destination", "account")).setup().get();
    }

    private void fillValidForm(RegisterActivity register, String email) throws Exception {
        // gender2 becomes id_gender 2 on the saved customer, as the first test checks.
        register.findViewById(R.id.gender2).performClick();
        type(register, R.id.registerFirstname, "Claire");
        type(register, R.id.registerLastname, "Bernard");
        // The birth date is typed as day/month/year and saved as year-month-day, so 03/02/1992
        // becomes 1992-02-03.
        type(register, R.id.registerBirth, "03/02/1992");
        type(register, R.id.registerMobilePhone, "0611223344");
        type(register, R.id.registerEmail, email);
        type(register, R.id.registerPassword, "secret123");
        type(register, R.id.registerConfirmPassword, "secret123");
        type(register, R.id.registerZipCodeOrCity, "Villeur");
        AutoCompleteTextView city = register.findViewById(R.id.registerZipCodeOrCity);
        waitUntil(() -> city.getAdapter().getCount() == 1);
        pickSuggestion(register, R.id.registerZipCodeOrCity, 0);
        register.findViewById(R.id.agreeRGPD).performClick();
    }

    @Test
    public void validFormCreatesTheCustomerAndTheAddressLogsInAndOpensTheAccount() throws Exception {
        RegisterActivity register = register();
        fillValidForm(register, "claire.bernard@example.com");
        // Typing 691 lists one bakery; picking it fills the field with its name, and that shop is
        // what ends up saved in preferences.
        type(register, R.id.registerBakery, "691");
        AutoCompleteTextView bakery = register.findViewById(R.id.registerBakery);
        waitUntil(() -> bakery.getAdapter().getCount() == 1);
        pickSuggestion(register, R.id.registerBakery, 0);
        assertEquals("Ange Villeurbanne", bakery.getText().toString());
        register.findViewById(R.id.register_button).performClick();

        waitUntil(() -> shadowOf(register).peekNextStartedActivity() != null);
        assertTrue(nextStarted(register, AccountActivity.class).getBooleanExtra("registered", false));
        List<Map<String, String>> customers = server.list("customers");
        // The new customer is the last one listed, since the server already holds others.
        Map<String, String> customer = customers.get(customers.size() - 1);
        assertEquals("claire.bernard@example.com", customer.get("email"));
        assertEquals("Claire", customer.get("firstname"));
        assertEquals("Bernard", customer.get("lastname"));
        assertEquals("2", customer.get("id_gender"));
        assertEquals("1992-02-03", customer.get("birthday"));
        List<Map<String, String>> addresses = server.list("addresses");
        Map<String, String> address = addresses.get(addresses.size() - 1);
        // The address is linked to the new customer's id, and the same id is stored as the user
        // id.
        assertEquals(customer.get("id"), address.get("id_customer"));
        assertEquals("69100", address.get("postcode"));
        assertEquals("Villeurbanne", address.get("city"));
        assertEquals("0611223344", address.get("phone_mobile"));
        assertEquals(customer.get("id"), String.valueOf(prefs().getLong(register.getString(R.string.app_user_id), 0)));
        assertEquals("claire.bernard@example.com", prefs().getString(register.getString(R.string.app_user_login), null));
        assertTrue(prefs().getString(register.getString(R.string.app_user_shop_obj), "").contains("Ange Villeurbanne"));
    }

    @Test
    public void emailAlreadyUsedShowsTheServersError() throws Exception {
        RegisterActivity register = register();
        fillValidForm(register, "marie.dupont@example.com");
        // The count is taken before submitting, so the test proves no customer was added when the
        // email is already in use.
        int customers = server.list("customers").size();
        register.findViewById(R.id.register_button).performClick();

        waitUntil(() -> ShadowToast.getLatestToast() != null);
        // The toast only has to contain the server's message, so extra text around it does not
        // fail the test.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Un compte existe déjà avec cette adresse e-mail."));
        assertEquals(customers, server.list("customers").size());
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void eachWrongFieldIsMarkedAndAMinorCannotJoinTheLoyaltyProgramme() throws Exception {
        RegisterActivity register = register();
        // With createFid ticked and only a short password, a short phone and a two-digit card
        // number typed, the submit must mark each of the ten fields in the loop below.
        register.findViewById(R.id.createFid).performClick();
        type(register, R.id.registerPassword, "court");
        type(register, R.id.registerMobilePhone, "06123");
        type(register, R.id.registerLoyalty, "12");
        register.findViewById(R.id.register_button).performClick();

        for (int field : new int[] {R.id.registerFirstname, R.id.registerLastname, R.id.registerMobilePhone, R.id.registerEmail,
                R.id.registerPassword, R.id.registerConfirmPassword, R.id.registerZipCodeOrCity, R.id.registerLoyalty, R.id.registerBirth, R.id.registerBakery}) {
            // The resource entry name is the assertion message, so a failure names the field left
            // without an error.
            assertNotNull(register.getResources().getResourceEntryName(field), ((TextView) register.findViewById(field)).getError());
        }

        fillValidForm(register, "claire.bernard@example.com");
        // Clearing the card and setting a 2015 birth date leaves the age as the only fault, so the
        // alert shows the birth error and the customer count stays at 2.
        type(register, R.id.registerLoyalty, "");
        type(register, R.id.registerBirth, "01/01/2015");
        type(register, R.id.registerBakery, "691");
        AutoCompleteTextView bakery = register.findViewById(R.id.registerBakery);
        waitUntil(() -> bakery.getAdapter().getCount() == 1);
        pickSuggestion(register, R.id.registerBakery, 0);
        register.findViewById(R.id.register_button).performClick();

        assertEquals(register.getString(R.string.error_birth_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, server.list("customers").size());
    }

    @Test
    public void cardNumberAndLastNameFillTheEmptyFields() {
        RegisterActivity register = register();
        type(register, R.id.registerLoyalty, "1400000002");
        type(register, R.id.registerLastname, "Moreau");
        // Moving focus from the last name to the email triggers the lookup by card number and last
        // name, which fills the first name, email and phone.
        register.findViewById(R.id.registerLastname).requestFocus();
        register.findViewById(R.id.registerEmail).requestFocus();

        assertEquals("Jean", ((TextView) register.findViewById(R.id.registerFirstname)).getText().toString());
        assertEquals("jean.moreau@example.com", ((TextView) register.findViewById(R.id.registerEmail)).getText().toString());
        assertEquals("0698765432", ((TextView) register.findViewById(R.id.registerMobilePhone)).getText().toString());
    }

    @Test
    public void termsAndScanOpenTheirScreensAndTheScannedCardLandsInTheCardField() {
        RegisterActivity register = register();
        register.findViewById(R.id.agreeRGPDContainer).performClick();
        // nextStarted both takes the conditions screen's start off the queue and checks its class.
        nextStarted(register, ConditionsActivity.class);

        tapText(register, R.string.scan_card);
        // The scanner is built from the intent the scan button started; the code typed there
        // appears in the card field once it finishes, as the last assertion checks.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, nextStarted(register, ScannerActivity.class)).setup().get();
        type(scanner, R.id.scannerCode, "1400000002");
        tapText(scanner, R.string.scanner_validate);

        assertTrue(scanner.isFinishing());
        assertEquals("1400000002", ((TextView) register.findViewById(R.id.registerLoyalty)).getText().toString());
    }
}
