package com.quavovex.ecommerce.monange;

import static com.quavovex.ecommerce.monange.ProductsActivityTest.open;
import static com.quavovex.ecommerce.monange.ProductsActivityTest.savedRow;
import static com.quavovex.ecommerce.monange.ProductsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.quavovex.ecommerce.monange.activity.CrossSellActivity;
import com.quavovex.ecommerce.monange.activity.ProductsActivity;
import com.quavovex.ecommerce.monange.bean.Cart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class CrossSellActivityTest extends AppTestBase {

    @Test
    public void theProductTheCartNamesIsOfferedAndAddedThenBackToTheProducts() throws Exception {
        // Opens the products screen through ProductsActivityTest's helper, which also gives the
        // controller used below to pause and resume it.
        ActivityController<ProductsActivity> controller = open(this, 1);
        ProductsActivity products = controller.get();
        View croissant = ProductsActivityTest.row(products, 0);
        // After this click the row's alternate name view reads Croissant.
        croissant.findViewById(R.id.product_background_right).performClick();
        assertEquals("Croissant", text(croissant, R.id.productNameAlt));
        croissant.findViewById(R.id.promoBlock1).performClick();
        // The cross-sell screen is started only after an asynchronous step, so the test waits for
        // the start request.
        waitUntil(() -> shadowOf(products).peekNextStartedActivityForResult() != null);
        IntentForResult offer = shadowOf(products).getNextStartedActivityForResult();
        assertEquals(CrossSellActivity.class.getName(), offer.intent.getComponent().getClassName());

        // Pausing the products screen matches it being covered by the cross-sell screen.
        controller.pause();
        CrossSellActivity crossSell = Robolectric.buildActivity(CrossSellActivity.class, offer.intent).setup().get();
        View screen = crossSell.findViewById(R.id.crossSell_productDetailsView);
        // The price is filled in once the offered product has loaded, so an empty price means it
        // has not loaded yet.
        waitUntil(() -> !text(screen, R.id.crossSell_product_action_price_1).isEmpty());
        assertEquals("Jus d'orange 25 cl", text(screen, R.id.crossSell_productDetailName));
        assertEquals("2,50€", text(screen, R.id.crossSell_product_action_price_1));
        assertTrue(screen.findViewById(R.id.crossSell_product_action_price_1).isShown());

        screen.findViewById(R.id.crossSell_product_no).performClick();
        crossSell.onBackPressed();
        waitUntil(crossSell::isFinishing);
        assertEquals("1", savedRow(server, 141).get("quantity"));
        assertEquals(2, Cart.getInstance().getProductsCount());
        // Hands the cross-sell result to the products screen, as the system would on return.
        // Resuming it then refreshes the cart count shown in the action bar.
        shadowOf(products).receiveResult(offer.intent, Activity.RESULT_OK, shadowOf(crossSell).getResultIntent());
        controller.resume();
        assertEquals("2", text(products.getSupportActionBar().getCustomView(), R.id.quantityInCart));
    }
}
