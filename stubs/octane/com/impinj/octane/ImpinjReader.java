/*
 * STAND-IN for the reader SDK's ImpinjReader (the SDK is not served by any registry). Only the
 * members the connector calls. connect(host) opens the reader stand-in's LLRP port (5084) on that
 * host and reads its features and status, which it answers in java.util.Properties form; a reader
 * whose RFID interface is not llrp refuses.
 */
package com.impinj.octane;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

public class ImpinjReader {

    public static final int LLRP_PORT = 5084;

    private Properties answer;

    public void connect(String host) throws IOException {
        Properties read = new Properties();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, LLRP_PORT), 5000);
            socket.setSoTimeout(5000);
            try (InputStream in = socket.getInputStream()) {
                read.load(in);
            }
        }
        if (!"llrp".equals(read.getProperty("rfidInterface"))) {
            throw new IOException("Reader " + host + " does not accept LLRP connections");
        }
        answer = read;
    }

    public boolean isConnected() {
        return answer != null;
    }

    public void disconnect() {
        answer = null;
    }

    public FeatureSet queryFeatureSet() throws IOException {
        return new FeatureSet(connected());
    }

    public Status queryStatus() throws IOException {
        return new Status(connected());
    }

    private Properties connected() throws IOException {
        if (answer == null) {
            throw new IOException("Reader is not connected");
        }
        return answer;
    }
}
