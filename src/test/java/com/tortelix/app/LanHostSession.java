package com.tortelix.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: runs MainActivity and, in the web page's place, calls LanHost status, start,
 * status and stop through the bridge, printing each reply. Run by `mvn test -Dtest=LanHostSession`.
 */
@RunWith(RobolectricTestRunner.class)
public class LanHostSession {
    @Test
    public void run() throws Exception {
        final AndroidHost host = new AndroidHost();
        for (final String method : new String[] {"status", "start", "status", "stop"}) {
            System.out.println("LanHost." + method + " -> " + host.call(method));
        }
    }
}
