/*
 * Lets a layout-computing view receive new data through a DiffUtil callback, apply the diff, and
 * report whether anything was loaded.
 */
package com.velvador.photostudio.loaders;

import androidx.recyclerview.widget.DiffUtil;

import com.velvador.photostudio.adapters.ComputingLayout;

public interface DataLoading<T> extends ComputingLayout {
    DiffUtil.Callback createDiffCallback(T newData);
    void dispatchUpdates(T newData, DiffUtil.DiffResult diffResult);
    boolean isLoaded();
}
