/*
 * Robolectric tests of the delivery address screen: customer 1 and store 1 are restored through
 * the splash screen, a place is handed to the Places fragment as if picked, and tapping next must
 * save the address on the server and open the delivery tour, or offer take-away when the place is
 * out of zone. Records are deleted on the server beforehand to reach the creation and failure
 * paths.
 */
package com.quavovex.ecommerce.monange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.quavovex.ecommerce.monange.activity.AddressActivity;
import com.quavovex.ecommerce.monange.activity.DeliveryTourActivity;
import com.quavovex.ecommerce.monange.activity.SplashScreenActivity;
import com.quavovex.ecommerce.monange.activity.TakeAndLeaveActivity;
import com.quavovex.ecommerce.monange.bean.Address;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.Customer;
import com.quavovex.ecommerce.monange.bean.PrestashopEntity;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopDelete;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AddressActivityTest extends AppTestBase {

    private AddressActivity activity;
    /**
     * A field because a lambda can assign fields but not local variables.
     */
    private Intent started;

    /** Customer 1 at store 1, restored by the splash screen on its way home, opens the address screen. */
    private void open() throws InterruptedException {
        loginSeedCustomer();
        // Store 1 is chosen before the splash screen runs, so the address screen opens for that
        // bakery.
        prefs().edit().putLong("app_user_shop", 1).commit();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash screen starting its next activity marks the end of restoring the customer;
        // only then is the address screen built.
        waitUntil(() -> shadowOf(splash).getNextStartedActivity() != null);
        activity = Robolectric.buildActivity(AddressActivity.class).setup().get();
        // The progress view hides once loading is done, so each test starts from a settled screen.
        waitUntil(() -> activity.findViewById(R.id.address_progress).getVisibility() == View.GONE);
    }

    /**
     * Feeds a built Place to the autocomplete fragment as if the user had chosen it; the name
     * serves as both id and name.
     */
    private void pick(String name, double latitude, double longitude, AddressComponent... components) {
        AutocompleteSupportFragment places = (AutocompleteSupportFragment) activity.getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);
        places.selectPlace(Place.builder().setId(name).setName(name).setLatLng(new LatLng(latitude, longitude))
                .setAddressComponents(AddressComponents.newInstance(Arrays.asList(components))).build());
    }

    private static AddressComponent component(String name, String type) {
        return new AddressComponent(name, Collections.singletonList(type));
    }

    private void pickRueMerciereAndTapNext() {
        pick("3 Rue Mercière", 45.7620, 4.8310, component("3", "street_number"), component("Rue Mercière", "route"),
                component("69002", "postal_code"), component("Lyon", "locality"));
        ((EditText) activity.findViewById(R.id.addressComplement)).setText("2e étage");
        activity.findViewById(R.id.addressNextStep).performClick();
    }

    private void pickRueMerciereAndGoOn() throws InterruptedException {
        pickRueMerciereAndTapNext();
        // The next started activity must be the delivery tour, showing the place was accepted and
        // saved.
        waitUntil(() -> (started = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(DeliveryTourActivity.class.getName(), started.getComponent().getClassName());
    }

    /**
     * Server records map field names to strings, so the id is compared as text; a missing id fails
     * the test.
     */
    private Map<String, String> serverAddress(long id) {
        for (Map<String, String> address : server.list("addresses")) {
            if (address.get("id").equals(String.valueOf(id))) {
                return address;
            }
        }
        throw new AssertionError("no address " + id);
    }

    @Test
    public void aPlaceInsideThePerimeterIsMarkedAndSavedAsTheCustomersAddressThenTheTourIsChosen() throws Exception {
        open();
        pickRueMerciereAndGoOn();

        // The one-element array receives the map from the callback, and the asserts read it at
        // once, so they rely on the callback having already run.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        // Marker 0 is the store, marker 1 the picked place; address 1, the customer's, now holds
        // the picked street, complement, postcode and city.
        assertEquals("Ange Lyon République", map[0].getMarkers().get(0).getTitle());
        assertEquals("3 Rue Mercière", map[0].getMarkers().get(1).getTitle());
        Map<String, String> saved = serverAddress(1);
        assertEquals("3 Rue Mercière", saved.get("address1"));
        assertEquals("2e étage", saved.get("address2"));
        assertEquals("69002", saved.get("postcode"));
        assertEquals("Lyon", saved.get("city"));
        assertEquals(1, Cart.getInstance().getAddressDelivery().getId());
    }

    @Test
    public void aPlaceOutsideThePerimeterOffersTakeAwayAtTheBakeryInstead() throws Exception {
        open();
        pick("Gratte-Ciel", 45.7719, 4.8902);
        activity.findViewById(R.id.addressNextStep).performClick();

        AlertDialog perimeter = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Hors zone de livraison", shadowOf(perimeter).getTitle().toString());
        perimeter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> (started = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(TakeAndLeaveActivity.class.getName(), started.getComponent().getClassName());
        // Accepting take-away sets delivery mode 2 and the store's address 101, and leaves the
        // customer's address 1 unchanged.
        assertEquals(2, Cart.getInstance().getDeliveryMode());
        assertEquals(101, Cart.getInstance().getAddressDelivery().getId());
        assertEquals("12 rue de la République", serverAddress(1).get("address1"));
    }

    /**
     * Deletes a record through the app's own delete request, with the URL and key from the
     * resources, then polls until the task finishes so the next step sees the change.
     */
    private void deleteOnServer(String service, PrestashopEntity entity) throws InterruptedException {
        PrestashopDelete delete = new PrestashopDelete(RuntimeEnvironment.getApplication().getString(R.string.prestashop_url), false,
                RuntimeEnvironment.getApplication().getString(R.string.prestashop_apikey), entity) {
        };
        delete.setServiceName(service);
        delete.execute("");
        waitUntil(() -> delete.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void aCustomerWithoutAddressGetsOneCreatedWhoseIdGoesToTheCart() throws Exception {
        // With address 1 gone, the screen must create one for customer 1 and put its new non-zero
        // id in the cart.
        deleteOnServer("addresses", new Address(1));
        open();
        pickRueMerciereAndGoOn();

        long created = Cart.getInstance().getAddressDelivery().getId();
        assertNotEquals(0, created);
        assertEquals("1", serverAddress(created).get("id_customer"));
        assertEquals("3 Rue Mercière", serverAddress(created).get("address1"));
    }

    @Test
    public void withoutItsCustomerTheAddressIsNotSavedAndTheScreenSaysSo() throws Exception {
        // The customer is removed before the screen opens, so the save is refused with the
        // modifying error toast and nothing is started.
        deleteOnServer("customers", new Customer(1L));
        open();
        pickRueMerciereAndTapNext();

        assertEquals(activity.getString(R.string.error_modifying_user), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aSaveThatFailedCanBeTriedAgain() throws Exception {
        open();
        // Removed after loading, so only the save fails; the test waits for the progress view to
        // hide before retrying.
        deleteOnServer("customers", new Customer(1L));
        pickRueMerciereAndTapNext();
        waitUntil(() -> activity.findViewById(R.id.address_progress).getVisibility() == View.GONE);

        // Once the server is reset, the same next button must succeed and open the delivery tour.
        server.reset();
        activity.findViewById(R.id.addressNextStep).performClick();
        waitUntil(() -> (started = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(DeliveryTourActivity.class.getName(), started.getComponent().getClassName());
    }
}
