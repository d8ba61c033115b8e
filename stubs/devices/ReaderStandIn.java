/*
 * STAND-IN for an RFID reader (a device, not rebuilt). It serves the reader's REST API over HTTPS
 * on <address>:443 with Basic auth root/<password>, from its own state: a PUT changes what a later
 * GET returns, a reboot restarts its up time, an uploaded certificate is listed, and an uploaded
 * firmware image (whose first line names its version) becomes the primary firmware. While its RFID
 * interface is llrp it also answers the reader SDK stand-in on port 5084 with its features and
 * status. Every request is printed.
 *
 * Run: java -cp <test classpath> standins.ReaderStandIn <address> <password> <serial> <llrp|rest>
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReaderStandIn {

    private static final String API = "/api/v1";

    private final String address;
    private final String password;
    private final Map<String, JSONObject> state = new HashMap<>();
    private final JSONArray certificates = new JSONArray();
    private Instant bootedAt = Instant.now();
    private Duration clockOffset = Duration.ZERO;
    private int reboots;
    private HttpsServer https;
    private ServerSocket llrp;

    public static void main(String[] args) throws Exception {
        start(args[0], 443, args[1], args[2], args[3]);
    }

    public static ReaderStandIn start(String address, int port, String password, String serial, String rfidInterface) throws Exception {
        ReaderStandIn reader = new ReaderStandIn(address, password, serial, rfidInterface);
        reader.https = StandInTls.server(address, port);
        reader.https.createContext("/", reader::handle);
        reader.https.start();
        // A real LLRP endpoint speaks the binary LLRP message protocol; this socket instead writes
        // one Java Properties text block per connection and then closes it.
        reader.llrp = new ServerSocket(5084, 10, InetAddress.getByName(address));
        Thread llrpThread = new Thread(reader::serveLlrp, "llrp " + address);
        llrpThread.setDaemon(true);
        llrpThread.start();
        System.out.println("Reader stand-in " + serial + " (" + rfidInterface + ") on " + address + ":" + port);
        return reader;
    }

    private ReaderStandIn(String address, String password, String serial, String rfidInterface) {
        this.address = address;
        this.password = password;
        String mac = String.format("16:00:00:%02x:%02x:%02x", serial.hashCode() & 0xff, (serial.hashCode() >> 8) & 0xff, (serial.hashCode() >> 16) & 0xff);
        state.put("/system", new JSONObject().put("serialNumber", serial).put("productModel", "R700"));
        state.put("/system/hostname", new JSONObject().put("hostname", "reader-" + serial));
        state.put("/system/rfid/interface", new JSONObject().put("rfidInterface", rfidInterface));
        state.put("/system/antenna-hub", new JSONObject().put("status", "disabled"));
        state.put("/system/power", new JSONObject().put("powerSource", "poe").put("allocatedPowerMilliwatts", 12950));
        state.put("/system/image", new JSONObject().put("primaryFirmware", "8.0.0"));
        state.put("/system/temperature", new JSONObject().put("systemTemperature", 41));
        state.put("/status", new JSONObject().put("status", "idle"));
        state.put("/device/gpos", new JSONObject().put("gpoConfigurations", new JSONArray("[{\"gpo\":1},{\"gpo\":2},{\"gpo\":3}]")));
        state.put("/device/gpis", new JSONObject().put("gpiConfigurations", new JSONArray("[{\"gpi\":1},{\"gpi\":2}]")));
        state.put("/system/network/interfaces", new JSONObject().put("list", new JSONArray().put(new JSONObject()
                .put("interfaceId", 1).put("hardwareAddress", mac)
                .put("networkAddress", new JSONArray().put(new JSONObject().put("protocol", "ipv4").put("address", address))))));
    }

    public void stop() throws Exception {
        https.stop(0);
        llrp.close();
    }

    public synchronized JSONObject get(String path) {
        if (path.equals("/system/time")) {
            return new JSONObject().put("systemTime", Instant.now().plus(clockOffset).toString())
                    .put("upTime", Duration.between(bootedAt, Instant.now()).getSeconds());
        }
        if (path.equals("/status")) {
            return new JSONObject(state.get(path).toString()).put("reboots", reboots);
        }
        return state.get(path);
    }

    public synchronized JSONArray getCertificates() {
        return certificates;
    }

    private synchronized void handle(HttpExchange exchange) {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            System.out.println("Reader " + address + ": " + method + " " + path + " " + new String(body, StandardCharsets.UTF_8).trim());
            String expected = "Basic " + Base64.getEncoder().encodeToString(("root:" + password).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "");
                return;
            }
            if (!path.startsWith(API)) {
                answer(exchange, 404, "");
                return;
            }
            path = path.substring(API.length());
            if (method.equals("GET") && path.equals("/system/network/interfaces")) {
                answer(exchange, 200, state.get(path).getJSONArray("list").toString());
            } else if (method.equals("GET") && path.equals("/system/certificates/cap/certs")) {
                answer(exchange, 200, certificates.toString());
            } else if (method.equals("GET") && get(path) != null) {
                answer(exchange, 200, get(path).toString());
            } else if (method.equals("PUT") && path.equals("/system/time")) {
                clockOffset = Duration.between(Instant.now(), Instant.parse(new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("systemTime")));
                answer(exchange, 204, "");
            } else if (method.equals("PUT") && state.containsKey(path)) {
                JSONObject update = new JSONObject(new String(body, StandardCharsets.UTF_8));
                for (String key : update.keySet()) {
                    state.get(path).put(key, update.get(key));
                }
                answer(exchange, 204, "");
            } else if (method.equals("POST") && path.equals("/system/reboot")) {
                // A real reboot takes the reader offline for a while; here it only counts the
                // reboot and restarts the up time, and the reader keeps answering throughout.
                reboots++;
                bootedAt = Instant.now();
                answer(exchange, 202, "");
            } else if (method.equals("POST") && path.equals("/system/certificates/cap/certs") && body.length > 0) {
                certificates.put(new JSONObject().put("id", certificates.length() + 1).put("size", body.length));
                answer(exchange, 201, "");
            } else if (method.equals("POST") && path.equals("/system/image/upgrade") && body.length > 0) {
                // The body is read as text, and its first line is taken as the version and made
                // primary at once, with no check or install of an actual firmware image.
                String version = new String(body, StandardCharsets.UTF_8).split("\\R", 2)[0].trim();
                state.get("/system/image").put("primaryFirmware", version);
                answer(exchange, 202, "");
            } else {
                answer(exchange, 404, "");
            }
        } catch (Exception e) {
            System.out.println("Reader " + address + ": " + e);
        }
    }

    private static void answer(HttpExchange exchange, int code, String body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        StandInTls.answer(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers each LLRP connection with the reader's features and status, or its RFID interface alone when that is not llrp. */
    private void serveLlrp() {
        while (!llrp.isClosed()) {
            try (Socket client = llrp.accept(); OutputStream out = client.getOutputStream()) {
                Properties answer = new Properties();
                synchronized (this) {
                    String rfidInterface = state.get("/system/rfid/interface").getString("rfidInterface");
                    answer.setProperty("rfidInterface", rfidInterface);
                    if (rfidInterface.equals("llrp")) {
                        answer.setProperty("serialNumber", state.get("/system").getString("serialNumber"));
                        answer.setProperty("modelName", state.get("/system").getString("productModel"));
                        answer.setProperty("modelNumber", state.get("/system").getString("productModel").replaceAll("\\D", ""));
                        answer.setProperty("firmwareVersion", state.get("/system/image").getString("primaryFirmware"));
                        answer.setProperty("temperature", String.valueOf(state.get("/system/temperature").getInt("systemTemperature")));
                        answer.setProperty("gpiCount", String.valueOf(state.get("/device/gpis").getJSONArray("gpiConfigurations").length()));
                        answer.setProperty("gpoCount", String.valueOf(state.get("/device/gpos").getJSONArray("gpoConfigurations").length()));
                        answer.setProperty("antennaCount", "4");
                        answer.setProperty("connected", "true");
                        answer.setProperty("singulating", String.valueOf(state.get("/status").getString("status").equals("running")));
                        answer.setProperty("fastIdAvailable", "true");
                        answer.setProperty("filteringAvailable", "true");
                        answer.setProperty("tagAccessAvailable", "true");
                    }
                }
                answer.store(out, null);
            } catch (Exception e) {
                if (!llrp.isClosed()) {
                    System.out.println("Reader " + address + " LLRP: " + e);
                }
            }
        }
    }
}
