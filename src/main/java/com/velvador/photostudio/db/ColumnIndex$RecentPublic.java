/*
 * Holds the column positions for recent-item rows and shares them process-wide through a lazily
 * built singleton.
 */
package com.velvador.photostudio.db;

import android.database.Cursor;

public class ColumnIndex$RecentPublic
{
    /**
     * Volatile so that a thread which skips the lock in getInstance sees a fully constructed
     * object once the reference is non-null.
     */
    public static volatile ColumnIndex$RecentPublic instance;
    public final int celebrityIndex;
    public final int emailNotificationsIndex;
    public final int fileIndex;
    public final int idIndex;
    public final int originalHeightIndex;
    public final int originalWidthIndex;
    public final int uploadHeightIndex;
    public final int uploadWidthIndex;
    public final int uriIndex;

    // Lazily created singleton; column indices are taken from the first cursor passed in.
    public static ColumnIndex$RecentPublic getInstance(Cursor cursor)
    {
        // The unlocked check avoids synchronizing on every call, and the second check inside the
        // lock stops two threads that both saw null from building two instances. Every later
        // cursor must share the first cursor's column layout, since its own columns are never
        // consulted.
        if (instance == null)
        {
            synchronized (ColumnIndex$RecentPublic.class)
            {
                if (instance == null)
                    instance = new ColumnIndex$RecentPublic(cursor);
            }
        }
        return instance;
    }

    public ColumnIndex$RecentPublic(Cursor cursor)
    {
        this.idIndex = cursor.getColumnIndex("_id");
        this.uriIndex = cursor.getColumnIndex("uri");
        this.fileIndex = cursor.getColumnIndex("file");
        this.emailNotificationsIndex = cursor.getColumnIndex("email_notifications");
        this.originalWidthIndex = cursor.getColumnIndex("original_width");
        this.originalHeightIndex = cursor.getColumnIndex("original_height");
        this.uploadWidthIndex = cursor.getColumnIndex("upload_width");
        this.uploadHeightIndex = cursor.getColumnIndex("upload_height");
        this.celebrityIndex = cursor.getColumnIndex("celebrity");
    }
}
