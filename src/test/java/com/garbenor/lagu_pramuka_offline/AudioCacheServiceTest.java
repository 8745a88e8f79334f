/*
 * Runs the audio cache service end to end under Robolectric against a local HTTP server that
 * answers each request with its own URI and Accept header, so a downloaded file's content shows
 * which request made it. Commands reach the service through onStartCommand, and the service starts
 * helper IntentServices that the test runs one at a time from the shadow application's queue.
 * After each step the main looper is idled so local broadcasts arrive. One receiver logs
 * STATUS_CHANGE broadcasts as text and keeps every other broadcast intent, and tests compare their
 * action suffixes in order.
 */
package com.garbenor.lagu_pramuka_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.garbenor.lagu_pramuka_offline.extra.";
    private static final String BROADCAST = "com.garbenor.lagu_pramuka_offline.AudioCache.broadcast.";

    private final List<Intent> received = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    private HttpServer server;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Clears LocalBroadcastManager's singleton so a receiver registered by an earlier test,
        // tied to that test's application, is gone and cannot see this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Runs AsyncTask work inline on the calling thread, so any background step has finished
        // before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Downloads are only accepted while storage reads as mounted; downloadOutcomes later
        // switches this to unmounted to see a download refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Serves the path and query and the Accept header it was asked with; a .html path as text/html.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Accept")).getBytes("UTF-8");
            // Only paths ending in .html get text/html, which the service turns into an ERROR
            // broadcast; every other path is served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // Sending the exact body length gives the client a known content length, which shows
            // up as the notification's progress maximum.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "ERROR", "DELETED",
                "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches only if the filter lists every category the intent carries, so the
        // default category is added to let such broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Status changes are stored as "<FILE> <STATUS>", for example the URL of a.mp3
                // followed by QUEUED, and never reach received, so actions() lists only outcome
                // broadcasts.
                if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE")) {
                    statuses.add(intent.getStringExtra(EXTRA + "FILE") + " " + intent.getStringExtra(EXTRA + "STATUS"));
                } else {
                    received.add(intent);
                }
            }
        }, filter);
        // The service is only created, never started; each command calls onStartCommand on this
        // instance directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        // The server was bound to port 0, so the port actually chosen is read back from its
        // address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * A Boolean value is used only for SAVE_CACHE here, so that branch also sets FILENAME to
     * "saved"; any other value, including null, is sent as a String extra.
     */
    private void command(String action, String extra, Object value) {
        Intent intent = new Intent("com.garbenor.lagu_pramuka_offline.AudioCache.action." + action);
        if (value instanceof Boolean) {
            intent.putExtra(EXTRA + "FILENAME", "saved").putExtra(extra, (Boolean) value);
        } else {
            intent.putExtra(extra, (String) value);
        }
        service.onStartCommand(intent, 0, 1);
        // Delivers the broadcasts the command posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next helper service that was started, with the intent it was started with. */
    @SuppressWarnings("unchecked")
    private boolean runNextService() throws ClassNotFoundException {
        // Each call takes one entry off the queue of started services, and null means the queue is
        // empty.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        // The service class is loaded from the intent's component name, so whichever helper the
        // cache service chose is the one that runs.
        Class<? extends IntentService> type =
                (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        // handleIntent runs the helper's work synchronously on this thread with the original
        // intent.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private void runServices() throws ClassNotFoundException {
        // Loops until the queue is empty, which also runs helpers that were started by other
        // helpers.
        while (runNextService()) {
        }
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Drops the common prefix, so an action ending in broadcast.DOWNLOADED is listed as
            // DOWNLOADED.
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    private static String read(String path) throws IOException {
        byte[] bytes = new byte[(int) new File(path).length()];
        try (FileInputStream in = new FileInputStream(path)) {
            in.read(bytes);
        }
        return new String(bytes, "UTF-8");
    }

    private void download(String uri) throws ClassNotFoundException {
        command("DOWNLOAD", EXTRA + "FROM_URI", uri);
        runServices();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bound() {
        // onBind returns a ServiceBinder whose getService gives this same service, so bound calls
        // act on the instance the commands use.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    @Test
    public void downloadsIntoTheCacheDirectory() throws Exception {
        // Both commands are issued before any helper runs, so both URIs are reported QUEUED before
        // either starts downloading.
        command("DOWNLOAD", EXTRA + "FROM_URI", url("a.mp3"));
        command("DOWNLOAD", EXTRA + "FROM_URI", url("b.mp3"));
        // Runs only the first helper; the notification then carries a.mp3's body length, 14, as
        // its progress maximum.
        runNextService();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
        assertEquals("/a.mp3 audio/*".length(), progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        runServices();
        assertEquals("[" + url("a.mp3") + " QUEUED, " + url("b.mp3") + " QUEUED, " + url("a.mp3") + " DOWNLOADING, "
                + url("a.mp3") + " DOWNLOADED, " + url("b.mp3") + " DOWNLOADING, " + url("b.mp3") + " DOWNLOADED]",
                statuses.toString());
        assertEquals("[DOWNLOADED, DOWNLOADED]", actions().toString());
        assertEquals(url("b.mp3"), received.get(1).getStringExtra(EXTRA + "FROM_URI"));
        // TO_PATH in the broadcast is the same path that getFilePath gives for the source URI.
        assertEquals(service.getFilePath(url("b.mp3")), received.get(1).getStringExtra(EXTRA + "TO_PATH"));

        // URIs that differ only in their query each get a file of their own.
        download(url("songs/get?id=1"));
        download(url("songs/get?id=2"));
        for (String name : new String[] {"a.mp3", "b.mp3", "songs/get?id=1", "songs/get?id=2"}) {
            String path = service.getFilePath(url(name));
            assertTrue(path.startsWith(service.getCacheDirectory() + "/"));
            assertEquals("/" + name + " audio/*", read(path));
            assertTrue(service.isCached(url(name)));
            // getSourceUri maps a cached path back to the URI it came from.
            assertEquals(url(name), service.getSourceUri(path));
        }
    }

    @Test
    public void downloadOutcomes() throws Exception {
        download(url("a.mp3"));
        // A second download of a cached URI only broadcasts ALREADY_IN_CACHE: no helper is started
        // and the service leaves the foreground.
        download(url("a.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
        // An HTML reply ends in ERROR, with the entry kept at status ERROR and no file left at its
        // path.
        download(url("page.html"));
        assertEquals("[DOWNLOADED, ALREADY_IN_CACHE, ERROR]", actions().toString());
        assertEquals(url("page.html"), received.get(2).getStringExtra(EXTRA + "FILE"));
        assertTrue(received.get(2).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("page.html")).status);
        assertFalse(new File(service.getFilePath(url("page.html"))).exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, download returns false, records no entry and starts nothing.
        assertFalse(service.download(url("c.mp3"), false, false, null));
        assertFalse(service.containsEntry(url("c.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        download(url("a.mp3"));
        String path = service.getFilePath(url("a.mp3"));
        // DELETE completes within the command itself, with no helper run, and broadcasts DELETED
        // with the removed path.
        command("DELETE", EXTRA + "FROM_URI", url("a.mp3"));
        assertFalse(new File(path).exists());
        assertEquals("[DOWNLOADED, DELETED]", actions().toString());
        assertEquals(path, received.get(1).getStringExtra(EXTRA + "TO_PATH"));
        // The entry stays in the map with status READY but is no longer counted as cached.
        assertEquals(CacheItem.Status.READY, service.getItem(url("a.mp3")).status);
        assertFalse(service.isCached(url("a.mp3")));

        // A delete that ends after the service is destroyed resets the entry in its own map.
        download(url("b.mp3"));
        // The map is captured first because the service may replace currentMap when destroyed.
        AudioCacheMap map = service.currentMap;
        service.deleteCached(url("b.mp3"));
        service.onDestroy();
        // Idling after onDestroy lets the delete finish late, and it must then clear the entry in
        // the map captured above.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(map.isCached(url("b.mp3")));
    }

    @Test
    public void savesOnlyWhenChanged() throws Exception {
        download(url("a.mp3"));
        // ONLY_IF_CHANGED false forces a save to the file "saved", which is then read back to
        // check the entry was written.
        command("SAVE_CACHE", EXTRA + "ONLY_IF_CHANGED", false);
        runServices();
        assertEquals("[DOWNLOADED, SAVED]", actions().toString());
        assertEquals("saved", received.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.read(app, "saved").isCached(url("a.mp3")));

        command("SAVE_CACHE", EXTRA + "ONLY_IF_CHANGED", true);
        // Nothing changed since the last save, so no helper service is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchesToASavedCacheAndReloads() throws Exception {
        // Capacity 10 and no listener; the map is written under the name "stored" for the service
        // to switch to.
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setFilePath("http://host/x.mp3", "/music/x.mp3");
        stored.setDownloaded("http://host/x.mp3", true);
        stored.write(app, "stored");

        // Switching loads the named file in a helper service and broadcasts LOADED, after which
        // the stored entry counts as cached.
        bound().switchCache("stored", false);
        runServices();
        assertEquals("[LOADED]", actions().toString());
        assertTrue(service.isCached("http://host/x.mp3"));

        // LOAD_CACHE with a null file name reloads the current cache, and the broadcast names it
        // as "stored".
        command("LOAD_CACHE", EXTRA + "FILENAME", null);
        runServices();
        assertEquals("[LOADED, LOADED]", actions().toString());
        assertEquals("stored", received.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://host/x.mp3"));

        // Switching to a name with no saved file broadcasts ERROR.
        bound().switchCache("missing", false);
        runServices();
        assertEquals("[LOADED, LOADED, ERROR]", actions().toString());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        bound().switchCache("first", false);
        // The download is queued while "first" is current, but its helper runs only after the
        // switch to "second".
        command("DOWNLOAD", EXTRA + "FROM_URI", url("a.mp3"));
        bound().switchCache("second", false);
        runServices();
        // The result is written to "first"'s saved file (the SAVED broadcast), and the current map
        // does not show it as cached.
        assertTrue(AudioCacheMap.read(app, "first").isCached(url("a.mp3")));
        assertFalse(service.isCached(url("a.mp3")));
        assertEquals("[ERROR, DOWNLOADED, SAVED]", actions().toString());
        assertEquals(url("a.mp3"), received.get(1).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void mapPastItsCapacityDropsTheEldestAndItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each file deletion the map reports, with its success
        // flag.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.MapListener() {
            @Override
            public void onFileDeleted(String fromUri, String path, boolean succeeded) {
                deleted.add(fromUri + " " + succeeded);
            }
        });
        File file = File.createTempFile("eldest", ".mp3");
        map.setFilePath("u1", file.getPath());
        map.setStatus("u2", CacheItem.Status.READY);
        assertTrue(map.contains("u1"));
        // A third entry goes past capacity 2, so the eldest, u1, is dropped, its file is deleted
        // and the listener is told it succeeded.
        map.setStatus("u3", CacheItem.Status.READY);
        assertFalse(map.contains("u1"));
        assertTrue(map.contains("u3"));
        assertFalse(file.exists());
        assertEquals("[u1 true]", deleted.toString());
    }
}
