/*
 * Tests the AppUpdate plugin through the Capacitor bridge under Robolectric. A download call
 * either queues a DownloadManager request or reuses an APK already in the public Download folder.
 * For a queued request, the plugin stores its id in the plugin's preferences and registers its own
 * completion receiver. A successful completion broadcast for the stored id opens the package
 * installer and clears the id. Each test starts a fresh activity, and setup enqueues one unrelated
 * request so the plugin's first download gets id 1 instead of 0.
 */
package cloud.dorlavo.apperp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {
    /**
     * The last path segment, erp-2.0.apk, is the file name the tests expect under Download and in
     * the FileProvider uri.
     */
    private static final String URL = "https://updates.example.com/erp-2.0.apk";
    /**
     * MIME type that every installer intent must carry.
     */
    private static final String APK = "application/vnd.android.package-archive";

    private MainActivity activity;
    private DownloadManager downloads;
    private SharedPreferences prefs;
    private ShadowApplication app;

    @Before
    public void start() {
        activity = PluginCalls.start();
        app = shadowOf(activity.getApplication());
        // The preferences the plugin keeps its pending download id in; the restart test seeds them
        // directly.
        prefs = activity.getSharedPreferences(AppUpdatePlugin.PREFS_NAME, Context.MODE_PRIVATE);
        downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow numbers downloads from 0, a phone from 1: this one takes id 0.
        downloads.enqueue(new DownloadManager.Request(Uri.parse("https://updates.example.com/other.bin")));
    }

    /**
     * Calls download and waits for the whole reply, which is either {success, data} or {success:
     * false, error}.
     */
    private JSONObject download(String url) throws Exception {
        return PluginCalls.call(activity, "AppUpdate", "download", new JSONObject().put("url", url));
    }

    /**
     * The status is set before the broadcast so that handling the broadcast finds it. Idling the
     * main looper delivers the broadcast to its receivers before the test asserts.
     */
    private void complete(long id, int status) {
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(status);
        activity.getApplication().sendBroadcast(
            new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** AppUpdateInstallReceiver from the manifest, and the plugin's own while a download runs. */
    private int completionReceivers() {
        // Counts every receiver registered for the completion action, from the manifest or at
        // runtime.
        return app.getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size();
    }

    @Test
    public void downloadQueuesTheUrlAndItsCompletionOpensTheInstaller() throws Exception {
        // A blank URL is rejected, and the count stays at the manifest's single receiver.
        assertEquals("下载地址不能为空", download(" ").getJSONObject("error").getString("message"));
        assertEquals(1, completionReceivers());

        JSONObject data = download(URL).getJSONObject("data");

        // The id is 1 because setup already took id 0.
        assertEquals(1, data.getLong("downloadId"));
        assertFalse(data.getBoolean("alreadyDownloaded"));
        assertEquals(1, prefs.getLong(AppUpdatePlugin.KEY_DOWNLOAD_ID, -1));
        // The destination is the public Download folder plus the URL's file name.
        assertTrue(shadowOf(shadowOf(downloads).getRequest(1)).getDestination().getPath().endsWith("/Download/erp-2.0.apk"));
        // While the download runs, the plugin's own receiver is added next to the manifest's.
        assertEquals(2, completionReceivers());

        complete(1, DownloadManager.STATUS_SUCCESSFUL);

        Intent installer = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(downloads.getUriForDownloadedFile(1), installer.getData());
        assertEquals(APK, installer.getType());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        // Masking checks that both flags are set and tolerates any other flags.
        assertEquals(flags, installer.getFlags() & flags);
        // Starting the installer removes the stored id.
        assertFalse(prefs.contains(AppUpdatePlugin.KEY_DOWNLOAD_ID));
    }

    @Test
    public void afterARestartOnlyTheStoredSuccessfulDownloadInstalls() throws Exception {
        // Imitates a restart: the request is enqueued without the plugin, and only its id is
        // stored, so only the manifest receiver can react.
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse(URL)));
        prefs.edit().putLong(AppUpdatePlugin.KEY_DOWNLOAD_ID, id).commit();

        // Id 0 succeeds but is not the stored id, and the stored id fails, so neither starts the
        // installer.
        complete(0, DownloadManager.STATUS_SUCCESSFUL);
        complete(id, DownloadManager.STATUS_FAILED);
        assertNull(app.getNextStartedActivity());

        complete(id, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(downloads.getUriForDownloadedFile(id), app.getNextStartedActivity().getData());
        // The first success cleared the stored id, so a repeated broadcast for the same id starts
        // nothing.
        complete(id, DownloadManager.STATUS_SUCCESSFUL);
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void aDownloadedApkOfThisAppAndItsSignersIsReused() throws Exception {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Points external storage at the Download folder's parent, so the public Downloads
        // directory resolves to a writable folder.
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().toPath());
        folder.mkdirs();
        File apk = new File(folder, "erp-2.0.apk");
        // The bytes are arbitrary: the shadow package manager answers with the archive info
        // registered below, not by parsing the file.
        Files.write(apk.toPath(), new byte[]{ 1, 2, 3 });
        PackageManager packageManager = activity.getPackageManager();
        // The installed app is signed with a1b2.
        shadowOf(packageManager).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signedBy("a1b2");
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signingInfo = signedBy("c3d4");
        shadowOf(packageManager).setPackageArchiveInfo(apk.getAbsolutePath(), archive);

        // The archive's signer c3d4 differs, so the file is not reused and a new download is
        // queued.
        assertFalse(download(URL).getJSONObject("data").getBoolean("alreadyDownloaded"));

        archive.signingInfo = signedBy("a1b2");
        shadowOf(packageManager).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        // With matching package and signer, the existing file is reused and the installer starts
        // at once.
        assertTrue(download(URL).getJSONObject("data").getBoolean("alreadyDownloaded"));
        Intent installer = app.getNextStartedActivity();
        // FileProvider authority is the package name plus .fileprovider, and the file sits under
        // the downloads path.
        assertEquals("content://cloud.dorlavo.apperp.fileprovider/downloads/erp-2.0.apk", installer.getData().toString());
        assertEquals(APK, installer.getType());
    }

    /**
     * Builds a SigningInfo holding exactly one signature made from the given hex string.
     */
    private static SigningInfo signedBy(String signature) {
        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(new Signature[]{ new Signature(signature) });
        return signingInfo;
    }
}
