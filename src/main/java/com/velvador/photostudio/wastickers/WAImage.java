/*
 * Parcelable description of one sticker image: up to three URI strings (source, cache, remote),
 * plus combo id, face points, size, emojis and a pro flag. Constructors fill it from a crop model,
 * a config sticker or a processing result, and toCropModel turns it back into a crop model.
 * getDisplayUri picks the URI the adapter loads, and equality looks only at the three URIs.
 */
package com.velvador.photostudio.wastickers;

import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvador.photo.opeapi.retrofit.FacePoints;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.SizedImageUri;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.wastickers.config.WASticker;
import com.velvador.stickers.models.Size;
import com.velvador.stickers.utils.UtilsCommon;

public class WAImage
        implements Parcelable {
    public int comboId;
    public String source;
    public String cache;
    public String remote;
    public FacePoints facePoints;
    public Size size;
    public String[] emojis;
    public boolean pro;
    /**
     * Reads the fields in exactly the order writeToParcel writes them; any change must be made to
     * both.
     */
    public WAImage(Parcel in, ClassLoader classLoader)
    {
        comboId = in.readInt();
        source = in.readString();
        cache = in.readString();
        remote = in.readString();
        facePoints = in.readParcelable(classLoader);
        size = in.readParcelable(classLoader);
        emojis = in.createStringArray();
        pro = in.readInt() == 1;
    }
    /**
     * Only the three URIs are taken; comboId, emojis and the rest keep their defaults. A missing
     * cache becomes null rather than an empty string.
     */
    public WAImage(CropNRotateModel model)
    {
        source = model.uriPair.source.uri.toString();
        cache = !UtilsCommon.isUriEmpty(model.uriPair.cache) ? model.uriPair.cache.toString() : null;
        SizedImageUri remoteUri = model.uriPair.remote;
        remote = remoteUri != null ? remoteUri.uri.toString() : null;
    }
    /**
     * Only comboId, remote and emojis are set, so getDisplayUri falls back to the sticker URL.
     */
    public WAImage(WASticker sticker)
    {
        comboId = sticker.comboId;
        remote = sticker.url;
        emojis = sticker.emojis;
        sticker.isPro();
    }
    /**
     * The result's remote URI replaces the sticker URL and also fills source, and the local URI
     * becomes cache, so display prefers the local file. Face points and size come from the
     * result's last output options.
     */
    public WAImage(WASticker sticker, ProcessingResultEvent result)
    {
        comboId = sticker.comboId;
        remote = sticker.url;
        emojis = sticker.emojis;
        sticker.isPro();

        source = result.remoteUri.toString();
        cache = result.localUri.toString();
        remote = result.remoteUri.toString();

        Bundle opts = result.getLastOutOptions();
        facePoints = FacePoints.getFrom(opts);
        size = Size.getFrom(opts);
    }
    public CropNRotateModel toCropModel()
    {
        CropNRotateBase cropBase = new CropNRotateBase();
        // The crop rectangle runs from 0 to 1 on both axes, and no sizes are attached to the URIs
        // below.
        cropBase.cropRect = new RectF(0, 0, 1, 1);

        return new CropNRotateModel
        (
            new ImageUriPair
            (
                new SizedImageUri(Uri.parse(source), null),
                Utils.parseUriOrNull(cache),
                !TextUtils.isEmpty(remote) ? new SizedImageUri(Uri.parse(remote), null) : null,
                null
            ),
            cropBase,
            false,
            false
        );
    }
    /**
     * Prefers cache, then source, then remote, skipping null or empty strings. For example, an
     * empty cache with source set gives the source URI.
     */
    public Uri getDisplayUri()
    {
        return Utils.parseUriOrNull(!TextUtils.isEmpty(cache) ? cache : !TextUtils.isEmpty(source) ? source : remote);
    }
    /**
     * True only when neither source nor cache is set and the remote string parses to a URI that
     * UtilsCommon treats as remote.
     */
    public boolean isRemoteOnly()
    {
        return TextUtils.isEmpty(source) && TextUtils.isEmpty(cache) && UtilsCommon.isRemoteUri(Utils.parseUriOrNull(remote));
    }
    /**
     * Two images with the same three URIs are equal even if combo id, emojis or pro differ.
     * hashCode mixes the same three fields, so the two stay consistent.
     */
    @Override
    public boolean  equals(Object obj)
    {
        if (this == obj) return true;
        if (!(obj instanceof WAImage)) return false;
        WAImage other = (WAImage) obj;
        if (source != null ? !source.equals(other.source) : other.source != null) return false;
        if (cache != null ? !cache.equals(other.cache) : other.cache != null) return false;
        return remote != null ? remote.equals(other.remote) : other.remote == null;
    }
    @Override
    public int hashCode()
    {
        int hash = source != null ? source.hashCode() : 0;
        hash = 31 * hash + (cache != null ? cache.hashCode() : 0);
        hash = 31 * hash + (remote != null ? remote.hashCode() : 0);
        return hash;
    }
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("WAImage{");
        sb.append("source='").append(source).append('\'');
        sb.append(", cache='").append(cache).append('\'');
        sb.append(", remote='").append(remote).append('\'');
        sb.append('}');
        return sb.toString();
    }
    @Override
    public int describeContents()
    {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(comboId);
        dest.writeString(source);
        dest.writeString(cache);
        dest.writeString(remote);
        dest.writeParcelable(facePoints, flags);
        dest.writeParcelable(size, flags);
        dest.writeStringArray(emojis);
        dest.writeInt(pro ? 1 : 0);
    }
    /**
     * The plain createFromParcel uses this class's own class loader for the nested parcelables.
     */
    public static final ClassLoaderCreator<WAImage> CREATOR = new ClassLoaderCreator<WAImage>()
    {
        @Override
        public WAImage createFromParcel(Parcel in)
        {
            return createFromParcel(in, WAImage.class.getClassLoader());
        }

        @Override
        public WAImage createFromParcel(Parcel in, ClassLoader classLoader)
        {
            return new WAImage(in, classLoader);
        }

        @Override
        public WAImage[] newArray(int size)
        {
            return new WAImage[size];
        }
    };
}
