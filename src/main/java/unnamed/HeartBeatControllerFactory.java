/*
 * Firebase component factory that builds a DefaultHeartBeatController from four lookups on the
 * component container: the Context, the result of c() on the FirebaseApp, and the
 * HeartBeatConsumer and UserAgentPublisher dependencies.
 */
package unnamed;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.heartbeatinfo.DefaultHeartBeatController;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.platforminfo.UserAgentPublisher;

public final class HeartBeatControllerFactory implements ComponentFactory {

    /**
     * Holds no state, so this one shared instance serves every registration.
     */
    public static final HeartBeatControllerFactory INSTANCE = new HeartBeatControllerFactory();

    @Override
    public final Object create(ComponentContainer container) {
        return new DefaultHeartBeatController(container.a(Context.class),
                container.a(FirebaseApp.class).c(),
                container.d(HeartBeatConsumer.class),
                container.b(UserAgentPublisher.class));
    }
}
