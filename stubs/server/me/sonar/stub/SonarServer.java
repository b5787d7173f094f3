/*
 * Stand-in for the app's own server (sonar_api, http://127.0.0.1:8089/), which is not in the
 * repository and cannot be had. It answers every call of connection/SonarURL, the web sign-in
 * pages, the pictures the users' URLs name, the about/terms/FAQ pages, Mixpanel's /track,
 * /engage and /decide, and the few Twitter API 1.1 calls twitter4j makes for the app (under
 * /twitter-api/1.1/, see src/main/resources/twitter4j.properties). It works in memory on the data
 * of stubs/server/seed.json; what the app posts changes that data. See /README.md for the start.
 */
package me.sonar.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

@SuppressWarnings({"unchecked", "rawtypes"})
public class SonarServer {
    public static final int PORT = 8089;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/";
    /** nearby.json leaves out users farther than this from the query point; venues.json uses VENUE_RADIUS. */
    static final double RADIUS = 100000, VENUE_RADIUS = 10000;
    /** A check-in counts as "here now" for this long. */
    static final long HERE_NOW_SECONDS = 3 * 3600;

    private static SonarServer instance;

    private final ObjectMapper mapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final boolean verbose;
    private HttpServer http;

    private List<Object> facebookPermissions;
    private final Map<String, Map> users = new LinkedHashMap<String, Map>();
    private final List<Map> twitterAccounts = new ArrayList<Map>(), tweets = new ArrayList<Map>(),
            venues = new ArrayList<Map>(), checkins = new ArrayList<Map>(),
            notifications = new ArrayList<Map>(), devices = new ArrayList<Map>();
    private long nextId;
    private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();

    private SonarServer(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Starts the server on 127.0.0.1:8089 once per JVM. When the port is already held by another
     * instance (another classloader, or the README's start command), returns an instance that
     * does not own the port.
     */
    public static synchronized SonarServer startOnce() {
        if (instance == null) {
            instance = start(false);
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        SonarServer s = start(true);
        if (s.http == null) {
            System.out.println("[sonar-stub] already running at " + BASE);
            return;
        }
        System.out.println("[sonar-stub] listening at " + BASE);
        Thread.currentThread().join();
    }

    /** True when this instance listens on the port, false when another one did already. */
    public boolean isOwner() {
        return http != null;
    }

    private static SonarServer start(boolean verbose) {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        SonarServer s = new SonarServer(verbose);
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        } catch (BindException e) {
            if (!s.pingOther()) throw new IllegalStateException("port " + PORT + " is taken by something else", e);
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            s.load();
        } catch (IOException e) {
            s.http.stop(0);
            s.http = null;
            throw new IllegalStateException("cannot read the seed (system property sonar.seed, else stubs/server/seed.json)", e);
        }
        s.http.createContext("/", ex -> s.handle(ex));
        s.http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sonar-stub");
            t.setDaemon(true);
            return t;
        }));
        // Threads inherit daemon status: started from a daemon thread, the dispatcher does not keep a test JVM alive.
        Thread starter = new Thread(s.http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return s;
    }

    private boolean pingOther() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + "stub/ping").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            return c.getResponseCode() == 200 && new String(readAll(c.getInputStream()), "UTF-8").startsWith("sonar-stub");
        } catch (IOException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- data

    private synchronized void load() throws IOException {
        File file = new File(System.getProperty("sonar.seed", "stubs/server/seed.json"));
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8").replace("{api}", BASE);
        Map seed = mapper.readValue(text, Map.class);
        for (Collection c : Arrays.<Collection>asList(users.keySet(), twitterAccounts, tweets, venues, checkins, notifications, devices)) c.clear();
        long now = now();
        nextId = 100;
        facebookPermissions = list(seed, "facebookPermissions");
        for (Map u : (List<Map>) list(seed, "users")) {
            users.put(s(u, "sonarId"), u);
            if (u.get("email") == null && onSonar(u)) u.put("email", u.get("sonarId") + "@example.org");
            if (u.get("analyticsId") == null) u.put("analyticsId", "an-" + u.get("sonarId"));
            Map pos = (Map) u.get("position");
            if (pos != null) pos.put("timestamp", now - l(pos, "minutesAgo") * 60);
            Map tw = (Map) u.get("twitter");
            if (tw != null) {
                tw.put("sonarId", u.get("sonarId"));
                tw.put("name", u.get("name"));
                twitterAccounts.add(tw);
            }
            for (Map a : (List<Map>) list(u, "authorizations")) {
                if ("twitter".equals(a.get("provider")) && tw != null) {
                    a.put("token", tw.get("token"));
                    a.put("secret", tw.get("secret"));
                }
            }
        }
        for (Map u : users.values()) {
            for (Object f : list(u, "friends")) {
                List back = list(users.get(f), "friends");
                if (!back.contains(u.get("sonarId"))) back.add(u.get("sonarId"));
            }
        }
        twitterAccounts.addAll(list(seed, "twitterAccounts"));
        for (Map t : (List<Map>) list(seed, "tweets")) {
            t.put("id", nextId++);
            t.put("createdAt", (now - l(t, "minutesAgo") * 60) * 1000);
            tweets.add(t);
        }
        venues.addAll(list(seed, "venues"));
        for (Map c : (List<Map>) list(seed, "checkins")) {
            c.put("id", "c" + nextId++);
            c.put("timestamp", now - l(c, "minutesAgo") * 60);
            checkins.add(c);
        }
        for (Map n : (List<Map>) list(seed, "notifications")) {
            n.put("timestamp", now - l(n, "minutesAgo") * 60);
            if (n.get("group") == null) n.put("group", "activities");
            n.put("viewed", false);
            notifications.add(n);
        }
        for (Map u : users.values()) if (onSonar(u)) registerXmpp(u);
    }

    /**
     * False for the seed's people with "onSonar": false: known to the server through a connected
     * service (their own sonarId is only the server's key), served without a sonarId, unable to sign in.
     */
    private static boolean onSonar(Map u) {
        return !Boolean.FALSE.equals(u.get("onSonar"));
    }

    private Map byToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (Map u : users.values()) if (token.equals(u.get("authToken"))) return u;
        return null;
    }

    private Map venue(String id) {
        for (Map v : venues) if (v.get("foursquareId").equals(id)) return v;
        return null;
    }

    private Map twitterById(Object id) {
        for (Map t : twitterAccounts) if (String.valueOf(t.get("id")).equals(String.valueOf(id))) return t;
        return null;
    }

    private Map twitterByName(String name) {
        for (Map t : twitterAccounts) if (((String) t.get("screenName")).equalsIgnoreCase(name)) return t;
        return null;
    }

    private List<Map> tweetsOf(Map account) {
        List<Map> out = new ArrayList<Map>();
        for (Map t : tweets) if (String.valueOf(t.get("user")).equals(String.valueOf(account.get("id")))) out.add(t);
        out.sort((a, b) -> Long.compare(l(b, "createdAt"), l(a, "createdAt")));
        return out;
    }

    private List<Map> checkinsOf(String sonarId) {
        List<Map> out = new ArrayList<Map>();
        for (Map c : checkins) if (sonarId.equals(c.get("sonarId"))) out.add(c);
        out.sort((a, b) -> Long.compare(l(b, "timestamp"), l(a, "timestamp")));
        return out;
    }

    private boolean hereNow(Map u, String venueId) {
        List<Map> cs = checkinsOf(s(u, "sonarId"));
        return !cs.isEmpty() && cs.get(0).get("venue").equals(venueId) && now() - l(cs.get(0), "timestamp") <= HERE_NOW_SECONDS;
    }

    /** True when twitter account a follows account b (ids compared as text: the seed has ints, new ones longs). */
    private static boolean follows(Map a, Map b) {
        for (Object id : list(a, "follows")) if (String.valueOf(id).equals(String.valueOf(b.get("id")))) return true;
        return false;
    }

    private boolean friends(Map a, Map b) {
        return a != null && list(a, "friends").contains(b.get("sonarId"));
    }

    private List<Map> mutual(Map a, Map b) {
        List<Map> out = new ArrayList<Map>();
        if (a == null || a == b) return out;
        for (Object f : list(b, "friends")) if (list(a, "friends").contains(f) && users.get(f) != null) out.add(users.get(f));
        return out;
    }

    /** The user's last known place: the newer of the last posted location and the last check-in. */
    private Map pong(Map u, double[] from) {
        Map pos = (Map) u.get("position");
        List<Map> cs = checkinsOf(s(u, "sonarId"));
        Map c = cs.isEmpty() ? null : cs.get(0);
        Map p;
        if (c != null && (pos == null || l(c, "timestamp") >= l(pos, "timestamp"))) {
            Map v = venue(s(c, "venue"));
            p = obj("lat", v.get("lat"), "lng", v.get("lng"), "timestamp", c.get("timestamp"), "via", "Foursquare",
                    "message", c.get("shout"), "venueName", v.get("name"), "sourceUrl", null, "serviceType", "foursquare");
        } else if (pos != null) {
            p = obj("lat", pos.get("lat"), "lng", pos.get("lng"), "timestamp", pos.get("timestamp"), "via", "Sonar",
                    "message", null, "venueName", null, "sourceUrl", null, "serviceType", "sonar");
        } else {
            return null;
        }
        p.put("distanceMeters", from == null ? 0.0 : distance(from[0], from[1], d(p, "lat"), d(p, "lng")));
        return p;
    }

    private double[] where(Map u) {
        Map p = u == null ? null : pong(u, null);
        return p == null ? null : new double[] {d(p, "lat"), d(p, "lng")};
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 10) / 10.0;
    }

    // ---------------------------------------------------------------- JSON the app reads

    /** A User as `viewer` sees it; distances from `from` (or the viewer's own last place). */
    private Map userJson(Map u, Map viewer, double[] from) {
        String id = s(u, "sonarId");
        List<Map> cs = checkinsOf(id), mutual = mutual(viewer, u);
        long lastCheckin = cs.isEmpty() ? 0 : l(cs.get(0), "timestamp");
        Map tw = (Map) u.get("twitter");
        return obj("sonarId", onSonar(u) ? id : null, "personId", "p-" + id, "name", u.get("name"), "summary", u.get("summary"),
                "bio", u.get("bio"), "location", u.get("location"), "pictureUrl", picture(id),
                "largePictureUrl", picture(id) + "?size=256", "statusMessage", u.get("statusMessage"),
                "twitterHandle", tw == null ? null : tw.get("screenName"), "facebookId", u.get("facebookId"),
                "score", mutual.size(), "featured", Boolean.TRUE.equals(u.get("featured")), "canMessage", true,
                "friend", friends(viewer, u), "timeSinceLastCheckin", lastCheckin == 0 ? null : ago(lastCheckin),
                "lastCheckedInAtTimestamp", lastCheckin, "pong", pong(u, from != null ? from : where(viewer)),
                "profiles", profilesJson(u, viewer, mutual, cs));
    }

    private List<Map> profilesJson(Map u, Map viewer, List<Map> mutual, List<Map> cs) {
        List<Map> out = new ArrayList<Map>();
        for (Map p : (List<Map>) list(u, "profiles")) {
            String service = s(p, "service");
            List data = new ArrayList(list(p, "data"));
            Map j = obj("service", service, "badge", p.get("badge"), "enabled", !Boolean.FALSE.equals(p.get("enabled")),
                    "summary", p.get("summary"), "data", data, "requestErrors", new ArrayList());
            if (service.equals("sonar")) {
                List<Map> shared = new ArrayList<Map>(), people = new ArrayList<Map>();
                for (Map f : mutual) {
                    shared.add(obj("sonarId", f.get("sonarId"), "name", f.get("name"), "pictureUrl", picture(s(f, "sonarId"))));
                    people.add(obj("header", f.get("name"), "photoUrl", picture(s(f, "sonarId")), "message", f.get("summary")));
                }
                j.put("sharedFriends", shared);
                if (!people.isEmpty()) data.add(obj("name", "Shared Friends", "data", people));
            } else if (service.equals("facebook")) {
                j.put("facebookId", u.get("facebookId"));
                j.put("areFriends", friends(viewer, u));
            } else if (service.equals("foursquare")) {
                j.put("connected", true);
                List<String> names = new ArrayList<String>();
                for (Map c : cs.subList(0, Math.min(3, cs.size()))) names.add(s(venue(s(c, "venue")), "name"));
                if (!names.isEmpty()) data.add(obj("name", "Info", "data", Arrays.asList(obj("header", "Recent check-ins", "body", names))));
            } else if (service.equals("linkedin")) {
                j.put("linkedinId", u.get("linkedinId"));
                j.put("connected", true);
            } else if (service.equals("twitter")) {
                Map tw = (Map) u.get("twitter"), mine = viewer == null ? null : (Map) viewer.get("twitter");
                List<Map> ts = tw == null ? new ArrayList<Map>() : tweetsOf(tw);
                j.put("twitterHandle", tw == null ? null : tw.get("screenName"));
                j.put("followsMe", tw != null && mine != null && follows(tw, mine));
                j.put("followedByMe", tw != null && mine != null && follows(mine, tw));
                j.put("lastTweet", ts.isEmpty() ? null : ts.get(0).get("text"));
                j.put("timeSinceLastTweet", ts.isEmpty() ? null : ago(l(ts.get(0), "createdAt") / 1000));
                j.put("tweetAtCopy", tw == null ? null : "@" + tw.get("screenName") + " I just saw you on Sonar!");
                j.put("relations", list(p, "relations"));
            }
            out.add(j);
        }
        return out;
    }

    private Map selfJson(Map u) {
        List<Map> auths = new ArrayList<Map>();
        // Every user is on Sonar: the app counts "sonar" among the connected services (its profile page and card row).
        auths.add(authJson(obj("provider", "sonar")));
        for (Map a : (List<Map>) list(u, "authorizations")) auths.add(authJson(a));
        return obj("sonarId", u.get("sonarId"), "name", u.get("name"), "email", u.get("email"),
                "statusMessage", u.get("statusMessage"), "photoUrl", picture(s(u, "sonarId")), "analyticsId", u.get("analyticsId"),
                "features", obj("debugging", obj("visible", Boolean.TRUE.equals(u.get("debugVisible")))), "authorizations", auths);
    }

    private Map authJson(Map a) {
        return obj("provider", a.get("provider"), "token", a.get("token"), "secret", a.get("secret"),
                "valid", !Boolean.FALSE.equals(a.get("valid")), "invalidReason", a.get("invalidReason"));
    }

    private Map venueJson(Map v, double[] from) {
        int here = 0;
        for (Map u : users.values()) if (hereNow(u, s(v, "foursquareId"))) here++;
        return obj("foursquareId", v.get("foursquareId"), "name", v.get("name"), "address", v.get("address"), "hereNow", here,
                "distance", from == null ? 0.0 : distance(from[0], from[1], d(v, "lat"), d(v, "lng")),
                "iconUrlHq", BASE + "pictures/venue-" + v.get("foursquareId") + ".png");
    }

    private Map notificationJson(Map n, Map viewer) {
        Map from = users.get(n.get("from"));
        return obj("id", n.get("id"), "type", n.get("type"), "message", n.get("message"), "timestamp", n.get("timestamp"),
                "group", n.get("group"), "viewed", n.get("viewed"), "user", from == null ? null : userJson(from, viewer, null),
                "personId", from == null ? null : "p-" + n.get("from"), "sonarId", n.get("from"),
                "name", from == null ? null : from.get("name"), "pictureUrl", from == null ? null : picture(s(from, "sonarId")));
    }

    private static String picture(String key) {
        return BASE + "pictures/" + key + ".png";
    }

    // ---------------------------------------------------------------- accounts

    private Map newUser(String name, String analyticsId) {
        String id = "u" + nextId++;
        Map u = obj("sonarId", id, "authToken", "tok-" + hex(), "name", name, "email", id + "@example.org",
                "analyticsId", analyticsId != null && !analyticsId.isEmpty() ? analyticsId : "an-" + id,
                "friends", new ArrayList(), "authorizations", new ArrayList(),
                "profiles", new ArrayList(Arrays.asList(obj("service", "sonar", "summary", "New on Sonar"))));
        users.put(id, u);
        return u;
    }

    /** Adds or renews the user's authorization for a service (and what the service brings). */
    private void connect(Map u, String service, String token) {
        Map a = null;
        for (Map x : (List<Map>) list(u, "authorizations")) if (service.equals(x.get("provider"))) a = x;
        if (a == null) list(u, "authorizations").add(a = obj("provider", service));
        String secret = s(a, "secret");
        if (service.equals("twitter")) {
            Map tw = (Map) u.get("twitter");
            if (tw == null) {
                String screen = s(u, "name").toLowerCase(Locale.US).replaceAll("[^a-z0-9_]", "");
                if (screen.isEmpty() || twitterByName(screen) != null) screen = screen + nextId;
                u.put("twitter", tw = obj("id", 9500 + nextId++, "screenName", screen, "name", u.get("name"),
                        "token", "tw-" + hex(), "secret", "tws-" + hex(), "sonarId", u.get("sonarId"), "follows", new ArrayList()));
                twitterAccounts.add(tw);
            }
            token = s(tw, "token");
            secret = s(tw, "secret");
        } else if (token == null) {
            token = a.get("token") != null ? s(a, "token") : service.substring(0, 2) + "-" + hex();
        }
        if (service.equals("facebook") && u.get("facebookId") == null) u.put("facebookId", "fb" + nextId++);
        if (service.equals("linkedin") && u.get("linkedinId") == null) u.put("linkedinId", "li" + nextId++);
        a.put("token", token);
        a.put("secret", secret);
        a.put("valid", true);
        a.put("invalidReason", null);
        for (Map p : (List<Map>) list(u, "profiles")) if (service.equals(p.get("service"))) return;
        list(u, "profiles").add(obj("service", service, "summary", readable(service) + " connected"));
    }

    private void registerXmpp(Map u) {
        prosody("register", s(u, "sonarId"), "localhost", s(u, "authToken"));
    }

    /** Runs prosodyctl with the config of stubs/prosody/start.sh; logs one line when that fails. */
    private void prosody(String... args) {
        File cfg = new File(System.getProperty("sonar.prosody.cfg", "target/prosody/prosody.cfg.lua")).getAbsoluteFile();
        if (!cfg.isFile()) {
            System.out.println("[sonar-stub] no Prosody config at " + cfg + ": skipped prosodyctl " + args[0] + " " + args[1]);
            return;
        }
        List<String> cmd = new ArrayList<String>(Arrays.asList("prosodyctl", "--config", cfg.getPath()));
        cmd.addAll(Arrays.asList(args));
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(readAll(p.getInputStream()), "UTF-8").trim();
            if (!p.waitFor(20, TimeUnit.SECONDS) || p.exitValue() != 0) {
                System.out.println("[sonar-stub] prosodyctl " + args[0] + " " + args[1] + " failed: " + out.replace('\n', ' '));
            }
        } catch (Exception e) {
            System.out.println("[sonar-stub] prosodyctl " + args[0] + " " + args[1] + " failed: " + e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: path, method, decoded query and form parameters, raw body. */
    class Req {
        final HttpExchange ex;
        final String path, method;
        final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            path = ex.getRequestURI().getRawPath();
            method = ex.getRequestMethod();
            body = readAll(ex.getRequestBody());
            parse(ex.getRequestURI().getRawQuery(), true);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("x-www-form-urlencoded")) parse(new String(body, "ISO-8859-1"), false);
        }

        /**
         * Query strings the app builds are form-encoded and then encoded again by RestTemplate:
         * first undo %xx only, then form-decode. A query encoded once decodes
         * the same way unless its values hold a literal '+' or '%'.
         */
        private void parse(String raw, boolean twice) throws IOException {
            if (raw == null) return;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                if (twice) {
                    k = unescape(k);
                    v = unescape(v);
                }
                params.computeIfAbsent(formDecode(k), x -> new ArrayList<String>()).add(formDecode(v));
            }
        }

        String get(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String need(String name) {
            String v = get(name);
            if (v == null || v.isEmpty()) throw new HttpError(400, "missing parameter " + name);
            return v;
        }

        double num(String name, double dflt) {
            String v = get(name);
            try {
                return v == null || v.isEmpty() ? dflt : Double.parseDouble(v);
            } catch (NumberFormatException e) {
                throw new HttpError(400, "bad number for " + name + ": " + v);
            }
        }

        boolean accepts(String type) {
            String a = ex.getRequestHeaders().getFirst("Accept");
            return a != null && a.contains(type);
        }

        /** The user whose token the call carries: header, query/form, sonar_auth_token or cookie. */
        Map user() {
            List<String> tokens = new ArrayList<String>();
            tokens.add(ex.getRequestHeaders().getFirst("auth_token"));
            for (String n : new String[] {"auth_token", "sonar_auth_token"}) if (params.get(n) != null) tokens.addAll(params.get(n));
            for (String c : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
                for (String part : c.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && (kv[0].equals("auth_token") || kv[0].equals("sonar_auth_token"))) tokens.add(kv[1]);
                }
            }
            for (String t : tokens) {
                Map u = byToken(t);
                if (u != null) return u;
            }
            throw new HttpError(401, "unknown or missing auth_token");
        }
    }

    private void handle(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            if (verbose) System.out.println("[sonar-stub] " + r.method + " " + ex.getRequestURI());
            synchronized (this) {
                route(r);
            }
        } catch (HttpError e) {
            send(ex, e.status, "application/json; charset=utf-8", json(obj("error", e.getMessage())));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", json(obj("error", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    private void route(Req r) throws Exception {
        String p = r.path, m = r.method;
        Matcher x;
        if (p.startsWith("/twitter-api/1.1/")) {
            twitterApi(r, p.substring("/twitter-api/1.1/".length()));
        } else if ((x = match("/users/auth/(\\w+)(/done)?", p)) != null) {
            signIn(r, x.group(1), x.group(2) != null);
        } else if (p.equals("/users/self.json") && m.equals("DELETE")) {
            deleteUser(r.user());
            send(r.ex, 204, null, null);
        } else if (p.equals("/users/self.json")) {
            ok(r, selfJson(r.user()));
        } else if (p.equals("/facebook_permissions.json")) {
            ok(r, facebookPermissions);
        } else if (p.equals("/alpha/authorizations.json") && m.equals("POST")) {
            authorize(r);
        } else if (p.equals("/nearby.json")) {
            nearby(r);
        } else if (p.equals("/venues.json")) {
            venuesNear(r);
        } else if (p.equals("/users.json")) {
            Map me = r.user(), v = venue(r.need("foursquare_venue_id"));
            if (v == null) throw new HttpError(404, "no venue " + r.get("foursquare_venue_id"));
            List<Map> out = new ArrayList<Map>();
            for (Map u : users.values()) if (hereNow(u, s(v, "foursquareId"))) out.add(userJson(u, me, null));
            out.sort((a, b) -> Long.compare(l(b, "lastCheckedInAtTimestamp"), l(a, "lastCheckedInAtTimestamp")));
            ok(r, obj("users", out, "info", venueJson(v, where(me))));
        } else if (p.equals("/v1/friends.json")) {
            Map me = r.user();
            List<Map> out = new ArrayList<Map>();
            for (Object f : list(me, "friends")) if (users.get(f) != null) out.add(userJson(users.get(f), me, null));
            out.sort((a, b) -> s(a, "name").compareTo(s(b, "name")));
            ok(r, obj("users", out));
        } else if (p.equals("/checkins")) {
            checkin(r);
        } else if ((x = match("/v1/users/([^/]+)/statuses", p)) != null) {
            Map me = own(r, x.group(1));
            if (m.equals("POST")) {
                String status = r.get("status");
                me.put("statusMessage", status == null || status.isEmpty() ? null : status);
                list(me, "statusHistory").add(0, obj("status", me.get("statusMessage"), "timestamp", now()));
            }
            ok(r, obj("sonarId", me.get("sonarId"), "statusMessage", me.get("statusMessage"), "history", list(me, "statusHistory")));
        } else if (p.equals("/v1/userlocations")) {
            Map me = r.user();
            if (m.equals("POST")) {
                Map pos = obj("lat", r.num("latitude", Double.NaN), "lng", r.num("longitude", Double.NaN),
                        "accuracy", r.num("horizontal_accuracy", 0), "provider", r.get("provider"), "timestamp", now());
                if (Double.isNaN(d(pos, "lat")) || Double.isNaN(d(pos, "lng"))) throw new HttpError(400, "latitude and longitude needed");
                me.put("position", pos);
                list(me, "locations").add(0, pos);
            }
            ok(r, list(me, "locations"));
        } else if (p.equals("/v1/invites")) {
            invite(r);
        } else if ((x = match("/users/([^/]+)/apps", p)) != null) {
            Map me = own(r, x.group(1));
            if (m.equals("POST")) {
                Map dto = mapper.readValue(r.body, Map.class);
                me.put("apps", obj("platform", dto.get("platform"), "apps", list(dto, "apps"), "timestamp", now()));
                ok(r, obj("count", list(dto, "apps").size()));
            } else {
                ok(r, me.get("apps"));
            }
        } else if ((x = match("/v1/devices(?:/([^/]*))?", p)) != null) {
            device(r, x.group(1));
        } else if ((x = match("/v1/notifications(?:/([^/]+))?", p)) != null) {
            notification(r, x.group(1));
        } else if (p.equals("/twitter/user.json")) {
            r.user();
            Map t = twitterById(r.need("user_id"));
            if (t == null) throw new HttpError(404, "no twitter user " + r.get("user_id"));
            ok(r, obj("id", t.get("id"), "name", t.get("name"), "screenName", t.get("screenName"),
                    "profileImageUrlHttps", picture("tw-" + t.get("id"))));
        } else if (p.equals("/v1/twitter/timeline.json")) {
            r.user();
            Map t = twitterByName(r.need("screen_name"));
            if (t == null) throw new HttpError(404, "no twitter user " + r.get("screen_name"));
            List<Map> out = new ArrayList<Map>();
            for (Map tweet : tweetsOf(t)) out.add(obj("id", tweet.get("id"), "text", tweet.get("text"), "createdAt", tweet.get("createdAt")));
            ok(r, out);
        } else if ((x = match("/pictures/([\\w.-]+)\\.png", p)) != null) {
            send(r.ex, 200, "image/png", png(x.group(1), (int) Math.max(8, Math.min(512, r.num("size", 96)))));
        } else if ((x = match("/(about|terms|faq)", p)) != null) {
            String[] text = {"About Sonar", "Sonar shows you the people you know, and the people you should know, nearby.",
                    "Terms of Service", "Use Sonar kindly. Your location is shared only with people on Sonar.",
                    "FAQ", "<a name=\"whyconnect\"></a>Why connect services? Sonar finds friends and shared interests through them."};
            int i = x.group(1).equals("about") ? 0 : x.group(1).equals("terms") ? 2 : 4;
            html(r, 200, text[i], "<p>" + text[i + 1] + "</p>");
        } else if (p.equals("/track") || p.equals("/engage")) {
            send(r.ex, 200, "text/plain", "1".getBytes("UTF-8"));
        } else if (p.equals("/decide")) {
            // Mixpanel's /decide always gets empty survey and notification lists here. Mixpanel
            // answers with those set up for the project.
            ok(r, obj("surveys", new ArrayList(), "notifications", new ArrayList()));
        } else if (p.equals("/stub/ping")) {
            send(r.ex, 200, "text/plain", "sonar-stub".getBytes("UTF-8"));
        } else if (p.equals("/stub/reset") && m.equals("POST")) {
            load();
            ok(r, obj("users", users.keySet()));
        } else if (p.equals("/")) {
            html(r, 200, "Sonar stand-in", "<p>The app's server stand-in. Users: " + users.keySet() + "</p>");
        } else {
            throw new HttpError(404, "no such call: " + m + " " + p);
        }
    }

    private Map own(Req r, String sonarId) {
        Map me = r.user();
        if (!sonarId.equals(me.get("sonarId"))) throw new HttpError(403, "not your account: " + sonarId);
        return me;
    }

    // ---------------------------------------------------------------- calls

    /**
     * Web sign-in: without `outcome` a page to choose who signs in; `outcome=complete` signs in
     * the carried auth_token's user, else `user=<sonarId>`, else a new user (`name=`), sets the
     * auth_token cookie and redirects to .../done?sonar_auth=complete; `outcome=cancel|error`
     * redirect to ...?sonar_auth=cancel|error.
     */
    private void signIn(Req r, String service, boolean done) throws IOException {
        String here = BASE + "users/auth/" + service;
        if (done) {
            html(r, 200, "Sonar", "<p>Sign-in finished: " + esc(String.valueOf(r.get("sonar_auth"))) + "</p>");
            return;
        }
        boolean known = Arrays.asList("foursquare", "twitter", "linkedin", "facebook").contains(service);
        String outcome = r.get("outcome");
        if (outcome == null && r.get("user") != null) outcome = "complete";
        if (outcome == null && known) {
            String query = r.ex.getRequestURI().getRawQuery();
            String self = here + "?" + (query == null ? "" : query + "&");
            Map current = byToken(r.get("auth_token"));
            StringBuilder b = new StringBuilder("<p>Sign in to Sonar with " + readable(service) + " (stand-in).</p><ul>");
            if (current != null) b.append(link(self + "outcome=complete", "Connect " + readable(service) + " to " + current.get("name")));
            for (Map u : users.values()) if (onSonar(u)) b.append(link(self + "user=" + u.get("sonarId") + "&outcome=complete", "Continue as " + u.get("name")));
            b.append(link(self + "outcome=cancel", "Cancel")).append(link(self + "outcome=error", "Fail with an error")).append("</ul>");
            b.append("<form method=\"get\" action=\"").append(here).append("\"><input type=\"hidden\" name=\"outcome\" value=\"complete\">");
            for (Map.Entry<String, List<String>> e : r.params.entrySet()) {
                if (!e.getKey().equals("auth_token")) b.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"").append(esc(e.getValue().get(0))).append("\">");
            }
            b.append("New user: <input name=\"name\"><input type=\"submit\" value=\"Sign up\"></form>");
            html(r, 200, "Sign in with " + readable(service), b.toString());
            return;
        }
        Map u = null;
        if (known && "complete".equals(outcome)) {
            String name = r.get("name");
            if (r.get("user") != null) u = users.get(r.get("user"));
            else if ((u = byToken(r.get("auth_token"))) == null) u = newUser(name != null && !name.isEmpty() ? name : readable(service) + " User " + nextId, r.get("analytics_id"));
            if (u != null && !onSonar(u)) u = null;
        }
        if (u == null) {
            outcome = "cancel".equals(outcome) ? "cancel" : "error";
        } else {
            connect(u, service, null);
            registerXmpp(u);
            r.ex.getResponseHeaders().add("Set-Cookie", "auth_token=" + u.get("authToken") + "; Path=/");
        }
        r.ex.getResponseHeaders().add("Location", here + "/done?sonar_auth=" + outcome);
        send(r.ex, 302, null, null);
    }

    private void authorize(Req r) throws IOException {
        String provider = r.get("provider") == null ? "facebook" : r.get("provider").toLowerCase(Locale.US), token = r.need("access_token");
        Map u = byToken(r.get("sonar_auth_token"));
        for (Iterator<Map> it = users.values().iterator(); u == null && it.hasNext(); ) {
            Map c = it.next();
            for (Map a : (List<Map>) list(c, "authorizations")) if (provider.equals(a.get("provider")) && token.equals(a.get("token"))) u = c;
        }
        if (u == null) u = newUser(readable(provider) + " User " + nextId, r.get("analytics_id"));
        connect(u, provider, token);
        registerXmpp(u);
        Map out = null;
        for (Map a : (List<Map>) list(u, "authorizations")) if (provider.equals(a.get("provider"))) out = authJson(a);
        out.put("userAuthToken", u.get("authToken"));
        ok(r, out);
    }

    private void deleteUser(Map u) {
        String id = s(u, "sonarId");
        users.remove(id);
        for (Map o : users.values()) list(o, "friends").remove(id);
        checkins.removeIf(c -> id.equals(c.get("sonarId")));
        notifications.removeIf(n -> id.equals(n.get("to")) || id.equals(n.get("from")));
        devices.removeIf(d -> id.equals(d.get("sonarId")));
        if (u.get("twitter") != null) ((Map) u.get("twitter")).remove("token");
        prosody("deluser", id + "@localhost");
    }

    private void nearby(Req r) throws IOException {
        Map me = r.user();
        final double[] from = {r.num("lat", Double.NaN), r.num("lng", Double.NaN)};
        if (Double.isNaN(from[0]) || Double.isNaN(from[1])) throw new HttpError(400, "lat and lng needed");
        int degree = (int) r.num("socialDegrees", 0), limit = (int) r.num("limit", 50), offset = (int) r.num("offset", 0);
        final boolean venueFirst = Boolean.parseBoolean(r.get("venue_first"));
        List<Map> found = new ArrayList<Map>();
        for (Map u : users.values()) {
            boolean friend = friends(me, u);
            if (u == me || (degree == 1 && !friend) || (degree == 2 && friend)) continue;
            Map j = userJson(u, me, from), pong = (Map) j.get("pong");
            if (pong != null && d(pong, "distanceMeters") <= RADIUS) found.add(j);
        }
        found.sort((a, b) -> {
            Map pa = (Map) a.get("pong"), pb = (Map) b.get("pong");
            int va = venueFirst && "foursquare".equals(pa.get("serviceType")) ? 0 : 1, vb = venueFirst && "foursquare".equals(pb.get("serviceType")) ? 0 : 1;
            return va != vb ? va - vb : Double.compare(d(pa, "distanceMeters"), d(pb, "distanceMeters"));
        });
        ok(r, obj("users", found.subList(Math.min(offset, found.size()), Math.min(found.size(), offset + Math.max(0, limit)))));
    }

    private void venuesNear(Req r) throws IOException {
        r.user();
        double[] from = {r.num("lat", Double.NaN), r.num("lng", Double.NaN)};
        if (Double.isNaN(from[0]) || Double.isNaN(from[1])) throw new HttpError(400, "lat and lng needed");
        String query = r.get("query") == null ? "" : r.get("query").toLowerCase(Locale.US);
        List<Map> near = new ArrayList<Map>(), trending = new ArrayList<Map>();
        for (Map v : venues) {
            Map j = venueJson(v, from);
            if (d(j, "distance") > VENUE_RADIUS || !s(v, "name").toLowerCase(Locale.US).contains(query)) continue;
            near.add(j);
            if (l(j, "hereNow") > 0) trending.add(j);
        }
        near.sort((a, b) -> Double.compare(d(a, "distance"), d(b, "distance")));
        trending.sort((a, b) -> Long.compare(l(b, "hereNow"), l(a, "hereNow")));
        ok(r, Arrays.asList(obj("type", "nearby", "venues", near), obj("type", "trending", "venues", trending)));
    }

    private void checkin(Req r) throws IOException {
        Map me = r.user();
        if (!r.method.equals("POST")) {
            ok(r, checkinsOf(s(me, "sonarId")));
            return;
        }
        Map v = venue(r.need("foursquare_venue_id"));
        if (v == null) throw new HttpError(404, "no venue " + r.get("foursquare_venue_id"));
        String shout = r.get("shout") == null || r.get("shout").isEmpty() ? null : r.get("shout");
        Map c = obj("id", "c" + nextId++, "sonarId", me.get("sonarId"), "venue", v.get("foursquareId"), "shout", shout,
                "broadcast", r.get("broadcast") == null ? "public" : r.get("broadcast"), "facebook", "true".equals(r.get("facebook")),
                "twitter", "true".equals(r.get("twitter")), "timestamp", now());
        checkins.add(c);
        Map tw = (Map) me.get("twitter");
        if (Boolean.TRUE.equals(c.get("twitter")) && tw != null) {
            tweets.add(obj("id", nextId++, "user", tw.get("id"), "text", "I'm at " + v.get("name") + (shout == null ? "" : ": " + shout), "createdAt", System.currentTimeMillis()));
        }
        if ("public".equals(c.get("broadcast"))) {
            for (Object f : list(me, "friends")) {
                notifications.add(obj("id", "n" + nextId++, "to", f, "from", me.get("sonarId"), "type", "checkin", "group", "activities",
                        "message", me.get("name") + " checked in at " + v.get("name"), "timestamp", now(), "viewed", false));
            }
        }
        ok(r, c);
    }

    private void invite(Req r) throws IOException {
        Map me = r.user();
        if (!r.method.equals("POST")) {
            ok(r, list(me, "invites"));
            return;
        }
        List<Map> invitees = list(mapper.readValue(r.body, Map.class), "invitees");
        int good = 0;
        for (Map i : invitees) {
            boolean reachable = false, member = false;
            for (String k : new String[] {"emails", "phones"}) {
                for (Map c : (List<Map>) list(i, k)) {
                    if (c.get("value") == null || s(c, "value").isEmpty()) continue;
                    reachable = true;
                    for (Map u : users.values()) member |= s(c, "value").equalsIgnoreCase(s(u, "email"));
                }
            }
            if (!reachable) continue;
            good++;
            Map rec = new LinkedHashMap(i);
            rec.put("member", member);
            rec.put("invitedAt", now());
            list(me, "invites").add(rec);
        }
        ok(r, obj("count", invitees.size(), "succeeded", good, "failed", invitees.size() - good));
    }

    private void device(Req r, String id) throws IOException {
        Map me = r.user(), dev = null;
        if (r.method.equals("GET") && id == null) {
            List<Map> mine = new ArrayList<Map>();
            for (Map d : devices) if (me.get("sonarId").equals(d.get("sonarId"))) mine.add(d);
            ok(r, mine);
            return;
        }
        if (r.method.equals("POST") && id == null) {
            String apid = r.need("android_apid");
            for (Map d : devices) if (me.get("sonarId").equals(d.get("sonarId")) && apid.equals(d.get("apid"))) dev = d;
            if (dev == null) devices.add(dev = obj("id", "d" + nextId++, "sonarId", me.get("sonarId"), "apid", apid));
            dev.put("platform", r.get("platform"));
            dev.put("buildVersion", r.get("build_version"));
            dev.put("timestamp", now());
        } else if (r.method.equals("DELETE") && id != null) {
            for (Map d : devices) if (id.equals(d.get("id")) && me.get("sonarId").equals(d.get("sonarId"))) dev = d;
            if (dev == null) throw new HttpError(404, "no device " + id);
            devices.remove(dev);
        } else {
            throw new HttpError(405, r.method + " not allowed here");
        }
        // The Urban Airship post asks for Void (no JSON Accept): it gets an empty body.
        if (r.accepts("json")) ok(r, obj("id", dev.get("id")));
        else send(r.ex, 204, null, null);
    }

    private void notification(Req r, String id) throws IOException {
        Map me = r.user();
        if (id == null && r.method.equals("POST")) {
            Map to = users.get(r.need("sonar_id"));
            if (to == null) throw new HttpError(404, "no user " + r.get("sonar_id"));
            Map n = obj("id", "n" + nextId++, "to", to.get("sonarId"), "from", me.get("sonarId"),
                    "type", r.get("type") == null ? "rec" : r.get("type"), "group", r.get("group") == null ? "activities" : r.get("group"),
                    "message", r.need("message"), "timestamp", now(), "viewed", false);
            notifications.add(n);
            ok(r, notificationJson(n, to));
        } else if (id == null) {
            List<Map> out = new ArrayList<Map>();
            for (Map n : notifications) {
                if (!me.get("sonarId").equals(n.get("to")) || (r.get("group") != null && !r.get("group").equals(n.get("group")))) continue;
                out.add(notificationJson(n, me));
                if ("true".equals(r.get("mark_all_as_viewed"))) n.put("viewed", true);
            }
            out.sort((a, b) -> Long.compare(l(b, "timestamp"), l(a, "timestamp")));
            ok(r, out);
        } else {
            for (Map n : notifications) {
                if (id.equals(n.get("id")) && me.get("sonarId").equals(n.get("to"))) {
                    if (r.method.equals("POST")) n.put("viewed", true);
                    ok(r, notificationJson(n, me));
                    return;
                }
            }
            throw new HttpError(404, "no notification " + id);
        }
    }

    // ---------------------------------------------------------------- Twitter API 1.1 for twitter4j

    private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

    // Only the oauth_token value in the Authorization header picks the account here. The OAuth
    // signature, consumer key, nonce and timestamp are never checked. Twitter's API 1.1 rejects a
    // request whose signature does not verify.
    private void twitterApi(Req r, String call) throws IOException {
        String header = r.ex.getRequestHeaders().getFirst("Authorization");
        Matcher t = header == null ? null : OAUTH_TOKEN.matcher(header);
        Map me = null;
        if (t != null && t.find()) {
            String token = URLDecoder.decode(t.group(1), "UTF-8");
            for (Map a : twitterAccounts) if (token.equals(a.get("token"))) me = a;
        }
        if (me == null) {
            send(r.ex, 401, "application/json; charset=utf-8", json(obj("errors", Arrays.asList(obj("message", "Invalid or expired token", "code", 89)))));
            return;
        }
        if (call.equals("account/verify_credentials.json")) {
            ok(r, twUser(me));
        } else if (call.equals("statuses/update.json") && r.method.equals("POST")) {
            String text = r.get("status");
            // This error leaves through HttpError as {"error": "Missing status"}. Twitter sends
            // its errors as an "errors" array of message and code objects, the shape the 401 above
            // uses.
            if (text == null || text.trim().isEmpty()) throw new HttpError(403, "Missing status");
            Map tweet = obj("id", nextId++, "user", me.get("id"), "text", text, "createdAt", System.currentTimeMillis());
            tweets.add(tweet);
            ok(r, twStatus(tweet, me));
        } else {
            // This goes out as {"error": ...} with no code. Twitter answers an unknown call with
            // an "errors" array holding this message under code 34.
            throw new HttpError(404, "Sorry, that page does not exist");
        }
    }

    private Map twUser(Map a) {
        int followers = 0;
        for (Map o : twitterAccounts) if (follows(o, a)) followers++;
        // The location, description and url are always empty, protected and verified are always
        // false, and lang is always "en". The created_at is one fixed instant for every account.
        // Twitter returns each account's own values for all of these.
        return obj("id", a.get("id"), "id_str", String.valueOf(a.get("id")), "name", a.get("name"), "screen_name", a.get("screenName"),
                "location", "", "description", "", "url", null, "protected", false, "verified", false, "lang", "en",
                "profile_image_url", picture("tw-" + a.get("id")), "profile_image_url_https", picture("tw-" + a.get("id")),
                "followers_count", followers, "friends_count", list(a, "follows").size(), "statuses_count", tweetsOf(a).size(),
                "created_at", twitterDate(1325376000000L));
    }

    private Map twStatus(Map tweet, Map account) {
        // The favorited, retweeted and truncated fields are always false, retweet_count is always
        // 0 and in_reply_to_status_id is always null. Twitter reports each of these per tweet.
        return obj("id", tweet.get("id"), "id_str", String.valueOf(tweet.get("id")), "text", tweet.get("text"),
                "created_at", twitterDate(l(tweet, "createdAt")), "source", "Sonar", "truncated", false, "favorited", false,
                "retweeted", false, "retweet_count", 0, "in_reply_to_status_id", null, "user", twUser(account));
    }

    private static String twitterDate(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    // ---------------------------------------------------------------- small helpers

    private byte[] png(String key, int size) throws IOException {
        byte[] b = pictures.get(key + "@" + size);
        if (b == null) {
            Map u = users.get(key);
            Color c = u != null && u.get("color") != null ? Color.decode(s(u, "color")) : new Color(key.hashCode() & 0xa0a0a0 | 0x404040);
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.setRGB(x, y, c.getRGB());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            pictures.put(key + "@" + size, b = out.toByteArray());
        }
        return b;
    }

    private void ok(Req r, Object o) throws IOException {
        send(r.ex, 200, "application/json; charset=utf-8", json(o));
    }

    private void html(Req r, int status, String title, String body) throws IOException {
        send(r.ex, status, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>").getBytes("UTF-8"));
    }

    private byte[] json(Object o) {
        try {
            return mapper.writeValueAsBytes(o);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) {
        try {
            if (type != null) ex.getResponseHeaders().set("Content-Type", type);
            boolean empty = body == null || body.length == 0;
            ex.sendResponseHeaders(status, empty ? -1 : body.length);
            if (!empty) ex.getResponseBody().write(body);
        } catch (IOException e) {
            // the client went away
        }
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static String link(String href, String text) {
        return "<li><a href=\"" + esc(href) + "\">" + esc(text) + "</a></li>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String s) throws IOException {
        return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }

    private static String formDecode(String s) throws IOException {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String readable(String service) {
        return service.isEmpty() ? service : Character.toUpperCase(service.charAt(0)) + service.substring(1);
    }

    private static String ago(long seconds) {
        long m = Math.max(0, now() - seconds) / 60;
        return m < 1 ? "just now" : m < 60 ? m + " minutes ago" : m < 1440 ? m / 60 + " hours ago" : m / 1440 + " days ago";
    }

    private String hex() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map obj(Object... kv) {
        Map m = new LinkedHashMap();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    static List list(Map m, String k) {
        Object v = m.get(k);
        if (v == null) m.put(k, v = new ArrayList());
        return (List) v;
    }

    static String s(Map m, String k) {
        Object v = m.get(k);
        return v == null ? null : v.toString();
    }

    static double d(Map m, String k) {
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).doubleValue() : v == null ? 0 : Double.parseDouble(v.toString());
    }

    static long l(Map m, String k) {
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).longValue() : v == null ? 0 : Long.parseLong(v.toString());
    }
}
