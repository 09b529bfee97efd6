/*
 * Runs the whole update flow once against a served release so a person can watch it. The activity
 * is created and its first text printed. Each pass then sleeps 100 ms in real time for
 * RentalUpdates' thread, advances the main looper 500 ms so the tick runs, and prints the text
 * when it has changed. It then plays whichever host part the phase calls for. The run ends at the
 * first phase outside the in-progress list, or after 60 seconds.
 */
package nl.valtalin.eventrentaltycoon.speeltest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.Arrays;

import nl.valtalin.updates.RentalUpdates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start example, run as {@code mvn -q test -Dtest=Launch} while the release is served:
 * launches MainActivity as a device would, plays the download service, the user on the
 * unknown-sources screen and the package installer, and prints MainActivity's text as it changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMemoryMappedFileDataSource.class, ShadowRealSigningInfo.class})
public class Launch {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Done before create, because create starts the check at once.
        Host.signAsRelease(app);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        String shown = Host.status(activity).getText().toString();
        System.out.println(shown);
        controller.start().resume();
        boolean delivered = false;
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end;) {
            // The phase is read before idling, so each reaction below answers the state left by
            // the previous tick.
            String phase = RentalUpdates.phase();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            String text = Host.status(activity).getText().toString();
            if (!text.equals(shown)) {
                System.out.println(shown = text);
            }
            Intent opened = shadowOf(activity).getNextStartedActivity();
            // delivered keeps the download from being fetched again while the phase still reads
            // download.
            if (phase.equals("download") && !delivered) {
                Host.deliver(app);
                delivered = true;
            } else if (opened != null
                    && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(opened.getAction())) {
                // Gives the grant that the settings screen asks for, as the user would.
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            } else if (phase.equals("installing") && Host.committed(app, 1) != null) {
                Host.answer(app, Host.result(1, PackageInstaller.STATUS_SUCCESS));
            } else if (!Arrays.asList("checking", "download", "verifying", "ready", "permission",
                    "installing").contains(phase)) {
                return;
            }
        }
    }
}
