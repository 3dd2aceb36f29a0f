/*
 * Opens ProductDetailsActivity the way ProductsActivity does, for a result, and checks the
 * product's name, description, prices, six-pack offer, ingredients, allergen icons and nutrition
 * values. It then runs LargePictureTask twice on the same picture and checks that the image view
 * still holds a bitmap. It picks the six-pack offer, goes back and hands the result to
 * ProductsActivity, which saves quantity 6 on the server and shows 6 in its action bar. Opened
 * offline, the details screen still finishes on back.
 */
package com.quavovex.ecommerce.monange;

import static com.quavovex.ecommerce.monange.ProductsActivityTest.open;
import static com.quavovex.ecommerce.monange.ProductsActivityTest.savedRow;
import static com.quavovex.ecommerce.monange.ProductsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.quavovex.ecommerce.monange.activity.ProductDetailsActivity;
import com.quavovex.ecommerce.monange.activity.ProductsActivity;
import com.quavovex.ecommerce.monange.bean.Product;
import com.quavovex.ecommerce.monange.service.common.LargePictureTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class ProductDetailsActivityTest extends AppTestBase {

    @Test
    public void detailsShowTheProductAndWhatIsAddedReachesTheCart() throws Exception {
        ProductsActivity products = open(this, 1).get();
        ProductsActivityTest.row(products, 0).findViewById(R.id.productDescContent).performClick();
        // The details screen is started for a result with PRODUCT_DETAIL_ACTIVITY_CODE, and the
        // same result is passed back to ProductsActivity later.
        IntentForResult forResult = shadowOf(products).getNextStartedActivityForResult();
        assertEquals(ProductsActivity.PRODUCT_DETAIL_ACTIVITY_CODE, forResult.requestCode);
        ProductDetailsActivity details = Robolectric.buildActivity(ProductDetailsActivity.class, forResult.intent).setup().get();
        View screen = details.findViewById(R.id.productDetailsView);
        ImageView image = details.findViewById(R.id.imageView);
        // The product and its picture load asynchronously, so the test waits for the visible
        // screen and a drawable together.
        waitUntil(() -> screen.getVisibility() == View.VISIBLE && image.getDrawable() != null);

        assertEquals("Croissant", text(screen, R.id.productDetailName));
        assertEquals("Pur beurre AOP Charentes-Poitou", text(screen, R.id.textViewDescription));
        assertEquals("1,10€", text(screen, R.id.product_header_price));
        // The offer reads six for 5,90 €, against a normal price of 6,60€, which is 6 × 1,10.
        assertEquals("6 pour 5,90 €", text(screen, R.id.product_action_desc_2));
        assertEquals("6,60€", text(screen, R.id.product_action_normalprice_2));
        assertEquals("5,90€", text(screen, R.id.product_action_price_2));
        assertTrue(text(screen, R.id.textViewIngredient).startsWith("Farine de blé"));
        // Allergen 7 is fully opaque and allergen 2 is dimmed to 0.3, checked within 0.01.
        assertEquals(1f, screen.findViewById(R.id.product_allergen_7).getAlpha(), 0f);
        assertEquals(0.3f, screen.findViewById(R.id.product_allergen_2).getAlpha(), 0.01f);
        assertTrue(screen.findViewById(R.id.nutriCol1).isShown());
        assertTrue(text(screen, R.id.nutriCol1).contains("Énergie"));
        assertTrue(text(screen, R.id.nutriCol2).contains("406 kcal"));

        // a large picture cached with its hash stays shown when the server sends the same one again
        String url = String.format(details.getString(R.string.prestashop_product_image_url_format), "localhost:18765", 101, 1011, "large_default");
        // Each run blocks on get() until the task is done, then idling the main looper runs the UI
        // work it posted; the second run receives the same picture as the first.
        for (int i = 0; i < 2; i++) {
            new LargePictureTask(details, image, new Product(101), details.getString(R.string.prestashop_apikey), "croissant_large", true)
                    .execute(url).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        // Clicking the offer price puts six in the cart at once.
        screen.findViewById(R.id.product_action_price_2).performClick();
        assertEquals("6", text(screen, R.id.quantityInCartProduct));
        // Back sets a result intent with reloadcart true.
        details.onBackPressed();
        assertTrue(shadowOf(details).getResultIntent().getBooleanExtra("reloadcart", false));
        // The two activities are built separately, so the result is handed to ProductsActivity by
        // hand through receiveResult.
        shadowOf(products).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        // The server save runs in the background, so the test waits for the saved row and for
        // saveSelectionTaskRunning to be false.
        waitUntil(() -> savedRow(server, 101) != null && !products.saveSelectionTaskRunning);
        assertEquals("6", savedRow(server, 101).get("quantity"));
        assertEquals("6", text(products.getSupportActionBar().getCustomView(), R.id.quantityInCart));
    }

    @Test
    public void openedOfflineBackStillLeaves() {
        Context app = RuntimeEnvironment.getApplication();
        // The active network is removed before the activity is built, so it opens without a
        // connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent intent = new Intent(app, ProductDetailsActivity.class).putExtra("product", new Product(101));
        ProductDetailsActivity details = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();

        details.onBackPressed();
        assertTrue(details.isFinishing());
    }
}
