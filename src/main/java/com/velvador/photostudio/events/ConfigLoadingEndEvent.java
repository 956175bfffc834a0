/*
 * Reports the end of a config load: the error, if any, and whether the config changed. toString
 * prints both fields, and string concatenation turns a null error into the text "null".
 */
package com.velvador.photostudio.events;

public class ConfigLoadingEndEvent {

    public final boolean configChanged;
    public final Throwable error;

    public ConfigLoadingEndEvent(Throwable error,
                                 boolean configChanged) {
        this.error = error;
        this.configChanged = configChanged;
    }

    @Override
    public String toString() {
        return ConfigLoadingEndEvent.class.getSimpleName()
                + "[configChanged=" + configChanged
                + ", error=" + error
                + "]";
    }
}
