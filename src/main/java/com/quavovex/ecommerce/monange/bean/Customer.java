/*
 * Holds a shop customer record and converts it to and from the web service's formats.
 * buildFromHashMap reads a parsed response map into a new instance, getPopulatePrestashopEntity
 * turns an instance back into an ordered list of name/value pairs to post, and getBlankSchema
 * supplies an empty XML document for the same resource. Flags are read as true only for the string
 * "1" and written as "1" or "0". setDeleting changes what getPopulatePrestashopEntity emits, so it
 * has to be called first. Parcelling carries only the id, the two names and the loyalty card
 * number.
 */
package com.quavovex.ecommerce.monange.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.quavovex.ecommerce.util.UtilAnge;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class Customer extends PrestashopEntity implements Parcelable {
    /**
     * Starting value of idDefaultGroup, which is posted as id_default_group.
     */
    public static final int DEFAULT_GROUP_CLIENT = 3;
    /**
     * Field names in wire form, with bracketed addresses[...] names for the nested address values.
     */
    public static final String[] FIELDS = {"id", "loyalty_card_number", "email", "passwd", "lastname", "firstname", "passwd", "secure_key", "birthday", "id_gender", "id_shop", "active", "allow_mail_contact", "allow_mobile_contact", "rgpd_agreement", "addresses[id_address_delivery]", "addresses[postcode]", "addresses[city]", "addresses[phone_mobile]"};
    /**
     * Rebuilds instances through the Parcel constructor, so every other field comes back at its
     * declared default.
     */
    public static final Creator<Customer> CREATOR = new Creator<Customer>() {
        @Override
        public Customer createFromParcel(Parcel in) {
            return new Customer(in);
        }

        @Override
        public Customer[] newArray(int size) {
            return new Customer[size];
        }
    };

    public static final String PRESTASHOP_ENTITY_NAME = "customer";
    public static final String PRESTASHOP_SERVICE = "customers";

    @Getter
    private String lastname;
    @Getter
    @Setter
    private String firstname;
    /**
     * These fields have no setters here, so every instance posts these initial values; the
     * booleans go out as "1" or "0".
     */
    private int idLang = 1;
    private boolean newsletter = true;
    private boolean optin = true;
    private String website = "";
    private String company = "";
    private String siret = "";
    private String ape = "";
    private boolean active = true;
    private int idDefaultGroup = DEFAULT_GROUP_CLIENT;
    @Setter
    @Getter
    private Address address;
    @Setter
    @Getter
    private boolean allowMail = false;
    @Setter
    @Getter
    private boolean allowMobile = false;
    @Setter
    @Getter
    private boolean agreeGDPR = false;
    @Setter
    @Getter
    private int gender = 0;
    /**
     * When true, getPopulatePrestashopEntity emits a soft-delete payload instead of the normal
     * email.
     */
    private boolean isDeleting = false;

    public static final int MONSIEUR = 1;
    public static final int MADAME = 2;

    private Date birthday;
    private String passwd;
    private String secureKey;
    private Shop shop;
    private String email;
    @Setter
    @Getter
    private long loyaltyCardNumber;


    public Customer() {
    }

    public Customer(long id) {
        this.id = id;
    }

    /**
     * Must read in the same order writeToParcel writes: id, firstname, lastname, loyalty card
     * number.
     */
    public Customer(Parcel in) {
        this.id = in.readLong();
        this.firstname = in.readString();
        this.lastname = in.readString();
        this.loyaltyCardNumber = in.readLong();
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }


    public String getSecureKey() {
        return secureKey;
    }


    public void setEmail(String email) {
        this.email = email;
    }

    public Shop getShop() {
        return shop;
    }

    public String getEmail() {
        return email;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }


    /**
     * Each key is copied only if present, so absent keys leave the defaults of the no-arg
     * constructor. Values are cast to String, and numeric ones are parsed with no guard, so a
     * non-numeric id, id_gender or id_shop throws out of the method.
     */
    public static PrestashopEntity buildFromHashMap(HashMap<String, Object> map) {
        final Customer customer = new Customer();
        if (map.containsKey("id")) {
            customer.id = Long.parseLong((String) map.get("id"));
        }

        if (map.containsKey("lastname")) {
            customer.lastname = (String) map.get("lastname");
        }
        if (map.containsKey("firstname")) {
            customer.firstname = (String) map.get("firstname");
        }
        if (map.containsKey("email")) {
            customer.email = (String) map.get("email");
        }

        if (map.containsKey("passwd")) {
            customer.passwd = (String) map.get("passwd");
        }

        // An empty card number is skipped and loyaltyCardNumber stays 0, which
        // getPopulatePrestashopEntity then omits.
        if (map.containsKey("loyalty_card_number") && !UtilAnge.isEmpty((String) map.get("loyalty_card_number"))) {
            customer.loyaltyCardNumber = Long.valueOf((String) map.get("loyalty_card_number"));
        }

        if (map.containsKey("secure_key")) {
            customer.secureKey = (String) map.get("secure_key");
        }
        // Only a ParseException is caught; it is printed and birthday stays null. The two fixed
        // date strings are never parsed, which also leaves birthday null.
        try {
            if (map.containsKey("birthday")) {
                final String birthday = (String) map.get("birthday");
                if (!"0000-00-00".equals(birthday) && !birthday.equals("0002-11-30")) {
                    customer.birthday = UtilAnge.sdfMysql.parse((String) map.get("birthday"));
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (map.containsKey("id_gender")) {
            customer.gender = Integer.valueOf((String) map.get("id_gender"));
        }

        if (map.containsKey("id_shop")) {
            customer.shop = new Shop(Integer.valueOf((String) map.get("id_shop")));
        }

        // equals("1") means any other value, such as "0" or "true", gives false.
        if (map.containsKey("active")) {
            customer.active = map.get("active").equals("1");
        }
        if (map.containsKey("allow_mail_contact")) {
            customer.allowMail = map.get("allow_mail_contact").equals("1");
        }
        if (map.containsKey("allow_mobile_contact")) {
            customer.allowMobile = map.get("allow_mobile_contact").equals("1");
        }
        if (map.containsKey("rgpd_agreement")) {
            customer.agreeGDPR = map.get("rgpd_agreement").equals("1");
        }

        // Expects associations to map "addresses" to a list of maps, each wrapping its fields
        // under an "address" key.
        if (map.containsKey("associations")) {
            final HashMap associations = (HashMap) map.get("associations");

            if (associations.get("addresses") != null) {
                final List addressesHashMaps = ((List) associations.get("addresses"));
                // The loop stops at the first entry that yields an address, so later addresses are
                // ignored; entries without id_address_delivery are skipped.
                for (int i = 0; i < addressesHashMaps.size() && customer.address == null; i++) {
                    final HashMap<String, Object> addressHashMap = ((HashMap) addressesHashMaps.get(i));
                    final HashMap<String, Object> address = (HashMap<String, Object>) addressHashMap.get("address");
                    if (address != null && address.containsKey("id_address_delivery")) {
                        customer.address = new Address(Long.parseLong((String) address.get("id_address_delivery")));
                        customer.address.setCustomer(customer);
                        // City, postcode, city name and mobile phone are set only when a postcode
                        // is present; city and phone_mobile are read even if missing, giving null.
                        if (address.containsKey("postcode")) {
                            customer.address.setCity(new City());
                            customer.address.setPostcode((String) address.get("postcode"));
                            customer.address.setCityName((String) address.get("city"));
                            customer.address.setPhoneMobile(((String) address.get("phone_mobile")));
                        }
                    }

                }
            }
        }

        return customer;
    }

    public void setDeleting(boolean deleting) {
        isDeleting = deleting;
    }

    /**
     * Appends to the list from the superclass in a fixed order. An id of 0 or less is left out.
     * passwd, lastname and firstname are always added, even when null.
     */
    @Override
    public List<Pair<String, Object>> getPopulatePrestashopEntity() {
        final List<Pair<String, Object>> toPost = super.getPopulatePrestashopEntity();
        if (id > 0) {
            toPost.add(new Pair<String, Object>("id", String.valueOf(id)));
        }
        // For soft deletion the email becomes "DELETED-" plus the current time formatted by
        // sdfDelete, a dash and the old email, with active "0" and deleted "1".
        if (isDeleting) {
            toPost.add(new Pair<String, Object>("email", String.format("DELETED-%s-%s", UtilAnge.sdfDelete.format(new Date()), email)));
            toPost.add(new Pair<String, Object>("active", "0"));
            toPost.add(new Pair<String, Object>("deleted", "1"));
        } else {
            toPost.add(new Pair<String, Object>("email", email));
        }
        toPost.add(new Pair<String, Object>("id_default_group", String.valueOf(idDefaultGroup)));
        toPost.add(new Pair<String, Object>("id_lang", String.valueOf(idLang)));
        // secure_key is sent only when non-empty.
        if (UtilAnge.isNotEmpty(secureKey)) {
            toPost.add(new Pair<String, Object>("secure_key", secureKey));
        }
        toPost.add(new Pair<String, Object>("passwd", passwd));
        toPost.add(new Pair<String, Object>("lastname", lastname));
        toPost.add(new Pair<String, Object>("firstname", firstname));
        // A card number of 0, the default, is omitted rather than posted.
        if (loyaltyCardNumber > 0) {
            toPost.add(new Pair<String, Object>("loyalty_card_number", String.valueOf(loyaltyCardNumber)));
        }
        if (birthday != null) {
            toPost.add(new Pair<String, Object>("birthday", UtilAnge.sdfMysql.format(birthday)));
        }
        toPost.add(new Pair<String, Object>("id_gender", String.valueOf(gender)));
        toPost.add(new Pair<String, Object>("newsletter", newsletter ? "1" : "0"));
        toPost.add(new Pair<String, Object>("optin", optin ? "1" : "0"));
        toPost.add(new Pair<String, Object>("website", website));
        toPost.add(new Pair<String, Object>("company", company));
        toPost.add(new Pair<String, Object>("siret", siret));
        toPost.add(new Pair<String, Object>("ape", ape));
        toPost.add(new Pair<String, Object>("active", active ? "1" : "0"));
        // A missing shop or one with an id of 0 or less falls back to Shop.DEFAULT_SHOP_ID;
        // id_shop_group is always the default group.
        if (shop != null && shop.getId() > 0) {
            toPost.add(new Pair<String, Object>("id_shop", String.valueOf(shop.getId())));
        } else {
            toPost.add(new Pair<String, Object>("id_shop", String.valueOf(Shop.DEFAULT_SHOP_ID)));

        }
        toPost.add(new Pair<String, Object>("id_shop_group", String.valueOf(Shop.DEFAULT_GROUP_SHOP_ID)));
        toPost.add(new Pair<String, Object>("allow_mail_contact", allowMail ? "1" : "0"));
        toPost.add(new Pair<String, Object>("allow_mobile_contact", allowMobile ? "1" : "0"));
        toPost.add(new Pair<String, Object>("rgpd_agreement", agreeGDPR ? "1" : "0"));
        return toPost;
    }

    /**
     * Order must match the Parcel constructor exactly, or fields are read into the wrong slots.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.firstname);
        dest.writeString(this.lastname);
        dest.writeLong(this.loyaltyCardNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns a fixed empty customer document, including an associations block with one group and
     * one delivery address.
     */
    public static String getBlankSchema(){
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><prestashop xmlns:xlink=\"http://www.w3.org/1999/xlink\"><customer><id></id><id_default_group></id_default_group><id_lang></id_lang><newsletter_date_add></newsletter_date_add><ip_registration_newsletter></ip_registration_newsletter><last_passwd_gen></last_passwd_gen><secure_key></secure_key><deleted></deleted><passwd></passwd><lastname></lastname><firstname></firstname><email></email><id_gender></id_gender><birthday></birthday><newsletter></newsletter><optin></optin><website></website><company></company><siret></siret><ape></ape><outstanding_allow_amount></outstanding_allow_amount><show_public_prices></show_public_prices><id_risk></id_risk><max_payment_days></max_payment_days><active></active><allow_mail_contact></allow_mail_contact><allow_mobile_contact></allow_mobile_contact><rgpd_agreement></rgpd_agreement><note></note><is_guest></is_guest><id_shop></id_shop><id_shop_group></id_shop_group><date_add></date_add><loyalty_card_number></loyalty_card_number><date_upd></date_upd><associations><groups><group><id></id></group></groups><addresses><address><id_address_delivery></id_address_delivery></address></addresses></associations></customer></prestashop>";

    }
}
