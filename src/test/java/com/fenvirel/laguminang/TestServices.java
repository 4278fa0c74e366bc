/*
 * Stands in for the Android runtime in Robolectric tests. step drains the started-service queue,
 * builds and starts each service, then idles worker loopers before the main looper. runUntil
 * repeats step with short sleeps until a condition holds, and fails the test otherwise.
 * startServer, serve and url put a fixed-response HTTP endpoint on a loopback port. Recorder
 * starts listening when constructed and keeps listening until close is called.
 */
package com.fenvirel.laguminang;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android for the tests: creates the services the code starts, runs their worker threads
 * and delivers local broadcasts, and records the broadcasts a caller hears.
 */
final class TestServices {
    private TestServices() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * One round: every service started so far is created and given its intent, then the worker
     * loopers and the main looper run until idle.
     */
    static void step() {
        ShadowApplication application = shadowOf(app());
        Intent intent;
        while ((intent = application.getNextStartedService()) != null) {
            try {
                // Only intents with a component are handled. A class name that cannot be loaded
                // fails the test through the AssertionError below.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Every queued intent builds a new service instance, so a service started twice is
                // created twice, each time with start id 1.
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Worker loopers idle first, so messages they post to the main thread run in the main idle
        // below, in the same step.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Steps until done holds, for ten seconds at most.
     */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round, so nothing steps if it already holds. The
        // limit is 500 rounds of 20 ms sleep, about ten seconds plus the time spent stepping.
        for (int i = 0; i < 500 && !done.getAsBoolean(); ++i) {
            step();
            Thread.sleep(20);
        }
        // The final check lets a condition reached in the last round pass.
        assertTrue("timed out", done.getAsBoolean());
    }

    static HttpServer startServer(String path, String contentType, int code, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port. A backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(server, path, contentType, code, body);
        server.start();
        return server;
    }

    static void serve(HttpServer server, String path, String contentType, int code, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // An empty body gives length 0, which HttpServer sends as chunked with no data.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Records the local broadcasts of the given actions, as a caller's receiver would.
     */
    static final class Recorder extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Recorder(String... actions) {
            IntentFilter filter = new IntentFilter();
            // The filter also accepts intents that carry the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (String action : actions) {
                filter.addAction(action);
            }
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /**
         * Returns the most recent matching intent, or null if none was received.
         */
        Intent last(String action) {
            Intent found = null;
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    found = intent;
                }
            }
            return found;
        }

        void close() {
            LocalBroadcastManager.getInstance(app()).unregisterReceiver(this);
        }
    }
}
