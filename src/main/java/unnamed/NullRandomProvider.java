/*
 * A single shared Provider instance whose get always returns null; reading the Random from
 * RemoteConfigComponent.a has no effect on that result.
 */
package unnamed;

import com.google.firebase.inject.Provider;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

import java.util.Random;

public final class NullRandomProvider implements Provider {
    public static final NullRandomProvider INSTANCE = new NullRandomProvider();

    @Override
    public final Object get() {
        Random random = RemoteConfigComponent.a;
        return null;
    }
}
