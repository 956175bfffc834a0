/*
 * A single shared Provider instance whose get always returns null; reading OptionalProvider.a has
 * no effect on that result.
 */
package unnamed;

import com.google.firebase.components.OptionalProvider;
import com.google.firebase.inject.Provider;

public final class EmptyOptionalProvider implements Provider {
    public static final EmptyOptionalProvider INSTANCE = new EmptyOptionalProvider();

    @Override
    public final Object get() {
        int i = OptionalProvider.a;
        return null;
    }
}
