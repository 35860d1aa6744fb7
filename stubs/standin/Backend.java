// Backend stand-in: used in place of the real forecast service (/wxengine/rest/..., tides, map
// layers), which can't be had here. This class holds the in-memory state, seeded from seed.json,
// and does the work of each endpoint the app calls. BackendServer puts it behind HTTP and HTTPS.
package standin;

import com.google.gson.*;
import com.google.gson.reflect.TypeToken;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import javax.imageio.ImageIO;

final class Backend {

    /** One HTTP answer: status, content type and body. */
    static final class Reply {
        final int code; final String type; final byte[] data;
        Reply(int code, String type, byte[] data) { this.code = code; this.type = type; this.data = data; }
    }

    // ---------------------------------------------------------------- seed and state types
    static final class Area { String name; List<String> aliases = List.of(); double lat, lon; String tz; int regionId; }
    static final class Obs { Double avg, gust, lull, atemp, wtemp, pres, waveHeight, wavePeriod; Integer dir; int ageMinutes; }
    static final class Series { int stepHours = 3; double[] wind, gust, dir, temp, cloud, precip, pres; }
    static final class SpotRec {
        int spotId; String name; int type = 1; double lat, lon; String area; int provider; int spotRank; int spotStatus = 1;
        List<String> spotProductIds = List.of(); Obs current; Series forecast;
        double meanFt, rangeFt, phaseHours;   // tide stations (type 10) only
    }
    static final class ModelRec {
        int modelId; String modelName, modelShortName; int timeStep = 3, hours = 48, runEveryHours = 6;
        double[] bounds; double factor = 1; boolean isPremium; List<Integer> memberLevels = List.of();
    }
    static final class Briefing {
        int forecastId, publishedForecastId; String forecastName, type, headline; double lat, lon;
        List<Integer> memberLevels = List.of(); boolean inSeason = true;
    }
    static final class SeedAccount { String email, password; List<Integer> favorites = List.of(); JsonArray messages = new JsonArray(); }

    static final class Account {
        boolean guest; int memberId; String username, email, salt, passHash, resetToken, activity; int level; boolean newsletter;
        int activeProfileId; final List<Profile> profiles = new ArrayList<>(); final List<Alert> alerts = new ArrayList<>();
        final List<Device> devices = new ArrayList<>(); final List<JsonObject> history = new ArrayList<>();
        boolean govEnabled, govLocation, windEnabled = true; final Map<Integer, Boolean> govSpots = new LinkedHashMap<>();
        JsonObject lastHello; JsonArray messages = new JsonArray();
    }
    static final class Profile { int id; String name, created; boolean master; final List<Fav> favs = new ArrayList<>(); final List<Container> containers = new ArrayList<>(); }
    static final class Fav { int favSpotId, spotId, sortOrder; }
    static final class Container { int id; String type, name, options; }
    static final class Alert {
        int id, spotId, frequency = 60, deviceId; String start = "0:0", end = "23:59", trigger = "Average";
        List<Integer> days = new ArrayList<>(), dirs = new ArrayList<>(); Double min, max; boolean enabled = true; long lastSentMs;
    }
    static final class Device { int id; String address, name; boolean enabled = true; int messageCount; }

    static final Gson OUT = new GsonBuilder().serializeNulls().create();
    private static final Gson IN = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private static final DateTimeFormatter ZFMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssxx", Locale.US);
    private static final DateTimeFormatter PLAIN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    private static final String[] SPOT_COLUMNS = {"spot_id", "name", "type", "spot_status", "lat", "lon", "provider", "region_id", "spot_rank",
            "distance", "avg", "lull", "gust", "dir", "dir_text", "wind_desc", "atemp", "wtemp", "pres", "wave_height", "wave_period",
            "timestamp", "current_time_local", "last_wind_ob_utc", "is_favorite", "fav_spot_id", "fav_sort_order", "wind_alert_exists",
            "wind_alert_active", "upgrade_available", "status_message", "spot_message", "source_message", "spot_product_ids"};
    private final SecureRandom random = new SecureRandom();
    private final Path seedFile;

    private JsonObject seed;
    private List<Area> areas;
    private final Map<Integer, SpotRec> spots = new LinkedHashMap<>();      // seed spots and tide stations
    private final Map<Integer, SpotRec> customSpots = new HashMap<>();      // points saved to profiles (type 101)
    private List<ModelRec> models;
    private List<Briefing> briefings;
    private Map<String, List<Integer>> providerLevels;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();   // by lower-case username (the e-mail)
    private final List<JsonObject> reports = new ArrayList<>();
    private final List<JsonObject> feedback = new ArrayList<>();
    private final List<JsonObject> mobileObs = new ArrayList<>();
    private final List<String> installIds = new ArrayList<>();
    private int nextId;

    static final class Session { final String token; final Account account; Session(String t, Account a) { token = t; account = a; } }

    Backend(Path seedFile) { this.seedFile = seedFile; reset(); }

    // ---------------------------------------------------------------- seed loading
    synchronized void reset() {
        try {
            seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("stand-in seed file not readable: " + seedFile.toAbsolutePath(), e);
        }
        sessions.clear(); accounts.clear(); reports.clear(); feedback.clear(); mobileObs.clear(); installIds.clear();
        spots.clear(); customSpots.clear(); nextId = 100;
        areas = list("areas", new TypeToken<List<Area>>() {}.getType());
        models = list("models", new TypeToken<List<ModelRec>>() {}.getType());
        briefings = list("operational_forecasts", new TypeToken<List<Briefing>>() {}.getType());
        providerLevels = IN.fromJson(seed.get("provider_levels"), new TypeToken<Map<String, List<Integer>>>() {}.getType());
        for (SpotRec s : this.<SpotRec>list("spots", new TypeToken<List<SpotRec>>() {}.getType())) spots.put(s.spotId, s);
        for (SpotRec t : this.<SpotRec>list("tide_stations", new TypeToken<List<SpotRec>>() {}.getType())) { t.type = 10; spots.put(t.spotId, t); }
        for (JsonElement e : seed.getAsJsonArray("onsite_reports")) {
            JsonObject r = e.getAsJsonObject();
            JsonObject post = new JsonObject();
            post.addProperty("latitude", r.get("lat").getAsDouble()); post.addProperty("longitude", r.get("lon").getAsDouble());
            post.addProperty("windAvg", r.get("avg").getAsDouble() * 1.150779); post.addProperty("windGust", r.get("gust").getAsDouble() * 1.150779);
            post.addProperty("windLull", r.get("lull").getAsDouble() * 1.150779); post.addProperty("windDir", r.get("wind_dir").getAsInt());
            post.addProperty("note", r.get("notes").getAsString()); post.addProperty("primaryActivity", r.get("primary_activity").getAsString());
            post.addProperty("timestamp", ZFMT.format(Instant.now().minus(r.get("age_minutes").getAsInt(), ChronoUnit.MINUTES).atZone(ZoneOffset.UTC)));
            storeReport(post, r.get("sky").getAsString());
        }
        for (SeedAccount sa : this.<SeedAccount>list("accounts", new TypeToken<List<SeedAccount>>() {}.getType())) {
            Account a = newMember(sa.email, sa.password, false, null);
            for (Integer id : sa.favorites) addFav(a.profiles.get(0), id);
            a.messages = sa.messages;
        }
    }

    private <T> List<T> list(String key, Type type) { return seed.has(key) ? IN.fromJson(seed.get(key), type) : new ArrayList<>(); }

    // ---------------------------------------------------------------- test-only hook
    synchronized void setMemberLevel(String username, int level) {
        Account a = accounts.get(username == null ? "" : username.toLowerCase(Locale.ROOT));
        if (a == null) throw new IllegalArgumentException("no such account: " + username);
        if (levelName(level) == null) throw new IllegalArgumentException("no such member level: " + level);
        a.level = level;
    }

    // ---------------------------------------------------------------- routing
    synchronized Reply handle(String method, String path, Map<String, String> q, byte[] body) {
        String lower = path.toLowerCase(Locale.ROOT);
        if (path.startsWith("/wxengine/rest/")) {
            String op = path.substring("/wxengine/rest/".length());
            if (op.startsWith("alertsystem/")) return alertSystem(method, op.substring("alertsystem/".length()), q, body);
            if (op.equals("graph/getGraph") || op.equals("map/getForecastMap") || op.equals("map/getLegend")
                    || op.endsWith("/getMap") || "raw".equals(q.get("format")))
                return image(q, op.startsWith("graph/") ? 320 : 256, op.startsWith("graph/") ? 160 : 256, op.startsWith("graph/") ? 0xFFF2F5F8 : 0x403C78B4);
            JsonObject out = api(op, q, body);
            return out == null ? json(404, status(99, "Unknown method " + op)) : json(200, out);
        }
        if (lower.equals("/cgi-bin/tidejson")) return json(200, tides(q.get("tideSiteName")));
        if (lower.equals("/cgi-bin/tide.png")) return image(q, 800, 200, 0xFFE8F1FA);
        if (lower.equals("/cgi-bin/bubble")) return image(Map.of(), 48, 48, 0xFF2E8B57);   // its s= is the wind speed
        if (lower.endsWith("/timerange")) return json(200, radarDates());
        if (lower.contains("/tile/") || lower.startsWith("/tiles/") || lower.startsWith("/avatar/") || lower.matches(".*\\.(png|jpe?g|gif)$"))
            return image(q, 256, 256, lower.contains("legend") ? 0xFF202020 : 0x403C78B4);
        String last = lower.replaceAll("/+$", "");
        last = last.substring(last.lastIndexOf('/') + 1);   // a base URL's path ends in '/' (config/)
        if (last.contains("config")) return json(200, config());
        if (lower.contains("install")) { installIds.add(q.toString()); return new Reply(200, "application/json; charset=utf-8", "\"ok\"".getBytes(StandardCharsets.UTF_8)); }
        if (lower.endsWith(".js")) return new Reply(200, "application/javascript", new byte[0]);
        if (lower.endsWith(".css")) return new Reply(200, "text/css", new byte[0]);
        String text = lower.endsWith("/signup")
                ? "Membership purchase is not available from the backend stand-in; every account stays a free member."
                : "Backend stand-in page for " + path;
        return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>Backend stand-in</title></head><body><p>"
                + text.replace("<", "&lt;") + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject api(String op, Map<String, String> q, byte[] body) {
        switch (op) {
            case "session/getToken": return tokenReply(newSession(guest()), 0, "OK");
            case "sst/getDates": return sstDates();
            case "log/addMessage": return status(0, "OK");
            case "collection/mobileWeatherStation": return postMobileObs(body);   // AddWindFragment sends no token
            case "alert/unregisterAndroidToken": return unregisterDevice(q);   // sign-out sends it beside purgeToken
            default: break;
        }
        Session s = sessions.get(q.getOrDefault("wf_token", ""));
        if (s == null) return status(2, "Invalid or expired token");
        Account a = s.account;
        switch (op) {
            case "session/checkToken": return tokenReply(s, 0, "OK");
            case "session/authUser": return authUser(s, q);
            case "session/purgeToken": sessions.remove(s.token); return status(0, "Token purged");
            case "member/addMember": return addMember(s, q);
            case "member/deleteMember": return deleteMember(q);
            case "member/sendPasswordResetToken": return resetPassword(q);
            case "member/getProducts": {
                JsonObject o = status(0, "OK"); o.add("features", seed.get("features")); o.add("member_level_kits", seed.get("member_level_kits")); return o;
            }
            case "common/getTestimonials": { JsonObject o = status(0, "OK"); o.add("testimonials", seed.get("testimonials")); return o; }
            case "spot/getSpotSetBySearch": return search(a, q);
            case "spot/getSpotSetByLatLon": return byLatLon(a, q);
            case "spot/getSpotSetByZoomLevel": return byZoom(a, q);
            case "spot/getSpotSetByList": return byList(a, q);
            case "spot/getSpotSetByProfile": return byProfile(a, q);
            case "ad/getBannerAd": return status(12, "No ads");
            case "model/getAvailableModelsBySpot": case "model/getAvailableModelsByLatLon": case "model/getAvailableModelsByArea": return availableModels(a, op, q);
            case "model/getModelDataBySpot": case "model/getModelDataByLatLon": return modelData(a, op, q);
            case "model/getAreaForecast": return areaForecast(q);
            case "forecast/getAvailableOperationalForecasts": return availableBriefings(q);
            case "forecast/getOperationalForecast": return briefing(a, q);
            case "forecast/addFeedback": {
                JsonObject f = new JsonObject();
                for (String k : List.of("forecast_id", "published_forecast_id", "feedback")) f.addProperty(k, q.get(k));
                f.addProperty("username", a.username); f.addProperty("time_utc", PLAIN.format(LocalDateTime.now(ZoneOffset.UTC)));
                feedback.add(f);
                return status(0, "Thank you for your feedback");
            }
            case "report/getOnsiteReportSet": return onsiteReports(q);
            case "collection/onsiteReport": return postReport(q, body);
            default: break;
        }
        if (op.startsWith("profile/")) return profileOp(a, op.substring(8), q);
        if (op.startsWith("alert/")) return alertOp(a, op.substring(6), q);
        return null;
    }

    // ---------------------------------------------------------------- accounts and tokens
    private Account guest() { Account a = new Account(); a.guest = true; a.username = "Guest"; a.email = ""; return a; }

    private Session newSession(Account a) {
        byte[] b = new byte[24]; random.nextBytes(b);
        Session s = new Session(Base64.getUrlEncoder().withoutPadding().encodeToString(b), a);
        sessions.put(s.token, s);
        return s;
    }

    private JsonObject tokenReply(Session s, int code, String message) {
        JsonObject o = status(code, message);
        o.addProperty("wf_token", s.token);
        o.add("wf_user", userJson(s.account));
        return o;
    }

    private JsonObject userJson(Account a) {
        int level = a.guest ? 0 : a.level;
        boolean adFree = featureLevels("16").contains(level);
        JsonObject u = new JsonObject();
        u.addProperty("wf_username", a.username);
        u.addProperty("email", a.email);
        u.addProperty("access_level", a.guest ? 0 : 1);
        u.addProperty("member_id", a.memberId);
        u.addProperty("member_level", level);
        u.addProperty("member_level_name", a.guest ? "Guest" : levelName(level));
        u.addProperty("non_trial_member_level", level);
        u.addProperty("non_trial_member_level_name", a.guest ? "Guest" : levelName(level));
        u.addProperty("active_profile_id", a.activeProfileId);
        u.addProperty("zip", "");
        u.addProperty("is_comp", false); u.addProperty("is_apple_purchase", false); u.addProperty("is_offline", false);
        u.addProperty("show_ads", !adFree); u.addProperty("can_ads_toggle", adFree);
        u.addProperty("show_ads_toggle", adFree); u.addProperty("default_ads_toggle_state", adFree ? 0 : 1);
        u.addProperty("trial_message", "");
        u.add("messages", a.messages.deepCopy());
        return u;
    }

    private String levelName(int level) {
        for (JsonElement k : seed.getAsJsonArray("member_level_kits"))
            if (k.getAsJsonObject().get("member_level").getAsInt() == level) return k.getAsJsonObject().get("name").getAsString();
        return null;
    }

    private int freeLevel() { return seed.getAsJsonArray("member_level_kits").get(0).getAsJsonObject().get("member_level").getAsInt(); }

    private Set<Integer> featureLevels(String featureId) {
        Set<Integer> out = new HashSet<>();
        for (JsonElement f : seed.getAsJsonArray("features"))
            if (featureId.equals(f.getAsJsonObject().get("feature_id").getAsString()))
                for (JsonElement l : f.getAsJsonObject().getAsJsonArray("member_levels")) out.add(l.getAsInt());
        return out;
    }

    private String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private Account newMember(String email, String password, boolean newsletter, String activity) {
        Account a = new Account();
        a.memberId = ++nextId; a.username = email; a.email = email; a.level = freeLevel(); a.newsletter = newsletter; a.activity = activity;
        byte[] salt = new byte[12]; random.nextBytes(salt);
        a.salt = Base64.getEncoder().encodeToString(salt); a.passHash = hash(a.salt, password);
        Profile p = new Profile(); p.id = ++nextId; p.name = "Favorites"; p.master = true; p.created = PLAIN.format(LocalDateTime.now(ZoneOffset.UTC));
        a.profiles.add(p); a.activeProfileId = p.id;
        accounts.put(email.toLowerCase(Locale.ROOT), a);
        return a;
    }

    private Account login(String user, String pass) {
        Account a = accounts.get(user.toLowerCase(Locale.ROOT));
        return a != null && a.passHash.equals(hash(a.salt, pass)) ? a : null;
    }

    /** Signs the caller's session in: the token it came with now stands for the account (the app keeps its token). */
    private JsonObject authUser(Session s, Map<String, String> q) {
        String user = q.get("wf_user"), pass = q.get("wf_pass");
        if (user == null || user.isBlank()) return status(3, "Username required");
        if (pass == null || pass.isEmpty()) return status(4, "Password required");
        Account a = login(user.trim(), pass);
        if (a == null) return status(5, "Invalid username or password");
        return tokenReply(signIn(s, a), 0, "OK");
    }

    private Session signIn(Session s, Account a) {
        Session in = new Session(s.token, a);
        sessions.put(s.token, in);
        return in;
    }

    private JsonObject addMember(Session s, Map<String, String> q) {
        String email = q.getOrDefault("email", "").trim(), pass = q.getOrDefault("password", "");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return status(3, "Please enter a valid e-mail address");
        if (pass.length() < 6) return status(11, "The password must be at least 6 characters long");
        if (accounts.containsKey(email.toLowerCase(Locale.ROOT))) return status(10, "An account with this e-mail address already exists");
        Account a = newMember(email, pass, "true".equalsIgnoreCase(q.get("newsletter")), q.get("activity"));
        return tokenReply(signIn(s, a), 0, "Welcome! Your free account is ready");
    }

    private JsonObject deleteMember(Map<String, String> q) {
        Account a = login(q.getOrDefault("wf_user", ""), q.getOrDefault("wf_pass", ""));
        if (a == null) return status(5, "Invalid username or password");
        accounts.values().remove(a);
        sessions.values().removeIf(s -> s.account == a);
        return status(0, "Account deleted");
    }

    private JsonObject resetPassword(Map<String, String> q) {
        Account a = accounts.get(q.getOrDefault("wf_username", "").trim().toLowerCase(Locale.ROOT));
        if (a == null) return status(3, "No account with that e-mail address");
        byte[] b = new byte[16]; random.nextBytes(b);
        a.resetToken = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        return status(0, "A password reset link was sent to " + a.email);
    }

    // ---------------------------------------------------------------- spots
    private static final class Hit { final SpotRec s; final double km; Hit(SpotRec s, double km) { this.s = s; this.km = km; } }

    private JsonObject search(Account a, Map<String, String> q) {
        String term = q.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        Set<Integer> types = types(q);
        double lat = 0, lon = 0; int accuracy = 0; List<Hit> hits = new ArrayList<>();
        Area place = term.isEmpty() ? null : areas.stream().filter(ar -> matches(term, ar)).findFirst().orElse(null);
        if (place != null) {
            lat = place.lat; lon = place.lon; accuracy = 4;
            double limitKm = toKm(dbl(q, "search_dist", 65), q.get("units_distance"));
            for (SpotRec s : spots.values())
                if (types.contains(s.type) && km(lat, lon, s.lat, s.lon) <= limitKm) hits.add(new Hit(s, km(lat, lon, s.lat, s.lon)));
        } else if (!term.isEmpty()) {
            for (SpotRec s : spots.values())
                if (types.contains(s.type) && s.name.toLowerCase(Locale.ROOT).contains(term)) {
                    if (hits.isEmpty()) { lat = s.lat; lon = s.lon; accuracy = 9; }
                    hits.add(new Hit(s, km(lat, lon, s.lat, s.lon)));
                }
        }
        return spotSet(a, q, hits, q.getOrDefault("sort", "distance"), true, lat, lon, accuracy, null);
    }

    private static boolean matches(String term, Area a) {
        if (a.name.toLowerCase(Locale.ROOT).contains(term)) return true;
        for (String al : a.aliases) { String l = al.toLowerCase(Locale.ROOT); if (l.contains(term) || term.contains(l)) return true; }
        return false;
    }

    private JsonObject byLatLon(Account a, Map<String, String> q) {
        double lat = dbl(q, "lat", 0), lon = dbl(q, "lon", 0);
        Set<Integer> types = types(q);
        double limitKm = q.containsKey("search_dist") ? toKm(dbl(q, "search_dist", 65), q.get("units_distance")) : Double.MAX_VALUE;
        List<Hit> hits = new ArrayList<>();
        for (SpotRec s : spots.values()) {
            double d = km(lat, lon, s.lat, s.lon);
            if (types.contains(s.type) && d <= limitKm) hits.add(new Hit(s, d));
        }
        return spotSet(a, q, hits, q.getOrDefault("sort", "distance"), true, lat, lon, 10, null);
    }

    private JsonObject byZoom(Account a, Map<String, String> q) {
        double la1 = dbl(q, "lat_min", -90), la2 = dbl(q, "lat_max", 90), lo1 = dbl(q, "lon_min", -180), lo2 = dbl(q, "lon_max", 180);
        double latMin = Math.min(la1, la2), latMax = Math.max(la1, la2);
        boolean wraps = lo1 > lo2 && lo1 - lo2 > 180;
        double lonMin = wraps ? lo1 : Math.min(lo1, lo2), lonMax = wraps ? lo2 : Math.max(lo1, lo2);
        Set<Integer> types = types(q);
        List<Hit> hits = new ArrayList<>();
        double cLat = (latMin + latMax) / 2, cLon = (lonMin + lonMax) / 2;
        for (SpotRec s : spots.values()) {
            boolean inLon = wraps ? (s.lon >= lonMin || s.lon <= lonMax) : (s.lon >= lonMin && s.lon <= lonMax);
            if (types.contains(s.type) && s.lat >= latMin && s.lat <= latMax && inLon) hits.add(new Hit(s, km(cLat, cLon, s.lat, s.lon)));
        }
        return spotSet(a, q, hits, "rank", false, 0, 0, 0, null);
    }

    private JsonObject byList(Account a, Map<String, String> q) {
        List<Hit> hits = new ArrayList<>();
        for (String item : q.getOrDefault("spot_list", "").split(",")) {
            item = item.trim();
            if (item.isEmpty()) continue;
            if (item.contains(":")) {
                String[] ll = item.split(":");
                SpotRec p = new SpotRec(); p.type = -1; p.spotId = 0; p.lat = parse(ll[0], 0); p.lon = parse(ll[1], 0);
                p.name = String.format(Locale.US, "%.4f, %.4f", p.lat, p.lon);
                hits.add(new Hit(p, 0));
            } else {
                SpotRec s = spot((int) parse(item, -1));
                if (s != null) hits.add(new Hit(s, 0));
            }
        }
        return spotSet(a, q, hits, null, false, 0, 0, 0, null);
    }

    private JsonObject byProfile(Account a, Map<String, String> q) {
        if (a.guest) return status(3, "Sign in to use profiles");
        Profile p = profile(a, q);
        if (p == null) return status(9, "Unknown profile");
        List<Hit> hits = new ArrayList<>();
        for (Fav f : p.favs) { SpotRec s = spot(f.spotId); if (s != null) hits.add(new Hit(s, 0)); }
        String sort = q.getOrDefault("sort", "user_defined");
        JsonObject o = spotSet(a, q, hits, sort, false, 0, 0, 0, p);
        JsonObject po = new JsonObject(); po.addProperty("profile_id", p.id); po.addProperty("name", p.name);
        o.add("profile", po);
        return o;
    }

    private SpotRec spot(int id) { SpotRec s = spots.get(id); return s != null ? s : customSpots.get(id); }

    private Set<Integer> types(Map<String, String> q) {
        Set<Integer> t = new HashSet<>();
        for (String p : q.getOrDefault("spot_types", "1,100,101").split(",")) if (!p.isBlank()) t.add((int) parse(p.trim(), -99));
        return t;
    }

    /** Sorts, pages and renders hits in the column format (data_names / data_values). */
    private JsonObject spotSet(Account a, Map<String, String> q, List<Hit> hits, String sort, boolean paged,
                               double sLat, double sLon, int accuracy, Profile listed) {
        Profile fp = listed != null ? listed : (a.guest ? null : profile(a, q));
        Map<Integer, Fav> favs = new HashMap<>();
        if (fp != null) for (Fav f : fp.favs) favs.put(f.spotId, f);
        if (sort != null) {
            Comparator<Hit> c;
            switch (sort) {
                case "wind_speed": case "windspeed": c = Comparator.comparingDouble((Hit h) -> { Obs o = obs(h.s); return o == null || o.avg == null ? 1 : -o.avg; }); break;
                case "name": c = Comparator.comparing((Hit h) -> h.s.name.toLowerCase(Locale.ROOT)); break;
                case "provider": c = Comparator.comparingInt((Hit h) -> -h.s.provider); break;
                case "rank": case "star": c = Comparator.comparingInt((Hit h) -> h.s.spotRank == 0 ? Integer.MAX_VALUE : h.s.spotRank); break;
                case "user_defined": c = Comparator.comparingInt((Hit h) -> favs.containsKey(h.s.spotId) ? favs.get(h.s.spotId).sortOrder : Integer.MAX_VALUE); break;
                default: c = (x, y) -> 0; break;
            }
            hits.sort(c.thenComparingDouble(h -> h.km));
        }
        int total = hits.size();
        if (paged) {
            int per = (int) Math.max(1, dbl(q, "num_per_page", 20)), page = (int) Math.max(1, dbl(q, "page", 1));
            int from = Math.min(total, (page - 1) * per);
            hits = hits.subList(from, Math.min(total, from + per));
        }
        JsonObject o = status(0, "OK");
        JsonArray names = new JsonArray(); for (String n : SPOT_COLUMNS) names.add(n);
        JsonArray values = new JsonArray();
        for (Hit h : hits) values.add(row(a, q, h, favs.get(h.s.spotId), paged || sLat != 0 || sLon != 0));
        o.add("data_names", names); o.add("data_values", values);
        o.addProperty("spot_count", total);
        if (paged) { o.addProperty("search_lat", sLat); o.addProperty("search_lon", sLon); o.addProperty("accuracy", accuracy); }
        return o;
    }

    private JsonArray row(Account a, Map<String, String> q, Hit h, Fav fav, boolean withDistance) {
        SpotRec s = h.s;
        String uw = q.get("units_wind"), ut = q.get("units_temp");
        ZoneId z = zone(s.lat, s.lon, s.area);
        boolean tide = s.type == 10;
        List<Integer> need = providerLevels.get(String.valueOf(s.provider));
        boolean locked = need != null && !need.contains(a.guest ? 0 : a.level);
        Obs o = tide ? null : obs(s);
        boolean wind = o != null && o.avg != null && !locked;
        Instant obTime = Instant.now().minus(o == null ? 0 : o.ageMinutes, ChronoUnit.MINUTES);
        List<Alert> alerts = new ArrayList<>();
        for (Alert al : a.alerts) if (al.spotId == s.spotId) alerts.add(al);
        Map<String, Object> v = new HashMap<>();
        v.put("spot_id", s.spotId); v.put("name", s.name); v.put("type", s.type); v.put("spot_status", s.spotStatus);
        v.put("lat", s.lat); v.put("lon", s.lon); v.put("provider", s.provider); v.put("region_id", area(s.lat, s.lon, s.area).regionId);
        v.put("spot_rank", s.spotRank); v.put("distance", withDistance ? r1(dist(h.km, q.get("units_distance"))) : null);
        v.put("dir_text", "");   // string columns are never null: Android's optString turns a JSON null into "null"
        if (wind) {
            v.put("avg", r1(speed(o.avg, uw))); v.put("lull", o.lull == null ? null : r1(speed(o.lull, uw)));
            v.put("gust", o.gust == null ? null : r1(speed(o.gust, uw))); v.put("dir", o.dir); v.put("dir_text", o.dir == null ? "" : compass(o.dir));
        }
        v.put("wind_desc", tide ? "Tide station" : locked ? "Upgrade to see the live wind" : wind ? windDesc(o, uw) : "No current reading");
        if (o != null && !locked) {
            v.put("atemp", o.atemp == null ? null : r1(temp(o.atemp, ut))); v.put("wtemp", o.wtemp == null ? null : r1(temp(o.wtemp, ut)));
            v.put("pres", o.pres); v.put("wave_height", o.waveHeight); v.put("wave_period", o.wavePeriod);
        }
        v.put("timestamp", ZFMT.format(obTime.atZone(z))); v.put("current_time_local", ZFMT.format(ZonedDateTime.now(z)));
        v.put("last_wind_ob_utc", o == null ? null : obTime.getEpochSecond());
        v.put("is_favorite", fav != null); v.put("fav_spot_id", fav == null ? 0 : fav.favSpotId); v.put("fav_sort_order", fav == null ? 0 : fav.sortOrder);
        v.put("wind_alert_exists", !alerts.isEmpty()); v.put("wind_alert_active", alerts.stream().anyMatch(this::active));
        v.put("upgrade_available", locked); v.put("status_message", ""); v.put("spot_message", "");
        v.put("source_message", s.provider == 0 ? "Public station network" : "Station network " + s.provider);
        v.put("spot_product_ids", s.spotProductIds);
        JsonArray row = new JsonArray();
        for (String c : SPOT_COLUMNS) row.add(OUT.toJsonTree(v.get(c)));
        return row;
    }

    private String windDesc(Obs o, String uw) {
        String unit = uw == null ? "kts" : uw;
        return (o.dir == null ? "" : compass(o.dir) + " ") + Math.round(speed(o.avg, uw)) + " " + unit
                + (o.gust == null ? "" : ", gusts " + Math.round(speed(o.gust, uw)));
    }

    /**
     * Current reading: the spot's own, or for saved and tapped points a distance-weighted blend of
     * the public stations (no membership needed) within 150 km.
     */
    private Obs obs(SpotRec s) {
        if (s.current != null || (s.type != 101 && s.type != -1)) return s.current;
        double w = 0, u = 0, vv = 0, avg = 0, gust = 0, lull = 0, t = 0; int tn = 0;
        for (SpotRec o : spots.values()) {
            if (o.current == null || o.current.avg == null || o.current.dir == null || providerLevels.containsKey(String.valueOf(o.provider))) continue;
            double d = km(s.lat, s.lon, o.lat, o.lon);
            if (d > 150) continue;
            double k = 1 / Math.pow(Math.max(d, 0.5), 2);
            w += k; avg += k * o.current.avg; gust += k * (o.current.gust == null ? o.current.avg : o.current.gust);
            lull += k * (o.current.lull == null ? o.current.avg : o.current.lull);
            u += k * Math.sin(Math.toRadians(o.current.dir)); vv += k * Math.cos(Math.toRadians(o.current.dir));
            if (o.current.atemp != null) { t += k * o.current.atemp; tn++; }
        }
        if (w == 0) return null;
        Obs r = new Obs();
        r.avg = avg / w; r.gust = gust / w; r.lull = lull / w; r.dir = (int) Math.round((Math.toDegrees(Math.atan2(u, vv)) + 360) % 360);
        r.atemp = tn == 0 ? null : t / w; r.ageMinutes = 10;
        return r;
    }

    // ---------------------------------------------------------------- profiles and favourites
    private Profile profile(Account a, Map<String, String> q) {
        int id = (int) dbl(q, "profile_id", a.activeProfileId);
        for (Profile p : a.profiles) if (p.id == id) return p;
        return null;
    }

    private Fav addFav(Profile p, int spotId) {
        for (Fav f : p.favs) if (f.spotId == spotId) return f;
        Fav f = new Fav(); f.favSpotId = ++nextId; f.spotId = spotId;
        f.sortOrder = p.favs.stream().mapToInt(x -> x.sortOrder).max().orElse(0) + 1;
        p.favs.add(f);
        return f;
    }

    private JsonObject profileOp(Account a, String op, Map<String, String> q) {
        if (op.equals("getProfiles")) {
            JsonObject o = status(0, "OK");
            JsonArray arr = new JsonArray();
            String only = q.get("profile_id");
            for (Profile p : a.profiles) if (only == null || only.equals(String.valueOf(p.id))) arr.add(profileJson(a, p));
            o.add("profiles", arr);
            return o;
        }
        if (a.guest) return status(3, "Sign in to use profiles");
        switch (op) {
            case "addProfile": {
                String name = q.getOrDefault("name", "").trim();
                if (name.isEmpty()) return status(16, "A profile name is required");
                if (name.length() > 50) return status(18, "The profile name is too long");
                for (Profile p : a.profiles) if (p.name.equalsIgnoreCase(name)) return status(17, "A profile with this name already exists");
                Profile p = new Profile(); p.id = ++nextId; p.name = name; p.created = PLAIN.format(LocalDateTime.now(ZoneOffset.UTC));
                a.profiles.add(p);
                JsonObject o = status(0, "OK"); o.addProperty("profile_id", p.id); return o;
            }
            case "addSpotToProfile": {
                Profile p = profile(a, q);
                if (p == null) return status(9, "Unknown profile");
                Fav f;
                if (q.containsKey("spot_id")) {
                    int id = (int) dbl(q, "spot_id", -1);
                    if (spot(id) == null) return status(6, "Unknown spot");
                    f = addFav(p, id);
                } else if (q.containsKey("lat") && q.containsKey("lon")) {
                    SpotRec c = new SpotRec(); c.type = 101; c.lat = dbl(q, "lat", 0); c.lon = dbl(q, "lon", 0);
                    c.spotId = ++nextId; c.name = q.getOrDefault("name", String.format(Locale.US, "(%.4f,%.4f)", c.lat, c.lon));
                    customSpots.put(c.spotId, c);
                    f = new Fav(); f.favSpotId = c.spotId; f.spotId = c.spotId;
                    f.sortOrder = p.favs.stream().mapToInt(x -> x.sortOrder).max().orElse(0) + 1;
                    p.favs.add(f);
                } else return status(9, "spot_id or lat and lon required");
                JsonObject o = status(0, "OK"); o.addProperty("fav_spot_id", f.favSpotId); o.addProperty("spot_id", f.spotId); return o;
            }
            case "removeSpotFromProfile": {
                Profile p = profile(a, q);
                int id = (int) dbl(q, "spot_id", -1);
                if (p == null || !p.favs.removeIf(f -> f.spotId == id || f.favSpotId == id)) return status(9, "The spot is not in this profile");
                return status(0, "OK");
            }
            case "sortSpotsInProfile": {
                Profile p = profile(a, q);
                if (p == null) return status(9, "Unknown profile");
                List<String> order = Arrays.asList(q.getOrDefault("fav_spot_id_list", "").split(","));
                for (Fav f : p.favs) { int i = order.indexOf(String.valueOf(f.favSpotId)); f.sortOrder = i >= 0 ? i + 1 : order.size() + f.sortOrder; }
                p.favs.sort(Comparator.comparingInt(f -> f.sortOrder));
                for (int i = 0; i < p.favs.size(); i++) p.favs.get(i).sortOrder = i + 1;
                return status(0, "OK");
            }
            case "addContainerToProfile": {
                Profile p = profile(a, q);
                if (p == null) return status(9, "Unknown profile");
                Container c = new Container(); c.id = ++nextId; c.type = q.getOrDefault("container_type_id", "Map");
                c.name = q.getOrDefault("name", ""); c.options = q.getOrDefault("options", "{}");
                p.containers.add(c);
                JsonObject o = status(0, "OK"); o.addProperty("container_id", c.id); return o;
            }
            case "removeContainerFromProfile": {
                int id = (int) dbl(q, "container_id", -1);
                for (Profile p : a.profiles) if (p.containers.removeIf(c -> c.id == id)) return status(0, "OK");
                return status(9, "Unknown container");
            }
            default: return null;
        }
    }

    private JsonObject profileJson(Account a, Profile p) {
        JsonObject o = new JsonObject();
        o.addProperty("profile_id", p.id); o.addProperty("master", p.master); o.addProperty("name", p.name);
        o.addProperty("alerts_enabled", true); o.addProperty("my_profile", true); o.addProperty("created_by", a.username);
        o.addProperty("date_created", p.created); o.addProperty("views", 0); o.addProperty("activity", a.activity == null ? "" : a.activity);
        o.addProperty("spot_count", p.favs.size()); o.addProperty("follower_count", 0);
        o.addProperty("current_cond_count", p.favs.size()); o.addProperty("model_table_count", 0);
        JsonArray cs = new JsonArray();
        for (Container c : p.containers) {
            JsonObject j = new JsonObject();
            j.addProperty("container_id", c.id); j.addProperty("container_type_id", c.type); j.addProperty("container_name", c.name);
            j.addProperty("options", c.options); j.addProperty("flowview_options", "");
            cs.add(j);
        }
        o.add("containers", cs);
        return o;
    }

    // ---------------------------------------------------------------- models and forecasts
    private SpotRec point(Map<String, String> q) {
        if (q.containsKey("fav_spot_id")) return spot((int) dbl(q, "fav_spot_id", -1));
        if (q.containsKey("spot_id")) return spot((int) dbl(q, "spot_id", -1));
        if (!q.containsKey("lat") || !q.containsKey("lon")) return null;
        SpotRec p = new SpotRec(); p.type = -1; p.lat = dbl(q, "lat", 0); p.lon = dbl(q, "lon", 0); p.name = "point";
        return p;
    }

    private static boolean covers(ModelRec m, double lat, double lon) {
        return m.bounds == null || (lat >= m.bounds[0] && lat <= m.bounds[2] && lon >= m.bounds[1] && lon <= m.bounds[3]);
    }

    private boolean allowed(Account a, ModelRec m) { return !m.isPremium || m.memberLevels.contains(a.guest ? 0 : a.level); }

    private JsonObject availableModels(Account a, String op, Map<String, String> q) {
        double[] box;
        if (op.endsWith("ByArea")) {
            double la1 = dbl(q, "max_lat", 0), la2 = dbl(q, "min_lat", 0), lo1 = dbl(q, "max_lon", 0), lo2 = dbl(q, "min_lon", 0);
            box = new double[]{Math.min(la1, la2), Math.min(lo1, lo2), Math.max(la1, la2), Math.max(lo1, lo2)};
        } else {
            SpotRec p = point(q);
            if (p == null) return status(6, "Unknown spot");
            box = new double[]{p.lat, p.lon, p.lat, p.lon};
        }
        double cLat = (box[0] + box[2]) / 2, cLon = (box[1] + box[3]) / 2;
        ZoneId z = zone(cLat, cLon, null);
        JsonArray arr = new JsonArray();
        for (ModelRec m : models) {
            double overlap = overlapPercent(m, box);
            if (overlap <= 0) continue;
            JsonObject o = new JsonObject();
            o.addProperty("model_id", m.modelId); o.addProperty("model_name", m.modelName); o.addProperty("model_short_name", m.modelShortName);
            o.addProperty("overlap_percent", r1(overlap)); o.addProperty("is_premium", m.isPremium); o.addProperty("upgrade_available", !allowed(a, m));
            Instant run = runStart(m);
            JsonObject r = new JsonObject();
            r.addProperty("model_run_id", modelRunId(m, run));
            r.addProperty("model_run_name", String.format(Locale.US, "%02dz", run.atZone(ZoneOffset.UTC).getHour()));
            r.addProperty("model_run_time_utc", ZFMT.format(run.atZone(ZoneOffset.UTC)));
            Instant end = run.plus(m.hours, ChronoUnit.HOURS);
            r.addProperty("start_time_utc", ZFMT.format(run.atZone(ZoneOffset.UTC))); r.addProperty("end_time_utc", ZFMT.format(end.atZone(ZoneOffset.UTC)));
            r.addProperty("start_time_local", ZFMT.format(run.atZone(z))); r.addProperty("end_time_local", ZFMT.format(end.atZone(z)));
            r.addProperty("time_step", m.timeStep);
            JsonArray runs = new JsonArray(); runs.add(r);
            o.add("model_runs", runs);
            arr.add(o);
        }
        JsonObject out = status(0, "OK");
        out.addProperty("local_timezone", z.getId());
        out.addProperty("local_timezone_short", DateTimeFormatter.ofPattern("zzz", Locale.US).format(ZonedDateTime.now(z)));
        out.add("model_summary", arr);
        return out;
    }

    private static double overlapPercent(ModelRec m, double[] box) {
        if (m.bounds == null) return 100;
        if (box[0] == box[2] && box[1] == box[3]) return covers(m, box[0], box[1]) ? 100 : 0;
        double h = Math.min(box[2], m.bounds[2]) - Math.max(box[0], m.bounds[0]), w = Math.min(box[3], m.bounds[3]) - Math.max(box[1], m.bounds[1]);
        return h <= 0 || w <= 0 ? 0 : 100 * h * w / ((box[2] - box[0]) * (box[3] - box[1]));
    }

    private static Instant runStart(ModelRec m) {
        long step = m.runEveryHours * 3600L, now = Instant.now().minus(2, ChronoUnit.HOURS).getEpochSecond();
        return Instant.ofEpochSecond(now - Math.floorMod(now, step));
    }

    private static int modelRunId(ModelRec m, Instant run) { return m.modelId * 1_000_000 + (int) (run.getEpochSecond() / 3600 % 1_000_000); }

    private JsonObject modelData(Account a, String op, Map<String, String> q) {
        SpotRec p = point(q);
        if (p == null) return status(6, "Unknown spot");
        ModelRec m = null;
        int want = (int) dbl(q, "model_id", -1);
        for (ModelRec x : models) if (x.modelId == want && covers(x, p.lat, p.lon)) m = x;
        if (m == null) for (ModelRec x : models) if (covers(x, p.lat, p.lon) && allowed(a, x)) m = x;   // default: finest allowed model
        if (m == null) return status(9, "No model covers this point");
        if (!allowed(a, m)) return status(33, "Membership upgrade required");
        SpotRec src = p.forecast != null ? p : nearestWithForecast(p.lat, p.lon);
        ZoneId z = zone(src.lat, src.lon, src.area);
        Instant run = runStart(m), midnight = LocalDate.now(z).atStartOfDay(z).toInstant();
        long stepS = m.timeStep * 3600L, nowS = Instant.now().getEpochSecond();
        Instant first = Instant.ofEpochSecond(nowS - Math.floorMod(nowS, stepS));
        String uw = q.get("units_wind"), ut = q.get("units_temp");
        JsonArray arr = new JsonArray();
        for (Instant t = first; t.isBefore(run.plus(m.hours, ChronoUnit.HOURS)); t = t.plusSeconds(stepS)) {
            double h = Duration.between(midnight, t).getSeconds() / 3600.0;
            Series f = src.forecast;
            double wind = at(f.wind, h, f.stepHours) * m.factor, gust = at(f.gust, h, f.stepHours) * m.factor;
            int dir = (int) Math.round(atDir(f.dir, h, f.stepHours));
            JsonObject o = new JsonObject();
            o.addProperty("model_id", m.modelId); o.addProperty("model_run_id", modelRunId(m, run));
            o.addProperty("model_run_name", String.format(Locale.US, "%02dz", run.atZone(ZoneOffset.UTC).getHour()));
            o.addProperty("model_time_local", ZFMT.format(t.atZone(z))); o.addProperty("model_time_utc", ZFMT.format(t.atZone(ZoneOffset.UTC)));
            o.addProperty("model_run_time_utc", ZFMT.format(run.atZone(ZoneOffset.UTC)));
            o.addProperty("lat", p.lat); o.addProperty("lon", p.lon);
            o.addProperty("wind_speed", r1(speed(wind, uw))); o.addProperty("wind_gust", r1(speed(gust, uw)));
            o.addProperty("max_wind_speed", r1(speed(gust, uw))); o.addProperty("wind_dir", dir); o.addProperty("wind_dir_txt", compass(dir));
            o.addProperty("temp", r1(temp(at(f.temp, h, f.stepHours), ut))); o.addProperty("pres", r1(at(f.pres, h, f.stepHours)));
            double cloud = at(f.cloud, h, f.stepHours), precip = at(f.precip, h, f.stepHours);
            o.addProperty("relative_humidity", (int) Math.round(55 + cloud * 0.4)); o.addProperty("cloud_cover", (int) Math.round(cloud));
            o.addProperty("precip_type", precip > 0.05 ? "rain" : ""); o.addProperty("total_precip", r1(precip));
            Obs cur = src.current;
            if (cur != null && cur.waveHeight != null) {
                o.addProperty("wave_height", r1(cur.waveHeight * (0.8 + wind / 60))); o.addProperty("wave_period", cur.wavePeriod); o.addProperty("wave_direction", dir);
            }
            arr.add(o);
        }
        JsonObject out = status(0, "OK");
        out.addProperty("model_id", m.modelId); out.addProperty("model_name", m.modelName);
        out.addProperty("local_timezone", z.getId());
        out.add("model_data", arr);
        return out;
    }

    private SpotRec nearestWithForecast(double lat, double lon) {
        SpotRec best = null;
        for (SpotRec s : spots.values())
            if (s.forecast != null && (best == null || km(lat, lon, s.lat, s.lon) < km(lat, lon, best.lat, best.lon))) best = s;
        return best;
    }

    private static double at(double[] a, double hours, int step) {
        if (a == null || a.length == 0) return 0;
        double i = Math.max(0, Math.min(a.length - 1, hours / step));
        int lo = (int) Math.floor(i), hi = Math.min(a.length - 1, lo + 1);
        return a[lo] + (a[hi] - a[lo]) * (i - lo);
    }

    private static double atDir(double[] a, double hours, int step) {
        double i = Math.max(0, Math.min(a.length - 1, hours / step));
        int lo = (int) Math.floor(i), hi = Math.min(a.length - 1, lo + 1);
        double d = ((a[hi] - a[lo] + 540) % 360) - 180;
        return (a[lo] + d * (i - lo) + 360) % 360;
    }

    /** Wind field for the flow overlay: rows x cols of [u, v], one every 5 of the asked width and height (the cell
     *  FlowVizOverlayView's VectorCache reads), at the asked time, from the stations' forecasts. */
    private JsonObject areaForecast(Map<String, String> q) {
        double cLat = dbl(q, "center_lat", 0), cLon = dbl(q, "center_lon", 0), zoom = dbl(q, "zoom", 5);
        int width = (int) dbl(q, "width", 320), height = (int) dbl(q, "height", 480);
        int cols = Math.max(1, Math.min(256, width / 5)), rows = Math.max(1, Math.min(256, height / 5));
        Instant t = parseTime(q.get("date"));
        String uw = q.get("units_wind");
        double scale = 256 * Math.pow(2, zoom);
        double cx = (cLon + 180) / 360 * scale, cy = (1 - Math.log(Math.tan(Math.toRadians(cLat)) + 1 / Math.cos(Math.toRadians(cLat))) / Math.PI) / 2 * scale;
        JsonArray grid = new JsonArray();
        for (int r = 0; r < rows; r++) {
            JsonArray line = new JsonArray();
            double py = cy - height / 2.0 + (r + 0.5) * height / rows;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / scale))));
            for (int c = 0; c < cols; c++) {
                double lon = (cx - width / 2.0 + (c + 0.5) * width / cols) / scale * 360 - 180;
                double w = 0, u = 0, v = 0;
                for (SpotRec s : spots.values()) {
                    if (s.forecast == null) continue;
                    ZoneId z = zone(s.lat, s.lon, s.area);
                    double h = Duration.between(LocalDate.now(z).atStartOfDay(z).toInstant(), t).getSeconds() / 3600.0;
                    double sp = speed(at(s.forecast.wind, h, s.forecast.stepHours), uw), dir = Math.toRadians(atDir(s.forecast.dir, h, s.forecast.stepHours));
                    double k = 1 / Math.pow(Math.max(km(lat, lon, s.lat, s.lon), 1), 2);
                    w += k; u += k * -sp * Math.sin(dir); v += k * -sp * Math.cos(dir);
                }
                JsonArray uv = new JsonArray(); uv.add(r2(u / w)); uv.add(r2(v / w));
                line.add(uv);
            }
            grid.add(line);
        }
        JsonObject o = status(0, "OK");
        o.add("area_forecast", grid);
        return o;
    }

    // ---------------------------------------------------------------- briefings
    private JsonObject availableBriefings(Map<String, String> q) {
        double la1 = dbl(q, "max_lat", 90), la2 = dbl(q, "min_lat", -90), lo1 = dbl(q, "max_lon", 180), lo2 = dbl(q, "min_lon", -180);
        String type = q.getOrDefault("type", "all");
        List<Briefing> hits = new ArrayList<>();
        for (Briefing b : briefings)
            if (b.lat >= Math.min(la1, la2) && b.lat <= Math.max(la1, la2) && b.lon >= Math.min(lo1, lo2) && b.lon <= Math.max(lo1, lo2)
                    && ("all".equals(type) || type.equalsIgnoreCase(b.type))) hits.add(b);
        if (q.containsKey("center_lat") && q.containsKey("center_lon")) {
            double lat = dbl(q, "center_lat", 0), lon = dbl(q, "center_lon", 0);
            hits.sort(Comparator.comparingDouble(b -> km(lat, lon, b.lat, b.lon)));
        }
        JsonArray arr = new JsonArray();
        for (Briefing b : hits) {
            JsonObject o = new JsonObject();
            o.addProperty("forecast_id", b.forecastId); o.addProperty("forecast_name", b.forecastName); o.addProperty("type", b.type);
            o.addProperty("lat", b.lat); o.addProperty("lon", b.lon);
            arr.add(o);
        }
        JsonObject out = status(0, "OK");
        out.add("forecasts", arr);
        return out;
    }

    private JsonObject briefing(Account a, Map<String, String> q) {
        int id = (int) dbl(q, "forecast_id", -1);
        Briefing b = briefings.stream().filter(x -> x.forecastId == id).findFirst().orElse(null);
        if (b == null) return status(9, "Unknown forecast");
        boolean member = b.memberLevels.isEmpty() || b.memberLevels.contains(a.guest ? 0 : a.level);
        if (!member && b.inSeason) return status(33, "Membership upgrade required");
        if (!member) return status(34, "Out of season. Membership upgrade required");
        if (!b.inSeason) return status(34, "Out of season");
        ZoneId z = zone(b.lat, b.lon, null);
        JsonObject d = new JsonObject();
        d.addProperty("forecast_id", b.forecastId); d.addProperty("published_forecast_id", b.publishedForecastId);
        d.addProperty("forecast_name", b.forecastName); d.addProperty("season_status", "in season"); d.addProperty("headline", b.headline);
        d.addProperty("issued_local", ZFMT.format(ZonedDateTime.now(z).truncatedTo(ChronoUnit.HOURS)));
        JsonObject out = status(0, "OK");
        out.add("daily".equals(b.type) ? "daily" : "extended", d);
        return out;
    }

    // ---------------------------------------------------------------- onsite reports
    private JsonObject storeReport(JsonObject r, String sky) {
        double lat = num(r, "latitude", 0), lon = num(r, "longitude", 0);
        Instant t = parseTime(r.has("timestamp") && !r.get("timestamp").isJsonNull() ? r.get("timestamp").getAsString() : null);
        JsonObject o = new JsonObject();
        long id = ++nextId;
        o.addProperty("onsite_report_id", id);
        o.addProperty("lat", lat); o.addProperty("lon", lon);
        Double avg = r.has("windAvg") && !r.get("windAvg").isJsonNull() ? num(r, "windAvg", 0) / 1.150779 : null;   // posted in mph
        o.addProperty("_avg_kts", avg); o.addProperty("_gust_kts", r.has("windGust") && !r.get("windGust").isJsonNull() ? num(r, "windGust", 0) / 1.150779 : null);
        o.addProperty("_lull_kts", r.has("windLull") && !r.get("windLull").isJsonNull() ? num(r, "windLull", 0) / 1.150779 : null);
        int dir = (int) num(r, "windDir", 0);
        o.addProperty("wind_dir", dir); o.addProperty("wind_dir_text", compass(dir));
        o.addProperty("sky", sky); o.addProperty("notes", str(r, "note")); o.addProperty("primary_activity", str(r, "primaryActivity"));
        o.addProperty("app_name", "Android"); o.addProperty("_time", t.getEpochSecond());
        o.addProperty("type", "human"); o.addProperty("mobile_obs_id", str(r, "mobile_obs_id"));
        SpotRec near = null;
        for (SpotRec s : spots.values()) if (s.type != 10 && km(lat, lon, s.lat, s.lon) < 15 && (near == null || km(lat, lon, s.lat, s.lon) < km(lat, lon, near.lat, near.lon))) near = s;
        String where = near == null ? String.format(Locale.US, "%.3f, %.3f", lat, lon) : "near " + near.name;
        String act = str(r, "primaryActivity").isEmpty() ? "On site" : str(r, "primaryActivity");
        o.addProperty("narrative", act + " report " + where + (avg == null ? "" : String.format(Locale.US, ": %s %.0f kts", compass(dir), avg)));
        o.addProperty("short_url", "https://app.example/report/" + id);
        o.addProperty("_zone", zone(lat, lon, null).getId());
        reports.add(o);
        return o;
    }

    private JsonObject postReport(Map<String, String> q, byte[] body) {
        JsonObject r;
        try { r = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("onsite_report"); }
        catch (RuntimeException e) { r = null; }
        if (r == null || !r.has("latitude") || !r.has("longitude")) {
            JsonObject bad = new JsonObject(); bad.addProperty("status_code", 9); bad.addProperty("status_message", "onsite_report with latitude and longitude required");
            return bad;
        }
        JsonObject o = storeReport(r, "");
        JsonObject out = new JsonObject();
        out.addProperty("status_code", 0); out.addProperty("status_message", o.get("short_url").getAsString());
        out.addProperty("narrative", o.get("narrative").getAsString()); out.addProperty("onsite_report_id", o.get("onsite_report_id").getAsLong());
        out.addProperty("statusCode", 0); out.addProperty("statusMessage", o.get("short_url").getAsString());
        out.addProperty("onsiteReportId", o.get("onsite_report_id").getAsLong());
        return out;
    }

    private JsonObject postMobileObs(byte[] body) {
        JsonObject m;
        try { m = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(); }
        catch (RuntimeException e) { m = null; }
        JsonObject out = new JsonObject();
        if (m == null || !m.has("summary")) { out.addProperty("status_code", 9); out.addProperty("status_message", ""); return out; }
        String id = "mws-" + (++nextId);
        m.addProperty("mobile_obs_id", id);
        mobileObs.add(m);
        out.addProperty("status_code", 0); out.addProperty("status_message", id);
        return out;
    }

    private JsonObject onsiteReports(Map<String, String> q) {
        double la1 = dbl(q, "lat_min", -90), la2 = dbl(q, "lat_max", 90), lo1 = dbl(q, "lon_min", -180), lo2 = dbl(q, "lon_max", 180);
        long maxAge = (long) dbl(q, "time_start_offset_minutes", 1440);
        String type = q.get("report_type"), uw = q.get("units_wind");
        long now = Instant.now().getEpochSecond();
        JsonArray arr = new JsonArray();
        for (int i = reports.size() - 1; i >= 0; i--) {
            JsonObject r = reports.get(i);
            double lat = r.get("lat").getAsDouble(), lon = r.get("lon").getAsDouble();
            long age = (now - r.get("_time").getAsLong()) / 60;
            if (lat < Math.min(la1, la2) || lat > Math.max(la1, la2) || lon < Math.min(lo1, lo2) || lon > Math.max(lo1, lo2)) continue;
            if (age > maxAge || (type != null && !type.equals(r.get("type").getAsString()))) continue;
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> e : r.entrySet()) if (!e.getKey().startsWith("_")) o.add(e.getKey(), e.getValue());
            ZoneId z = ZoneId.of(r.get("_zone").getAsString());
            Instant t = Instant.ofEpochSecond(r.get("_time").getAsLong());
            for (String k : new String[]{"avg", "gust", "lull"}) {
                JsonElement kts = r.get("_" + k + "_kts");
                o.addProperty(k, kts.isJsonNull() ? 0 : r1(speed(kts.getAsDouble(), uw)));
            }
            JsonElement avg = r.get("_avg_kts");
            o.addProperty("wind_desc", avg.isJsonNull() ? "" : Math.round(speed(avg.getAsDouble(), uw)) + " " + (uw == null ? "kts" : uw) + " " + compass(r.get("wind_dir").getAsInt()));
            o.addProperty("age_minutes", age);
            o.addProperty("timestamp_local", PLAIN.format(t.atZone(z))); o.addProperty("timestamp_utc", PLAIN.format(t.atZone(ZoneOffset.UTC)));
            o.addProperty("timezone", z.getId()); o.addProperty("timezone_short", DateTimeFormatter.ofPattern("zzz", Locale.US).format(t.atZone(z)));
            o.addProperty("current_local_time", PLAIN.format(ZonedDateTime.now(z))); o.addProperty("current_local_utc", PLAIN.format(ZonedDateTime.now(ZoneOffset.UTC)));
            arr.add(o);
        }
        JsonObject out = status(0, "OK");
        out.addProperty("count", arr.size());
        out.add("onsite_reports", arr);
        return out;
    }

    // ---------------------------------------------------------------- wind alerts (legacy) and devices
    /** The device's address names it, so the token purged by the same sign-out need not still be valid. */
    private JsonObject unregisterDevice(Map<String, String> q) {
        String addr = q.getOrDefault("android_token", "");
        boolean removed = false;
        for (Account a : accounts.values()) removed |= a.devices.removeIf(d -> d.address.equals(addr));
        return removed ? status(0, "OK") : status(9, "Unknown device");
    }

    private JsonObject alertOp(Account a, String op, Map<String, String> q) {
        switch (op) {
            case "registerAndroidToken": {
                String addr = q.getOrDefault("android_token", "");
                if (a.devices.stream().noneMatch(d -> d.address.equals(addr))) {
                    Device d = new Device(); d.id = ++nextId; d.address = addr; d.name = "Android device"; a.devices.add(d);
                }
                return status(0, "OK");
            }
            case "getAlertDevices": {
                JsonArray arr = new JsonArray();
                for (Device d : a.devices) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", d.id); o.addProperty("type", "Android"); o.addProperty("address", d.address); o.addProperty("name", d.name);
                    o.addProperty("alerts_enabled", d.enabled); o.addProperty("max_message_count", maxMessages(a));
                    o.addProperty("member_level_max_message_count", maxMessages(a)); o.addProperty("message_count", d.messageCount);
                    arr.add(o);
                }
                JsonObject out = status(0, "OK"); out.add("alert_devices", arr); return out;
            }
            case "getAlerts": {
                JsonArray arr = new JsonArray();
                for (Alert al : a.alerts) arr.add(alertJson(al));
                JsonObject out = status(0, "OK"); out.add("alerts", arr); return out;
            }
            case "getAlertHistory": {
                sendDueAlerts(a);
                JsonArray arr = new JsonArray();
                for (int i = a.history.size() - 1; i >= 0; i--) arr.add(a.history.get(i));
                JsonObject out = status(0, "OK"); out.add("alert_records", arr); return out;
            }
            default: break;
        }
        if (a.guest) return status(3, "Sign in to use wind alerts");
        switch (op) {
            case "addAlert": {
                int spotId = (int) dbl(q, "spot_id", -1);
                if (!spots.containsKey(spotId) || spots.get(spotId).type == 10) return status(6, "Unknown spot");
                Alert al = new Alert(); al.id = ++nextId; al.spotId = spotId;
                String err = fillAlert(a, al, q);
                if (err != null) return status(9, err);
                a.alerts.add(al);
                JsonObject o = status(0, "OK"); o.addProperty("alert_id", al.id); return o;
            }
            case "updateAlert": {
                Alert al = alert(a, q);
                if (al == null) return status(9, "Unknown alert");
                String err = fillAlert(a, al, q);
                return err == null ? status(0, "OK") : status(9, err);
            }
            case "deleteAlert": {
                Alert al = alert(a, q);
                if (al == null) return status(9, "Unknown alert");
                a.alerts.remove(al);
                return status(0, "OK");
            }
            case "changeAlertStatus": {
                Alert al = alert(a, q);
                if (al == null) return status(9, "Unknown alert");
                String e = q.getOrDefault("enabled", "true");
                al.enabled = e.equalsIgnoreCase("true") || e.equals("1");
                return status(0, "OK");
            }
            default: return null;
        }
    }

    private int maxMessages(Account a) { return a.guest ? 0 : a.level == freeLevel() ? 5 : 50; }

    private Alert alert(Account a, Map<String, String> q) {
        int id = (int) dbl(q, "alert_id", -1);
        return a.alerts.stream().filter(x -> x.id == id).findFirst().orElse(null);
    }

    private String fillAlert(Account a, Alert al, Map<String, String> q) {
        if (q.containsKey("start_time")) al.start = q.get("start_time");
        if (q.containsKey("end_time")) al.end = q.get("end_time");
        if (q.containsKey("days")) al.days = ints(q.get("days"));
        if (q.containsKey("directions")) al.dirs = ints(q.get("directions"));
        if (q.containsKey("frequency")) al.frequency = (int) dbl(q, "frequency", 60);
        if (q.containsKey("trigger")) al.trigger = "Gust".equalsIgnoreCase(q.get("trigger")) ? "Gust" : "Average";
        if (q.containsKey("min_threshold")) al.min = parseOrNull(q.get("min_threshold"));
        if (q.containsKey("max_threshold")) al.max = parseOrNull(q.get("max_threshold"));
        int dev = (int) dbl(q, "alert_devices", a.devices.isEmpty() ? 0 : a.devices.get(0).id);
        al.deviceId = dev;
        if (minutes(al.start) < 0 || minutes(al.end) < 0) return "start_time and end_time must be H:M";
        if (al.min != null && al.max != null && al.min > al.max) return "min_threshold is above max_threshold";
        return null;
    }

    private JsonObject alertJson(Alert al) {
        JsonObject o = new JsonObject();
        o.addProperty("id", al.id); o.addProperty("active", active(al)); o.addProperty("enabled", al.enabled);
        o.add("days", OUT.toJsonTree(al.days)); o.add("directions", OUT.toJsonTree(al.dirs));
        o.addProperty("start_time", al.start); o.addProperty("end_time", al.end); o.addProperty("frequency", al.frequency);
        o.addProperty("trigger", al.trigger);
        o.add("max_threshold", al.max == null ? JsonNull.INSTANCE : OUT.toJsonTree(String.valueOf(al.max)));
        o.addProperty("min_threshold", String.valueOf(al.min == null ? 0 : al.min));
        o.addProperty("spot_id", al.spotId); o.addProperty("spot_name", spots.get(al.spotId).name);
        JsonArray devs = new JsonArray(); devs.add(al.deviceId); o.add("alert_devices", devs);
        return o;
    }

    /** An alert is active when it is on and the station's current wind meets it: day, time window, direction sector and speed (mph). */
    private boolean active(Alert al) {
        SpotRec s = spots.get(al.spotId);
        if (!al.enabled || s == null || s.current == null || s.current.avg == null) return false;
        ZonedDateTime now = ZonedDateTime.now(zone(s.lat, s.lon, s.area));
        if (!al.days.isEmpty() && !al.days.contains(now.getDayOfWeek().getValue() - DayOfWeek.MONDAY.getValue())) return false;
        int m = now.getHour() * 60 + now.getMinute(), from = minutes(al.start), to = minutes(al.end);
        if (from <= to ? (m < from || m > to) : (m < from && m > to)) return false;
        if (!al.dirs.isEmpty() && s.current.dir != null && !al.dirs.contains((int) (Math.round(s.current.dir / 22.5) % 16))) return false;
        double mph = ("Gust".equals(al.trigger) && s.current.gust != null ? s.current.gust : s.current.avg) * 1.150779;
        return (al.min == null || mph >= al.min) && (al.max == null || mph <= al.max);
    }

    /** Records an alert message for every active alert whose frequency has elapsed since the last one. */
    private void sendDueAlerts(Account a) {
        long now = System.currentTimeMillis();
        for (Alert al : a.alerts) {
            if (!active(al) || now - al.lastSentMs < al.frequency * 60_000L) continue;
            al.lastSentMs = now;
            SpotRec s = spots.get(al.spotId);
            ZoneId z = zone(s.lat, s.lon, s.area);
            JsonObject h = new JsonObject();
            h.addProperty("alert_id", al.id); h.addProperty("is_fx_alert", 0); h.addProperty("name", s.name);
            h.addProperty("time_sent", PLAIN.format(ZonedDateTime.now(z))); h.addProperty("timezone", z.getId());
            h.addProperty("timezone_short", DateTimeFormatter.ofPattern("zzz", Locale.US).format(ZonedDateTime.now(z)));
            h.addProperty("spot_id", s.spotId); h.addProperty("fav_spot_id", 0);
            a.history.add(h);
            for (Device d : a.devices) if (d.id == al.deviceId) d.messageCount++;
        }
    }

    private static int minutes(String hm) {
        try {
            String[] p = hm.split(":");
            int h = Integer.parseInt(p[0].trim()), m = p.length > 1 ? Integer.parseInt(p[1].trim()) : 0;
            return h < 0 || h > 24 || m < 0 || m > 59 ? -1 : h * 60 + m;
        } catch (RuntimeException e) { return -1; }
    }

    // ---------------------------------------------------------------- new alert system (Retrofit, HTTP status codes)
    private Reply alertSystem(String method, String path, Map<String, String> q, byte[] body) {
        Session s = sessions.get(q.getOrDefault("wf_token", ""));
        if (s == null) return json(401, status(2, "Invalid or expired token"));
        Account a = s.account;
        JsonObject in = new JsonObject();
        if (body.length > 0) {
            try { in = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(); }
            catch (RuntimeException e) { return json(400, status(9, "Body must be a JSON object")); }
        }
        boolean enabled = in.has("enabled") && !in.get("enabled").isJsonNull() && in.get("enabled").getAsBoolean();
        String type = in.has("alert_type") && !in.get("alert_type").isJsonNull() ? in.get("alert_type").getAsString() : q.getOrDefault("alert_type", "");
        if (path.equals("hello") && method.equals("GET")) {
            JsonObject h = new JsonObject();
            q.forEach((k, v) -> { if (!k.equals("wf_token")) h.addProperty(k, v); });
            a.lastHello = h;
            return json(200, status(0, "OK"));
        }
        if (path.equals("userAlertSettings") && method.equals("GET")) {
            JsonArray arr = new JsonArray();
            JsonObject gov = new JsonObject();
            gov.addProperty("alert_type", "gov_alerts"); gov.addProperty("enabled", a.govEnabled);
            JsonArray govSpots = new JsonArray();
            a.govSpots.forEach((id, on) -> govSpots.add(settingSpot(on, id, 0)));
            gov.add("spots", govSpots);
            JsonObject loc = new JsonObject(); loc.addProperty("enabled", a.govLocation); gov.add("current_location", loc);
            JsonObject wind = new JsonObject();
            wind.addProperty("alert_type", "wind_alerts"); wind.addProperty("enabled", a.windEnabled);
            JsonArray windSpots = new JsonArray();
            for (Alert al : a.alerts) windSpots.add(settingSpot(al.enabled, al.spotId, al.id));
            wind.add("spots", windSpots);
            JsonObject wloc = new JsonObject(); wloc.addProperty("enabled", false); wind.add("current_location", wloc);
            arr.add(gov); arr.add(wind);
            JsonObject out = status(0, "OK"); out.add("user_alert_settings", arr);
            return json(200, out);
        }
        if (!type.equals("gov_alerts") && !type.equals("wind_alerts")) return json(400, status(9, "alert_type must be gov_alerts or wind_alerts"));
        if (path.equals("userAlertSettings") && method.equals("PUT")) {
            if (type.equals("gov_alerts")) a.govEnabled = enabled; else a.windEnabled = enabled;
            return json(200, status(0, "OK"));
        }
        if (path.equals("userAlertSettings/currentLocation") && method.equals("PUT")) {
            a.govLocation = enabled;
            return json(200, status(0, "OK"));
        }
        if (path.startsWith("userAlertSettings/spot/")) {
            int id = (int) parse(path.substring("userAlertSettings/spot/".length()), -1);
            if (!spots.containsKey(id)) return json(404, status(6, "Unknown spot"));
            boolean wind = type.equals("wind_alerts");
            if (method.equals("PUT")) {
                if (!wind) { a.govSpots.put(id, enabled); return json(200, status(0, "OK")); }
                boolean any = false;
                for (Alert al : a.alerts) if (al.spotId == id) { al.enabled = enabled; any = true; }
                return any ? json(200, status(0, "OK")) : json(404, status(9, "No wind alert on this spot"));
            }
            if (method.equals("DELETE")) {
                boolean gone = wind ? a.alerts.removeIf(al -> al.spotId == id) : a.govSpots.remove(id) != null;
                return gone ? json(200, status(0, "OK")) : json(404, status(9, "No alert setting on this spot"));
            }
        }
        return json(404, status(99, "Unknown method alertsystem/" + path));
    }

    private JsonObject settingSpot(boolean enabled, int spotId, int alertId) {
        JsonObject o = new JsonObject();
        o.addProperty("enabled", enabled); o.addProperty("name", spot(spotId) == null ? null : spot(spotId).name);
        o.addProperty("spot_id", spotId); o.addProperty("wind_alert_id", alertId);
        return o;
    }

    // ---------------------------------------------------------------- tides, radar, SST, config
    private JsonObject tides(String name) {
        JsonObject out = new JsonObject();
        out.addProperty("tideName", name);
        JsonArray events = new JsonArray();
        SpotRec t = spots.values().stream().filter(s -> s.type == 10 && s.name.equalsIgnoreCase(name == null ? "" : name.trim())).findFirst().orElse(null);
        if (t != null) {
            ZoneId z = zone(t.lat, t.lon, t.area);
            DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US);
            double half = 12.4206 / 2, start = LocalDate.now(z).atStartOfDay(z).toEpochSecond() / 3600.0, end = start + 72;
            for (long k = (long) Math.ceil((start - t.phaseHours) / half); t.phaseHours + k * half < end; k++) {
                double h = t.phaseHours + k * half;
                boolean high = Math.floorMod(k, 2) == 0;
                double spring = 1 + 0.15 * Math.cos(2 * Math.PI * h / (14.765 * 24));
                double value = t.meanFt + (high ? 1 : -1) * t.rangeFt / 2 * spring;
                JsonObject e = new JsonObject();
                e.addProperty("dateTime", f.format(Instant.ofEpochSecond((long) (h * 3600)).atZone(z)));
                e.addProperty("eventName", high ? "High Tide" : "Low Tide");
                e.addProperty("eventValue", String.format(Locale.US, "%.2f ft", value));
                events.add(e);
            }
        }
        out.add("tideEvents", events);
        return out;
    }

    private JsonObject radarDates() {
        long now = Instant.now().getEpochSecond(), step = 600, last = now - Math.floorMod(now, step) - step;
        JsonArray arr = new JsonArray();
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        for (int i = 11; i >= 0; i--) arr.add(f.format(Instant.ofEpochSecond(last - i * step).atZone(ZoneOffset.UTC)));
        JsonObject o = new JsonObject(); o.add("timestamps", arr); return o;
    }

    private JsonObject sstDates() {
        JsonArray arr = new JsonArray();
        for (int i = 1; i <= 5; i++) arr.add(PLAIN.format(LocalDate.now(ZoneOffset.UTC).minusDays(i).atStartOfDay()));
        JsonObject o = status(0, "OK"); o.add("dates", arr); return o;
    }

    private JsonObject config() {
        JsonObject o = new JsonObject();
        String[][] keys = {{"completeReportCB", "complete_report_cb"}, {"liveWindCB", "live_wind_cb"}, {"stormCenterCB", "storm_center_cb"},
                {"stormTrackCB", "storm_track_cb"}, {"stormCenterCBDev", "storm_center_cb_dev"}, {"stormTrackCBDev", "storm_track_cb_dev"}};
        for (String[] k : keys) {
            JsonObject v = new JsonObject(); v.addProperty("version", "standin-1");
            o.add(k[0], v); o.add(k[1], v);
        }
        JsonArray tips = new JsonArray(); tips.add(1); tips.add(2); tips.add(3);
        o.add("userTips", tips); o.add("user_tips", tips);
        return o;
    }

    // ---------------------------------------------------------------- helpers
    static JsonObject status(int code, String message) {
        JsonObject o = new JsonObject(), s = new JsonObject();
        s.addProperty("status_code", code); s.addProperty("status_message", message);
        o.add("status", s);
        o.addProperty("status_code", code); o.addProperty("status_message", message);
        return o;
    }

    static Reply json(int code, JsonObject o) { return new Reply(code, "application/json; charset=utf-8", OUT.toJson(o).getBytes(StandardCharsets.UTF_8)); }

    private final Map<String, byte[]> pngCache = new LinkedHashMap<>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, byte[]> e) { return size() > 64; }
    };

    /** A plain PNG of the asked size (graph_width/width/s and graph_height/height), for every image the app loads. */
    private Reply image(Map<String, String> q, int defW, int defH, int argb) {
        int w = (int) first(q, defW, "graph_width", "width", "w", "s"), h = (int) first(q, defH, "graph_height", "height", "h", "s");
        w = Math.max(1, Math.min(4096, w)); h = Math.max(1, Math.min(4096, h));
        byte[] png = pngCache.computeIfAbsent(w + "x" + h + "x" + argb, k -> png(Integer.parseInt(k.split("x")[0]), Integer.parseInt(k.split("x")[1]), argb));
        return new Reply(200, "image/png", png);
    }

    static byte[] png(int w, int h, int argb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(argb, true)); g.fillRect(0, 0, w, h); g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
        return out.toByteArray();
    }

    private static double first(Map<String, String> q, double def, String... keys) {
        for (String k : keys) if (q.containsKey(k)) return parse(q.get(k), def);
        return def;
    }

    private Area area(double lat, double lon, String name) {
        if (name != null) for (Area a : areas) if (a.name.equals(name)) return a;
        return areas.stream().min(Comparator.comparingDouble(a -> km(lat, lon, a.lat, a.lon))).orElseThrow();
    }

    private ZoneId zone(double lat, double lon, String areaName) { return ZoneId.of(area(lat, lon, areaName).tz); }

    private static Instant parseTime(String s) {
        if (s != null) {
            String t = s.trim().replace('T', ' ').replace("Z", "+0000");
            for (String p : new String[]{"yyyy-MM-dd HH:mm:ssxx", "yyyy-MM-dd HH:mm:ssxxx", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"}) {
                try {
                    DateTimeFormatter f = DateTimeFormatter.ofPattern(p, Locale.US);
                    return p.contains("x") ? ZonedDateTime.parse(t, f).toInstant() : LocalDateTime.parse(t, f).toInstant(ZoneOffset.UTC);
                } catch (RuntimeException ignored) { }
            }
        }
        return Instant.now();
    }

    static double km(double la1, double lo1, double la2, double lo2) {
        double dLa = Math.toRadians(la2 - la1), dLo = Math.toRadians(lo2 - lo1);
        double h = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 6371 * 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static double speed(double kts, String unit) {
        String u = unit == null ? "kts" : unit.toLowerCase(Locale.ROOT);
        switch (u) {
            case "mph": return kts * 1.150779;
            case "kph": case "kmh": case "km/h": return kts * 1.852;
            case "mps": case "m/s": case "ms": return kts * 0.514444;
            default: return kts;
        }
    }

    static double temp(double c, String unit) { return "F".equalsIgnoreCase(unit) ? c * 9 / 5 + 32 : c; }
    static double dist(double km, String unit) { return unit == null || unit.equalsIgnoreCase("km") ? km : km / 1.609344; }
    static double toKm(double d, String unit) { return unit == null || unit.equalsIgnoreCase("km") ? d : d * 1.609344; }
    static String compass(int deg) { return COMPASS[(int) Math.round(Math.floorMod(deg, 360) / 22.5) % 16]; }
    static double r1(double v) { return Math.round(v * 10) / 10.0; }
    static double r2(double v) { return Math.round(v * 100) / 100.0; }
    static double parse(String s, double def) { try { return Double.parseDouble(s.trim()); } catch (RuntimeException e) { return def; } }
    static Double parseOrNull(String s) { double v = parse(s == null ? "" : s, Double.NaN); return Double.isNaN(v) ? null : v; }
    static double dbl(Map<String, String> q, String k, double def) { return q.containsKey(k) ? parse(q.get(k), def) : def; }
    static double num(JsonObject o, String k, double def) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : def; }
    static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

    static List<Integer> ints(String csv) {
        List<Integer> out = new ArrayList<>();
        for (String p : csv.split(",")) { double v = parse(p, Double.NaN); if (!Double.isNaN(v)) out.add((int) v); }
        return out;
    }
}
