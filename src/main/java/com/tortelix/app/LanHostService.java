/*
 * Foreground service that copies the bundled Node.js project out of the app assets and runs it on
 * a dedicated thread through a native entry point, holding a partial wake lock and a
 * high-performance Wi-Fi lock meanwhile. A start intent puts the service in the foreground with a
 * notification, takes the locks and launches the thread once. When the Node run returns or fails,
 * that thread stops the service and drops the locks. A stop intent, sent by the plugin or by the
 * notification action, releases everything and then kills the process, which also ends the
 * embedded runtime.
 */
package com.tortelix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class LanHostService extends Service {
    /**
     * Any intent that is not a stop, including a null one after a restart, is handled as a start.
     */
    static final String ACTION_START = "com.tortelix.app.action.START_LAN_HOST";
    static final String ACTION_STOP = "com.tortelix.app.action.STOP_LAN_HOST";
    /**
     * Asset folder copied out and the folder it lands in under the files directory; the data
     * directory is passed to the script and is deleted by the plugin on stop.
     */
    static final String PROJECT_ASSET = "nodejs-project";
    static final String PROJECT_DIRECTORY = "nodejs-project";
    static final String DATA_DIRECTORY = "tortelix-host-data";
    private static final String CHANNEL_ID = "tortelix_lan_host";
    private static final String TAG = "TorteLixHost";
    private static final int NOTIFICATION_ID = 4173;

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Assigned once and never cleared, so repeated start intents to the same service instance
     * never launch a second runtime.
     */
    private Thread nodeThread;

    static {
        // Both native libraries load when the class is first used; startNodeWithArguments is
        // resolved against them.
        System.loadLibrary("node");
        System.loadLibrary("tortelix-node");
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On Android 8 and later the channel must exist before startForeground can post to it.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopHostProcess();
            // The system will not recreate the service after it stops or its process dies.
            return START_NOT_STICKY;
        }
        // Goes foreground on every start, which the plugin's startForegroundService call requires
        // to happen promptly.
        startForeground(NOTIFICATION_ID, buildNotification());
        acquireLocks();
        if (nodeThread == null) {
            nodeThread = new Thread(this::runNodeHost, "TorteLix-Node");
            nodeThread.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only frees the locks; the Node thread keeps running until the process ends.
        releaseLocks();
        super.onDestroy();
    }

	    /**
	     * Runs on the Node thread and blocks inside the native call for as long as the server
	     * runs. The arguments follow a command-line layout: a program name, then the script path
	     * and the data directory. Any failure, including errors while copying assets, is logged
	     * rather than rethrown, and in every case the service then stops itself and frees its
	     * locks.
	     */
	    private void runNodeHost() {
	        try {
	            final File projectDirectory = prepareProjectFiles();
	            final File dataDirectory = new File(getFilesDir(), DATA_DIRECTORY);
	            // Checks existence first so an existing directory is not taken for a failed
	            // mkdirs.
	            if (!dataDirectory.exists() && !dataDirectory.mkdirs()) {
	                throw new IOException("Could not create the LAN host data directory.");
	            }
	            final File script = new File(projectDirectory, "android-host.js");
	            final String[] arguments = {
	                "node",
	                script.getAbsolutePath(),
	                dataDirectory.getAbsolutePath(),
	            };
	            final int exitCode = startNodeWithArguments(arguments);
	            Log.i(TAG, "Embedded Node.js host exited with code " + exitCode);
	        } catch (final Throwable error) {
	            Log.e(TAG, "Could not start the embedded LAN host.", error);
	        } finally {
	            stopSelf();
	            releaseLocks();
	        }
	    }

	    /**
	     * Re-extracts the project only when the version name or last update time differs from the
	     * stamp in .host-build, so normal starts reuse the files and any update replaces them;
	     * e.g. reinstalling the same versionName still changes lastUpdateTime and forces a copy.
	     * The stamp is written last, so a copy that failed part way leaves no matching stamp and
	     * is redone next start.
	     */
	    private File prepareProjectFiles() throws Exception {
	        final File targetDirectory = new File(getFilesDir(), PROJECT_DIRECTORY);
	        final File versionFile = new File(targetDirectory, ".host-build");
	        final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        final String installedVersion = packageInfo.versionName + ":" + packageInfo.lastUpdateTime;
	        final String previousVersion = versionFile.exists() ? readTextFile(versionFile) : "";
	        if (!installedVersion.equals(previousVersion)) {
	            // Clears the old tree first so files dropped from the assets do not linger.
	            deleteRecursively(targetDirectory);
	            copyAssetDirectory(getAssets(), PROJECT_ASSET, targetDirectory);
	            try (FileOutputStream output = new FileOutputStream(versionFile)) {
	                output.write(installedVersion.getBytes(StandardCharsets.UTF_8));
	            }
	        }
	        return targetDirectory;
	    }

	    /**
	     * Reads up to the file's length, stopping early at end of stream, and decodes only the
	     * bytes actually read.
	     */
	    private String readTextFile(final File file) throws IOException {
	        try (FileInputStream input = new FileInputStream(file)) {
	            final byte[] bytes = new byte[(int) file.length()];
	            int offset = 0;
	            while (offset < bytes.length) {
	                final int read = input.read(bytes, offset, bytes.length - offset);
	                if (read == -1) break;
	                offset += read;
	            }
	            return new String(bytes, 0, offset, StandardCharsets.UTF_8);
	        }
	    }

	    /**
	     * AssetManager.list returns children for a folder and an empty array for a file, so a path
	     * with children is recursed into as a folder and any other path is streamed as a file.
	     */
	    private void copyAssetDirectory(
        final AssetManager assetManager,
        final String assetPath,
        final File targetPath
    ) throws IOException {
        final String[] children = assetManager.list(assetPath);
        if (children != null && children.length > 0) {
            if (!targetPath.exists() && !targetPath.mkdirs()) {
                throw new IOException("Could not create " + targetPath);
            }
            for (final String child : children) {
                copyAssetDirectory(
                    assetManager,
                    assetPath + "/" + child,
                    new File(targetPath, child)
                );
            }
            return;
        }

        // Covers a file whose parent was not created by the folder branch above, such as a
        // top-level file path.
        final File parent = targetPath.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Could not create " + parent);
        }
        try (
            InputStream input = assetManager.open(assetPath);
            FileOutputStream output = new FileOutputStream(targetPath)
        ) {
            final byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
    }

    /**
     * Creates and acquires a lock only when none is held, so repeated start intents do not stack
     * acquisitions; the wake lock has no timeout and stays until releaseLocks.
     */
    private void acquireLocks() {
        if (wakeLock == null || !wakeLock.isHeld()) {
            final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TorteLix::LanHost");
            wakeLock.acquire();
        }

        if (wifiLock == null || !wifiLock.isHeld()) {
            // The Wi-Fi service is fetched from the application context rather than the service
            // context.
            final WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TorteLix::LanHost");
            wifiLock.acquire();
        }
    }

    /**
     * The isHeld checks let stopHostProcess, onDestroy and the Node thread's finally block each
     * call this without releasing twice.
     */
    private void releaseLocks() {
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    private void createNotificationChannel() {
        // Channels only exist from Android 8, so older versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        final NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "LAN game hosting",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Keeps a TorteLix game available to players on your local network.");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Tapping the notification reopens MainActivity, and its Stop hosting action sends ACTION_STOP
     * to this service; immutable pending intents are required on newer Android versions.
     */
    private Notification buildNotification() {
        final PendingIntent openApp = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        final PendingIntent stopHosting = PendingIntent.getService(
            this,
            1,
            new Intent(this, LanHostService.class).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("TorteLix is hosting")
            .setContentText("Friends on this Wi-Fi or hotspot can join your game.")
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(0, "Stop hosting", stopHosting)
            .build();
    }

    private void stopHostProcess() {
        // Release the locks and the foreground service before killing the process.
        releaseLocks();
        // Passing true also removes the notification.
        stopForeground(true);
        stopSelf();
        // The kill runs on its own thread after a 120 ms pause, letting onStartCommand return
        // first.
        new Thread(
            () -> {
                try {
                    Thread.sleep(120);
                } catch (final InterruptedException error) {
                    // An interrupted pause still goes on to the kill.
                    Thread.currentThread().interrupt();
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            },
            "TorteLix-Host-Stop"
        ).start();
    }

    /**
     * Deletes children before the folder, since a non-empty folder cannot be deleted; a null or
     * missing path is a no-op, and failures are only logged.
     */
    static void deleteRecursively(final File path) {
        if (path == null || !path.exists()) return;
        final File[] children = path.listFiles();
        if (children != null) {
            for (final File child : children) deleteRecursively(child);
        }
        if (!path.delete()) Log.w(TAG, "Could not delete " + path);
    }

    /**
     * Provided by the native library; takes command-line style arguments and returns the Node exit
     * code once the runtime ends.
     */
    static native int startNodeWithArguments(final String[] arguments);
}
