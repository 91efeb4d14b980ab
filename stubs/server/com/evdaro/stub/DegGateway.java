/*
 * Stand-in code, not part of the app: the DEG (device entitlement gateway) side of StubServer.
 * It speaks EAP-AKA (RFC 4187) with the app's DegClient: it builds each challenge with MILENAGE
 * from the subscriber's key, checks AT_MAC and AT_RES of the answer, then issues a DEG token and
 * the service document (VERS, TOKEN, APPLICATION) as wap-provisioningdoc XML. It also serves the
 * address and terms page that the VoWiFi answer names for an entitled line.
 */
package com.evdaro.stub;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class DegGateway {
    static final String AUTH_PATH = "/DeviceInterface";
    static final String SERVICE_PATH = "/DEGDROIDInterface";
    static final String ADDRESS_PATH = "/deg/address";
    static final long TOKEN_VALIDITY_S = 86400;
    static final long SERVICE_VALIDITY_S = 3600;

    static final class Sim {
        final Milenage milenage;
        long sqn;
        int version = 1;
        String address;
        boolean termsAccepted;

        Sim(Milenage milenage) {
            this.milenage = milenage;
        }
    }

    private static final class Session {
        String imsi, identity;
        int eapId;
        byte[] xres, kAut;
    }

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    final Map<String, Sim> sims = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** DEG token -> { imsi, expiry in ms }. */
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();

    DegGateway(StubServer server) {
        this.server = server;
    }

    /** One step of the exchange: identity, challenge answer, or a stored token. */
    StubServer.Resp exchange(StubServer.Req r) {
        if (r.param("terminal_id") == null) return xmlError(400);
        String eapPayload = r.param("EAP_PAYLD");
        if (eapPayload != null) return answer(r, eapPayload);
        String identityPacket = r.param("IMSI_EAP");
        if (identityPacket != null) return challenge(identityPacket);
        String identity = r.param("IMSI");
        String token = r.param("token");
        if (identity == null || token == null) return xmlError(400);
        String imsi = imsiOf(new String(Base64.getDecoder().decode(identity), StandardCharsets.UTF_8));
        Object[] t = tokens.get(token);
        // 511 tells the client that its token is no longer good, so it starts over with EAP-AKA.
        if (t == null || !t[0].equals(imsi) || System.currentTimeMillis() >= (Long) t[1]) {
            return xmlError(511);
        }
        return document(imsi, null, token, r.param("service_name"));
    }

    private StubServer.Resp challenge(String identityPacket) {
        byte[] p = Base64.getDecoder().decode(identityPacket);
        // EAP-Response (2) of type Identity (1); length is the whole packet.
        if (p.length < 6 || p[0] != 2 || p[4] != 1 || (((p[2] & 0xff) << 8) | (p[3] & 0xff)) != p.length) {
            return xmlError(400);
        }
        String identity = new String(p, 5, p.length - 5, StandardCharsets.UTF_8);
        String imsi = imsiOf(identity);
        Sim sim = imsi == null ? null : sims.get(imsi);
        if (sim == null) return xmlError(403);

        byte[] rand = new byte[16];
        random.nextBytes(rand);
        byte[] sqn;
        synchronized (sim) {
            sqn = Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(++sim.sqn).array(), 2, 8);
        }
        byte[] amf = {(byte) 0x80, 0};
        Milenage m = sim.milenage;
        Session s = new Session();
        s.imsi = imsi;
        s.identity = identity;
        s.eapId = random.nextInt(256);
        s.xres = Arrays.copyOf(m.f2f5(rand), 8);
        s.kAut = kAut(identity, m.f4(rand), m.f3(rand));

        // EAP-Request/AKA-Challenge: header, AT_RAND, AT_AUTN, AT_MAC.
        ByteBuffer b = ByteBuffer.allocate(8 + 20 * 3);
        b.put((byte) 1).put((byte) s.eapId).putShort((short) 68).put((byte) 23).put((byte) 1).putShort((short) 0);
        b.put((byte) 1).put((byte) 5).putShort((short) 0).put(rand);
        b.put((byte) 2).put((byte) 5).putShort((short) 0).put(m.autn(rand, sqn, amf));
        b.put((byte) 11).put((byte) 5).putShort((short) 0).put(new byte[16]);
        byte[] packet = b.array();
        System.arraycopy(mac(s.kAut, packet), 0, packet, 52, 16);

        String sid = UUID.randomUUID().toString();
        sessions.put(sid, s);
        String xml = doc("<characteristic type=\"EAP-AKA\">"
                + parm("EAP-AKA Challenge", Base64.getEncoder().encodeToString(packet)) + "</characteristic>");
        return new StubServer.Resp(200, "text/xml", xml).header("Set-Cookie", "DEGSESSION=" + sid + "; Path=/");
    }

    private StubServer.Resp answer(StubServer.Req r, String eapPayload) {
        Session s = sessions.remove(cookie(r.header("Cookie"), "DEGSESSION"));
        if (s == null) return xmlError(403);
        byte[] p = Base64.getDecoder().decode(eapPayload);
        // EAP-Response/AKA-Challenge for the request identifier, with AT_RES and AT_MAC.
        if (p.length < 8 || p[0] != 2 || (p[1] & 0xff) != s.eapId || p[4] != 23 || p[5] != 1
                || (((p[2] & 0xff) << 8) | (p[3] & 0xff)) != p.length) {
            return xmlError(403);
        }
        byte[] res = null;
        int macAt = -1;
        for (int i = 8; i + 1 < p.length; ) {
            int len = (p[i + 1] & 0xff) * 4;
            if (len == 0 || i + len > p.length) return xmlError(403);
            if (p[i] == 3) {
                int bits = ((p[i + 2] & 0xff) << 8) | (p[i + 3] & 0xff);
                if (bits % 8 != 0 || 4 + bits / 8 > len) return xmlError(403);
                res = Arrays.copyOfRange(p, i + 4, i + 4 + bits / 8);
            } else if (p[i] == 11 && len == 20) {
                macAt = i + 4;
            }
            i += len;
        }
        if (res == null || macAt < 0) return xmlError(403);
        byte[] given = Arrays.copyOfRange(p, macAt, macAt + 16);
        Arrays.fill(p, macAt, macAt + 16, (byte) 0);
        if (!MessageDigest.isEqual(given, mac(s.kAut, p)) || !MessageDigest.isEqual(res, s.xres)) {
            return xmlError(403);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Object[] {s.imsi, System.currentTimeMillis() + TOKEN_VALIDITY_S * 1000});
        return document(s.imsi, token, token, r.param("service_name"));
    }

    /** The final answer: the new token (if any), and the service's state when one was asked. */
    private StubServer.Resp document(String imsi, String newToken, String token, String service) {
        StringBuilder sb = new StringBuilder();
        Sim sim = sims.get(imsi);
        if (service != null) {
            Map<String, String> line = server.findLine("imsi", imsi);
            boolean entitled = line != null && line.get("mdn") != null && !line.get("mdn").startsWith("000000");
            sb.append("<characteristic type=\"VERS\">").append(parm("version", Integer.toString(sim.version)))
                    .append(parm("validity", Long.toString(SERVICE_VALIDITY_S))).append("</characteristic>");
            sb.append("<characteristic type=\"APPLICATION\">").append(parm("AppID", service))
                    .append(parm("Status", entitled ? "0" : "1"))
                    .append(parm("AddrStatus", sim.address != null ? "1" : "0"))
                    .append(parm("TC_Status", sim.termsAccepted ? "1" : "0"))
                    .append(parm("AddrUpdate_URL", entitled ? server.url() + ADDRESS_PATH : ""))
                    .append(parm("AddrUpdate_POST_Data", entitled ? "token=" + token : ""))
                    .append("</characteristic>");
        }
        if (newToken != null) {
            sb.append("<characteristic type=\"TOKEN\">").append(parm("token", newToken))
                    .append(parm("validity", Long.toString(TOKEN_VALIDITY_S))).append("</characteristic>");
        }
        return new StubServer.Resp(200, "text/xml", doc(sb.toString()));
    }

    /** The address and terms page: GET shows the form, POST stores the address for the token's SIM. */
    StubServer.Resp address(StubServer.Req r) {
        Object[] t = r.param("token") == null ? null : tokens.get(r.param("token"));
        if (t == null || System.currentTimeMillis() >= (Long) t[1]) return page(401, "Failure", "Unknown token");
        Sim sim = sims.get((String) t[0]);
        if ("GET".equals(r.method)) {
            return page(200, "Address", "<form method=\"post\"><input type=\"hidden\" name=\"token\" value=\""
                    + esc(r.param("token")) + "\"/><input name=\"street\"/><input name=\"city\"/>"
                    + "<input name=\"state\"/><input name=\"zip\"/><input type=\"checkbox\" name=\"tc\" value=\"accept\"/>"
                    + "<button>Save</button></form>");
        }
        String street = r.param("street"), city = r.param("city"), state = r.param("state"), zip = r.param("zip");
        if (street == null || city == null || state == null || zip == null || !"accept".equals(r.param("tc"))) {
            return page(400, "Failure", "Address and terms are required");
        }
        synchronized (sim) {
            sim.address = street + ", " + city + ", " + state + " " + zip;
            sim.termsAccepted = true;
            sim.version++;
        }
        return page(200, "Success", "<script>WiFiCallingWebViewController.phoneServicesAccountStatusChanged();</script>");
    }

    /** "0" + IMSI + "@realm" (the permanent AKA identity) gives the IMSI. */
    private static String imsiOf(String identity) {
        int at = identity.indexOf('@');
        if (!identity.startsWith("0") || at < 2) return null;
        return identity.substring(1, at);
    }

    /** K_aut of RFC 4187: MK = SHA1(Identity|IK|CK), expanded by the FIPS 186-2 PRF; bytes 16..31. */
    static byte[] kAut(String identity, byte[] ik, byte[] ck) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(identity.getBytes(StandardCharsets.UTF_8));
            md.update(ik);
            md.update(ck);
            BigInteger xkey = new BigInteger(1, md.digest());
            BigInteger mod = BigInteger.ONE.shiftLeft(160);
            byte[] out = new byte[160];
            for (int i = 0; i < 8; i++) {
                byte[] x = xkey.toByteArray();
                byte[] block = new byte[20];
                int n = Math.min(20, x.length);
                System.arraycopy(x, x.length - n, block, 20 - n, n);
                byte[] w = g(block);
                System.arraycopy(w, 0, out, i * 20, 20);
                xkey = xkey.add(BigInteger.ONE).add(new BigInteger(1, w)).mod(mod);
            }
            return Arrays.copyOfRange(out, 16, 32);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The FIPS 186-2 G function: one SHA-1 compression of the zero-padded block, no length padding. */
    private static byte[] g(byte[] c) {
        int[] h = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
        int[] w = new int[80];
        byte[] block = Arrays.copyOf(c, 64);
        for (int i = 0; i < 16; i++) w[i] = ByteBuffer.wrap(block, i * 4, 4).getInt();
        for (int i = 16; i < 80; i++) w[i] = Integer.rotateLeft(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
        int a = h[0], b = h[1], cc = h[2], d = h[3], e = h[4];
        for (int i = 0; i < 80; i++) {
            int f, k;
            if (i < 20) { f = (b & cc) | (~b & d); k = 0x5A827999; }
            else if (i < 40) { f = b ^ cc ^ d; k = 0x6ED9EBA1; }
            else if (i < 60) { f = (b & cc) | (b & d) | (cc & d); k = 0x8F1BBCDC; }
            else { f = b ^ cc ^ d; k = 0xCA62C1D6; }
            int t = Integer.rotateLeft(a, 5) + f + e + k + w[i];
            e = d; d = cc; cc = Integer.rotateLeft(b, 30); b = a; a = t;
        }
        return ByteBuffer.allocate(20).putInt(h[0] + a).putInt(h[1] + b).putInt(h[2] + cc)
                .putInt(h[3] + d).putInt(h[4] + e).array();
    }

    private static byte[] mac(byte[] kAut, byte[] packet) {
        return Arrays.copyOf(StubServer.hmac("HmacSHA1", kAut, packet), 16);
    }

    private static String cookie(String header, String name) {
        if (header == null) return "";
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return "";
    }

    private static StubServer.Resp xmlError(int status) {
        return new StubServer.Resp(status, "text/xml", doc(""));
    }

    private static StubServer.Resp page(int status, String title, String body) {
        return new StubServer.Resp(status, "text/html", "<html><head><title>" + title + "</title></head><body>"
                + body + "</body></html>");
    }

    private static String doc(String characteristics) {
        return "<?xml version=\"1.0\"?><wap-provisioningdoc version=\"1.1\">" + characteristics + "</wap-provisioningdoc>";
    }

    private static String parm(String name, String value) {
        return "<parm name=\"" + esc(name) + "\" value=\"" + esc(value) + "\"/>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
