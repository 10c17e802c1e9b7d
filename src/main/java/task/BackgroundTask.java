/*
 * Runs on the activity's executor, off the main thread, so every view change is posted through
 * mainHandler. The page is fetched from update_url into a temporary file in webDir. Its
 * bite-version is compared with the local one, and the file is either moved over htmlFile or
 * deleted before showWebView is posted. Any IOException, including a non-200 status, deletes the
 * temporary file and posts the failure text and retry button instead.
 */
package task;

import android.view.View;

import com.lorlevel.app.MainActivity;

import R.VersionReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// The update check: a newer page from the update server replaces the local one, then it is shown.
public final class BackgroundTask implements Runnable {
    private final String localVersion;
    private final MainActivity activity;

    // Every caller passes 1 as the int; nothing here depends on it.
    public BackgroundTask(String localVersion, int id, MainActivity activity) {
        this.localVersion = localVersion;
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.mainHandler.post(() -> activity.checkProgress.setVisibility(View.VISIBLE));
        // Writing to a separate file leaves htmlFile untouched by a failed or older download.
        File download = new File(activity.webDir, "index.update.tmp");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    activity.getString(com.lorlevel.app.R.string.update_url)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            // A non-200 status is turned into an IOException so it takes the same failure path; a
            // 404 shows up as that number in the status message.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("服务器返回 " + status);
            }
            // getContentLength returns -1 when the size is unknown, which makes the bar
            // indeterminate and skips the per-chunk percentages.
            int length = connection.getContentLength();
            activity.mainHandler.post(() -> {
                activity.checkProgress.setVisibility(View.GONE);
                activity.downloadProgress.setIndeterminate(length <= 0);
                activity.downloadProgress.setVisibility(View.VISIBLE);
            });
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(download)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (length > 0) {
                        // done is a long, so done * 100 cannot overflow; 4096 bytes of 8192 gives
                        // 50.
                        int percent = (int) (done * 100 / length);
                        activity.mainHandler.post(() -> activity.downloadProgress.setProgress(percent));
                    }
                }
            }
            // As in onCreate: the download wins only when both versions parse and it is newer.
            String remoteVersion = VersionReader.readBiteVersion(download);
            Integer remoteNum = remoteVersion != null ? MainActivity.parseVersion(remoteVersion) : null;
            Integer localNum = MainActivity.parseVersion(localVersion);
            if (remoteNum != null && localNum != null && remoteNum > localNum) {
                MainActivity.moveFile(download, activity.htmlFile);
            } else {
                // An equal, older or unparsable version drops the download, and the local page is
                // still shown.
                download.delete();
            }
            activity.mainHandler.post(activity::showWebView);
        } catch (IOException e) {
            // Also removes any partial file left by a failed read.
            download.delete();
            activity.mainHandler.post(() -> {
                activity.resetTitleAnimation();
                activity.checkProgress.setVisibility(View.GONE);
                activity.downloadProgress.setVisibility(View.GONE);
                activity.updateStatus.setText("更新检查失败：" + e.getMessage());
                activity.updateStatus.setVisibility(View.VISIBLE);
                activity.updateButton.setVisibility(View.VISIBLE);
            });
        }
    }
}
