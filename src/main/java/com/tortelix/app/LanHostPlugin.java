/*
 * Exposes status, start and stop calls to the web layer to manage a local-network game host that
 * runs in a separate foreground service. Each call is queued on one background thread, so calls
 * run one at a time and their blocking waits stay off the calling thread. Whether the host is up
 * is judged only by probing its health endpoint on the loopback HTTP port, never by service state.
 * The address the host was started on is kept in shared preferences, so later status calls can
 * report it and flag when the phone's current address has moved away from it.
 */
package com.tortelix.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "LanHost")
public final class LanHostPlugin extends Plugin {
	/**
	 * Preference file and key for the address the host was last started on; stop removes the key
	 * rather than storing an empty value.
	 */
	private static final String PREFERENCES = "tortelix_lan_host";
	private static final String HOST_ADDRESS = "host_address";
    /**
     * The HTTP port serves the health probe, setup page and certificate download; the HTTPS port
     * only appears in the share URL returned to the web layer.
     */
    private static final int HTTP_PORT = 4173;
    private static final int HTTPS_PORT = 4174;

    /**
     * One worker thread serialises every call, so a start and a stop never poll the host at the
     * same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void status(final PluginCall call) {
        // Probes once and reports the result; nothing is started, stopped or saved.
        executor.execute(() -> call.resolve(statusPayload(isHealthy())));
    }

    @PluginMethod
    public void start(final PluginCall call) {
        executor.execute(() -> {
	            // Fails early when no private IPv4 address is found, since other devices would
	            // have nothing to connect to.
	            final String currentAddress = localIpv4Address();
	            if (currentAddress == null) {
	                call.reject("Connect this phone to Wi-Fi or enable its hotspot before hosting.");
	                return;
	            }
	            final String hostedAddress = savedHostAddress();
	            if (isHealthy() && hostedAddress != null && !currentAddress.equals(hostedAddress)) {
	                requestHostStop();
	                waitUntilStopped(5000);
	            }
	            // Starts the service only when nothing healthy answers, so a start on an unchanged
	            // network just reports the existing host.
	            if (!isHealthy()) {
                final Context context = getContext();
                final Intent serviceIntent = new Intent(context, LanHostService.class)
                    .setAction(LanHostService.ACTION_START);
                ContextCompat.startForegroundService(context, serviceIntent);
                // Polls every 250 ms until the host answers or 30 s have passed; each probe can
                // add its own timeouts on top of the sleep.
                final long deadline = System.currentTimeMillis() + 30000;
                while (System.currentTimeMillis() < deadline && !isHealthy()) {
                    try {
                        Thread.sleep(250);
                    } catch (final InterruptedException error) {
                        // Restores the interrupt flag, e.g. set by shutdownNow on destroy, and
                        // rejects instead of waiting out the deadline.
                        Thread.currentThread().interrupt();
                        call.reject("LAN hosting was interrupted.");
                        return;
	                    }
	                }
	            }
	            // Re-checks after the wait, so a host that came up after the last probe still
	            // succeeds and one that never did is rejected.
	            if (!isHealthy()) {
	                call.reject("The Android LAN host did not start. Reopen TorteLix and try again.");
	                return;
	            }
	            // Saved only after the host is confirmed healthy, so this call reports the current
	            // address with networkChanged false.
	            saveHostAddress(currentAddress);
	            call.resolve(statusPayload(true));
	        });
	    }

    @PluginMethod
    public void stop(final PluginCall call) {
        executor.execute(() -> {
            // Deletion waits until the health endpoint stops answering or 5 s have passed; a
            // timeout is not reported and the directory is deleted anyway.
            requestHostStop();
            waitUntilStopped(5000);
            LanHostService.deleteRecursively(new File(getContext().getFilesDir(), LanHostService.DATA_DIRECTORY));
	            // Clearing the saved address makes later payloads fall back to the current
	            // address.
	            saveHostAddress(null);
	            call.resolve(statusPayload(false));
        });
	    }

    @Override
    protected void handleOnDestroy() {
        // Interrupts any start or stop still polling; start then rejects, and stop ends its wait
        // early and carries on.
        executor.shutdownNow();
        super.handleOnDestroy();
    }

	    private JSObject statusPayload(final boolean running) {
	        final String currentAddress = localIpv4Address();
	        final String hostedAddress = savedHostAddress();
	        final boolean networkChanged = running
	            && hostedAddress != null
	            && !hostedAddress.equals(currentAddress);
	        final String address = running && hostedAddress != null ? hostedAddress : currentAddress;
	        final JSObject payload = new JSObject();
	        payload.put("supported", true);
	        payload.put("running", running);
	        payload.put("networkChanged", networkChanged);
	        payload.put("ip", address == null ? "" : address);
	        payload.put("port", HTTP_PORT);
	        payload.put("securePort", HTTPS_PORT);
	        payload.put("localUrl", "http://127.0.0.1:" + HTTP_PORT);
	        payload.put("setupUrl", address == null ? "" : "http://" + address + ":" + HTTP_PORT);
	        payload.put("shareUrl", address == null ? "" : "https://" + address + ":" + HTTPS_PORT);
	        payload.put("certificateUrl", address == null ? "" : "http://" + address + ":" + HTTP_PORT + "/tortelix-local-game.crt");
	        return payload;
	    }

    /**
     * Healthy only when the loopback endpoint returns 200 and its body contains both markers; any
     * connection error, timeout or other status counts as not running. The 500 ms timeouts keep
     * each probe short, since start and stop call it in loops.
     */
    private boolean isHealthy() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://127.0.0.1:" + HTTP_PORT + "/api/health").openConnection();
            connection.setConnectTimeout(500);
            connection.setReadTimeout(500);
            connection.setUseCaches(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            try (
                final InputStream input = connection.getInputStream();
                final ByteArrayOutputStream output = new ByteArrayOutputStream();
            ) {
                final byte[] buffer = new byte[512];
                // Keeps at most 2000 bytes; e.g. with 1800 bytes kept and a 512-byte read, only
                // 200 are written and the loop ends.
                while (output.size() < 2000) {
                    final int read = input.read(buffer);
                    if (read == -1) break;
                    output.write(buffer, 0, Math.min(read, 2000 - output.size()));
                }
                // Plain substring checks on the raw text, so the markers must appear exactly as
                // written, with no spaces around the colons.
                final String body = output.toString(StandardCharsets.UTF_8.name());
                return body.contains("\"ok\":true") && body.contains("\"app\":\"ludoroam\"");
            }
        } catch (final IOException ignored) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sent with startService, not as a foreground start; the service answers this action by
     * stopping and then killing its own process.
     */
    private void requestHostStop() {
	        final Intent stopIntent = new Intent(getContext(), LanHostService.class)
	            .setAction(LanHostService.ACTION_STOP);
	        getContext().startService(stopIntent);
	    }

	    /**
	     * Polls every 150 ms until the probe fails or the timeout passes, returning silently
	     * either way, so callers cannot tell a stopped host from a timeout.
	     */
	    private void waitUntilStopped(final long timeoutMilliseconds) {
	        final long deadline = System.currentTimeMillis() + timeoutMilliseconds;
	        while (System.currentTimeMillis() < deadline && isHealthy()) {
	            try {
	                Thread.sleep(150);
	            } catch (final InterruptedException error) {
	                Thread.currentThread().interrupt();
	                return;
	            }
	        }
	    }

	    private String savedHostAddress() {
	        final String value = getContext()
	            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
	            .getString(HOST_ADDRESS, null);
	        // An empty stored string is treated the same as no saved address.
	        return value == null || value.isEmpty() ? null : value;
	    }

	    private void saveHostAddress(final String address) {
	        final SharedPreferences.Editor editor = getContext()
	            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
	            .edit();
	        if (address == null) {
	            editor.remove(HOST_ADDRESS);
	        } else {
	            editor.putString(HOST_ADDRESS, address);
	        }
	        // apply writes to disk in the background, but the next read in this process already
	        // sees the new value.
	        editor.apply();
	    }

	    private String localIpv4Address() {
	        try {
	            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
	            if (interfaces == null) return null;
	            String fallback = null;
	            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
	                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
	                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!(address instanceof Inet4Address) || address.isLoopbackAddress()) continue;
                    final String candidate = address.getHostAddress();
                    if (!isPrivateAddress(candidate)) continue;
                    final String name = networkInterface.getName().toLowerCase();
                    if (name.startsWith("wlan") || name.startsWith("swlan") || name.startsWith("ap")) {
                        return candidate;
                    }
                    if (fallback == null) fallback = candidate;
                }
            }
            return fallback;
        } catch (final Exception ignored) {
            return null;
        }
	    }

    private boolean isPrivateAddress(final String address) {
	    if (address.startsWith("10.") || address.startsWith("192.168.")) return true;
	        if (!address.startsWith("172.")) return false;
	        final String[] parts = address.split("\\.");
	        if (parts.length != 4) return false;
	        try {
            final int secondOctet = Integer.parseInt(parts[1]);
            return secondOctet >= 16 && secondOctet <= 31;
        } catch (final NumberFormatException ignored) {
            return false;
        }
    }
}
