/*
 * Turns a database cursor into a TimeWindow. The window's start is the long in column 0 of the
 * cursor's first row, and its end is the millisecond value given at construction.
 */
package unnamed;

import android.database.Cursor;

import com.google.android.datatransport.runtime.firebase.transport.TimeWindow;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;

public final class TimeWindowReader implements SQLiteEventStore.Function {
    public final long endMillis;

    public TimeWindowReader(long endMillis) {
        this.endMillis = endMillis;
    }

    @Override
    public final Object apply(Object o) {
        long time = endMillis;
        Cursor cursor = (Cursor) o;

        cursor.moveToNext();

        return new TimeWindow(cursor.getLong(0), time);
    }
}
