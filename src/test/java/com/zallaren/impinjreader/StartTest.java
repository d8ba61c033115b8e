package com.zallaren.impinjreader;

import static com.zallaren.impinjreader.ConnectorRig.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zallaren.impinjreader.app.Application;
import com.zallaren.impinjreader.utils.LogEncryptor;

import java.nio.file.Files;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartTest {

    @BeforeAll
    static void start() throws Exception {
        startWithoutSettings();
    }

    @Test
    void startCreatesTheStoreInstallsTheServiceAndEndsWithoutSettings() throws Exception {

        ResultSet tables = Application.getPersistenceManager().executeQuery(
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN (?, ?, ?)",
                new Object[] {"THINGS_TABLE", "IMPINJ_READER_GATEWAY_DETAILS_TABLE", "IMPINJ_READER_DEVICE_CRED_TABLE"});
        assertTrue(tables.next());
        // All three table names must be present, so the count is 3.
        assertEquals(3, tables.getInt(1));

        String calls = Files.readString(RUN.resolve("stand-ins.log"));
        assertTrue(calls.contains("sudo tee /etc/systemd/system/impinjrfidreader.service"), calls);
        assertTrue(calls.contains("systemctl daemon-reload"), calls);
        assertTrue(calls.contains("systemctl enable impinjrfidreader.service"), calls);
        assertTrue(calls.contains("systemctl start impinjrfidreader.service"), calls);
        assertTrue(Files.readString(RUN.resolve("impinjrfidreader.service")).contains("SureMDMimpinj.jar"));

        waitForLogLine("the log line", line -> line.endsWith("ERROR Config file is not present"));
        // The error must not appear as plain text in connector.log.
        assertFalse(Files.readString(RUN.resolve("data/connector.log")).contains("Config file"));
    }

    @Test
    void logEncryptionSplitsLongTextAndLeavesEmptyTextAlone() throws Exception {
        // 300 characters in runs of 126, 126 and 48, expected to come back as three "::"-separated
        // parts that decrypt to the same text.
        String text = "x".repeat(126) + "y".repeat(126) + "z".repeat(48);
        String encrypted = LogEncryptor.encryptLog(text);
        assertEquals(3, encrypted.split("::").length);
        assertEquals(text, decrypt(encrypted));
        assertEquals("short line", decrypt(LogEncryptor.encryptLog("short line")));
        // Blank text comes back unchanged, and null as null.
        assertEquals(" ", LogEncryptor.encryptLog(" "));
        assertNull(LogEncryptor.encryptLog(null));
    }
}
