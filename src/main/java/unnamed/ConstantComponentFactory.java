/*
 * Firebase component factory that ignores the container and returns the object given at
 * construction on every create call, so all requesters share one instance.
 */
package unnamed;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class ConstantComponentFactory implements ComponentFactory {
    public final Object instance;

    public ConstantComponentFactory(Object obj) {
        this.instance = obj;
    }

    @Override
    public final Object create(ComponentContainer container) {
        return this.instance;
    }
}
