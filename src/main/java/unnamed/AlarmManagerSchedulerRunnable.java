package unnamed;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

public final class AlarmManagerSchedulerRunnable implements Runnable {
    /**
     * The class has no state, so a single shared instance is reused everywhere.
     */
    public static final AlarmManagerSchedulerRunnable instance = new AlarmManagerSchedulerRunnable();

    @Override
    public final void run() {
        // Only reads the receiver's static field; the value is not used.
        int value = AlarmManagerSchedulerBroadcastReceiver.a;
    }
}
