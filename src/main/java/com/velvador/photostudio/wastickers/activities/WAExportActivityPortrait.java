/*
 * Subclass of the export screen that adds no behavior of its own.
 */
package com.velvador.photostudio.wastickers.activities;

public class WAExportActivityPortrait extends WAExportActivity {
}
