package app.main.listeners;

import android.content.IntentSender;
import android.util.Log;

import com.melravan.delivery.ui.MainActivity;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public final class InAppUpdateListener implements OnSuccessListener<AppUpdateInfo>, SwipeRefreshLayout.OnRefreshListener {
    public final MainActivity activity;

    public InAppUpdateListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Any availability other than an update in progress does nothing. A failure to send the resume
     * intent is logged, not rethrown.
     */
    @Override
    public void onSuccess(AppUpdateInfo info) {
        MainActivity mainActivity = this.activity;
        // An update is already in progress: resume it.
        if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            try {
                mainActivity.appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, mainActivity, 105);
            } catch (IntentSender.SendIntentException e) {
                Log.w("MainActivity", "Unable to resume in-app update", e);
            }
        }
    }

    /** Pull to refresh: reloads the page and stops the spinner. */
    @Override
    public void onRefresh() {
        if (activity.webView != null) {
            activity.webView.reload();
        }
        if (activity.swipeRefresh != null) {
            activity.swipeRefresh.setRefreshing(false);
        }
    }
}
