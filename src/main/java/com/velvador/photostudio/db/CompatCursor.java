/*
 * Wraps a cursor and keeps its own copy of the notification URIs along with the resolver,
 * forwarding each change to CursorWrapper so that both stay in step. Reads are answered from the
 * local list, not from the wrapped cursor.
 */
package com.velvador.photostudio.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CompatCursor extends CursorWrapper
{
    public ContentResolver contentResolver;
    public ArrayList<Uri> notificationUris;

    /**
     * Leaves the resolver null and the list empty, so getNotificationUri returns null until a
     * setter runs.
     */
    public CompatCursor(Cursor c)
    {
        super(c);
        this.notificationUris = new ArrayList<>();
    }

    public CompatCursor(Cursor c, ContentResolver cr, Uri notificationUri)
    {
        super(c);
        List<Uri> uris = Collections.singletonList(notificationUri);
        this.notificationUris = new ArrayList<>();
        this.contentResolver = cr;
        this.notificationUris.addAll(uris);
        super.setNotificationUri(cr, notificationUri);
    }

    @Override
    public void setNotificationUris(ContentResolver cr, List<Uri> uris)
    {
        this.contentResolver = cr;
        this.notificationUris.clear();
        this.notificationUris.addAll(uris);
        super.setNotificationUris(cr, uris);
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri)
    {
        // A single URI is stored as a one-element list and sent through the list form of the
        // parent call.
        List<Uri> uris = Collections.singletonList(uri);
        this.contentResolver = cr;
        this.notificationUris.clear();
        this.notificationUris.addAll(uris);
        super.setNotificationUris(cr, uris);
    }

    @Override
    public Uri getNotificationUri()
    {
        return this.notificationUris.size() > 0 ? this.notificationUris.get(0) : null;
    }

    @Override
    public List<Uri> getNotificationUris()
    {
        // Returns the live internal list, not a copy.
        return this.notificationUris;
    }
}
