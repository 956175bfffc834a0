package unnamed;

import android.content.Context;

import com.velvador.analytics.vmanalytics.IVMAnalyticProvider;
import com.velvador.photostudio.services.SendAnalyticsEventsService;

import java.util.ArrayList;

/** Sends the analytics events left when the app's task was removed. */
public final class AnalyticsEventsRunnable implements Runnable {
    public final Context context;
    public final ArrayList<IVMAnalyticProvider.EventWithNum> events;

    public AnalyticsEventsRunnable(Context context, ArrayList<IVMAnalyticProvider.EventWithNum> events) {
        this.context = context;
        this.events = events;
    }

    @Override
    public void run() {
        SendAnalyticsEventsService.trackEvents(context, events);
    }
}
