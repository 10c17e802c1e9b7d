/*
 * Reads the local page's bite-version from htmlFile and queues a new BackgroundTask on the
 * activity's executor, which posts its own progress and result.
 */
package R;

import android.view.View;

import com.lorlevel.app.MainActivity;

import task.BackgroundTask;

// The retry button: hides the failure and runs the update check again.
public final class UpdateClickListener implements View.OnClickListener {
    private final MainActivity activity;

    public UpdateClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.updateStatus.setVisibility(View.GONE);
        activity.updateButton.setVisibility(View.GONE);
        // A missing or unreadable version becomes an empty string, so the task never receives
        // null.
        String localVersion = VersionReader.readBiteVersion(activity.htmlFile);
        activity.executor.execute(
                new BackgroundTask(localVersion != null ? localVersion : "", 1, activity));
    }
}
