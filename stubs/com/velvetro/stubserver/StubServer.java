// Stand-in for the app's servers (not reachable from here): the auth server (authenticate/client,
// authorize) and the provider/location directory API the find-a-doctor screens call, as one small
// HTTPS server on this machine. Answers are computed from stubs/data/auth.json and
// stubs/data/directory.json; the TLS key is stubs/stubserver.p12 (CN/SAN localhost), trusted by the
// run through stubs/stubserver-trust.p12. The content API (/api/) answers the app's content versions
// and version bundles from stubs/data/content: app.json and <lang>/<version id>/ (ver.json and the
// files that version changes over the shipped content).
package com.velvetro.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Paths: POST /auth/authenticate/client, POST /auth/authorize; GET /cf/contacts, /cf/facilities,
 * /cf/contact/{id}, /cf/facility/{id}, /cf/contact/specialty-list, /cf/contact/insurance-list,
 * /cf/contact/city-list (bearer authorization token required); GET /images/{contact|facility}/{id}.png;
 * content API: POST /api/authorize, GET /api/app, /api/content/{lang}/{version id} (a zip; bearer token).
 * Run with {@code start(port)} / {@code stop()}, or {@code main [port]} (default 8443).
 */
public final class StubServer {
    public static final int DEFAULT_PORT = 8443;
    private static final Pattern ITEM = Pattern.compile("/cf/(contact|facility)/(\\d+)");
    private static final Pattern IMAGE = Pattern.compile("/images/(contact|facility)/(\\d+)\\.png");
    private static final Pattern CONTENT = Pattern.compile("/api/content/([\\w-]+)/(\\d+)");
    /** ver.json status -> the key prefix of the language's version fields. */
    private static final String[][] STATUSES = {{"70_RELEASED", "pub"}, {"50_CL_QA", "prev"}, {"30_QA", "qa"}, {"10_EDIT", "edit"}};

    private static HttpsServer server;
    private static ExecutorService executor;

    private final JsonObject auth;
    private final JsonObject dir;
    private final File content;
    /** token -> expiry (epoch seconds); authentication tokens also keep their client. */
    private final Map<String, Long> authentications = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> authClients = new ConcurrentHashMap<>();
    private final Map<String, Long> authorizations = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> authzClients = new ConcurrentHashMap<>();

    private StubServer(File dataDir) throws IOException {
        auth = read(new File(dataDir, "auth.json"));
        dir = read(new File(dataDir, "directory.json"));
        content = new File(dataDir, "content");
    }

    /** Starts the server on localhost:port, once; the base directory is -Dstubserver.dir (default "stubs"). */
    public static synchronized void start(int port) throws Exception {
        if (server != null) return;
        File base = new File(System.getProperty("stubserver.dir", "stubs"));
        StubServer stub = new StubServer(new File(base, "data"));
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(base, "stubserver.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", stub::handle);
        executor = Executors.newFixedThreadPool(4);
        s.setExecutor(executor);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("StubServer listening on https://localhost:" + server.getAddress().getPort() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Matcher m;
            if ("POST".equals(method) && path.equals("/auth/authenticate/client")) authenticate(ex);
            else if ("POST".equals(method) && (path.equals("/auth/authorize") || path.equals("/api/authorize"))) authorize(ex);
            else if ("GET".equals(method) && path.startsWith("/api/")) content(ex, path);
            else if ("GET".equals(method) && (m = IMAGE.matcher(path)).matches()) image(ex, m.group(1), Long.parseLong(m.group(2)));
            else if ("GET".equals(method) && path.startsWith("/cf/")) directory(ex, path);
            else send(ex, 404, error("not found"));
        } catch (Exception e) {
            send(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    // ---- auth -----------------------------------------------------------------------------

    private void authenticate(HttpExchange ex) throws IOException {
        JsonObject body = body(ex);
        JsonObject client = null;
        for (JsonElement c : auth.getAsJsonArray("clients")) {
            if (c.getAsJsonObject().get("client_id").getAsString().equals(str(body, "client_id"))) client = c.getAsJsonObject();
        }
        if (client == null || !"client".equals(str(body, "grant_type"))) {
            send(ex, 401, error("unknown client"));
            return;
        }
        String token = UUID.randomUUID().toString();
        int life = auth.get("token_lifetime_seconds").getAsInt();
        authentications.put(token, now() + life);
        authClients.put(token, client);
        JsonObject org = new JsonObject();
        org.addProperty("org_code", client.get("org_code").getAsString());
        org.addProperty("org_name", client.get("org_name").getAsString());
        JsonArray orgs = new JsonArray();
        orgs.add(org);
        JsonObject a = new JsonObject();
        a.addProperty("access_token", token);
        a.addProperty("expires_in", life);
        a.add("orgs", orgs);
        send(ex, 200, wrap("authentication", a));
    }

    private void authorize(HttpExchange ex) throws IOException {
        JsonObject body = body(ex);
        String token = str(body, "authentication_token");
        JsonObject client = token == null ? null : authClients.get(token);
        if (!valid(authentications, token) || client == null || !"authorization_code".equals(str(body, "grant_type"))
                || !client.get("org_code").getAsString().equals(str(body, "org_code"))) {
            send(ex, 401, error("invalid authentication token"));
            return;
        }
        String autz = UUID.randomUUID().toString();
        int life = auth.get("token_lifetime_seconds").getAsInt();
        authorizations.put(autz, now() + life);
        authzClients.put(autz, client);
        JsonObject a = new JsonObject();
        a.addProperty("access_token", autz);
        a.addProperty("expires_in", life);
        a.addProperty("user_id", client.get("client_id").getAsString());
        a.addProperty("org_code", client.get("org_code").getAsString());
        a.add("role_list", client.get("role_list"));
        a.add("org_privileges", client.get("org_privileges"));
        send(ex, 200, wrap("authorization", a));
    }

    // ---- content --------------------------------------------------------------------------

    /** The authorized client's app with its content versions, or one version's files as a zip. */
    private void content(HttpExchange ex, String path) throws IOException {
        String bearer = ex.getRequestHeaders().getFirst("Authorization");
        String token = bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : null;
        if (!valid(authorizations, token)) {
            send(ex, 401, error("authorization required"));
            return;
        }
        JsonObject app = read(new File(content, "app.json"));
        if (!app.get("client_id").getAsString().equals(authzClients.get(token).get("client_id").getAsString())) {
            send(ex, 404, error("no app for this client"));
            return;
        }
        Matcher m = CONTENT.matcher(path);
        File version = m.matches() ? new File(new File(content, m.group(1)), m.group(2)) : null;
        if (path.equals("/api/app")) {
            app.add("languages", languages());
            send(ex, 200, app);
        } else if (version != null && new File(version, "ver.json").isFile()) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                addFiles(out, version, "");
            }
            ex.getResponseHeaders().set("Content-Type", "application/zip");
            ex.sendResponseHeaders(200, zip.size());
            try (OutputStream os = ex.getResponseBody()) {
                zip.writeTo(os);
            }
        } else send(ex, 404, error("not found"));
    }

    /** Per language folder: for each status, the newest version (id) holding it, and its definition. */
    private JsonArray languages() throws IOException {
        JsonArray out = new JsonArray();
        File[] langs = content.listFiles(File::isDirectory);
        for (File lang : langs == null ? new File[0] : langs) {
            JsonObject l = new JsonObject();
            l.addProperty("lang", lang.getName());
            l.addProperty("active", true);
            File[] vers = lang.listFiles(f -> new File(f, "ver.json").isFile());
            for (File v : vers == null ? new File[0] : vers) {
                JsonObject ver = read(new File(v, "ver.json"));
                for (String[] s : STATUSES) {
                    if (!s[0].equals(ver.get("status").getAsString())) continue;
                    int id = ver.get("id").getAsInt();
                    if (l.has(s[1] + "_ver") && l.get(s[1] + "_ver").getAsInt() >= id) continue;
                    JsonObject def = new JsonObject();
                    def.addProperty("id", id);
                    def.add("modified", ver.get("modified"));
                    def.add("partial", ver.get("partial"));
                    l.addProperty(s[1] + "_ver", id);
                    l.add(s[1] + "_ver_def", def);
                }
            }
            out.add(l);
        }
        return out;
    }

    private static void addFiles(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                addFiles(out, f, prefix + f.getName() + "/");
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + f.getName()));
            java.nio.file.Files.copy(f.toPath(), out);
            out.closeEntry();
        }
    }

    // ---- directory ------------------------------------------------------------------------

    private void directory(HttpExchange ex, String path) throws IOException {
        String bearer = ex.getRequestHeaders().getFirst("Authorization");
        if (bearer == null || !bearer.startsWith("Bearer ") || !valid(authorizations, bearer.substring(7))) {
            send(ex, 401, error("authorization required"));
            return;
        }
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Matcher m = ITEM.matcher(path);
        String host = "https://" + ex.getRequestHeaders().getFirst("Host");
        boolean group = dir.get("ac_group").getAsString().equals(q.get("ac_group"));
        switch (path) {
            case "/cf/contacts": send(ex, 200, page(group ? items(true, host) : new ArrayList<>(), q)); return;
            case "/cf/facilities": send(ex, 200, page(group ? items(false, host) : new ArrayList<>(), q)); return;
            case "/cf/contact/specialty-list": send(ex, 200, list(group ? dir.getAsJsonArray("specialties") : new JsonArray())); return;
            case "/cf/contact/insurance-list": send(ex, 200, list(group ? dir.getAsJsonArray("insurances") : new JsonArray())); return;
            case "/cf/contact/city-list": send(ex, 200, list(group ? cities() : new JsonArray())); return;
            default:
        }
        if (m.matches()) {
            long id = Long.parseLong(m.group(2));
            for (JsonObject item : items(m.group(1).equals("contact"), host)) {
                if (item.get("id").getAsLong() == id) {
                    strip(item);
                    send(ex, 200, wrap("data", item));
                    return;
                }
            }
        }
        send(ex, 404, error("not found"));
    }

    /** Providers (with their location's address) or locations, as the API answers them, plus search keys. */
    private List<JsonObject> items(boolean providers, String host) {
        Map<Long, JsonObject> locations = new HashMap<>();
        for (JsonElement e : dir.getAsJsonArray("facilities")) locations.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        Map<String, String> specialties = new HashMap<>();
        for (JsonElement e : dir.getAsJsonArray("specialties")) {
            specialties.put(e.getAsJsonObject().get("code").getAsString(), e.getAsJsonObject().get("description").getAsString());
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : dir.getAsJsonArray(providers ? "providers" : "facilities")) {
            JsonObject src = e.getAsJsonObject();
            JsonObject loc = providers ? locations.get(src.get("facility").getAsLong()) : src;
            JsonObject it = new JsonObject();
            it.add("id", src.get("id"));
            if (providers) {
                String first = src.get("first_name").getAsString(), last = src.get("last_name").getAsString();
                it.addProperty("title", first + " " + last + ", " + src.get("degree").getAsString());
                JsonArray sp = src.getAsJsonArray("specialties");
                it.addProperty("subtitle", specialties.get(sp.get(0).getAsString()));
                it.addProperty("office_phone", src.get("office_phone").getAsString());
                it.addProperty("_sort", last + " " + first);
                it.add("_specialties", sp);
                it.add("_insurances", src.get("insurances"));
            } else {
                it.add("title", src.get("title"));
                it.add("office_phone", src.get("office_phone"));
                if (src.has("other_phone")) it.add("other_phone", src.get("other_phone"));
                if (src.has("wait_minutes")) it.addProperty("wait_time", "About " + src.get("wait_minutes").getAsInt() + " min wait");
                it.add("_sort", src.get("title"));
                it.add("_type", src.get("type"));
            }
            for (String k : new String[] {"address", "address2", "city", "state", "zip", "latitude", "longitude"}) {
                if (loc.has(k)) it.add(k, loc.get(k));
            }
            it.addProperty("image_url", host + "/images/" + (providers ? "contact/" : "facility/") + src.get("id").getAsLong() + ".png");
            out.add(it);
        }
        return out;
    }

    /** Filters by search, allSpecialty, insurance, city, zip and type; orders by distance from lat/lon (or the zip); pages. */
    private JsonObject page(List<JsonObject> all, Map<String, String> q) {
        double[] origin = latLon(q.get("lat"), q.get("lon"));
        JsonArray zipAt = q.containsKey("zip") && dir.getAsJsonObject("zips").has(q.get("zip"))
                ? dir.getAsJsonObject("zips").getAsJsonArray(q.get("zip")) : null;
        if (origin == null && zipAt != null) origin = new double[] {zipAt.get(0).getAsDouble(), zipAt.get(1).getAsDouble()};
        String search = lower(q.get("search"));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject it : all) {
            if (search != null && !lower(it.get("title").getAsString()).contains(search)) continue;
            if (q.containsKey("allSpecialty") && !has(it.get("_specialties"), q.get("allSpecialty"))) continue;
            if (q.containsKey("insurance") && !has(it.get("_insurances"), q.get("insurance"))) continue;
            if (q.containsKey("city") && !q.get("city").equalsIgnoreCase(it.get("city").getAsString())) continue;
            if (q.containsKey("zip") && !q.get("zip").equals(it.get("zip").getAsString())) continue;
            if (q.containsKey("type") && !(it.has("_type") && q.get("type").equalsIgnoreCase(it.get("_type").getAsString()))) continue;
            if (origin != null) {
                double miles = miles(origin[0], origin[1], it.get("latitude").getAsDouble(), it.get("longitude").getAsDouble());
                it.addProperty("_miles", miles);
                it.addProperty("distance", Math.round(miles * 10) / 10.0);
                it.addProperty("distance_fixed", String.format(Locale.US, "%.1f", miles));
            }
            hits.add(it);
        }
        hits.sort(origin != null ? Comparator.comparingDouble(it -> it.get("_miles").getAsDouble())
                : Comparator.comparing(it -> it.get("_sort").getAsString()));
        int limit = Math.max(1, Math.min(100, num(q.get("limit"), 25)));
        int page = Math.max(1, num(q.get("page"), 1));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(hits.size(), page * limit); i++) data.add(strip(hits.get(i)));
        JsonObject r = new JsonObject();
        r.add("data", data);
        r.addProperty("count", hits.size());
        r.addProperty("page", page);
        r.addProperty("limit", limit);
        return r;
    }

    private JsonArray cities() {
        List<String> names = new ArrayList<>();
        for (JsonElement e : dir.getAsJsonArray("facilities")) {
            String c = e.getAsJsonObject().get("city").getAsString();
            if (!names.contains(c)) names.add(c);
        }
        names.sort(null);
        JsonArray a = new JsonArray();
        for (String c : names) {
            JsonObject o = new JsonObject();
            o.addProperty("name", c);
            a.add(o);
        }
        return a;
    }

    /** A small square PNG in a colour taken from the item's id. */
    private void image(HttpExchange ex, String kind, long id) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id * 0.137f + (kind.equals("facility") ? 0.5f : 0f)) % 1f, 0.45f, 0.85f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream os = ex.getResponseBody()) {
            png.writeTo(os);
        }
    }

    // ---- helpers --------------------------------------------------------------------------

    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(a));
    }

    private static double[] latLon(String lat, String lon) {
        try {
            return lat == null || lon == null ? null : new double[] {Double.parseDouble(lat), Double.parseDouble(lon)};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean has(JsonElement array, String value) {
        if (array == null) return false;
        for (JsonElement e : array.getAsJsonArray()) if (e.getAsString().equalsIgnoreCase(value)) return true;
        return false;
    }

    private static JsonObject strip(JsonObject it) {
        for (String k : new ArrayList<>(it.keySet())) if (k.startsWith("_")) it.remove(k);
        return it;
    }

    private static boolean valid(Map<String, Long> tokens, String token) {
        Long exp = token == null ? null : tokens.get(token);
        return exp != null && exp > now();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String v = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).trim();
            if (!v.isEmpty()) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), v);
        }
        return q;
    }

    private static int num(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.US);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        try (Reader r = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement e = JsonParser.parseReader(r);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static JsonObject read(File f) throws IOException {
        try (Reader r = new FileReader(f, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject list(JsonArray data) {
        return wrap("data", data);
    }

    private static JsonObject error(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("error", msg);
        return o;
    }

    private static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
