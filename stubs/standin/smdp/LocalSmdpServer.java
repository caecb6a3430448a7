// Stand-in for an SM-DP+ server (GSMA SGP.22 ES9+, the eSIM profile server that the LPA downloads from): a small
// HTTPS server on this machine that runs initiateAuthentication, authenticateClient, getBoundProfilePackage,
// handleNotification and cancelSession as the LPA's net.es9 classes send them. It keeps one session per
// transactionId, checks what the eUICC returns against it, signs with its own key and certificate, and builds the
// Bound Profile Package from the profile data a run hands it (in plain form: no session-key encryption).
// Point the LPA at it with the activation code "1$" + address() + "$" + matchingId, and trust its certificate
// through the trust store that trustStore() writes (javax.net.ssl.trustStore).
package standin.smdp;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LocalSmdpServer {
    private static final String PATH = "/gsma/rsp2/es9plus/";
    private static final char[] PASSWORD = "smdp-local".toCharArray();
    private static final int SEGMENT = 1020;

    private final HttpsServer server;
    private final File dir;
    private final PrivateKey key;
    private final X509Certificate certificate;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final Map<String, Profile> profiles = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<byte[]> notifications = Collections.synchronizedList(new ArrayList<>());

    private static class Profile {
        String iccid;
        String name;
        byte[] data;
    }

    private static class Session {
        byte[] serverChallenge;
        Profile profile;
    }

    /** Starts on 127.0.0.1 at a free port, with a new EC key and a certificate for "localhost". */
    public static LocalSmdpServer start() throws Exception {
        return new LocalSmdpServer();
    }

    private LocalSmdpServer() throws Exception {
        dir = Files.createTempDirectory("smdp").toFile();
        File keyStoreFile = new File(dir, "smdp.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "smdp", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost,ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        key = (PrivateKey) keyStore.getKey("smdp", PASSWORD);
        certificate = (X509Certificate) keyStore.getCertificate("smdp");

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, random);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** host:port to put in an activation code */
    public String address() {
        return "localhost:" + server.getAddress().getPort();
    }

    /** A trust store (PKCS12, password "smdp-local") that holds this server's certificate. */
    public File trustStore() throws Exception {
        File file = new File(dir, "trust.p12");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("smdp", certificate);
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, PASSWORD);
        }
        return file;
    }

    /**
     * Offers a profile for download under a matching ID.
     *
     * @param data the profile package (its profile elements), sent in the BPP's 86 segments
     */
    public void addProfile(String matchingId, String iccid, String name, byte[] data) {
        Profile profile = new Profile();
        profile.iccid = iccid;
        profile.name = name;
        profile.data = data;
        profiles.put(matchingId, profile);
    }

    /** The notifications received through handleNotification, as sent. */
    public List<byte[]> notifications() {
        return new ArrayList<>(notifications);
    }

    public void stop() {
        server.stop(0);
        for (File file : dir.listFiles()) {
            file.delete();
        }
        dir.delete();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String function = exchange.getRequestURI().getPath().substring(PATH.length());
            String protocol = exchange.getRequestHeaders().getFirst("X-Admin-Protocol");
            if (!"POST".equals(exchange.getRequestMethod()) || protocol == null || !protocol.startsWith("gsma/rsp/v2")) {
                send(exchange, 400, null);
                return;
            }
            JsonObject request = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                    JsonObject.class);
            JsonObject response;
            switch (function) {
                case "initiateAuthentication":
                    response = initiateAuthentication(request);
                    break;
                case "authenticateClient":
                    response = authenticateClient(request);
                    break;
                case "getBoundProfilePackage":
                    response = getBoundProfilePackage(request);
                    break;
                case "handleNotification":
                    notifications.add(decode(request, "pendingNotification"));
                    send(exchange, 204, null);
                    return;
                case "cancelSession":
                    // The eUICC's signed cancelSessionResponse is not read, and even an unknown
                    // transactionId gets Executed-Success, where an SM-DP+ verifies the signature
                    // and refuses sessions it does not know.
                    sessions.remove(request.get("transactionId").getAsString());
                    response = status("Executed-Success", null, null, null);
                    break;
                default:
                    send(exchange, 404, null);
                    return;
            }
            send(exchange, 200, response);
        } catch (Exception e) {
            send(exchange, 200, status("Failed", "8.1", "1.2", e.toString()));
        }
    }

    private JsonObject initiateAuthentication(JsonObject request) throws Exception {
        if (!address().equals(request.get("smdpAddress").getAsString())) {
            return status("Failed", "8.8.1", "3.8", "not this SM-DP+'s address");
        }
        byte[] euiccChallenge = decode(request, "euiccChallenge");
        // euiccInfo1 (BF20): the CI key to use is the first one the eUICC can sign with (euiccCiPKIdListForSigning)
        byte[] ciForSigning = element(decode(request, "euiccInfo1"), 0xAA);
        if (euiccChallenge.length != 16 || ciForSigning == null || value(ciForSigning).length == 0) {
            return status("Failed", "8.8.2", "3.1", "no challenge or no CI key");
        }
        Session session = new Session();
        session.serverChallenge = randomBytes(16);
        String transactionId = hex(randomBytes(16));
        sessions.put(transactionId, session);

        byte[] serverSigned1 = tlv(0x30, concat(tlv(0x80, unhex(transactionId)), tlv(0x81, euiccChallenge),
                tlv(0x83, address().getBytes(StandardCharsets.UTF_8)), tlv(0x84, session.serverChallenge)));
        JsonObject response = status("Executed-Success", null, null, null);
        response.addProperty("transactionId", transactionId);
        response.addProperty("serverSigned1", base64(serverSigned1));
        response.addProperty("serverSignature1", base64(tlv(0x5F37, sign(serverSigned1))));
        response.addProperty("euiccCiPKIdToBeUsed", base64(firstChild(ciForSigning)));
        // This is the self-signed localhost certificate keytool made, so it does not chain to the
        // CI key sent in euiccCiPKIdToBeUsed, as an SM-DP+'s CERT.DPauth does.
        response.addProperty("serverCertificate", base64(certificate.getEncoded()));
        return response;
    }

    private JsonObject authenticateClient(JsonObject request) throws Exception {
        String transactionId = request.get("transactionId").getAsString();
        Session session = sessions.get(transactionId);
        if (session == null) {
            return status("Failed", "8.10.1", "3.9", "unknown transactionId");
        }
        // AuthenticateServerResponse (BF38) -> authenticateResponseOk (A0) -> euiccSigned1 (30)
        byte[] ok = element(decode(request, "authenticateServerResponse"), 0xA0);
        byte[] euiccSigned1 = ok == null ? null : element(ok, 0x30);
        if (euiccSigned1 == null) {
            return status("Failed", "8.1", "6.1", "authenticateServer failed on the eUICC");
        }
        // Only the transactionId and serverChallenge are compared; euiccSignature1 and the eUICC
        // and EUM certificates in authenticateResponseOk are not verified, where an SM-DP+ checks
        // them against the CI before going on.
        if (!transactionId.equals(hex(child(euiccSigned1, 0x80)))
                || !Arrays.equals(session.serverChallenge, child(euiccSigned1, 0x84))) {
            return status("Failed", "8.1", "6.1", "euiccSigned1 does not match the session");
        }
        // ctxParams1 (A0) -> matchingId (80)
        byte[] ctxParams1 = element(euiccSigned1, 0xA0);
        byte[] matchingId = ctxParams1 == null ? null : child(ctxParams1, 0x80);
        session.profile = matchingId == null ? null : profiles.get(new String(matchingId, StandardCharsets.UTF_8));
        if (session.profile == null) {
            sessions.remove(transactionId);
            return status("Failed", "8.2.6", "3.8", "matchingId refused");
        }
        byte[] smdpSigned2 = tlv(0x30, concat(tlv(0x80, unhex(transactionId)), tlv(0x01, new byte[]{0})));
        byte[] euiccSignature1 = element(ok, 0x5F37);
        JsonObject response = status("Executed-Success", null, null, null);
        response.addProperty("transactionId", transactionId);
        response.addProperty("profileMetadata", base64(metadata(session.profile)));
        response.addProperty("smdpSigned2", base64(smdpSigned2));
        response.addProperty("smdpSignature2", base64(tlv(0x5F37, sign(concat(smdpSigned2, euiccSignature1)))));
        // The same certificate and key as serverCertificate, where an SM-DP+ signs smdpSigned2
        // with a separate CERT.DPpb.
        response.addProperty("smdpCertificate", base64(certificate.getEncoded()));
        return response;
    }

    private JsonObject getBoundProfilePackage(JsonObject request) throws Exception {
        String transactionId = request.get("transactionId").getAsString();
        Session session = sessions.get(transactionId);
        if (session == null || session.profile == null) {
            return status("Failed", "8.10.1", "3.9", "unknown transactionId");
        }
        // PrepareDownloadResponse (BF21) -> downloadResponseOk (A0) -> euiccSigned2 (30)
        byte[] ok = element(decode(request, "prepareDownloadResponse"), 0xA0);
        byte[] euiccSigned2 = ok == null ? null : element(ok, 0x30);
        if (euiccSigned2 == null || !transactionId.equals(hex(child(euiccSigned2, 0x80)))
                || child(euiccSigned2, 0x5F49) == null) {
            return status("Failed", "8.2", "3.8", "prepareDownload failed on the eUICC");
        }
        // euiccSignature2 is not verified, and the private half of this one-time key is dropped:
        // no key agreement with the eUICC's euiccOtpk takes place, so no session keys exist for
        // the package.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        ECPublicKey otpk = (ECPublicKey) generator.generateKeyPair().getPublic();
        byte[] smdpOtpk = concat(new byte[]{4}, unsigned32(otpk.getW().getAffineX().toByteArray()),
                unsigned32(otpk.getW().getAffineY().toByteArray()));
        byte[] secureChannelBody = concat(tlv(0x82, new byte[]{1}), tlv(0x80, unhex(transactionId)),
                tlv(0xA6, concat(tlv(0x80, new byte[]{(byte) 0x88}), tlv(0x81, new byte[]{0x10}),
                        tlv(0x84, new byte[]{1}))), tlv(0x5F49, smdpOtpk));
        byte[] initialiseSecureChannel = tlv(0xBF23, concat(secureChannelBody,
                tlv(0x5F37, sign(concat(secureChannelBody, element(ok, 0x5F37))))));

        ByteArrayOutputStream segments = new ByteArrayOutputStream();
        byte[] data = session.profile.data;
        for (int offset = 0; offset < data.length; offset += SEGMENT) {
            segments.write(tlv(0x86, Arrays.copyOfRange(data, offset, Math.min(data.length, offset + SEGMENT))));
        }
        // The 87, 88 and 86 values are written bare, without the encryption and MAC that a real
        // Bound Profile Package carries under the session keys, and no A2 replaceSessionKeys part
        // is added.
        byte[] bpp = tlv(0xBF36, concat(initialiseSecureChannel,
                tlv(0xA0, tlv(0x87, tlv(0xBF24, new byte[0]))),
                tlv(0xA1, tlv(0x88, metadata(session.profile))),
                tlv(0xA3, segments.toByteArray())));
        JsonObject response = status("Executed-Success", null, null, null);
        response.addProperty("transactionId", transactionId);
        response.addProperty("boundProfilePackage", base64(bpp));
        return response;
    }

    /** StoreMetadataRequest (BF25): ICCID (swapped-nibble BCD, padded with F) and profile name */
    private static byte[] metadata(Profile profile) {
        StringBuilder padded = new StringBuilder(profile.iccid);
        while (padded.length() < 20) {
            padded.append('F');
        }
        byte[] iccid = unhex(padded.toString());
        for (int i = 0; i < iccid.length; i++) {
            iccid[i] = (byte) (((iccid[i] & 0x0F) << 4) | ((iccid[i] >> 4) & 0x0F));
        }
        return tlv(0xBF25, concat(tlv(0x5A, iccid), tlv(0x92, profile.name.getBytes(StandardCharsets.UTF_8))));
    }

    private JsonObject status(String status, String subjectCode, String reasonCode, String message) {
        JsonObject executionStatus = new JsonObject();
        executionStatus.addProperty("status", status);
        if (subjectCode != null) {
            JsonObject codeData = new JsonObject();
            codeData.addProperty("subjectCode", subjectCode);
            codeData.addProperty("reasonCode", reasonCode);
            codeData.addProperty("message", message);
            executionStatus.add("statusCodeData", codeData);
        }
        JsonObject header = new JsonObject();
        header.add("functionExecutionStatus", executionStatus);
        JsonObject response = new JsonObject();
        response.add("header", header);
        return response;
    }

    private static void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        exchange.getResponseHeaders().set("X-Admin-Protocol", "gsma/rsp/v2.2.0");
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    /** SGP.22 signatures are the raw r and s values (64 bytes for P-256). */
    private byte[] sign(byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    private byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] decode(JsonObject request, String name) {
        return Base64.getDecoder().decode(request.get(name).getAsString());
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    // --- a minimal BER-TLV reader and writer, enough for the elements above ---

    private static byte[] tlv(int tag, byte[] value) {
        byte[] tagBytes = tag > 0xFF ? new byte[]{(byte) (tag >> 8), (byte) tag} : new byte[]{(byte) tag};
        byte[] length;
        if (value.length < 0x80) {
            length = new byte[]{(byte) value.length};
        } else if (value.length <= 0xFF) {
            length = new byte[]{(byte) 0x81, (byte) value.length};
        } else {
            length = new byte[]{(byte) 0x82, (byte) (value.length >> 8), (byte) value.length};
        }
        return concat(tagBytes, length, value);
    }

    /** The value of the first child with the tag inside a constructed element, or null. */
    private static byte[] child(byte[] element, int tag) {
        byte[] whole = element(element, tag);
        return whole == null ? null : value(whole);
    }

    private static byte[] value(byte[] element) {
        int[] head = head(element, 0);
        return Arrays.copyOfRange(element, head[1], head[1] + head[2]);
    }

    /** The whole first child (tag, length, value) with the tag inside a constructed element, or null. */
    private static byte[] element(byte[] element, int tag) {
        int[] outer = head(element, 0);
        int offset = outer[1];
        int end = outer[1] + outer[2];
        while (offset < end) {
            int[] head = head(element, offset);
            int next = head[1] + head[2];
            if (head[0] == tag) {
                return Arrays.copyOfRange(element, offset, next);
            }
            offset = next;
        }
        return null;
    }

    /** The first child of a constructed element. */
    private static byte[] firstChild(byte[] element) {
        int offset = head(element, 0)[1];
        int[] head = head(element, offset);
        return Arrays.copyOfRange(element, offset, head[1] + head[2]);
    }

    /** {tag, offset of the value, length of the value} of the element at offset */
    private static int[] head(byte[] bytes, int offset) {
        int tag = bytes[offset++] & 0xFF;
        if ((tag & 0x1F) == 0x1F) {
            int next;
            do {
                next = bytes[offset++] & 0xFF;
                tag = (tag << 8) | next;
            } while ((next & 0x80) != 0);
        }
        int length = bytes[offset++] & 0xFF;
        if ((length & 0x80) != 0) {
            int count = length & 0x7F;
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (bytes[offset++] & 0xFF);
            }
        }
        return new int[]{tag, offset, length};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] unsigned32(byte[] value) {
        byte[] out = new byte[32];
        int length = Math.min(32, value.length);
        System.arraycopy(value, value.length - length, out, 32 - length, length);
        return out;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
