/*
 * Lets an object report, through isValid, whether it is currently valid.
 */
package com.velvador.photostudio.adapters;

public interface Validable {
    boolean isValid();
}
