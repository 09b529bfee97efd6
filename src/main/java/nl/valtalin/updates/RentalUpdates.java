/*
 * Checks for, downloads, verifies and installs a newer APK of this same app outside the store.
 * check starts a background thread that fetches a small JSON manifest from the origin given in the
 * app's manifest metadata, picks this package's release and compares its version code with the
 * installed one. A newer release is fetched through DownloadManager, remembered in shared
 * preferences so a later check can resume it, and accepted only after package, version, size,
 * signer and SHA-256 match. The UI polls phase, percent and versionName and calls advance or
 * action, which ask for install permission, stream the verified file into a PackageInstaller
 * session and open the system prompt; InstallResult writes the final state into the same static
 * fields.
 */
package nl.valtalin.updates;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Reads the release manifest and downloads the announced APK, which is checked
 * against the published size, SHA-256, version and signer before installing.
 */
public final class RentalUpdates {
    /**
     * Upper bound for the manifest body; reading stops with an error past 8 KiB.
     */
    private static final int MANIFEST_BYTES = 8 * 1024;
    /**
     * Largest APK size accepted from the manifest, 180 MiB.
     */
    private static final int MAX_APK_BYTES = 180 * 1024 * 1024;
    /**
     * When this installer installed the app, updates are left to the store and nothing is
     * downloaded.
     */
    private static final String PLAY_PACKAGE = "com.android.vending";
    /**
     * Guarded by the class lock: true while a check thread runs, so a second check is ignored.
     */
    private static boolean checking;
    /**
     * Phase string read by the UI; volatile because worker threads and the install receiver write
     * it.
     */
    private static volatile String state = "checking";
    private static volatile String label = "";
    private static volatile int progress = -1;
    /**
     * Set together with verifiedHash under the class lock once a download passes every check;
     * install snapshots both.
     */
    private static File verifiedFile;
    private static String verifiedHash;
    /**
     * Id of the committed install session, -1 when none, so the receiver can ignore callbacks for
     * other sessions.
     */
    private static int sessionId = -1;
    private static Intent confirmation;
    /**
     * Keeps advance from reopening the same system prompt on every call; action ignores it.
     */
    private static boolean promptOpened;

    public static String phase() {
        return state;
    }

    public static String versionName() {
        return label;
    }

    /** Download progress 0-100, or -1 before any progress is known. */
    public static int percent() {
        return progress;
    }

    /**
     * Does nothing while a check thread runs or an install is under way; otherwise it resets the
     * shared state and starts findUpdate. Only the application context is handed to the thread, so
     * the thread keeps no reference to the activity.
     */
    public static synchronized void check(Activity activity) {
        if (checking || state.equals("installing") || state.equals("confirmation")) {
            return;
        }
        checking = true;
        state = "checking";
        progress = -1;
        label = "";
        verifiedFile = null;
        confirmation = null;
        promptOpened = false;
        final Context application = activity.getApplicationContext();
        new Thread(() -> {
            try {
                findUpdate(application);
            } catch (Exception failure) {
                Log.w("RentalUpdates", "Updatecontrole mislukt", failure);
                state = "failed";
            } finally {
                // Cleared under the same lock check reads, so a new check can start as soon as
                // this thread ends.
                synchronized (RentalUpdates.class) {
                    checking = false;
                }
            }
        }, "Event Rental Tycoon update").start();
    }

    private static JSONObject manifest(String url) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(url + "android-release.json").openConnection();
        connection.setConnectTimeout(3_500);
        connection.setReadTimeout(4_000);
        connection.setUseCaches(false);
        // Redirects are not followed, so a 3xx answer is not 200 and fails as unreachable.
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Manifest niet bereikbaar");
            }
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // Checked before writing: with 8000 bytes buffered, a 1024-byte read gives
                    // 9024 > 8192 and throws.
                    if (output.size() + read > MANIFEST_BYTES) {
                        throw new IOException("Manifest te groot");
                    }
                    output.write(buffer, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns the release for this package: the document itself when it names
     * the package, otherwise the package's entry under "channels", or null.
     */
    static JSONObject track(JSONObject document, String packageName) {
        if (packageName.equals(document.optString("applicationId"))) {
            return document;
        }
        JSONObject tracks = document.optJSONObject("channels");
        return tracks == null ? null : tracks.optJSONObject(packageName);
    }

    private static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Before P the legacy signatures array is used; from P on, the current signers of the APK
     * contents, or null when no signing info was returned.
     */
    private static Signature[] signers(PackageInfo info) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return info.signatures;
        }
        if (info.signingInfo == null) {
            return null;
        }
        return info.signingInfo.getApkContentsSigners();
    }

    /**
     * Compared as sets, so order and duplicates do not matter; a null or empty signer list on
     * either side fails the match.
     */
    private static boolean sameSigner(PackageInfo installed, PackageInfo downloaded) {
        Signature[] expected = signers(installed);
        Signature[] actual = signers(downloaded);
        return expected != null && actual != null
                && expected.length > 0 && actual.length > 0
                && new HashSet<>(Arrays.asList(expected))
                .equals(new HashSet<>(Arrays.asList(actual)));
    }

    private static void findUpdate(Context context) throws Exception {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installed = packageManager.getPackageInfo(packageName, flags);
        ApplicationInfo application =
                packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        // Used as a plain prefix for both the manifest and the APK file name, so it must end with
        // a path separator.
        String origin =
                application.metaData.getString("nl.valtalin.UPDATE_ORIGIN");
        SharedPreferences memory =
                context.getSharedPreferences("kade-release", Context.MODE_PRIVATE);
        JSONObject published;
        // Only IOException takes the offline path; a malformed manifest throws JSONException,
        // which reaches check and sets "failed".
        try {
            published = track(manifest(origin), packageName);
            if (published == null) {
                state = "unpublished";
                return;
            }
        } catch (IOException network) {
            // Offline: continue only with a remembered pending download of a newer release.
            if (memory.getLong("download", -1) < 0) {
                state = "offline";
                return;
            }
            // The release saved when the download was enqueued.
            published = new JSONObject(memory.getString("release", "{}"));
            if (published.optLong("code") <= code(installed)) {
                state = "offline";
                return;
            }
        }
        // Missing fields make getLong or getString throw, which check reports as "failed".
        long remoteCode = published.getLong("code");
        long bytes = published.getLong("bytes");
        String hash = published.getString("sha256");
        // The hash must be 64 lowercase hex digits, the same form copyHash produces, and the size
        // must lie between 1 byte and MAX_APK_BYTES.
        if (!packageName.equals(published.getString("applicationId"))
                || remoteCode <= 0 || !hash.matches("[0-9a-f]{64}")
                || bytes <= 0 || bytes > MAX_APK_BYTES) {
            throw new IOException("Ongeldige uitgave");
        }
        DownloadManager manager =
                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long download = memory.getLong("download", -1);
        // Not newer: cancel any leftover download and forget the remembered release.
        if (remoteCode <= code(installed)) {
            if (download >= 0) {
                manager.remove(download);
                memory.edit().clear().apply();
            }
            state = "current";
            return;
        }
        label = published.getString("version");
        if (PLAY_PACKAGE.equals(packageManager.getInstallerPackageName(packageName))) {
            state = "store";
            return;
        }
        // Version code and the first 12 hash digits keep names of different releases apart, so a
        // stale file is not picked up for a new release.
        String filename = "Event-Rental-Tycoon-"
                + remoteCode + "-" + hash.substring(0, 12) + ".apk";
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (folder == null) {
            throw new IOException("Geen downloadmap");
        }
        File packageFile = new File(folder, filename);
        // A new download starts when the remembered hash differs, none is remembered, or the
        // remembered one failed or no longer exists (status reports a missing row as failed);
        // otherwise a running or finished download is reused.
        if (!hash.equals(memory.getString("sha", ""))
                || download < 0
                || status(manager, download, bytes) == DownloadManager.STATUS_FAILED) {
            if (download >= 0) {
                manager.remove(download);
            }
            if (packageFile.exists() && !packageFile.delete()) {
                throw new IOException("Oude download in gebruik");
            }
            DownloadManager.Request request =
                    new DownloadManager.Request(Uri.parse(origin + filename));
            request.setTitle("Event Rental Tycoon \u00b7 " + label);
            request.setMimeType("application/vnd.android.package-archive");
            request.setDestinationInExternalFilesDir(
                    context, Environment.DIRECTORY_DOWNLOADS, filename);
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE);
            download = manager.enqueue(request);
            // commit writes synchronously, so the id is stored before the wait loop begins and a
            // later check can resume it.
            memory.edit().putLong("download", download)
                    .putString("sha", hash)
                    .putString("release", published.toString())
                    .commit();
        }
        state = "download";
        long lastMeasuredAt = SystemClock.elapsedRealtime();
        int lastPercent = -1;
        for (;;) {
            int downloadState = status(manager, download, bytes);
            if (downloadState == DownloadManager.STATUS_FAILED) {
                state = "failed";
                return;
            }
            if (downloadState == DownloadManager.STATUS_SUCCESSFUL) {
                break;
            }
            // The stall timer restarts only when the percent changes; status updates progress on
            // every call.
            if (lastPercent != progress) {
                lastPercent = progress;
                lastMeasuredAt = SystemClock.elapsedRealtime();
            }
            // Report a retryable state once the transfer has not moved for 90 seconds.
            if (SystemClock.elapsedRealtime() - lastMeasuredAt > 90_000) {
                state = "offline";
                return;
            }
            // Polls twice a second.
            Thread.sleep(500);
        }
        state = "verifying";
        // The same flags as for the installed package, so the signer lists can be compared.
        PackageInfo downloaded =
                packageManager.getPackageArchiveInfo(packageFile.getAbsolutePath(), flags);
        // Every field must match the manifest; the hash is computed over the whole file last,
        // after the cheaper checks.
        if (downloaded == null || !packageName.equals(downloaded.packageName)
                || code(downloaded) != remoteCode
                || packageFile.length() != bytes
                || !label.equals(downloaded.versionName)
                || !sameSigner(installed, downloaded)
                || !hash.equals(copyHash(packageFile, null))) {
            // Drop the download and the remembered release so the file is never reused.
            manager.remove(download);
            memory.edit().clear().commit();
            throw new IOException("Download komt niet overeen met de uitgave");
        }
        // Under the class lock so install reads a matching file and hash.
        synchronized (RentalUpdates.class) {
            verifiedFile = packageFile;
            verifiedHash = hash;
            state = "ready";
        }
    }

    /**
     * Reports the DownloadManager status for id and, as a side effect, sets progress. A missing
     * row counts as failure. For example, 45,000,000 of 90,000,000 bytes gives 50; the result is
     * clamped to 0–100. expectedBytes is positive because findUpdate validated it.
     */
    private static int status(DownloadManager manager, long id, long expectedBytes) {
        try (Cursor cursor = manager.query(
                new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) {
                return DownloadManager.STATUS_FAILED;
            }
            long soFar = cursor.getLong(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            progress = (int) Math.min(100, Math.max(0, soFar * 100 / expectedBytes));
            return cursor.getInt(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        }
    }

    /**
     * Reads the file once, hashing every chunk and copying it to target when one is given, so the
     * bytes written are exactly the bytes hashed. The digest is returned as lowercase hex.
     */
    private static String copyHash(File source, OutputStream target) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(source)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) != -1;) {
                digest.update(buffer, 0, read);
                if (target != null) {
                    target.write(buffer, 0, read);
                }
            }
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Moves the install one step at a time: from "ready" it asks for permission or installs, from
     * "permission" it installs once the permission has been granted, and from "confirmation" it
     * opens the system prompt only once.
     */
    public static synchronized void advance(Activity activity) {
        if (state.equals("ready")) {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                state = "permission";
                openPermission(activity);
            } else {
                install(activity.getApplicationContext());
            }
        } else if (state.equals("permission")
                && activity.getPackageManager().canRequestPackageInstalls()) {
            install(activity.getApplicationContext());
        } else if (state.equals("confirmation") && !promptOpened) {
            openConfirmation(activity);
        }
    }

    /**
     * User-triggered counterpart of advance: reopens the settings page or the prompt even if it
     * was already shown, or opens the store listing.
     */
    public static synchronized void action(Activity activity) {
        if (state.equals("permission")) {
            openPermission(activity);
        } else if (state.equals("confirmation")) {
            openConfirmation(activity);
        } else if (state.equals("store")) {
            open(activity, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + activity.getPackageName())));
        }
    }

    private static void openPermission(Activity activity) {
        open(activity,
                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
    }

    private static void openConfirmation(Activity activity) {
        Intent prompt = confirmation;
        if (prompt != null) {
            promptOpened = true;
            open(activity, prompt);
        }
    }

    /**
     * Starts the activity on the UI thread; if starting it throws, the phase becomes "failed".
     */
    private static void open(Activity activity, Intent target) {
        activity.runOnUiThread(() -> {
            try {
                activity.startActivity(target);
            } catch (RuntimeException failure) {
                state = "failed";
            }
        });
    }

    /**
     * The phase is set before the thread starts, so check and advance ignore further calls. File
     * and hash are copied to locals first.
     */
    private static void install(Context context) {
        state = "installing";
        File file = verifiedFile;
        String hash = verifiedHash;
        new Thread(() -> {
            PackageInstaller packages = context.getPackageManager().getPackageInstaller();
            int activeSession = -1;
            boolean committed = false;
            try {
                PackageInstaller.SessionParams parameters =
                        new PackageInstaller.SessionParams(
                                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // Limits the session to this app's own package.
                parameters.setAppPackageName(context.getPackageName());
                parameters.setSize(file.length());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From Android S, this asks the system to skip the prompt; if the system still
                    // wants the user, the receiver gets a pending-user-action status.
                    parameters.setRequireUserAction(
                            PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                }
                activeSession = packages.createSession(parameters);
                synchronized (RentalUpdates.class) {
                    sessionId = activeSession;
                }
                try (PackageInstaller.Session session = packages.openSession(activeSession)) {
                    try (OutputStream output = session.openWrite("base.apk", 0, file.length())) {
                        // Hashes again while copying, so a file changed after verification aborts
                        // the install before commit.
                        if (!hash.equals(copyHash(file, output))) {
                            throw new IOException("APK gewijzigd na controle");
                        }
                        session.fsync(output);
                    }
                    // The session id as request code gives each session its own PendingIntent. It
                    // is mutable from S on so the installer can add the status extras.
                    PendingIntent result = PendingIntent.getBroadcast(
                            context,
                            activeSession,
                            new Intent(context, InstallResult.class).setAction(
                                    context.getPackageName() + ".INSTALL_RESULT"),
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                    ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                                    : PendingIntent.FLAG_UPDATE_CURRENT);
                    session.commit(result.getIntentSender());
                    committed = true;
                }
            } catch (Exception failure) {
                Log.w("RentalUpdates", "Installatie mislukt", failure);
                state = "failed";
            } finally {
                // Any failure before commit abandons the session so it does not stay open; errors
                // from abandonSession are ignored.
                if (!committed && activeSession >= 0) {
                    try {
                        packages.abandonSession(activeSession);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }, "Event Rental Tycoon installatie").start();
    }

    /** Receives Android's Session callback. */
    public static final class InstallResult extends BroadcastReceiver {
        /**
         * Callbacks for another session or with no session set are ignored. A pending-user-action
         * status keeps sessionId so the final result still matches; any other status ends the
         * session and maps success, abort or anything else to "installed", "cancelled" or
         * "failed".
         */
        @Override
        public void onReceive(Context context, Intent result) {
            synchronized (RentalUpdates.class) {
                if (sessionId < 0
                        || result.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
                        != sessionId) {
                    return;
                }
                int status = result.getIntExtra(
                        PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    confirmation = result.getParcelableExtra(Intent.EXTRA_INTENT);
                    promptOpened = false;
                    state = confirmation == null ? "failed" : "confirmation";
                    return;
                }
                sessionId = -1;
                confirmation = null;
                state = status == PackageInstaller.STATUS_SUCCESS
                        ? "installed"
                        : status == PackageInstaller.STATUS_FAILURE_ABORTED
                                ? "cancelled"
                                : "failed";
            }
        }
    }
}
