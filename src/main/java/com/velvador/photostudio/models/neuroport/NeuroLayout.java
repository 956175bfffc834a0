/*
 * Holds one layout: preview and overlay URLs, a mask path, an angle and a range, pro and crop
 * flags, and ids of compositions to apply to the original and to the result. The flags are ints
 * where 1 means true, and a combo id above zero means that combo is required. fillCombos turns
 * those ids into Doc objects taken from a lookup. Parceling writes and reads the plain fields in
 * one fixed order but leaves out both Doc fields, so they are null after unparceling until
 * fillCombos runs again.
 */
package com.velvador.photostudio.models.neuroport;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.stickers.utils.UtilsCommon;

public class NeuroLayout implements Parcelable
{
    private static final String EXTRA = UtilsCommon.getTag(NeuroLayout.class.getSimpleName());

    /**
     * Float constants compared with the int type field; the int widens, so type 2 equals
     * TYPE_DRAGGABLE.
     */
    public static final float TYPE_FIXED = 1f;
    public static final float TYPE_DRAGGABLE = 2f;
    /**
     * Side length of the space the mask path coordinates are given in; the mask is scaled by its
     * inverse to reach relative units.
     */
    public static final float SIDE_SIZE = 1080f;

    public float rangeFrom;
    public float rangeTo;
    public int angle;
    public int id;
    public String previewUrl;
    public String overlayUrl;
    public int type;
    public int isPro;
    public String mask;

    /*  0 or 1 */
    public int originalCrop;

    /*
    Способ использования:
    originalComboId и/или resultComboId > 0, надо достать originalCombo и/или resultCombo из массива composions
    */

    public int originalComboId;
    public int resultComboId;

    public CompositionAPI.Doc originalCombo;
    public CompositionAPI.Doc resultCombo;

    public String originalUrl;
    public String resultUrl;

    public NeuroLayout()
    {
    }

    public boolean hasCropOriginal()
    {
        return originalCrop == 1;
    }

    public boolean hasOriginalComboId()
    {
        return originalComboId > 0;
    }

    public boolean hasResultComboId()
    {
        return resultComboId > 0;
    }

    public boolean isDraggable()
    {
        // Type 2 alone is not enough: with an empty mask or overlay URL the layout is treated as
        // fixed.
        return type == TYPE_DRAGGABLE && !TextUtils.isEmpty(mask) && !TextUtils.isEmpty(overlayUrl);
    }

    public boolean isPro()
    {
        return isPro == 1;
    }

    public static void fillCombos(NeuroLayout[] layouts, SparseArray<CompositionAPI.Doc> composions)
    {
        // Nothing to resolve when there are no layouts or the lookup is null or empty.
        if (UtilsCommon.isEmpty(layouts) || composions == null || composions.size() <= 0)
            return;

        CompositionAPI.Doc originalCombo;
        CompositionAPI.Doc resultCombo;

        for (NeuroLayout layout : layouts)
        {
            if(layout == null)
                continue;
            if(layout.hasOriginalComboId())
            {
                // An id with no entry in the lookup leaves any combo already set on the layout in
                // place.
                originalCombo = composions.get(layout.originalComboId);
                if(originalCombo != null)
                    layout.originalCombo = originalCombo;
            }
            if(layout.hasResultComboId())
            {
                resultCombo = composions.get(layout.resultComboId);
                if(resultCombo != null)
                    layout.resultCombo = resultCombo;
            }
        }

    }

    // Parcelable

    public NeuroLayout(Parcel in)
    {
        // Order must match writeToParcel field for field, or every value after the first mismatch
        // is read into the wrong field.
        id = in.readInt();
        type = in.readInt();
        previewUrl = in.readString();
        overlayUrl = in.readString();
        originalUrl = in.readString();
        resultUrl = in.readString();
        mask = in.readString();
        angle = in.readInt();
        rangeFrom = in.readFloat();
        rangeTo = in.readFloat();
        isPro = in.readInt();
        originalCrop = in.readInt();
        originalComboId = in.readInt();
        resultComboId = in.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(previewUrl);
        dest.writeString(overlayUrl);
        dest.writeString(originalUrl);
        dest.writeString(resultUrl);
        dest.writeString(mask);
        dest.writeInt(angle);
        dest.writeFloat(rangeFrom);
        dest.writeFloat(rangeTo);
        dest.writeInt(isPro);
        dest.writeInt(originalCrop);
        dest.writeInt(originalComboId);
        dest.writeInt(resultComboId);
    }

    public static final Creator<NeuroLayout> CREATOR = new Creator<NeuroLayout>()
    {
        @Override
        public NeuroLayout createFromParcel(Parcel in)
        {
            return new NeuroLayout(in);
        }

        @Override
        public NeuroLayout[] newArray(int size)
        {
            return new NeuroLayout[size];
        }
    };
}
