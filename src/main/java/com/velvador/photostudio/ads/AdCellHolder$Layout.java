/*
 * Defines three layout values: SQUARE, PORTRAIT and COMBO.
 */
package com.velvador.photostudio.ads;

public enum AdCellHolder$Layout {
    SQUARE,
    PORTRAIT,
    COMBO
}
