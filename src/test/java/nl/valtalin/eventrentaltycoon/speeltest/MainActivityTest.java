/*
 * Drives MainActivity and RentalUpdates through each outcome. serve runs a local HTTP server with
 * the built release, and launch builds a fresh activity that starts a check. await polls
 * RentalUpdates' phase in real time, then advances the main looper so a tick redraws. Because a
 * tick shows the text before it advances, the screen can show one phase while RentalUpdates
 * already reports the next. Host plays the download service and the installer.
 */
package nl.valtalin.eventrentaltycoon.speeltest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import nl.valtalin.updates.RentalUpdates;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMemoryMappedFileDataSource.class, ShadowRealSigningInfo.class})
public class MainActivityTest {
    private static final String PACKAGE = "nl.valtalin.eventrentaltycoon.speeltest";
    private final Application app = RuntimeEnvironment.getApplication();
    // The preferences where RentalUpdates remembers its download id. The hash-failure test expects
    // them emptied.
    private final SharedPreferences memory =
            app.getSharedPreferences("kade-release", Context.MODE_PRIVATE);
    private HttpServer server;
    private byte[] manifest;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // RentalUpdates' statics and the unknown-sources grant outlive a test in the sandbox.
        ReflectionHelpers.setStaticField(RentalUpdates.class, "state", "checking");
        ReflectionHelpers.setStaticField(RentalUpdates.class, "sessionId", -1);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        Host.signAsRelease(app);
        // Each test starts from the built manifest. A test may replace manifest before or after
        // serve.
        manifest = Files.readAllBytes(new File(Host.RELEASE, "android-release.json").toPath());
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the manifest, and the release's apk under any other name. */
    private void serve() throws Exception {
        // Binds a fixed port. tearDown stops the server, and a test that serves twice stops it
        // first, because a second bind to the same port would fail.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            // Reads manifest and the apk on every request, so a changed manifest is what the next
            // check receives.
            byte[] body = exchange.getRequestURI().getPath().equals("/android-release.json")
                    ? manifest : Files.readAllBytes(Host.apk().toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private JSONObject release() throws Exception {
        return new JSONObject(new String(manifest, StandardCharsets.UTF_8));
    }

    private void launch() {
        // The last check's thread may have set its phase but not yet cleared its flag.
        ReflectionHelpers.setStaticField(RentalUpdates.class, "checking", false);
        if (controller != null) {
            // Pausing removes the old activity's tick, so only the new activity drives advance.
            controller.pause();
        }
        // setup runs create, start and resume, so the check begins and the tick is posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Waits in real time for RentalUpdates' thread, then lets MainActivity refresh once. */
    private String await(String phase) throws Exception {
        // Polls at most 400 times 25 ms, about 10 s. It does not fail on timeout; the caller's
        // assert on the returned text catches a phase that never came.
        for (int wait = 0; wait < 400 && !RentalUpdates.phase().equals(phase); wait++) {
            Thread.sleep(25);
        }
        // 500 ms of looper time runs the due tick, which redraws the text and then advances one
        // step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return Host.status(activity).getText().toString();
    }

    private Intent opened() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void awaitCommit() throws Exception {
        // The app's result intent exists only after it commits session 1.
        for (int wait = 0; wait < 400 && Host.committed(app, 1) == null; wait++) {
            Thread.sleep(25);
        }
    }

    /** Starts the app against the served release and delivers its download; gives its id. */
    private long deliver() throws Exception {
        serve();
        launch();
        // Confirms the download started at 0% before its remembered id is read.
        assertEquals("download 1.1 0%", await("download"));
        long download = memory.getLong("download", -1);
        Host.deliver(app);
        return download;
    }

    @Test
    public void offlineWhenNothingAnswers() throws Exception {
        launch();
        assertEquals("Event Rental Tycoon", activity.getTitle().toString());
        assertEquals("offline", await("offline"));
    }

    @Test
    public void publishedReleaseDecidesTheOutcome() throws Exception {
        serve();
        // Three manifests in turn: one with no channel for this package gives unpublished, one
        // listing this package with code 1 gives current, and an altered sha256 gives failed.
        JSONObject current = release().put("code", 1);
        String[][] cases = {
            {"{\"applicationId\": \"other\", \"channels\": {}}", "unpublished"},
            {"{\"applicationId\": \"other\", \"channels\": {\"" + PACKAGE + "\": " + current + "}}",
                "current"},
            {release().put("sha256", "ABC").toString(), "failed"},
        };
        for (String[] outcome : cases) {
            // The running server serves the new bytes to the check started by the relaunch.
            manifest = outcome[0].getBytes(StandardCharsets.UTF_8);
            launch();
            assertEquals(outcome[1], await(outcome[1]));
        }
    }

    @Test
    public void playCopyIsSentToTheStorePage() throws Exception {
        // With the Play store as installer, the check offers the store page instead of
        // downloading, and a tap opens that page.
        app.getPackageManager().setInstallerPackageName(PACKAGE, "com.android.vending");
        serve();
        launch();
        assertEquals("store 1.1", await("store"));
        Host.status(activity).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + PACKAGE,
                opened().getDataString());
    }

    @Test
    public void newerReleaseIsDownloadedAndVerified() throws Exception {
        deliver();
        assertEquals("ready 1.1 100%", await("ready"));
    }

    @Test
    public void downloadNotMatchingTheHashIsDropped() throws Exception {
        // Replaces the published sha256 so the delivered apk fails verification.
        manifest = release().put("sha256", "0".repeat(64)).toString()
                .getBytes(StandardCharsets.UTF_8);
        long download = deliver();
        assertEquals("failed 1.1 100%", await("failed"));
        // The failed download is removed from DownloadManager and its id forgotten, so no row and
        // no preferences remain.
        try (Cursor row = app.getSystemService(DownloadManager.class)
                .query(new DownloadManager.Query().setFilterById(download))) {
            assertFalse(row.moveToFirst());
        }
        assertTrue(memory.getAll().isEmpty());
    }

    @Test
    public void stalledDownloadIsKeptForALaterCheckOffline() throws Exception {
        serve();
        launch();
        assertEquals("download 1.1 0%", await("download"));
        // Advances looper time 91 s per pass, for at most 100 passes, until RentalUpdates gives up
        // on the undelivered download and reports offline.
        for (int wait = 0; wait < 100 && !RentalUpdates.phase().equals("offline"); wait++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
            Thread.sleep(25);
        }
        assertEquals("offline 1.1 0%", await("offline"));
        // The id outlives offline. The relaunch below, with no server running, still shows the
        // same download at 0% instead of starting a new one.
        assertTrue(memory.getLong("download", -1) >= 0);
        server.stop(0);
        launch();
        assertEquals("download 1.1 0%", await("download"));
        // Serving again lets Host.deliver fetch the apk into the remembered request.
        serve();
        Host.deliver(app);
        assertEquals("ready 1.1 100%", await("ready"));
    }

    @Test
    public void permissionThenInstall() throws Exception {
        deliver();
        assertEquals("ready 1.1 100%", await("ready"));
        // The text still shows ready from before the tick's advance, but the phase has moved to
        // permission and the settings screen is open.
        assertEquals("permission", RentalUpdates.phase());
        Intent settings = opened();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + PACKAGE, settings.getDataString());
        // A tap during permission opens the same settings screen again.
        Host.status(activity).performClick();
        assertEquals(settings.getAction(), opened().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("permission 1.1 100%", await("permission"));
        assertEquals("installing", RentalUpdates.phase());
        awaitCommit();
        // A result for session 2 is ignored, so the phase stays installing.
        Host.answer(app, Host.result(2, PackageInstaller.STATUS_SUCCESS));
        assertEquals("installing 1.1 100%", await("installing"));
        Host.answer(app, Host.result(1, PackageInstaller.STATUS_SUCCESS));
        assertEquals("installed 1.1 100%", await("installed"));
    }

    @Test
    public void confirmationIsOpenedOnceThenCancelled() throws Exception {
        // With the grant given beforehand, ready moves straight to installing and no settings
        // screen opens.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        deliver();
        assertEquals("ready 1.1 100%", await("ready"));
        assertEquals("installing", RentalUpdates.phase());
        awaitCommit();
        Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Host.answer(app, Host.result(1, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, prompt));
        assertEquals("confirmation 1.1 100%", await("confirmation"));
        assertEquals(prompt.getAction(), opened().getAction());
        // A further tick in confirmation opens nothing, because the prompt is started only once.
        await("confirmation");
        assertNull(opened());
        // Only a tap opens the prompt again.
        Host.status(activity).performClick();
        assertEquals(prompt.getAction(), opened().getAction());
        // Aborting from the prompt ends in cancelled.
        Host.answer(app, Host.result(1, PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals("cancelled 1.1 100%", await("cancelled"));
    }
}
