/*
 * Stand-in for com.waynejo.androidndkgif.GifEncoder, a native (NDK) GIF encoder that is not served
 * on Maven Central. Own code: a plain stand-in with only what the app calls, a no-arg constructor
 * and a(). No native library is loaded, so a() does nothing.
 */
package com.waynejo.androidndkgif;

public class GifEncoder {

    public GifEncoder() {
    }

    /** The native call of the real encoder; without the native library there is nothing to run. */
    public void a() {
    }
}
