/* Stand-in for the shop's webservice (see stubs/README.md): the entities it keeps in memory, the
 * seed data they come from, and the XML the app reads and sends. */
package webservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** All entities by service, then by id. */
final class Entities {

    /** One stored entity: plain and language fields, and the association groups kept with it. */
    static final class Entity {
        long id;
        final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        final Set<String> languageFields = new HashSet<>();
        final LinkedHashMap<String, List<Map<String, String>>> groups = new LinkedHashMap<>();

        String get(String name) {
            String value = "id".equals(name) ? String.valueOf(id) : fields.get(name);
            return value == null ? "" : value;
        }

        long number(String name) {
            try {
                return Long.parseLong(get(name).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        double decimal(String name) {
            try {
                return Double.parseDouble(get(name).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        List<Map<String, String>> group(String name) {
            return groups.computeIfAbsent(name, k -> new ArrayList<>());
        }
    }

    private static final Pattern RELATIVE_DATE = Pattern.compile("today([+-]\\d+)?( \\d\\d:\\d\\d:\\d\\d)?");

    final Map<String, TreeMap<Long, Entity>> services = new TreeMap<>();

    TreeMap<Long, Entity> service(String name) {
        return services.computeIfAbsent(name, k -> new TreeMap<>());
    }

    Entity find(String service, long id) {
        return service(service).get(id);
    }

    long nextId(String service) {
        TreeMap<Long, Entity> all = service(service);
        return all.isEmpty() ? 1 : all.lastKey() + 1;
    }

    /** The singular of a service or group name: categories -> category, addresses -> address. */
    static String singular(String plural) {
        if (plural.endsWith("ies")) {
            return plural.substring(0, plural.length() - 3) + "y";
        }
        if (plural.endsWith("sses")) {
            return plural.substring(0, plural.length() - 2);
        }
        return plural.substring(0, plural.length() - 1);
    }

    // ---------------------------------------------------------------- seed

    static Entities load(InputStream seed) throws Exception {
        Entities entities = new Entities();
        Element root = parse(seed);
        for (Element service : children(root)) {
            for (Element element : children(service)) {
                Entity entity = readEntity(element, true);
                entities.service(service.getTagName()).put(entity.id, entity);
            }
        }
        return entities;
    }

    /** A seed value "today+N" or "today-N HH:mm:ss" becomes that date. */
    private static String resolveDate(String value) {
        Matcher matcher = RELATIVE_DATE.matcher(value);
        if (!matcher.matches()) {
            return value;
        }
        Calendar day = Calendar.getInstance();
        if (matcher.group(1) != null) {
            day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher.group(1)));
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime())
                + (matcher.group(2) != null ? matcher.group(2) : "");
    }

    // ---------------------------------------------------------------- XML in

    static Element parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(in).getDocumentElement();
    }

    static Element parse(String body) throws Exception {
        return parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                list.add((Element) node);
            }
        }
        return list;
    }

    /** A field's text; a language field gives its language element's text. */
    private static String text(Element field) {
        List<Element> language = children(field);
        return (language.isEmpty() ? field.getTextContent() : language.get(0).getTextContent()).trim();
    }

    /**
     * Reads one entity element of the seed or of a request body. From a body, empty fields are
     * left out (they mean "unchanged") and so are association items with nothing filled in.
     */
    static Entity readEntity(Element element, boolean seed) {
        Entity entity = new Entity();
        for (Element field : children(element)) {
            String name = field.getTagName();
            if ("associations".equals(name)) {
                for (Element group : children(field)) {
                    List<Map<String, String>> items = entity.group(group.getTagName());
                    for (Element item : children(group)) {
                        Map<String, String> values = new LinkedHashMap<>();
                        for (Element value : children(item)) {
                            String text = text(value);
                            if (seed || !text.isEmpty()) {
                                values.put(value.getTagName(), seed ? resolveDate(text) : text);
                            }
                        }
                        if (!values.isEmpty()) {
                            items.add(values);
                        }
                    }
                }
                continue;
            }
            String value = text(field);
            if ("id".equals(name)) {
                entity.id = value.isEmpty() ? 0 : Long.parseLong(value);
            } else if (seed || !value.isEmpty()) {
                entity.fields.put(name, seed ? resolveDate(value) : value);
                if (seed ? "1".equals(field.getAttribute("lang")) : !children(field).isEmpty()) {
                    entity.languageFields.add(name);
                }
            }
        }
        return entity;
    }

    // ---------------------------------------------------------------- XML out

    static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<prestashop xmlns:xlink=\"http://www.w3.org/1999/xlink\">";
    static final String XML_TAIL = "</prestashop>";

    /** Escapes markup; characters past ASCII go as references so any reader's charset copes. */
    static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&') {
                out.append("&amp;");
            } else if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c > 126) {
                out.append("&#").append(text.codePointAt(i)).append(';');
                if (Character.isHighSurrogate(c)) {
                    i++;
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Writes one entity: "id" first, then the fields named in display (all when display is null),
     * language fields as {@code <name><language id="1">x</language></name>}, then every group.
     */
    static void write(StringBuilder out, String element, Entity entity, Set<String> display,
                      Map<String, String> computed, Map<String, List<Map<String, String>>> groups) {
        out.append('<').append(element).append('>');
        out.append("<id>").append(entity.id).append("</id>");
        Map<String, String> all = new LinkedHashMap<>(entity.fields);
        all.putAll(computed);
        for (Map.Entry<String, String> field : all.entrySet()) {
            String name = field.getKey();
            if (display != null && !display.contains(name)) {
                continue;
            }
            out.append('<').append(name).append('>');
            if (entity.languageFields.contains(name)) {
                // Only language id 1 is written here, whatever languages the shop has.
                // PrestaShop's own webservice writes one language element per language of the
                // shop, each with an xlink:href link.
                out.append("<language id=\"1\">").append(escape(field.getValue())).append("</language>");
            } else {
                out.append(escape(field.getValue()));
            }
            out.append("</").append(name).append('>');
        }
        if (!groups.isEmpty()) {
            out.append("<associations>");
            for (Map.Entry<String, List<Map<String, String>>> group : groups.entrySet()) {
                String item = singular(group.getKey());
                out.append('<').append(group.getKey()).append('>');
                for (Map<String, String> values : group.getValue()) {
                    out.append('<').append(item).append('>');
                    for (Map.Entry<String, String> value : values.entrySet()) {
                        out.append('<').append(value.getKey()).append('>').append(escape(value.getValue()))
                                .append("</").append(value.getKey()).append('>');
                    }
                    out.append("</").append(item).append('>');
                }
                out.append("</").append(group.getKey()).append('>');
            }
            out.append("</associations>");
        }
        out.append("</").append(element).append('>');
    }

    static String errors(String code, String message) {
        return XML_HEAD + "<errors><error><code><![CDATA[" + code + "]]></code><message><![CDATA["
                + message + "]]></message></error></errors>" + XML_TAIL;
    }

    // ---------------------------------------------------------------- queries

    /** Lower case without accents, as the shop's database compares text. */
    static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** filter[k]=v: v exact, [v] exact, [a|b] one of, [v]% starts with, %[v] ends with, %[v]% contains. */
    static boolean matches(String actual, String filter) {
        String value = fold(actual);
        boolean starts = filter.endsWith("]%");
        boolean ends = filter.startsWith("%[");
        String inner = filter;
        if (starts) {
            inner = inner.substring(0, inner.length() - 1);
        }
        if (ends) {
            inner = inner.substring(1);
        }
        if (inner.startsWith("[") && inner.endsWith("]")) {
            inner = inner.substring(1, inner.length() - 1);
        }
        inner = fold(inner);
        if (starts && ends) {
            return value.contains(inner);
        }
        if (starts) {
            return value.startsWith(inner);
        }
        if (ends) {
            return value.endsWith(inner);
        }
        // An interval filter such as [1,10] is not handled here. It is compared as the exact text
        // "1,10", so it matches only that text, where PrestaShop's webservice returns the values
        // from 1 to 10.
        for (String one : inner.split("\\|", -1)) {
            if (value.equals(one)) {
                return true;
            }
        }
        return false;
    }

    /** sort=[a_ASC,b_DESC]: numbers compare as numbers, the rest as text. */
    static Comparator<Entity> sort(String sort) {
        Comparator<Entity> comparator = (a, b) -> 0;
        for (String key : sort.replaceAll("[\\[\\]]", "").split(",")) {
            int cut = key.lastIndexOf('_');
            if (cut <= 0) {
                continue;
            }
            String field = key.substring(0, cut);
            boolean descending = key.substring(cut + 1).equalsIgnoreCase("DESC");
            Comparator<Entity> one = (a, b) -> compare(a.get(field), b.get(field));
            comparator = comparator.thenComparing(descending ? one.reversed() : one);
        }
        return comparator;
    }

    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
