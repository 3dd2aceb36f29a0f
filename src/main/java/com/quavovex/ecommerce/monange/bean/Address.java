/*
 * Address models a customer's postal address for the shop web service and flattens it into
 * name/value pairs for upload. Setters fill the address lines, phones, coordinates and a City
 * object holding postcode and city name, and getPopulatePrestashopEntity reads these together with
 * the attached Customer's id and names. Two helpers format the address lines for display, and the
 * Parcelable members carry only the id.
 */
package com.quavovex.ecommerce.monange.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.quavovex.ecommerce.util.UtilAnge;

import java.util.List;

public class Address extends PrestashopEntity implements Parcelable {

    public static final String PRESTASHOP_ENTITY_NAME = "address";
    public static final String PRESTASHOP_SERVICE = "addresses";
    /**
     * Sent under the "alias" key for every address, whatever its content.
     */
    private static final String alias = "Adresse principale";

    /**
     * Written as id_country on every upload; no setter changes it.
     */
    private static final int COUNTRY_FRANCE = 8;

    private Customer customer;
    private City city;
    private String address1;
    private String address2;
    private String phone;
    private String phoneMobile;
    private String other;
    private boolean active;
    private double latitude;
    private double longitude;

    public Address(long id) {
        city = new City();
        this.id = id;
    }

    public Address() {
        city = new City();
    }

    public void setPhoneMobile(String phoneMobile) {
        this.phoneMobile = phoneMobile;
    }

    /**
     * Replacing the City discards any postcode or name set earlier through setPostcode or
     * setCityName.
     */
    public void setCity(City city) {
        this.city = city;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    /**
     * A customer must be set first, since its id and names are read here and a null customer
     * throws NullPointerException. The id pair is added only when id is positive, so an Address
     * from the no-argument constructor goes out without one. Booleans become "1" or "0" and
     * coordinates their decimal text, e.g. latitude 48.85 gives "48.85" and an unset one "0.0".
     */
    @Override
    public List<Pair<String, Object>> getPopulatePrestashopEntity() {
        List<Pair<String, Object>> pairs = super.getPopulatePrestashopEntity();
        if(id > 0) {
            pairs.add(new Pair<String, Object>("id", String.valueOf(id)));
        }
        pairs.add(new Pair<String, Object>("id_country", String.valueOf(COUNTRY_FRANCE)));
        pairs.add(new Pair<String, Object>("id_customer", String.valueOf(customer.getId())));
        pairs.add(new Pair<String, Object>("alias", alias));
        pairs.add(new Pair<String, Object>("lastname", customer.getLastname()));
        pairs.add(new Pair<String, Object>("firstname", customer.getFirstname()));
        pairs.add(new Pair<String, Object>("address1", address1));
        pairs.add(new Pair<String, Object>("address2", address2));
        pairs.add(new Pair<String, Object>("postcode", city.getPostcode()));
        pairs.add(new Pair<String, Object>("city", city.getName()));
        pairs.add(new Pair<String, Object>("other", other));
        pairs.add(new Pair<String, Object>("phone_mobile", phoneMobile));
        pairs.add(new Pair<String, Object>("active", active ? "1" : "0"));
        pairs.add(new Pair<String, Object>("latitude", String.valueOf(latitude)));
        pairs.add(new Pair<String, Object>("longitude", String.valueOf(longitude)));
        return pairs;
    }

    /**
     * Puts address2 on its own line only when UtilAnge.isNotEmpty accepts it: "3 Main St" with
     * "Apt 2" gives "3 Main St\nApt 2", and with an empty address2 just "3 Main St".
     */
    public String getFullAddress() {
        return address1 + (UtilAnge.isNotEmpty(address2) ? "\n" + address2 : "");
    }

    /**
     * Same rule with a hyphen in place of the line break, giving "3 Main St-Apt 2".
     */
    public String getFullAddressOneLine() {
        return address1 + (UtilAnge.isNotEmpty(address2) ? "-" + address2 : "");
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    /**
     * Writes into the current City object, so a later setCity call replaces this value.
     */
    public void setPostcode(String postcode) {
        city.setPostcode(postcode);
    }

    public void setCityName(String cityName) {
        city.setName(cityName);
    }

    public void setOther(String other) {
        this.other = other;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoneMobile() {
        return phoneMobile;
    }

    public String getCityAndPostCode() {
        return city.getCityAndPostCode();
    }

    public City getCity() {
        return city;
    }

    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    /**
     * Reads back only the id written by writeToParcel; other fields, city included, keep their
     * Java defaults.
     */
    public Address(Parcel in) {
        id = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
    }

    /**
     * Every address tag is present but empty, including tags such as id_state, company and dni
     * that getPopulatePrestashopEntity never sets.
     */
    public static String getBlankSchema() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><prestashop xmlns:xlink=\"http://www.w3.org/1999/xlink\"><address>" +
                "<id></id>" +
                "<id_customer></id_customer>" +
                "<id_manufacturer></id_manufacturer>" +
                "<id_supplier></id_supplier>" +
                "<id_warehouse></id_warehouse>" +
                "<id_country></id_country>" +
                "<id_state></id_state>" +
                "<alias></alias>" +
                "<company></company>" +
                "<lastname></lastname>" +
                "<firstname></firstname>" +
                "<vat_number></vat_number>" +
                "<address1></address1>" +
                "<address2></address2>" +
                "<postcode></postcode>" +
                "<city></city>" +
                "<other></other>" +
                "<latitude></latitude>" +
                "<longitude></longitude>" +
                "<phone></phone>" +
                "<phone_mobile></phone_mobile>" +
                "<dni></dni>" +
                "<deleted></deleted>" +
                "<date_add></date_add>" +
                "<date_upd></date_upd>" +
                "</address></prestashop>";
    }
}
