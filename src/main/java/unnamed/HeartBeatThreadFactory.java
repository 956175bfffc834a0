/*
 * Thread factory, shared through INSTANCE, that gives each thread it makes the fixed name
 * "heartbeat-information-executor"; the runnable is its only other input.
 */
package unnamed;

import com.google.firebase.heartbeatinfo.DefaultHeartBeatController;

import java.util.concurrent.ThreadFactory;

public final class HeartBeatThreadFactory implements ThreadFactory {
    public static final HeartBeatThreadFactory INSTANCE = new HeartBeatThreadFactory();

    @Override
    public final Thread newThread(Runnable runnable) {
        // Reading the field makes sure DefaultHeartBeatController is initialized
        int controllerValue = DefaultHeartBeatController.a;
        return new Thread(runnable, "heartbeat-information-executor");
    }
}
