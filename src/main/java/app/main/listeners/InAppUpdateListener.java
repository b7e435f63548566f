package app.main.listeners;

import android.content.IntentSender;
import android.util.Log;

import com.melravan.delivery.ui.MainActivity;

import inappupdate.UpdateFlow;
import inappupdate.UpdateInfo;

import tasks.ResultListener;

import updates.UpdateListener;

public final class InAppUpdateListener implements ResultListener, UpdateListener {
    public final MainActivity activity;

    public InAppUpdateListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The result must be an UpdateInfo, and any availability other than 3 does nothing. A failure
     * to send the resume intent is logged, not rethrown.
     */
    @Override
    public void onResult(Object result) {
        UpdateInfo info = (UpdateInfo) result;
        MainActivity current = MainActivity.instance;
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        // 3: an update is already in progress, resume it
        if (info.availability == 3) {
            try {
                mainActivity.appUpdateManager.getClass();
                UpdateFlow.resume(info, mainActivity);
            } catch (IntentSender.SendIntentException e) {
                Log.w("MainActivity", "Unable to resume in-app update", e);
            }
        }
    }
}
