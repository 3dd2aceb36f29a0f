/*
 * Checks app start-up. startToHome builds the splash screen, waits until it starts MainActivity,
 * checks that intent and builds the home screen from it, then waits for the carousel adapter. Each
 * test sets a different condition before start: a newer server version, a saved customer and shop,
 * a forced location rationale, or a current store without a shop. It then checks what home shows
 * or starts. The private home method returns the application context used for preferences and
 * string lookups, not the home activity.
 */
package com.quavovex.ecommerce.monange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quavovex.ecommerce.monange.activity.MainActivity;
import com.quavovex.ecommerce.monange.activity.SplashScreenActivity;
import com.quavovex.ecommerce.monange.bean.AngeSlide;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.Store;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestBase {

    private MainActivity startToHome() throws Exception {
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the intent it polled, because
        // getNextStartedActivity removes it from the queue.
        waitUntil(() -> (next[0] = splash.getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        waitUntil(() -> ((ViewPager) home.findViewById(R.id.angeCarouselPager)).getAdapter() != null);
        return home;
    }

    @Test
    public void withoutCustomerTheSplashOpensHomeWithTheSlidesAndANewerVersionIsOffered() throws Exception {
        // With the server reporting version 3.30, home shows the update message, and the
        // empty-bakery layout is visible since no customer is logged in.
        server.setAppVersion("3.30");
        MainActivity home = startToHome();

        assertEquals(3, ((ViewPager) home.findViewById(R.id.angeCarouselPager)).getAdapter().getCount());
        assertEquals(android.view.View.VISIBLE, home.findViewById(R.id.emptyBakeryLayout).getVisibility());
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(home.getString(R.string.update_mon_ange), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void savedCustomerGetsCartAndBakeryBack() throws Exception {
        loginSeedCustomer();
        // Shop 1 is saved before start, so the splash restores cart 1 with its three products and
        // store 1.
        prefs().edit().putLong(home().getString(R.string.app_user_shop), 1L).commit();

        MainActivity home = startToHome();

        assertEquals(1L, Cart.getInstance().getId());
        assertEquals(3, Cart.getInstance().getProductsCount());
        assertEquals(1L, PrestashopStoresSharedRequest.getCurrentStore(home).getId());
        assertEquals("Ange Lyon République", ((TextView) home.findViewById(R.id.deliveryStoreName)).getText().toString());
    }

    @Test
    public void theLocationExplanationHoldsTheStartUntilItIsAnswered() throws Exception {
        // With the rationale forced, the splash shows its explanation and does not finish until it
        // is answered.
        shadowOf(home().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(explanation.isShowing());
        assertFalse(splash.isFinishing());

        explanation.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The default of true makes this fail unless false was actually written when the user
        // declined.
        assertFalse(prefs().getBoolean(home().getString(R.string.preference_location_key), true));
    }

    @Test
    public void homePanelOfABakeryWithoutShopSaysItTakesNoOrdersAndItsRouteStartsFromTheUser() throws Exception {
        // The store is built from a map with no shop, which puts up the availability panel.
        HashMap<String, Object> data = new HashMap<>();
        data.put("id", "7");
        data.put("name", "Ange Test");
        data.put("latitude", "45.7606");
        data.put("longitude", "4.8357");
        PrestashopStoresSharedRequest.setCurrentStore((Store) Store.buildFromHashMap(data), Robolectric.buildActivity(Activity.class).get());

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.availabilityLayout).getVisibility());
        home.findViewById(R.id.bakery_go_button).performClick();
        // Only the destination coordinates go into the maps link, so the route starts from
        // wherever the user is.
        assertEquals("http://maps.google.com/maps?daddr=45.7606,4.8357", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void aSlideWithANullImageIsReadWithoutOne() throws Exception {
        // A JSON null image must come out as null rather than as the text "null".
        assertNull(AngeSlide.buildFromJson(new JSONObject("{\"id\":\"7\",\"url\":null,\"image\":null}"), 0).getImage());
    }

    private android.content.Context home() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
