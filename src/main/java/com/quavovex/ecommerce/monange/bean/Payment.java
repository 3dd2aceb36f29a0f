/*
 * Holds a payment result parsed from a web-service response map, exposing its order id, reference,
 * secure key and error state through read-only getters.
 */
package com.quavovex.ecommerce.monange.bean;

import java.util.HashMap;

public class Payment extends PrestashopEntity {

    // short description des champs
    public static String[] FIELDS = {"id_order", "id_module", "reference", "key"
            ,"error","error_msg"};
    public static final String PRESTASHOP_ENTITY_NAME = "payment";
    public static final String PRESTASHOP_SERVICE = "payments";
    private long orderId;
    private long moduleId;
    private String reference;
    private String secureKey;
    private String errorMsg;
    /**
     * Stays false unless the response carries an "error" key.
     */
    boolean error = false;

    public static Payment buildFromHashMap(HashMap<String, Object> data){
        Payment p = new Payment();

        if(data.containsKey("id_order"))
            p.orderId = Integer.parseInt((String)data.get("id_order"));
        if(data.containsKey("id_module"))
            p.moduleId = Integer.parseInt((String)data.get("id_module"));
        if(data.containsKey("reference"))
            p.reference = (String)data.get("reference");
        if(data.containsKey("key"))
            p.secureKey = (String) data.get("key");
        if(data.containsKey("error_msg"))
            p.errorMsg = (String) data.get("error_msg");
        if(data.containsKey("error"))
            p.error = data.get("error").equals("1");

        return p;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getReference() {
        return reference;
    }

    public String getSecureKey() {
        return secureKey;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean hasError() {
        return error;
    }
}
