/* Stand-in for the shop's webservice (see stubs/README.md): one small in-process server on
 * localhost:18765 that answers the app's webservice (/api/<service>, XML), its JSON controllers
 * (/index.php?controller=Fidelity|password|PasswordChange), the slider JSON, the app-version text
 * and the image server, over plain HTTP and HTTPS on the same port. */
package webservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.w3c.dom.Element;

import webservice.Entities.Entity;

/**
 * Serves the app's shop requests in-process on a fixed localhost port, with one daemon thread per
 * connection. A first byte of 0x16, the TLS handshake record type, turns the socket into TLS, so
 * plain HTTP and HTTPS share the port. Each request is parsed by hand and routed by path: /api/
 * goes to the XML resource handler behind Basic auth with a fixed key, /index.php to the JSON
 * controllers, then the slider, the version text and placeholder images. Every route reads and
 * writes the same in-memory entities and rules under the instance lock. Tests call startShared()
 * once, then reset(), list(), associations() or setAppVersion() on the shared instance.
 */
public final class ShopStandIn {

    static final int PORT = 18765;
    private static final String API_KEY = "STANDINAPIKEY0000000000000000000";
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
    private static final String DEFAULT_VERSION = "3.27";
    private static final Pattern PRODUCT_IMAGE = Pattern.compile("/img/p/(\\d+)/(\\d+)-(\\w*)\\.(png|jpg)");
    private static final Pattern IMAGE = Pattern.compile("/img/(c|st|cr|sl)/(\\d+)-(\\w*)\\.(png|jpg)");
    private static final Map<String, String> IMAGE_SERVICES = Map.of("c", "categories", "st", "stores", "cr", "cart_rules", "sl", "slides");

    private static ShopStandIn shared;

    private final SSLSocketFactory tls;
    private Entities data;
    private ShopRules rules;
    private String appVersion;

    /** One reply: status, content type, body and extra header lines. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final String headers;

        Reply(int status, String type, byte[] body, String headers) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.headers = headers;
        }

        static Reply xml(int status, String xml) {
            return new Reply(status, "text/xml;charset=utf-8", xml.getBytes(StandardCharsets.UTF_8), "");
        }

        static Reply text(int status, String type, String text) {
            return new Reply(status, type + ";charset=utf-8", text.getBytes(StandardCharsets.UTF_8), "");
        }
    }

    private ShopStandIn() throws Exception {
        reset();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = ShopStandIn.class.getResourceAsStream("localhost.p12")) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        ServerSocket server = bind();
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread connection = new Thread(() -> handle(socket), "shop-stand-in-connection");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "shop-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The port is fixed (the app's settings name it): while another JVM holds it, wait up to 10 minutes. */
    private static ServerSocket bind() throws Exception {
        // another class loader of this JVM (another Robolectric sandbox) cannot share this one's data
        if (System.getProperties().putIfAbsent("webservice.ShopStandIn.started", "yes") != null) {
            throw new IllegalStateException("the stand-in already runs in this JVM under another class loader");
        }
        for (int attempt = 0; ; attempt++) {
            try {
                return new ServerSocket(PORT, 50, InetAddress.getByName("localhost"));
            } catch (BindException e) {
                if (attempt == 1200) {
                    throw e;
                }
                if (attempt == 0) {
                    System.err.println("port " + PORT + " is in use (another stand-in?): waiting for it");
                }
                Thread.sleep(500);
            }
        }
    }

    /** Starts the stand-in on localhost:18765 and blocks. */
    public static void main(String[] args) throws Exception {
        startShared();
        System.out.println("Shop webservice stand-in answering http://localhost:" + PORT + " and https://localhost:" + PORT);
        Thread.currentThread().join();
    }

    /** Starts the stand-in once per JVM (class loader) and returns it. */
    public static synchronized ShopStandIn startShared() {
        if (shared == null) {
            try {
                shared = new ShopStandIn();
            } catch (Exception e) {
                throw new IllegalStateException("the shop webservice stand-in could not start on port " + PORT, e);
            }
        }
        return shared;
    }

    /** Back to the seed data (and the default app version). */
    public synchronized void reset() {
        try (InputStream seed = ShopStandIn.class.getResourceAsStream("seed.xml")) {
            data = Entities.load(seed);
        } catch (Exception e) {
            throw new IllegalStateException("unreadable seed data", e);
        }
        rules = new ShopRules(data);
        rules.prepareSeed();
        appVersion = DEFAULT_VERSION;
    }

    /** Copies of the stored entities' plain fields, language fields as their text. */
    public synchronized List<Map<String, String>> list(String service) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Entity entity : data.service(service).values()) {
            Map<String, String> copy = new LinkedHashMap<>();
            copy.put("id", String.valueOf(entity.id));
            copy.putAll(entity.fields);
            list.add(copy);
        }
        return list;
    }

    /** Copies of one entity's association items as the webservice sends them (empty if none). */
    public synchronized List<Map<String, String>> associations(String service, long id, String group) {
        Entity entity = data.find(service, id);
        return entity == null ? new ArrayList<>() : rules.groups(service, entity).getOrDefault(group, new ArrayList<>());
    }

    /** The version text served as the latest app version. */
    public synchronized void setAppVersion(String version) {
        appVersion = version;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(Socket raw) {
        try (Socket socket = raw) {
            socket.setSoTimeout(10_000);
            int first = socket.getInputStream().read();
            if (first < 0) {
                return;
            }
            Socket connection = socket;
            InputStream in = socket.getInputStream();
            String requestLine;
            if (first == 0x16) {
                SSLSocket secure = (SSLSocket) tls.createSocket(socket, new ByteArrayInputStream(new byte[] {(byte) first}), true);
                secure.startHandshake();
                connection = secure;
                in = secure.getInputStream();
                requestLine = readLine(in);
            } else {
                requestLine = (char) first + readLine(in);
            }
            Map<String, String> headers = new LinkedHashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            byte[] body;
            if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                ByteArrayOutputStream chunks = new ByteArrayOutputStream();
                for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
                     size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                    chunks.write(in.readNBytes(size));
                    readLine(in);
                }
                readLine(in);
                body = chunks.toByteArray();
            } else {
                body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            }
            String[] parts = requestLine.split(" ");
            Reply reply;
            try {
                reply = answer(parts[0], parts[1], headers, new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                reply = Reply.xml(500, Entities.errors("0", String.valueOf(e)));
            }
            SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            date.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Every reply carries Connection: close and the socket is closed after one exchange,
            // so unlike HTTP/1.1's default persistent connections, each request needs a new
            // connection (and a new TLS handshake on HTTPS).
            String head = "HTTP/1.1 " + reply.status + " " + reason(reply.status) + "\r\nDate: " + date.format(new Date())
                    + "\r\nContent-Type: " + reply.type + "\r\nContent-Length: " + reply.body.length
                    + "\r\nConnection: close\r\n" + reply.headers + "\r\n";
            OutputStream out = connection.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(parts[0])) {
                out.write(reply.body);
            }
            out.flush();
        } catch (Exception e) {
            // the client went away or spoke no HTTP: nothing to answer
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            default: return "Internal Server Error";
        }
    }

    /** Percent-decodes once; a '+' stays a '+' except in a form body, where it is a space. */
    private static Map<String, String> parameters(String encoded, boolean form) {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            parameters.put(decode(name, form), decode(value, form));
        }
        return parameters;
    }

    private static String decode(String text, boolean form) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length() && text.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && form) {
                bytes.write(' ');
            } else {
                bytes.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private Reply answer(String method, String target, Map<String, String> headers, String body) throws Exception {
        int question = target.indexOf('?');
        String path = question < 0 ? target : target.substring(0, question);
        Map<String, String> params = parameters(question < 0 ? "" : target.substring(question + 1), false);
        params.put("host", headers.getOrDefault("host", "localhost:" + PORT));
        if (path.startsWith("/api/")) {
            if (!authorised(headers.get("authorization"))) {
                return new Reply(401, "text/xml;charset=utf-8",
                        Entities.errors("17", "Missing or wrong api key").getBytes(StandardCharsets.UTF_8),
                        "WWW-Authenticate: Basic realm=\"Webservice: the api key as user, no password\"\r\n");
            }
            synchronized (this) {
                return api(method, path.substring(5).split("/"), params, body);
            }
        }
        synchronized (this) {
            if ("/index.php".equals(path)) {
                params.putAll(parameters(body, true));
                String controller = params.getOrDefault("controller", "");
                Object json = "Fidelity".equals(controller) ? rules.fidelity(params)
                        : "password".equals(controller) ? rules.password(params)
                        : "PasswordChange".equals(controller) ? rules.passwordChange(params) : null;
                return json == null ? Reply.text(404, "text/plain", "unknown controller")
                        : Reply.text(200, "application/json", ShopRules.json(json));
            }
            if ("/slider.json".equals(path)) {
                List<Object> slides = new ArrayList<>();
                for (Entity slide : active("slides").sorted(Comparator.comparingLong(s -> s.number("position")))
                        .collect(Collectors.toList())) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", String.valueOf(slide.id));
                    item.put("url", slide.get("url").isEmpty() ? null : slide.get("url"));
                    item.put("image", rules.computedFields("slides", slide, params).get("image"));
                    slides.add(item);
                }
                return Reply.text(200, "application/json", ShopRules.json(Map.of("slides", slides)));
            }
            if ("/appversion.txt".equals(path)) {
                return Reply.text(200, "text/plain", appVersion);
            }
            return image(path);
        }
    }

    private Stream<Entity> active(String service) {
        return data.service(service).values().stream().filter(e -> "1".equals(e.get("active")));
    }

    private static boolean authorised(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        try {
            String credentials = new String(Base64.getMimeDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            return credentials.split(":", 2)[0].equals(API_KEY);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** An image as a placeholder PNG with its Content-Sha1; 404 when there is no such image. */
    private Reply image(String path) throws Exception {
        String type = null;
        String size = null;
        Matcher product = PRODUCT_IMAGE.matcher(path);
        Matcher other = IMAGE.matcher(path);
        if (product.matches()) {
            Entity entity = data.find("products", Long.parseLong(product.group(1)));
            if (entity != null && entity.group("images").stream().anyMatch(i -> product.group(2).equals(i.get("id")))) {
                type = "p";
                size = product.group(3);
            }
        } else if (other.matches() && data.find(IMAGE_SERVICES.get(other.group(1)), Long.parseLong(other.group(2))) != null) {
            type = other.group(1);
            size = other.group(3);
        }
        if (type == null) {
            return Reply.text(404, "text/plain", "no such image: " + path);
        }
        byte[] png = Placeholder.png(type, size);
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(png)) {
            sha1.append(String.format("%02x", b));
        }
        return new Reply(200, "image/png", png, "Content-Sha1: " + sha1 + "\r\n");
    }

    // ---------------------------------------------------------------- /api

    private Reply api(String method, String[] path, Map<String, String> params, String body) throws Exception {
        String service = path[0];
        long id = path.length > 1 ? Long.parseLong(path[1]) : 0;
        String element = Entities.singular(service);
        if (!data.services.containsKey(service)) {
            return Reply.xml(400, Entities.errors("22", "Resource of type \"" + service + "\" does not exist"));
        }
        Entity stored = id > 0 ? data.find(service, id) : null;
        if (id > 0 && stored == null || "customers".equals(service) && "GET".equals(method) && stored != null
                && !stored.get("secure_key").equals(params.get("secure_key"))) {
            return Reply.xml(404, Entities.errors("87", "Id(s) not exists: " + id));
        }
        StringBuilder out = new StringBuilder(Entities.XML_HEAD);
        switch (method) {
            case "GET":
            case "HEAD":
                if (stored != null) {
                    Entities.write(out, element, stored, null, rules.computedFields(service, stored, params), rules.groups(service, stored));
                } else {
                    list(out, service, params);
                }
                return Reply.xml(200, out.append(Entities.XML_TAIL).toString());
            case "POST":
            case "PUT":
                if ("PUT".equals(method) && stored == null) {
                    return Reply.xml(405, Entities.errors("67", "PUT needs an id"));
                }
                List<Element> entities = Entities.children(Entities.parse(body));
                if (entities.isEmpty() || !entities.get(0).getTagName().equals(element)) {
                    return Reply.xml(400, Entities.errors("40", "Expected one " + element + " element"));
                }
                Entity saved;
                try {
                    saved = rules.save(service, stored, Entities.readEntity(entities.get(0), false));
                } catch (IllegalArgumentException e) {
                    return Reply.xml(400, Entities.errors("85", e.getMessage()));
                }
                Entities.write(out, element, saved, null, rules.computedFields(service, saved, params), rules.groups(service, saved));
                return Reply.xml(stored == null ? 201 : 200, out.append(Entities.XML_TAIL).toString());
            case "DELETE":
                if (stored == null) {
                    return Reply.xml(405, Entities.errors("67", "DELETE needs an id"));
                }
                data.service(service).remove(id);
                return Reply.xml(200, out.append(Entities.XML_TAIL).toString());
            default:
                return Reply.xml(405, Entities.errors("67", "Method " + method + " is not allowed"));
        }
    }

    /** A list read: filter[k], sort, limit ("n" or "offset,n"), display=full or display=[a,b]. */
    private void list(StringBuilder out, String service, Map<String, String> params) {
        Stream<Entity> entities = data.service(service).values().stream();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getKey().startsWith("filter[") && param.getKey().endsWith("]")) {
                String key = param.getKey().substring(7, param.getKey().length() - 1);
                String value = param.getValue();
                entities = entities.filter(e -> "customers".equals(service) && Set.of("passwd", "altpasswd").contains(key)
                        ? ShopRules.passwordMatches(e, key, value) : Entities.matches(e.get(key), value));
            }
        }
        if (params.containsKey("sort")) {
            entities = entities.sorted(Entities.sort(params.get("sort")));
        } else if ("carts".equals(service)) {
            entities = entities.sorted(Comparator.comparingLong((Entity e) -> e.id).reversed());
        }
        List<Entity> found = entities.collect(Collectors.toList());
        String[] limit = params.getOrDefault("limit", "").split(",");
        if (!limit[0].isEmpty()) {
            int offset = limit.length > 1 ? Integer.parseInt(limit[0].trim()) : 0;
            int count = Integer.parseInt(limit[limit.length - 1].trim());
            found = found.subList(Math.min(offset, found.size()), Math.min(offset + count, found.size()));
        }
        String display = params.get("display");
        Set<String> fields = null;
        if (display == null) {
            fields = new HashSet<>();
        } else if (!"full".equals(display)) {
            fields = Arrays.stream(display.replaceAll("^\\[|\\]$", "").split(","))
                    .filter(f -> !f.contains("[")).collect(Collectors.toSet());
        }
        out.append('<').append(service).append('>');
        for (Entity entity : found) {
            Entities.write(out, Entities.singular(service), entity, fields, rules.computedFields(service, entity, params),
                    display == null ? Map.of() : rules.groups(service, entity));
        }
        out.append("</").append(service).append('>');
    }
}
