/*
 * Plays the device's side of the update flow for the tests. signAsRelease copies the built apk's
 * signing info onto the installed package, so it must run before a check starts. deliver completes
 * the download whose id RentalUpdates remembered by fetching its URI. committed and answer then
 * send the installer's result broadcast for session 1 and run the main looper, so the app's
 * receiver has handled it before the caller reads the phase. Call deliver once the phase is
 * download, and answer only after committed gives non-null.
 */
package nl.valtalin.eventrentaltycoon.speeltest;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import nl.valtalin.updates.RentalUpdates;

import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Plays the host's parts for the tests and Launch: the installed copy signed by the release key,
 * Android's download service and the package installer's answer.
 */
final class Host {
    /** The release that the build makes: android-release.json and its apk. */
    static final File RELEASE = new File("target/release");

    private Host() {
    }

    static File apk() {
        // Takes the first apk that the listing returns. It throws if the release folder is missing
        // or holds no apk.
        return RELEASE.listFiles((folder, name) -> name.endsWith(".apk"))[0];
    }

    static void signAsRelease(Context app) {
        PackageManager packageManager = app.getPackageManager();
        // The signers come from the built apk itself, so the installed copy carries the release
        // key the downloaded apk is checked against.
        shadowOf(packageManager).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                packageManager.getPackageArchiveInfo(apk().getPath(),
                        PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
    }

    static TextView status(MainActivity activity) {
        // MainActivity makes its TextView the whole content view, so it is the content frame's
        // only child.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (TextView) content.getChildAt(0);
    }

    /** The download service: fetches the remembered download's URI into its destination. */
    static void deliver(Context app) throws Exception {
        // The id RentalUpdates stored under "download" in its "kade-release" preferences.
        long id = app.getSharedPreferences("kade-release", Context.MODE_PRIVATE)
                .getLong("download", -1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(
                shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id));
        File destination = new File(request.getDestination().getPath());
        try (InputStream input = new URL(request.getUri().toString()).openStream()) {
            Files.copy(input, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The byte count and the successful status are what the app's DownloadManager query reads
        // back.
        request.setBytesSoFar(destination.length());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    /** The installer's result broadcast for a committed session, or null before the commit. */
    static PendingIntent committed(Context app, int session) {
        // FLAG_NO_CREATE never creates an intent here. It returns null unless the app already made
        // one with this request code, component and action, which it does when committing the
        // session.
        return PendingIntent.getBroadcast(app, session,
                new Intent(app, RentalUpdates.InstallResult.class)
                        .setAction(app.getPackageName() + ".INSTALL_RESULT"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    static Intent result(int session, int status) {
        return new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    /** The package installer: answers session 1 with these extras. */
    static void answer(Context app, Intent extras) throws Exception {
        // send fills in the given extras. Idling the main looper then delivers the broadcast to
        // InstallResult.
        committed(app, 1).send(app, 0, extras);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
