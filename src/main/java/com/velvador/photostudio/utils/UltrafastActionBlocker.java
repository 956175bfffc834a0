/*
 * Grants an action only while blocked is false and more than 300 ms have passed since the last
 * granted one.
 */
package com.velvador.photostudio.utils;

public class UltrafastActionBlocker {

	public long lastActionTime;
	public boolean blocked;

	public boolean tryAcquire() {
		if (blocked) return false;

		long now = System.currentTimeMillis();
		if (now - lastActionTime > 300) {
			lastActionTime = now;
			return true;
		} else {
			return false;
		}
	}
}
