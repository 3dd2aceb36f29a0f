/*
 * Feeds raw XML replies to PrestashopXmlService.getObjectsList and checks the list of maps it
 * returns. The service and entity names set before each test tell it which elements are records.
 * Only the asked tags are kept as plain values, and an "associations" element becomes nested lists
 * of maps. An error reply yields an empty list, while text that is not XML yields null.
 */
package com.quavovex.ecommerce.monange.service.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrestashopXmlServiceTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets a fresh service.
     */
    private final PrestashopXmlService service = new PrestashopXmlService();
    private static final String[] TAGS = {"id", "name", "price"};

    @Before
    public void names() {
        // "products" names the collection element and "product" each record inside it.
        service.setServiceName("products");
        service.setEntityName("product");
    }

    @Test
    public void listKeepsTheAskedTagsOfEachEntity() {
        List<HashMap<String, Object>> list = service.getObjectsList("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<prestashop><products>\n<product><id>1</id><name><language id=\"1\">Baguette</language></name>"
                + "<price>1.10</price><reference>B1</reference><empty></empty></product>\n"
                + "<product><id>2</id><name><language id=\"1\">Croissant</language></name><price></price></product>"
                + "<product>\n\t<id>3</id>\n\t<name>\n\t\t<language id=\"1\">Brioche</language>\n\t</name>\n</product>"
                + "</products></prestashop>", TAGS);

        assertEquals(3, list.size());
        assertEquals("1", list.get(0).get("id"));
        assertEquals("Baguette", list.get(0).get("name"));
        assertEquals("1.10", list.get(0).get("price"));
        // The first product also has reference and empty elements, but only the three asked tags
        // are kept.
        assertEquals(3, list.get(0).size());
        assertEquals("Croissant", list.get(1).get("name"));
        // An empty price element gives an empty string, not a missing key.
        assertEquals("", list.get(1).get("price"));
        // Whitespace and line breaks between elements do not stop the name being read from its
        // language child.
        assertEquals("Brioche", list.get(2).get("name"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void singleEntityWithItsAssociations() {
        List<HashMap<String, Object>> list = service.getObjectsList("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<prestashop><product><id>3</id><associations><images><image><id>31</id></image><image><id>32</id></image></images>"
                + "<product_promos><product_promo><quantity>3</quantity><price>2.50</price></product_promo></product_promos>"
                + "</associations></product></prestashop>", TAGS);

        // A lone product without a products wrapper still gives a one-element list.
        assertEquals(1, list.size());
        HashMap<String, List<HashMap<String, HashMap<String, String>>>> associations =
                (HashMap<String, List<HashMap<String, HashMap<String, String>>>>) list.get(0).get("associations");
        // Each association group maps to a list holding one map per child element, keyed by that
        // element's name; index 1 is the second image, with id 32.
        assertEquals("32", associations.get("images").get(1).get("image").get("id"));
        assertEquals("2.50", associations.get("product_promos").get(0).get("product_promo").get("price"));
    }

    @Test
    public void errorsAndBadXml() {
        // An errors reply gives an empty list, while a non-XML page gives null, so callers can
        // tell the two apart.
        assertTrue(service.getObjectsList("<?xml version=\"1.0\"?><prestashop><errors><error><code>1</code>"
                + "<message>x</message></error></errors></prestashop>", TAGS).isEmpty());
        assertNull(service.getObjectsList("Unable to retrieve web page. URL may be invalid.", TAGS));
    }
}
