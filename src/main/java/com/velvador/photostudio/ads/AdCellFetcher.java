/*
 * Holds one eagerly created shared instance and has no other members.
 */
package com.velvador.photostudio.ads;

public class AdCellFetcher {

    public static final AdCellFetcher instance = new AdCellFetcher();
}
