/*
 * Builds MainActivity under Robolectric with Play's FakeAppUpdateManager placed in
 * appUpdateManager before start, then checks which update flows resume starts and how results for
 * request code 105 are handled. The fake's overridden startUpdateFlowForResult notes each flow in
 * started before doing its normal work.
 */
package com.melravan.delivery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.melravan.delivery.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** In-app update, Play's fake update manager standing in for the Play Store. */
@RunWith(RobolectricTestRunner.class)
public class InAppUpdateTest {
    /**
     * Each entry is "type/requestCode", as in AppUpdateType.IMMEDIATE + "/105".
     */
    private final List<String> started = new ArrayList<>();
    private FakeAppUpdateManager fake;

    @Before
    public void setUp() {
        TestSupport.resetProcess();
        // Play's fake, noting the flows asked of it (it starts none for an update in progress).
        fake = new FakeAppUpdateManager(TestSupport.app()) {
            @Override
            public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode) {
                started.add(type + "/" + requestCode);
                return super.startUpdateFlowForResult(info, type, activity, requestCode);
            }
        };
    }

    private MainActivity resumeWithFake() {
        // Only create runs before the fake is assigned, so start and resume already see the fake.
        var controller = Robolectric.buildActivity(MainActivity.class).create();
        controller.get().appUpdateManager = fake;
        controller.start().postCreate(null).resume().visible();
        // Waits up to 20 000 ms for webView to be set, so the activity's background startup has
        // finished before the test asserts.
        TestSupport.idleUntil(() -> controller.get().webView != null, 20_000);
        return controller.get();
    }

    @Test
    public void resumeResumesUpdateInProgressAsImmediateFlow() {
        // Starting an immediate flow on the fake directly, then accepting and beginning the
        // download, leaves an update in progress; clearing started keeps only the activity's own
        // calls.
        fake.setUpdateAvailable(2);
        fake.startUpdateFlowForResult(fake.getAppUpdateInfo().getResult(), AppUpdateType.IMMEDIATE, (Activity) null, 105);
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        started.clear();
        resumeWithFake();
        // On resume the activity has to restart the flow as IMMEDIATE with request code 105.
        assertEquals(List.of(AppUpdateType.IMMEDIATE + "/105"), started);
    }

    @Test
    public void resumeStartsNothingWithoutUpdateInProgress() {
        // Two separate activities are resumed, one with no update and one with an update available
        // but not in progress; neither may start a flow.
        fake.setUpdateNotAvailable();
        resumeWithFake();
        fake.setUpdateAvailable(2);
        resumeWithFake();
        assertEquals(List.of(), started);
    }

    @Test
    public void updateResultCancelledClosesActivityFailedToasts() {
        MainActivity activity = resumeWithFake();
        // RESULT_OK gives no toast; a failed update toasts and keeps the activity open; only
        // cancel toasts and finishes it.
        shadowOf(activity).callOnActivityResult(105, Activity.RESULT_OK, null);
        assertNull(ShadowToast.getLatestToast());
        shadowOf(activity).callOnActivityResult(105, ActivityResult.RESULT_IN_APP_UPDATE_FAILED, null);
        assertEquals("App download failed.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        shadowOf(activity).callOnActivityResult(105, Activity.RESULT_CANCELED, null);
        assertEquals("Kindly update this app", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
