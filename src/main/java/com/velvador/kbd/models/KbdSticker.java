/*
 * A class with no fields, methods or explicit constructors.
 */
package com.velvador.kbd.models;

public class KbdSticker {
}
