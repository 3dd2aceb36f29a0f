/*
 * Follows a logged-in customer from the order list, through one order's detail, to ordering it
 * again, and checks the empty-list case. The list shows two orders, newest first, and the detail
 * screen shows the order number, the pickup time, the totals, the loyalty discount and two product
 * lines. The same-order button fills the Cart singleton, and after the dialog's negative button
 * CartActivity is started. With a stored key that has no orders, the no-order panel shows, and its
 * button leads to MainEcommerceActivity.
 */
package com.quavovex.ecommerce.monange;

import static com.quavovex.ecommerce.monange.ScreenActions.nextStarted;
import static com.quavovex.ecommerce.monange.ScreenActions.tapText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.activity.CartActivity;
import com.quavovex.ecommerce.monange.activity.MainEcommerceActivity;
import com.quavovex.ecommerce.monange.activity.OrderDetailActivity;
import com.quavovex.ecommerce.monange.activity.OrdersListActivity;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.CartRow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class OrdersActivityTest extends AppTestBase {

    /**
     * Reads the text of a TextView found by id under the given view; rows and whole screens are
     * both passed in.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void ordersNewestFirstThenTheDetailAndTheSameOrderAgainInTheCart() throws Exception {
        loginSeedCustomer();
        OrdersListActivity orders = Robolectric.buildActivity(OrdersListActivity.class).setup().get();
        ListView list = orders.findViewById(R.id.listOrders);
        waitUntil(() -> list.getAdapter() != null);

        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        // A null convertView makes a fresh row for position 0, the newest order.
        View newest = adapter.getView(0, null, list);
        assertEquals("Commande OHSATSERP", text(newest, R.id.orderNumber));
        assertEquals("05/12/2025 12:15 - 2 produits", text(newest, R.id.orderProductCount));
        assertEquals("Commande XKBKNABJK", text(adapter.getView(1, null, list), R.id.orderNumber));

        newest.findViewById(R.id.orderViewButton).performClick();
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, nextStarted(orders, OrderDetailActivity.class)).setup().get();
        assertEquals("Commande OHSATSERP", text(detail.getWindow().getDecorView(), R.id.order_detail_title));
        assertEquals("Retrait le 05/12/2025 12:15", text(detail.getWindow().getDecorView(), R.id.orderDetailRetrait));
        View screen = detail.getWindow().getDecorView();
        // replaceAll("\\h", " ") turns any horizontal whitespace, including non-breaking spaces
        // before €, into plain spaces so the formatted text compares exactly.
        assertEquals("TOTAL 8,60 € 0,60 €", text(screen, R.id.orderDetailTotal).replaceAll("\\h", " "));
        // The two totals above differ by this 8,00 € loyalty line: 8,60 − 8,00 = 0,60.
        assertEquals("-8,00 €", text(screen, R.id.orderDetailLoyalty).replaceAll("\\h", " "));
        ListView rows = detail.findViewById(R.id.orderProductListView);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Formule Déjeuner", text(rows.getAdapter().getView(0, null, rows), R.id.productItemName));
        assertEquals("Croissant", text(rows.getAdapter().getView(1, null, rows), R.id.productItemName));

        tapText(detail, R.string.same_order_again);
        // After the tap the cart holds four rows although the detail lists two products, and the
        // first row is product 131.
        assertEquals(4, Cart.getInstance().getCartRows().size());
        CartRow first = Cart.getInstance().getCartRows().get(0);
        assertEquals(131, first.getProduct().getId());
        // The negative button is clicked, and idling the main looper runs its posted work before
        // CartActivity is expected.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        nextStarted(detail, CartActivity.class);
    }

    @Test
    public void noOrderShowsTheNoOrderPanelThatLeadsToTheShop() throws Exception {
        loginSeedCustomer();
        // This key has no orders on the server, which leads to the no-order panel.
        prefs().edit().putString("app_user_key", "aaaabbbbccccddddaaaabbbbccccdddd").commit();
        OrdersListActivity orders = Robolectric.buildActivity(OrdersListActivity.class).setup().get();
        View noOrder = orders.findViewById(R.id.noOrderLayout);
        // The panel appears only after the asynchronous load, so the test waits for it.
        waitUntil(() -> noOrder.getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, orders.findViewById(R.id.listOrders).getVisibility());
        orders.findViewById(R.id.passAnOrderButton).performClick();
        nextStarted(orders, MainEcommerceActivity.class);
    }
}
