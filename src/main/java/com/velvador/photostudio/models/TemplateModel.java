package com.velvador.photostudio.models;

import android.content.Context;
import android.database.Cursor;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvador.photostudio.db.ColumnIndex$Fx;
import com.velvador.photostudio.models.config.Effect;
import com.velvador.photostudio.models.config.Localized;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.models.Size;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * An effect template: one row of the templates table, one config Effect, or a local stand-in.
 * The aspects are one row of ratios per photo slot; a ratio of 0 means the original aspect.
 */
public class TemplateModel extends TypedContent implements Parcelable, TemplateIcons {

    public static final String TAG = UtilsCommon.getTag(TemplateModel.class.getSimpleName());
    public static final String EXTRA = TemplateModel.class.getSimpleName();

    private static final String TYPE = "fx";
    /**
     * Ids from here on belong to local templates (constructor, stubs, doll) that the server does
     * not know.
     */
    private static final long FIRST_FAKE_ID = 900000000L;
    private static final String EXTRA_WEB_TAB_SEARCH_QUERY = "web_tab_search_query";
    private static final float[][] EMPTY_ASPECTS = new float[0][];
    private static final String[] EMPTY_IWS = new String[0];

    public final String title;
    public final boolean faceDetection;
    public final int maxPhotos;
    public final float[][] aspects;
    public final boolean animated;
    public final boolean isPro;
    public final String preview;
    public final String legacyId;
    public final int apiType;
    public final int resultType;
    public final boolean isNew;
    public final String tutorial;
    public final int version;
    public final String[] iws;
    public final String originalUrl;
    public final float originalAspect;
    public final String resultUrl;
    public final float resultAspect;
    public final String resultPreviewVideoUrl;
    public final String thumbnailUrl;
    public final float thumbnailAspect;
    public final String processingUrl;
    public final boolean isWebTabDefault;
    public final TemplateFlags flags;
    public final Bundle extraParams;

    /**
     * The variant picked for the next run, and the one-shot pick that a finished run used.
     */
    private ProcessingVariantSelection selectedVariant;
    public ProcessingVariantSelection consumedVariantSelection;

    public TemplateModel(long id, String title, boolean faceDetection, int maxPhotos, float[][] aspects,
                         boolean animated, boolean isPro, String preview, String legacyId, int apiType,
                         int resultType, boolean isNew, String tutorial, int version, String[] iws,
                         String originalUrl, float originalAspect, String resultUrl, float resultAspect,
                         String resultPreviewVideoUrl, String thumbnailUrl, float thumbnailAspect,
                         String processingUrl, boolean isWebTabDefault, TemplateFlags flags,
                         Bundle extraParams) {
        super(id, TYPE);
        this.title = title;
        this.faceDetection = faceDetection;
        this.maxPhotos = maxPhotos;
        this.aspects = aspects != null ? aspects : EMPTY_ASPECTS;
        this.animated = animated;
        this.isPro = isPro;
        this.preview = preview;
        this.legacyId = legacyId;
        this.apiType = apiType;
        this.resultType = resultType;
        this.isNew = isNew;
        this.tutorial = tutorial;
        this.version = version;
        this.iws = iws != null ? iws : EMPTY_IWS;
        this.originalUrl = originalUrl;
        this.originalAspect = originalAspect;
        this.resultUrl = resultUrl;
        this.resultAspect = resultAspect;
        this.resultPreviewVideoUrl = resultPreviewVideoUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.thumbnailAspect = thumbnailAspect;
        this.processingUrl = processingUrl;
        this.isWebTabDefault = isWebTabDefault;
        this.flags = flags != null ? flags : TemplateFlags.EMPTY_FLAGS;
        this.extraParams = extraParams;
    }

    /**
     * Copy, selections included.
     */
    public TemplateModel(TemplateModel src) {
        this(src.id, src.title, src.faceDetection, src.maxPhotos, src.aspects, src.animated, src.isPro,
                src.preview, src.legacyId, src.apiType, src.resultType, src.isNew, src.tutorial,
                src.version, src.iws, src.originalUrl, src.originalAspect, src.resultUrl,
                src.resultAspect, src.resultPreviewVideoUrl, src.thumbnailUrl, src.thumbnailAspect,
                src.processingUrl, src.isWebTabDefault, src.flags, src.extraParams);
        selectedVariant = src.selectedVariant;
        consumedVariantSelection = src.consumedVariantSelection;
    }

    /**
     * Reads a row of the templates table, as DbImpl writes it. The pricing column is optional.
     */
    public TemplateModel(Context context, Cursor cursor, ColumnIndex$Fx ci) {
        this(cursor.getLong(ci.idIndex),
                cursor.getString(ci.titleIndex),
                cursor.getInt(ci.faceDetectionIndex) != 0,
                cursor.getInt(ci.maxPhotosIndex),
                parseAspects(cursor.getString(ci.aspectsIndex)),
                cursor.getInt(ci.isAnimatedIndex) != 0,
                ci.pricingIndex >= 0 && isNotFree(cursor.getString(ci.pricingIndex)),
                cursor.getString(ci.previewIndex),
                cursor.getString(ci.legacyIdIndex),
                cursor.getInt(ci.apiTypeIndex),
                cursor.getInt(ci.resultTypeIndex),
                cursor.getInt(ci.isNewIndex) != 0,
                cursor.getString(ci.tutorialIndex),
                cursor.getInt(ci.versionIndex),
                parseIws(cursor.getString(ci.iwsIndex)),
                cursor.getString(ci.originalUrlIndex),
                readAspect(cursor, ci.originalAspIndex),
                cursor.getString(ci.resultUrlIndex),
                readAspect(cursor, ci.resultAspIndex),
                cursor.getString(ci.resultVideoUrlIndex),
                cursor.getString(ci.thumbnailUrlIndex),
                readAspect(cursor, ci.thumbnailAspIndex),
                cursor.getString(ci.processingUrlIndex),
                false,
                new TemplateFlags(cursor, ci),
                null);
    }

    /**
     * Same values as DbImpl stores for the effect.
     */
    public TemplateModel(Context context, Effect effect) {
        this(effect.id,
                Localized.getJson(effect.title),
                effect.faceDetection != 0,
                effect.mphotos,
                parseAspects(effect.getAspect()),
                effect.animated != 0,
                isNotFree(effect.type),
                effect.preview,
                effect.legacyId,
                effect.apiType,
                effect.resultType,
                effect.isNew,
                effect.tutorial,
                effect.version,
                effect.iws,
                effect.isResultAndOriginalPreview() ? effect.original.url : null,
                effect.isResultAndOriginalPreview() ? effect.original.getAspect() : 1f,
                effect.isResultAndOriginalPreview() ? effect.result.url : null,
                effect.isResultAndOriginalPreview() ? effect.result.getAspect() : 1f,
                effect.isResultAndOriginalPreview() ? effect.result.urlVideo : null,
                effect.hasThumbnail() ? effect.thumbnail.url : null,
                effect.hasThumbnail() ? effect.thumbnail.getAspect() : 1f,
                effect.processingUrl,
                false,
                new TemplateFlags(effect),
                null);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    protected TemplateModel(Parcel in, ClassLoader loader) {
        super(in.readLong(), TYPE);
        title = in.readString();
        faceDetection = in.readInt() == 1;
        maxPhotos = in.readInt();
        final int rows = in.readInt();
        aspects = new float[Math.max(rows, 0)][];
        for (int i = 0; i < rows; i++) {
            aspects[i] = in.createFloatArray();
        }
        animated = in.readInt() == 1;
        isPro = in.readInt() == 1;
        preview = in.readString();
        legacyId = in.readString();
        apiType = in.readInt();
        resultType = in.readInt();
        isNew = in.readInt() == 1;
        tutorial = in.readString();
        version = in.readInt();
        final String[] readIws = in.createStringArray();
        iws = readIws != null ? readIws : EMPTY_IWS;
        originalUrl = in.readString();
        originalAspect = in.readFloat();
        resultUrl = in.readString();
        resultAspect = in.readFloat();
        resultPreviewVideoUrl = in.readString();
        thumbnailUrl = in.readString();
        thumbnailAspect = in.readFloat();
        processingUrl = in.readString();
        isWebTabDefault = in.readInt() == 1;
        flags = TemplateFlags.CREATOR.createFromParcel(in, loader);
        extraParams = in.readBundle(loader);
        selectedVariant = in.readParcelable(ProcessingVariantSelection.class.getClassLoader());
        consumedVariantSelection = in.readParcelable(ProcessingVariantSelection.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeInt(faceDetection ? 1 : 0);
        dest.writeInt(maxPhotos);
        dest.writeInt(aspects.length);
        for (float[] row : aspects) {
            dest.writeFloatArray(row);
        }
        dest.writeInt(animated ? 1 : 0);
        dest.writeInt(isPro ? 1 : 0);
        dest.writeString(preview);
        dest.writeString(legacyId);
        dest.writeInt(apiType);
        dest.writeInt(resultType);
        dest.writeInt(isNew ? 1 : 0);
        dest.writeString(tutorial);
        dest.writeInt(version);
        dest.writeStringArray(iws);
        dest.writeString(originalUrl);
        dest.writeFloat(originalAspect);
        dest.writeString(resultUrl);
        dest.writeFloat(resultAspect);
        dest.writeString(resultPreviewVideoUrl);
        dest.writeString(thumbnailUrl);
        dest.writeFloat(thumbnailAspect);
        dest.writeString(processingUrl);
        dest.writeInt(isWebTabDefault ? 1 : 0);
        this.flags.writeToParcel(dest, flags);
        dest.writeBundle(extraParams);
        dest.writeParcelable(selectedVariant, flags);
        dest.writeParcelable(consumedVariantSelection, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final ClassLoaderCreator<TemplateModel> CREATOR = new ClassLoaderCreator<TemplateModel>() {
        @Override
        public TemplateModel createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public TemplateModel createFromParcel(Parcel source, ClassLoader loader) {
            return new TemplateModel(source, loader != null ? loader : TemplateModel.class.getClassLoader());
        }

        @Override
        public TemplateModel[] newArray(int size) {
            return new TemplateModel[size];
        }
    };

    private static float readAspect(Cursor cursor, int index) {
        return index < 0 || cursor.isNull(index) ? 1f : cursor.getFloat(index);
    }

    /**
     * Inverse of Effect.getIws: "a|b" gives {"a", "b"}, null or "" gives an empty array.
     */
    private static String[] parseIws(String iws) {
        return TextUtils.isEmpty(iws) ? EMPTY_IWS : TextUtils.split(iws, "\\|");
    }

    /**
     * Inverse of Effect.getAspect: rows split on ";", cells on "|", so "1|2;3" gives {{1, 2},
     * {3}}. Null or "" gives an empty array; a malformed number throws NumberFormatException.
     */
    public static float[][] parseAspects(String aspects) {
        if (TextUtils.isEmpty(aspects)) {
            return EMPTY_ASPECTS;
        }
        final String[] rows = aspects.split(";");
        final float[][] result = new float[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            final String[] cells = rows[i].split("\\|");
            result[i] = new float[cells.length];
            for (int j = 0; j < cells.length; j++) {
                result[i][j] = Float.parseFloat(cells[j].trim());
            }
        }
        return result;
    }

    /**
     * For aspects from outside (a web link): never throws, returns null for a malformed string and
     * keeps at most numPhotos rows.
     */
    public static float[][] paranoiсParseAspects(String aspects, int numPhotos) {
        try {
            final float[][] parsed = parseAspects(aspects);
            if (numPhotos > 0 && parsed.length > numPhotos) {
                final float[][] cut = new float[numPhotos][];
                System.arraycopy(parsed, 0, cut, 0, numPhotos);
                return cut;
            }
            return parsed;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The original (uncropped) aspect is written as 0.
     */
    public static boolean isOrigAsp(float aspect) {
        return aspect == 0f;
    }

    public static boolean isFakeId(long id) {
        return id >= FIRST_FAKE_ID;
    }

    /**
     * The pricing type of an effect; only an empty one or "free" is free.
     */
    public static boolean isNotFree(String type) {
        return !TextUtils.isEmpty(type) && !"free".equalsIgnoreCase(type);
    }

    /**
     * The aspect row of photo slot index; slots past the last row use the last row. Without any
     * row the original aspect is the only choice.
     */
    public float[] getAspectOrLast(int index) {
        if (aspects.length == 0) {
            return new float[]{0f};
        }
        return aspects[Math.max(0, Math.min(index, aspects.length - 1))];
    }

    /**
     * As getAspectOrLast, with the slot index limited to the template's photo count.
     */
    public float[] getAspectInMaxPhoto(int index) {
        return getAspectOrLast(maxPhotos > 0 ? Math.min(index, maxPhotos - 1) : index);
    }

    /**
     * The centred crop of an image of this size for the slot's aspect closest to the image's own,
     * in 0..1 coordinates; null when the size is unknown.
     */
    public RectF getBestCrop(int index, Size size) {
        if (size == null) {
            return null;
        }
        final float[] slotAspects = getAspectOrLast(index);
        final int closest = Utils.findClosestAspectIndex(slotAspects, size.width, size.height);
        if (closest < 0) {
            return null;
        }
        return Utils.computeCropRect(size, slotAspects[closest]);
    }

    public boolean isMultiTemplate() {
        return maxPhotos > 1;
    }

    public boolean isOriginalAsp() {
        return flags.originalAsp;
    }

    public boolean isVariants() {
        return flags.variants;
    }

    public boolean hasNationsWarning() {
        return flags.un;
    }

    public boolean isGifResult() {
        return resultType == 1;
    }

    public boolean isVideoResult() {
        return resultType == 2;
    }

    public boolean isAnimatedResult() {
        return isGifResult() || isVideoResult();
    }

    public boolean containsWebProcessing() {
        return apiType == ProcessingModel.ApiType.WEB_PROCESSING.getId();
    }

    public String getAnalyticId() {
        return legacyId;
    }

    public String getProcessingLegacyId() {
        return legacyId;
    }

    public boolean hasStepId(int stepId) {
        return id == stepId;
    }

    /**
     * The photo chooser tab named for photo slot index; slots past the list use the last name.
     */
    public String getIWS(int index) {
        if (iws.length == 0) {
            return null;
        }
        return iws[Math.max(0, Math.min(index, iws.length - 1))];
    }

    public boolean isIWSTabDefault() {
        return isWebTabDefault;
    }

    public String getWebTabSearchQuery() {
        return extraParams != null ? extraParams.getString(EXTRA_WEB_TAB_SEARCH_QUERY) : null;
    }

    public String getCelebModeQuery() {
        return null;
    }

    /**
     * The result picture when the original-template style is on and there is one, else the preview.
     */
    public String getPreviewUrl(Context context) {
        return Settings.withOriginalTemplateStyle(context) && !TextUtils.isEmpty(resultUrl) ? resultUrl : preview;
    }

    public float getPreviewAspect(String previewUrl) {
        return !TextUtils.isEmpty(previewUrl) && TextUtils.equals(previewUrl, resultUrl) ?
                Utils.getValidScaleOrOne(resultAspect) : 1f;
    }

    public String getThumbnailUrl(Context context) {
        return !TextUtils.isEmpty(thumbnailUrl) ? thumbnailUrl : getPreviewUrl(context);
    }

    public float getThumbnailAspect(String thumbnailUrl) {
        return !TextUtils.isEmpty(thumbnailUrl) && TextUtils.equals(thumbnailUrl, this.thumbnailUrl) ?
                Utils.getValidScaleOrOne(thumbnailAspect) : getPreviewAspect(thumbnailUrl);
    }

    public void setSelectedVariant(int stepIndex, ProcessingVariantSelection selection) {
        selectedVariant = selection;
    }

    /**
     * A one-shot pick serves a single run: once the run has its result, the pick moves to
     * consumedVariantSelection.
     */
    public void clearOneShootSelectedVariant(Bundle outOptions) {
        if (selectedVariant != null && selectedVariant.isOneShootSelection()) {
            consumedVariantSelection = selectedVariant;
            selectedVariant = null;
        }
    }

    @Override
    public boolean hasFigureDetection() {
        return flags.figureDetection;
    }

    @Override
    public boolean hasCatDetection() {
        return flags.catDetection;
    }

    @Override
    public boolean hasClothesDetection() {
        return flags.clothesDetection;
    }

    @Override
    public boolean hasDogDetection() {
        return flags.dogDetection;
    }

    @Override
    public boolean hasAnimalDetection() {
        return flags.animalDetection;
    }

    @Override
    public boolean hasFaceDetection() {
        return faceDetection;
    }

    @Override
    public boolean hasHairDetection() {
        return flags.hairDetection;
    }

    @Override
    public boolean isSkyChanger() {
        return flags.isSkyChanger;
    }

    @Override
    public boolean hasAnyAnimalDetection() {
        return flags.animalDetection || flags.catDetection || flags.dogDetection;
    }

    @Override
    public boolean hasSound() {
        return flags.hasSound;
    }

    /**
     * Extra options handed on with a local template.
     */
    public static class ExtraParamsBuilder {
        private final Bundle bundle = new Bundle();

        public ExtraParamsBuilder setWebTabSearchQuery(String query) {
            bundle.putString(EXTRA_WEB_TAB_SEARCH_QUERY, query);
            return this;
        }

        public Bundle build() {
            return new Bundle(bundle);
        }
    }
}
