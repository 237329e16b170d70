/*
 * Exercises the LanHost plugin end to end: AndroidHost posts each call into the bridge as the page
 * does, delivers the service intents it causes and returns the reply JSON the page would get.
 * Tests check status, start, stop and an address change against the real host child process, the
 * "tortelix_lan_host" preferences and the files directory. The @After hook ends any host child
 * left running and clears Robolectric's killed-process record, so the next test finds port 4173
 * free.
 */
package com.tortelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LanHostPluginTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The same store the plugin records host_address in, so tests can read and overwrite the
     * recorded address directly.
     */
    private final SharedPreferences preferences = context.getSharedPreferences("tortelix_lan_host", Context.MODE_PRIVATE);

    @After
    public void endHost() {
        // Runs after each test, even a failing one, so no host outlives its test.
        AndroidHost.endKilledProcess();
    }

    @Test
    public void anotherServerOnTheHostPortIsNotTakenForTheHost() throws Exception {
        // Binds the host port before the plugin runs, so the plugin finds something already
        // answering on 4173.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 4173), 0);
        server.createContext("/api/health", exchange -> {
            // This body differs from the exact one AndroidHost.hostAnswers accepts from the real
            // host, so status must not count this server as the host.
            final byte[] body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            assertFalse(new AndroidHost().call("status").getJSONObject("data").getBoolean("running"));
        } finally {
            // Stopping in finally frees port 4173 even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void startHostsOnTheHotspotAddress() throws Exception {
        final AndroidHost host = new AndroidHost();
        final JSONObject started = host.call("start").getJSONObject("data");
        assertTrue(started.getBoolean("running"));
        assertEquals("192.168.43.1", started.getString("ip"));
        assertEquals("http://192.168.43.1:4173", started.getString("setupUrl"));
        assertEquals("https://192.168.43.1:4174", started.getString("shareUrl"));
        assertEquals("http://192.168.43.1:4173/tortelix-local-game.crt", started.getString("certificateUrl"));
        assertTrue(host.call("status").getJSONObject("data").getBoolean("running"));
    }

    @Test
    public void startWithoutWifiOrHotspotRejects() throws Exception {
        // Taking wlan0 down leaves the phone with neither a Wi-Fi nor a hotspot address; finally
        // brings it back up for later tests.
        setHotspot("down");
        try {
            final JSONObject reply = new AndroidHost().call("start");
            assertFalse(reply.getBoolean("success"));
            assertEquals("Connect this phone to Wi-Fi or enable its hotspot before hosting.",
                reply.getJSONObject("error").getString("message"));
        } finally {
            setHotspot("up");
        }
    }

    @Test
    public void hostRecordedUnderAnotherAddressIsRestartedOnStart() throws Exception {
        final AndroidHost host = new AndroidHost();
        host.call("start");
        // Pid of the host child before the address change, compared after the restart.
        final long firstHost = hostProcess();
        // commit writes synchronously, so the following status call already sees an address that
        // differs from the current one.
        preferences.edit().putString("host_address", "10.0.0.7").commit();
        final JSONObject changed = host.call("status").getJSONObject("data");
        assertTrue(changed.getBoolean("networkChanged"));
        assertEquals("10.0.0.7", changed.getString("ip"));
        final JSONObject restarted = host.call("start").getJSONObject("data");
        // A different child pid shows the first host was ended and a new one started, not reused.
        assertNotEquals(firstHost, hostProcess());
        assertFalse(restarted.getBoolean("networkChanged"));
        assertEquals("192.168.43.1", restarted.getString("ip"));
        assertEquals("192.168.43.1", preferences.getString("host_address", null));
    }

    @Test
    public void stopEndsTheHostAndForgetsItsAddress() throws Exception {
        final AndroidHost host = new AndroidHost();
        final File dataDirectory = new File(context.getFilesDir(), "tortelix-host-data");
        host.call("start");
        assertTrue(dataDirectory.isDirectory());
        assertTrue(preferences.contains("host_address"));
        // After stop, the host must refuse its health probe, its data directory must be gone and
        // host_address removed.
        assertFalse(host.call("stop").getJSONObject("data").getBoolean("running"));
        assertFalse(AndroidHost.hostAnswers());
        assertFalse(dataDirectory.exists());
        assertFalse(preferences.contains("host_address"));
    }

    private static long hostProcess() {
        // Takes the first child of this JVM as the host; get throws if no child process is
        // running.
        return ProcessHandle.current().children().findFirst().get().pid();
    }

    private static void setHotspot(final String state) throws Exception {
        // waitFor blocks until ip exits, and the assertion fails unless it exits with 0.
        assertEquals(0, new ProcessBuilder("ip", "link", "set", "wlan0", state).start().waitFor());
    }
}
