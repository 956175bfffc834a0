package com.velvador.photostudio.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.MatrixCursor;
import android.net.Uri;

import com.velvador.photostudio.observers.CompatCursorObserverWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A loader's cursor tells which URI to watch, so the list reloads when its table changes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CompatCursorTest {

    @Test
    public void loaderObserverWatchesTheCursorsUriAndItsChildren() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        Uri tabs = Uri.parse("content://app.db/tabs");
        Uri other = Uri.parse("content://app.db/other");

        assertNull(new CompatCursor(new MatrixCursor(new String[]{"_id"})).getNotificationUri());
        // (setNotificationUris is left out: Robolectric's CursorWrapper shadow can't pass it on.)
        CompatCursor cursor = new CompatCursor(new MatrixCursor(new String[]{"_id"}), resolver, tabs);
        assertEquals(Arrays.asList(tabs), cursor.getNotificationUris());
        assertEquals(tabs, cursor.getNotificationUri());

        final List<Uri> changes = new ArrayList<>();
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        };
        CompatCursorObserverWrapper wrapper = new CompatCursorObserverWrapper(cursor, observer);
        wrapper.register(app);
        wrapper.register(app);
        resolver.notifyChange(Uri.withAppendedPath(tabs, "3"), null);
        resolver.notifyChange(other, null);
        assertEquals(Arrays.asList(Uri.withAppendedPath(tabs, "3")), changes);
        wrapper.unregister(app);
        resolver.notifyChange(tabs, null);
        assertEquals(1, changes.size());
    }
}
