/*
 * Turns rows from an event store query into persisted transport events and appends one per row to
 * the caller's list, each with the given transport context. Each row supplies an id, a string, two
 * longs, an encoding and a payload. The payload is either an inline blob or, when not inlined, the
 * bytes read from event_payloads through PayloadBytesReader. Rows are read from the cursor's
 * current position to its end, in cursor order, and the method returns null.
 */
package unnamed;

import android.database.Cursor;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.AutoValue_EventInternal;
import com.google.android.datatransport.runtime.EncodedPayload;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.AutoValue_PersistedEvent;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;

import java.util.List;

public final class PersistedEventsLoader implements SQLiteEventStore.Function {
    public final SQLiteEventStore store;
    public final List events;
    public final TransportContext transportContext;

    public PersistedEventsLoader(SQLiteEventStore store, List events, TransportContext transportContext) {
        this.store = store;
        this.events = events;
        this.transportContext = transportContext;
    }

    @Override
    public final Object apply(Object cursor) {
        SQLiteEventStore store = this.store;
        List events = this.events;
        TransportContext transportContext = this.transportContext;
        Cursor c = (Cursor) cursor;
        while (c.moveToNext()) {
            long id = c.getLong(0);
            // Column 7 is the inline flag. Any non-zero value means the payload bytes are in
            // column 5 of this row.
            boolean shouldInline = c.getInt(7) != 0;
            EventInternal.Builder builder = EventInternal.a();
            builder.f(c.getString(1));
            builder.e(c.getLong(2));
            builder.g(c.getLong(3));
            if (shouldInline) {
                String encoding = c.getString(4);
                byte[] bytes = c.getBlob(5);
                // A null encoding column falls back to SQLiteEventStore.o, and this holds in both
                // branches.
                builder.d(new EncodedPayload(encoding == null ? SQLiteEventStore.o : new Encoding(encoding), bytes));
            } else {
                String encoding = c.getString(4);
                // Non-inlined payloads live in event_payloads rows keyed by the event id. Ordering
                // by sequence_num lets PayloadBytesReader read them in order.
                builder.d(new EncodedPayload(encoding == null ? SQLiteEventStore.o : new Encoding(encoding),
                        (byte[]) SQLiteEventStore.B(store.g().query(
                                "event_payloads",
                                new String[]{"bytes"},
                                "event_id = ?",
                                new String[]{String.valueOf(id)},
                                null,
                                null,
                                "sequence_num"), PayloadBytesReader.instance)));
            }
            // Column 6 is optional; when it is null, the builder field b is left unset.
            if (!c.isNull(6)) {
                ((AutoValue_EventInternal.Builder) builder).b = c.getInt(6);
            }
            events.add(new AutoValue_PersistedEvent(id, transportContext, builder.b()));
        }
        return null;
    }
}
