/*
 * Launches MainActivity through AndroidHost and checks that its bridge registers LanHost and that
 * a status call made as the page does succeeds, reporting ports 4173 and 4174 and a loopback local
 * URL.
 */
package com.tortelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchBringsUpTheBridgeWithLanHost() {
        assertNotNull(new AndroidHost().activity().getBridge().getPlugin("LanHost"));
    }

    @Test
    public void statusFromThePageResolvesTheHostAddresses() throws Exception {
        final JSONObject reply = new AndroidHost().call("status");
        // The full reply is the failure message, so a rejected call shows its error.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        final JSONObject status = reply.getJSONObject("data");
        assertTrue(status.getBoolean("supported"));
        assertEquals(4173, status.getInt("port"));
        assertEquals(4174, status.getInt("securePort"));
        assertEquals("http://127.0.0.1:4173", status.getString("localUrl"));
    }
}
