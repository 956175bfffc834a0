/*
 * Event with no fields, so receivers learn only that it occurred.
 */
package com.velvador.photostudio.events;

import com.velvador.photostudio.models.config.Settings;

public class ConfigSettingsChangedEvent {
    public ConfigSettingsChangedEvent(Settings settings) {
    }
}
