/*
 * Round-trips MQTT payloads through BZip2Utils and JsonManager. The first test compresses a status
 * wrapper's JSON and checks the stream header and the decoded fields, the second decompresses a
 * TRIP_PAY message and reads the same text as two wrapper types, and the third expects decompress
 * to refuse plain JSON.
 */
package com.solrodor.racingcourier.manager;

import static org.junit.Assert.assertEquals;

import com.solrodor.racingcourier.json.wrapper.MCourierStatusWrapper;
import com.solrodor.racingcourier.json.wrapper.MPayResultWrapper;
import com.solrodor.racingcourier.json.wrapper.MTripWrapper;
import com.solrodor.racingcourier.utility.BZip2Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/**
 * MQTT payloads are bzip2-compressed JSON both ways: built as MessageManager publishes them and
 * read back as MessageManager and MessageService receive them.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageManagerPayloadTest {

    @Test
    public void publishedStatusIsAWholeBzip2StreamOfTheJson() throws Exception {
        String content = JsonManager.createJsonString(new MCourierStatusWrapper("driver-1"));
        byte[] payload = BZip2Utils.compress(content.getBytes());

        // A complete bzip2 stream starts with the ASCII magic BZh, so this shows the payload is a
        // whole stream and not bare compressed blocks.
        assertEquals("BZh", new String(payload, 0, 3, "US-ASCII"));
        MCourierStatusWrapper back = JsonManager.getObject(new String(BZip2Utils.decompress(payload)), MCourierStatusWrapper.class);
        assertEquals(MCourierStatusWrapper.VehicleStatusType.VEHICLE_ONLINE, back.type);
        assertEquals("driver-1", back.driver.uuid);
    }

    @Test
    public void tripPayWithAMessageParsesAsBothWrappers() throws Exception {
        byte[] payload = BZip2Utils.compress(("{\"type\":\"TRIP_PAY\",\"message\":{\"content\":\"未支付\"},"
                + "\"trips\":[],\"request\":{\"uuid\":\"r-1\"}}").getBytes("UTF-8"));
        String json = new String(BZip2Utils.decompress(payload), "UTF-8");

        // The same decoded text is read twice, once for its type through MTripWrapper and once for
        // the message and request through MPayResultWrapper, so one payload must satisfy both
        // shapes.
        assertEquals(MTripWrapper.TripTypes.TRIP_PAY, JsonManager.getObject(json, MTripWrapper.class).type);
        MPayResultWrapper pay = JsonManager.getObject(json, MPayResultWrapper.class);
        assertEquals("未支付", pay.message.content);
        assertEquals("r-1", pay.request.uuid);
    }

    @Test(expected = IOException.class)
    public void aPayloadThatIsNoBzip2StreamIsRefused() throws Exception {
        // Uncompressed JSON lacks the bzip2 header, so decompress throws IOException instead of
        // returning bytes.
        BZip2Utils.decompress("{\"type\":\"TRIP_SYNC\"}".getBytes("UTF-8"));
    }
}
