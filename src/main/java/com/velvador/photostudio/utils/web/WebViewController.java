/*
 * Single-method contract that JsController checks before flushing queued scripts.
 */
package com.velvador.photostudio.utils.web;

public interface WebViewController {

    boolean isReady();
}
