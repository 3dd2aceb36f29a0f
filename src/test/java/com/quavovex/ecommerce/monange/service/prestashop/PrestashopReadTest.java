/*
 * Checks how reads build their URL and query string from display fields, filters, parameters,
 * sorts and a limit. It also checks that a reply is cached per read, and that a reply broken off
 * mid-stream raises an IOException. Every query ends with the source and Android release
 * parameters.
 */
package com.quavovex.ecommerce.monange.service.prestashop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.os.Build;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.bean.Store;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.SocketException;

import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.entity.InputStreamEntity;
import cz.msebera.android.httpclient.message.BasicHttpResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservice.ShopStandIn;

@RunWith(RobolectricTestRunner.class)
public class PrestashopReadTest {

    /**
     * Suffix expected at the end of every query, carrying the Android release of the running
     * platform.
     */
    private static final String SOURCE = "source=android&aversion=" + Build.VERSION.RELEASE;

    /**
     * An id above 0 builds a read of that single record; 0 or less builds a list read.
     */
    private static PrestashopRead read(String[] display, long id) {
        PrestashopRead read = id > 0 ? new PrestashopRead("localhost:1", true, "KEY", display, id) {
        } : new PrestashopRead("localhost:1", true, "KEY", display) {
        };
        read.setServiceName("stores");
        return read;
    }

    @Test
    public void listQueryHasDisplayFiltersParametersSortAndLimitInOrder() {
        PrestashopRead read = read(new String[]{"id", "name"}, 0);
        read.addFilter(new PrestashopReadFilter("active", "1"));
        PrestashopReadFilter startsWith = new PrestashopReadFilter("postcode", "69");
        startsWith.setStartWith(true);
        read.addFilter(startsWith);
        PrestashopReadFilter contains = new PrestashopReadFilter("name", "Lyon");
        contains.setFilterContains(true);
        read.addFilter(contains);
        PrestashopReadFilter endsWith = new PrestashopReadFilter("city", "anne");
        endsWith.setEndWith(true);
        read.addFilter(endsWith);
        read.addFilter(new PrestashopSubtableFilter("shop", "active", "1"));
        read.addParameter("id_shop", "2");
        read.addSort("date_add", true);
        read.addSort("name", false);
        read.setLimit(5);

        // Expected order is display, then filters in the order added, then parameters, sort and
        // limit. A plain filter gives =1, starts-with gives [69]%, contains gives %[Lyon]%,
        // ends-with gives %[anne], and a subtable filter nests the field name. A sort flag of true
        // gives _DESC and false gives _ASC.
        assertEquals("?display=[id,name]&filter[active]=1&filter[postcode]=[69]%&filter[name]=%[Lyon]%"
                + "&filter[city]=%[anne]&filter[shop][active]=1&id_shop=2&sort=[date_add_DESC,name_ASC]&limit=5&" + SOURCE,
                read.getQuery());
        assertEquals("https://localhost:1/api/stores", read.getBaseURL());
    }

    @Test
    public void fullDisplayOrNoFieldsAsksForAllFields() {
        PrestashopRead full = read(Store.FIELDS, 0);
        full.setFullDisplay(true);
        // Full display overrides the given field list, and a null field list also asks for every
        // field.
        assertEquals("?display=full&" + SOURCE, full.getQuery());
        assertEquals("?display=full&" + SOURCE, read(null, 0).getQuery());
    }

    @Test
    public void readByIdTakesTheIdInThePathAndNoDisplay() {
        PrestashopRead read = read(Store.FIELDS, 7);
        read.addParameter("secure_key", "abc");
        // A read by id puts the id in the path and leaves display out, while added parameters are
        // kept.
        assertEquals("?secure_key=abc&" + SOURCE, read.getQuery());
        assertEquals("https://localhost:1/api/stores/7", read.getBaseURL());
    }

    @Test
    public void devServersArePlainHttp() {
        // The constructor that takes a port builds a plain http URL with host and port; the
        // instance initializer sets the service name.
        assertEquals("http://dev-shop:8080/api/stores", new PrestashopRead("dev-shop", 8080, true, "KEY", null) {
            {
                setServiceName("stores");
            }
        }.getBaseURL());
    }

    @Test
    public void eachStoreReadKeepsItsOwnCachedReply() throws Exception {
        ShopStandIn.startShared();
        Context app = RuntimeEnvironment.getApplication();
        File cacheDir = app.getCacheDir();
        // Uses the server URL and key from the app's string resources, and shares one cache
        // directory with the second read.
        PrestashopRead first = new PrestashopRead(app.getString(R.string.prestashop_url), true, app.getString(R.string.prestashop_apikey), Store.FIELDS, 1) {
        };
        first.setServiceName("stores");
        first.setCachedDir(cacheDir);
        PrestashopRead second = new PrestashopRead(app.getString(R.string.prestashop_url), true, app.getString(R.string.prestashop_apikey), Store.FIELDS, 2) {
        };
        second.setCachedDir(cacheDir);

        String reply = first.read();
        // read() returns the reply and keeps the same text as its cached request.
        assertEquals(reply, first.getCachedRequest());
        // The second read has never been sent, so its cached request is empty instead of the first
        // read's reply.
        assertEquals("", second.getCachedRequest());
    }

    @Test
    public void aReplyCutOffWhileReadIsAnError() {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.addHeader("Date", "Fri, 18 Dec 2026 10:00:00 GMT");
        // SequenceInputStream serves the opening tags and then moves to a stream that throws
        // SocketException. This simulates a connection reset partway through the body.
        response.setEntity(new InputStreamEntity(new SequenceInputStream(new ByteArrayInputStream("<prestashop><stores>".getBytes()),
                new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new SocketException("Connection reset");
                    }
                })));
        // SocketException is an IOException, so the partial XML must surface as that exception
        // rather than as a parsed result.
        assertThrows(IOException.class, () -> read(null, 0).doReadXmlDataFromPrestashop(response));
    }
}
