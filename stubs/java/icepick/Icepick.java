/*
 * Stand-in for the icepick library's entry point (not served by any registry): finds the class
 * named getClass().getName() + "$$Icepick" (or of the nearest superclass that has one) and
 * lets it save or restore the target's @State fields.
 */
package icepick;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class Icepick {
    private static final Map<Class<?>, Injector.Object<java.lang.Object>> INJECTORS = new HashMap<>();
    private static final Injector.Object<java.lang.Object> NONE = new Injector.Object<>();

    private Icepick() {
    }

    @SuppressWarnings("unchecked")
    private static Injector.Object<java.lang.Object> injectorFor(Class<?> cls) {
        Injector.Object<java.lang.Object> injector = INJECTORS.get(cls);
        if (injector != null) return injector;
        if (cls == null || cls.getName().startsWith("android.") || cls.getName().startsWith("androidx.")
                || cls.getName().startsWith("java.")) {
            return NONE;
        }
        try {
            injector = (Injector.Object<java.lang.Object>) Class.forName(cls.getName() + "$$Icepick", true, cls.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            injector = injectorFor(cls.getSuperclass());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to create the state injector of " + cls.getName(), e);
        }
        INJECTORS.put(cls, injector);
        return injector;
    }

    public static <T> void saveInstanceState(T target, Bundle state) {
        injectorFor(target.getClass()).save(target, state);
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        if (state != null) injectorFor(target.getClass()).restore(target, state);
    }
}
