/*
 * One recent-result row read from a cursor: cache file, remote and source URIs, an
 * email-notification flag, optional original and upload sizes and an optional celebrity. For list
 * diffing, identity is the source URI alone, while equals compares every field to detect changed
 * content, and hashCode covers those same fields.
 */
package com.velvador.photostudio.models;

import static android.database.Cursor.FIELD_TYPE_INTEGER;
import static android.database.Cursor.FIELD_TYPE_STRING;

import android.database.Cursor;

import com.velvador.photostudio.db.ColumnIndex$RecentPublic;
import com.velvador.photostudio.diffutil.SameItem;
import com.velvador.stickers.models.Size;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Objects;

public class RecentData implements SameItem {
    public final String cacheFile;
    public final String remoteUri;
    public final String sourceUri;
    public final boolean isNotifiedByEmail;
    public Size originalSize;
    public Size uploadSize;
    public final String celebrity;

    /**
     * Nullable columns are read only when stored with the expected type; a NULL or other type
     * becomes null. The email column's int goes through intToBoolean.
     */
    public RecentData(final Cursor data, final ColumnIndex$RecentPublic column) {
        this(
                data.getString(column.fileIndex),
                data.getString(column.uriIndex),
                data.getString(column.idIndex),

                UtilsCommon.intToBoolean(data.getInt(column.emailNotificationsIndex)),

                data.getType(column.originalWidthIndex) == FIELD_TYPE_INTEGER ? data.getInt(column.originalWidthIndex) : null,
                data.getType(column.originalHeightIndex) == FIELD_TYPE_INTEGER ? data.getInt(column.originalHeightIndex) : null,
                data.getType(column.uploadWidthIndex) == FIELD_TYPE_INTEGER ? data.getInt(column.uploadWidthIndex) : null,
                data.getType(column.uploadHeightIndex) == FIELD_TYPE_INTEGER ? data.getInt(column.uploadHeightIndex) : null,

                data.getType(column.celebrityIndex) == FIELD_TYPE_STRING ? data.getString(column.celebrityIndex) : null
        );
    }

    public RecentData(
            final String cacheFile,
            final String remoteUri,
            final String sourceUri,

            final boolean isNotifiedByEmail,

            final Integer originalWidth,
            final Integer originalHeight,
            final Integer uploadWidth,
            final Integer uploadHeight,

            final String celebrity
    ) {
        this.cacheFile = cacheFile;
        this.remoteUri = remoteUri;
        this.sourceUri = sourceUri;

        this.isNotifiedByEmail = isNotifiedByEmail;

        // A Size is built only when both dimensions are present, for example width 800 with no
        // height gives a null originalSize.
        this.originalSize = originalWidth != null && originalHeight != null ? new Size(originalWidth, originalHeight) : null;
        this.uploadSize = uploadWidth != null && uploadHeight != null ? new Size(uploadWidth, uploadHeight) : null;

        this.celebrity = celebrity;
    }


    @Override
    public boolean areItemTheSame(Object item) {
        // item must be non-null, and a subclass instance never counts as the same item.
        return getClass() == item.getClass()
                && Objects.equals(sourceUri, ((RecentData)item).sourceUri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RecentData that = (RecentData) o;
        // True only when all seven fields are equal; any single difference makes the result false.
        return !Objects.equals(sourceUri, that.sourceUri)
                || !Objects.equals(remoteUri, that.remoteUri)
                || !Objects.equals(cacheFile, that.cacheFile)
                || isNotifiedByEmail != that.isNotifiedByEmail
                || !Objects.equals(originalSize, that.originalSize)
                || !Objects.equals(uploadSize, that.uploadSize)
                || !Objects.equals(celebrity, that.celebrity)
                ? false : true;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal objects hash alike.
        return Objects.hash(cacheFile, remoteUri, sourceUri, isNotifiedByEmail, originalSize, uploadSize, celebrity);
    }
}
