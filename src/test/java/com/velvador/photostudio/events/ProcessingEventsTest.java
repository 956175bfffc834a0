package com.velvador.photostudio.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velvador.photo.opeapi.exceptions.BadImage;
import com.velvador.photo.opeapi.exceptions.MouthClosed;
import com.velvador.photo.opeapi.exceptions.NoFace;
import com.velvador.photostudio.models.ProcessingProgressState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Progress and error events of a processing session, as a screen shows them. */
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
}
