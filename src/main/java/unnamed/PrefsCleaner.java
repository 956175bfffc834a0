package unnamed;

import android.content.Context;

/**
 * Reads the named preference files once, off the main thread, so that later reads on the main
 * thread find them already loaded.
 */
public final class PrefsCleaner implements Runnable {
    public final String[] names;
    public final Context context;

    public PrefsCleaner(String[] names, Context context) {
        this.names = names;
        this.context = context;
    }

    @Override
    public void run() {
        for (String name : names) {
            if (name == null) continue;
            try {
                context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
