/*
 * Holds a single version string read from the config.
 */
package com.velvador.photostudio.models.config;

public class Rules {
    public String version;
}
