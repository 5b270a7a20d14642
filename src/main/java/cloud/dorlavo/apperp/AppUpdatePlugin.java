/*
 * Lets the web layer download an update package through the system download manager into the
 * public Downloads directory and then hand it to the package installer. If a non-empty file with
 * the guessed name already exists there and matches this app's package name and signer set, the
 * installer opens at once and no download starts. Otherwise the enqueued id is saved in shared
 * preferences and a runtime receiver is registered. That receiver defers to
 * AppUpdateInstallReceiver.handleDownloadComplete, which checks the saved id. The receiver field
 * is the only instance state; it is cleared after a successful launch or when the plugin is
 * destroyed.
 */
package cloud.dorlavo.apperp;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    /**
     * AppUpdateInstallReceiver reads and clears the stored download id under these same names.
     */
    static final String PREFS_NAME = "app_update";
    static final String KEY_DOWNLOAD_ID = "download_id";

    /**
     * Holds at most one receiver, because registerDownloadReceiver unregisters any previous one
     * before replacing it.
     */
    private BroadcastReceiver downloadReceiver;

    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        // Blank or whitespace-only urls are rejected before any system service is used.
        if (url == null || url.trim().isEmpty()) {
            call.reject("下载地址不能为空");
            return;
        }

        try {
            DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                call.reject("系统下载服务不可用");
                return;
            }

            Uri uri = Uri.parse(url);
            // URLUtil.guessFileName derives the name from the url, using the package mime type as
            // a hint. The same name serves both the existence check and the download destination,
            // so a repeated call for the same url looks at the earlier file.
            String filename = URLUtil.guessFileName(url, null, "application/vnd.android.package-archive");
            File destination = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                filename
            );
            // A reused file must be non-empty and pass isSignedLikeThisApp. A file from another
            // package or signer falls through to a new download.
            if (destination.exists() && destination.length() > 0 && isSignedLikeThisApp(destination)) {
                // If openInstaller throws, the outer catch rejects the call instead of resolving
                // it.
                openInstaller(destination);
                JSObject existingResult = new JSObject();
                existingResult.put("alreadyDownloaded", true);
                call.resolve(existingResult);
                return;
            }
            // The notification stays visible after completion. Metered and roaming networks are
            // allowed, so mobile data does not hold the download back.
            DownloadManager.Request request = new DownloadManager.Request(uri)
                .setTitle("示例 ERP 更新包")
                .setDescription("正在下载最新版本")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);

            // The id is stored before the receiver is registered, so whichever receiver handles
            // the completion can compare against it.
            long downloadId = downloadManager.enqueue(request);
            getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_DOWNLOAD_ID, downloadId)
                .apply();
            registerDownloadReceiver();

            JSObject result = new JSObject();
            result.put("downloadId", downloadId);
            result.put("alreadyDownloaded", false);
            call.resolve(result);
        } catch (Exception error) {
            // An exception without a message falls back to a fixed text, so the rejection always
            // carries one.
            String message = error.getMessage() == null ? "启动系统下载失败" : error.getMessage();
            call.reject(message, error);
        }
    }

    /**
     * Stays registered while broadcasts for other downloads arrive, and unregisters itself once
     * the installer has been launched, or when the plugin is destroyed.
     */
    private void registerDownloadReceiver() {
        // Replaces any receiver left from an earlier download, so repeated calls keep only one
        // registered.
        unregisterDownloadReceiver();
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    return;
                }

                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // A false result, whether for another id, an unsuccessful download or a failed
                // launch, keeps the receiver waiting.
                if (AppUpdateInstallReceiver.handleDownloadComplete(context, downloadId)) {
                    unregisterDownloadReceiver();
                }
            }
        };

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Context.RECEIVER_EXPORTED exists only from Android 13, so older versions use the
        // overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The completion broadcast comes from the download provider, another app
            getContext().registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            getContext().registerReceiver(downloadReceiver, filter);
        }
    }

    private void unregisterDownloadReceiver() {
        if (downloadReceiver == null) {
            return;
        }

        // Unregistering a receiver the context does not hold throws. The exception is swallowed
        // here, so the field is cleared in every case.
        try {
            getContext().unregisterReceiver(downloadReceiver);
        } catch (Exception ignored) {
        }
        downloadReceiver = null;
    }

    @Override
    protected void handleOnDestroy() {
        // Removes the runtime receiver when the plugin is torn down, so the context does not keep
        // delivering to it.
        unregisterDownloadReceiver();
    }

    private boolean isSignedLikeThisApp(File file) {
        Context context = getContext();
        PackageManager packageManager = context.getPackageManager();
        // Android 9 and later use signing certificates, while older versions use the legacy
        // signatures field; signersOf reads the matching field.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        try {
            PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
            // The archive must parse and carry this app's own package name before any signers are
            // compared.
            if (archiveInfo == null || !context.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = packageManager.getPackageInfo(context.getPackageName(), flags);
            Signature[] archiveSigners = signersOf(archiveInfo);
            Signature[] installedSigners = signersOf(installedInfo);
            // Signers are compared as sets, so their order does not matter. An empty archive list
            // never matches. For example, archive {A} against installed {A} is true, but {A,B}
            // against {A} is false.
            return archiveSigners != null && installedSigners != null && archiveSigners.length > 0
                && new HashSet<>(Arrays.asList(archiveSigners)).equals(new HashSet<>(Arrays.asList(installedSigners)));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static Signature[] signersOf(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A null signingInfo yields null, which isSignedLikeThisApp treats as no match.
            return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    private void openInstaller(File file) {
        // getUriForFile throws IllegalArgumentException when no provider with this authority
        // covers the file, and download's catch turns that into a rejection.
        Uri installUri = FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".fileprovider",
            file
        );
        // Read permission on the content Uri lets the installer open the file. NEW_TASK allows the
        // activity to start from a non-activity context.
        Intent installIntent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(installUri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().startActivity(installIntent);
    }

}
