package com.tortelix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does under Robolectric what the phone and the web page do around the app: delivers the
 * service intents that Robolectric only records to LanHostService, ends the host when the
 * service kills its process, and calls LanHost through the bridge as Capacitor's JS does.
 */
final class AndroidHost {
    private final MainActivity activity;
    private ServiceController<LanHostService> service;
    private int startId;
    private int callbackId;

    AndroidHost() {
        final PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    MainActivity activity() {
        return activity;
    }

    /** Sends a LanHost call the way the page does and waits for the reply that the bridge hands back. */
    JSONObject call(final String methodName) throws Exception {
        final String id = String.valueOf(++callbackId);
        final JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", id)
            .put("pluginId", "LanHost")
            .put("methodName", methodName)
            .put("options", new JSONObject());
        final WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        final long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            deliverServiceIntents();
            shadowOf(Looper.getMainLooper()).idle();
            final String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No reply to " + methodName);
    }

    private void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(LanHostService.class).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (service != null && ShadowProcess.wasKilled(Process.myPid())) {
            endKilledProcess();
            service = null;
        }
    }

    /** Ends what the service's killed process held: the host, a child process of this JVM. */
    static void endKilledProcess() {
        ShadowProcess.clearKilledProcesses();
        ProcessHandle.current().children().forEach(child -> {
            child.destroyForcibly();
            child.onExit().orTimeout(10, TimeUnit.SECONDS).join();
        });
    }

    /** Whether the host at http://127.0.0.1:4173 answers its health probe now. */
    static boolean hostAnswers() {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:4173/api/health").openConnection();
            try (InputStream input = connection.getInputStream()) {
                return connection.getResponseCode() == 200
                    && new String(input.readAllBytes(), StandardCharsets.UTF_8).equals("{\"ok\":true,\"app\":\"ludoroam\"}");
            }
        } catch (final IOException refused) {
            return false;
        }
    }

    static void await(final BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out");
            Thread.sleep(50);
        }
    }
}
