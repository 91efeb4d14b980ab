/*
 * Stand-in for the carrier's servers, NOT the carrier's services: one small HTTP/1.1 server on
 * 127.0.0.1 for tests and hand runs. It answers only the endpoints that the app calls, each from
 * the request and from the state it keeps in memory (clients, tokens, lines, SIM keys, reports).
 * Header names go out exactly as written here, as a real server sends them (the DEG client looks
 * up "Set-Cookie" by that exact name), which is why it reads and writes its own sockets.
 *
 * Point the app at it with the settings the app reads: smf/server_url = url(), smf/quv_path =
 * "/quv", smf/push_server_url = url(), deg/deg_au_hostname = url() + "/DeviceInterface",
 * deg/deg_sc_hostname = url() + "/DEGDROIDInterface".
 *
 * Endpoints (Q = "/quv"):
 *   POST Q/oauth2/token          grant_type client_credentials | authorization_code | refresh_token
 *   POST Q/oauth2/revoke         token=...; the token (access or refresh) stops working
 *   GET  Q/oauth2/authorize      page titled "Success code=..." or "Failure error=..."
 *   GET  Q/smf/1.0/validate      ?scope=a,b -> {"results":[bool per scope]} for the calling token
 *   GET  Q/smf/2.0/subscribers                 ?mdn=  -> {"data":{subscriber}}
 *   GET  Q/smf/2.0/subscribers/options         ?mdn=&type=available|current[&filter=]
 *   POST Q/smf/2.0/subscribers/options/add     soc=, mdn=  -> {"data":{order}}
 *   POST Q/smf/2.0/subscribers/device/swap     mdn=, meid=, iccid=
 *   GET  Q/smf/2.0/accounts                    accounts of the calling device (X-Sprint-DeviceId)
 *   GET  Q/smf/2.0/accounts/{ban}/subscribers
 *   POST Q/smf/2.0/metrics                     JSON array of {metricType, data}
 *   GET  Q/smf/2.0/devices/{deviceId}/health   the carrier's health record for the device
 *   POST Q/smf/2.0/devices/{deviceId}/lockstate   JSON {"lockState": n, ...}
 *   POST Q/smf/2.0/devices/{deviceId}/locations   JSON array of location entries
 *   POST Q/device/android/v1/registrations     push registration, "SPWS1 token:hmac" signed
 *   GET  /DeviceInterface, /DEGDROIDInterface  DEG EAP-AKA exchange (see DegGateway)
 *   GET|POST /deg/address                      VoWiFi address and terms page
 * The API calls (Q/smf/...) need a token that this server issued, sent as Bearer, SPWS2 or Hawk;
 * more calls per token than the rate limit get 429 with the X-Rate-Limit-* headers.
 *
 * By hand: java com.evdaro.stub.StubServer PORT [client=id:secret:type:alg:scope,scope]
 *   [line=mdn:meid:iccid:imsi:nai:ban] [sim=imsi:kHex:opHex] [option=code:desc:charge]
 */
package com.evdaro.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StubServer implements Closeable {
    public static final String QUV = "/quv";
    static final long TOKEN_LIFETIME_S = 3600;

    private static final class Client {
        String secret, type, algorithm;
        Set<String> scopes;
    }

    private static final class Token {
        String access, refresh, type, algorithm, secret, clientId;
        Set<String> scopes;
        long issuedAt;
        volatile boolean revoked;

        boolean usable() {
            return !revoked && System.currentTimeMillis() / 1000 < issuedAt + TOKEN_LIFETIME_S;
        }
    }

    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, Token> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final List<Map<String, String>> lines = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, String>> catalog = new ConcurrentHashMap<>();
    private final Map<String, Deque<Long>> calls = new ConcurrentHashMap<>();
    private volatile int rateLimit = 1000;
    private volatile long rateWindowMs = 60_000;
    final DegGateway deg = new DegGateway(this);

    /** Push registrations by the device identifier this server gave them. */
    public final Map<String, Map<String, Object>> registrations = new ConcurrentHashMap<>();
    /** The carrier's health record per device id, as GET .../health answers it. */
    public final Map<String, Map<String, Object>> health = new ConcurrentHashMap<>();
    /** What devices reported: lock states and locations per device id, and all metrics. */
    public final Map<String, List<Object>> lockReports = new ConcurrentHashMap<>();
    public final Map<String, List<Object>> locationReports = new ConcurrentHashMap<>();
    public final List<Object> metrics = new CopyOnWriteArrayList<>();

    /** Listens on 127.0.0.1; port 0 takes any free port. */
    public StubServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptLoop, "stub-server-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        socket.close();
        pool.shutdownNow();
    }

    /** An OAuth client; tokenType is bearer, spws or hawk, algorithm hmac-sha-1 or hmac-sha-256. */
    public StubServer addClient(String id, String secret, String tokenType, String algorithm, String... scopes) {
        Client c = new Client();
        c.secret = secret;
        c.type = tokenType;
        c.algorithm = algorithm;
        c.scopes = new LinkedHashSet<>(Arrays.asList(scopes));
        clients.put(id, c);
        return this;
    }

    /** A subscriber line from key/value pairs: mdn, meid, iccid, imsi, nai, ban, brand, plan... */
    public StubServer addLine(String... keyValues) {
        Map<String, String> line = new ConcurrentHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) line.put(keyValues[i], keyValues[i + 1]);
        line.putIfAbsent("socs", "");
        lines.add(line);
        return this;
    }

    /** An add-on of the catalog from key/value pairs: code, desc, recurringCharge, category. */
    public StubServer addOption(String... keyValues) {
        Map<String, String> o = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) o.put(keyValues[i], keyValues[i + 1]);
        catalog.put(o.get("code"), o);
        return this;
    }

    /** A USIM the DEG gateway knows: IMSI with its MILENAGE key K and operator constant OP (hex). */
    public StubServer addSim(String imsi, String kHex, String opHex) {
        deg.sims.put(imsi, new DegGateway.Sim(new Milenage(hex(kHex), hex(opHex))));
        return this;
    }

    public StubServer setRateLimit(int callsPerWindow, long windowMs) {
        rateLimit = callsPerWindow;
        rateWindowMs = windowMs;
        calls.clear();
        return this;
    }

    Map<String, String> findLine(String key, String value) {
        if (value == null) return null;
        for (Map<String, String> line : lines) {
            if (value.equals(line.get(key))) return line;
        }
        return null;
    }

    // ---- HTTP ----

    static final class Req {
        String method, target, path;
        byte[] body = new byte[0];
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, String> params = new LinkedHashMap<>();

        String header(String name) {
            return headers.get(name);
        }

        /** A query or form parameter; an empty value counts as missing. */
        String param(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static final class Resp {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }

        Resp header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                pool.execute(() -> serve(s));
            } catch (IOException | RuntimeException e) {
                // closed, or the pool is gone
            }
        }
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] first = readLine(in).split(" ");
            if (first.length < 3) return;
            Req r = new Req();
            r.method = first[0];
            r.target = first[1];
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon <= 0) continue;
                String name = h.substring(0, colon).trim(), value = h.substring(colon + 1).trim();
                r.headers.merge(name, value, (a, b) -> a + "," + b);
            }
            String length = r.header("Content-Length");
            if (length != null) r.body = in.readNBytes(Integer.parseInt(length));
            int q = r.target.indexOf('?');
            r.path = q < 0 ? r.target : r.target.substring(0, q);
            if (q >= 0) parseForm(r.target.substring(q + 1), r.params);
            String type = r.header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseForm(r.text(), r.params);
            Resp resp;
            try {
                resp = route(r);
            } catch (RuntimeException e) {
                resp = error(400, "invalid_request");
            }
            write(c.getOutputStream(), resp);
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch = in.read(); ch != -1 && ch != '\n'; ch = in.read()) {
            if (ch != '\r') b.write(ch);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static void parseForm(String form, Map<String, String> into) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static void write(OutputStream out, Resp resp) throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(resp.status).append(' ')
                .append(reason(resp.status)).append("\r\n");
        sb.append("Content-Type: ").append(resp.type).append("; charset=utf-8\r\n");
        sb.append("Content-Length: ").append(resp.body.length).append("\r\n");
        sb.append("Connection: close\r\n");
        for (Map.Entry<String, String> h : resp.headers.entrySet()) {
            sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(resp.body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 429: return "Too Many Requests";
            case 511: return "Network Authentication Required";
            default: return "Status";
        }
    }

    // ---- routes ----

    private Resp route(Req r) {
        String path = r.path;
        if (path.equals(DegGateway.AUTH_PATH) || path.equals(DegGateway.SERVICE_PATH)) return deg.exchange(r);
        if (path.equals(DegGateway.ADDRESS_PATH)) return deg.address(r);
        if (!path.startsWith(QUV + "/")) return error(404, "not_found");
        path = path.substring(QUV.length());
        boolean post = "POST".equals(r.method);
        switch (path) {
            case "/oauth2/token": return post ? token(r) : error(405, "method_not_allowed");
            case "/oauth2/revoke": return post ? revoke(r) : error(405, "method_not_allowed");
            case "/oauth2/authorize": return authorize(r);
            case "/device/android/v1/registrations": return post ? register(r) : error(405, "method_not_allowed");
            default: break;
        }
        if (!path.startsWith("/smf/")) return error(404, "not_found");
        Token t = authenticate(r);
        if (t == null) return error(401, "invalid_token");
        if (path.equals("/smf/1.0/validate")) return validate(r, t);
        Resp limited = rateLimit(t);
        return limited != null ? limited : api(r, path);
    }

    private Resp token(Req r) {
        String clientId = r.param("client_id");
        Client c = clientId == null ? null : clients.get(clientId);
        if (c == null || !c.secret.equals(r.param("client_secret"))) return error(401, "invalid_client");
        String grant = r.param("grant_type");
        if (grant == null) return error(400, "invalid_request");
        Set<String> scopes = new LinkedHashSet<>(c.scopes);
        boolean refreshable = true;
        switch (grant) {
            case "client_credentials":
                refreshable = false;
                break;
            case "authorization_code":
                if (!clientId.equals(codes.remove(String.valueOf(r.param("code"))))) return error(400, "invalid_grant");
                break;
            case "refresh_token":
                Token old = refreshTokens.remove(String.valueOf(r.param("refresh_token")));
                if (old == null || !old.clientId.equals(clientId) || old.revoked) return error(400, "invalid_grant");
                old.revoked = true;
                scopes = old.scopes;
                break;
            default:
                return error(400, "unsupported_grant_type");
        }
        if (r.param("scope") != null) scopes.retainAll(Arrays.asList(r.param("scope").split("[ ,]+")));

        Token t = new Token();
        t.access = randomId();
        t.clientId = clientId;
        t.type = c.type;
        t.algorithm = c.algorithm;
        t.secret = "bearer".equals(c.type) ? null : randomId();
        t.scopes = scopes;
        t.issuedAt = System.currentTimeMillis() / 1000;
        tokens.put(t.access, t);
        if (refreshable) {
            t.refresh = randomId();
            refreshTokens.put(t.refresh, t);
        }
        return json(200, Json.obj("access_token", t.access, "token_type", t.type, "expires_in", TOKEN_LIFETIME_S,
                "issued_at", t.issuedAt, "scope", String.join(" ", scopes), "algorithm", t.secret == null ? null : t.algorithm,
                "secret", t.secret, "refresh_token", t.refresh));
    }

    private Resp revoke(Req r) {
        Client c = r.param("client_id") == null ? null : clients.get(r.param("client_id"));
        if (c == null || !c.secret.equals(r.param("client_secret"))) return error(401, "invalid_client");
        String value = r.param("token");
        if (value == null) return error(400, "invalid_request");
        Token t = tokens.containsKey(value) ? tokens.get(value) : refreshTokens.get(value);
        if (t != null) {
            if (!t.clientId.equals(r.param("client_id"))) return error(400, "invalid_request");
            t.revoked = true;
        }
        return json(200, Json.obj());
    }

    private Resp authorize(Req r) {
        Client c = r.param("client_id") == null ? null : clients.get(r.param("client_id"));
        String title;
        if (c == null) {
            title = "Failure error=unauthorized_client";
        } else if (r.param("redirect_uri") == null) {
            title = "Failure error=invalid_request";
        } else if (!"code".equals(r.param("response_type"))) {
            title = "Failure error=unsupported_response_type";
        } else {
            String code = randomId();
            codes.put(code, r.param("client_id"));
            title = "Success code=" + code;
        }
        return new Resp(200, "text/html", "<html><head><title>" + title + "</title></head><body></body></html>");
    }

    private Resp validate(Req r, Token t) {
        String scope = r.param("scope");
        if (scope == null) return error(400, "invalid_request");
        List<Object> results = new ArrayList<>();
        for (String s : scope.split(",")) results.add(t.scopes.contains(s.trim()));
        return json(200, Json.obj("results", results));
    }

    private Resp register(Req r) {
        Map<String, Object> reg;
        try {
            reg = asMap(Json.parse(r.text()));
        } catch (RuntimeException e) {
            reg = null;
        }
        Map<String, Object> registrant = reg == null ? null : asMap(reg.get("gcmRegistrant"));
        Map<String, Object> carrier = reg == null ? null : asMap(reg.get("carrierIdentifierGroup"));
        // "SPWS1 <push token>:<HMAC-SHA1 of the signing string>", keyed by the device id that the
        // request names (its X-Sprint-DeviceId header or the MEID it registers).
        String auth = String.valueOf(r.header("Authorization"));
        int colon = auth.lastIndexOf(':');
        boolean signed = false;
        if (auth.startsWith("SPWS1 ") && colon > 6 && bodyMatches(r)) {
            List<String> keys = new ArrayList<>();
            if (r.header("X-Sprint-DeviceId") != null) {
                String id = new String(Base64.getDecoder().decode(r.header("X-Sprint-DeviceId")), StandardCharsets.UTF_8);
                keys.add(id.substring(id.indexOf('/') + 1));
            }
            if (carrier != null && carrier.get("meid") != null) keys.add(carrier.get("meid").toString());
            for (String key : keys) {
                signed |= constantEquals(auth.substring(colon + 1), hmacBase64("HmacSHA1", key, signingString(r)));
            }
        }
        if (!signed) {
            return json(401, Json.obj("standardResponse", Json.obj("success", false, "message", "invalid_signature")));
        }
        if (registrant == null || registrant.get("registrationId") == null || carrier == null) {
            return json(400, Json.obj("standardResponse", Json.obj("success", false, "message", "invalid_registration")));
        }
        // One device identifier per device (its MEID, else its registration id), kept across updates.
        Object device = carrier.get("meid") != null ? carrier.get("meid") : registrant.get("registrationId");
        String id = null;
        for (Map.Entry<String, Map<String, Object>> e : registrations.entrySet()) {
            Map<String, Object> old = asMap(e.getValue().get("carrierIdentifierGroup"));
            Object oldDevice = old.get("meid") != null ? old.get("meid") : asMap(e.getValue().get("gcmRegistrant")).get("registrationId");
            if (device.equals(oldDevice)) id = e.getKey();
        }
        if (id == null) id = "ctx-" + randomId().substring(0, 12);
        registrations.put(id, reg);
        return json(200, Json.obj("standardResponse", Json.obj("success", true), "deviceIdentifier", id));
    }

    private Resp api(Req r, String path) {
        boolean get = "GET".equals(r.method);
        boolean write = "POST".equals(r.method) || "PUT".equals(r.method);
        String[] seg = path.split("/");
        if (seg.length < 4 || !"2.0".equals(seg[2])) return error(404, "not_found");
        String rest = path.substring("/smf/2.0".length());
        if (rest.equals("/subscribers") && get) {
            Map<String, String> line = lineFor(r.param("mdn"));
            return line == null ? error(404, "subscriber_not_found") : json(200, Json.obj("data", subscriber(line)));
        } else if (rest.equals("/subscribers/options") && get) {
            return options(r);
        } else if (rest.equals("/subscribers/options/add") && write) {
            return addOption(r);
        } else if (rest.equals("/subscribers/device/swap") && write) {
            Map<String, String> line = lineFor(r.param("mdn"));
            if (line == null) return error(404, "subscriber_not_found");
            if (r.param("meid") == null && r.param("iccid") == null) return error(400, "invalid_request");
            if (r.param("meid") != null) line.put("meid", r.param("meid"));
            if (r.param("iccid") != null) line.put("iccid", r.param("iccid"));
            return json(200, Json.obj("data", subscriber(line)));
        } else if (rest.equals("/accounts") && get) {
            return accounts(r);
        } else if (seg.length == 6 && "accounts".equals(seg[3]) && "subscribers".equals(seg[5]) && get) {
            List<Object> data = new ArrayList<>();
            for (Map<String, String> line : lines) {
                if (seg[4].equals(line.get("ban"))) data.add(subscriber(line));
            }
            return data.isEmpty() ? error(404, "account_not_found") : json(200, Json.obj("data", data));
        } else if (rest.equals("/metrics") && write) {
            List<Object> list = jsonArray(r);
            if (list == null) return error(400, "invalid_request");
            for (Object o : list) {
                Map<String, Object> m = asMap(o);
                if (m == null || !(m.get("metricType") instanceof String) || asMap(m.get("data")) == null) {
                    return error(400, "invalid_metric");
                }
            }
            metrics.addAll(list);
            return json(200, Json.obj("data", Json.obj("received", list.size())));
        } else if (seg.length == 6 && "devices".equals(seg[3])) {
            return device(r, seg[4], seg[5], get, write);
        }
        return error(404, "not_found");
    }

    private Resp device(Req r, String deviceId, String what, boolean get, boolean write) {
        if (what.equals("health") && get) {
            Map<String, Object> record = new LinkedHashMap<>(Json.obj("deviceId", deviceId, "lockState", 0L));
            record.putAll(health.getOrDefault(deviceId, Collections.emptyMap()));
            return json(200, Json.obj("data", record));
        } else if (what.equals("lockstate") && write) {
            Map<String, Object> report = null;
            try {
                report = asMap(Json.parse(r.text()));
            } catch (RuntimeException ignored) {
            }
            if (report == null || !(report.get("lockState") instanceof Long)) return error(400, "invalid_request");
            lockReports.computeIfAbsent(deviceId, k -> new CopyOnWriteArrayList<>()).add(report);
            return json(200, Json.obj("data", Json.obj("deviceId", deviceId, "lockState", report.get("lockState"))));
        } else if (what.equals("locations") && write) {
            List<Object> list = jsonArray(r);
            if (list == null || list.isEmpty()) return error(400, "invalid_request");
            locationReports.computeIfAbsent(deviceId, k -> new CopyOnWriteArrayList<>()).addAll(list);
            return json(200, Json.obj("data", Json.obj("deviceId", deviceId, "received", list.size())));
        }
        return error(404, "not_found");
    }

    private Resp options(Req r) {
        Map<String, String> line = lineFor(r.param("mdn"));
        if (line == null) return error(404, "subscriber_not_found");
        String type = r.param("type");
        List<String> owned = socs(line);
        String filter = r.param("filter");
        List<Object> data = new ArrayList<>();
        for (Map<String, String> o : catalog.values()) {
            boolean has = owned.contains(o.get("code"));
            if ("current".equals(type) != has) continue;
            if (filter != null && !String.valueOf(o.get("category")).equalsIgnoreCase(filter)
                    && !String.valueOf(o.get("desc")).toLowerCase(Locale.US).contains(filter.toLowerCase(Locale.US))) {
                continue;
            }
            Map<String, Object> entry = new LinkedHashMap<>(o);
            entry.put("active", has ? 1L : 0L);
            data.add(entry);
        }
        return json(200, Json.obj("data", data));
    }

    private Resp addOption(Req r) {
        Map<String, String> line = lineFor(r.param("mdn"));
        if (line == null) return error(404, "subscriber_not_found");
        Map<String, String> o = r.param("soc") == null ? null : catalog.get(r.param("soc"));
        if (o == null) return error(400, "invalid_soc");
        synchronized (line) {
            List<String> owned = socs(line);
            if (owned.contains(o.get("code"))) return error(409, "soc_already_active");
            owned.add(o.get("code"));
            line.put("socs", String.join(",", owned));
        }
        String start = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return json(200, Json.obj("data", Json.obj("socCode", o.get("code"), "subscriberId", subscriberId(line),
                "startDate", start, "recurringCharge", o.get("recurringCharge"))));
    }

    private Resp accounts(Req r) {
        String deviceHeader = r.header("X-Sprint-DeviceId");
        if (deviceHeader == null) return error(400, "invalid_request");
        String device = new String(Base64.getDecoder().decode(deviceHeader), StandardCharsets.UTF_8);
        String id = device.substring(device.indexOf('/') + 1);
        Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
        for (Map<String, String> line : lines) {
            if (!id.equals(line.get("meid")) && !id.equals(line.get("imei")) && !id.equals(line.get("imsi"))) continue;
            String ban = line.get("ban");
            long count = 0;
            for (Map<String, String> l : lines) if (ban != null && ban.equals(l.get("ban"))) count++;
            accounts.put(ban, Json.obj("accountNumber", ban, "brand", line.get("brand"), "status", "active",
                    "activeSubscriberCount", count));
        }
        return json(200, Json.obj("accounts", new ArrayList<>(accounts.values())));
    }

    private Map<String, String> lineFor(String mdn) {
        return findLine("mdn", mdn);
    }

    private static List<String> socs(Map<String, String> line) {
        List<String> l = new ArrayList<>();
        for (String s : line.get("socs").split(",")) if (!s.isEmpty()) l.add(s);
        return l;
    }

    private static String subscriberId(Map<String, String> line) {
        return line.get("ban") + "-" + line.get("mdn");
    }

    private static Map<String, Object> subscriber(Map<String, String> line) {
        Map<String, Object> uicc = Json.obj("iccid", line.get("iccid"), "imsi", line.get("imsi"));
        return Json.obj("subscriberId", subscriberId(line), "mdn", line.get("mdn"), "nai", line.get("nai"),
                "brand", line.get("brand"), "status", "active", "accountStatus", "active",
                "device", Json.obj("meid", line.get("meid"), "pairedUicc", uicc), "uicc", uicc,
                "pricePlan", line.get("plan") == null ? null : Json.obj("code", line.get("plan"), "name", line.get("planName")));
    }

    // ---- authentication and rate limits ----

    /** The issued, unrevoked, unexpired token behind the Authorization header, with its signature checked. */
    private Token authenticate(Req r) {
        String h = r.header("Authorization");
        if (h == null || h.indexOf(' ') < 0) return null;
        String scheme = h.substring(0, h.indexOf(' '));
        if (scheme.equals("Bearer")) {
            Token t = tokens.get(h.substring(7).trim());
            return t != null && t.usable() && "bearer".equals(t.type) ? t : null;
        }
        Map<String, String> f = new LinkedHashMap<>();
        for (String part : h.substring(scheme.length() + 1).split(",")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2) f.put(kv[0], kv[1]);
        }
        Token t;
        String given, signed;
        if (scheme.equals("SPWS2")) {
            t = tokens.get(String.valueOf(f.get("token")));
            if (t == null || !"spws".equals(t.type)) return null;
            given = f.get("signature");
            signed = signingString(r);
        } else if (scheme.equals("Hawk")) {
            t = tokens.get(String.valueOf(f.get("id")));
            if (t == null || !"hawk".equals(t.type) || f.get("ts") == null || f.get("nonce") == null) return null;
            // The ts is in milliseconds; a minute either way, and each nonce once.
            if (Math.abs(System.currentTimeMillis() - Long.parseLong(f.get("ts"))) > 60_000
                    || !nonces.add(f.get("nonce"))) {
                return null;
            }
            String host = String.valueOf(r.header("Host"));
            int colon = host.lastIndexOf(':');
            given = f.get("mac");
            signed = f.get("ts") + "\n" + f.get("nonce") + "\n" + r.method + "\n" + r.target + "\n"
                    + (colon < 0 ? host : host.substring(0, colon)) + "\n"
                    + (colon < 0 ? "80" : host.substring(colon + 1)) + "\n\n\n";
        } else {
            return null;
        }
        String alg = "hmac-sha-256".equals(t.algorithm) ? "HmacSHA256" : "hmac-sha-1".equals(t.algorithm) ? "HmacSHA1" : null;
        if (alg == null || given == null || !t.usable() || !bodyMatches(r)) return null;
        return constantEquals(given, hmacBase64(alg, t.secret, signed)) ? t : null;
    }

    /**
     * The string that SPWS1 and SPWS2 sign, built from the request as the app's signer builds it:
     * method, Content-MD5, Content-Type, x-spr-date and path with query, one per line.
     */
    static String signingString(Req r) {
        return r.method + "\n" + nz(r.header("Content-MD5")) + "\n" + nz(r.header("Content-Type")) + "\n"
                + nz(r.header("x-spr-date")) + "\n" + r.target;
    }

    /** A sent Content-MD5 must match the body that came. */
    private static boolean bodyMatches(Req r) {
        String md5 = r.header("Content-MD5");
        if (md5 == null) return r.body.length == 0;
        try {
            return md5.equals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(r.body)));
        } catch (Exception e) {
            return false;
        }
    }

    private Resp rateLimit(Token t) {
        long now = System.currentTimeMillis();
        Deque<Long> d = calls.computeIfAbsent(t.access, k -> new ArrayDeque<>());
        synchronized (d) {
            while (!d.isEmpty() && d.peekFirst() <= now - rateWindowMs) d.pollFirst();
            if (d.size() < rateLimit) {
                d.addLast(now);
                return null;
            }
            long reset = (d.peekFirst() + rateWindowMs) / 1000 + 1;
            return error(429, "rate_limit_reached").header("X-Rate-Limit-Limit", Integer.toString(rateLimit))
                    .header("X-Rate-Limit-Remaining", "0").header("X-Rate-Limit-Reset", Long.toString(reset));
        }
    }

    // ---- helpers ----

    static byte[] hmac(String alg, byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(alg);
            mac.init(new SecretKeySpec(key, alg));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hmacBase64(String alg, String key, String data) {
        return Base64.getEncoder().encodeToString(
                hmac(alg, key.getBytes(StandardCharsets.UTF_8), data.getBytes(StandardCharsets.UTF_8)));
    }

    private static boolean constantEquals(String a, String b) {
        return a != null && MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> jsonArray(Req r) {
        try {
            Object v = Json.parse(r.text());
            return v instanceof List ? (List<Object>) v : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private String randomId() {
        return UUID.randomUUID().toString().replace("-", "") + Integer.toHexString(random.nextInt());
    }

    private static Resp json(int status, Object body) {
        return new Resp(status, "application/json", Json.write(body));
    }

    /** OAuth-style error: no "errors" key, so the app maps it by its HTTP status. */
    private static Resp error(int status, String code) {
        return json(status, Json.obj("error", code));
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            String[] v = kv.length > 1 ? kv[1].split(":") : new String[0];
            switch (kv[0]) {
                case "client":
                    s.addClient(v[0], v[1], v[2], v[3], v.length > 4 ? v[4].split(",") : new String[0]);
                    break;
                case "line":
                    s.addLine("mdn", v[0], "meid", v[1], "iccid", v[2], "imsi", v[3], "nai", v[4], "ban", v[5]);
                    break;
                case "sim":
                    s.addSim(v[0], v[1], v[2]);
                    break;
                case "option":
                    s.addOption("code", v[0], "desc", v[1], "recurringCharge", v[2]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        System.out.println("Stand-in carrier server on " + s.url() + " (quv path " + QUV + ")");
        Thread.currentThread().join();
    }
}
