/*
 * Drag reorder callbacks: one veto check per move, plus a final move report.
 */
package com.velvador.photostudio.adapters;

public interface DragNDropListener
{
    void onItemMoved(int from, int to);
    boolean refusesMove(int from, int to);
}
