/*
 * Marks the base panel, which bindToolbar attaches without a title.
 */
package com.velvador.stickers.editor;

public abstract class RootPanel extends EditPanel {
}
