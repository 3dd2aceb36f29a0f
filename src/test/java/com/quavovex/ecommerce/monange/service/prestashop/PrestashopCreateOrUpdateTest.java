/*
 * Builds cart create-or-update requests without network access by overriding how the blank schema
 * is read. It checks the request type, the target URL and the XML produced from the cart. A cart
 * without an id gives a CREATE posted to the collection URL. A cart with an id gives an UPDATE to
 * its own URL.
 */
package com.quavovex.ecommerce.monange.service.prestashop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.PrestashopEntity;
import com.quavovex.ecommerce.monange.bean.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrestashopCreateOrUpdateTest {

    private static PrestashopCreateOrUpdate cartRequest(PrestashopEntity cart) {
        // The anonymous subclass fills xmlSchema from Cart.getBlankSchema() instead of fetching
        // it; with the true flag the URL uses https, as the asserted URLs show.
        PrestashopCreateOrUpdate request = new PrestashopCreateOrUpdate("localhost:1", true, "KEY", cart) {
            @Override
            protected void readBlankSchema() {
                xmlSchema = Cart.getBlankSchema();
            }
        };
        request.setServiceName("carts");
        // Called explicitly, because getPopulatedSchema() fills the schema that this call sets.
        request.readBlankSchema();
        return request;
    }

    @Test
    public void newCartFillsTheBlankSchemaAndItsRowsAndIsPosted() {
        Cart cart = Cart.getEmptyInstance();
        cart.setDeliveryMode(2);
        cart.setCartMessage("Sans sel & bien cuit");
        // Product 11 is added with quantity 2; product 12 is added without one and is expected as
        // quantity 1.
        cart.addProduct(new Product(11), 2);
        cart.addProduct(new Product(12));

        PrestashopCreateOrUpdate request = cartRequest(cart);
        String xml = request.getPopulatedSchema();

        assertEquals(PrestashopRequester.CREATE, request.requestType);
        assertEquals("https://localhost:1/api/carts", request.getBaseURL());
        // With no id set, the id element stays empty and the request is a CREATE.
        assertTrue(xml, xml.contains("<id></id>"));
        assertTrue(xml, xml.contains("<delivery_mode>2</delivery_mode>"));
        // The ampersand in the message is escaped as &amp; in the XML.
        assertTrue(xml, xml.contains("<cart_message>Sans sel &amp; bien cuit</cart_message>"));
        // Cart rows are joined with tab characters, which the expected strings must match exactly.
        assertTrue(xml, xml.contains("<cart_rows>\t<cart_row>\t<id_product>11</id_product>"));
        assertTrue(xml, xml.contains("<quantity>2</quantity>\t</cart_row>\t<cart_row>\t<id_product>12</id_product>"));
        assertTrue(xml, xml.contains("<quantity>1</quantity>\t</cart_row></cart_rows>"));
    }

    @Test
    public void savedCartIsPutToItsId() {
        Cart cart = Cart.getEmptyInstance();
        cart.setId(42);
        PrestashopCreateOrUpdate request = cartRequest(cart);

        assertEquals(PrestashopRequester.UPDATE, request.requestType);
        // The saved id 42 goes into both the URL path and the id element.
        assertEquals("https://localhost:1/api/carts/42", request.getBaseURL());
        assertTrue(request.getPopulatedSchema().contains("<id>42</id>"));
    }
}
