/*
 * Drives LanHostService directly through Robolectric's ServiceController instead of the bridge,
 * checking its foreground notification, wake and Wi-Fi locks, the copy of the Node project into
 * the files directory, and the notification's stop action. startHost creates the service with
 * ACTION_START, runs its start command with start id 1, then polls for up to 20 seconds until the
 * host serves its health probe, so every later assertion sees a running host. The @After hook ends
 * the host child process.
 */
package com.tortelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Process;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LanHostServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    @After
    public void endHost() {
        AndroidHost.endKilledProcess();
    }

    private ServiceController<LanHostService> startHost() throws InterruptedException {
        final ServiceController<LanHostService> controller = Robolectric
            .buildService(LanHostService.class, new Intent(context, LanHostService.class).setAction(LanHostService.ACTION_START))
            .create()
            .startCommand(0, 1);
        AndroidHost.await(AndroidHost::hostAnswers);
        return controller;
    }

    @Test
    public void startRunsTheHostInTheForeground() throws Exception {
        startHost();
        // Index 0 throws if the service posted no notification.
        final Notification notification = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("TorteLix is hosting", shadowOf(notification).getContentTitle());
        assertEquals("Friends on this Wi-Fi or hotspot can join your game.", shadowOf(notification).getContentText());
        assertEquals("Stop hosting", notification.actions[0].title);
        assertEquals(MainActivity.class.getName(),
            shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Hosting must hold both a wake lock and exactly one Wi-Fi lock; the stop test checks both
        // are released.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        assertTrue(new File(context.getFilesDir(), "nodejs-project/.host-build").isFile());
        assertTrue(new File(context.getFilesDir(), "nodejs-project/android-host.js").isFile());
    }

    @Test
    public void projectIsCopiedAgainOnlyWhenTheInstalledVersionChanges() throws Exception {
        // extra.txt is not part of the copied project, so it survives only while the project is
        // left in place.
        final File project = new File(context.getFilesDir(), "nodejs-project");
        final File extra = new File(project, "extra.txt");
        startHost();
        // Each startHost needs port 4173 free, so the previous host child is ended first.
        AndroidHost.endKilledProcess();
        assertTrue(extra.createNewFile());
        startHost();
        assertTrue(extra.exists());
        AndroidHost.endKilledProcess();
        // Writes a build stamp the test expects not to match the installed one, so the next start
        // copies the project again and extra.txt disappears.
        Files.writeString(new File(project, ".host-build").toPath(), "0.9:0");
        startHost();
        assertFalse(extra.exists());
    }

    @Test
    public void stopHostingFromTheNotificationEndsTheHostProcess() throws Exception {
        final ServiceController<LanHostService> controller = startHost();
        // Captured before stopping, since the thread must be looked up while it still runs; get
        // throws if none is named TorteLix-Node.
        final Thread nodeThread = Thread.getAllStackTraces().keySet().stream()
            .filter(thread -> thread.getName().equals("TorteLix-Node")).findFirst().get();
        final Notification notification = notifications.getActiveNotifications()[0].getNotification();
        // Delivers the saved intent of the notification's first action, as a tap on "Stop hosting"
        // would, with start id 2.
        controller.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        assertEquals(0, notifications.getActiveNotifications().length);
        // Robolectric records the service's kill of its own process instead of performing it, so
        // the test waits until that kill is recorded.
        AndroidHost.await(() -> ShadowProcess.wasKilled(Process.myPid()));
        // Ends the host child and clears the record; only then can the Node thread finish.
        AndroidHost.endKilledProcess();
        nodeThread.join(10000);
        assertFalse(nodeThread.isAlive());
        assertFalse(AndroidHost.hostAnswers());
    }
}
