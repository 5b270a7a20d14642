/*
 * Opens the package installer for an update package once the system download manager reports that
 * its download has finished. The broadcast entry point and the static handler run the same checks
 * in order. The download id must match the id stored under AppUpdatePlugin's preference key. The
 * download manager must report success for it, and a content Uri must exist for the file.
 * AppUpdatePlugin stores that id when it enqueues a download and also calls the static handler
 * from its own runtime receiver, so both paths share these checks.
 */
package cloud.dorlavo.apperp;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

public class AppUpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action returns at once, so only download completions reach the handler.
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }

        // -1 marks a missing extra, and the handler rejects it because it is not positive.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        handleDownloadComplete(context, downloadId);
    }

    public static boolean handleDownloadComplete(Context context, long downloadId) {
        SharedPreferences prefs = context.getSharedPreferences(AppUpdatePlugin.PREFS_NAME, Context.MODE_PRIVATE);
        long expectedDownloadId = prefs.getLong(AppUpdatePlugin.KEY_DOWNLOAD_ID, -1);
        // Rejects ids of zero or less and completions of any other download. For example, a
        // broadcast for id 42 while 57 is stored returns false.
        if (downloadId <= 0 || downloadId != expectedDownloadId) {
            return false;
        }

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null || !isDownloadSuccessful(downloadManager, downloadId)) {
            return false;
        }

        Uri downloadedFileUri = downloadManager.getUriForDownloadedFile(downloadId);
        if (downloadedFileUri == null) {
            return false;
        }

        // The stored id is cleared before launching. A second completion for the same id, arriving
        // through the other receiver path, then reads -1, fails the match and does not open the
        // installer twice.
        prefs.edit().remove(AppUpdatePlugin.KEY_DOWNLOAD_ID).apply();
        Intent installIntent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(downloadedFileUri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // A failed launch returns false, and AppUpdatePlugin's runtime receiver stays registered
        // in that case.
        try {
            context.startActivity(installIntent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isDownloadSuccessful(DownloadManager downloadManager, long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        // try-with-resources closes the cursor on every return path. A null cursor, or one with no
        // first row, means there is no record for this id.
        try (Cursor cursor = downloadManager.query(query.setFilterById(downloadId))) {
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            // getColumnIndex returns -1 when the column is absent, and that counts as not
            // successful.
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            return columnIndex >= 0
                && cursor.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL;
        }
    }

}
