/*
 * Reads the customer's cart from the remote shop's carts service and turns the reply into a Cart.
 * The constructor sets the service name, the entity name and three filters that the PrestashopRead
 * superclass uses for the request. When the request has finished, onPostExecute parses the XML,
 * attaches the ids given at construction to the cart, and then refreshes the cart button in the
 * action bar.
 */
package com.quavovex.ecommerce.monange.service.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.quavovex.ecommerce.monange.bean.Address;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.Customer;
import com.quavovex.ecommerce.monange.bean.Shop;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopRead;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopReadFilter;
import com.quavovex.ecommerce.util.UtilAnge;
import com.quavovex.ecommerce.util.UtilUiAnge;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class PrestashopCartRequest extends PrestashopRead {

    private String secureKey;
    private long idDeliveryAddress;
    private long idBillingAddress;
    private long idCustomer;
    private long idShop;
    private View mActionBarView;
    private SharedPreferences sharedPref;
    private Activity context;

    public PrestashopCartRequest(String url,  String apiKey, long idCustomer, String secureKey, long idShop, long idBillingAddress, long idDeliveryAddress, View actionBarView, SharedPreferences sharedPref) {
        super(url, true, apiKey, Cart.FIELDS);
        this.setServiceName("carts");
        this.setEntityName("cart");
        this.secureKey = secureKey;
        this.idDeliveryAddress = idDeliveryAddress;
        this.idBillingAddress = idBillingAddress;
        this.idCustomer = idCustomer;
        this.idShop = idShop;
        this.mActionBarView = actionBarView;
        this.sharedPref = sharedPref;
        // The action bar view's context must be an Activity, otherwise this cast throws
        // ClassCastException. When there is no view, the context stays null and the cart button is
        // never refreshed.
        this.context = mActionBarView == null?null:(Activity)actionBarView.getContext();

        // Together these filters restrict the read to carts that match this customer id, this shop
        // and this secure key.
        this.addFilter(new PrestashopReadFilter("secure_key", secureKey));
        this.addFilter(new PrestashopReadFilter("id_shop", String.valueOf(idShop)));
        this.addFilter(new PrestashopReadFilter("id_customer", String.valueOf(idCustomer)));
    }

    /**
     * Extract cart XML model
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void toCartBean(String xml) throws XmlPullParserException, IOException {
        HashMap<String, Object> cartFieldList = getFirstValuesList(xml);
        // A null field map means nothing is built and no exception is thrown.
        if(cartFieldList != null) {

            Cart cart = (Cart) Cart.buildFromHashMap(cartFieldList);

            // The constructor's ids are attached as beans built from the id alone, together with
            // the secure key used for the filter.
            cart.setAddressDelivery(new Address(idDeliveryAddress));
            cart.setAddressInvoice(new Address(idBillingAddress));
            cart.setCustomer(new Customer(idCustomer));
            cart.setShop(new Shop(idShop));
            cart.setSecureKey(secureKey);
        }
    }

    private void saveCartInMemory(String content){
        // Only content counted as non-empty is parsed. Otherwise the cart button keeps its current
        // state.
        if(UtilAnge.isNotEmpty(content) ){
            try{
                toCartBean(content);
                // The button is refreshed only after parsing succeeds, because a parse exception
                // skips straight to the log.
                if(mActionBarView != null && context != null) {
                    UtilUiAnge.updateCartButton(mActionBarView, sharedPref, context);
                }

            } catch(IOException e){
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            } catch (XmlPullParserException e){
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String content) {
        saveCartInMemory(content);
    }

    /**
     * Overridden with an empty body, so this request sets no default headers here.
     */
    @Override
    protected void setDefaultHeader() {
    }
}
