/*
 * Drives the product list screen end to end under Robolectric. open logs in the seed customer,
 * writes the delivery date and shop into preferences and the Cart singleton, and sets a current
 * store. It then taps a category on the categories screen and builds ProductsActivity from the
 * intent that tap started. Tests read rows through row and text, and check what the server holds
 * through savedCart and savedRow, which scan its carts and their cart_rows. Saving finishes
 * asynchronously, so tests wait on saveSelectionTaskRunning and on the server's cart count before
 * asserting.
 */
package com.quavovex.ecommerce.monange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.activity.MainEcommerceActivity;
import com.quavovex.ecommerce.monange.activity.ProductsActivity;
import com.quavovex.ecommerce.monange.activity.TakeAndLeaveActivity;
import com.quavovex.ecommerce.monange.bean.Address;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.Shop;
import com.quavovex.ecommerce.monange.bean.Store;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import webservice.ShopStandIn;

public class ProductsActivityTest extends AppTestBase {

    /**
     * Customer 1 orders tomorrow at noon from store 2 (take-away), as the way and date screens
     * leave it; the category at this grid position (-1: the fêtes card) is opened from the
     * categories screen.
     */
    static ActivityController<ProductsActivity> open(AppTestBase test, int position) throws Exception {
        // Preferences and the Cart singleton are all filled before any activity is built, so the
        // categories screen starts with the chosen date and shop already in place.
        test.loginSeedCustomer();
        Calendar tomorrow = Calendar.getInstance();
        // Adding a day keeps the date in the future whatever day the test runs; only the hour is
        // set, so the minutes and seconds stay those of the current time.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 12);
        // commit writes synchronously, so the activities built below read these values.
        test.prefs().edit().putLong("deliveryDate", tomorrow.getTimeInMillis()).putLong("app_user_shop", 2).commit();
        Cart.getInstance().setShop(new Shop(2));
        Cart.getInstance().setAddressInvoice(new Address(1));
        Cart.getInstance().setAddressDelivery(new Address(102));
        Cart.getInstance().setSecureKey("0123456789abcdef0123456789abcdef");
        Cart.getInstance().setDeliveryMode(2);
        Cart.getInstance().setDeliveryDate(tomorrow.getTime());
        MainEcommerceActivity categories = Robolectric.buildActivity(MainEcommerceActivity.class).setup().get();
        Shop shop = new Shop(2);
        shop.setActive(true);
        Store store = new Store();
        store.setShop(shop);
        PrestashopStoresSharedRequest.setCurrentStore(store, categories);

        GridView grid = categories.findViewById(R.id.listCategories);
        // Waiting for both a grid child and the shown fêtes card means either branch of the click
        // below has a view to tap.
        test.waitUntil(() -> grid.getChildCount() > 0 && categories.findViewById(R.id.card_category_fetes).isShown());
        (position < 0 ? categories.findViewById(R.id.button_category_fetes)
                : grid.getChildAt(position).findViewById(R.id.action_list_product)).performClick();
        shadowOf(categories).getNextStartedActivityForResult();
        // setup runs create, start and resume, so the list starts loading at once; the intent
        // carries whichever category the click chose.
        ActivityController<ProductsActivity> products = Robolectric.buildActivity(ProductsActivity.class, shadowOf(categories).getNextStartedActivity()).setup();
        ListView list = products.get().findViewById(R.id.listProducts);
        // A non-null adapter marks the end of loading, and callers rely on rows being laid out
        // when open returns.
        test.waitUntil(() -> list.getAdapter() != null);
        return products;
    }

    /**
     * Uses getChildAt, so position counts laid-out children from the first visible row and gives
     * null past them.
     */
    static View row(ProductsActivity products, int position) {
        return ((ListView) products.findViewById(R.id.listProducts)).getChildAt(position);
    }

    /** The view's text; the JVM's French format puts no-break spaces where a device's regex drops them. */
    static String text(View parent, int id) {
        // For example, a price formatted as "1,20 €" with a narrow no-break space reads back as
        // "1,20€".
        return ((TextView) parent.findViewById(id)).getText().toString().replaceAll("[\u00a0\u202f]", "");
    }

    /** The newest cart of the stand-in, the one the app created. */
    static long savedCart(ShopStandIn server) {
        // Starting at 0 means no carts gives 0; ids are compared as parsed longs, so the largest
        // id wins, not the last one listed.
        long id = 0;
        for (Map<String, String> cart : server.list("carts")) {
            id = Math.max(id, Long.parseLong(cart.get("id")));
        }
        return id;
    }

    /**
     * Looks up the row of productId in the newest cart by comparing ids as strings, and returns
     * null when the product has no row there.
     */
    static Map<String, String> savedRow(ShopStandIn server, long productId) {
        long cartId = savedCart(server);
        for (Map<String, String> row : server.associations("carts", cartId, "cart_rows")) {
            if (String.valueOf(productId).equals(row.get("id_product"))) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void productsWithPriceAndImageAddToTheCartOnTheirPrice() throws Exception {
        // Grid position 2 opens the category whose first two products are checked here.
        ProductsActivity products = open(this, 2).get();
        View baguette = row(products, 0);
        assertEquals("Baguette tradition", text(baguette, R.id.productName));
        assertEquals("1,20€", text(baguette, R.id.productPrice));
        ImageView photo = row(products, 1).findViewById(R.id.productPhoto);
        assertEquals("Pain de campagne", text(row(products, 1), R.id.productName));
        // no image on the server: the default picture stays; the baguette's comes from the server
        assertEquals(R.drawable.ic_default_product_photo_c8d32d, shadowOf(photo.getDrawable()).getCreatedFromResId());
        // Only the baguette's drawable differs from the default resource id, which shows its
        // picture was replaced after loading.
        assertNotEquals(R.drawable.ic_default_product_photo_c8d32d, shadowOf(((ImageView) baguette.findViewById(R.id.productPhoto)).getDrawable()).getCreatedFromResId());

        // Tapping the right-hand background adds one unit of the product.
        baguette.findViewById(R.id.product_background_right).performClick();
        TextView count = products.getSupportActionBar().getCustomView().findViewById(R.id.quantityInCart);
        // More than one cart on the server means the app has created its own; the flag wait makes
        // the counts below read after saving ends.
        waitUntil(() -> server.list("carts").size() > 1 && !products.saveSelectionTaskRunning);
        assertEquals("1", count.getText().toString());
        // The server's quantity, the action bar count and the row's in-cart count must all reflect
        // the single tap.
        assertEquals("1", savedRow(server, 111).get("quantity"));
        assertEquals("1", text(row(products, 0), R.id.productQuantityInCart));
    }

    @Test
    public void anUnavailableProductOffersToChangeTheDate() throws Exception {
        // -1 opens the fêtes card, whose second product is not yet available on the chosen date.
        ProductsActivity products = open(this, -1).get();
        View galette = row(products, 1);
        assertEquals("Galette des rois 6 parts", text(galette, R.id.productName));
        assertTrue(text(galette, R.id.productDescription).startsWith("Disponible à partir du "));

        galette.findViewById(R.id.product_background_right).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the dialog leaves for the take-and-leave screen instead of adding the product,
        // which is why the cart is still empty afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(products).peekNextStartedActivity() != null);
        Intent started = shadowOf(products).getNextStartedActivity();
        assertEquals(TakeAndLeaveActivity.class.getName(), started.getComponent().getClassName());
        // The proposed date only has to lie after now; its exact value is not checked.
        assertTrue(started.getLongExtra("proposedDeliveryDate", 0) > Calendar.getInstance().getTimeInMillis());
        assertTrue(Cart.getInstance().getCartRows().isEmpty());
    }

    @Test
    public void subCategoriesSwitchTheList() throws Exception {
        // Position 3 opens a category that lists no products of its own, only subcategories, so
        // the list starts with a count of 0.
        ProductsActivity products = open(this, 3).get();
        GridView subCategories = products.findViewById(R.id.listSubCategories);
        assertEquals(0, ((ListView) products.findViewById(R.id.listProducts)).getAdapter().getCount());
        assertEquals("Gâteaux individuels", text(subCategories.getChildAt(1), R.id.action_list_product_text));

        // Tapping the second subcategory reloads the list; waiting for a count of 2 keeps the
        // assertions from reading the old, empty adapter.
        subCategories.getChildAt(1).findViewById(R.id.action_list_product).performClick();
        ListView list = products.findViewById(R.id.listProducts);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Éclair au chocolat", text(row(products, 0), R.id.productName));
        assertEquals("Flan pâtissier", text(row(products, 1), R.id.productName));
    }

    @Test
    public void aMenuIsComposedStepByStepThenLandsInTheCart() throws Exception {
        // Position 0 opens a menu category; its price is split into whole euros and the rest, so
        // 3,20 shows as "3" and ",20".
        ProductsActivity products = open(this, 0).get();
        View breakfast = row(products, 0);
        assertEquals("3", text(breakfast, R.id.menuPriceFirst));
        assertEquals(",20", text(breakfast, R.id.menuPrice));

        // Opening the menu detail puts the screen in menu mode, listing the three choices of the
        // first step.
        breakfast.findViewById(R.id.menuDetail).performClick();
        ListView list = products.findViewById(R.id.listProducts);
        waitUntil(() -> products.isMenu() && list.getAdapter().getCount() == 3 && !products.saveSelectionTaskRunning);
        assertEquals("Croissant", text(row(products, 0), R.id.productName));
        // Choosing the croissant moves on to step 2, which lists one product, while the pager
        // shows the choice made so far.
        row(products, 0).findViewById(R.id.productDetail).performClick();

        waitUntil(() -> list.getAdapter().getCount() == 1 && !products.saveSelectionTaskRunning);
        assertEquals("Formule Petit-déjeuner, étape 2 sur 2 : Un jus d'orange", text(products.getWindow().getDecorView(), R.id.menuStep));
        assertEquals("Croissant", text(products.findViewById(R.id.menuProductsPager), R.id.product_menu_text));
        // Choosing in the last step ends the menu: the screen leaves menu mode, the server cart
        // gets a cart_menus entry for menu 1, and the cart counts both chosen products.
        row(products, 0).findViewById(R.id.productDetail).performClick();

        waitUntil(() -> server.list("carts").size() > 1 && !products.saveSelectionTaskRunning);
        assertEquals(false, products.isMenu());
        assertEquals("1", server.associations("carts", savedCart(server), "cart_menus").get(0).get("id_menu"));
        assertEquals(2, Cart.getInstance().getProductsCount());
    }

    @Test
    public void aCartThatCannotBeSavedChecksTheLoginAndGoesBackToTheCategories() throws Exception {
        ProductsActivity products = open(this, 2).get();
        // With cart id 999 the save fails, so the screen finishes and starts the categories
        // screen.
        Cart.getInstance().setId(999);
        row(products, 0).findViewById(R.id.product_background_right).performClick();
        waitUntil(products::isFinishing);
        Intent started = shadowOf(products).getNextStartedActivity();
        assertEquals(MainEcommerceActivity.class.getName(), started.getComponent().getClassName());
    }
}
