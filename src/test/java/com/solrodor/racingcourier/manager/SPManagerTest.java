/*
 * Exercises SPManager's stored token and server sign, and checks which base URL
 * AppConfig.ServiceConfig builds for each sign. The second test points the server at host and port
 * system properties, then switches the sign to the custom server and back, so the order of its
 * setServerSign calls matters. The @After method clears those properties so later tests do not
 * inherit them.
 */
package com.solrodor.racingcourier.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.json.OToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stored token and the server sign read back through the app's SPManager, and the sign
 * choosing the server AppConfig builds URLs for.
 */
@RunWith(RobolectricTestRunner.class)
public class SPManagerTest {

    @Test
    public void storedTokenReadsBackAndAClearedOneIsGone() {
        SPManager sp = SPManager.getInstance();
        sp.setAccessToken(new OToken("access-1", "refresh-1", 7200, 1519864200000L));

        // Every field of the stored token, including the boxed expires_in and token_update_time,
        // must read back unchanged.
        OToken token = sp.getAccessToken();
        assertEquals("access-1", token.access_token);
        assertEquals("refresh-1", token.refresh_token);
        assertEquals(Integer.valueOf(7200), token.expires_in);
        assertEquals(Long.valueOf(1519864200000L), token.token_update_time);

        // Storing null clears the token, so a later read gives null rather than the old value.
        sp.setAccessToken(null);
        assertNull(sp.getAccessToken());
    }

    @Test
    public void serverSignReadsBackAndPicksTheServer() {
        System.setProperty("racingcourier.server.host", "backend.test");
        System.setProperty("racingcourier.server.port", "8181");
        SPManager sp = SPManager.getInstance();
        // The sign reads as 4 here, and that server's URL is built from the two properties set
        // just above.
        assertEquals(4, sp.getServerSignAutoMatch());
        assertEquals("http://backend.test:8181/drivers/me", AppConfig.ServiceConfig.getServicePath("/drivers/me"));

        sp.setServerSign(5);
        sp.setCustomServer("custom.test:9000", "mqtt.custom.test", 8884);
        assertEquals(5, sp.getServerSignAutoMatch());
        // Sign 5 uses the custom host saved above, and the first argument a/b is URL-encoded to
        // a%2Fb, so it stays one path segment.
        assertEquals("http://custom.test:9000/trips/a%2Fb/ratings/from_driver",
                AppConfig.ServiceConfig.getParameterizedServicePath("/trips/%1$s/ratings/%2$s", "a/b", "from_driver"));

        sp.setServerSign(2);
        assertEquals(2, sp.getServerSignAutoMatch());
        // Sign 2 also builds on the property host and port, so it gives the same URL as sign 4.
        assertEquals("http://backend.test:8181/drivers/me", AppConfig.ServiceConfig.getServicePath("/drivers/me"));

        // A sign outside 1 to 5 reads as the release server.
        sp.setServerSign(7);
        assertEquals(4, sp.getServerSignAutoMatch());
    }

    @After
    public void clearServerSetting() {
        System.clearProperty("racingcourier.server.host");
        System.clearProperty("racingcourier.server.port");
    }
}
