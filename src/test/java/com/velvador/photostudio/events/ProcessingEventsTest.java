package com.velvador.photostudio.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.photo.opeapi.exceptions.BadImage;
import com.velvador.photo.opeapi.exceptions.MouthClosed;
import com.velvador.photo.opeapi.exceptions.NoFace;
import com.velvador.photostudio.models.ProcessingProgressState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Progress and error events of a processing session, as a screen shows or restores them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProcessingEventsTest {

    private static <T extends Parcelable> T throughParcel(T event, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            event.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void progressTextShowsTheStepCountWhileProcessing() {
        Application app = RuntimeEnvironment.getApplication();
        // Counts given the wrong way round are swapped.
        ProcessingProgressEvent event = new ProcessingProgressEvent(1.5, ProcessingProgressState.PROCESSING, 5, 3);
        assertEquals("Please wait 3/5", event.buildStatusText(app));
        assertEquals("Please wait…", new ProcessingProgressEvent(1.5, ProcessingProgressState.PROCESSING, 1, 1).buildStatusText(app));
        assertEquals("Preparing…", new ProcessingProgressEvent(1.5, ProcessingProgressState.UPLOADING).buildStatusText(app));
        assertEquals("Downloading…", new ProcessingProgressEvent(1.5, ProcessingProgressState.DOWNLOADING).buildStatusText(app));

        ProcessingProgressEvent back = throughParcel(event, ProcessingProgressEvent.CREATOR);
        assertEquals(1.5, back.sessionId, 0);
        assertEquals(ProcessingProgressState.PROCESSING, back.state);
        assertEquals(3, back.progress);
        assertEquals(5, back.total);
        assertEquals(event.createdAt, back.createdAt);
    }

    @Test
    public void faceErrorIsKnownAgainAfterARestore() {
        ConstructorProcessingErrorEvent noFace = throughParcel(
                new ConstructorProcessingErrorEvent(2.0, new NoFace()), ConstructorProcessingErrorEvent.CREATOR);
        assertEquals(2.0, noFace.sessionId, 0);
        assertTrue(noFace.hasFaceError());
        assertEquals("-1000 : No face", noFace.error.getMessage());
        assertTrue(ConstructorProcessingErrorEvent.isFaceException(new MouthClosed("m")));
        assertFalse(ConstructorProcessingErrorEvent.isFaceException(new BadImage("b")));

        ProcessingErrorEvent other = throughParcel(
                new ProcessingErrorEvent(3.0, new IllegalStateException("x")), ProcessingErrorEvent.CREATOR);
        assertEquals(3.0, other.sessionId, 0);
        assertEquals("x", other.error.getMessage());
    }
}
