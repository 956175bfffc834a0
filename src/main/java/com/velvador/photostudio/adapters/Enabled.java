/*
 * Declares one query, isEnabled, that lets an object report whether it is enabled.
 */
package com.velvador.photostudio.adapters;

public interface Enabled
{
	boolean isEnabled();
}
