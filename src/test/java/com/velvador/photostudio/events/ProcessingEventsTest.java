package com.velvador.photostudio.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.velvador.photo.opeapi.exceptions.BadImage;
import com.velvador.photo.opeapi.exceptions.InProgressTimeoutException;
import com.velvador.photo.opeapi.exceptions.MouthClosed;
import com.velvador.photo.opeapi.exceptions.NoFace;
import com.velvador.photostudio.activities.PhotoJobs;
import com.velvador.photostudio.fragments.ProcessingServerErrorDialogFragment;
import com.velvador.photostudio.models.ProcessingProgressState;
import com.velvador.photostudio.services.OpeProcessor;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlinx.coroutines.DelayKt;

/** Progress and error events of a processing session, as a screen shows them, and the session's run. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProcessingEventsTest {

    @Test
    public void progressTextShowsTheStepCountWhileProcessing() {
        Application app = RuntimeEnvironment.getApplication();
        // Counts given the wrong way round are swapped.
        ProcessingProgressEvent event = new ProcessingProgressEvent(1.5, ProcessingProgressState.PROCESSING, 5, 3);
        assertEquals("Please wait 3/5", event.buildStatusText(app));
        assertEquals("Please wait…", new ProcessingProgressEvent(1.5, ProcessingProgressState.PROCESSING, 1, 1).buildStatusText(app));
        assertEquals("Preparing…", new ProcessingProgressEvent(1.5, ProcessingProgressState.UPLOADING).buildStatusText(app));
        assertEquals("Downloading…", new ProcessingProgressEvent(1.5, ProcessingProgressState.DOWNLOADING).buildStatusText(app));
    }

    @Test
    public void faceErrorsAreKnownByTheirKind() {
        assertTrue(new ConstructorProcessingErrorEvent(2.0, new NoFace()).hasFaceError());
        assertTrue(ConstructorProcessingErrorEvent.isFaceException(new MouthClosed("m")));
        assertFalse(ConstructorProcessingErrorEvent.isFaceException(new BadImage("b")));
    }

    /** The server error's dialog: its OK button is logged as "ok" alone, with no "back" beside it. */
    @Test
    public void serverErrorsOkIsLoggedOnce() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The analytics' device info reads the install source, which a plain host leaves unset.
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, null);
        List<String> tapped = new ArrayList<>();
        AnalyticsWrapper.getAnalyticManager(activity).providers.put("vmanalytics", (event, duplicate) -> {
            if (event.name.equals("popup_button_tapped")) tapped.add(event.params.get(0).value);
        });
        assertTrue(ProcessingServerErrorDialogFragment.showServerErrorDialog(activity, new InProgressTimeoutException(), null));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ProcessingServerErrorDialogFragment.Companion.getTAG());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("ok"), tapped);
    }

    /** A session started again while its run goes on: the old run is cancelled, the new one and its notification go on. */
    @Test
    public void aSessionStartedAgainKeepsItsNewRun() {
        Application app = RuntimeEnvironment.getApplication();
        OpeProcessor processor = OpeProcessor.Companion.getInstance(app);
        processor.runAsync(3.0, new Notification(), "first", true, (scope, c) -> DelayKt.delay(60_000, c));
        AtomicBoolean firstEnded = new AtomicBoolean();
        // Handlers run in the order they were added: this one after the service's own.
        processor.getJob().invokeOnCompletion(e -> { firstEnded.set(true); return Unit.INSTANCE; });
        processor.runAsync(3.0, new Notification(), "second", true, (scope, c) -> DelayKt.delay(60_000, c));
        PhotoJobs.await("the first run's end", firstEnded::get);
        assertTrue(processor.isActive(3.0));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        processor.stopSelf();
    }
}
