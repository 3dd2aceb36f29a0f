/* Stand-in for the shop's webservice (see stubs/README.md): what the shop computes (carts, store
 * planning, counts), how it checks what is saved, and its JSON controllers. */
package webservice;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import webservice.Entities.Entity;

final class ShopRules {

    /** The association groups each service sends, always all of them, in this order. */
    static final Map<String, List<String>> GROUPS = Map.of(
            "customers", List.of("groups", "addresses"),
            "stores", List.of("shops", "addresses", "delivery_periods"),
            "categories", List.of("categories", "products", "cart_rules"),
            "products", List.of("images", "stock_availables", "product_features", "categories",
                    "product_promos", "product_allergens", "product_nutritionals"),
            "cart_rules", List.of("product_rule_groups"),
            "product_rule_groups", List.of("product_rules"),
            "carts", List.of("cart_rows", "cart_menus"),
            "orders", List.of("order_rows", "order_menus"));

    private static final int PLANNING_DAYS = 14;
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    private static final String MOBILE = "0[67]\\d{8}";

    private final Entities data;

    ShopRules(Entities data) {
        this.data = data;
    }

    /** Seed passwords are stored hashed and seed carts get their computed rows and totals. */
    void prepareSeed() {
        for (Entity customer : data.service("customers").values()) {
            customer.fields.put("passwd", hash(customer.get("passwd")));
        }
        for (Entity cart : data.service("carts").values()) {
            computeCart(cart);
        }
    }

    static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("stand-in:" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
    }

    private static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private static int integer(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    private List<Entity> where(String service, String field, long value) {
        return data.service(service).values().stream().filter(e -> e.number(field) == value)
                .collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- read: computed values

    /** Fields the shop computes when it answers; params are the request's (id_cart, host). */
    Map<String, String> computedFields(String service, Entity entity, Map<String, String> params) {
        Map<String, String> fields = new LinkedHashMap<>();
        if ("stores".equals(service)) {
            Entity cart = data.find("carts", integer(params.get("id_cart")));
            fields.put("opening_ranges", openingRanges(entity, cart == null ? 0 : cart.number("preparation_time")));
        } else if ("cities".equals(service)) {
            int bakeries = 0;
            int deliveries = 0;
            for (Entity store : data.service("stores").values()) {
                Entity shop = data.find("shops", store.id);
                if (!"1".equals(store.get("active")) || shop == null || !"1".equals(shop.get("active"))) {
                    continue;
                }
                if (store.get("postcode").equals(entity.get("postcode"))) {
                    bakeries++;
                }
                if ("1".equals(store.get("delivery")) && kilometres(store, entity) <= perimeter(store)) {
                    deliveries++;
                }
            }
            fields.put("active_bakery_count", String.valueOf(bakeries));
            fields.put("active_delivery_count", String.valueOf(deliveries));
        } else if ("categories".equals(service)) {
            List<Long> tree = new ArrayList<>(List.of(entity.id));
            for (int i = 0; i < tree.size(); i++) {
                for (Entity child : where("categories", "id_parent", tree.get(i))) {
                    tree.add(child.id);
                }
            }
            long products = data.service("products").values().stream().filter(p -> "1".equals(p.get("active"))
                    && p.group("categories").stream().anyMatch(c -> tree.contains(Long.valueOf(integer(c.get("id")))))).count();
            long menus = entity.group("cart_rules").stream().map(c -> data.find("cart_rules", integer(c.get("id"))))
                    .filter(rule -> rule != null && "1".equals(rule.get("active"))).count();
            fields.put("nb_products_recursive", String.valueOf(products));
            fields.put("nb_combos", String.valueOf(menus));
        } else if ("slides".equals(service)) {
            fields.put("image", "https://" + params.getOrDefault("host", "localhost:" + ShopStandIn.PORT)
                    + "/img/sl/" + entity.id + "-large_default.png");
        }
        return fields;
    }

    /** Every group of the service: stored ones as kept, the others computed from related data. */
    LinkedHashMap<String, List<Map<String, String>>> groups(String service, Entity entity) {
        LinkedHashMap<String, List<Map<String, String>>> groups = new LinkedHashMap<>();
        for (String name : GROUPS.getOrDefault(service, List.of())) {
            List<Map<String, String>> items = new ArrayList<>();
            String key = service + "/" + name;
            if ("customers/groups".equals(key)) {
                items.add(item("id", entity.get("id_default_group")));
            } else if ("customers/addresses".equals(key)) {
                for (Entity address : where("addresses", "id_customer", entity.id)) {
                    if (!"1".equals(address.get("deleted"))) {
                        items.add(item("id_address_delivery", String.valueOf(address.id), "postcode", address.get("postcode"),
                                "city", address.get("city"), "phone_mobile", address.get("phone_mobile")));
                    }
                }
            } else if ("stores/shops".equals(key)) {
                Entity shop = data.find("shops", entity.id);
                if (shop != null) {
                    items.add(item("id", String.valueOf(shop.id), "name", shop.get("name"), "active", shop.get("active")));
                }
            } else if ("stores/addresses".equals(key)) {
                items.add(item("id", entity.get("id_address")));
            } else if ("stores/delivery_periods".equals(key)) {
                for (Entity tour : where("delivery_periods", "id_shop", entity.id)) {
                    Map<String, String> values = item("id_delivery_period", String.valueOf(tour.id));
                    values.putAll(tour.fields);
                    items.add(values);
                }
            } else if ("categories/categories".equals(key)) {
                for (Entity child : sorted(where("categories", "id_parent", entity.id), "position")) {
                    if ("1".equals(child.get("active"))) {
                        items.add(item("id", String.valueOf(child.id), "name", child.get("name"),
                                "nb_product_recursive", computedFields("categories", child, Map.of()).get("nb_products_recursive")));
                    }
                }
            } else if ("categories/products".equals(key)) {
                List<Entity> products = data.service("products").values().stream().filter(p -> "1".equals(p.get("active"))
                        && p.group("categories").stream().anyMatch(c -> integer(c.get("id")) == entity.id)).collect(Collectors.toList());
                for (Entity product : sorted(products, "position_in_category")) {
                    items.add(item("id", String.valueOf(product.id)));
                }
            } else if ("products/stock_availables".equals(key)) {
                items.add(item("id", String.valueOf(entity.id), "quantity", entity.get("quantity")));
            } else if ("cart_rules/product_rule_groups".equals(key)) {
                for (Entity step : steps(entity)) {
                    List<Entity> products = data.service("products").values().stream()
                            .filter(p -> "1".equals(p.get("active")) && supplement(step, p) >= 0).collect(Collectors.toList());
                    items.add(item("id_product_rule_group", String.valueOf(step.id), "quantity", step.get("quantity"),
                            "priority", step.get("priority"), "product_count", String.valueOf(products.size()),
                            "first_product_id", products.isEmpty() ? "" : String.valueOf(products.get(0).id)));
                }
            } else {
                for (Map<String, String> stored : entity.group(name)) {
                    items.add(new LinkedHashMap<>(stored));
                }
            }
            groups.put(name, items);
        }
        return groups;
    }

    private static Map<String, String> item(String... namesAndValues) {
        Map<String, String> item = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            item.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return item;
    }

    private static List<Entity> sorted(Collection<Entity> entities, String field) {
        return entities.stream().sorted(Comparator.comparingLong((Entity e) -> e.number(field)).thenComparingLong(e -> e.id))
                .collect(Collectors.toList());
    }

    private List<Entity> steps(Entity cartRule) {
        return sorted(where("product_rule_groups", "id_cart_rule", cartRule.id), "priority");
    }

    private static double kilometres(Entity a, Entity b) {
        double lat1 = Math.toRadians(a.decimal("latitude"));
        double lat2 = Math.toRadians(b.decimal("latitude"));
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.decimal("longitude") - a.decimal("longitude"));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private double perimeter(Entity store) {
        return where("delivery_periods", "id_shop", store.id).stream().mapToDouble(t -> t.decimal("perimeter")).max().orElse(0);
    }

    /**
     * The store's days from today on, from its weekly hours: open days take orders from opening
     * (today: from now plus the preparation time, on a 5-minute step) until closing.
     */
    private String openingRanges(Entity store, long cartPreparation) {
        String[] hours = store.get("hours").split("\\|");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dayAndTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar now = Calendar.getInstance();
        Calendar earliest = (Calendar) now.clone();
        earliest.add(Calendar.MINUTE, (int) Math.max(store.number("minimum_preparing_time"), cartPreparation));
        earliest.set(Calendar.SECOND, 0);
        earliest.set(Calendar.MILLISECOND, 0);
        earliest.add(Calendar.MINUTE, (5 - earliest.get(Calendar.MINUTE) % 5) % 5);
        List<Object> days = new ArrayList<>();
        for (int i = 0; i < PLANNING_DAYS; i++) {
            Calendar date = (Calendar) now.clone();
            date.add(Calendar.DAY_OF_MONTH, i);
            String spec = hours[(date.get(Calendar.DAY_OF_WEEK) + 5) % 7].trim();
            Map<String, Object> range = new LinkedHashMap<>();
            range.put("date", day.format(date.getTime()));
            range.put("today", i == 0);
            range.put("tomorrow", i == 1);
            range.put("yesterday", false);
            if (!spec.matches("\\d\\d:\\d\\d-\\d\\d:\\d\\d")) {
                range.put("store_state", "c");
                range.put("order_state", "c");
            } else {
                Calendar open = at(date, spec.substring(0, 5));
                Calendar close = at(date, spec.substring(6));
                Calendar from = i == 0 && earliest.after(open) ? earliest : open;
                range.put("store_state", "o");
                range.put("openFrom", dayAndTime.format(open.getTime()));
                range.put("openTo", dayAndTime.format(close.getTime()));
                if (from.before(close)) {
                    range.put("order_state", "o");
                    range.put("orderFrom", dayAndTime.format(from.getTime()));
                    range.put("orderTo", dayAndTime.format(close.getTime()));
                    range.put("init", new SimpleDateFormat("HH:mm").format(from.getTime()));
                } else {
                    range.put("order_state", "c");
                }
            }
            days.add(range);
        }
        return json(days);
    }

    private static Calendar at(Calendar date, String time) {
        Calendar at = (Calendar) date.clone();
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
        at.set(Calendar.MINUTE, Integer.parseInt(time.substring(3, 5)));
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at;
    }

    // ---------------------------------------------------------------- carts

    private static double taxRate(long group) {
        // The rates are fixed here by the tax rules group id: 0 is untaxed, 1 gives 20%, 2 gives
        // 10%, 4 gives 2.1%, and any other id gives 5.5%. PrestaShop instead reads the rates from
        // the tax rules it stores for each group and country.
        return group == 0 ? 0 : group == 1 ? 20 : group == 2 ? 10 : group == 4 ? 2.1 : 5.5;
    }

    /** Tax excluded; delivery (mode 3) uses the delivery price of deliverable products. */
    private static double unitPrice(Entity product, long mode) {
        return mode == 3 && "1".equals(product.get("deliverable")) ? product.decimal("delivery_price") : product.decimal("price");
    }

    private static double unitPriceTaxIncluded(Entity product, long mode) {
        return round(unitPrice(product, mode) * (1 + taxRate(product.number("id_tax_rules_group")) / 100));
    }

    /** Price of n units out of menus, lots of a promo first (largest lots first). */
    private static double rowPrice(Entity product, long mode, int units) {
        double price = 0;
        List<Map<String, String>> promos = new ArrayList<>(product.group("product_promos"));
        promos.sort(Comparator.comparingInt((Map<String, String> p) -> integer(p.get("quantity"))).reversed());
        for (Map<String, String> promo : promos) {
            int lot = integer(promo.get("quantity"));
            if (lot > 0) {
                String lotPrice = mode == 3 && "1".equals(product.get("deliverable")) ? promo.get("delivery_price") : promo.get("price");
                price += (units / lot) * Double.parseDouble(lotPrice);
                units %= lot;
            }
        }
        return price + units * unitPriceTaxIncluded(product, mode);
    }

    /** A menu step's supplement for the product, -1 when the product does not fit the step. */
    private double supplement(Entity step, Entity product) {
        List<Long> categories = product.group("categories").stream().map(c -> (long) integer(c.get("id"))).collect(Collectors.toList());
        for (String type : List.of("products", "categories")) {
            for (Map<String, String> rule : step.group("product_rules")) {
                long item = integer(rule.get("id_item"));
                if (type.equals(rule.get("type")) && (type.equals("products") ? item == product.id : categories.contains(item))) {
                    return Double.parseDouble(rule.get("price_suppl"));
                }
            }
        }
        return -1;
    }

    /**
     * The shop's side of a cart: rows get name, price, tax, image and availability from the
     * products; the rows that make up a menu (cart rule) whenever it costs no more than its parts
     * become cart_menus; then totals, discount, shipping fees (delivery mode 3), loyalty points,
     * preparation time, special instruction and a cross-sell product.
     */
    void computeCart(Entity cart) {
        long mode = cart.number("delivery_mode");
        Map<Long, Integer> quantities = new LinkedHashMap<>();
        for (Map<String, String> row : cart.group("cart_rows")) {
            Entity product = data.find("products", integer(row.get("id_product")));
            int quantity = integer(row.get("quantity"));
            if (product != null && quantity > 0) {
                quantities.merge(product.id, quantity, Integer::sum);
            }
        }
        Map<Long, Integer> left = new LinkedHashMap<>(quantities);
        Map<Long, Integer> inMenus = new HashMap<>();
        List<Map<String, String>> menus = new ArrayList<>();
        double total = 0;
        List<Entity> rules = sorted(data.service("cart_rules").values(), "priority");
        for (Entity rule : rules) {
            List<Entity> steps = steps(rule);
            while ("1".equals(rule.get("active")) && !steps.isEmpty()) {
                Map<Long, Integer> trial = new LinkedHashMap<>(left);
                Map<Long, Integer> picked = new LinkedHashMap<>();
                double price = rule.decimal("reduction_fixed_amount");
                double parts = 0;
                boolean complete = true;
                for (Entity step : steps) {
                    int needed = Math.max(1, (int) step.number("quantity"));
                    for (Map.Entry<Long, Integer> available : trial.entrySet()) {
                        Entity product = data.find("products", available.getKey());
                        double supplement = supplement(step, product);
                        int taken = Math.min(needed, available.getValue());
                        if (supplement >= 0 && taken > 0) {
                            available.setValue(available.getValue() - taken);
                            picked.merge(product.id, taken, Integer::sum);
                            needed -= taken;
                            price += supplement * taken;
                            parts += unitPriceTaxIncluded(product, mode) * taken;
                        }
                    }
                    complete &= needed == 0;
                }
                if (!complete || round(price) > round(parts)) {
                    break;
                }
                left = trial;
                List<Object> products = new ArrayList<>();
                for (Map.Entry<Long, Integer> pick : picked.entrySet()) {
                    inMenus.merge(pick.getKey(), pick.getValue(), Integer::sum);
                    products.add(Map.of("id_product", String.valueOf(pick.getKey()), "quantity", String.valueOf(pick.getValue()),
                            "quantity_available", data.find("products", pick.getKey()).get("quantity")));
                }
                menus.add(item("id_menu", String.valueOf(rule.id), "background_color", rule.get("background_color"),
                        "text_color", rule.get("text_color"), "id_image", String.valueOf(rule.id), "name", rule.get("name"),
                        "description", rule.get("description"), "products", json(Map.of("products", products)), "price", money(price)));
                total += round(price);
            }
        }
        List<Map<String, String>> rows = new ArrayList<>();
        double full = 0;
        long points = 0;
        long preparation = 0;
        String instruction = "";
        String crossSell = "";
        String crossSellMessage = "";
        for (Map.Entry<Long, Integer> row : quantities.entrySet()) {
            Entity product = data.find("products", row.getKey());
            int quantity = row.getValue();
            int inMenu = inMenus.getOrDefault(product.id, 0);
            List<Map<String, String>> images = product.group("images");
            full += unitPriceTaxIncluded(product, mode) * quantity;
            total += rowPrice(product, mode, quantity - inMenu);
            points += product.number("loyalty_point") * quantity;
            preparation = Math.max(preparation, product.number("preparation_time"));
            if (instruction.isEmpty()) {
                instruction = product.get("cart_instruction");
            }
            Entity offer = data.find("products", integer(product.get("cross_sell_product")));
            if (crossSell.isEmpty() && offer != null && "1".equals(offer.get("active")) && !quantities.containsKey(offer.id)) {
                crossSell = String.valueOf(offer.id);
                crossSellMessage = product.get("cross_sell_message");
            }
            rows.add(item("id_product", String.valueOf(product.id), "id_product_attribute", "0",
                    "id_address_delivery", String.valueOf(integer(cart.get("id_address_delivery"))), "quantity", String.valueOf(quantity),
                    "quantity_in_menu", String.valueOf(inMenu), "name", product.get("name"),
                    "price", String.format(Locale.ROOT, "%.6f", unitPrice(product, mode)),
                    "id_tax_rules_group", product.get("id_tax_rules_group"),
                    "id_image", images.isEmpty() ? "" : images.get(0).get("id"), "deliverable", product.get("deliverable"),
                    "available_date", product.get("available_date"), "available_quantity", product.get("quantity"),
                    "loyalty_points", String.valueOf(product.number("loyalty_point") * quantity)));
        }
        Entity store = data.find("stores", cart.number("id_shop"));
        double shipping = mode == 3 && !rows.isEmpty() && store != null ? store.decimal("delivery_cost") : 0;
        cart.groups.put("cart_rows", rows);
        cart.groups.put("cart_menus", menus);
        cart.fields.put("orderTotal", money(total));
        cart.fields.put("orderDiscount", money(Math.max(0, round(full) - round(total))));
        cart.fields.put("orderShippingFees", money(shipping));
        cart.fields.put("loyalty_points", String.valueOf(points));
        cart.fields.put("preparation_time", String.valueOf(preparation));
        cart.fields.put("specialInstruction", instruction);
        cart.fields.put("specialInstructionColor", instruction.isEmpty() ? "" : "#FFFFFF");
        cart.fields.put("specialInstructionBgColor", instruction.isEmpty() ? "" : "#D0121A");
        cart.fields.put("crossSell_product", crossSell);
        cart.fields.put("crossSell_message", crossSellMessage);
    }

    // ---------------------------------------------------------------- create and update

    /**
     * Saves a created (stored null) or updated entity read from a request body; returns the
     * saved entity, or throws IllegalArgumentException with the message of the errors element.
     */
    Entity save(String service, Entity stored, Entity body) {
        Entity entity = stored != null ? stored : new Entity();
        if ("customers".equals(service)) {
            String email = body.fields.getOrDefault("email", entity.get("email"));
            if (!email.matches(EMAIL)) {
                throw new IllegalArgumentException("Validation error: \"L'adresse e-mail n'est pas valide.\"");
            }
            for (Entity other : data.service("customers").values()) {
                if (other.id != entity.id && Entities.fold(other.get("email")).equals(Entities.fold(email))) {
                    throw new IllegalArgumentException("Validation error: \"Un compte existe déjà avec cette adresse e-mail.\"");
                }
            }
            for (String required : List.of("passwd", "lastname", "firstname")) {
                if (stored == null && body.get(required).isEmpty()) {
                    throw new IllegalArgumentException("Validation error: \"Le champ " + required + " est requis.\"");
                }
            }
            if (!body.get("passwd").isEmpty() && !body.get("passwd").equals(entity.get("passwd"))) {
                body.fields.put("passwd", hash(body.get("passwd")));
            }
            body.fields.remove("secure_key");
            if (stored == null) {
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                StringBuilder hex = new StringBuilder();
                for (byte b : key) {
                    hex.append(String.format("%02x", b));
                }
                entity.fields.putAll(item("id_default_group", "3", "secure_key", hex.toString(), "deleted", "0",
                        "active", "1", "birthday", "0000-00-00", "loyalty_card_number", "", "last_passwd_gen", now(), "date_add", now()));
            }
            entity.fields.put("date_upd", now());
        } else if ("addresses".equals(service)) {
            long customer = body.fields.containsKey("id_customer") ? body.number("id_customer") : entity.number("id_customer");
            if (data.find("customers", customer) == null) {
                throw new IllegalArgumentException("Validation error: \"Le client " + customer + " n'existe pas.\"");
            }
            if (stored == null) {
                entity.fields.put("deleted", "0");
            }
        } else if ("carts".equals(service) && stored == null) {
            entity.fields.put("date_add", now());
        }
        if (stored == null) {
            entity.id = data.nextId(service);
            data.service(service).put(entity.id, entity);
        }
        entity.fields.putAll(body.fields);
        entity.languageFields.addAll(body.languageFields);
        if ("carts".equals(service)) {
            if (body.groups.containsKey("cart_rows")) {
                entity.groups.put("cart_rows", body.groups.get("cart_rows"));
            }
            entity.fields.put("date_upd", now());
            computeCart(entity);
        }
        return entity;
    }

    // ---------------------------------------------------------------- controllers (JSON)

    private Entity customer(Map<String, String> params) {
        Entity customer = data.find("customers", integer(params.get("id_customer")));
        return customer != null && customer.get("secure_key").equals(params.get("token")) ? customer : null;
    }

    private static Map<String, Object> apiReturn(String code, String message) {
        return Map.of("ApiReturn", Map.of("code", code, "message", message));
    }

    /** index.php?controller=Fidelity&op=identify|read|register|update|delete against the cards. */
    Object fidelity(Map<String, String> params) {
        String op = params.getOrDefault("op", "");
        Entity card = data.find("fidelity_cards", integer(params.get("loyalty_card_number")));
        if (card != null && "1".equals(card.get("deleted"))) {
            card = null;
        }
        if ("identify".equals(op)) {
            if (card == null || !Entities.fold(card.get("last_name")).equals(Entities.fold(params.getOrDefault("name", "")))) {
                return apiReturn("KO", "Member not found");
            }
            return Map.of("contact", item("first_name", card.get("first_name"), "last_name", card.get("last_name"),
                    "postcode", card.get("postcode"), "mobile", card.get("mobile"), "email", card.get("email"),
                    "birthday", card.get("birthday")));
        }
        if ("read".equals(op)) {
            if (card == null || card.number("id_customer") != integer(params.get("id_customer"))) {
                return apiReturn("KO", "Member not found");
            }
            return Map.of("card", Map.of("cardnumber", String.valueOf(card.id), "qualifiee", (int) card.number("qualifiee"),
                    "current_bonus", card.get("current_bonus")));
        }
        if ("register".equals(op)) {
            if (card == null) {
                return apiReturn("KO", "Invalid internal ref");
            }
            if (!params.getOrDefault("mobile", "").matches(MOBILE)) {
                return apiReturn("KO", "Invalid mobile number");
            }
            if ("1".equals(card.get("qualifiee"))) {
                return apiReturn("KO", "Member exists");
            }
            card.fields.put("qualifiee", "1");
            card.fields.put("mobile", params.get("mobile"));
            return apiReturn("OK", "Member registered");
        }
        Entity customer = customer(params);
        if (customer == null || customer.number("loyalty_card_number") == 0 || !List.of("update", "delete").contains(op)) {
            return apiReturn("KO", "Invalid internal ref");
        }
        long number = customer.number("loyalty_card_number");
        card = data.find("fidelity_cards", number);
        if ("delete".equals(op)) {
            if (card == null || "1".equals(card.get("deleted"))) {
                return apiReturn("KO", "Invalid internal ref");
            }
            card.fields.put("deleted", "1");
            return Map.of("CompactFidelityMember", Map.of("cardnumber", String.valueOf(number)));
        }
        List<Entity> addresses = where("addresses", "id_customer", customer.id);
        Entity address = addresses.isEmpty() ? new Entity() : addresses.get(0);
        if (!customer.get("email").matches(EMAIL)) {
            return apiReturn("KO", "Invalid email format");
        }
        if (!address.get("phone_mobile").matches(MOBILE)) {
            return apiReturn("KO", "Invalid mobile number");
        }
        if (address.get("postcode").isEmpty()) {
            return apiReturn("KO", "zipcode is empty");
        }
        if (card == null) {
            card = new Entity();
            card.id = number;
            card.fields.putAll(item("qualifiee", "0", "current_bonus", "0.00", "deleted", "0"));
            data.service("fidelity_cards").put(number, card);
        }
        card.fields.putAll(item("id_customer", String.valueOf(customer.id), "first_name", customer.get("firstname"),
                "last_name", customer.get("lastname"), "email", customer.get("email"), "mobile", address.get("phone_mobile"),
                "postcode", address.get("postcode"), "birthday", customer.get("birthday"), "deleted", "0"));
        return Map.of("CompactFidelityMember", Map.of("cardnumber", String.valueOf(number)));
    }

    /** index.php?controller=password: a reset for a known e-mail (recorded in last_passwd_gen). */
    Object password(Map<String, String> params) {
        for (Entity customer : data.service("customers").values()) {
            if (Entities.fold(customer.get("email")).equals(Entities.fold(params.getOrDefault("email", "")))) {
                // No e-mail is sent here, even though the confirmation below says one was. Only
                // the customer's last_passwd_gen is set to the current time.
                customer.fields.put("last_passwd_gen", now());
                return Map.of("hasError", false, "confirmation",
                        "Un e-mail de réinitialisation a été envoyé à " + customer.get("email") + ".");
            }
        }
        return Map.of("hasError", true, "errors", List.of("Aucun compte n'est associé à cette adresse e-mail."));
    }

    /** index.php?controller=PasswordChange: token (secure key), id_customer, old, new, confirm. */
    Object passwordChange(Map<String, String> params) {
        Entity customer = customer(params);
        String result;
        if (customer == null) {
            result = "invalid_token";
        } else if (!params.getOrDefault("new_passwd", "").equals(params.get("confirm_passwd"))) {
            result = "passwords_dont_match";
        } else if (!hash(params.getOrDefault("old_passwd", "")).equals(customer.get("passwd"))) {
            result = "incorrect_old_password";
        } else {
            customer.fields.put("passwd", hash(params.get("new_passwd")));
            customer.fields.put("date_upd", now());
            result = "transaction_ok";
        }
        return Map.of("result", result);
    }

    /** Login filters: passwd is the plain password, altpasswd the same in Base64. */
    static boolean passwordMatches(Entity customer, String key, String value) {
        String password = value;
        if ("altpasswd".equals(key)) {
            try {
                password = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return hash(password).equals(customer.get("passwd"));
    }

    // ---------------------------------------------------------------- JSON

    /** Maps, lists, strings, numbers, booleans and null; characters past ASCII as \\u escapes. */
    static String json(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream().map(e -> json(String.valueOf(e.getKey())) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(ShopRules::json).collect(Collectors.joining(",", "[", "]"));
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 32 || c > 126) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
