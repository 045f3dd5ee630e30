package quavonix.indie.rock.ws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part for the app under Robolectric, and no more: runs the services the app
 * starts (one instance per class while it lives), hands bindService the real binders, delivers
 * broadcasts and posted work, gives the media player a duration and serves HTTP on this machine.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Each start gets the next id, from 1, as Android numbers the starts of a process.
     */
    private int startId;
    /** Robolectric lists bind intents with the started ones; these are binds. */
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();

    Host() {
        // Each test is a new process for the app: no receivers of an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The device's shared storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports 3000 ms and prepares with no delay; tests time a track's end
        // from this.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** The live instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // One controller per class: later calls return the same instance until finishWork destroys
        // it.
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass);
            controller.create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /**
     * Lets bindService, with an intent of this action, connect the app to the real service. The app
     * only binds with such an intent, never starts the service with it.
     */
    void bindable(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action, null, app, serviceClass);
        bindOnly.add(new Intent.FilterComparison(intent));
        // bindService with an intent that equals this one gets the binder onBind returns here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
    }

    /** Starts the app's launcher screen as Android does, with its services bound and run. */
    ActivityController<Audio536170> launch() {
        bindable(AudioService.class, "quavonix.indie.rock.ws.audio.action.START");
        // The cache service is bound with no action; its bind intent is also kept out of run().
        bindable(AudioCacheService.class, null);
        ActivityController<Audio536170> screen = Robolectric.buildActivity(Audio536170.class).setup();
        // Services first, then async tasks, then the main looper. Results the tasks post are
        // delivered last.
        run();
        finishTasks();
        return screen;
    }

    /** Runs each service started so far, and what those start in turn; delivers broadcasts. */
    void run() {
        idle();
        Intent intent;
        // Drains the queue as it goes, so services started by services are run in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // FilterComparison compares action, data, type, component and categories, not extras.
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            Service service = start(intent);
            if (service instanceof IntentService) {
                finishWork((IntentService) service);
            }
            idle();
        }
    }

    /** Hands one start intent to its service, as Android does; an intent service works on. */
    Service start(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for an intent service's worker, then ends the service if it stopped itself. */
    void finishWork(IntentService service) {
        // The intent service's own thread; idling its looper handles every queued intent before
        // returning.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();
        if (shadowOf(service).isStoppedBySelf()) {
            // Removed so the next service() call builds a fresh instance, as Android would after a
            // stop.
            services.remove(service.getClass()).destroy();
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the async tasks started so far, then delivers what they post. */
    void finishTasks() {
        // The serial executor runs tasks one at a time in order. The marker completes only after
        // all tasks queued before it. A wait longer than 10 s fails the test.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        try {
            marker.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** Collects the local broadcasts with these actions. */
    List<Intent> listen(String... actions) {
        final List<Intent> heard = Collections.synchronizedList(new ArrayList<>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts that carry the default category still match; without it, such intents would
        // be dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /** What a test's HTTP server answers on one path. */
    interface Page {
        void respond(com.sun.net.httpserver.HttpExchange exchange) throws IOException;
    }

    static Page page(final int status, final String type, final byte[] body) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length must be exact. A body of zero bytes is sent as length 0, which HttpServer
            // answers chunked.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    /**
     * Serves the pages on 127.0.0.1 and sends every HTTP request there through the proxy
     * setting, so the resources' host names reach this machine.
     */
    static HttpServer serve(Map<String, Page> pages) throws IOException {
        // Port 0 takes any free port; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (Map.Entry<String, Page> page : pages.entrySet()) {
            server.createContext(page.getKey(), exchange -> {
                page.getValue().respond(exchange);
                // Closed after every answer, so a page need not close the exchange itself.
                exchange.close();
            });
        }
        server.start();
        // Every URI goes through this proxy, so requests to any host name arrive here and are
        // matched by path alone. The selector stays set for later tests in the same process.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return server;
    }
}
