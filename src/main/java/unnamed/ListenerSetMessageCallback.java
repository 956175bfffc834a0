/*
 * Handler callback for an ExoPlayer ListenerSet. On any message it walks the set's listener
 * holders in order, and for each holder whose d is false and c is true it builds a FlagSet from
 * the holder's builder, replaces the builder with an empty one, clears c, and passes that FlagSet
 * with the holder's a to the set's IterationFinishedEvent.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.google.android.exoplayer2.util.FlagSet;
import com.google.android.exoplayer2.util.ListenerSet;

import java.util.Iterator;

public final class ListenerSetMessageCallback implements Handler.Callback {
    public final ListenerSet listenerSet;

    public ListenerSetMessageCallback(ListenerSet listenerSet) {
        this.listenerSet = listenerSet;
    }

    @Override // android.os.Handler.Callback
    public final boolean handleMessage(Message message) {
        ListenerSet listenerSet = this.listenerSet;
        Iterator it = listenerSet.d.iterator();
        while (it.hasNext()) {
            ListenerSet.ListenerHolder listenerHolder = (ListenerSet.ListenerHolder)it.next();
            ListenerSet.IterationFinishedEvent iterationFinishedEvent = listenerSet.c;
            if (!listenerHolder.d && listenerHolder.c) {
                FlagSet flagSet = listenerHolder.b.b();
                listenerHolder.b = new FlagSet.Builder();
                listenerHolder.c = false;
                iterationFinishedEvent.a(listenerHolder.a, flagSet);
            }
            // The walk stops early once b.e(0) returns true; either way the message is reported as
            // handled.
            if (listenerSet.b.e(0)) {
                break;
            }
        }
        return true;
    }
}
