package com.velvador.stickers.models;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over a Cursor: one item per row, with stable ids from the "_id" column.
 * Subclasses bind a holder to the cursor moved to its row.
 */
public abstract class CursorRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final Context context;
    private Cursor cursor;
    private boolean dataValid;
    private int rowIdColumn = -1;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataValid = false;
            notifyDataSetChanged();
        }
    };

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        this.context = context;
        setHasStableIds(true);
        swapCursor(cursor);
    }

    public abstract void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor);

    /** The cursor moved to the position's row; null when there is no such row. */
    public Object getItem(int position) {
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return dataValid && cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (dataValid && cursor != null && rowIdColumn >= 0 && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        }
        return RecyclerView.NO_ID;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (!dataValid || cursor == null || !cursor.moveToPosition(position)) {
            throw new IllegalStateException("No row at position " + position);
        }
        onBindViewHolder(viewHolder, cursor);
    }

    /** Replaces the cursor and returns the old one, which is not closed. */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) return null;
        final Cursor old = cursor;
        if (old != null) old.unregisterDataSetObserver(observer);
        cursor = newCursor;
        if (newCursor != null) {
            newCursor.registerDataSetObserver(observer);
            rowIdColumn = newCursor.getColumnIndex("_id");
            dataValid = true;
        } else {
            rowIdColumn = -1;
            dataValid = false;
        }
        notifyDataSetChanged();
        return old;
    }
}
