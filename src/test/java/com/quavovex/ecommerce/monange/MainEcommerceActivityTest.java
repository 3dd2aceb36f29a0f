/*
 * Loads the category grid of MainEcommerceActivity for shop 1. It shows six categories and a
 * visible fetes card, and the thumbnails end up as files in the app's files directory. Tapping a
 * category starts ProductsActivity with the category parcelled as an extra. With no active network
 * a retry button shows, and once the network returns a click reloads the grid and hides the
 * unavailable panel. The Cart singleton holds a shop before each activity is built.
 */
package com.quavovex.ecommerce.monange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.activity.MainEcommerceActivity;
import com.quavovex.ecommerce.monange.activity.ProductsActivity;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.Category;
import com.quavovex.ecommerce.monange.bean.Shop;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainEcommerceActivityTest extends AppTestBase {

    @Test
    public void categoriesWithImagesAndTheFetesCardOpenTheirProducts() throws Exception {
        // The shop and delivery mode are put in the Cart singleton before the activity is built.
        Cart.getInstance().setShop(new Shop(1));
        Cart.getInstance().setDeliveryMode(2);
        MainEcommerceActivity activity = Robolectric.buildActivity(MainEcommerceActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.listCategories);
        // The test waits for children as well as the adapter, because getChildAt only returns
        // laid-out cells.
        waitUntil(() -> grid.getAdapter() != null && grid.getChildCount() > 0);

        assertEquals(6, grid.getAdapter().getCount());
        // The first cell, "Nos formules", is category 22, which matches the 22 in the thumbnail
        // file name and the id checked after the tap.
        assertEquals("Nos formules", ((TextView) grid.getChildAt(0).findViewById(R.id.action_list_product_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_category_fetes).getVisibility());
        // thumbnails come from the image server and are kept on disk
        assertTrue(new File(activity.getFilesDir(), "c_home_default_22_v1.png").exists());

        grid.getChildAt(0).findViewById(R.id.action_list_product).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(22, ((Category) started.getParcelableExtra("category")).getId());
    }

    @Test
    public void offlineShowsRetryWhichReloads() throws Exception {
        Cart.getInstance().setShop(new Shop(1));
        // The current network info is saved so it can be restored before the retry click.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With a null active network the activity shows its retry button instead of loading.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainEcommerceActivity activity = Robolectric.buildActivity(MainEcommerceActivity.class).setup().get();
        View retry = activity.findViewById(R.id.retry_connect_button);
        assertTrue(retry.isShown());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        retry.performClick();
        GridView grid = activity.findViewById(R.id.listCategories);
        waitUntil(() -> grid.getAdapter() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.unavailable_connection).getVisibility());
        assertEquals(6, grid.getAdapter().getCount());
    }
}
