/*
 * Stand-in for the clinic's portal server, which can't be had here. It serves the app's protocol
 * (register, getAlerts, getConfig, getHelp, deregister) over HTTPS on this machine's port 443 for
 * the three host names that stubs/hosts points here, from the patients in stubs/portal-data.json.
 * Registrations live in memory; an authentication code is "emailed" by printing it on the console.
 * Its key is the file that the JVM trusts (javax.net.ssl.trustStore), made by build/resources.sh.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PortalStandIn {

    private static PortalStandIn running;

    private final JSONObject data;
    /** deviceId to its registration. */
    private final Map<String, Registration> devices = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final class Registration {
        final JSONObject patient;
        final String code;

        Registration(JSONObject patient, String code) {
            this.patient = patient;
            this.code = code;
        }
    }

    private PortalStandIn(JSONObject data) {
        this.data = data;
    }

    /** Starts the stand-in once for this JVM; later calls find it running. */
    public static synchronized void start() throws Exception {
        if (running != null) {
            return;
        }
        PortalStandIn portal = new PortalStandIn(new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs", "portal-data.json")), StandardCharsets.UTF_8)));

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            key.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(key, password);
        // Conscrypt, the TLS of the Robolectric host: the JDK's own fails to start beside it.
        SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", portal::handle);
        server.start();
        running = portal;
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String reply;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            switch (exchange.getRequestURI().getPath()) {
                case "/ezapi/register": reply = register(query); break;
                case "/api/getAlerts": reply = alerts(query); break;
                case "/api/getConfig": reply = config(); break;
                case "/api/getHelp": reply = data.getString("help"); break;
                case "/api/deregister": reply = deregister(query); break;
                default: reply = error("00404", "Unknown request.");
            }
        } catch (Exception e) {
            reply = error("00500", String.valueOf(e.getMessage()));
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String error(String code, String message) {
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("errorCode", code);
        reply.put("errorMessage", message);
        return new JSONObject(reply).toString();
    }

    private String register(Map<String, String> query) throws Exception {
        String lastName = query.getOrDefault("lastName", "").trim();
        String healthCard = query.getOrDefault("healthCard", "").trim();
        String birth = query.getOrDefault("dateofBirth", "").trim();
        if (lastName.isEmpty() || healthCard.isEmpty() || birth.isEmpty()) {
            return error("00101", "Please enter your last name, health card number and date of birth.");
        }
        DateTimeFormatter format = DateTimeFormatter.ofPattern("y-M-d");
        JSONArray patients = data.getJSONArray("patients");
        for (int i = 0; i < patients.length(); i++) {
            JSONObject patient = patients.getJSONObject(i);
            if (patient.getString("healthCard").equals(healthCard)
                    && patient.getString("lastName").equalsIgnoreCase(lastName)
                    && LocalDate.parse(patient.getString("dateofBirth"), format)
                            .equals(LocalDate.parse(birth, format))) {
                String device = query.get("deviceId");
                Registration known = devices.get(device);
                if (known != null && known.patient == patient) {
                    return error("00300", "This device is already registered. Enter the code that was emailed to you.");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                devices.put(device, new Registration(patient, code));
                String email = patient.getString("email");
                System.out.println("[portal stand-in] email to " + email
                        + ": Your CATC Connect authentication code is " + code);
                return new JSONObject().put("errorCode", "00000")
                        .put("errorMessage", "An authentication code has been emailed to " + email + ".")
                        .put("email", email).toString();
            }
        }
        return error("00102", "No patient matches the details entered.");
    }

    /** The device's registration, when the code sent is the one it was given. */
    private Registration authenticated(Map<String, String> query) {
        Registration registration = devices.get(query.get("deviceId"));
        return registration != null && registration.code.equals(query.get("securityToken"))
                ? registration : null;
    }

    private String alerts(Map<String, String> query) throws Exception {
        Registration registration = authenticated(query);
        if (registration == null) {
            return error("00400", "The authentication code is not valid for this device.");
        }
        JSONObject reply = new JSONObject().put("errorCode", "00000");
        String[] lists = {"appointments", "sample", "doses", "notices"};
        for (int i = 0; i < lists.length; i++) {
            JSONArray items = registration.patient.getJSONArray(lists[i]);
            reply.put(lists[i], items.length() > 0 ? items
                    : new JSONArray().put(new JSONObject().put("errorCode", "0020" + i)));
        }
        return reply.toString();
    }

    private String config() throws Exception {
        return new JSONObject().put("errorCode", "00000")
                .put("configuration", new JSONArray().put(data.getJSONObject("configuration")).toString())
                .toString();
    }

    private String deregister(Map<String, String> query) throws Exception {
        if (authenticated(query) == null) {
            return error("00400", "The authentication code is not valid for this device.");
        }
        devices.remove(query.get("deviceId"));
        return error("00000", "This device has been deregistered.");
    }
}
