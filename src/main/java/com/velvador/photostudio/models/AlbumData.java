/*
 * Album entry used in diffed lists. Identity is the album uri, while full equality also compares
 * name, the Google Photos flag and count, so a changed count shows up as the same item with new
 * content.
 */
package com.velvador.photostudio.models;

import android.net.Uri;

import com.velvador.photostudio.diffutil.SameItem;

import java.util.Objects;

public class AlbumData implements SameItem {
    public final String albumName;
    public final boolean isGooglePhotosAlbum;
    public final Uri uri;
    public int count;

    public AlbumData(String albumName, boolean isGooglePhotosAlbum, int count, Uri uri) {
        this.albumName = albumName;
        this.isGooglePhotosAlbum = isGooglePhotosAlbum;
        this.count = count;
        this.uri = uri;
    }

    @Override
    public boolean areItemTheSame(Object other) {
        // other must be non-null; a null argument throws NullPointerException.
        return this.getClass() == other.getClass() && Objects.equals(uri, ((AlbumData) other).uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlbumData albumData = (AlbumData) o;
        // True only when uri, flag, count and name all match.
        return !(!Objects.equals(uri, albumData.uri) ||
                isGooglePhotosAlbum != albumData.isGooglePhotosAlbum ||
                count != albumData.count || !Objects.equals(albumName, albumData.albumName));
    }
}
