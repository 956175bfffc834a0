/*
 * Mutable int holder that lets several callers share and update one value.
 */
package com.velvador.photostudio.models;

public class ModifiableInt {
    public int value;

    public ModifiableInt(int value) {
        this.value = value;
    }
}
