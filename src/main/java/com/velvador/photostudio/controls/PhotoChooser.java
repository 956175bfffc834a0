package com.velvador.photostudio.controls;

/**
 * A photo chooser page inside the chooser pager: it may hold a selection of photos that the
 * pager's action mode acts on.
 */
public interface PhotoChooser {
	/**
	 * True while the page has a selection the action mode can act on.
	 */
	boolean isAvailable();

	/**
	 * Stops the page's list where it is, so a running fling does not fight the app bar.
	 */
	void release();

	/**
	 * Acts on the current selection (removes the selected items) for the given tab.
	 */
	void setFocusMode(String tabTag);

	/**
	 * Clears the page's selection.
	 */
	void reset();
}
