/*
 * Bundles an image's source uri with an optional remote uri, a cached local uri and a celebrity
 * string. It parcels the two sized uris with null markers and the cache and celebrity as strings.
 * The direct constructors reject a source uri that UtilsCommon treats as empty, but the Parcel
 * constructor does no check and can leave source null. The local identifier is computed from the
 * source uri by Utils.uriToMd5 on first request and then kept for the object's lifetime.
 */
package com.velvador.photostudio.models;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

import unnamed.StringUtils;

public class ImageUriPair implements Parcelable {

    public static final String TAG = UtilsCommon.getTag(ImageUriPair.class.getSimpleName());
    public static final String EXTRA = TAG;
    public static final String ARRAY_EXTRA = StringUtils.concat(EXTRA, "_array");
    public static final Parcelable.ClassLoaderCreator<ImageUriPair> CREATOR = new ClassLoaderCreator<ImageUriPair>() {
        @Override
        public ImageUriPair createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ImageUriPair createFromParcel(Parcel source, ClassLoader loader) {
            return new ImageUriPair(source, loader);
        }

        @Override
        public ImageUriPair[] newArray(int size) {
            return new ImageUriPair[size];
        }
    };

    public final SizedImageUri source;
    public SizedImageUri remote;
    public Uri cache;
    public final String mCelebrity;
    private String mLocalIdentifier;

    public ImageUriPair(Uri source, Uri cache, Uri remote, String celebrity) {
        // Source and remote are wrapped with no size; a null remote stays null rather than being
        // wrapped.
        this(new SizedImageUri(source, null), cache, remote != null ? new SizedImageUri(remote, null) : null, celebrity);
    }

    public ImageUriPair(Parcel src, ClassLoader loader) {
        source = Utils.readIsNull(src) ? null : new SizedImageUri(src, loader);
        remote = !Utils.readIsNull(src) ? new SizedImageUri(src, loader) : null;
        // The cache uri was written as a string, so it is parsed back here, and a null string
        // comes back as a null uri; reads follow the write order.
        cache = Utils.parseUriOrNull(src.readString());
        mCelebrity = src.readString();
    }

    public ImageUriPair(SizedImageUri source, Uri cache, SizedImageUri target, String celebrity) {
        // source is dereferenced here, so a null SizedImageUri throws NullPointerException before
        // the emptiness check.
        if (UtilsCommon.isEmptyUri(source.uri))
            throw new IllegalArgumentException("Empty source uri!");

        this.source = source;
        this.cache = cache;
        remote = target;
        mCelebrity = celebrity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getLocalIdentifier(Context context) {
        // The cached value is not parcelled, so a copy restored from a Parcel computes it again.
        if (mLocalIdentifier != null)
            return mLocalIdentifier;

        return mLocalIdentifier = Utils.uriToMd5(context, source.uri);
    }

    public Uri getRemoteUri() {
        return (remote == null) ? null : remote.uri;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Utils.writeNullableParcelable(dest, source, flags);
        Utils.writeNullableParcelable(dest, remote, flags);
        dest.writeString(Utils.uriToString(cache));
        dest.writeString(mCelebrity);
    }

}
