/*
 * Supplies the config URL for the current config type and the rule for an unusable config id.
 * getConfigUrl picks by the ordinal of SyncConfigService.getConfigType: ordinals 1 and 2 map to
 * two plain http endpoints, and any other ordinal maps to the https one. Each URL is passed
 * through ServerHosts.resolve.
 */
package com.velvador.photostudio.sync;

import android.content.Context;

import com.velvador.photostudio.utils.network.ServerHosts;
public class Constants {
    public static final Character SEPARATOR = '-';

    public static String getConfigUrl(Context context) {
        switch (SyncConfigService.getConfigType(context).ordinal()) {
            case 1:
                return ServerHosts.resolve("http://dev.cfg.config-host.example/v3/android/studioapp/conf.json");
            case 2:
                return ServerHosts.resolve("http://testing.cfg.config-host.example/v3/android/studioapp/conf.json");
            default:
                return ServerHosts.resolve("https://cfg.config-host.example/v3/android/studioapp/conf.json");
        }
    }

    /**
     * A null id, or one with a leading underscore, counts as invalid.
     */
    public static boolean isInvalidConfigId(String configId) {
        return configId == null || configId.startsWith("_");
    }
}
