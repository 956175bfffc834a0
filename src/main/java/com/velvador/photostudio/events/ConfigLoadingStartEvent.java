/*
 * Marker event with no fields, so only its type carries meaning for receivers.
 */
package com.velvador.photostudio.events;

public class ConfigLoadingStartEvent {
    public ConfigLoadingStartEvent() {
    }
}
