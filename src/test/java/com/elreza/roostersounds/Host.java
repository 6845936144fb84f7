package com.elreza.roostersounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: it runs the services that the app starts, one
 * running instance of each, an IntentService's work on its own worker thread as Android does.
 * As a rule, it destroys them after the test, as the end of the app's process would.
 */
final class Host extends ExternalResource {
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private int startId;

    /** The running instance of a service, created on first use. */
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<?> service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service.get());
    }

    @Override
    protected void after() {
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
    }

    /** Starts each service that the app asks for and runs the main looper until the condition holds. */
    void runUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in 10 s");
            }
            Thread.sleep(5);
        }
    }

    /** The local broadcasts of these actions, as they arrive. */
    static List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Writes an app-private file. */
    static void writeFile(String filename, String text) throws IOException {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A saved playlist file's text: a "raw" track titled Crow and a "url" track titled Moo. */
    static String playlist(long timestamp, String url) {
        return "{\"timestamp\":" + timestamp + ",\"id\":\"farm\",\"name\":\"Farm\",\"tracks\":["
                + "{\"file\":\"rooster_crow\",\"title\":\"Crow\",\"description\":\"\",\"trackType\":\"raw\"},"
                + "{\"file\":\"" + url + "\",\"title\":\"Moo\",\"description\":\"A cow\",\"trackType\":\"url\"}]}";
    }

    static final byte[] SOUND = "RIFF a short sound".getBytes(StandardCharsets.UTF_8);

    /** A server on 127.0.0.1: /sound.wav is audio, /page.html a web page, anything else is not found. */
    static HttpServer serve() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean found = path.equals("/sound.wav") || path.equals("/page.html");
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".wav") ? "audio/wav" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? SOUND.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(SOUND);
                }
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
