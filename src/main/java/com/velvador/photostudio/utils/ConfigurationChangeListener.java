package com.velvador.photostudio.utils;

/**
 * Remembers the country and language last seen in the app's configuration, so that a change of
 * either can be told to the callback's owner.
 */
public class ConfigurationChangeListener {

    /** The owner that acts on a change. */
    public interface Callback {
    }

    public final Callback callback;
    public String country;
    public String language;

    public ConfigurationChangeListener(Callback callback) {
        this.callback = callback;
    }
}
