/*
 * Feeds MessageProcessor raw JSON strings for thing M1 or M2 under customer c3, then checks the
 * model in Application.readerThings and the store. Each bad rename runs before the good one, so
 * the name still being "before" shows none of them changed state, and the good one shows the model
 * is the live object. A secret password adds an unknown thing only when it is not empty.
 */
package com.zallaren.impinjreader;

import static com.zallaren.impinjreader.ConnectorRig.startWithoutSettings;
import static org.junit.jupiter.api.Assertions.*;

import com.zallaren.impinjreader.app.Application;
import com.zallaren.impinjreader.model.ReaderInfo;
import com.zallaren.impinjreader.mqtt.MessageProcessor;
import com.zallaren.impinjreader.utils.ReaderApiUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Messages that are malformed or incomplete change nothing; a secret password for a new thing adds it. */
class MessageRulesTest {

    @BeforeAll
    static void start() throws Exception {
        startWithoutSettings();
    }

    @Test
    void malformedOrIncompleteMessagesChangeNothing() {
        ReaderInfo model = new ReaderInfo("M1");
        model.setDeviceName("before");
        Application.readerThings.put(ReaderApiUtils.buildCombinedId("M1", "c3"), model);
        String rename = "{\"subTopic\":\"nameChange\",\"data\":{\"thingId\":\"M1\",\"nameChangeJobPayload\":{\"deviceName\":\"after\"}}}";

        // The first 40 characters cut the JSON off mid-object, so it cannot parse.
        assertFalse(ReaderApiUtils.validateMessage(rename.substring(0, 40)));
        MessageProcessor.processMessage(rename.substring(0, 40), "M1", "c3", true);
        // Then a message without data, one without thingId and one whose name is a single space;
        // none may rename.
        MessageProcessor.processMessage("{\"subTopic\":\"nameChange\"}", "M1", "c3", true);
        MessageProcessor.processMessage(rename.replace("\"thingId\":\"M1\",", ""), "M1", "c3", true);
        MessageProcessor.processMessage(rename.replace("after", " "), "M1", "c3", true);
        assertEquals("before", model.getDeviceName());

        MessageProcessor.processMessage(rename, "M1", "c3", true);
        assertEquals("after", model.getDeviceName());
    }

    @Test
    void secretPasswordForAnUnknownThingAddsIt() {
        MessageProcessor.processMessage("{\"subTopic\":\"secretPassword\",\"data\":{\"thingId\":\"M2\",\"secretPassword\":\"\"}}", "M2", "c3", true);
        assertFalse(Application.getDeviceRepository().isDeviceExist("M2", "c3"));
        MessageProcessor.processMessage("{\"subTopic\":\"secretPassword\",\"data\":{\"thingId\":\"M2\",\"secretPassword\":\"k\"}}", "M2", "c3", true);
        assertTrue(Application.getDeviceRepository().isDeviceExist("M2", "c3"));
    }
}
