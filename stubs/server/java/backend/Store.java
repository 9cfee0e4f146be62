package backend;

import static backend.BackendServer.date;
import static backend.BackendServer.log;
import static backend.BackendServer.o;

import backend.BackendServer.ApiError;
import backend.BackendServer.Req;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The backend stand-in's state (devices, drivers, tokens, SMS codes, requests, trips, dispatch
 * configs, locations) and the replies computed from it. Fields of stored trips whose names start
 * with "_" are the server's own bookkeeping and never leave it.
 */
class Store implements Broker.Listener {

    private static final List<String> ACTIVE = Arrays.asList("TO_PICK_UP", "WAIT_PICK_UP", "TO_DROP_OFF", "WAIT_DROP_OFF");
    private static final List<String> DONE = Arrays.asList("FINISHED", "WAIT_CLEARING");
    private static final List<String> DEAD = Arrays.asList("REJECTED", "CANCELED", "ABNORMAL");
    /** A driver not heard for this long (six missed heartbeats) is not offered work. */
    private static final long ONLINE_MS = 30000;

    private static class Token {
        String access, refresh, driver, device;
        long expiresAt;
        boolean kicked;
    }

    private final JsonObject mSeed;
    private final JsonObject mSet;
    private final String mBaseUrl;
    private final Broker mBroker;
    private final SecureRandom mRandom = new SecureRandom();
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor();
    private final long mStartedAt = System.currentTimeMillis();

    private final Map<String, JsonObject> mDevices = new HashMap<>();
    private final Map<String, JsonObject> mDrivers = new LinkedHashMap<>();
    private final Map<String, JsonObject> mRequests = new LinkedHashMap<>();
    private final Map<String, JsonObject> mTrips = new LinkedHashMap<>();
    private final Map<String, Token> mTokens = new HashMap<>();
    private final Map<String, String[]> mSmsCodes = new HashMap<>();
    private final Map<String, String> mOcrOrders = new HashMap<>();
    /** Per OCR order number: the csrfToken of the SDK's login and the ocrId of its card scan. */
    private final Map<String, String> mOcrTokens = new HashMap<>();
    private final Map<String, String> mOcrIds = new HashMap<>();
    private final Map<String, String> mReceiverCodes = new HashMap<>();
    private final Map<String, Long> mStuck = new HashMap<>();
    private final Map<String, JsonObject> mDispatchConfigs = new HashMap<>();
    private final Map<String, JsonObject> mLocations = new HashMap<>();
    /** When each driver's app was last heard on /status or /keepalive; a will clears it. */
    private final Map<String, Long> mLastSeen = new HashMap<>();
    private final Map<String, Set<String>> mRejected = new HashMap<>();
    private final Map<String, List<long[]>> mReadyTimes = new HashMap<>();
    private final Map<String, byte[]> mImages = new HashMap<>();

    Store(JsonObject seed, String baseUrl, Broker broker) {
        mSeed = seed;
        mSet = seed.getAsJsonObject("settings");
        mBaseUrl = baseUrl;
        mBroker = broker;
        // The pages this server serves (the pay page) are the ones the app may open from a scanned QR.
        JsonArray whiteList = new JsonArray();
        whiteList.add(baseUrl);
        seed.getAsJsonObject("global_config").add("url_white_list", whiteList);
        for (JsonElement d : seed.getAsJsonArray("drivers")) {
            mDrivers.put(s(d.getAsJsonObject(), "uuid"), d.getAsJsonObject().deepCopy());
        }
        for (JsonElement r : seed.getAsJsonArray("requests")) {
            JsonObject request = r.getAsJsonObject().deepCopy();
            request.getAsJsonObject("quote").addProperty("request_time", date(mStartedAt));
            mRequests.put(s(request, "uuid"), request);
        }
        for (JsonElement e : seed.getAsJsonArray("finished_trips")) {
            JsonObject f = e.getAsJsonObject(), request = f.getAsJsonObject("request").deepCopy(), d = mDrivers.get(s(f, "driver"));
            long dropped = mStartedAt - f.get("days_ago").getAsLong() * 86400000L;
            request.getAsJsonObject("quote").addProperty("request_time", date(dropped - 3600000L));
            request.add("driver", o("uuid", s(d, "uuid"), "name", s(d, "name"), "mobile", s(d, "mobile")));
            mRequests.put(s(request, "uuid"), request);
            JsonObject t = newTrip(request, d, "FINISHED", null), rating = f.getAsJsonObject("rating_from_merchant").deepCopy();
            t.addProperty("_accepted_at", dropped - 3000000L);
            t.addProperty("_picked_at", dropped - 1800000L);
            t.addProperty("_dropped_at", dropped);
            rating.addProperty("user", s(request, "uuid"));
            rating.addProperty("timestamp", date(dropped + 600000L));
            t.getAsJsonObject("ratings").add("from_merchant", rating);
        }
    }

    // ---- small helpers ----

    static String s(JsonObject obj, String key) {
        JsonElement e = obj == null ? null : obj.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject child(JsonObject obj, String key) {
        if (!obj.has(key) || !obj.get(key).isJsonObject()) {
            obj.add(key, new JsonObject());
        }
        return obj.getAsJsonObject(key);
    }

    private static boolean empty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private String uuid() {
        return UUID.randomUUID().toString();
    }

    private String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(mRandom.nextInt(10));
        }
        return b.toString();
    }

    private double set(String key) {
        return mSet.get(key).getAsDouble();
    }

    static String hash(String algorithm, String text) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Great-circle distance in metres between two coordinates, or -1 if either is missing. */
    static double metres(JsonObject a, JsonObject b) {
        if (a == null || b == null || !a.has("latitude") || !b.has("latitude")) {
            return -1;
        }
        double la1 = Math.toRadians(a.get("latitude").getAsDouble()), la2 = Math.toRadians(b.get("latitude").getAsDouble());
        double dLa = la2 - la1, dLo = Math.toRadians(b.get("longitude").getAsDouble() - a.get("longitude").getAsDouble());
        double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static float km(double metres) {
        return metres < 0 ? 0f : Math.round(metres / 100) / 10f;
    }

    private static JsonObject coordinateOf(JsonObject location) {
        return location == null ? null : location.getAsJsonObject("coordinate");
    }

    private static String masked(String mobile) {
        return mobile == null || mobile.length() < 11 ? mobile : mobile.substring(0, 3) + "****" + mobile.substring(7);
    }

    // ---- sessions ----

    private Token token(Req r) {
        Token t = mTokens.get(r.header("PushEnvelope-Device-Token") == null ? "" : r.header("PushEnvelope-Device-Token"));
        if (t == null) {
            throw new ApiError(401, "UNAUTHORIZED", "请先登录");
        }
        if (t.kicked) {
            throw new ApiError(401, "KICK_OFFLINE", "您的账号已在其他设备登录");
        }
        if (t.expiresAt < System.currentTimeMillis()) {
            throw new ApiError(401, "TOKEN_EXPIRED", "登录已过期");
        }
        return t;
    }

    private JsonObject me(Req r) {
        return mDrivers.get(token(r).driver);
    }

    /** A new access token for the driver on the device; a sign-in on another device kicks the old ones. */
    private JsonObject issue(String driver, String device, boolean signIn) {
        for (Token old : new ArrayList<>(mTokens.values())) {
            if (old.driver.equals(driver) && signIn) {
                if (old.device.equals(device)) {
                    mTokens.remove(old.access);
                } else {
                    old.kicked = true;
                }
            }
        }
        Token t = new Token();
        t.access = uuid().replace("-", "");
        t.refresh = uuid().replace("-", "");
        t.driver = driver;
        t.device = device;
        int expiresIn = (int) set("token_expires_in_s");
        t.expiresAt = System.currentTimeMillis() + expiresIn * 1000L;
        mTokens.put(t.access, t);
        return o("access_token", t.access, "refresh_token", t.refresh, "expires_in", expiresIn);
    }

    private void sendSms(String type, String receiver, int length) {
        String code = digits(length);
        mSmsCodes.put(type + ":" + receiver, new String[]{code, String.valueOf(System.currentTimeMillis() + (long) set("sms_code_ttl_s") * 1000)});
        log("SMS to " + receiver + " [" + type + "]: " + code);
    }

    private void checkSms(String type, String receiver, String code) {
        String[] sent = mSmsCodes.get(type + ":" + receiver);
        if (sent == null || Long.parseLong(sent[1]) < System.currentTimeMillis() || !sent[0].equals(code)) {
            throw new ApiError(400, "VERIFY_CODE_ERROR", "验证码错误或已过期");
        }
        mSmsCodes.remove(type + ":" + receiver);
    }

    // ---- views ----

    private JsonObject driverView(JsonObject d) {
        JsonObject view = d.deepCopy();
        int total = 0, rated = 0, commented = 0, five = 0;
        float stars = 0;
        for (JsonObject t : mTrips.values()) {
            if (s(d, "uuid").equals(s(t, "_driver")) && DONE.contains(s(t, "status"))) {
                total++;
                JsonObject rating = child(t, "ratings").getAsJsonObject("from_merchant");
                if (rating != null) {
                    rated++;
                    stars += rating.get("star").getAsFloat();
                    commented += empty(s(rating, "comment")) ? 0 : 1;
                    five += rating.get("star").getAsFloat() >= 5 ? 1 : 0;
                }
            }
        }
        view.add("summary", o("total", total, "commented", commented, "five_star", five, "rated", rated,
                "grade", rated == 0 ? 0f : stars / rated));
        return view;
    }

    private JsonObject requestView(JsonObject request) {
        JsonObject view = request.deepCopy();
        view.addProperty("checksum", hash("MD5", request.toString()));
        return view;
    }

    private double price(JsonObject request) {
        JsonObject quote = request.getAsJsonObject("quote");
        return quote.has("real_price") ? quote.get("real_price").getAsDouble() : quote.get("price").getAsDouble();
    }

    /** A trip as the app reads it, for the given task phase ("PICK_UP", "DROP_OFF" or null). */
    private JsonObject tripView(JsonObject trip, String phase) {
        JsonObject view = new JsonObject();
        for (Map.Entry<String, JsonElement> e : trip.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                view.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        JsonObject request = mRequests.get(s(trip, "request_uuid"));
        long now = System.currentTimeMillis();
        double total = price(request), fee = Math.round(total * set("commission_rate") * 100) / 100.0;
        view.add("fare", o("total", total, "fee", fee, "income", total - fee, "bonus", 0));
        JsonObject summary = o("to_pick_distance", km(metres(trip.getAsJsonObject("_accept_from"), coordinateOf(request.getAsJsonObject("source")))),
                "to_drop_distance", km(metres(coordinateOf(request.getAsJsonObject("source")), coordinateOf(request.getAsJsonObject("target")))));
        if (trip.has("_accepted_at")) {
            long accepted = trip.get("_accepted_at").getAsLong();
            summary.addProperty("driver_accept_time", date(accepted));
            view.addProperty("pick_up_timeout", (int) ((accepted + set("pick_up_minutes") * 60000 - now) / 1000));
            if (trip.has("_picked_at")) {
                long picked = trip.get("_picked_at").getAsLong();
                summary.addProperty("to_pick_time", (picked - accepted) / 1000);
                view.addProperty("drop_off_timeout", (int) ((picked + set("drop_off_minutes") * 60000 - now) / 1000));
                if (trip.has("_dropped_at")) {
                    summary.addProperty("to_drop_time", (trip.get("_dropped_at").getAsLong() - picked) / 1000);
                }
            } else {
                // Not picked up yet: the drop-off is due after the pick-up time and the drop-off time.
                view.addProperty("drop_off_timeout", (int) ((accepted + (set("pick_up_minutes") + set("drop_off_minutes")) * 60000 - now) / 1000));
            }
        }
        view.add("summary", summary);
        view.add("pick_up", request.get("source").deepCopy());
        view.add("drop_off", request.get("target").deepCopy());
        // When the courier picked up and dropped off, as the ends' coordinates carry it.
        for (String[] end : new String[][]{{"pick_up", "_picked_at"}, {"drop_off", "_dropped_at"}}) {
            if (trip.has(end[1])) {
                view.getAsJsonObject(end[0]).getAsJsonObject("coordinate").addProperty("timestamp", date(trip.get(end[1]).getAsLong()));
            }
        }
        view.add("request", requestView(request));
        if (phase != null) {
            view.addProperty("task_phase", phase);
        }
        view.addProperty("checksum", hash("MD5", view.toString()));
        return view;
    }

    /** The driver's whole ordered task list: pick-ups, then drop-offs, stuck entries first. */
    private JsonArray taskList(JsonObject d) {
        List<String[]> entries = new ArrayList<>();
        List<JsonObject> active = new ArrayList<>();
        for (JsonObject t : mTrips.values()) {
            if (s(d, "uuid").equals(s(t, "_driver")) && ACTIVE.contains(s(t, "status"))) {
                active.add(t);
            }
        }
        for (JsonObject t : active) {
            if (s(t, "status").endsWith("PICK_UP")) {
                entries.add(new String[]{s(t, "uuid"), "PICK_UP"});
            }
        }
        for (JsonObject t : active) {
            entries.add(new String[]{s(t, "uuid"), "DROP_OFF"});
        }
        entries.sort(Comparator.comparing((String[] e) -> -mStuck.getOrDefault(e[0] + "/" + e[1], 0L)));
        JsonArray list = new JsonArray();
        for (int i = 0; i < entries.size(); i++) {
            String[] e = entries.get(i);
            JsonObject view = tripView(mTrips.get(e[0]), e[1]);
            view.addProperty("can_stick", i > 0 && ("PICK_UP".equals(e[1]) || s(mTrips.get(e[0]), "status").endsWith("DROP_OFF")));
            list.add(view);
        }
        return list;
    }

    private JsonObject dispatchConfig(String driver) {
        JsonObject c = mDispatchConfigs.get(driver);
        if (c == null) {
            c = o("directional_dispatch", o("enabled", false, "site_histories", new JsonArray()),
                    "timeout_switch", o("value", "off", "visible", true));
            mDispatchConfigs.put(driver, c);
        }
        return c;
    }

    private JsonObject constants(JsonObject d) {
        JsonObject packageTypes = new JsonObject();
        for (JsonElement p : mSeed.getAsJsonArray("package_types")) {
            packageTypes.add(s(p.getAsJsonObject(), "code"), p.getAsJsonObject().get("name"));
        }
        boolean assignOnTimeout = "on".equals(s(dispatchConfig(s(d, "uuid")).getAsJsonObject("timeout_switch"), "value"));
        return o("VEHICLE_TYPE", mSeed.get("vehicle_types"), "PACKAGE_TYPE", packageTypes, "TRIP_OPTION", mSeed.get("trip_options"),
                "DISPATCH", o("asking_timeout", mSeed.getAsJsonObject("dispatch").get("asking_timeout"),
                        "asking_timeout_action", assignOnTimeout ? "assign" : "reject"));
    }

    private JsonObject tripList(JsonObject d) {
        return o("trips", taskList(d), "constants", constants(d));
    }

    private JsonObject version(String current) {
        JsonObject v = mSeed.getAsJsonObject("version").deepCopy();
        String latest = s(v, "major") + "." + s(v, "minor") + "." + s(v, "build");
        String[] a = current.split("\\."), b = latest.split("\\.");
        int cmp = 0;
        for (int i = 0; i < Math.max(a.length, b.length) && cmp == 0; i++) {
            cmp = Integer.compare(i < a.length ? Integer.parseInt(a[i].replaceAll("\\D", "0")) : 0, i < b.length ? Integer.parseInt(b[i]) : 0);
        }
        v.addProperty("update", cmp < 0 && !empty(s(v, "url")));
        v.addProperty("url", s(v, "url").startsWith("/") ? mBaseUrl + s(v, "url") : s(v, "url"));
        v.addProperty("force", cmp < 0 && v.get("force").getAsBoolean());
        v.addProperty("uuid", hash("MD5", latest));
        return v;
    }

    private JsonObject trip(Req r, String uuid) {
        JsonObject t = mTrips.get(uuid);
        if (t == null || !token(r).driver.equals(s(t, "_driver"))) {
            throw new ApiError(404, "TRIP_NOT_FOUND", "订单不存在");
        }
        return t;
    }

    private JsonObject liveTrip(String requestUuid) {
        for (JsonObject t : mTrips.values()) {
            if (requestUuid.equals(s(t, "request_uuid")) && !DEAD.contains(s(t, "status")) && !DONE.contains(s(t, "status"))) {
                return t;
            }
        }
        return null;
    }

    private JsonObject newTrip(JsonObject request, JsonObject d, String status, String group) {
        JsonObject t = o("uuid", uuid(), "status", status, "request_uuid", s(request, "uuid"), "trip_group_uuid", group,
                "events", new JsonArray(), "ratings", new JsonObject(), "_driver", s(d, "uuid"), "_created_at", System.currentTimeMillis(),
                "_waypoints", new JsonArray());
        mTrips.put(s(t, "uuid"), t);
        return t;
    }

    private String topic(String driver) {
        return String.format(s(mSet, "dispatch_topic"), driver);
    }

    // ---- trips moving ----

    private void accept(JsonObject t, JsonObject d) {
        JsonObject request = mRequests.get(s(t, "request_uuid"));
        t.addProperty("status", "TO_PICK_UP");
        t.addProperty("_accepted_at", System.currentTimeMillis());
        JsonObject at = location(d);
        if (at != null) {
            t.add("_accept_from", at);
        }
        boolean payFirst = "FREIGHT_DELAYED".equals(s(request, "pay_type")) && !request.get("payed").getAsBoolean();
        request.addProperty("status", payFirst ? "PAYING" : "WAIT_HAND_OVER");
        request.add("driver", o("uuid", s(d, "uuid"), "name", s(d, "name"), "mobile", s(d, "mobile")));
    }

    private void turnDown(JsonObject t) {
        t.addProperty("status", "REJECTED");
        mRejected.computeIfAbsent(s(t, "request_uuid"), k -> new HashSet<>()).add(s(t, "_driver"));
    }

    private JsonObject option(String kind, String code) {
        for (JsonElement e : mSeed.getAsJsonObject("trip_options").getAsJsonArray(kind)) {
            if (s(e.getAsJsonObject(), "code").equals(code)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private boolean fits(JsonObject t, String type) {
        String status = s(t, "status");
        switch (type) {
            case "ACCEPT": case "REJECT": case "TIMEOUT": return "ASKING".equals(status);
            case "ARRIVE_PICK_UP": return "TO_PICK_UP".equals(status);
            case "PICK_UP": return "WAIT_PICK_UP".equals(status);
            case "ARRIVE_DROP_OFF": return "TO_DROP_OFF".equals(status);
            case "DROP_OFF": return "WAIT_DROP_OFF".equals(status);
            case "CANCEL": return ACTIVE.contains(status);
            default: return false;
        }
    }

    /** Checks one trip event against the trip and request; throws the error the app shows. */
    private void check(JsonObject t, String type, JsonObject detail) {
        JsonObject request = mRequests.get(s(t, "request_uuid"));
        if (!fits(t, type)) {
            if (("ACCEPT".equals(type) || "TIMEOUT".equals(type)) && ACTIVE.contains(s(t, "status"))) {
                throw new ApiError(400, "TRIP_ACCEPTED", "订单已被接受");
            }
            throw new ApiError(400, "TRIP_STATUS_ERROR", "订单状态已变化，请刷新");
        }
        if ("PICK_UP".equals(type) && "PAYING".equals(s(request, "status"))) {
            throw new ApiError(400, "REQUEST_NOT_PAID", "客户尚未支付");
        }
        if ("DROP_OFF".equals(type)) {
            if ("FREIGHT_COLLECT".equals(s(request, "pay_type")) && !request.get("payed").getAsBoolean()) {
                throw new ApiError(400, "REQUEST_NOT_PAID", "客户尚未支付");
            }
            if (!String.valueOf(mReceiverCodes.get(s(t, "uuid"))).equals(s(detail, "verification"))) {
                throw new ApiError(400, "VERIFICATION_ERROR", "收件验证码错误");
            }
        }
        if ("DROP_OFF".equals(type) || "CANCEL".equals(type)) {
            JsonObject option = null;
            for (String kind : "DROP_OFF".equals(type) ? new String[]{"DROP_OFF_OPTION"} : s(t, "status").endsWith("PICK_UP")
                    ? new String[]{"TO_PICK_UP_OPTION"} : new String[]{"TO_DROP_OFF_OPTION", "DROP_OFF_ABNORMAL_OPTION"}) {
                option = option == null ? option(kind, s(detail, "option")) : option;
            }
            if (option == null) {
                throw new ApiError(400, "OPTION_ERROR", "请选择原因");
            }
            if (option.get("note_required").getAsBoolean() && empty(s(detail, "notes"))) {
                throw new ApiError(400, "OPTION_ERROR", "请填写说明");
            }
        }
    }

    private void move(JsonObject t, JsonObject d, JsonObject event) {
        String type = s(event, "type");
        JsonObject detail = event.has("detail") ? event.getAsJsonObject("detail") : new JsonObject();
        JsonObject request = mRequests.get(s(t, "request_uuid"));
        long now = System.currentTimeMillis();
        switch (type) {
            case "ACCEPT":
                accept(t, d);
                break;
            case "TIMEOUT":
                if ("on".equals(s(dispatchConfig(s(d, "uuid")).getAsJsonObject("timeout_switch"), "value"))) {
                    accept(t, d);
                } else {
                    turnDown(t);
                }
                break;
            case "REJECT":
                turnDown(t);
                break;
            case "ARRIVE_PICK_UP":
                t.addProperty("status", "WAIT_PICK_UP");
                break;
            case "PICK_UP":
                t.addProperty("status", "TO_DROP_OFF");
                t.addProperty("_picked_at", now);
                request.addProperty("status", "DELIVERING");
                if (detail.has("packages")) {
                    for (JsonElement scanned : detail.getAsJsonArray("packages")) {
                        for (JsonElement p : request.getAsJsonArray("packages")) {
                            if (s(p.getAsJsonObject(), "uuid").equals(s(scanned.getAsJsonObject(), "uuid"))) {
                                p.getAsJsonObject().add("tracking_number", scanned.getAsJsonObject().get("tracking_number"));
                            }
                        }
                    }
                }
                break;
            case "ARRIVE_DROP_OFF":
                t.addProperty("status", "WAIT_DROP_OFF");
                sendReceiverCode(t);
                break;
            case "DROP_OFF":
                t.addProperty("_dropped_at", now);
                t.addProperty("status", "FREIGHT_MONTHLY".equals(s(request, "pay_type")) ? "WAIT_CLEARING" : "FINISHED");
                request.addProperty("status", "FINISHED");
                break;
            case "CANCEL":
                boolean carried = s(t, "status").endsWith("DROP_OFF");
                t.addProperty("status", carried ? "ABNORMAL" : "CANCELED");
                if (carried || "CUSTOMER_CANCEL".equals(s(detail, "option"))) {
                    request.addProperty("status", "CANCELED");
                } else {
                    request.addProperty("status", "INIT");
                    request.remove("driver");
                    mRejected.computeIfAbsent(s(request, "uuid"), k -> new HashSet<>()).add(s(d, "uuid"));
                }
                break;
            default:
                throw new ApiError(400, "EVENT_ERROR", "不支持的事件: " + type);
        }
        JsonObject stored = o("createdAt", event.has("createdAt") ? event.get("createdAt") : date(now), "type", type,
                "source", event.has("source") ? event.get("source") : "DRIVER", "detail", detail);
        t.getAsJsonArray("events").add(stored);
        log("trip " + s(t, "uuid") + " " + type + " -> " + s(t, "status"));
    }

    private void sendReceiverCode(JsonObject t) {
        String code = digits(4);
        mReceiverCodes.put(s(t, "uuid"), code);
        log("SMS to " + s(mRequests.get(s(t, "request_uuid")).getAsJsonObject("target").getAsJsonObject("address"), "mobile")
                + " [DELIVER_VERIFY_SMS]: " + code);
    }

    private JsonObject location(JsonObject d) {
        String vehicle = s(d.getAsJsonObject("attributes"), "vehicle_uuid");
        return vehicle == null ? null : mLocations.get(vehicle);
    }

    // ---- dispatch (called after every change) ----

    void dispatch() {
        for (JsonObject d : mDrivers.values()) {
            String driver = s(d, "uuid");
            if (!"READY".equals(s(d, "status")) || System.currentTimeMillis() - mLastSeen.getOrDefault(driver, 0L) > ONLINE_MS) {
                continue;
            }
            boolean asking = false;
            for (JsonObject t : mTrips.values()) {
                asking |= driver.equals(s(t, "_driver")) && "ASKING".equals(s(t, "status"));
            }
            JsonObject at = location(d);
            JsonObject directional = dispatchConfig(driver).getAsJsonObject("directional_dispatch");
            JsonObject site = directional.get("enabled").getAsBoolean() ? currentSite(directional) : null;
            JsonObject best = null;
            for (JsonObject request : asking ? new ArrayList<JsonObject>() : mRequests.values()) {
                // A request kept for its pickup code ("directed_only") is taken only through /requests/directed.
                if (!"INIT".equals(s(request, "status")) || liveTrip(s(request, "uuid")) != null
                        || "true".equals(s(request.getAsJsonObject("attributes"), "directed_only")) || mRejected.getOrDefault(s(request, "uuid"), new HashSet<>()).contains(driver)) {
                    continue;
                }
                JsonObject target = coordinateOf(request.getAsJsonObject("target"));
                if (site != null && at != null && metres(target, site.getAsJsonObject("coordinate")) > metres(at, site.getAsJsonObject("coordinate"))) {
                    continue;
                }
                if (best == null || metres(at, coordinateOf(request.getAsJsonObject("source"))) < metres(at, coordinateOf(best.getAsJsonObject("source")))) {
                    best = request;
                }
            }
            if (best != null) {
                JsonObject t = newTrip(best, d, "ASKING", null);
                t.getAsJsonArray("events").add(o("createdAt", date(System.currentTimeMillis()), "type", "ASKING", "source", "SYSTEM"));
                if (at != null) {
                    t.add("_accept_from", at);
                }
                JsonElement timeouts = mSeed.getAsJsonObject("dispatch").getAsJsonObject("asking_timeout").get(s(d.getAsJsonObject("attributes"), "vehicle_type"));
                long seconds = timeouts == null ? 15 : timeouts.getAsLong();
                t.addProperty("_expires_at", System.currentTimeMillis() + (seconds + (long) set("asking_grace_s")) * 1000);
                final String tripUuid = s(t, "uuid");
                mTimer.schedule(() -> expire(tripUuid), seconds + (long) set("asking_grace_s"), TimeUnit.SECONDS);
                quote(t, d);
            }
        }
    }

    private void quote(JsonObject t, JsonObject d) {
        JsonObject request = mRequests.get(s(t, "request_uuid"));
        JsonObject view = tripView(t, "PICK_UP");
        JsonObject summary = view.getAsJsonObject("summary");
        float toPick = summary.get("to_pick_distance").getAsFloat(), drop = summary.get("to_drop_distance").getAsFloat();
        JsonArray trips = new JsonArray();
        trips.add(view);
        mBroker.publish(topic(s(d, "uuid")), o("type", "TRIP_QUOTE", "trips", trips, "constants", constants(d),
                "expires", date(t.get("_expires_at").getAsLong()),
                "summary", o("product_type", s(request, "product_type"), "total_quote_price", price(request),
                        "fare", o("total", view.getAsJsonObject("fare").get("income")), "to_pick_distance", toPick,
                        "total_drop_off_distance", drop, "increased_distance", toPick + drop, "request_source", s(request, "request_source"))));
    }

    private void expire(String tripUuid) {
        synchronized (this) {
            JsonObject t = mTrips.get(tripUuid);
            if (t != null && "ASKING".equals(s(t, "status"))) {
                turnDown(t);
                log("trip " + tripUuid + " not answered -> REJECTED");
                dispatch();
            }
        }
    }

    private JsonObject currentSite(JsonObject directional) {
        for (JsonElement site : directional.getAsJsonArray("site_histories")) {
            if (s(site.getAsJsonObject(), "id").equals(s(directional, "current_site_id"))) {
                return site.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- MQTT from the app ----

    @Override
    public synchronized void onMessage(String topic, JsonObject message) {
        String driver = message.has("driver") ? s(message.getAsJsonObject("driver"), "uuid") : null;
        if ("/status".equals(topic) || "/keepalive".equals(topic)) {
            mLastSeen.put(driver, System.currentTimeMillis());
            // Each connect subscribes afresh, so an offer still waiting is sent again.
            for (JsonObject t : mTrips.values()) {
                if ("/status".equals(topic) && String.valueOf(driver).equals(s(t, "_driver")) && "ASKING".equals(s(t, "status"))) {
                    quote(t, mDrivers.get(driver));
                }
            }
        } else if ("/wills".equals(topic)) {
            mLastSeen.remove(driver);
        } else if ("/locations".equals(topic)) {
            String vehicle = s(message.getAsJsonObject("vehicle"), "uuid");
            JsonArray coordinates = message.getAsJsonArray("coordinates");
            if (vehicle == null || coordinates == null || coordinates.size() == 0) {
                return;
            }
            mLocations.put(vehicle, coordinates.get(coordinates.size() - 1).getAsJsonObject());
            for (JsonObject d : mDrivers.values()) {
                if (vehicle.equals(s(d.getAsJsonObject("attributes"), "vehicle_uuid"))) {
                    moved(d, coordinates);
                }
            }
        }
        dispatch();
    }

    /** Keeps the trip tracks and turns directional dispatch off once the driver reaches the site. */
    private void moved(JsonObject d, JsonArray coordinates) {
        for (JsonObject t : mTrips.values()) {
            if (s(d, "uuid").equals(s(t, "_driver")) && ACTIVE.contains(s(t, "status"))) {
                t.getAsJsonArray("_waypoints").addAll(coordinates);
            }
        }
        JsonObject config = dispatchConfig(s(d, "uuid"));
        JsonObject directional = config.getAsJsonObject("directional_dispatch");
        JsonObject site = currentSite(directional);
        JsonObject last = coordinates.get(coordinates.size() - 1).getAsJsonObject();
        if (directional.get("enabled").getAsBoolean() && site != null
                && metres(last, site.getAsJsonObject("coordinate")) < set("target_site_arrive_m")) {
            directional.addProperty("enabled", false);
            mBroker.publish(topic(s(d, "uuid")), o("type", "DISPATCH_CONFIG_UPDATE", "dispatch_config", config,
                    "message", o("content", "已到达" + s(site, "name") + "附近，顺路派单已关闭")));
        }
    }

    // ---- HTTP ----

    void routes(BackendServer s) {
        // 2.1 device, session, sign-in, registration
        s.route("POST", "/greeter/device/initialize", r -> {
            JsonObject device = r.json().getAsJsonObject("device");
            String id = r.header("PushEnvelope-Device-ID");
            if (id == null || !mDevices.containsKey(id)) {
                id = uuid();
            }
            JsonObject stored = o("uuid", id, "type", device == null ? null : device.get("type"), "detail", device == null ? null : device.get("detail"));
            mDevices.put(id, stored);
            String appVersion = device == null ? null : s(device.getAsJsonObject("detail"), "app_version");
            return o("device", stored, "global_config", mSeed.get("global_config"), "version", appVersion == null ? null : version(appVersion));
        });
        s.route("POST", "/devices/{}/token", r -> {
            String device = r.args[0];
            if (!mDevices.containsKey(device)) {
                throw new ApiError(404, "DEVICE_NOT_FOUND", "设备未初始化");
            }
            String grant = String.valueOf(r.q("grant_type"));
            String driver;
            if (grant.equals("sms")) {
                checkSms("LOGIN_VERIFY_SMS", r.q("mobile"), r.q("sms"));
                driver = null;
                for (JsonObject d : mDrivers.values()) {
                    driver = String.valueOf(r.q("mobile")).equals(s(d, "mobile")) ? s(d, "uuid") : driver;
                }
                if (driver == null) {
                    throw new ApiError(400, "DRIVER_NOT_FOUND", "该手机号尚未注册");
                }
            } else if (grant.equals("refresh_token")) {
                Token old = null;
                for (Token t : mTokens.values()) {
                    old = t.refresh.equals(r.q("refresh_token")) && t.device.equals(device) ? t : old;
                }
                if (old == null) {
                    throw new ApiError(400, "INVALID_GRANT", "请重新登录");
                }
                if (old.kicked) {
                    throw new ApiError(401, "KICK_OFFLINE", "您的账号已在其他设备登录");
                }
                mTokens.remove(old.access);
                driver = old.driver;
            } else {
                throw new ApiError(400, "UNSUPPORTED_GRANT_TYPE", "不支持的登录方式");
            }
            JsonObject token = issue(driver, device, grant.equals("sms"));
            return o("device", o("uuid", device, "token", token), "driver", driverView(mDrivers.get(driver)));
        });
        s.route("POST", "/greeter/login", r -> {
            JsonObject d = me(r);
            JsonObject asked = r.json().getAsJsonObject("driver");
            if (asked != null && !s(d, "uuid").equals(s(asked, "uuid"))) {
                throw new ApiError(400, "DRIVER_MISMATCH", "账号信息不一致，请重新登录");
            }
            return o("driver", driverView(d), "trips", taskList(d), "constants", constants(d));
        });
        s.route("POST", "/messages", r -> {
            JsonObject message = r.json().getAsJsonObject("message");
            String type = s(message, "type"), receiver = s(message, "receiver");
            if (receiver == null || !receiver.matches("\\d{11}") || type == null || !type.endsWith("_VERIFY_SMS")) {
                throw new ApiError(400, "BAD_REQUEST", "手机号格式错误");
            }
            sendSms(type, receiver, 6);
            return o("message", o("type", type, "receiver", receiver));
        });
        s.route("POST", "/drivers", r -> {
            JsonObject body = r.json();
            JsonObject driver = body.getAsJsonObject("driver"), message = body.getAsJsonObject("message");
            String mobile = s(driver, "mobile"), device = r.header("PushEnvelope-Device-ID");
            if (device == null || !mDevices.containsKey(device)) {
                throw new ApiError(404, "DEVICE_NOT_FOUND", "设备未初始化");
            }
            checkSms("REGISTER_VERIFY_SMS", mobile, s(message, "content"));
            for (JsonObject d : mDrivers.values()) {
                if (s(d, "mobile").equals(mobile)) {
                    throw new ApiError(400, "DRIVER_EXISTS", "该手机号已注册，请直接登录");
                }
            }
            JsonObject attributes = driver.has("attributes") ? driver.getAsJsonObject("attributes") : new JsonObject();
            attributes.addProperty("vehicle_uuid", uuid());
            attributes.addProperty("vehicle_type", "BIKE");
            attributes.addProperty("navigation_type", "BIKING");
            JsonObject d = o("uuid", uuid(), "mobile", mobile, "status", "NO_AUDITS", "alias", mobile, "attributes", attributes);
            mDrivers.put(s(d, "uuid"), d);
            return o("driver", driverView(d), "token", issue(s(d, "uuid"), device, true));
        });
        s.route("POST", "/devices/{}/cookie", r -> {
            JsonObject d = me(r);
            if (!s(d, "uuid").equals(r.args[0])) {
                throw new ApiError(404, "DRIVER_NOT_FOUND", "用户不存在");
            }
            return o("cookie", o("session", uuid().replace("-", ""), "domain", mBaseUrl.replaceAll("^http://|:\\d+$", ""),
                    "path", "/", "expires_in", (long) set("cookie_expires_in_ms"), "created_at", date(System.currentTimeMillis())));
        });

        // 2.2 driver profile and status
        s.route("GET", "/drivers/me", r -> o("driver", driverView(me(r))));
        s.route("GET", "/drivers/me/summary", r -> o("summary", driverView(me(r)).get("summary")));
        s.route("GET", "/drivers/me/ratings", r -> {
            String driver = token(r).driver;
            List<JsonObject> ratings = new ArrayList<>();
            for (JsonObject t : mTrips.values()) {
                JsonObject rating = child(t, "ratings").getAsJsonObject("from_merchant");
                if (driver.equals(s(t, "_driver")) && rating != null) {
                    ratings.add(0, rating);
                }
            }
            return o("ratings", page(ratings, r));
        });
        s.route("POST", "/drivers/me/events", r -> {
            JsonObject d = me(r);
            JsonObject event = r.json().getAsJsonObject("event");
            String type = s(event, "type"), status = s(d, "status");
            String next = "GET_READY".equals(type) ? "READY" : "GET_ONLINE".equals(type) ? "ONLINE" : "GET_OFFLINE".equals(type) ? "OFFLINE" : null;
            if (next == null) {
                throw new ApiError(400, "EVENT_ERROR", "不支持的事件: " + type);
            }
            if (!Arrays.asList("OFFLINE", "ONLINE", "READY").contains(status)) {
                if ("OFFLINE".equals(next)) {
                    return o("driver", driverView(d));
                }
                throw new ApiError(400, "DRIVER_STATUS_ERROR", "当前状态不能开工");
            }
            JsonObject detail = event.getAsJsonObject("detail");
            JsonObject at = detail == null ? null : detail.getAsJsonObject("coordinate");
            String vehicle = s(d.getAsJsonObject("attributes"), "vehicle_uuid");
            if (at != null && at.has("latitude") && vehicle != null) {
                mLocations.put(vehicle, at);
            }
            List<long[]> ready = mReadyTimes.computeIfAbsent(s(d, "uuid"), k -> new ArrayList<>());
            long now = System.currentTimeMillis();
            if ("READY".equals(next)) {
                // Asking for work again opens the requests this driver turned down.
                for (Set<String> rejected : mRejected.values()) {
                    rejected.remove(s(d, "uuid"));
                }
            }
            if ("READY".equals(next) && !"READY".equals(status)) {
                ready.add(new long[]{now, Long.MAX_VALUE});
            } else if (!"READY".equals(next) && !ready.isEmpty() && ready.get(ready.size() - 1)[1] == Long.MAX_VALUE) {
                ready.get(ready.size() - 1)[1] = now;
                for (JsonObject t : mTrips.values()) {
                    if (s(d, "uuid").equals(s(t, "_driver")) && "ASKING".equals(s(t, "status"))) {
                        turnDown(t);
                    }
                }
            }
            d.addProperty("status", next);
            return o("driver", driverView(d));
        });
        s.route("PATCH", "/drivers/{}/attributes", r -> {
            JsonObject d = me(r);
            if (!s(d, "uuid").equals(r.args[0])) {
                throw new ApiError(404, "DRIVER_NOT_FOUND", "用户不存在");
            }
            JsonObject sent = r.json().getAsJsonObject("driver");
            JsonObject attributes = sent == null ? null : sent.getAsJsonObject("attributes");
            if (attributes == null) {
                throw new ApiError(400, "BAD_REQUEST", "缺少属性");
            }
            if (attributes.has("vehicle_type") && !mSeed.getAsJsonObject("vehicle_types").has(s(attributes, "vehicle_type"))) {
                throw new ApiError(400, "BAD_REQUEST", "不支持的交通工具");
            }
            for (Map.Entry<String, JsonElement> e : attributes.entrySet()) {
                if (!e.getKey().equals("vehicle_uuid") && !e.getKey().startsWith("sfpay_") && !e.getKey().equals("gboss_is_sin")) {
                    child(d, "attributes").add(e.getKey(), e.getValue());
                }
            }
            JsonObject now = d.getAsJsonObject("attributes");
            if ("AUDITS_PASSED".equals(s(d, "status")) && !empty(s(now, "city")) && !empty(s(now, "lifnr"))) {
                d.addProperty("status", "OFFLINE");
            }
            return o("driver", driverView(d));
        });
        s.route("GET", "/drivers/{}", r -> {
            JsonObject d = me(r);
            if (!s(d, "uuid").equals(r.args[0])) {
                throw new ApiError(404, "DRIVER_NOT_FOUND", "用户不存在");
            }
            return o("driver", driverView(d));
        });
        s.route("PUT", "/drivers/me/avatar", r -> {
            JsonObject d = me(r);
            byte[] image = part(r, "avatar");
            String id = uuid();
            mImages.put(id, image);
            d.addProperty("avatar", mBaseUrl + "/images/" + id + ".jpg");
            return o("driver", driverView(d));
        });
        s.route("GET", "/images/{}.jpg", r -> {
            byte[] image = mImages.get(r.args[0]);
            if (image == null) {
                throw new ApiError(404, "NOT_FOUND", "图片不存在");
            }
            return image;
        });

        // 2.3 real-name onboarding
        s.route("GET", "/drivers/{}/tencent_cloud/sign", r -> {
            JsonObject d = onboarding(r);
            String nonce = uuid().replace("-", ""), order = "ORD" + System.currentTimeMillis() + digits(4);
            mOcrOrders.put(order, s(d, "uuid"));
            return o("open_api_app_id", s(mSet, "ocr_app_id"), "open_api_app_version", "1.0.0", "open_api_nonce", nonce,
                    "open_api_sign", ocrSign(s(d, "uuid"), nonce, "1.0.0"), "open_api_user_id", s(d, "uuid"),
                    "keyLicence", s(mSet, "ocr_key_licence"), "order_no", order, "driver", driverView(d));
        });
        // The OCR SDK's own calls: login with the sign for the order, then one upload per card
        // side, read from the QR code or barcode on the card ("key=value" lines) and kept on the
        // order's driver.
        s.route("POST", "/api/ocrapp/login", r -> {
            String order = s(r.json(), "orderNo"), user = mOcrOrders.get(order);
            if (user == null || !user.equals(r.q("user_id")) || !ocrSign(user, r.q("nonce"), r.q("version")).equals(r.q("sign"))) {
                return o("code", "-1", "msg", "签名校验失败");
            }
            mOcrTokens.put(order, uuid());
            mOcrIds.remove(order);
            return o("code", "0", "msg", "", "csrfToken", mOcrTokens.get(order));
        });
        s.route("POST", "/api/ocrapp/upload", r -> {
            String order = field(r, "orderNo"), ocrId = field(r, "ocrId");
            if (order == null || mOcrTokens.get(order) == null || !mOcrTokens.get(order).equals(field(r, "csrfToken"))) {
                return o("code", "-1", "msg", "请先登录");
            }
            if (ocrId != null && !ocrId.equals(mOcrIds.get(order))) {
                return o("code", "-2", "msg", "ocrId 无效");
            }
            Map<String, String> read = cardFields(part(r, "image"));
            List<String> keys = "0".equals(field(r, "cardType")) ? Arrays.asList("name", "sex", "nation", "birth", "address", "idcard")
                    : Arrays.asList("authority", "validDate");
            if (read == null || Collections.disjoint(read.keySet(), keys)) {
                return o("code", "-9014", "msg", "未识别到证件信息");
            }
            mOcrIds.putIfAbsent(order, uuid());
            JsonObject attributes = child(mDrivers.get(mOcrOrders.get(order)), "attributes");
            JsonObject result = o("ocrId", mOcrIds.get(order), "orderNo", order);
            for (String key : keys) {
                attributes.remove(key);
                if (!empty(read.get(key))) {
                    attributes.addProperty(key, read.get(key));
                    result.addProperty(key, read.get(key));
                }
            }
            return o("code", "0", "msg", "", "result", result);
        });
        s.route("GET", "/drivers/{}/tencent_cloud/ocr", r -> o("driver", driverView(ocrOrder(r))));
        s.route("PUT", "/drivers/{}/tencent_cloud/auth/idcard", r -> {
            JsonObject attributes = child(ocrOrder(r), "attributes");
            return o("success", !empty(s(attributes, "name")) && idCardValid(s(attributes, "idcard")));
        });
        s.route("PUT", "/drivers/{}/tencent_cloud/sync", r -> {
            JsonObject d = ocrOrder(r);
            if (!idCardValid(s(child(d, "attributes"), "idcard"))) {
                throw new ApiError(400, "GET_TENCENT_CLOUD_SYNC_RESULT_FAIL", "身份核验未通过");
            }
            d.addProperty("status", "AUDITS_PASSED");
            return o("driver", driverView(d));
        });
        s.route("PUT", "/drivers/{}/gboss", r -> {
            JsonObject d = onboarding(r);
            boolean sin = false;
            for (JsonElement id : mSeed.getAsJsonArray("sin_idcards")) {
                sin |= id.getAsString().equalsIgnoreCase(String.valueOf(s(child(d, "attributes"), "idcard")));
            }
            child(d, "attributes").addProperty("gboss_is_sin", String.valueOf(sin));
            if (sin) {
                d.addProperty("status", "NO_OFFER");
            }
            return o("driver", driverView(d));
        });

        // 2.4 payout account
        s.route("PUT", "/drivers/me/attributes/sfpay_account", r -> {
            JsonObject d = me(r);
            JsonObject body = r.json(), message = body.getAsJsonObject("message");
            JsonObject attributes = body.getAsJsonObject("driver").getAsJsonObject("attributes");
            checkSms("SFPAY_VERIFY_SMS", s(message, "receiver"), s(message, "content"));
            if (!String.valueOf(s(attributes, "sfpay_cert_no")).matches("\\d{17}[\\dxX]") || empty(s(attributes, "sfpay_cert_name"))) {
                throw new ApiError(400, "BAD_REQUEST", "证件信息有误");
            }
            for (String key : new String[]{"sfpay_account", "sfpay_cert_name", "sfpay_cert_type", "sfpay_cert_no"}) {
                child(d, "attributes").add(key, attributes.get(key));
            }
            return o("driver", driverView(d), "message", o("type", "SFPAY_VERIFY_SMS", "receiver", s(message, "receiver")));
        });
        s.route("DELETE", "/drivers/me/attributes/sfpay_account", r -> {
            JsonObject d = me(r);
            for (String key : new String[]{"sfpay_account", "sfpay_cert_name", "sfpay_cert_type", "sfpay_cert_no"}) {
                child(d, "attributes").remove(key);
            }
            return o("driver", driverView(d));
        });

        // 2.5 trips
        s.route("GET", "/drivers/me/trips", r -> tripList(me(r)));
        s.route("GET", "/trips/by_driver/{}", r -> {
            JsonObject d = me(r);
            if (!s(d, "uuid").equals(r.args[0])) {
                throw new ApiError(404, "DRIVER_NOT_FOUND", "用户不存在");
            }
            List<String> filter = r.q("filter") == null ? null : Arrays.asList(r.q("filter").split(","));
            List<JsonObject> trips = new ArrayList<>();
            for (JsonObject t : mTrips.values()) {
                if (s(d, "uuid").equals(s(t, "_driver")) && !"ASKING".equals(s(t, "status")) && (filter == null || filter.contains(s(t, "status")))) {
                    trips.add(0, tripView(t, "DROP_OFF"));
                }
            }
            return o("trips", page(trips, r), "constants", constants(d));
        });
        s.route("GET", "/trips/{}", r -> o("trip", tripView(trip(r, r.args[0]), null), "constants", constants(me(r))));
        s.route("GET", "/trips/{}/waypoints", r -> o("trip", o("waypoints", trip(r, r.args[0]).get("_waypoints"))));
        s.route("POST", "/trips/{}/events", r -> {
            JsonObject t = trip(r, r.args[0]);
            JsonObject event = r.json().getAsJsonObject("event");
            JsonObject detail = event.has("detail") ? event.getAsJsonObject("detail") : new JsonObject();
            JsonArray events = t.getAsJsonArray("events");
            if (!fits(t, s(event, "type")) && s(event, "type").equals(s(events.get(events.size() - 1).getAsJsonObject(), "type"))) {
                // A repeat of the last event (the app's request retry after a timeout) gets the same reply.
                return tripList(me(r));
            }
            check(t, s(event, "type"), detail);
            move(t, me(r), event);
            return tripList(me(r));
        });
        s.route("POST", "/trip_groups/{}/events", r -> {
            JsonObject d = me(r);
            JsonObject event = r.json().getAsJsonObject("event");
            JsonObject detail = event.has("detail") ? event.getAsJsonObject("detail") : new JsonObject();
            List<JsonObject> group = new ArrayList<>();
            for (JsonObject t : mTrips.values()) {
                if (r.args[0].equals(s(t, "trip_group_uuid")) && s(d, "uuid").equals(s(t, "_driver")) && fits(t, s(event, "type"))) {
                    group.add(t);
                }
            }
            if (group.isEmpty()) {
                throw new ApiError(400, "TRIP_STATUS_ERROR", "订单状态已变化，请刷新");
            }
            for (JsonObject t : group) {
                check(t, s(event, "type"), detail);
            }
            for (JsonObject t : group) {
                move(t, d, event);
            }
            return tripList(d);
        });
        s.route("PUT", "/trips/{}/ratings/from_driver", r -> {
            JsonObject t = trip(r, r.args[0]);
            JsonObject rating = r.json().getAsJsonObject("rating");
            if (!DONE.contains(s(t, "status")) || rating == null || !rating.has("star")) {
                throw new ApiError(400, "RATING_ERROR", "订单完成后才能评价");
            }
            rating.addProperty("timestamp", date(System.currentTimeMillis()));
            child(t, "ratings").add("from_driver", rating);
            return tripList(me(r));
        });
        s.route("GET", "/trips/{}/is_request_paid", r -> {
            JsonObject t = trip(r, r.args[0]);
            JsonObject request = mRequests.get(s(t, "request_uuid"));
            boolean payed = request.get("payed").getAsBoolean();
            JsonObject reply = tripList(me(r));
            reply.add("request", requestView(request));
            if (!payed) {
                reply.addProperty("message", "客户尚未支付");
            }
            return reply;
        });
        s.route("POST", "/trips/{}/sms", r -> {
            JsonObject t = trip(r, r.args[0]);
            if (!"WAIT_DROP_OFF".equals(s(t, "status"))) {
                throw new ApiError(400, "TRIP_STATUS_ERROR", "到达收件地后才能发送验证码");
            }
            sendReceiverCode(t);
            String mobile = s(mRequests.get(s(t, "request_uuid")).getAsJsonObject("target").getAsJsonObject("address"), "mobile");
            return o("message", o("type", "DELIVER_VERIFY_SMS", "content", "验证码已发送至 " + masked(mobile)));
        });
        s.route("GET", "/drivers/me/trips/sort/{}/{}", r -> {
            JsonObject d = me(r);
            JsonObject reply = tripList(d);
            boolean can = false;
            for (JsonElement e : reply.getAsJsonArray("trips")) {
                JsonObject view = e.getAsJsonObject();
                can |= r.args[0].equals(s(view, "uuid")) && r.args[1].equals(s(view, "task_phase")) && view.get("can_stick").getAsBoolean();
            }
            if (!can) {
                reply.add("error", o("type", "CANNOT_STICK", "message", "该任务不能置顶"));
                return reply;
            }
            mStuck.put(r.args[0] + "/" + r.args[1], System.nanoTime());
            return tripList(d);
        });

        // 2.6 requests
        s.route("PUT", "/requests/{}/price", r -> {
            JsonObject d = me(r);
            JsonObject request = mRequests.get(r.args[0]);
            JsonObject t = request == null ? null : liveTrip(r.args[0]);
            if (t == null || !s(d, "uuid").equals(s(t, "_driver"))) {
                throw new ApiError(404, "REQUEST_NOT_FOUND", "订单不存在");
            }
            if (request.get("payed").getAsBoolean()) {
                throw new ApiError(400, "REQUEST_PAID", "订单已支付，不能改价");
            }
            double weight = Double.parseDouble(String.valueOf(r.q("weight")));
            request.getAsJsonObject("quote").addProperty("real_price", dwPrice(weight));
            request.getAsJsonArray("packages").get(0).getAsJsonObject().addProperty("weight", weight);
            mBroker.publish(topic(s(d, "uuid")), o("type", "TRIP_SYNC", "trips", taskList(d), "constants", constants(d),
                    "message", o("content", "订单 " + s(request, "request_num") + " 价格已更新")));
            return o("request", requestView(request));
        });
        s.route("GET", "/quotes/DW_price", r -> {
            me(r);
            return o("real_price", dwPrice(Double.parseDouble(String.valueOf(r.q("weight")))));
        });
        s.route("GET", "/requests/directed", r -> directed(r, false));
        s.route("POST", "/requests/directed", r -> directed(r, true));
        s.route("GET", "/requests/{}/pay", r -> payPage(r.args[0], null));
        s.route("POST", "/requests/{}/pay", r -> payPage(r.args[0], r.q("action")));

        // 2.7 dispatch settings, target sites
        s.route("GET", "/drivers/dispatch_config", r -> o("dispatch_config", dispatchConfig(token(r).driver)));
        s.route("PUT", "/drivers/dispatch_config", r -> {
            JsonObject config = dispatchConfig(token(r).driver);
            JsonObject sent = r.json().getAsJsonObject("dispatch_config");
            JsonObject directional = config.getAsJsonObject("directional_dispatch");
            if (sent == null || !sent.has("directional_dispatch") || !sent.has("timeout_switch")) {
                throw new ApiError(400, "BAD_REQUEST", "派单设置不完整");
            }
            JsonObject wanted = sent.getAsJsonObject("directional_dispatch");
            if (wanted.has("current_site_id")) {
                directional.add("current_site_id", wanted.get("current_site_id"));
            }
            boolean enable = wanted.has("enabled") && wanted.get("enabled").getAsBoolean();
            if (enable && currentSite(directional) == null) {
                throw new ApiError(400, "NO_TARGET_SITE", "请先设置目的地");
            }
            directional.addProperty("enabled", enable);
            config.getAsJsonObject("timeout_switch").addProperty("value", "on".equals(s(sent.getAsJsonObject("timeout_switch"), "value")) ? "on" : "off");
            return o("dispatch_config", config);
        });
        s.route("POST", "/drivers/target_sites", r -> {
            JsonObject d = me(r);
            JsonObject site = r.json().getAsJsonObject("site");
            if (site == null || site.getAsJsonObject("coordinate") == null || empty(s(site, "id"))) {
                throw new ApiError(400, "BAD_REQUEST", "地点信息不完整");
            }
            double distance = metres(location(d), site.getAsJsonObject("coordinate"));
            if (distance >= 0 && distance < set("target_site_min_distance_m")) {
                throw new ApiError(400, "DISTANCE_TOO_CLOSE", "目的地距离当前位置太近");
            }
            site.addProperty("created_at", date(System.currentTimeMillis()));
            JsonArray histories = dispatchConfig(s(d, "uuid")).getAsJsonObject("directional_dispatch").getAsJsonArray("site_histories");
            for (int i = histories.size() - 1; i >= 0; i--) {
                if (s(site, "id").equals(s(histories.get(i).getAsJsonObject(), "id"))) {
                    histories.remove(i);
                }
            }
            JsonArray sorted = new JsonArray();
            sorted.add(site);
            sorted.addAll(histories);
            dispatchConfig(s(d, "uuid")).getAsJsonObject("directional_dispatch").add("site_histories", sorted);
            return o("site_histories", sorted);
        });
        s.route("GET", "/geo/poi/suggestion", r -> {
            me(r);
            JsonArray pois = new JsonArray();
            String query = String.valueOf(r.q("query")), region = String.valueOf(r.q("region"));
            for (JsonElement p : mSeed.getAsJsonArray("pois")) {
                String city = s(p.getAsJsonObject(), "city");
                if (!query.isEmpty() && s(p.getAsJsonObject(), "name").contains(query) && (region.startsWith(city) || city.startsWith(region))) {
                    pois.add(p);
                }
            }
            return o("pois", pois);
        });
        // The SF LBS SDK's search and reverse geocoding servers (the SEARCH_SERVER and
        // GEOCODE_SERVER its Config names are this server): GET /?opt=search|regeocoding.
        s.route("GET", "/", this::lbs);

        // 2.8 constants
        s.route("GET", "/constants/CITY", r -> o("constant", o("uuid", hash("MD5", "CITY"), "key", "CITY", "description", "运营城市",
                "value", o("OPERATING", mSeed.get("cities")))));
        s.route("GET", "/constants/BASICDATA.SUPPLIER_TYPE", r -> o("constant", o("uuid", hash("MD5", "SUPPLIER_TYPE"),
                "key", "BASICDATA.SUPPLIER_TYPE", "description", "供应商", "value", o("SUPPLIER_TYPE", mSeed.get("supplier_types")))));
        s.route("GET", "/constants/~~~", r -> o("constant", o("uuid", hash("MD5", "~~~"), "key", "~~~", "description", "包裹类型与重量",
                "value", o("PACKAGE_TYPE", mSeed.get("package_types"), "PACKAGE_WEIGHT_TYPE_OF_DW", mSeed.get("package_weights_of_dw")))));

        // 2.9 earnings
        s.route("GET", "/reports", r -> o("reports", page(reports(me(r), BackendServer.parseDate(r.q("start")).getTime(),
                BackendServer.parseDate(r.q("end")).getTime()), r)));
        s.route("GET", "/drivers/invitation_earning", r -> {
            JsonObject d = me(r);
            JsonArray invited = new JsonArray();
            double current = 0, potential = 0;
            for (JsonObject other : mDrivers.values()) {
                if (s(d, "mobile").equals(s(other.getAsJsonObject("attributes"), "invitation_code"))) {
                    boolean earned = driverView(other).getAsJsonObject("summary").get("total").getAsInt() > 0;
                    current += earned ? set("invitation_reward") : 0;
                    potential += earned ? 0 : set("invitation_reward");
                    invited.add(o("name", s(other, "name"), "mobile", masked(s(other, "mobile")), "money", earned ? set("invitation_reward") : 0));
                }
            }
            JsonObject meta = o("driver", s(d, "uuid"));
            return o("report_of_driver", o("uuid", hash("MD5", "driver" + s(d, "uuid")), "type", "INVITATION_EARNING_OF_DRIVER", "meta", meta,
                    "data", o("current_earnings", current, "potential_earnings", potential, "merchant_messages", invited)),
                    "report_of_merchant", o("uuid", hash("MD5", "merchant" + s(d, "uuid")), "type", "INVITATION_EARNING_OF_MERCHANT", "meta", meta,
                            "data", o("current_earnings", 0, "potential_earnings", 0, "merchant_messages", new JsonArray())));
        });

        // 2.10 the courier's web pages (opened in the app's WebView with the token header)
        s.route("GET", "/greeter/driver/{}", r -> driverPage(me(r), r.args[0]));

        // 2.11 notifications, version
        s.route("GET", "/notifications/h5/by_user/{}", r -> {
            me(r);
            String content = mSeed.get("notification").getAsString(), checksum = hash("MD5", content);
            return o("timestamp", date(mStartedAt), "need_pop", !checksum.equals(r.q("checksum")), "checksum", checksum, "content", content);
        });
        s.route("GET", "/versions/check_update/{}", r -> o("version", version(r.args[0])));
    }

    /**
     * The seeded POIs for the SF LBS SDK: those whose name holds the keyword (opt=search, paged by
     * len and page), or those within 2 km of the point x (longitude), y (latitude), nearest first
     * (opt=regeocoding; the Baidu location stand-in takes the nearest one's city); both only in the
     * city of the given adcode, if one is given.
     */
    private JsonObject lbs(Req r) {
        boolean regeo = "regeocoding".equals(r.q("opt"));
        String adcode = r.q("adcode") == null ? "" : r.q("adcode");
        JsonObject at;
        int len, page;
        try {
            at = regeo ? o("longitude", Double.parseDouble(r.q("x")), "latitude", Double.parseDouble(r.q("y"))) : null;
            len = regeo ? 0 : Integer.parseInt(r.q("len"));
            page = regeo ? 0 : Integer.parseInt(r.q("page"));
        } catch (RuntimeException e) {
            throw new ApiError(400, "BAD_REQUEST", "参数错误: " + r.query);
        }
        if (!regeo && !"search".equals(r.q("opt"))) {
            throw new ApiError(400, "BAD_REQUEST", "opt: " + r.q("opt"));
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : mSeed.getAsJsonArray("pois")) {
            JsonObject p = e.getAsJsonObject(), c = coordinateOf(p);
            String code = null;
            for (JsonElement city : mSeed.getAsJsonArray("cities")) {
                code = s(p, "city").equals(s(city.getAsJsonObject(), "name")) ? s(city.getAsJsonObject(), "code") : code;
            }
            boolean match = regeo ? metres(at, c) <= 2000 : s(p, "name").contains(String.valueOf(r.q("name")));
            if (match && (adcode.isEmpty() || adcode.equals(code))) {
                found.add(o("id", s(p, "id"), "name", s(p, "name"), "adcode", code, "city", s(p, "city"), "type", "POI", "mph", "",
                        "jaddr", s(p, "city") + s(p, "district"), "address", s(p, "city") + s(p, "district") + s(p, "name"),
                        "xcoord", c.get("longitude"), "ycoord", c.get("latitude"), "_metres", regeo ? metres(at, c) : null));
            }
        }
        if (regeo) {
            found.sort(Comparator.comparingDouble(p -> p.get("_metres").getAsDouble()));
            found.forEach(p -> p.remove("_metres"));
            return o("regeo", found);
        }
        return o("POISum", found.size(), "POISet", found.subList(Math.min(found.size(), page * len), Math.min(found.size(), (page + 1) * len)));
    }

    /** A courier's web page: profile, invitations (WeChat share and copy links) or invitation earnings. */
    private String driverPage(JsonObject d, String name) {
        JsonObject a = child(d, "attributes");
        String mobile = s(d, "mobile"), title, body;
        switch (name) {
            case "profile":
                title = "基本信息";
                body = "<p>姓名：" + s(a, "name") + "</p><p>手机：" + masked(mobile) + "</p><p>城市：" + s(a, "city") + "</p><p>交通工具："
                        + s(mSeed.getAsJsonObject("vehicle_types"), s(a, "vehicle_type")) + "</p>";
                break;
            case "merchant_invitation":
                title = "邀请商家";
                body = "<p>邀请码：" + mobile + "</p>" + shareLink("分享给商家", "miniProgram", "0", "/pages/register?inviter=" + mobile)
                        + "<p><a href=\"sf-output-copy:" + mobile + "\">复制邀请码</a></p>";
                break;
            case "driver_invitation":
                title = "邀请骑手";
                String link = mBaseUrl + "/greeter/driver/driver_invitation?inviter=" + mobile;
                body = "<p>邀请码：" + mobile + "</p>" + shareLink("分享给微信好友", "sessionAndTimeline", "0", link)
                        + shareLink("分享到朋友圈", "sessionAndTimeline", "1", link) + "<p><a href=\"sf-output-copy:" + mobile + "\">复制邀请码</a></p>";
                break;
            case "invitation_earning_of_driver":
            case "invitation_earning_of_merchant":
                title = "邀请收益";
                StringBuilder rows = new StringBuilder();
                for (JsonObject other : name.endsWith("driver") ? mDrivers.values() : new ArrayList<JsonObject>()) {
                    if (mobile.equals(s(other.getAsJsonObject("attributes"), "invitation_code"))) {
                        rows.append("<li>").append(s(other, "name")).append(" ").append(masked(s(other, "mobile"))).append("</li>");
                    }
                }
                body = "<ul>" + rows + "</ul>";
                break;
            default:
                throw new ApiError(404, "NOT_FOUND", "页面不存在");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    /** A link the app's share page turns into a WeChat share (native = Base64 JSON). */
    private static String shareLink(String text, String type, String platform, String link) {
        String json = o("target", "wxshare", "type", type, "platform", platform, "share_link", link).toString();
        return "<p><a href=\"?native=" + java.util.Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)) + "\">" + text + "</a></p>";
    }

    private JsonArray page(List<JsonObject> items, Req r) {
        int limit = r.q("limit") == null ? 20 : Integer.parseInt(r.q("limit"));
        int offset = r.q("offset") == null ? 0 : Integer.parseInt(r.q("offset"));
        JsonArray page = new JsonArray();
        for (int i = offset * limit; i < Math.min(items.size(), (offset + 1) * limit); i++) {
            page.add(items.get(i));
        }
        return page;
    }

    private double dwPrice(double weight) {
        JsonObject tariff = mSeed.getAsJsonObject("dw_tariff");
        double extra = Math.max(0, Math.ceil(weight - tariff.get("first_kg").getAsDouble()));
        return tariff.get("first_price").getAsDouble() + extra * tariff.get("per_kg").getAsDouble();
    }

    private JsonObject onboarding(Req r) {
        JsonObject d = me(r);
        if (!s(d, "uuid").equals(r.args[0])) {
            throw new ApiError(404, "DRIVER_NOT_FOUND", "用户不存在");
        }
        return d;
    }

    private JsonObject ocrOrder(Req r) {
        JsonObject d = onboarding(r);
        if (!s(d, "uuid").equals(mOcrOrders.get(r.q("order_no")))) {
            throw new ApiError(400, "ORDER_NOT_FOUND", "核验单号无效，请重试");
        }
        return d;
    }

    /** The check digit of an 18-character resident ID number (GB 11643). */
    static boolean idCardValid(String id) {
        if (id == null || !id.matches("\\d{17}[\\dxX]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    /** The OCR SDK's sign: SHA-1 of app id, user id, nonce, version and ticket, sorted and joined. */
    private String ocrSign(String user, String nonce, String version) {
        List<String> parts = new ArrayList<>(Arrays.asList(s(mSet, "ocr_app_id"), user, String.valueOf(nonce), String.valueOf(version), s(mSet, "ocr_ticket")));
        parts.sort(null);
        return hash("SHA-1", String.join("", parts)).toUpperCase();
    }

    /** The "key=value" lines of the QR code or barcode in the image, or null if none is read. */
    private static Map<String, String> cardFields(byte[] jpeg) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
            int w = image.getWidth(), h = image.getHeight();
            Map<DecodeHintType, Object> hints = new HashMap<>();
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w)))), hints).getText();
            Map<String, String> fields = new HashMap<>();
            for (String line : text.split("\n")) {
                if (line.indexOf('=') > 0) {
                    fields.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
                }
            }
            return fields;
        } catch (Exception e) {
            return null;
        }
    }

    /** One multipart part as UTF-8 text, or null if the form lacks it. */
    private static String field(Req r, String name) {
        try {
            return new String(part(r, name), StandardCharsets.UTF_8);
        } catch (ApiError e) {
            return null;
        }
    }

    /** Extracts one multipart part's bytes. */
    private static byte[] part(Req r, String name) {
        String type = String.valueOf(r.contentType);
        int at = type.indexOf("boundary=");
        if (at < 0) {
            throw new ApiError(400, "BAD_REQUEST", "需要 multipart 上传");
        }
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(at + 9).replace("\"", "");
        for (String p : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = p.indexOf("\r\n\r\n");
            if (head > 0 && p.substring(0, head).contains("name=\"" + name + "\"")) {
                return p.substring(head + 4, p.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        throw new ApiError(400, "BAD_REQUEST", "缺少上传内容: " + name);
    }

    private JsonObject directed(Req r, boolean take) {
        JsonObject d = me(r);
        JsonArray requests = new JsonArray(), invalid = new JsonArray();
        List<JsonObject> valid = new ArrayList<>();
        for (String code : String.valueOf(r.q("codes")).split(",")) {
            JsonObject found = null;
            for (JsonObject request : mRequests.values()) {
                if (code.equalsIgnoreCase(s(request.getAsJsonObject("attributes"), "directed_code"))
                        && "INIT".equals(s(request, "status")) && liveTrip(s(request, "uuid")) == null) {
                    found = request;
                }
            }
            if (found != null && !valid.contains(found)) {
                valid.add(found);
                requests.add(requestView(found));
            } else {
                // The parts of a row the app shows: no address, a zero quote, no packages.
                invalid.add(o("attributes", o("directed_code", code, "directed_message", "取件码无效或订单已被领取"),
                        "target", o("address", new JsonObject()), "quote", o("price", 0), "packages", new JsonArray()));
                requests.add(invalid.get(invalid.size() - 1));
            }
        }
        JsonObject reply = o("requests", requests, "constants", constants(d));
        if (valid.isEmpty()) {
            reply.add("error", o("type", "NO_VALID_REQUEST", "message", "没有可领取的订单"));
        } else {
            reply.add("notice", o("type", "DIRECTED", "message", "可领取 " + valid.size() + " 单"));
        }
        if (take) {
            String group = valid.size() > 1 ? uuid() : null;
            for (JsonObject request : valid) {
                JsonObject t = newTrip(request, d, "ASKING", group);
                move(t, d, o("type", "ACCEPT", "detail", o("option", "DIRECTED")));
            }
            reply.add("trips", taskList(d));
            // Only the codes not turned into trips come back as requests (the app stays on them).
            reply.add("requests", invalid);
        }
        return reply;
    }

    /** The customer's pay page for a request (the QR code the courier shows points here). */
    private String payPage(String uuid, String action) {
        JsonObject request = mRequests.get(uuid);
        if (request == null) {
            throw new ApiError(404, "REQUEST_NOT_FOUND", "订单不存在");
        }
        JsonObject t = liveTrip(uuid);
        String done = null;
        if ("pay".equals(action) && !request.get("payed").getAsBoolean() && !"CANCELED".equals(s(request, "status"))) {
            request.addProperty("payed", true);
            if ("PAYING".equals(s(request, "status"))) {
                request.addProperty("status", "WAIT_HAND_OVER");
            }
            done = "支付成功";
            if (t != null && !"ASKING".equals(s(t, "status"))) {
                JsonObject d = mDrivers.get(s(t, "_driver"));
                mBroker.publish(topic(s(d, "uuid")), o("type", "TRIP_PAY", "trips", taskList(d), "request", requestView(request),
                        "constants", constants(d), "message", o("content", "订单 " + s(request, "request_num") + " 客户已支付")));
            }
        } else if ("cancel".equals(action) && Arrays.asList("INIT", "PAYING", "WAIT_HAND_OVER").contains(s(request, "status"))) {
            request.addProperty("status", "CANCELED");
            done = "订单已取消";
            if (t != null) {
                t.addProperty("status", "CANCELED");
                t.getAsJsonArray("events").add(o("createdAt", date(System.currentTimeMillis()), "type", "CANCEL", "source", "MERCHANT",
                        "detail", o("option", "CUSTOMER_CANCEL")));
                JsonObject d = mDrivers.get(s(t, "_driver"));
                mBroker.publish(topic(s(d, "uuid")), o("type", "TRIP_CANCEL", "trips", taskList(d), "constants", constants(d),
                        "message", o("content", "订单 " + s(request, "request_num") + " 已被客户取消")));
            }
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>订单 " + s(request, "request_num") + "</title></head><body>"
                + "<h3>订单 " + s(request, "request_num") + "</h3><p>金额：" + price(request) + " 元</p><p>状态：" + s(request, "status")
                + (request.get("payed").getAsBoolean() ? "（已支付）" : "（未支付）") + "</p>" + (done == null ? "" : "<p>" + done + "</p>")
                + "<form method=\"post\" action=\"?action=pay\"><button>支付</button></form>"
                + "<form method=\"post\" action=\"?action=cancel\"><button>取消订单</button></form></body></html>";
    }

    /** Weekly income reports (latest week first) from the driver's finished trips and READY time. */
    private List<JsonObject> reports(JsonObject d, long start, long end) {
        TreeMap<Long, List<JsonObject>> byDay = new TreeMap<>();
        for (JsonObject t : mTrips.values()) {
            if (s(d, "uuid").equals(s(t, "_driver")) && DONE.contains(s(t, "status"))) {
                long at = t.get("_dropped_at").getAsLong();
                if (at >= start && at <= end) {
                    byDay.computeIfAbsent(dayStart(at, false), k -> new ArrayList<>()).add(t);
                }
            }
        }
        TreeMap<Long, JsonArray> weeks = new TreeMap<>(Comparator.reverseOrder());
        for (Map.Entry<Long, List<JsonObject>> day : byDay.entrySet()) {
            JsonArray trips = new JsonArray();
            float total = 0, fee = 0;
            for (JsonObject t : day.getValue()) {
                JsonObject view = tripView(t, null);
                JsonObject fare = view.getAsJsonObject("fare");
                total += fare.get("income").getAsFloat();
                fee += fare.get("fee").getAsFloat();
                trips.add(o("uuid", s(t, "uuid"), "pick_up", view.get("pick_up"), "drop_off", view.get("drop_off"), "fare", fare));
            }
            long dayEnd = day.getKey() + 86400000L - 1;
            weeks.computeIfAbsent(dayStart(day.getKey(), true), k -> new JsonArray()).add(o("uuid", hash("MD5", s(d, "uuid") + day.getKey()),
                    "type", "DRIVER_INCOME_DAILY", "title", new java.text.SimpleDateFormat("MM/dd").format(day.getKey()),
                    "start", date(day.getKey()), "end", date(dayEnd), "meta", o("driver", s(d, "uuid")),
                    "data", o("time", readySeconds(s(d, "uuid"), day.getKey(), dayEnd), "total", total, "commision", fee, "bonus", 0, "trips", trips)));
        }
        List<JsonObject> reports = new ArrayList<>();
        for (Map.Entry<Long, JsonArray> week : weeks.entrySet()) {
            long weekEnd = week.getKey() + 7 * 86400000L - 1;
            float total = 0, fee = 0;
            int count = 0;
            for (JsonElement day : week.getValue()) {
                JsonObject data = day.getAsJsonObject().getAsJsonObject("data");
                total += data.get("total").getAsFloat();
                fee += data.get("commision").getAsFloat();
                count += data.getAsJsonArray("trips").size();
            }
            java.text.SimpleDateFormat md = new java.text.SimpleDateFormat("MM/dd");
            reports.add(o("uuid", hash("MD5", s(d, "uuid") + week.getKey()), "type", "DRIVER_INCOME_WEEKLY",
                    "title", md.format(week.getKey()) + "-" + md.format(weekEnd), "start", date(week.getKey()), "end", date(weekEnd),
                    "meta", o("driver", s(d, "uuid")), "data", o("time", readySeconds(s(d, "uuid"), week.getKey(), weekEnd), "total", total,
                            "commision", fee, "bonus", 0, "count", count, "current_earnings", total, "potential_earnings", 0, "days", week.getValue())));
        }
        return reports;
    }

    private static long dayStart(long millis, boolean week) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (week) {
            c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        }
        return c.getTimeInMillis();
    }

    private int readySeconds(String driver, long from, long to) {
        long sum = 0, now = System.currentTimeMillis();
        for (long[] span : mReadyTimes.getOrDefault(driver, new ArrayList<>())) {
            sum += Math.max(0, Math.min(to, Math.min(span[1], now)) - Math.max(from, span[0]));
        }
        return (int) (sum / 1000);
    }
}
