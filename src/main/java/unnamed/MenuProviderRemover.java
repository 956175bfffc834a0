/*
 * Lifecycle observer pairing one MenuHostHelper with one MenuProvider: it acts only on ON_DESTROY,
 * passing the provider to the helper's c method, and ignores every other event. The lifecycle
 * owner argument is not consulted.
 */
package unnamed;

import androidx.core.view.MenuHostHelper;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class MenuProviderRemover implements LifecycleEventObserver {
    public final MenuHostHelper menuHostHelper;
    public final MenuProvider menuProvider;

    public MenuProviderRemover(MenuHostHelper menuHostHelper, MenuProvider menuProvider) {
        this.menuHostHelper = menuHostHelper;
        this.menuProvider = menuProvider;
    }

    @Override
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        MenuHostHelper menuHostHelper = this.menuHostHelper;
        MenuProvider menuProvider = this.menuProvider;
        if(event == Lifecycle.Event.ON_DESTROY) {
            menuHostHelper.c(menuProvider);
        }
    }
}
