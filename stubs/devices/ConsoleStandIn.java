/*
 * STAND-IN for the device-management console (a server that commands other machines, not
 * rebuilt). Over HTTPS on <address>:<port> it answers:
 *   POST /deviceservices.ashx      gateway validation of {"customerId","gatewayPassword"}: INVALID
 *                                  REQUEST, GATEWAY DISABLED, INVALID PASSWORD or VALID, from its
 *                                  settings
 *   GET  /mqttgateway/brokerurl    the broker address from its settings
 *   GET  /files/<name>             a file from its files folder (certificates, firmware images)
 *   POST /publish?topic=<topic>    publishes the body to the broker, e.g. a command on
 *                                  CONNECTORTODEVICE/<thing>/<customer> or broadcast/<customer>
 * and prints every message the connector sends on DEVICETOCONNECTOR.
 *
 * Run: java -cp <test classpath> standins.ConsoleStandIn <console.properties>
 * Settings: address, port, customerId, gatewayPassword, gatewayDisabled, brokerHost, brokerPort, files
 */
package standins;

import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ConsoleStandIn {

    private final Properties settings;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpsServer https;
    private Mqtt5Client mqtt;

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        start(settings);
    }

    public static ConsoleStandIn start(Properties settings) throws Exception {
        ConsoleStandIn console = new ConsoleStandIn(settings);
        console.mqtt = Mqtt5Client.builder().identifier("console-stand-in-" + settings.getProperty("address"))
                .serverHost(settings.getProperty("brokerHost"))
                .serverPort(Integer.parseInt(settings.getProperty("brokerPort", "1883"))).build();
        console.mqtt.toBlocking().connect();
        console.mqtt.toAsync().subscribeWith().topicFilter("DEVICETOCONNECTOR").callback(publish -> {
            String message = new String(publish.getPayloadAsBytes(), StandardCharsets.UTF_8);
            console.received.add(message);
            System.out.println("Console received on DEVICETOCONNECTOR: " + message);
        }).send().get();
        console.https = StandInTls.server(settings.getProperty("address"), Integer.parseInt(settings.getProperty("port")));
        console.https.createContext("/", console::handle);
        console.https.start();
        System.out.println("Console stand-in on " + settings.getProperty("address") + ":" + settings.getProperty("port"));
        return console;
    }

    private ConsoleStandIn(Properties settings) {
        this.settings = settings;
    }

    /** The messages received on DEVICETOCONNECTOR so far. */
    public List<String> getReceived() {
        return received;
    }

    public void publish(String topic, String message) {
        mqtt.toBlocking().publishWith().topic(topic).payload(message.getBytes(StandardCharsets.UTF_8)).send();
        System.out.println("Console published on " + topic + ": " + message);
    }

    public void stop() {
        https.stop(0);
        mqtt.toBlocking().disconnect();
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("Console: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            if (path.equals("/deviceservices.ashx")) {
                StandInTls.answer(exchange, 200, validate(body).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/mqttgateway/brokerurl")) {
                StandInTls.answer(exchange, 200, settings.getProperty("brokerHost").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                Path file = Path.of(settings.getProperty("files", "."), Path.of(path.substring(7)).getFileName().toString());
                boolean found = Files.isRegularFile(file);
                StandInTls.answer(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
            } else if (path.equals("/publish") && exchange.getRequestURI().getQuery() != null) {
                publish(URLDecoder.decode(exchange.getRequestURI().getQuery().replaceFirst("^topic=", ""), StandardCharsets.UTF_8), body);
                StandInTls.answer(exchange, 200, new byte[0]);
            } else {
                StandInTls.answer(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            System.out.println("Console: " + e);
        }
    }

    private String validate(String body) {
        try {
            JSONObject request = new JSONObject(body);
            if (!settings.getProperty("customerId").equals(request.getString("customerId"))) {
                return "INVALID REQUEST";
            }
            if (Boolean.parseBoolean(settings.getProperty("gatewayDisabled"))) {
                return "GATEWAY DISABLED";
            }
            return settings.getProperty("gatewayPassword").equals(request.getString("gatewayPassword")) ? "VALID" : "INVALID PASSWORD";
        } catch (Exception e) {
            return "INVALID REQUEST";
        }
    }
}
